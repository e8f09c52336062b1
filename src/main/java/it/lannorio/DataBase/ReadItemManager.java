package it.lannorio.DataBase;

import java.util.ArrayList;
import java.util.Date;

import io.realm.Realm;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.models.NewsItem;

/**
 * The store of the read articles (history), the starred ones and those kept for later reading. A
 * stored article is known by its url and publication date; the adapters that show read state are
 * told of every article read.
 */
public class ReadItemManager {

    public interface ReadItemListener {
        void newItemRead(String url);
    }

    private static ReadItemManager instance;

    /**
     * Not synchronized. saveReadItem iterates over a copy, so a listener may remove itself while
     * it is being told.
     */
    private final ArrayList<ReadItemListener> listeners = new ArrayList<>();
    // publication date of the oldest article of the feeds downloaded so far
    private Date oldestTime;

    /**
     * Created lazily, one per process; synchronized so two threads cannot create two instances.
     */
    public static synchronized ReadItemManager getInstance() {
        if (instance == null)
            instance = new ReadItemManager();
        return instance;
    }

    public void addReadItemListeners(ReadItemListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the adapter only if it was added as a listener; otherwise nothing changes.
     */
    public void delReadItemListeners(FeedBaseAdapter adapter) {
        listeners.remove(adapter);
    }

    /**
     * Only ever moves earlier, and a null date is ignored.
     */
    public void updateOldestTime(Date oldestDate) {
        if (oldestDate != null && (oldestTime == null || oldestDate.before(oldestTime)))
            oldestTime = oldestDate;
    }

    /// Records an opened article in the history, newest first, and tells the listeners
    public void saveReadItem(NewsItem item) {
        Realm realm = ReadItemModel.getReadItemRealm();
        if (realm == null)
            return;
        realm.beginTransaction();
        // Opening an article that is already stored moves it to the top by refreshing ts, and its
        // flags are kept.
        store(realm, item).ts = System.currentTimeMillis();
        realm.commitTransaction();
        for (ReadItemListener listener : new ArrayList<>(listeners))
            listener.newItemRead(item.link);
    }

    /// Returns true when the change failed
    public boolean readLater(NewsItem item, boolean on) {
        return mark(item, false, on);
    }

    /// Returns true when the change failed
    public boolean star(NewsItem item, boolean on) {
        return mark(item, true, on);
    }

    /// Sets the flag of the stored article with this url
    public void readLater(String url, boolean on) {
        mark(url, false, on);
    }

    public void star(String url, boolean on) {
        mark(url, true, on);
    }

    public boolean isStarred(String url, Date pubDate) {
        ReadItemModel item = find(ReadItemModel.getReadItemRealm(), url, pubDate);
        return item != null && Boolean.TRUE.equals(item.isStarred);
    }

    public boolean isReadLater(String url, Date pubDate) {
        ReadItemModel item = find(ReadItemModel.getReadItemRealm(), url, pubDate);
        return item != null && Boolean.TRUE.equals(item.isReadLater);
    }

    /// Deletes the item inside the caller's transaction
    public void deleteReadItem(ReadItemModel item) {
        item.deleteFromRealm();
    }

    private boolean mark(NewsItem item, boolean starred, boolean on) {
        Realm realm = ReadItemModel.getReadItemRealm();
        // A null item, link or database counts as a failure and nothing is written.
        if (realm == null || item == null || item.link == null)
            return true;
        realm.beginTransaction();
        ReadItemModel stored = store(realm, item);
        if (starred)
            stored.isStarred = on;
        else
            stored.isReadLater = on;
        realm.commitTransaction();
        return false;
    }

    /**
     * Every stored record with this url is changed, whatever its date. An unknown url changes
     * nothing.
     */
    private void mark(String url, boolean starred, boolean on) {
        Realm realm = ReadItemModel.getReadItemRealm();
        if (realm == null)
            return;
        realm.beginTransaction();
        for (ReadItemModel stored : realm.where(ReadItemModel.class).equalTo("url", url).findAll()) {
            if (starred)
                stored.isStarred = on;
            else
                stored.isReadLater = on;
        }
        realm.commitTransaction();
    }

    /**
     * Url and publication date together identify a record, so the same url with another date is a
     * different article.
     */
    private static ReadItemModel find(Realm realm, String url, Date pubDate) {
        if (realm == null)
            return null;
        return realm.where(ReadItemModel.class).equalTo("url", url).equalTo("PubDate", pubDate).findFirst();
    }

    // the stored article, added when it is not stored yet
    private static ReadItemModel store(Realm realm, NewsItem item) {
        // Reuses the existing record so flags and history share one row per article. Must run
        // inside a transaction, because createObject needs one.
        ReadItemModel stored = find(realm, item.link, item.date);
        if (stored == null) {
            stored = realm.createObject(ReadItemModel.class);
            stored.url = item.link;
            stored.murl = item.mlink;
            stored.Title = item.title != null ? item.title.toString() : null;
            stored.Feed = item.newsfeed;
            stored.PubDate = item.date;
            stored.Img = item.img;
            stored.ts = System.currentTimeMillis();
        }
        return stored;
    }
}
