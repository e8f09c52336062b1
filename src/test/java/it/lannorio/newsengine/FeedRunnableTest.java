/*
 * Runs FeedRunnable directly on the test thread against a stub backend that serves canned feeds
 * from stubs/backend/feeds. It collects what the runnable posts to a main-looper handler. The
 * download helper sets the server list in the Globals singleton, runs the runnable once and idles
 * the looper. It then requires exactly one MESSAGE_FEED_DATA message whose FeedData carries back
 * index 3. The tests cover single-feed parsing, moving on to the next server with a multi-site
 * merge, and the single error item when the download fails.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import backend.Backend;

import it.lannorio.globals.Globals;
import it.lannorio.models.FeedData;
import it.lannorio.models.FeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedRunnableTest {
    /**
     * Started on port 0, so on any free port, for each test and stopped in tearDown.
     */
    private Backend backend;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0, new File("stubs/backend/feeds"));
        // Prepared before any download, since parsed items are checked for a non-empty
        // PrettyPubDate.
        Globals.getInstance().initPrettyTime();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private FeedData download(String url, String... servers) {
        // The servers are passed in the order triesNextServerWhenOneFails relies on: the dead one
        // first.
        Globals.getInstance().setSERVERS_ARRAY(servers);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // Runs synchronously. Index 3 comes back as FeedData.idx, and "Feed error" becomes the
        // title of the error item.
        new FeedRunnable(url, RuntimeEnvironment.getApplication(), 3, "Feed error", null, handler).run();
        // The result is posted to the main looper, so it is only delivered once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(LannorioRssReaderActivity.MESSAGE_FEED_DATA, messages.get(0).what);
        FeedData fd = (FeedData) messages.get(0).obj;
        assertEquals(3, fd.idx);
        return fd;
    }

    @Test
    public void downloadsAndParsesFeed() {
        // The path is appended to each server address, so this reaches the stub backend.
        FeedData fd = download("/feedapp?url=https://www.ansa.it/sito/ansait_rss.xml", backend.getUrl());
        assertFalse(fd.multisite);
        assertEquals(3, fd.feed.size());
        FeedItem first = fd.feed.get(0);
        assertEquals("Maltempo al Nord, allerta gialla in tre regioni", first.Title.toString());
        assertEquals("https://www.ansa.it/sito/notizie/cronaca/2026/12/12/maltempo-allerta-gialla.html", first.Link);
        assertEquals("Cronaca", first.Category.toString());
        // The expected image address points at the backend's files path for the feed's host.
        assertEquals(backend.getUrl() + "/files/www.ansa.it/sample/image.png", first.getImg());
        assertEquals(new Date(1797059400000L), first.PubDate);
        assertFalse(first.PrettyPubDate.isEmpty());
        // With three items, oldestDate is the date of the last one.
        assertEquals(fd.feed.get(2).PubDate, fd.oldestDate);
    }

    @Test
    public void triesNextServerWhenOneFails() throws Exception {
        // Starting and stopping a backend gives an address nothing listens on, so the first server
        // fails.
        Backend dead = Backend.start(0, null);
        dead.stop();
        // Two f parameters ask for a merged multi-site feed, three items from each source.
        FeedData fd = download("/mr?f=https://feeds.bbci.co.uk/news/rss.xml&f=https://www.theguardian.com/world/rss",
                dead.getUrl(), backend.getUrl());
        assertTrue(fd.multisite);
        assertEquals(6, fd.feed.size());
        // newest first, each item tagged with its source feed
        assertEquals("The Guardian", fd.feed.get(0).Category.toString());
        assertEquals("BBC News", fd.feed.get(1).Category.toString());
        // The Guardian item must be newer than the BBC item that follows it.
        assertTrue(fd.feed.get(0).PubDate.after(fd.feed.get(1).PubDate));
    }

    @Test
    public void failureGivesOneErrorItem() {
        FeedData fd = download("/feedapp?url=https://unknown.example/rss.xml", backend.getUrl());
        assertEquals(1, fd.feed.size());
        assertEquals("Feed error", fd.feed.get(0).Title.toString());
        // The error item carries no date, so oldestDate stays null.
        assertNull(fd.oldestDate);
    }
}
