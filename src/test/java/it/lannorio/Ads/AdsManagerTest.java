/*
 * Robolectric tests of AdsManager through its AdsAdMob subclass. Each test calls start, which
 * builds a fresh activity, wipes the preferences, stores the ad model and loads a JSON ads config.
 * Tests that need the layout then call startAds with two flippers of two RelativeLayouts each. The
 * main looper is run by hand (runOneTask, idle) so that ad callbacks come in a known order, and
 * the results are read from preferences, view trees or the log on AdsAdMob.TAG.
 */
package it.lannorio.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.AdsAdMob;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private Activity activity;
    private SharedPreferences sp;
    private ViewFlipper news;

    private AdsManager start(String adModel, String adsConfig) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Globals g = Globals.getInstance();
        sp = g.getSharedPrefs(activity);
        // clear() keeps counters from earlier tests out, and commit() writes synchronously, so the
        // model is stored before the manager is built.
        sp.edit().clear().putString(AdsManager.PREFERENCE_KEY_ADMOB, adModel).commit();
        // Fails the test at once if the config is rejected.
        assertTrue(g.setAdsConfig(activity, adsConfig));
        return new AdsAdMob(activity, new Handler(Looper.getMainLooper()), AdsManager.ADS_PERSONALIZED);
    }

    private void startAds(AdsManager m) {
        news = flipper();
        ViewFlipper article = flipper();
        // The news flipper, then the article flipper, then children 0 and 1 of the news flipper,
        // then children 0 and 1 of the article flipper.
        m.startAds(activity.getResources().getConfiguration(), news, article,
                (RelativeLayout) news.getChildAt(0), (RelativeLayout) news.getChildAt(1),
                (RelativeLayout) article.getChildAt(0), (RelativeLayout) article.getChildAt(1));
    }

    private ViewFlipper flipper() {
        ViewFlipper f = new ViewFlipper(activity);
        f.addView(new RelativeLayout(activity));
        f.addView(new RelativeLayout(activity));
        return f;
    }

    @Test
    public void articleCounterMovesTowardsADistantSlot() {
        // The config allows 3 interstitials with a slot at 5. Five calls each return false and
        // move the counter to 5; the sixth, at the slot, also returns false with no ad, and the
        // counter stays at 5.
        AdsManager m = start("BI", "{\"configName\":\"t\",\"interstitials\":3,\"interstitial\":[5]}");
        for (int i = 0; i < 5; i++) {
            assertFalse(m.showInterstitial());
        }
        assertEquals(5, sp.getInt(AdsManager.prefNumArticleRead, 0));
        // due now, but the stand-in SDK fills nothing: the counter waits at the slot
        assertFalse(m.showInterstitial());
        assertEquals(5, sp.getInt(AdsManager.prefNumArticleRead, 0));
    }

    @Test
    public void setupPreloadsTheInterstitialWhileSomeAreLeft() {
        AdsManager m = start("BI", "{\"configName\":\"t\",\"interstitials\":2,\"interstitial\":[3]}");
        // Clearing first limits the check to what startAds logs.
        ShadowLog.clear();
        startAds(m);
        boolean loading = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdsAdMob.TAG)) {
            // Passes if any DEBUG entry on the AdsAdMob tag starts with "Loading interstitial".
            loading |= item.type == Log.DEBUG && item.msg.startsWith("Loading interstitial");
        }
        assertTrue(loading);
    }

    @Test
    public void nativeModelKeepsItsBannerOnRotation() {
        // Model "N" with banners set to -100. After a change to landscape, the news flipper must
        // stay visible and show FLIPPER_LANDSCAPE.
        AdsManager m = start("N", "{\"configName\":\"t\",\"banners\":-100}");
        startAds(m);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m.onConfigurationChanged(landscape);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(AdsManager.FLIPPER_LANDSCAPE, news.getDisplayedChild());
    }

    @Test
    public void aLateFailureOfAReplacedBannerSparesTheNewOneAndEnsureRebuildsAFailedOne() {
        AdsManager m = start("B", "{\"configName\":\"t\",\"banners\":-100}");
        startAds(m);
        RelativeLayout portrait = (RelativeLayout) news.getChildAt(0);
        Configuration c = activity.getResources().getConfiguration();
        // Loads a second banner into the portrait container, replacing the one from startAds.
        m.loadNewsAdView(c, Configuration.ORIENTATION_PORTRAIT);
        View second = portrait.getChildAt(0);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the replaced banner's no-fill
        // After one queued task, the portrait container must still hold the second banner. After
        // the rest run it must be empty, and ensureNewsAdViewPortraitLoaded must put exactly one
        // view back.
        assertSame(second, portrait.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle(); // the new one's
        assertEquals(0, portrait.getChildCount());
        m.ensureNewsAdViewPortraitLoaded(c);
        assertEquals(1, portrait.getChildCount());
    }

    @Test
    public void aOnceADayRetryDroppedAtStopLetsALaterLoadStart() {
        AdsManager m = start("B", "{\"configName\":\"t\"}");
        // The first load's failure runs on idle before onStop. After the log is cleared, exactly
        // one failure log from the second load shows that this load really started.
        m.loadOneADayInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        m.onStop();
        ShadowLog.clear();
        m.loadOneADayInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag(AdsAdMob.TAG).stream()
                .filter(l -> l.msg.startsWith("oneADayInterstitial onAdFailedToLoad")).count());
    }

    @Test
    public void aQueuedNativeSlotReboundToAnotherViewWaitsThere() {
        AdsManager m = start("N", "{\"configName\":\"t\",\"natives\":-100,\"native\":[3]}");
        NativeAds n = new NativeAds();
        n.nativeAdHandler = new Handler(Looper.getMainLooper());
        // The reader activity is built but not set up, and the native handler is the main
        // looper's.
        n.initAds(Robolectric.buildActivity(LannorioRssReaderActivity.class).get(), m);
        LinearLayout a = new LinearLayout(activity), b = new LinearLayout(activity);
        // Both calls use the same arguments apart from the layout, so the head of the admobviews
        // queue must then point to b.
        n.showNativeAd(activity, 0, 3, a, false);
        // the row is rebound to a recycled view while its slot still waits for an ad
        n.showNativeAd(activity, 0, 3, b, false);
        assertSame(b, n.admobviews.peek().layout);
    }
}
