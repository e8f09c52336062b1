/*
 * Checks through the launcher that the color theme preference drives both the main screen and the
 * article view. It covers three cases: a dark theme stored before launch, Light chosen in Settings
 * and applied on return, and automatic mode following the system's night mode. MainScreenHost
 * supplies the backend and the launch, and the @After step removes the two theme keys so that
 * tests which do not clear the preferences see none left over from this one.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.ListPreference;
import android.util.TypedValue;

import androidx.cardview.widget.CardView;

import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.Preferences.PrefsFragmentActivityTest;
import it.lannorio.globals.Globals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @After
    public void clearPrefs() {
        Globals.getInstance().getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .remove("appColorTheme").remove("appTheme").commit();
    }

    /**
     * Resolves windowBackground through the activity's theme with references followed and returns
     * the resource id rather than the color, so the assertions compare it with R.color ids.
     */
    private static int windowBackground(Activity a) {
        TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
        return tv.resourceId;
    }

    @Test
    public void lightDarkAndAutomaticThemes() {
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(RuntimeEnvironment.getApplication());
        // Written before start() so that the activity's first creation already sees them; the
        // assertions below tie "D" to the dark background and "R" to CardView rows.
        sp.edit().putString("appColorTheme", "D").putString("appTheme", "R").commit();
        LannorioRssReaderActivity a = host.start();
        assertEquals(R.color.dark_background, windowBackground(a));
        assertTrue(host.list().getChildAt(0) instanceof CardView); // the "Rounded" rows
        // Opens the first article, which becomes visible only after more main-looper work, hence
        // the wait on the status field.
        host.list().findViewHolderForAdapterPosition(0).itemView.performClick();
        MainScreenHost.waitFor(() -> a.status == LannorioRssReaderActivity.STATE_ITEM_VISIBLE);
        // The WebView background and the loaded HTML carry the same color, written as ARGB
        // 0xff1f2023 here and as #1F2023 in the page.
        assertEquals(0xff1f2023, shadowOf(a.wv).getBackgroundColor());
        assertTrue(shadowOf(a.wv).getLastLoadDataWithBaseURL().data.contains("#1F2023"));

        // Light chosen in Settings shows on return to the main screen
        ActivityController<PrefsFragmentActivity> prefs = PrefsFragmentActivityTest.openSettings(a);
        ((ListPreference) PrefsFragmentActivityTest.fragment(prefs.get()).findPreference("appColorTheme")).setValue("L");
        prefs.get().onBackPressed();
        // Settings is finished, paused and stopped before its result is handed back to the main
        // screen, in the order the lifecycle would run these steps.
        PrefsFragmentActivityTest.returnResult(a, prefs.pause().stop().get());
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the controller's activity only after idling, so the work posted by the
        // returned result has run.
        assertEquals(R.color.light_background, windowBackground(host.controller.get()));

        // automatic: the system's night mode turns on, the screen follows it
        sp.edit().putString("appColorTheme", "A").commit();
        Configuration night = new Configuration(host.controller.get().getResources().getConfiguration());
        // Changes only the night bits: clears UI_MODE_NIGHT_MASK (0x30) and ors in NIGHT_YES
        // (0x20); a normal day value of 0x11 becomes 0x21 and keeps its type bits.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
        // The controller either recreates the activity or calls onConfigurationChanged, depending
        // on the manifest's configChanges, so the check polls the controller's current activity.
        host.controller.configurationChange(night);
        MainScreenHost.waitFor(() -> windowBackground(host.controller.get()) == R.color.dark_background);
    }
}
