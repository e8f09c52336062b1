// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config,
// not served by any registry): a small working replacement.
// - setDefaultsAsync(xml) reads the defaults XML (<defaultsMap><entry><key/><value/></entry>...);
//   an empty <value></value> is a default of "".
// - fetch() reads the template, a JSON object key -> value, from the location in the system
//   property "lannorio.remoteconfig" (a file path or an http(s) URL), off the main thread, and
//   completes its Task on the main thread; with no property or an unreadable template the Task
//   fails, as a failed fetch does. activate() makes the last fetched template the active values
//   (its Task answers whether anything was activated); fetchAndActivate() does both.
// - getValue(key): an active value has VALUE_SOURCE_REMOTE, else a default VALUE_SOURCE_DEFAULT,
//   else VALUE_SOURCE_STATIC ("" / 0).
// Nothing is kept on disk: each new FirebaseApp (Application) starts with no active values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final String TEMPLATE_PROPERTY = "lannorio.remoteconfig";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private volatile Map<String, String> defaults = Collections.emptyMap();
    private volatile Map<String, String> active = Collections.emptyMap();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * The XML is parsed on the calling thread and the returned Task is already complete, unlike
     * Firebase, which sets the defaults in the background; a parse error gives a failed Task and
     * leaves the earlier defaults in place.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            map.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        defaults = map;
        return Tasks.forResult(null);
    }

    /**
     * Each call reads the template again on a new thread, unlike Firebase, whose fetch can answer
     * from its cache while the minimum fetch interval has not passed.
     */
    public Task<Void> fetch() {
        final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final int timeoutMillis = (int) (settings.getFetchTimeoutInSeconds() * 1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Map<String, String> template = readTemplate(timeoutMillis);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (FirebaseRemoteConfig.this) {
                                fetched = template;
                            }
                            result.setResult(null);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.setException(e);
                        }
                    });
                }
            }
        }, "RemoteConfigFetch").start();
        return result.getTask();
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().onSuccessTask(new SuccessContinuation<Void, Boolean>() {
            @Override
            public Task<Boolean> then(Void unused) {
                return activate();
            }
        });
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        if (value != null) {
            return new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
        }
        value = defaults.get(key);
        if (value != null) {
            return new FirebaseRemoteConfigValue(value, VALUE_SOURCE_DEFAULT);
        }
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    private static Map<String, String> readTemplate(int timeoutMillis) throws Exception {
        String location = System.getProperty(TEMPLATE_PROPERTY);
        if (location == null || location.isEmpty()) {
            throw new IOException("No Remote Config template: system property " + TEMPLATE_PROPERTY + " is not set");
        }
        InputStream in;
        if (location.startsWith("http://") || location.startsWith("https://")) {
            URLConnection connection = new URL(location).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(location);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        Map<String, String> template = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            template.put(key, String.valueOf(json.get(key)));
        }
        return template;
    }
}
