/*
 * Before each test, rewrites the Remote Config template that the stub backend serves so that it
 * also holds an ExtraTopicsConfig. Its classes are two page adapters and one class that is no
 * page. The result is written to a temp file named by the lannorio.remoteconfig system property.
 * The test then starts the main screen and checks that two entries joined the drawer, in the news
 * and commands groups, with titles and icons. Selecting each entry must swap the pager's adapter.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.Adapters.HistoryPagerAdapter;
import it.lannorio.Adapters.ReadLaterPagerAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExtraTopicsTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @Before
    public void template() throws Exception {
        // the backend's template plus ExtraTopicsConfig: a news topic, an other topic, and a class that is no page
        JSONObject rc;
        // The template is read from the running backend so the new key is added to what it serves
        // instead of replacing it.
        try (InputStream in = new URL(host.backend.getUrl() + "/remoteconfig.json").openStream()) {
            rc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The value is stored as one JSON string inside the template, with its own NewsTopics and
        // NotNewsTopics arrays.
        rc.put("ExtraTopicsConfig", "{\"NewsTopics\":[{\"class\":\"it.lannorio.Adapters.HistoryPagerAdapter\","
                + "\"title\":\"navigation_history\",\"icon\":\"ic_baseline_history_24\"},"
                + "{\"class\":\"it.lannorio.models.ExtraTopic\",\"title\":\"navigation_news\",\"icon\":\"ic_launcher\"}],"
                + "\"NotNewsTopics\":[{\"class\":\"it.lannorio.Adapters.ReadLaterPagerAdapter\","
                + "\"title\":\"navigation_read_later\",\"icon\":\"ic_icon_notebook_full\"}]}");
        File f = File.createTempFile("remoteconfig", ".json");
        f.deleteOnExit();
        // The file keeps the whole template plus the new key and stays on disk until the JVM
        // exits.
        Files.write(f.toPath(), rc.toString().getBytes(StandardCharsets.UTF_8));
        // Set in @Before, ahead of host.start in the test, so the started app sees this file.
        System.setProperty("lannorio.remoteconfig", f.getPath());
    }

    @Test
    public void extraTopicsJoinTheDrawerAndOpenTheirPages() {
        LannorioRssReaderActivity a = host.start();
        Menu menu = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        // The extra entries may appear after start returns, so the test waits for the last one it
        // expects.
        MainScreenHost.waitFor(() -> menu.findItem(R.id.navigation_extra_1) != null);
        MenuItem news = menu.findItem(R.id.navigation_extra_0);
        MenuItem other = menu.findItem(R.id.navigation_extra_1);
        // Three classes are configured but ExtraTopic is no page, so only extra_0 (history, a news
        // topic) and extra_1 (read later, the other topic) exist.
        assertNull(menu.findItem(R.id.navigation_extra_2));
        assertEquals(a.getString(R.string.navigation_history), news.getTitle().toString());
        // NewsTopics go to the news-feeds group and NotNewsTopics go to the commands group.
        assertEquals(R.id.nav_newsfeeds_group, news.getGroupId());
        assertEquals(R.id.nav_commands_group, other.getGroupId());
        assertTrue(news.getIcon() != null && other.getIcon() != null);

        ViewPager pager = a.findViewById(R.id.viewflow);
        a.onNavigationItemSelected(news);
        // The pager's adapter changes after the selection returns, so each swap is waited for.
        MainScreenHost.waitFor(() -> pager.getAdapter() instanceof HistoryPagerAdapter);
        a.onNavigationItemSelected(other);
        MainScreenHost.waitFor(() -> pager.getAdapter() instanceof ReadLaterPagerAdapter);
    }
}
