/*
 * Checks how stored consent answers drive ads on the main screen. The consent values lead to
 * non-personalised ads, and a banner that fails to load is removed and requested again after a
 * delay. A changed ad model setting makes the main screen recreate itself with interstitials only.
 * Progress is followed through AdMob log lines counted by logged, and through the activity's
 * fields and views.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import it.lannorio.Ads.AdsManager;
import it.lannorio.AdsAdMob;
import it.lannorio.globals.Globals;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {
    @Rule public MainScreenHost host = new MainScreenHost();

    /**
     * Counts entries under the AdMob tag whose message starts with the given text; ShadowLog keeps
     * them until cleared.
     */
    private static long logged(String start) {
        return ShadowLog.getLogsForTag(AdsAdMob.TAG).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void consentStartsAdsNoFillIsRetriedAndTheModelSettingSwitches() {
        Context ctx = RuntimeEnvironment.getApplication();
        Globals g = Globals.getInstance();
        // what the consent form leaves: GDPR applies, Google may store (1) but not personalise (3, 4)
        g.getSharedPrefs(ctx).edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CQ")
                .putString("IABTCF_PurposeConsents", "1100001111").putString("IABTCF_VendorConsents", "1".repeat(800))
                .putString(AdsManager.PREFERENCE_KEY_ADMOB, "B").commit();
        // Loads the default ad config so that the start below reads a known configuration.
        g.setAdsConfig(ctx, g.getDefaultAdsConfig(ctx));

        LannorioRssReaderActivity a = host.start();
        // Ads start after the screen comes up, so the test waits for mAdsImpl to be set.
        MainScreenHost.waitFor(() -> a.mAdsImpl != null);
        assertEquals(AdsManager.ADS_NON_PERSONALIZED, a.adStatus);
        RelativeLayout banner = a.findViewById(R.id.admob_newsfeed_portrait);
        assertEquals(View.VISIBLE, a.findViewById(R.id.admob_newsfeed).getVisibility());
        // the stand-in fills nothing: the banner is dropped, and a new one is asked for 6 s later
        MainScreenHost.waitFor(() -> logged("newsAdViewPortrait onAdFailedToLoad") == 1);
        // The failed banner's view has been removed from its container.
        assertEquals(0, banner.getChildCount());
        // At 5 s no second request has failed yet; by 7 s it has, so the retry fires between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, logged("newsAdViewPortrait onAdFailedToLoad"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, logged("newsAdViewPortrait onAdFailedToLoad"));

        // the settings screen returns "ad model changed": interstitials only, no banners
        g.getSharedPrefs(ctx).edit().putString(AdsManager.PREFERENCE_KEY_ADMOB, "I").commit();
        // Clearing the log lets the waits below count only lines from the recreated screen.
        ShadowLog.clear();
        // Called directly; the main screen recreates itself, so the host's controller ends up
        // holding a different activity.
        a.onActivityResult(5, 8, null);
        // Waits for a new instance whose ads have started and that has begun loading an
        // interstitial.
        MainScreenHost.waitFor(() -> host.controller.get() != a && host.controller.get().mAdsImpl != null
                && logged("Loading interstitial") > 0);
        LannorioRssReaderActivity b = host.controller.get();
        assertEquals(AdsManager.AD_MODEL_INTERSTITIALS, b.mAdsImpl.getAdModel());
        // With interstitials only, the banner container is hidden.
        assertEquals(View.GONE, b.findViewById(R.id.admob_newsfeed).getVisibility());
        MainScreenHost.waitFor(() -> logged("Reloading interstitial with delay") > 0);
    }
}
