// Stands in for Realm Java's io.realm.OrderedRealmCollectionChangeListener.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T results, OrderedCollectionChangeSet changeSet);
}
