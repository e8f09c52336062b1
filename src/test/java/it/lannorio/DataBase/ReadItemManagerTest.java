/*
 * Exercises the read-history store through ReadItemManager and checks the effects directly in the
 * Realm that ReadItemModel exposes. The tests cover listener calls on save, and the star and
 * read-later flags keyed by URL together with publication date. They also cover newest-first order
 * by the ts field, async result listeners on the main looper, and survival of flags across a new
 * Realm.init. A @Before hook blocks on the app's pending Realm initialisation so that every test
 * runs after it.
 */
package it.lannorio.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.Globals;
import it.lannorio.models.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadItemManagerTest {
    /**
     * Taken from the same getInstance accessor the app uses, so saves made here land where the
     * app's own code looks them up.
     */
    private final ReadItemManager rim = ReadItemManager.getInstance();

    // Each test's app start inits Realm on a worker, and Globals keeps initDoneRealm from an earlier
    // test, so getReadItemRealm would not wait: wait here, or that Realm.init drops the listeners.
    @Before
    public void waitForTheStartsRealmInit() throws Exception {
        // The future is private, so it is read through reflection; get() blocks until the init
        // task ends and rethrows any failure, which fails the test early.
        java.lang.reflect.Field futureRealm = Globals.class.getDeclaredField("futureRealm");
        futureRealm.setAccessible(true);
        ((Future<?>) futureRealm.get(Globals.getInstance())).get();
    }

    /**
     * Builds the minimal article: link and date identify it, and the title is set so that a test
     * can check what was stored.
     */
    private static NewsItem news(String link, long date) {
        NewsItem n = new NewsItem();
        n.link = link;
        n.title = "title " + link;
        n.date = new Date(date);
        return n;
    }

    private static List<String> urls(List<ReadItemModel> items) {
        List<String> urls = new ArrayList<>();
        for (ReadItemModel item : items) urls.add(item.url);
        return urls;
    }

    @Test
    public void readArticlesAreStoredNewestFirstAndTheirFlagsSetByArticleOrUrl() {
        // Collects the URLs that the manager reports as read, in callback order.
        final List<String> read = new ArrayList<>();
        ReadItemManager.ReadItemListener listener = read::add;
        rim.addReadItemListeners(listener);
        rim.saveReadItem(news("http://a/1", 1000));
        // Lets the first save's posted work run and moves the looper clock forward before the
        // second save.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        rim.saveReadItem(news("http://a/2", 2000));
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), read);

        // a change that worked returns false, the value taken as the error flag
        assertFalse(rim.star(news("http://a/1", 1000), true));
        // readLater also accepts a bare URL; its return value is not checked here.
        rim.readLater("http://a/2", true);
        assertTrue(rim.isStarred("http://a/1", new Date(1000)));
        assertFalse(rim.isReadLater("http://a/1", new Date(1000)));
        assertTrue(rim.isReadLater("http://a/2", new Date(2000)));
        // the same url published at another date is another article
        assertFalse(rim.isStarred("http://a/1", new Date(5000)));

        // The same Realm the manager writes to, so these queries see its rows directly.
        Realm db = ReadItemModel.getReadItemRealm();
        assertEquals(Arrays.asList("http://a/2", "http://a/1"), urls(db.where(ReadItemModel.class).sort("ts", Sort.DESCENDING).findAll()));
        assertEquals(Arrays.asList("http://a/1"), urls(db.where(ReadItemModel.class).equalTo("isStarred", Boolean.TRUE).findAll()));

        // Unstarring keeps the row: two rows still exist afterwards, and only the flag has
        // changed.
        assertFalse(rim.star(news("http://a/1", 1000), false));
        assertFalse(rim.isStarred("http://a/1", new Date(1000)));
        assertEquals(2, db.where(ReadItemModel.class).count());
    }

    @Test
    public void anArticleWithoutLinkCannotBeFlagged() {
        // A NewsItem with no link makes both setters return true, the error value, and no row is
        // written.
        assertTrue(rim.star(new NewsItem(), true));
        assertTrue(rim.readLater(new NewsItem(), true));
        assertEquals(0, ReadItemModel.getReadItemRealm().where(ReadItemModel.class).count());
    }

    @Test
    public void resultsTellTheirListenersOnTheMainLooperAfterACommit() {
        final List<Integer> sizes = new ArrayList<>();
        // findAllAsync delivers its results through the listener on a later main-looper pass, not
        // at once.
        RealmResults<ReadItemModel> later = ReadItemModel.getReadItemRealm().where(ReadItemModel.class).equalTo("isReadLater", Boolean.TRUE).findAllAsync();
        later.addChangeListener((OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>) (results, changeSet) -> sizes.add(results.size()));
        shadowOf(Looper.getMainLooper()).idle();
        // The first delivery reports an empty set.
        assertEquals(Arrays.asList(0), sizes);

        assertFalse(rim.readLater(news("http://b/1", 1000), true));
        // The write is done, but the listener has not fired yet; it waits for the next looper
        // pass.
        assertEquals(Arrays.asList(0), sizes);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, a second call reports the one read-later row.
        assertEquals(Arrays.asList(0, 1), sizes);
    }

    @Test
    public void flagsOutliveARestart() {
        assertFalse(rim.star(news("http://c/1", 1000), true));
        // a new start reads the database file again
        Realm.init(RuntimeEnvironment.getApplication());
        // The article is still starred after the re-init, and the stored title matches the one
        // news() built.
        assertTrue(rim.isStarred("http://c/1", new Date(1000)));
        assertEquals("title http://c/1", ReadItemModel.getReadItemRealm().where(ReadItemModel.class).findFirst().Title);
    }
}
