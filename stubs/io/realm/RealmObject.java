// Stands in for Realm Java's io.realm.RealmObject (the served Realm AAR needs Android native code).
package io.realm;

import java.io.Serializable;

/** Base of the stored model classes; their fields are stored with Java serialisation. */
public abstract class RealmObject implements Serializable {

    /**
     * Deletes without needing a write transaction, unlike Realm, which throws outside one.
     */
    public final void deleteFromRealm() {
        Realm.objects(getClass()).remove(this);
    }
}
