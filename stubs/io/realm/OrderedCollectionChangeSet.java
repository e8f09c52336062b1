// Stands in for Realm Java's io.realm.OrderedCollectionChangeSet (no member is called).
package io.realm;

public interface OrderedCollectionChangeSet {
}
