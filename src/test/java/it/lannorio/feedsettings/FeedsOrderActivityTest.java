/*
 * Covers the feed-order screen: reordering through its adapter, saving on back, and how the new
 * order reaches the main screen through the settings screen's result. The screen is reached from
 * the main screen through the helpers in PrefsFragmentActivityTest, and each result is passed back
 * one screen at a time. The other tests seed three feeds directly in preferences to check the rule
 * that at least one feed must be enabled before the screen saves and closes.
 */
package it.lannorio.feedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.Preferences.PrefsFragmentActivityTest;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.MainScreenHost;
import it.lannorio.newsengine.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedsOrderActivityTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    private SharedPreferences sp;

    /**
     * Writes a fixed three-feed order and each feed's enabled flag, and keeps sp for later
     * assertions; commit writes before the activity is built.
     */
    private void feeds(boolean a, boolean b, boolean c) {
        sp = Globals.getInstance().getSharedPrefs(RuntimeEnvironment.getApplication());
        sp.edit().putString("EnabledFEEDS", "BBC,Guardian,Verge")
                .putBoolean("BBC", a).putBoolean("Guardian", b).putBoolean("Verge", c).commit();
    }

    private static FeedSettingsAdapter adapter(FeedsOrderActivity a) {
        // The adapter belongs to the fragment in the activity's layout, so it can only be read
        // after setup.
        return ((FeedsSettingsFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.feeds_settings_fragment)).getFsa();
    }

    @Test
    public void aDroppedFeedIsSavedInItsNewPlaceAndTheMainScreenShowsIt() {
        LannorioRssReaderActivity main = host.start();
        ActivityController<PrefsFragmentActivity> prefs = PrefsFragmentActivityTest.openSettings(main);
        FeedsOrderActivity a = Robolectric.buildActivity(FeedsOrderActivity.class,
                PrefsFragmentActivityTest.click(prefs.get(), R.string.settings_change_feed_order)).setup().get();
        // Moves the feed at position 0 to position 2; the saved order below shows BBC moved to the
        // end.
        adapter(a).drop(0, 2);

        a.onBackPressed();
        assertEquals("Guardian,Verge,BBC", Globals.getInstance().getSharedPrefs(a).getString("EnabledFEEDS", null));
        assertTrue(a.isFinishing());
        // The Up item closes settings, and its result code 4 is what the main screen receives for
        // this change.
        prefs.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(4, shadowOf(prefs.get()).getResultCode());
        // Pause and stop bring settings to where it would be after finishing, before its result
        // reaches the main screen.
        PrefsFragmentActivityTest.returnResult(main, prefs.pause().stop().get());

        // the tabs are built again in the new order, and the shown page lists its feed
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewflow)).getAdapter();
        // BBC, dropped to the end, is now the last tab.
        assertEquals("BBC", tabs.getPageTitle(tabs.getCount() - 1));
        // Waits until the shown page's list has rows, which shows that the rebuilt pager loaded
        // its feed.
        MainScreenHost.waitFor(() -> host.list() != null && host.list().getChildCount() > 0);
    }

    @Test
    public void withNoFeedEnabledTheScreenStaysAndSavesNothing() {
        // All three feeds are disabled, so no order can be valid.
        feeds(false, false, false);
        FeedsOrderActivity a = Robolectric.buildActivity(FeedsOrderActivity.class).setup().get();
        adapter(a).drop(0, 2);

        a.onBackPressed();

        // The screen refuses to close and shows an alert, and the stored order is left unchanged.
        assertFalse(a.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("BBC,Guardian,Verge", sp.getString("EnabledFEEDS", null));
        // with no saved feeds at all, nothing is enabled either
        sp.edit().remove("EnabledFEEDS").commit();
        assertFalse(new FeedSettingsAdapter(a).checkValidPreferences());
    }

    @Test
    public void anEnabledFeedAnywhereInTheOrderMakesItValid() {
        // Enabling only the middle feed is enough.
        feeds(false, true, false);
        assertTrue(new FeedSettingsAdapter(RuntimeEnvironment.getApplication()).checkValidPreferences());
    }
}
