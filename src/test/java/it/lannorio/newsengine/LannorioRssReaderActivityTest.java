package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.globals.Globals;
import it.lannorio.models.FeedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the start, with the Remote Config template applied and the first page listed. */
@RunWith(RobolectricTestRunner.class)
public class LannorioRssReaderActivityTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @Test
    public void startAppliesRemoteConfigAndListsTheFirstFeed() {
        LannorioRssReaderActivity a = host.start();

        // the template's servers are in force and its Most Recent default is stored
        Globals g = Globals.getInstance();
        // The template's server list is in force: the backend is the first server, and the stats
        // URL is built on it.
        assertEquals(host.backend.getUrl(), g.getSERVERS_ARRAY()[0]);
        assertEquals(host.backend.getUrl() + "/stats", g.getStatsUrl());
        assertTrue(g.getSharedPrefs(a).getBoolean("MostRecentFromRemoteConfig", false));

        // "Most Recent" first, then one tab per enabled feed
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(a.state.feeds.size(), tabs.getTabCount());
        assertTrue(tabs.getTabCount() > 2);
        assertEquals(a.getString(R.string.feed_most_recent), tabs.getTabAt(0).getText().toString());
        // Tab 0 is the merged Most Recent feed, requested through /mr?f=.
        assertTrue(a.state.feeds.get(0).FeedURL.startsWith("/mr?f="));
        for (int i = 1; i < tabs.getTabCount(); i++) {
            assertEquals(a.state.feeds.get(i).FeedTitle, tabs.getTabAt(i).getText().toString());
            // Each enabled feed's source URL must be part of the Most Recent request.
            assertTrue(a.state.feeds.get(0).FeedURL.contains(a.state.feeds.get(i).FeedURL.replace("/feedapp?url=", "")));
        }

        // the first page lists the merged articles with date, category (the source) and image
        RecyclerView list = host.list();
        // One row per item of the first feed.
        assertEquals(a.state.feeds.get(0).feedData.feed.size(), list.getAdapter().getItemCount());
        FeedItem item = a.state.feeds.get(0).feedData.feed.get(0);
        FeedBaseViewHolder row = (FeedBaseViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(item.Title.toString(), row.tv1.getText().toString());
        assertFalse(row.tvDate.getText().toString().isEmpty());
        assertEquals(item.PrettyPubDate, row.tvDate.getText().toString());
        assertNotNull(item.Category);
        assertEquals(item.Category.toString(), row.tvCat.getText().toString());
        assertNotNull(item.Img);
        assertEquals(View.VISIBLE, row.iv.getVisibility());
        // Picasso hands the downloaded image over in batches on the host's clock
        for (int i = 0; i < 100 && !(row.iv.getDrawable() instanceof BitmapDrawable); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The loop allows at most 100 × 50 ms = 5 s of looper time; by then the image must be a
        // bitmap.
        assertTrue(row.iv.getDrawable() instanceof BitmapDrawable);
    }
}
