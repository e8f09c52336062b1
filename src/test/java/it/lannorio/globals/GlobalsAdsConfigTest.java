/*
 * Tests the ad configuration kept in Globals: parsing a JSON config, the daily banner and
 * interstitial counters in shared preferences, and their reset on a new day. It also covers absent
 * quotas, waiting for the ad networks' init, and a resource fallback for a remote config value.
 * Each test starts from cleared preferences so that counters and the stored day do not carry over.
 */
package it.lannorio.globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.content.Context;
import android.content.SharedPreferences;

import it.lannorio.MobileServices;
import it.lannorio.newsengine.R;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalsAdsConfigTest {
    private Context ctx;
    private Globals g;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        g = Globals.getInstance();
        sp = g.getSharedPrefs(ctx);
        sp.edit().clear().commit();
    }

    @Test
    public void dailyQuotasCountDownAndComeBackOnANewDay() {
        // A quota of 2 banners and 1 interstitial, with interstitials placed at positions 3 and 8.
        assertTrue(g.setAdsConfig(ctx, "{\"configName\":\"t\",\"banners\":2,\"interstitials\":1,\"interstitial\":[3,8]}"));
        assertEquals(Arrays.asList(3, 8), g.adsConfigInterstitialAdsPosition);
        // non-personalised values fall back to the personalised ones, missing natives are off
        assertEquals(2, g.adsConfigBannersNonPers);
        assertSame(g.adsConfigInterstitialAdsPosition, g.adsConfigInterstitialAdsPositionNonPers);
        assertFalse(g.shouldShowNatives(ctx, sp));

        assertTrue(g.shouldShowBanners(ctx, sp));
        // Two decrements take banners from 2 to 0: banners are still shown after the first, but
        // not after the second.
        g.decrementBanners(ctx, sp);
        assertTrue(g.shouldShowBanners(ctx, sp));
        g.decrementBanners(ctx, sp);
        assertFalse(g.shouldShowBanners(ctx, sp));
        // One decrement spends the only interstitial.
        g.decrementInterstitials(ctx);
        assertFalse(g.shouldShowInterstitials(ctx, sp));

        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Storing another day makes the next read treat today as new and restore the full quotas;
        // on day 1 the stored value is 2, so it still differs from today.
        sp.edit().putInt("ADSDayOfYear", today == 1 ? 2 : today - 1).commit();
        assertEquals(2, g.getAvailableBanners(ctx, sp));
        assertEquals(1, g.getAvailableInterstitials(ctx, sp));
    }

    @Test
    public void missingBannerAndInterstitialQuotasAreUnlimited() {
        // No banners or interstitials key at all.
        assertTrue(g.setAdsConfig(ctx, "{\"configName\":\"u\"}"));
        g.decrementBanners(ctx, sp);
        g.decrementInterstitials(ctx);
        // After one decrement the count reads -100, yet both ad kinds are still shown.
        assertEquals(-100, g.getAvailableBanners(ctx, sp));
        assertTrue(g.shouldShowBanners(ctx, sp));
        assertTrue(g.shouldShowInterstitials(ctx, sp));
        // Text that is not JSON is rejected with false.
        assertFalse(g.setAdsConfig(ctx, "not json"));
    }

    @Test
    public void waitingForApplovinRightAfterTheNetworksStartWaitsForTheWorker() throws Exception {
        // The flag is private, and reflection clears it so that the wait below cannot pass before
        // the init runs.
        java.lang.reflect.Field done = Globals.class.getDeclaredField("initDoneApplovin");
        done.setAccessible(true);
        done.set(g, false);
        g.initAudienceNetworkAndApplovin(ctx);
        // Must block until the worker started by the previous call sets the flag back to true.
        g.waitApplovinInitDone();
        assertTrue((Boolean) done.get(g));
    }

    @Test
    public void emptyRemoteMostRecentFeedsFallBackToTheResource() {
        // Skipped unless remote config has no value for MRFeedsDefault in this run.
        assumeTrue(MobileServices.RemoteConfig_GetString(ctx, "MRFeedsDefault").isEmpty());
        g.getVariablesFromRemoteConf(ctx);
        assertEquals(ctx.getString(R.string.MRFeedsDefault), g.MRFeedsDefault);
    }
}
