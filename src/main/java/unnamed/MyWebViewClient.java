package unnamed;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * The article view's client: tells the activity about page starts and about the user leaving
 * the article, blocks the URLs of the downloaded blacklist, and rebuilds the view when its
 * renderer dies.
 */
public class MyWebViewClient extends WebViewClient {
    private final LannorioRssReaderActivity activity;

    public MyWebViewClient(LannorioRssReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.onPageStarted(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A link followed by the user leaves the article; redirects and scripts do not count.
        if (request.hasGesture()) {
            activity.navigatedAway = true;
        }
        // false leaves every load, gesture or not, to the WebView itself.
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Each blacklist line is a phrase; a URL containing one gets an empty answer.
        ArrayList<String> blacklist = Globals.getInstance().getUrlBlacklist();
        // With no list, every request goes through.
        if (blacklist != null) {
            String url = request.getUrl().toString();
            for (String phrase : blacklist) {
                // String.contains("") is true for every URL, so an empty line would otherwise
                // block everything.
                if (!phrase.isEmpty() && url.contains(phrase)) {
                    // An empty body rather than null, because null would let the WebView fetch the
                    // resource normally.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        activity.reCreateWebView();
        // true reports the renderer crash as handled; false would let the system kill the app
        // process.
        return true;
    }
}
