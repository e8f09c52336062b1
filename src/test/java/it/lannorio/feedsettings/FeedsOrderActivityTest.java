package it.lannorio.feedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedsOrderActivityTest {
    private final SharedPreferences sp =
            Globals.getInstance().getSharedPrefs(RuntimeEnvironment.getApplication());

    private void feeds(boolean a, boolean b, boolean c) {
        sp.edit().putString("EnabledFEEDS", "BBC,Guardian,Verge")
                .putBoolean("BBC", a).putBoolean("Guardian", b).putBoolean("Verge", c).commit();
    }

    private static FeedSettingsAdapter adapter(FeedsOrderActivity a) {
        return ((FeedsSettingsFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.feeds_settings_fragment)).getFsa();
    }

    @Test
    public void aDroppedFeedIsSavedInItsNewPlaceOnLeaving() {
        feeds(true, true, true);
        FeedsOrderActivity a = Robolectric.buildActivity(FeedsOrderActivity.class).setup().get();
        adapter(a).drop(0, 2);

        a.onBackPressed();

        assertEquals("Guardian,Verge,BBC", sp.getString("EnabledFEEDS", null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withNoFeedEnabledTheScreenStaysAndSavesNothing() {
        feeds(false, false, false);
        FeedsOrderActivity a = Robolectric.buildActivity(FeedsOrderActivity.class).setup().get();
        adapter(a).drop(0, 2);

        a.onBackPressed();

        assertFalse(a.isFinishing());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("BBC,Guardian,Verge", sp.getString("EnabledFEEDS", null));
    }

    @Test
    public void anEnabledFeedAnywhereInTheOrderMakesItValid() {
        feeds(false, true, false);
        assertTrue(new FeedSettingsAdapter(RuntimeEnvironment.getApplication()).checkValidPreferences());
    }
}
