/*
 * run builds a FeedData and fills it from getURLFromServers, which makes each HTTP call through
 * getURL, and then sends it to the handler. The message is sent on success and on error alike, so
 * the receiver always learns how the download ended. The FeedData carries the feed index and the
 * SwipeRefreshLayout given to the constructor, so the receiver can tell which feed and which
 * refresh indicator the result belongs to.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import it.lannorio.globals.Globals;
import it.lannorio.models.FeedData;
import it.lannorio.models.FeedItem;
import it.lannorio.utils.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one feed as JSON from the backend and posts it to the handler as MESSAGE_FEED_DATA.
 * A relative URL is tried on each server in turn; any failure gives one item titled errorMsg.
 */
public class FeedRunnable implements Runnable {
    private final String url;
    private final Context context;
    private final int feedIdx;
    private final String errorMsg;
    private final SwipeRefreshLayout rl;
    private final Handler handler;

    public FeedRunnable(String url, Context context, int feedIdx, String errorMsg, SwipeRefreshLayout rl, Handler handler) {
        this.url = url;
        this.context = context;
        this.feedIdx = feedIdx;
        this.errorMsg = errorMsg;
        this.rl = rl;
        this.handler = handler;
    }

    private String getURL(String u) throws IOException {
        // The call uses the shared client from Globals and is timed by Firebase Performance.
        Response response = FirebasePerfOkHttpClient.execute(Globals.getInstance().getHttpclient(context)
                .newCall(new Request.Builder().url(u).build()));
        try {
            // A non-2xx status becomes an IOException, so a server that answers with an error
            // counts as failed and the next one is tried. The finally closes the response on both
            // paths.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * An absolute URL is fetched as it is; a relative one is tried on each server of SERVERS_ARRAY
     * until one answers.
     */
    private String getURLFromServers() throws Exception {
        // The prefix test matches both http and https URLs.
        if (url.startsWith("http")) {
            return getURL(url);
        }
        // With an empty server list this exception is thrown unchanged. Otherwise each failure
        // replaces it, so the caller sees the last server's error.
        Exception last = new IOException("no servers");
        for (String server : Globals.getInstance().getSERVERS_ARRAY()) {
            try {
                return getURL(server + url);
            } catch (Exception e) {
                MyLog.d("FeedRunnable", "server failed: " + server + " " + e.getMessage());
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void run() {
        FeedData fd = new FeedData();
        fd.idx = feedIdx;
        fd.rl = rl;
        // Multisite is decided from the URL alone: any URL containing "/mr?" counts.
        fd.multisite = url.contains("/mr?");
        fd.feed = new ArrayList<>();
        PrettyTime pt = null;
        try {
            pt = Globals.getInstance().getPrettyTime();
            JSONObject jsonObject = new JSONObject(getURLFromServers());
            // A nonzero returnCode is turned into an exception so that it follows the same error
            // path as a network failure.
            if (jsonObject.getInt("returnCode") != 0) {
                throw new IOException(jsonObject.getString("returnMessage"));
            }
            JSONArray feedObject = jsonObject.getJSONArray("feed");
            for (int i = 0; i < feedObject.length(); i++) {
                JSONObject feedItemObj = feedObject.getJSONObject(i);
                Date pubDate = null;
                // pubdate is in seconds; "0" means no date
                if (feedItemObj.has("pubdate") && !feedItemObj.getString("pubdate").equals("0")) {
                    // Example: pubdate "90" becomes 90000 ms after the epoch. A non-numeric value
                    // throws, which sends the whole feed to the error path.
                    pubDate = new Date(Long.parseLong(feedItemObj.getString("pubdate")) * 1000L);
                }
                // title and link are required: a missing key throws JSONException and fails the
                // whole feed. img, content, summary and tag are optional.
                FeedItem feedItem = new FeedItem(feedItemObj.getString("title"), feedItemObj.getString("link"), pubDate, pt);
                if (feedItemObj.has("img"))
                    feedItem.setImg(feedItemObj.getString("img"));
                if (feedItemObj.has("content"))
                    feedItem.setContent(feedItemObj.getString("content"));
                if (feedItemObj.has("summary"))
                    feedItem.setSummary(feedItemObj.getString("summary"));
                if (feedItemObj.has("tag"))
                    feedItem.setCategory(feedItemObj.getString("tag"));
                // oldestDate tracks the earliest dated item, and undated items are skipped here.
                if (pubDate != null && (fd.oldestDate == null || pubDate.before(fd.oldestDate)))
                    fd.oldestDate = pubDate;
                fd.feed.add(feedItem);
            }
        } catch (Exception e) {
            MyLog.e("FeedRunnable", "feed " + url + " failed", e);
            // Items parsed before the failure are dropped, so the receiver gets either the full
            // feed or only the error row. pt is still null if getPrettyTime itself threw.
            fd.feed = new ArrayList<>();
            fd.oldestDate = null;
            fd.feed.add(new FeedItem(errorMsg, "", null, pt));
        }
        handler.sendMessage(handler.obtainMessage(LannorioRssReaderActivity.MESSAGE_FEED_DATA, fd));
    }
}
