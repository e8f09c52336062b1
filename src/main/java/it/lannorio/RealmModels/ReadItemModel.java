package it.lannorio.RealmModels;

import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;

import it.lannorio.globals.Globals;

/**
 * One stored article: read (history), starred (favourites) or kept for later reading.
 */
public class ReadItemModel extends RealmObject {
    public String url;
    public String murl;
    public String Title;
    public String Feed;
    public String Category;
    // publication date of the article
    public Date PubDate;
    public String Img;
    // when the article was stored or last read, epoch ms
    public long ts;
    /**
     * Boxed, so both flags can be null as well as true or false.
     */
    public Boolean isStarred;
    public Boolean isReadLater;

    /// The database of the read items, or null when it cannot be opened
    public static Realm getReadItemRealm() {
        // Blocks until the Realm setup has finished, so getDefaultInstance is not called too
        // early.
        Globals.getInstance().waitRealmInitDone();
        try {
            // Callers must check for null and close each instance they get from here.
            return Realm.getDefaultInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
