/*
 * Stateless static helpers whose only shared state is what they read or write through Globals and
 * SharedPreferences. sendStats collects its values into a map and hands post to the thread
 * executor from Globals, so the HTTP request runs off the caller's thread and a failure ends as a
 * warning log. sendFeedbackEmail asks LocaleDetect for a language only when the stored one is
 * empty. checkCacheNeedsToBeCleared keeps its own timestamp in the preferences it is given, so
 * callers must pass the same SharedPreferences each time.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Toast;

import it.lannorio.MobileServices;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.Globals;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers shared by the app's screens: network state, theme attributes, statistics to the app's
 * backend, links, e-mail and small conversions.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * 21 * 24 * 60 * 60 * 1000 = 1,814,400,000 ms; the L suffix makes the whole product long
     * arithmetic.
     */
    private static final long CACHE_CLEAR_INTERVAL = 21L * 24 * 60 * 60 * 1000;

    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network. The method returns true when there
        // is no connection.
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni == null || !ni.isConnected();
    }

    /** The resource a theme attribute points to, e.g. the drawable of R.attr.mytheme_drawable_icon_delete. */
    public static int getResIdFromAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed to the final resource. When the theme
        // lacks the attribute, resourceId stays 0.
        context.getTheme().resolveAttribute(attr, tv, true);
        return tv.resourceId;
    }

    public static NewsItem newsItemFromReadItemModel(ReadItemModel item) {
        if (item == null) {
            return null;
        }
        NewsItem news = new NewsItem();
        news.title = item.Title;
        news.link = item.url;
        news.newsfeed = item.Feed;
        news.date = item.PubDate;
        news.mlink = item.murl;
        news.img = item.Img;
        return news;
    }

    public static String[] concat(String[] a, String[] b) {
        // Arrays.copyOf pads the copy with nulls, and arraycopy overwrites them with b, so {"x"}
        // and {"y","z"} give {"x","y","z"}. A null array throws.
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Image hosts that resize on the server mark the size with "$" in the URL. */
    public static String getImageUrl(String img, int size) {
        if (img == null) {
            return null;
        }
        // Only the first "$" is replaced. With size 300, "a/$b.jpg" becomes "a/300/b.jpg"; a URL
        // without "$" is returned unchanged.
        int idx = img.indexOf('$');
        if (idx < 0) {
            return img;
        }
        return img.substring(0, idx) + size + "/" + img.substring(idx + 1);
    }

    public static boolean isSet(int value, int bit) {
        // True only when every bit of the mask is set. For value 6, bit 2 gives true and bit 5
        // gives false (6 & 5 = 4); a mask of 0 is always true.
        return (value & bit) == bit;
    }

    public static void sendStats(Context context, String action, NewsItem item) {
        // The item must not be null. ts is passed as null, so post leaves it out of the body.
        sendStats(context, action, item.link, item.img, item.mlink, item.newsfeed, item.nfname, item.title, null);
    }

    /** Sends one read, share or notification-open event to the statistics endpoint, off the main thread. */
    public static void sendStats(Context context, String action, String link, String img, String mlink,
                                 String newsfeed, String nfname, CharSequence title, Long ts) {
        final String url = Globals.getInstance().getStatsUrl();
        // With no statistics URL configured, nothing is queued.
        if (url == null) {
            return;
        }
        // Null values stay in the map; post skips them when it builds the body.
        final HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("link", link);
        params.put("img", img);
        params.put("mlink", mlink);
        params.put("newsfeed", newsfeed);
        params.put("nfname", nfname);
        params.put("title", title == null ? null : title.toString());
        params.put("ts", ts == null ? null : ts.toString());
        Globals.getInstance().getThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    post(url, params);
                } catch (IOException e) {
                    // A failed send is only logged and is not retried.
                    MyLog.w(TAG, "sendStats failed", e);
                }
            }
        });
    }

    /** A form POST; parameters without a value are left out. */
    public static void post(String url, HashMap<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // The body follows HashMap iteration order, so the order of the pairs is unspecified; the
        // server must read them by name.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                // "&" goes only before the second and later pairs. Keys and values are
                // form-encoded, so a space becomes "+".
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        // The length is taken from the encoded UTF-8 bytes because setFixedLengthStreamingMode
        // must match exactly the number of bytes written.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Streaming mode must be set before getOutputStream opens the connection.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // getResponseCode waits for the reply. Any status other than 200, including other 2xx
            // codes, becomes an IOException.
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            // disconnect runs in finally, so the connection is released on a failed write or a bad
            // status too.
            conn.disconnect();
        }
    }

    public static void sendFeedbackEmail(Activity activity) {
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(activity);
        // A missing key yields "usdef"; only a stored empty string triggers detection.
        String langCode = sp.getString("Language", "usdef");
        if (langCode == null || langCode.isEmpty()) {
            // An empty code makes LocaleDetect use the device language. When that language is
            // unsupported, langCode stays empty.
            LocaleDetect.DetectedLocale loc = LocaleDetect.autoDetectLocale(activity, langCode);
            if (loc != null) {
                // The "auto-" prefix tells a detected language apart from one the user chose.
                langCode = "auto-" + loc.matchValue;
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback+" + langCode + "@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Contact form for " + activity.getString(R.string.app_name));
        intent.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_feedback_chooser)));
    }

    public static void openExternalUrl(Context context, String url) {
        try {
            // Uri.parse does not validate the URL. If no app can open it, the user gets a toast
            // that shows the URL.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.errorActivityNotFoundMessage, url), Toast.LENGTH_LONG).show();
        }
    }

    /** Opens the app of the given package if it is installed, else its page in the store. */
    public static void openThirdPartyLinkOrApp(Context context, String packageName) {
        // Null when the package is not installed or has no launchable activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            context.startActivity(launch);
        } else {
            try {
                // Without an app that handles market: links, the store's web page is opened
                // instead, and openExternalUrl shows a toast if even that fails.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                openExternalUrl(context, "https://play.google.com/store/apps/details?id=" + packageName);
            }
        }
    }

    /** A promotion is shown where the country or the language is in its comma-separated list. */
    public static boolean isAppPromotionEnabled(String country, String lang, String countriesCfg, String langsCfg) {
        // A match in either list is enough.
        return inList(country, countriesCfg) || inList(lang, langsCfg);
    }

    private static boolean inList(String code, String list) {
        // Entries are trimmed and compared without case, and empty entries are skipped. "IT, fr"
        // matches "FR". A null list throws; a null code matches nothing.
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty() && s.trim().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append(" extras {");
            for (String k : extras.keySet()) {
                // Each value is appended through its string form, giving e.g. " extras { id=5 }".
                sb.append(' ').append(k).append('=').append(extras.get(k));
            }
            sb.append(" }");
        }
        return sb.toString();
    }

    public static Bundle jsonToBundle(JSONObject json) {
        if (json == null) {
            return null;
        }
        Bundle b = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = json.opt(k);
            // Integer and Long become long, other numbers become double, and other values become
            // strings through toString. {"a":1,"b":1.5,"c":true} gives long 1, double 1.5 and
            // string "true". JSON nulls are dropped.
            if (v instanceof Integer || v instanceof Long) {
                b.putLong(k, ((Number) v).longValue());
            } else if (v instanceof Number) {
                b.putDouble(k, ((Number) v).doubleValue());
            } else if (v != null && v != JSONObject.NULL) {
                b.putString(k, v.toString());
            }
        }
        return b;
    }

    public static String RemoteConfig_GetString(Context context, String param) {
        return MobileServices.RemoteConfig_GetString(context, param);
    }

    /** Clears the WebView's cache once every 21 days. */
    public static void checkCacheNeedsToBeCleared(SharedPreferences sp, Context context, WebView wv) {
        long now = System.currentTimeMillis();
        // Without a stored time the default is 0, so the first call always clears. The time is
        // written only after a clear, so the next clear comes 21 days after this one.
        if (now - sp.getLong("LastCacheClear", 0) > CACHE_CLEAR_INTERVAL) {
            wv.clearCache(true);
            sp.edit().putLong("LastCacheClear", now).apply();
            MyLog.d(TAG, "WebView cache cleared");
        }
    }
}
