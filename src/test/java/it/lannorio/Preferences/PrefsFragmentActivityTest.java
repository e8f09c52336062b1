/*
 * Drives the settings screen from the main screen and checks the result it hands back. It also
 * provides static helpers that other tests reuse to open settings, click a row by title, and pass
 * a finished screen's result to the main screen. The result code is a set of bit flags that the
 * main screen applies once returnResult delivers it, seen here as image mode, text font and
 * cancelled notification work. The controller set by each test is paused, stopped and destroyed
 * afterwards.
 */
package it.lannorio.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.calligraphy3.TypefaceUtils;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.MainScreenHost;
import it.lannorio.newsengine.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PrefsFragmentActivityTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    /**
     * Assigned by each test; tearDown calls it without a null check, so every test must set it.
     */
    private ActivityController<PrefsFragmentActivity> controller;

    @After
    public void tearDown() {
        // the screen listens to the app's preferences until it pauses
        controller.pause().stop().destroy();
    }

    /** The drawer's Settings item of the main screen, and the settings screen run on the intent it started. */
    public static ActivityController<PrefsFragmentActivity> openSettings(LannorioRssReaderActivity main) {
        // Calls the drawer's handler with the Settings menu item; Robolectric records the intent
        // it starts instead of launching it.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_settings));
        // The settings activity is built from that recorded intent and taken through setup.
        ActivityController<PrefsFragmentActivity> c = Robolectric.buildActivity(PrefsFragmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Idling lets the preference fragment attach before callers look it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Clicks the settings row with this title; returns the intent of the screen it started. */
    public static Intent click(PrefsFragmentActivity a, int title) {
        PreferenceScreen screen = fragment(a).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // getTitle returns a CharSequence, so both sides are compared as strings; every row
            // with a matching title is clicked.
            if (a.getString(title).equals(String.valueOf(p.getTitle()))) {
                // Invokes the row's own click listener directly rather than simulating a touch.
                p.getOnPreferenceClickListener().onPreferenceClick(p);
            }
        }
        // Returns null when the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Hands the result of a finished screen back to the main screen that started it. */
    public static void returnResult(Activity main, Activity screen) {
        // Only a finishing screen has a final result, so the helper fails at once if the screen is
        // still open.
        assertTrue(screen.isFinishing());
        // Delivers the result to main as a returned result, using the screen's own intent as the
        // request.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static MyPreferenceFragment fragment(PrefsFragmentActivity a) {
        // The fragment comes from the framework fragment manager, looked up under the tag
        // PrefFrag.
        return (MyPreferenceFragment) a.getFragmentManager().findFragmentByTag("PrefFrag");
    }

    @Test
    public void changedSettingsComeBackAsTheBitsTheMainScreenApplies() throws Exception {
        // Granted before start, so the app runs with notifications permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LannorioRssReaderActivity main = host.start();
        controller = openSettings(main);
        PrefsFragmentActivity a = controller.get();
        MyPreferenceFragment f = fragment(a);
        ((ListPreference) f.findPreference("ImagesDownload")).setValue("N");
        ((ListPreference) f.findPreference("fontText")).setValue("B");
        ((CheckBoxPreference) f.findPreference("pref_allow_notif")).setChecked(false);

        // Leaving with back is what sets the result from the changed values.
        a.onBackPressed();
        // Each of the three changes adds one bit: 2 | 32 | 64 = 98.
        assertEquals(2 | 32 | 64, shadowOf(a).getResultCode());
        returnResult(main, a);

        // Each assertion checks one change on the main screen: the image mode value, the bold font
        // on a newly inflated row, and the cancelled notification work.
        assertEquals("N", main.imagesLoad);
        TextView row = (TextView) main.getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
        // assertSame holds because TypefaceUtils.load caches typefaces by path, so the same file
        // yields the same instance.
        assertSame(TypefaceUtils.load(main.getAssets(), "fonts/NotoSansUI-Bold.ttf"), row.getTypeface());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(main)
                .getWorkInfosForUniqueWork(NotificationJob.TAG).get().get(0).getState());
    }

    @Test
    public void theLanguageRowsDeleteButtonTakesItOffTheScreen() {
        // Built on its own, without the main screen, and no result is checked.
        controller = Robolectric.buildActivity(PrefsFragmentActivity.class).setup();
        PrefsFragmentActivity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the Language row must drop it from the fragment's screen, so findPreference
        // then returns null.
        a.removePreference(a.langPref);
        assertNull(fragment(a).findPreference("Language"));
    }
}
