/*
 * Checks how FeedSettings keeps the comma-separated EnabledFEEDS list and the per-feed boolean
 * flags in the app's shared preferences. It covers resetting to a country's defaults, appending a
 * feed without duplicates, and removing a feed.
 */
package it.lannorio.feedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import it.lannorio.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeedSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resetAddAndRemoveFeeds() {
        FeedSettings feedSettings = new FeedSettings(context);
        // The constructor loads the supported countries in this order.
        assertEquals(Arrays.asList("it", "en"), feedSettings.mCountries);
        assertTrue(feedSettings.allFeeds.containsAll(Arrays.asList("ANSA", "BBC")));
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(context);
        // BBC is turned on before the reset so that the test can see the reset turn it off.
        sp.edit().putBoolean("BBC", true).commit();

        feedSettings.resetToDefaults("it");
        assertEquals("ANSA,Repubblica,Corriere", sp.getString("EnabledFEEDS", null));
        assertFalse(sp.getBoolean("BBC", true));

        FeedSettings.ensureFeedIsInEnabledSet(context, sp, "BBC");
        // A second call with the same feed leaves the list unchanged.
        FeedSettings.ensureFeedIsInEnabledSet(context, sp, "BBC");
        assertEquals("ANSA,Repubblica,Corriere,BBC", sp.getString("EnabledFEEDS", null));

        // Removal returns the new list with the remaining feeds in their order.
        assertEquals("ANSA,Corriere,BBC", FeedSettings.removeFromFeedKey(context, "Repubblica"));
        assertFalse(sp.getBoolean("Repubblica", true));
        // Removing a feed that is no longer listed returns null.
        assertNull(FeedSettings.removeFromFeedKey(context, "Repubblica"));
    }
}
