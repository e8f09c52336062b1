package it.lannorio.utils;

import android.content.Context;
import android.content.res.Resources;

import it.lannorio.newsengine.R;

import java.util.Locale;

/**
 * Maps a language code (a value of supportedLanguagesValues; the device language when it is null
 * or empty) to its feed set: the feed array named at the same index of supportedLocalizationsFeeds
 * and the preference key that stores that set's feed order.
 */
public class LocaleDetect {

    public static class DetectedLocale {
        public String rssFeedsPrefName;
        public String feedResName;
        public String matchValue;
        public int langIndex;
    }

    /**
     * Returns null when no supported language matches.
     */
    public static DetectedLocale autoDetectLocale(Context context, String lang) {
        // A null or empty language falls back to the device language, such as "it".
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
        }
        Resources res = context.getResources();
        String[] values = res.getStringArray(R.array.supportedLanguagesValues);
        String[] feeds = res.getStringArray(R.array.supportedLocalizationsFeeds);
        // Entry 0 is the system choice and matches no language.
        for (int i = 1; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(lang)) {
                DetectedLocale detectedLocale = new DetectedLocale();
                detectedLocale.langIndex = i;
                detectedLocale.matchValue = values[i];
                detectedLocale.feedResName = feeds[i];
                // The key uses the casing of the array value, not the casing of lang.
                detectedLocale.rssFeedsPrefName = "RSSFEEDS_" + values[i];
                return detectedLocale;
            }
        }
        return null;
    }
}
