package it.lannorio.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.work.testing.WorkManagerTestInitHelper;

import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.newsengine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PrefsFragmentActivityTest {

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    private ActivityController<PrefsFragmentActivity> controller;

    @After
    public void tearDown() {
        // the screen listens to the app's preferences until it pauses
        controller.pause().stop().destroy();
    }

    private PrefsFragmentActivity start() {
        controller = Robolectric.buildActivity(PrefsFragmentActivity.class).setup();
        PrefsFragmentActivity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // what the app itself stored while starting is no change of the user's
        a.prefsChanged = 0;
        return a;
    }

    private static MyPreferenceFragment fragment(PrefsFragmentActivity a) {
        return (MyPreferenceFragment) a.getFragmentManager().findFragmentByTag("PrefFrag");
    }

    @Test
    public void changedSettingsComeBackAsTheBitsTheMainScreenApplies() {
        PrefsFragmentActivity a = start();
        MyPreferenceFragment f = fragment(a);
        ((ListPreference) f.findPreference("ImagesDownload")).setValue("N");
        ((ListPreference) f.findPreference("fontText")).setValue("B");
        ((CheckBoxPreference) f.findPreference("pref_allow_notif")).setChecked(false);

        a.onBackPressed();

        assertEquals(2 | 32 | 64, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openingTheFeedOrderReturnsFeedsChangedOnUp() {
        PrefsFragmentActivity a = start();
        PreferenceScreen screen = fragment(a).getPreferenceScreen();
        String title = a.getString(R.string.settings_change_feed_order);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                p.getOnPreferenceClickListener().onPreferenceClick(p);
            }
        }
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedsOrderActivity.class.getName(), started.getComponent().getClassName());

        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(4, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void theLanguageRowsDeleteButtonTakesItOffTheScreen() {
        PrefsFragmentActivity a = start();
        a.removePreference(a.langPref);
        assertNull(fragment(a).findPreference("Language"));
    }
}
