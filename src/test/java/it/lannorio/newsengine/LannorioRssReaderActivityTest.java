package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.Backend;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import it.lannorio.Adapters.FeedsPagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LannorioRssReaderActivityTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        backend = Backend.start(0, new File("stubs/backend/feeds"));
        System.setProperty("lannorio.remoteconfig", backend.getUrl() + "/remoteconfig.json");
    }

    @After
    public void tearDown() {
        System.clearProperty("lannorio.remoteconfig");
        backend.stop();
    }

    @Test
    public void startShowsDrawerTabsAndFirstFeedPage() throws Exception {
        LannorioRssReaderActivity a = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewflow);
        RecyclerView list = null;
        // Remote Config and the feed download answer on other threads
        for (int i = 0; i < 500 && (list == null || list.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View page = pager.findViewWithTag(0);
            list = page == null ? null : page.findViewById(R.id.list);
            Thread.sleep(20);
        }

        assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView nav = a.findViewById(R.id.navigation_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_news));

        assertTrue(pager.getAdapter() instanceof FeedsPagerAdapter);
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(a.state.feeds.size(), tabs.getTabCount());
        assertEquals(a.state.feeds.get(0).FeedTitle, tabs.getTabAt(0).getText().toString());

        assertNotNull(list);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
