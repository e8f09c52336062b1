/*
 * News entry that Gson fills through the SerializedName keys, or that is built by hand from an
 * org.json object with fromJson. isRead is transient, so Gson neither reads nor writes it, and it
 * starts false.
 */
package it.lannorio.models;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.SerializedName;

public class NewsItem {
    @SerializedName("title")
    public CharSequence title;
    @SerializedName("link")
    public String    link;
    @SerializedName("newsfeed")
    public String    newsfeed;
    @SerializedName("nfname")
    public String    nfname;
    @SerializedName("mlink")
    public String mlink;
    @SerializedName("date")
    public Date date;
    @SerializedName("img")
    public String img;
    @SerializedName("content")
    public String content;
    @SerializedName("ampcontent")
    public String ampcontent;
    transient public boolean  isRead = false;

    /// manual json deserialization
    public static NewsItem fromJson(JSONObject o) throws JSONException {
        NewsItem n = new NewsItem();
        if (o.has("title"))
            n.title = o.getString("title");
        if (o.has("link"))
            n.link = o.getString("link");
        if (o.has("newsfeed"))
            n.newsfeed = o.getString("newsfeed");
        if (o.has("nfname"))
            n.nfname = o.getString("nfname");
        if (o.has("mlink"))
            n.mlink = o.getString("mlink");
        if (o.has("content"))
            n.content = o.getString("content");
        if (o.has("ampcontent"))
            n.ampcontent = o.getString("ampcontent");
        if (o.has("img"))
            n.img = o.getString("img");
        // The date is stored as a number and read as epoch milliseconds, since Date(long) takes
        // milliseconds. For example, 1000 gives one second after the epoch.
        if (o.has("date"))
            n.date = new Date(o.getLong("date"));
        return n;
    }
}
