package it.lannorio.feedsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Catalogue of every feed of the feed data: the keys of all languages' feed arrays, each key's
 * description and URL, and the languages (countries) whose default feeds can be restored.
 */
public class FeedSettings {
    /**
     * Feed keys in first-seen order across all languages, without duplicates.
     */
    public ArrayList<String> allFeeds = new ArrayList<>();
    /**
     * Maps each feed key to {description, URL}.
     */
    public Map<String, String[]> feedData = new HashMap<>();
    public ArrayList<String> mCountries = new ArrayList<>();
    // Removing a feed is offered only when feeds of another country can be added back.
    public boolean removeButton;
    private Context context;

    public FeedSettings(Context context) {
        this.context = context;
        Resources res = context.getResources();
        String[] values = res.getStringArray(R.array.supportedLanguagesValues);
        // Entry 0 is the system choice.
        mCountries.addAll(Arrays.asList(values).subList(1, values.length));
        removeButton = mCountries.size() > 1;
        for (String feedResName : res.getStringArray(R.array.supportedLocalizationsFeeds)) {
            String[] feedsInfo = getFeedsInfo(feedResName);
            // Triples: key, description, URL.
            for (int i = 0; i + 2 < feedsInfo.length; i += 3) {
                // The first language that lists a key supplies its description and URL; later
                // duplicates are ignored.
                if (!feedData.containsKey(feedsInfo[i])) {
                    allFeeds.add(feedsInfo[i]);
                    feedData.put(feedsInfo[i], new String[] {feedsInfo[i + 1], feedsInfo[i + 2]});
                }
            }
        }
    }

    private String[] getFeedsInfo(String feedResName) {
        Resources res = context.getResources();
        // An unknown resource name gives identifier 0, and getStringArray then throws
        // Resources.NotFoundException.
        return res.getStringArray(res.getIdentifier(feedResName, "array", context.getPackageName()));
    }

    /**
     * Enables exactly the feeds of the country (a value of mCountries), in their default order.
     */
    public void resetToDefaults(String country) {
        // The country must be detectable, since loc is used without a null check.
        LocaleDetect.DetectedLocale loc = LocaleDetect.autoDetectLocale(context, country);
        String[] feedsInfo = getFeedsInfo(loc.feedResName);
        SharedPreferences.Editor e = Globals.getInstance().getSharedPrefs(context).edit();
        // Every known feed is switched off first, so only this country's feeds end up enabled.
        for (String f : allFeeds) {
            e.putBoolean(f, false);
        }
        // feedsInfo must be non-empty. The keys sit at every third entry, so keys a, b and c give
        // "a,b,c".
        String k = feedsInfo[0];
        e.putBoolean(feedsInfo[0], true);
        for (int i = 3; i < feedsInfo.length; i += 3) {
            k = k + "," + feedsInfo[i];
            e.putBoolean(feedsInfo[i], true);
        }
        e.putString(loc.rssFeedsPrefName, k);
        // The same list is stored under the country's own preference name and as the active list.
        e.putString("EnabledFEEDS", k);
        e.commit();
    }

    /**
     * Removes the feed from the enabled list and returns the new list, or null when the feed is
     * not in the list or is the last one.
     */
    public static String removeFromFeedKey(Context context, String feedKey) {
        SharedPreferences prefs = Globals.getInstance().getSharedPrefs(context);
        String enabledFeeds = prefs.getString("EnabledFEEDS", null);
        if (enabledFeeds == null) return null;
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(enabledFeeds.split(",")));
        // Only the first occurrence is removed. The list is never left empty: "a,b" minus "b"
        // gives "a", while "a" minus "a" returns null and writes nothing.
        if (!keys.remove(feedKey) || keys.isEmpty()) return null;
        String k = TextUtils.join(",", keys);
        prefs.edit().putString("EnabledFEEDS", k).putBoolean(feedKey, false).commit();
        return k;
    }

    /**
     * Appends the feed to the enabled list when it is not there yet; its own boolean says whether
     * it is shown.
     */
    public static void ensureFeedIsInEnabledSet(Context context, SharedPreferences prefs, String feedKey) {
        String enabledFeeds = prefs.getString("EnabledFEEDS", null);
        // Nothing is appended when no list is stored yet. Adding "c" to "a,b" gives "a,b,c".
        if (enabledFeeds != null && !Arrays.asList(enabledFeeds.split(",")).contains(feedKey)) {
            prefs.edit().putString("EnabledFEEDS", enabledFeeds + "," + feedKey).commit();
        }
    }
}
