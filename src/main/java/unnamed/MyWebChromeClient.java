package unnamed;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * Shows the article's loading progress in the activity's progress bar and passes the page
 * titles on to the activity.
 */
public class MyWebChromeClient extends WebChromeClient {
    private final LannorioRssReaderActivity activity;
    // The bar starts from this value, so it shows some progress at once when an article opens.
    public int initialProgress;

    public MyWebChromeClient(LannorioRssReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Never lets the bar drop below initialProgress, so the page's early low reports cannot
        // move it backwards.
        activity.wvpb.setProgress(Math.max(initialProgress, newProgress));
        // Hidden once loading completes; this client never shows it again.
        if (newProgress >= 100) {
            activity.wvpb.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.onReceivedTitle(title);
    }
}
