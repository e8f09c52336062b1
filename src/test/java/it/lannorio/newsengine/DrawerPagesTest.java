package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedBaseViewHolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 5: the favourites, read-later and history pages of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    private LannorioRssReaderActivity a;

    @Test
    public void storedArticlesAreListedOpenedAndCleared() {
        a = host.start();
        String first = a.state.feeds.get(0).feedData.feed.get(0).Link;
        // Item 0 of feed 0 is starred and item 1 kept for later: one row on each of those pages,
        // two in history.
        a.starNewsItem(0, 0, true);
        a.readLaterNewsItem(0, 1, true);
        TextView counter = (TextView) navItem(R.id.nav_read_later).getActionView();
        // The drawer counter updates asynchronously; wait before reading its text.
        MainScreenHost.waitFor(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("1", counter.getText().toString());

        // favourites: the starred article is listed and a tap opens it
        RecyclerView list = open(R.id.nav_starred, 1);
        list.getChildAt(0).performClick();
        assertEquals(first, a.selectedArticle.link);
        assertEquals(LannorioRssReaderActivity.STATE_ITEM_VISIBLE, a.status);
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // history holds every stored article: the opened favourite and the one kept for later
        RecyclerView history = open(R.id.nav_history, 2);
        // a bind past the end of results that shrank meanwhile leaves the row as it is
        ((FeedBaseAdapter) history.getAdapter()).onBindViewHolder((FeedBaseViewHolder) history.getChildViewHolder(history.getChildAt(1)), 2);

        // read later: listed, then cleared from the page's menu; the drawer counter goes
        open(R.id.nav_read_later, 1);
        Toolbar toolbar = a.findViewById(R.id.toolbar1);
        // The clear action is looked up by id in the toolbar menu built for the read-later page.
        MenuItem clear = toolbar.getMenu().findItem(LannorioRssReaderActivity.MENU_CLEAR_READLATER);
        assertTrue(a.onOptionsItemSelected(clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing empties the list and hides the drawer counter once no article is kept for
        // later.
        MainScreenHost.waitFor(() -> page().getAdapter().getItemCount() == 0 && counter.getVisibility() == View.GONE);
        // With no rows left, the page shows its text label.
        assertEquals(View.VISIBLE, ((ViewPager) a.findViewById(R.id.viewflow)).getChildAt(0).findViewById(R.id.textLabel).getVisibility());
    }

    private MenuItem navItem(int id) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(id);
    }

    private RecyclerView page() {
        ViewPager pager = a.findViewById(R.id.viewflow);
        // Null until the pager has built its first page, so callers can wait on it.
        return pager.getChildCount() == 0 ? null : pager.getChildAt(0).findViewById(R.id.list);
    }

    /** Selects the drawer entry and waits until its page lists that many rows. */
    private RecyclerView open(int navId, int rows) {
        a.onNavigationItemSelected(navItem(navId));
        // the menu is rebuilt on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both the adapter count and the laid-out rows must match, so the returned rows can be
        // clicked.
        MainScreenHost.waitFor(() -> page() != null && page().getAdapter().getItemCount() == rows && page().getChildCount() == rows);
        return page();
    }
}
