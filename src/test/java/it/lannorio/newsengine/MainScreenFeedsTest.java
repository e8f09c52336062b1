/*
 * Covers the main screen's refresh paths and its jump-to dialog, with MainScreenHost starting the
 * activity against the stub backend. The refresh test drags the first page's SwipeRefreshLayout
 * with synthetic touch events, then uses the refresh menu command. Each time it waits for a new
 * FeedData object in state.feeds. The offline test switches the shadow ConnectivityManager's
 * network off and on, then stops the backend. This reaches the error label, the no-connection
 * alert and the single error row. The jump-to test picks the last feed in the dialog and checks
 * the tab, the adapter and the thumbnail hidden when image downloads are off.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.models.FeedData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

/** Jobs 2 and 3 of the main screen: refreshing the feed pages and the jump-to dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenFeedsTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn frames run the spinner's animation, whose end calls the listener
    public void pullToRefreshAndRefreshMenuDownloadAgain() {
        // Real draw traversals make frames run, and are turned off again once the pull is done,
        // before the menu part.
        ShadowView.setUseRealDrawTraversals(true);
        LannorioRssReaderActivity a = host.start();
        FeedData first = a.state.feeds.get(0).feedData;

        // a pull on the list: the spinner turns until the new download is listed
        SwipeRefreshLayout pull = a.findViewById(R.id.viewflow).findViewWithTag(0).findViewById(R.id.swipe_up_refresh_layout);
        // Every event shares the same down time t, and each event time grows with its position.
        long t = SystemClock.uptimeMillis();
        // A press at y=10 followed by moves every 50 px up to 1000 and a release there makes a
        // drag of 990 px, well past the pull needed to start a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // The spinner must be turning as soon as the finger lifts.
        assertTrue(pull.isRefreshing());
        // Lets a second of frames and posted work run so the download can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Compared by identity: only a new FeedData object proves a new download.
        MainScreenHost.waitFor(() -> a.state.feeds.get(0).feedData != first && !pull.isRefreshing());
        ShadowView.setUseRealDrawTraversals(false);
        FeedData pulled = a.state.feeds.get(0).feedData;
        // The backend serves the same feed again, so the item count is unchanged.
        assertEquals(first.feed.size(), pulled.feed.size());
        // The page's list must be bound to the adapter that state.feeds holds for that feed.
        assertEquals(a.state.feeds.get(0).singleFeedAdapter, host.list().getAdapter());

        // the refresh menu command (MENU_REFRESH) downloads again
        Toolbar toolbar = a.findViewById(R.id.toolbar1);
        assertTrue(a.onOptionsItemSelected(toolbar.getMenu().findItem(LannorioRssReaderActivity.MENU_REFRESH)));
        // Waits for both the new data and the list being bound to the adapter that state.feeds now
        // holds.
        MainScreenHost.waitFor(() -> a.state.feeds.get(0).feedData != pulled
                && host.list().getAdapter() == a.state.feeds.get(0).singleFeedAdapter);
        assertEquals(first.feed.size(), host.list().getAdapter().getItemCount());
    }

    @Test
    public void offlinePageShowsRefreshButtonAndFailedFeedShowsErrorItem() {
        LannorioRssReaderActivity a = host.start();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored later, and null means no active
        // network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        // a page made without network: the error label and its Refresh button, no list
        ViewPager pager = a.findViewById(R.id.viewflow);
        // The last page is chosen so it is made only after the network went away.
        int last = a.state.feeds.size() - 1;
        pager.setCurrentItem(last, false);
        // Pages are found by a tag equal to their position in the pager.
        View page = pager.findViewWithTag(last);
        TextView label = page.findViewById(R.id.textLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(a.getString(R.string.network_error), label.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.refreshButton).getVisibility());
        // the refresh menu item says so instead of downloading
        a.onOptionsItemSelected(new RoboMenuItem(LannorioRssReaderActivity.MENU_REFRESH));
        assertEquals(a.getString(R.string.noConnection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // back online, the Refresh button lists the feed
        shadowOf(cm).setActiveNetworkInfo(online);
        page.findViewById(R.id.refreshButton).performClick();
        // More than one row tells a real list apart from the single error item.
        MainScreenHost.waitFor(() -> host.list().getVisibility() == View.VISIBLE && host.list().getChildCount() > 1);
        assertEquals(View.GONE, label.getVisibility());

        // a feed whose download fails shows the error item
        host.backend.stop();
        a.onOptionsItemSelected(new RoboMenuItem(LannorioRssReaderActivity.MENU_REFRESH));
        MainScreenHost.waitFor(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() == 1);
        RecyclerView list = host.list();
        // The adapter may report its item before layout has made the row, so the row is waited for
        // before its view holder is read.
        MainScreenHost.waitFor(() -> list.getChildCount() == 1);
        FeedBaseViewHolder row = (FeedBaseViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(a.getString(R.string.FeedError), row.tv1.getText().toString());
    }

    @Test
    public void jumpToDialogSelectsTheFeedTab() {
        LannorioRssReaderActivity a = host.start();
        Toolbar toolbar = a.findViewById(R.id.toolbar1);
        assertTrue(a.onOptionsItemSelected(toolbar.getMenu().findItem(LannorioRssReaderActivity.MENU_JUMPTO)));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView feeds = dialog.findViewById(R.id.feedlist);
        // The dialog lists one row per feed, in the order of state.feeds.
        assertEquals(a.state.feeds.size(), feeds.getAdapter().getCount());
        int target = a.state.feeds.size() - 1;
        assertEquals(a.state.feeds.get(target).FeedDesc, feeds.getAdapter().getItem(target).toString());
        // The click must both dismiss the dialog and select that feed's tab.
        shadowOf(feeds).performItemClick(target);

        assertFalse(dialog.isShowing());
        assertEquals(target, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        MainScreenHost.waitFor(() -> host.list() != null && host.list().getChildCount() > 0);
        assertEquals(a.state.feeds.get(target).singleFeedAdapter, host.list().getAdapter());

        // with image downloads off, a row that showed a thumbnail hides it when bound again
        FeedBaseViewHolder row = (FeedBaseViewHolder) host.list().findViewHolderForAdapterPosition(0);
        // Forced visible first, so the GONE that follows can only come from the rebind.
        row.iv.setVisibility(View.VISIBLE);
        a.imagesLoad = "N";
        // The rebind reads imagesLoad from the activity, so setting the field just before it is
        // enough.
        a.state.feeds.get(target).singleFeedAdapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.iv.getVisibility());
    }
}
