// Stands in for Realm Java's io.realm.Realm (the served Realm AAR needs Android native code): the
// objects of each class are kept in memory and written with Java serialisation to the file
// "default.realm" in the app's files folder at each commit, so that they outlive a restart.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Realm {
    private static File file;
    // class name -> stored objects
    private static volatile HashMap<String, ArrayList<RealmObject>> store;
    // the store as it was at beginTransaction, put back by cancelTransaction
    private static byte[] backup;
    // moved by every commit or cancel; results run their query again when it moved
    static int version;
    // results that have change listeners
    static final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());

    private Realm() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        watched.clear();
        version++;
        try {
            store = file.exists() ? (HashMap<String, ArrayList<RealmObject>>) read(new FileInputStream(file)) : new HashMap<>();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static Realm getDefaultInstance() {
        if (store == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * No write transaction is needed here, unlike Realm, which throws IllegalStateException when
     * an object is created outside one.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void beginTransaction() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes);
        backup = bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public void cancelTransaction() {
        try {
            // The store is rebuilt from the backup bytes, so objects fetched earlier are no longer
            // the stored ones and keep any changes made during the transaction, unlike Realm,
            // whose objects read the rolled-back values.
            store = (HashMap<String, ArrayList<RealmObject>>) read(new ByteArrayInputStream(backup));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        version++;
    }

    public void commitTransaction() {
        try {
            write(new FileOutputStream(file));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        version++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (RealmResults<?> results : new ArrayList<>(watched)) {
                    results.notifyListeners();
                }
            }
        });
    }

    static List<RealmObject> objects(Class<?> clazz) {
        ArrayList<RealmObject> list = store.get(clazz.getName());
        if (list == null) {
            list = new ArrayList<>();
            store.put(clazz.getName(), list);
        }
        return list;
    }

    static void post(final RealmResults<?> results) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                results.notifyListeners();
            }
        });
    }

    private static Object read(InputStream in) throws IOException {
        try (ObjectInputStream objects = new ObjectInputStream(in)) {
            return objects.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static void write(OutputStream out) {
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(store);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
