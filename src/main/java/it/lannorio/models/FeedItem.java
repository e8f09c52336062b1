/*
 * Holds one feed article for display: the title and category as CharSequence, which may be
 * rendered from HTML, the links, the publication date and a relative "pretty" form of that date
 * made with PrettyTime. Items are built either from raw values through the constructor or from a
 * stored ReadItemModel through fromReadItem, which also copies category, mLink and image. Fields
 * are public and also reachable through plain getters and setters.
 */
package it.lannorio.models;

import android.text.Html;

import it.lannorio.RealmModels.ReadItemModel;

import java.util.Date;

import org.ocpsoft.prettytime.PrettyTime;

public class FeedItem {
    public CharSequence Title;
    public CharSequence  Category;
    public String PrettyPubDate;
    public String Link;
    public String mLink;
    public Date PubDate;
    public String Content;
    public String Img;
    public String Summary;
    public String AmpContent;


    /// Read an item from a ReadItemModel and store it in a FeedItem
    static public FeedItem fromReadItem(ReadItemModel modelItem, PrettyTime prettyTime)
    {
        // The constructor handles title markup and the pretty date. Category is then assigned
        // directly rather than through setCategory, so a stored category is not HTML-parsed again.
        FeedItem item = new FeedItem(modelItem.Title, modelItem.url, modelItem.PubDate, prettyTime);

        item.Category = modelItem.Category;
        item.mLink = modelItem.murl;
        item.Img = modelItem.Img;

        return item;
    }


    /// Extract only the good char string part, eventually strip html part and entities
    static public CharSequence getCharSeqFromString(String str)
    {
        // Scans for the first '<' or '&'. If one is found, the whole string is parsed with
        // Html.fromHtml. Otherwise the string is returned as is. For example, "Tom &amp; Jerry"
        // becomes "Tom & Jerry", while "Plain" stays unchanged. A null or empty string returns "".
        CharSequence Title = "";

        if (str == null)
            return Title;

        // If we found markup inside the Title replace it with HTML
        for (int i=0, last_pos = str.length(); i<last_pos; i++) {
            if (str.charAt(i) == '<' || str.charAt(i) == '&') {
                Title = Html.fromHtml(str);
                break;
            }
            else
                Title = str;
        }

        return Title;
    }

    /**
     * prettyTime is only used, and so must be non-null, when pubdate is non-null. Summary and
     * mLink are not set here and stay null.
     */
    public FeedItem(String title, String link, Date pubdate, PrettyTime prettyTime)
    {
        // If we found markup inside the Title replace it with HTML
        if (title == null)
            Title = "";
        else
            Title = getCharSeqFromString(title);

        Link = link;
        PubDate = pubdate;
        if (pubdate != null)
            PrettyPubDate = prettyTime.format(pubdate);
        else
            PrettyPubDate = "";
        Content = null;
        Img = null;
        Category = null;
        AmpContent = null;
    }

    public void setCategory(String category) {
        // Unlike fromReadItem, this path runs the category through the same markup detection as
        // titles.
        Category = getCharSeqFromString(category);
    }

    public String getAmpContent() {
        return AmpContent;
    }

    public String getContent() {
        return Content;
    }

    public String getImg() {
        return Img;
    }

    public String getSummary() {
        return Summary;
    }

    public void setAmpContent(String ampContent) {
        AmpContent = ampContent;
    }

    public void setContent(String content) {
        Content = content;
    }

    public void setImg(String img) {
        Img = img;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

}
