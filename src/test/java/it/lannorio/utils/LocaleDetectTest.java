/*
 * Runs with the "it" resource qualifier, so the device language is Italian, and checks
 * LocaleDetect.autoDetectLocale. An empty choice falls back to the device language and yields the
 * Italian feed set, a chosen language overrides it, and an unknown code gives null.
 */
package it.lannorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it")
public class LocaleDetectTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceLanguageSelectsItsFeedSet() {
        // An empty string means that no language was chosen, so the device language decides.
        LocaleDetect.DetectedLocale dl = LocaleDetect.autoDetectLocale(context, "");
        assertEquals("it", dl.matchValue);
        assertEquals(1, dl.langIndex);
        assertEquals("RSSFEEDS_it", dl.rssFeedsPrefName);
        Resources res = context.getResources();
        // feedResName is a resource name, looked up here as an array in the app's own package.
        String[] feeds = res.getStringArray(res.getIdentifier(dl.feedResName, "array", context.getPackageName()));
        assertEquals("ANSA", feeds[0]);
        // The entries may be relative paths rather than full URLs.
        assertTrue(feeds[2].startsWith("/feedapp?url="));
    }

    @Test
    public void chosenLanguageWinsAndUnknownOneGivesNull() {
        assertEquals("feedsInfo_en", LocaleDetect.autoDetectLocale(context, "en").feedResName);
        // A code with no matching feed set yields null, not a default.
        assertNull(LocaleDetect.autoDetectLocale(context, "xx"));
    }
}
