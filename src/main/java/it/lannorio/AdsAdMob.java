/*
 * Shows Google Mobile Ads banners and interstitials for a host activity through the AdsManager
 * contract. initialize reads ad-unit settings from remote config into inherited fields. The ensure
 * and reload methods build or reload one banner AdView per orientation through loadNewsAdView,
 * which puts the view in the inherited container, gives it an adaptive size and requests an ad
 * with the builder from getAdRequestBuilder. loadInterstitial fills the interstitial field that
 * isInterstitialReady and showInterstitialImpl use, and failed loads retry on mUIThreadHandler
 * with a doubling delay. onPause and onResume set the paused flag that those retries check, onStop
 * drops every pending post, and a separate once-a-day interstitial has its own load and show pair.
 */
package it.lannorio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.lannorio.Ads.AdsManager;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * consentLevel, activity, mUIThreadHandler, the news ad containers, the NeedsReloading flags and
 * the pers/non_pers settings are inherited from AdsManager; this class reads and writes them but
 * does not declare them.
 */
public class AdsAdMob extends AdsManager {
    public final static String TAG = "AdsAdMob";
    /**
     * Screen width in dp for each orientation, worked out once in the constructor from the display
     * size at that moment.
     */
    private int portraitWidth, landscapeWidth;
    private final Activity mActivity;
    /**
     * Starting retry delay in milliseconds for the interstitial and both banners. Each retry waits
     * max(delay, 6000) and the delay then doubles while below 32000, so the waits are 6000, 8000,
     * 16000, 32000, then 32000 for every later failure.
     */
    static final int INITIAL_RETRY_DELAY = 4000;
    /**
     * Banner load states: NONE after a view is built or re-requested, LOADED once onAdLoaded runs.
     * The ensure methods re-request an existing view whenever its state is not LOADED.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LOADED = 1;
    static final int STATE_ERROR = 2;
    /**
     * Set by onPause and cleared by onResume; the delayed retry runnables only reload while this
     * is false.
     */
    private boolean paused;

    public AdsAdMob(Activity activity, Handler handler, int consentLevel) {
        super(activity, handler, consentLevel);
        this.mActivity = activity;
        // The display size is read in pixels and divided by density to get dp.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // Width and height swap with orientation, so the current orientation decides which pixel
        // size is the portrait width. Example: a 1080x2400 px portrait screen at density 2.75
        // gives portraitWidth 392 (392.7 truncated) and landscapeWidth 872 (872.7 truncated); the
        // same screen held in landscape gives the same two values.
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitWidth = (int) (outMetrics.widthPixels / outMetrics.density);
            landscapeWidth = (int) (outMetrics.heightPixels / outMetrics.density);
        } else {
            portraitWidth = (int) (outMetrics.heightPixels / outMetrics.density);
            landscapeWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        }
    }

    /**
     * interstitialLoading is true from the start of a request until one of the
     * interstitialCallback handlers runs, and blocks overlapping requests.
     * oneADayInterstitialReloading is true while a once-a-day retry is posted.
     */
    private boolean interstitialLoading = false;
    private boolean oneADayInterstitialReloading = false;

    /**
     * Cleared by the 45-second banner removal runnables.
     */
    private boolean newsAdViewPortraitReloading = false;
    private boolean newsAdViewLandscapeReloading = false;

    /**
     * Current retry delays; each one is reset to INITIAL_RETRY_DELAY when its ad loads.
     */
    private int interstitialRetryDelay = INITIAL_RETRY_DELAY;
    private int newsAdPortraitRetryDelay = INITIAL_RETRY_DELAY;

    private int newsAdLandscapeRetryDelay = INITIAL_RETRY_DELAY;

    /**
     * One AdView per orientation; each is replaced, and the old one destroyed, on every
     * loadNewsAdView call for that orientation, and set to null when its ad fails to load.
     */
    private AdView newsAdViewPortrait;
    private AdView newsAdViewLandscape;
    private int newsAdViewPortraitState;
    private int newsAdViewLandscapeState;
    private InterstitialAd interstitial;
    /**
     * A new listener is made for every new banner view; the field keeps only the latest one.
     */
    private AdListener newsAdViewPortraitListener;
    private AdListener newsAdViewLandscapeListener;
    /**
     * Made on the first loadInterstitial call and reused for every later request, so its handlers
     * rely on the ad passed to onAdLoaded rather than on values captured per request.
     */
    private InterstitialAdLoadCallback interstitialCallback;
    private InterstitialAd oneADayInterstitialAd;

    /**
     * The ad unit id of the most recent interstitial request, written just before each load.
     */
    private String currentInterstitialAdId;

    /**
     * Every banner request is built by getAdRequestBuilder, so consent extras and mediation extras
     * are the same for both orientations. An exception from loadAd is only logged, so no listener
     * callback follows and the view keeps whatever state the caller set.
     */
    private void loadAdView(AdView adView) {
        AdRequest.Builder adrb = getAdRequestBuilder(true);
        try {
            adView.loadAd(adrb.build());
        } catch (Exception ex) {
            MyLog.d(TAG, "Exception ", ex);
        }
    }

    /**
     * Only logs the new screen height; it runs at the start of every loadNewsAdView.
     */
    private void resizeNewsAdContainerView(Configuration newConfig, int orientation) {
        MyLog.d(TAG,"screenheightdp "+ newConfig.screenHeightDp);
    }

    @Override
    public void initialize() {
        // The "AdIdsConfig" value is expected as a JSON object with "PERS" and "NON_PERS" objects,
        // each holding int "starting", int "interval" and string "ADID". A null or empty value is
        // skipped. A missing key or wrong type throws JSONException, which is only printed, so all
        // six inherited fields keep their earlier values.
        String adsidjson = MobileServices.RemoteConfig_GetString(mActivity.getApplicationContext(), "AdIdsConfig");
        JSONObject jsonObject;
        if (adsidjson != null && !"".equals(adsidjson)) {
            try {
                jsonObject = new JSONObject(adsidjson);
                JSONObject pers = jsonObject.getJSONObject("PERS");
                int persStarting = pers.getInt("starting");
                int persInterval = pers.getInt("interval");
                String persAdId = pers.getString("ADID");

                JSONObject non_pers = jsonObject.getJSONObject("NON_PERS");
                int nonPersStarting = non_pers.getInt("starting");
                int nonPersInterval = non_pers.getInt("interval");
                String nonPersAdId = non_pers.getString("ADID");

                // Only apply the configuration once both sections were parsed
                pers_starting = persStarting;
                pers_interval = persInterval;
                pers_rest_AdId = persAdId;
                non_pers_starting = nonPersStarting;
                non_pers_interval = nonPersInterval;
                non_pers_rest_AdId = nonPersAdId;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadNewsAdView(Configuration newConfig, int orientation) {
        // Forwards with forceLoad true and no explicit ad unit id, so the id is chosen from
        // consentLevel.
        this.loadNewsAdView(newConfig, orientation, true);
    }

    @Override
    public void loadInterstitial() {
        // Passes a null id, so the unit id is chosen from consentLevel.
        loadInterstitial(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void loadOneADayInterstitialAd() {
        // Skips while a once-a-day ad is held, so one ad is kept until
        // checkAndShowOneADayInterstitialAd shows it, and skips while a retry is pending.
        if (oneADayInterstitialAd != null || oneADayInterstitialReloading) {
            return;
        }

        String adID;
        // ADS_PERSONALIZED selects the personalised unit. Any other value selects the
        // non-personalised one.
        if (consentLevel == ADS_PERSONALIZED) {
            adID = this.activity.getString(R.string.AdMobOneADayMediationPersID);
        } else {
            adID = this.activity.getString(R.string.AdMobOneADayMediationNonPersID);
        }

        AdRequest.Builder adrb = getAdRequestBuilder(true);

        // On success the ad is stored and the retry flag is cleared. On failure one retry is
        // posted after 5000 ms; unlike the other retries, this one does not check paused.
        InterstitialAd.load(mActivity, adID, adrb.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ResponseInfo ri = ad.getResponseInfo();

                MyLog.d_always(TAG, "oneADayInterstitial onAdLoaded " + ri.getResponseId() + " "  + ri.getMediationAdapterClassName());
                oneADayInterstitialAd = ad;
                oneADayInterstitialReloading = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                MyLog.d(TAG, "oneADayInterstitial onAdFailedToLoad " + loadAdError.toString());
                // A failure that arrives while a retry is already posted adds no second retry.
                if (oneADayInterstitialReloading) {
                    MyLog.d(TAG, "oneADayInterstitial already reloading");
                    return;
                }
                oneADayInterstitialReloading = true;
                oneADayInterstitialAd = null;
                mUIThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag must be cleared before the call, or the guard at the top of
                        // loadOneADayInterstitialAd would return straight away.
                        oneADayInterstitialReloading = false;
                        AdsAdMob.this.loadOneADayInterstitialAd();
                    }
                }, 5000);

            }
        });
    }

    @Override
    public void onStop() {
        if (mUIThreadHandler != null) {
            // A null token removes every pending runnable and message on the handler: interstitial
            // and banner retries, the once-a-day retry and the 45-second banner removal. None of
            // them run later unless a load fails again.
            mUIThreadHandler.removeCallbacksAndMessages(null);
        }
        // The dropped once-a-day retry can no longer clear its flag, so a later load may start.
        oneADayInterstitialReloading = false;
    }

    @Override
    public void ensureNewsAdViewPortraitLoaded(Configuration newConfig) {
        // Uses the existing portrait view when no rebuild is requested: it is re-requested only if
        // it is not loading and has no ad yet. A set NeedsReloading flag or a null view leads to a
        // brand-new view through loadNewsAdView instead. Example: the view exists, the flag is
        // false and the state is LOADED, so nothing happens.
        if ((!this.newsAdPortraitNeedsReloading && this.isNewsAdViewPortraitLoaded())) {
            if (!this.newsAdViewPortrait.isLoading() && this.newsAdViewPortraitState != STATE_LOADED) {
                // Resetting to NONE first means onAdLoaded decides whether the state becomes
                // LOADED again.
                this.newsAdViewPortraitState = STATE_NONE;
                this.loadAdView(this.newsAdViewPortrait);
            }
            return;
        }
        this.loadNewsAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void ensureNewsAdViewLandscapeLoaded(Configuration newConfig) {
        // Same decision as the portrait method, applied to the landscape view, state and flag.
        if ((!this.newsAdLandscapeNeedsReloading && this.isNewsAdViewLandscapeLoaded())) {
            if (!this.newsAdViewLandscape.isLoading() && this.newsAdViewLandscapeState != STATE_LOADED) {
                this.newsAdViewLandscapeState = STATE_NONE;
                this.loadAdView(this.newsAdViewLandscape);
            }
            return;
        }
        this.loadNewsAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void ensureArticleAdViewPortraitLoaded(Configuration newConfig) {
        // isArticleAdViewPortraitLoaded always returns false, so this always reaches
        // loadArticleAdView, which only clears the NeedsReloading flag.
        if (!this.articleAdPortraitNeedsReloading && this.isArticleAdViewPortraitLoaded()) {
            return;
        }
        this.loadArticleAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void ensureArticleAdViewLandscapeLoaded(Configuration newConfig) {
        // Same as the portrait case: the check always fails, so the landscape flag is cleared by
        // loadArticleAdView.
        if (!this.articleAdLandscapeNeedsReloading && this.isArticleAdViewLandscapeLoaded()) {
            return;
        }
        this.loadArticleAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void ensureInterstitialLoading() {
        MyLog.d(TAG, "ensureInterstitialLoading: called");
        // The count comes from Globals. Any value of zero or below stops here except -100, which
        // is let through. Example: 0 returns, 3 goes on, -100 goes on.
        int interstitialLoadsLeft = Globals.getInstance().getAvailableInterstitials(this.activity);
        if (interstitialLoadsLeft != -100 && interstitialLoadsLeft <= 0) {
            return;
        }

        // These two checks only log; the decision is made by the combined test below.
        if (interstitial != null) {
            MyLog.d(TAG, "ensureInterstitialLoading: interstitial already available");
        }

        if (interstitialLoading) {
            MyLog.d(TAG, "ensureInterstitialLoading: interstitial already loading");
        }

        // A new request starts only when no ad is held and none is in flight.
        if (interstitial == null && !interstitialLoading) {
            MyLog.d(TAG, "ensureInterstitialLoading: calling loadInterstitial");
            this.loadInterstitial();
        }
    }

    @Override
    public boolean isNewsAdViewPortraitLoaded() {
        // True as soon as a view object exists, even before any ad has arrived;
        // newsAdViewPortraitState records whether one has.
        return this.newsAdViewPortrait != null;
    }

    @Override
    public boolean isNewsAdViewLandscapeLoaded() {
        return this.newsAdViewLandscape != null;
    }

    @Override
    public boolean isArticleAdViewPortraitLoaded() {

        // Article banners are never created, so both article checks report false.
        return false;
    }

    @Override
    public boolean isArticleAdViewLandscapeLoaded() {
        return false;
    }

    @Override
    public void reloadNewsAdPortrait(Configuration newConfig) {
        // Unlike ensureNewsAdViewPortraitLoaded, this ignores the state and the NeedsReloading
        // flag: a present view is re-requested whenever it is not already loading.
        if (this.newsAdViewPortrait == null) {
            this.loadNewsAdView(newConfig, Configuration.ORIENTATION_PORTRAIT);
        } else {
            if (!this.newsAdViewPortrait.isLoading()) {
                this.loadAdView(this.newsAdViewPortrait);
            }
        }
    }

    @Override
    public void reloadNewsAdLandscape(Configuration newConfig) {
        // Landscape version of the reload above.
        if (this.newsAdViewLandscape == null) {
            this.loadNewsAdView(newConfig, Configuration.ORIENTATION_LANDSCAPE);
        } else {
            if (!this.newsAdViewLandscape.isLoading()) {
                this.loadAdView(this.newsAdViewLandscape);
            }
        }
    }

    @Override
    public boolean isInterstitialReady() {
        // Ready only while a loaded ad is held; the content callback clears the field once the ad
        // is shown or fails to show.
        return this.interstitial != null;
    }

    @Override
    public void showInterstitialImpl() {
        // Exceptions from show are discarded. This method does not clear the field; that is left
        // to the full-screen content callback.
        if (this.interstitial != null) {
            try {
                interstitial.show(activity);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order: return if a request is in flight, return if no interstitials are left, mark loading,
     * pick the unit id from consentLevel, drop any held ad, create the shared callback if needed,
     * then start the request. The adID argument is not read; the id always comes from
     * consentLevel.
     */
    public void loadInterstitial(final String adID) {
        if (this.interstitialLoading) {
            MyLog.d(TAG, "loadInterstitial: interstitial already loading");
            return;
        }
        int interstitialLoadsLeft = Globals.getInstance().getAvailableInterstitials(this.activity);
        // Same quota rule as ensureInterstitialLoading: -100 passes, any other value of zero or
        // below stops before the loading flag is set.
        if (interstitialLoadsLeft != -100 && interstitialLoadsLeft <= 0) {
            return;
        }
        // Set before the asynchronous load so a second call returns at the guard above; it is
        // cleared in onAdLoaded or onAdFailedToLoad.
        this.interstitialLoading = true;
        SharedPreferences prefs = Globals.getInstance().getSharedPrefs(this.activity);
        // The article count is only written to the log line below.
        int numArticleRead = prefs.getInt(prefNumArticleRead, 0);
        String interstitialID;
        if (consentLevel == ADS_PERSONALIZED) {
            interstitialID = this.activity.getString(R.string.AdMobInterstitialMediationPersID);
        } else {
            interstitialID = this.activity.getString(R.string.AdMobInterstitialMediationNonPersID);
        }

        MyLog.d_always(TAG,"Loading interstitial numArt: " + numArticleRead + " ID: " + interstitialID);
        // Any held ad is dropped before the request, so isInterstitialReady reports false until
        // the new ad arrives.
        interstitial = null;
        if (this.interstitialCallback == null) {
            this.interstitialCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd fInterstitial) {
                    ResponseInfo ri = fInterstitial.getResponseInfo();
                    MyLog.d_always(TAG, "interstitial onAdLoaded " + (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "responseinfo null"));
                    // Stored first so the content callback and isInterstitialReady see the new ad.
                    interstitial = fInterstitial;

                    interstitial.setFullScreenContentCallback(
                            new FullScreenContentCallback() {
                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();
                                    ResponseInfo ri = fInterstitial.getResponseInfo();
                                    MyLog.d_always(TAG,"InterstitialAd onAdClicked " + (ri.getResponseId() != null ? ri.getResponseId() : "null response info"));

                                    // The click event is sent only when
                                    // MobileServices.isAmplitudeEnabled() is true, and goes to
                                    // both sendAmplitudeEvent and logEvent. A JSON or null-pointer
                                    // failure while building the parameters drops the event and
                                    // prints the stack trace.
                                    if (MobileServices.isAmplitudeEnabled() ) {

                                        JSONObject amplitudeParams = new JSONObject();
                                        try {
                                            amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                            amplitudeParams.put("id", ri.getResponseId());
                                            amplitudeParams.put("ad_id",fInterstitial.getAdUnitId());
                                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                                // The "pers" flag is taken from the activity's
                                                // adStatus, not from consentLevel, and is only added
                                                // when the host is LannorioRssReaderActivity.
                                                amplitudeParams.put("pers",((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                                            }
                                            // ad_config comes from Globals and tags the event with
                                            // the current ads configuration name.
                                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                                            MobileServices.sendAmplitudeEvent("ad:google_interstitial:clicked", amplitudeParams);
                                            MobileServices.logEvent(mActivity, "ad:google_interstitial:clicked", amplitudeParams);
                                        } catch (JSONException | NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    ResponseInfo ri = fInterstitial.getResponseInfo();

                                    MyLog.d_always(TAG,"InterstitialAd was dismissed " + (ri.getResponseId() != null ? ri.getResponseId() : "null response info"));
                                    // The dismissal event is sent through sendAmplitudeEvent only,
                                    // not logEvent.
                                    if (MobileServices.isAmplitudeEnabled() ) {

                                        JSONObject amplitudeParams = new JSONObject();
                                        try {
                                            amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                            amplitudeParams.put("id", ri.getResponseId());
                                            amplitudeParams.put("ad_id",fInterstitial.getAdUnitId());
                                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                                amplitudeParams.put("pers",((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                                            }
                                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                                            MobileServices.sendAmplitudeEvent("ad:google_interstitial:dismissed", amplitudeParams);
                                        } catch (JSONException | NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    interstitial = null;

                                    ResponseInfo ri = fInterstitial.getResponseInfo();

                                    MyLog.d_always(TAG,"InterstitialAd failed to show " + (ri.getResponseId() != null ? ri.getResponseId() : "null response info"));
                                }
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    interstitial = null;
                                    ResponseInfo ri = fInterstitial.getResponseInfo();

                                    MyLog.d_always(TAG,"InterstitialAd was shown id: " + (ri.getResponseId() != null ? ri.getResponseId() + " from " + ri.getMediationAdapterClassName() : "responseinfo null"));
                                    // Unlike the click and dismissal handlers, the shown event is
                                    // not gated by isAmplitudeEnabled and is always passed to both
                                    // sendAmplitudeEvent and logEvent.
                                    JSONObject amplitudeParams = new JSONObject();
                                    try {
                                        amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                        amplitudeParams.put("id", ri.getResponseId());
                                        amplitudeParams.put("ad_id",fInterstitial.getAdUnitId());
                                        if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                            amplitudeParams.put("pers",((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                                        }
                                        amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                                        MobileServices.sendAmplitudeEvent("ad:google_interstitial:shown", amplitudeParams);
                                        MobileServices.logEvent(mActivity, "ad:google_interstitial:shown",amplitudeParams);

                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                    // The in-flight flag and the backoff are reset only after the content callback
                    // is installed.
                    interstitialLoading = false;
                    interstitialRetryDelay = INITIAL_RETRY_DELAY;
                    // Revenue is reported per paid event. The source defaults to "admob" and is
                    // replaced by the ad source name from the loaded adapter's response info when
                    // present; the mediation group and A/B test extras are only logged.
                    fInterstitial.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            long micros = adValue.getValueMicros();
                            String curr = adValue.getCurrencyCode();
                            int precision = adValue.getPrecisionType();
                            String admobID = fInterstitial.getAdUnitId();
                            MyLog.d("AdValue","Interstitial micros " + micros + " cur " + curr + " precision " + precision + " adid " + admobID);

                            String src = "admob";
                            ResponseInfo ri = fInterstitial.getResponseInfo();
                            if (ri != null) {
                                AdapterResponseInfo ari = ri.getLoadedAdapterResponseInfo();
                                if (ari != null) {
                                    MyLog.d("AdValue", "Interstitial src " + ari.getAdSourceName() + " id " + ari.getAdSourceId() + " instance " + ari.getAdSourceInstanceName() + " id " + ari.getAdSourceInstanceId());
                                    src = ari.getAdSourceName();
                                }
                                Bundle b = ri.getResponseExtras();
                                MyLog.d("AdValue","Interstitial med grp " + b.getString("mediation_group_name") + " testname " + b.getString("mediation_ab_test_name") + " variant " + b.getString("mediation_ab_test_variant"));
                            }


                            // Micros are turned into currency units by dividing by 1e6 as a
                            // double, so 1,250,000 micros becomes 1.25 in the currency named by
                            // curr.
                            MobileServices.logAdRevenue(mActivity,src, "Interstitial",admobID,Currency.getInstance(curr), micros / 1000000., precision);
                        }
                    });
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    MyLog.d(TAG, "interstitial onAdFailedToLoad " + loadAdError.toString());
                    // Clears the in-flight flag and any held ad, then posts a retry and doubles
                    // the delay. A retry that runs while paused does nothing and is not re-posted,
                    // so after onResume a new load needs another call such as
                    // ensureInterstitialLoading.
                    interstitialLoading = false;

                    MyLog.d(TAG,"Reloading interstitial with delay " + interstitialRetryDelay);
                    interstitial = null;
                    mUIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                AdsAdMob.this.loadInterstitial(null);
                            }
                        }
                    }, Math.max(interstitialRetryDelay, 6000));
                    // Doubling stops once the delay reaches 32000: 4000, 8000, 16000, 32000, then
                    // it stays at 32000.
                    if (interstitialRetryDelay < 32000) {
                        interstitialRetryDelay *= 2;
                    }

                }
            };
        }
        AdRequest.Builder adrb = getAdRequestBuilder(true);
        // The shared callback is passed for every request, so its handlers serve whichever request
        // finishes.
        currentInterstitialAdId = interstitialID;
        InterstitialAd.load(activity, interstitialID, adrb.build(), this.interstitialCallback);
    }

    /**
     * Builds a fresh request builder each time; the allowAPS argument is not read.
     */
    public AdRequest.Builder getAdRequestBuilder(boolean allowAPS) {
        AdRequest.Builder adrb = new AdRequest.Builder();

        Bundle extras = new Bundle();
        // ADS_NON_PERSONALIZED adds the AdMob "npa"=1 extra to request non-personalised ads. Other
        // levels send no AdMob extras bundle.
        if (consentLevel == ADS_NON_PERSONALIZED) {
            extras.putString("npa", "1");
        }

        // The AppLovin helper adds its extras to every request, whatever the consent level.
        AppLovin.addApplovinExtrasBundle(adrb);

        // The AdMob extras bundle is attached only when it has entries, which happens only for
        // ADS_NON_PERSONALIZED.
        if (extras.size() > 0 ) {
            adrb.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adrb;
    }

    /**
     * A null id means the unit id is chosen from consentLevel.
     */
    public void loadNewsAdView(Configuration newConfig, final int orientation, final boolean forceLoad) {
        this.loadNewsAdView(newConfig, orientation,forceLoad, null);
    }

    /**
     * Always creates a fresh AdView and replaces the one for the given orientation. The old view
     * is paused and destroyed here.
     */
    public void loadNewsAdView(final Configuration config, final int orientation, final boolean forceLoad, final String adID) {
        // Only logs; the container is sized later from the adaptive banner size and again in
        // onAdLoaded.
        this.resizeNewsAdContainerView(config, orientation);
        final AdView newsAdView = new AdView(this.activity);
        // An explicit id wins; otherwise ADS_PERSONALIZED selects the personalised unit and any
        // other level the non-personalised one.
        if (adID != null) {
            newsAdView.setAdUnitId(adID);
        } else {
            if (consentLevel == ADS_PERSONALIZED) {
                newsAdView.setAdUnitId(mActivity.getString(R.string.AdMobMediationPersID));
            } else {
                newsAdView.setAdUnitId(mActivity.getString(R.string.AdMobMediationNonPersID));
            }
        }

        // The revenue listener reads the captured view, not the field, so a view that has been
        // replaced still reports its own revenue with the "Banner" format.
        newsAdView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                long micros = adValue.getValueMicros();
                String curr = adValue.getCurrencyCode();
                int precision = adValue.getPrecisionType();
                String admobID = newsAdView.getAdUnitId();
                MyLog.d("AdValue","micros " + micros + " cur " + curr + " precision " + precision + " adid " + admobID);

                String src = "admob";
                ResponseInfo ri = newsAdView.getResponseInfo();
                if (ri != null) {
                    AdapterResponseInfo ari = ri.getLoadedAdapterResponseInfo();
                    if (ari != null) {
                        MyLog.d("AdValue", "src " + ari.getAdSourceName() + " id " + ari.getAdSourceId() + " instance " + ari.getAdSourceInstanceName() + " id " + ari.getAdSourceInstanceId());
                        src = ari.getAdSourceName();
                    }
                    Bundle b = ri.getResponseExtras();
                    MyLog.d("AdValue","med grp " + b.getString("mediation_group_name") + " testname " + b.getString("mediation_ab_test_name") + " variant " + b.getString("mediation_ab_test_variant"));
                }


                MobileServices.logAdRevenue(mActivity,src, "Banner",admobID,Currency.getInstance(curr), micros / 1000000., precision);
            }
        });

        // Full-width, content-height parameters that pin the banner to the top of its container,
        // centred across it.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        AdSize bannerSize;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Assigned before the container null check. If the container is missing, the view is
            // kept but never attached or loaded, and the NeedsReloading flag stays set. The view it
            // replaces is paused and destroyed.
            if (this.newsAdViewPortrait != null) {
                this.newsAdViewPortrait.pause();
                this.newsAdViewPortrait.destroy();
            }
            this.newsAdViewPortrait = newsAdView;
            if (this.newsAdContainerViewPortrait == null) {
                MyLog.d_always("ADS","Error, newsAdContainerViewPortrait is null");
                return;
            }

            // Emptying the container first leaves the new banner as its only child.
            this.newsAdContainerViewPortrait.removeAllViews();
            this.newsAdContainerViewPortrait.addView(newsAdView, layoutParams);
            this.newsAdContainerViewPortrait.setGravity(Gravity.CENTER_HORIZONTAL);
            this.newsAdViewPortraitState = STATE_NONE;
            // The listener's handlers drive the state, the backoff delay, the daily banner quota
            // and the container height for this orientation.
            this.newsAdViewPortraitListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    // The listener reads the field newsAdViewPortrait, not the captured view;
                    // only onAdFailedToLoad acts on the captured view itself.
                    ResponseInfo ri = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG,"newsAdViewPortrait onAdClicked " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                    // The click event is gated by isAmplitudeEnabled and goes to both
                    // sendAmplitudeEvent and logEvent; source and id are added only when response
                    // info exists.
                    if (MobileServices.isAmplitudeEnabled() ) {

                        JSONObject amplitudeParams = new JSONObject();
                        try {
                            if (ri != null) {
                                amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                amplitudeParams.put("id", ri.getResponseId());
                            }
                            amplitudeParams.put("orientation", "portrait");
                            amplitudeParams.put("ad_id",newsAdViewPortrait.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                amplitudeParams.put("pers",((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                            }
                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:clicked", amplitudeParams);
                            MobileServices.logEvent(mActivity, "ad:google_banner:clicked",amplitudeParams);

                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    ResponseInfo ri = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG,"newsAdViewPortrait onAdClosed " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    ResponseInfo ri = newsAdView.getResponseInfo();
                    MyLog.d(TAG,"newsAdViewPortrait onAdFailedToLoad " + (ri != null ? (ri.getResponseId() != null ? ri.getResponseId() : "")  : "") + " " + adError.toString());

                    MyLog.d(TAG, "doing nothing for the test");
                    // The failed view is detached, paused and destroyed. A view already replaced
                    // stops here; otherwise the field is cleared, so ensure and reload build a new
                    // view.
                    newsAdContainerViewPortrait.removeView(newsAdView);
                    newsAdView.pause();
                    newsAdView.destroy();
                    if (newsAdViewPortrait != newsAdView) {
                        return;
                    }
                    newsAdViewPortrait = null;

                    // The retry calls the two-argument loadNewsAdView, so the new view uses
                    // forceLoad true and a unit id chosen from consentLevel even if this view was
                    // made with an explicit id. The wait follows the backoff described at
                    // INITIAL_RETRY_DELAY.
                    mUIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                AdsAdMob.this.loadNewsAdView(config, orientation);
                            }
                        }
                    }, Math.max(newsAdPortraitRetryDelay, 6000));
                    // Doubling stops once the delay reaches 32000, as for the interstitial.
                    if (newsAdPortraitRetryDelay < 32000) {
                        newsAdPortraitRetryDelay *= 2;
                    }
                    // Always true: the reload state tracking below is never reached
                    if (AdsAdMob.this.newsAdViewPortraitReloading == AdsAdMob.this.newsAdViewPortraitReloading) {
                        return;
                    }
                    if (AdsAdMob.this.newsAdViewPortraitReloading) {
                        MyLog.d(TAG, "newsAdViewPortrait already reloading");
                    } else {
                        AdsAdMob.this.newsAdViewPortraitReloading = true;
                        newsAdViewPortraitState = STATE_ERROR;
                    }

                }
                @Override
                public void onAdImpression() {
                    ResponseInfo ri = newsAdViewPortrait.getResponseInfo();
                    MyLog.d(TAG,"newsAdViewPortrait onAdImpression " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                    if (MobileServices.isAmplitudeEnabled() ) {
                        JSONObject amplitudeParams = new JSONObject();
                        try {
                            if (ri != null) {
                                amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                amplitudeParams.put("id", ri.getResponseId());
                            }
                            amplitudeParams.put("orientation", "portrait");
                            amplitudeParams.put("ad_id",newsAdViewPortrait.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                amplitudeParams.put("pers",((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                            }
                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:shown", amplitudeParams);
                            MobileServices.logEvent(mActivity, "ad:google_banner:shown", amplitudeParams);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each impression takes one banner from the daily count kept by Globals in
                    // shared preferences.
                    Globals g = Globals.getInstance();
                    SharedPreferences prefs = g.getSharedPrefs(AdsAdMob.this.mActivity);
                    g.decrementBanners(AdsAdMob.this.mActivity, prefs);

                    // No more banners for today: remove the banner after a delay
                    if (!g.shouldShowBanners(AdsAdMob.this.mActivity,prefs)) {
                        MyLog.d(TAG,"Ads: no more banners for today, removing in 45");

                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable pauses and hides the captured view, tries to remove
                                // it from its root view, hides the current field view if any, then
                                // empties and hides the whole container.
                                newsAdViewPortraitReloading = false;
                                View availBanner = newsAdView;
                                View availBannerParent = availBanner.getRootView();
                                newsAdView.pause();
                                newsAdView.setVisibility(View.GONE);
                                if (availBannerParent instanceof ViewGroup)
                                    ((ViewGroup) availBannerParent).removeView(newsAdView);
                                if (newsAdViewPortrait != null)
                                    newsAdViewPortrait.setVisibility(View.GONE);
                                newsAdContainerViewPortrait.removeAllViews();
                                newsAdContainerViewPortrait.setVisibility(View.GONE);
                            }
                        }, 45 * 1000);

                    }

                }
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    ResponseInfo ri = newsAdViewPortrait.getResponseInfo();
                    MyLog.d_always(TAG,"newsAdViewPortrait onAdLoaded " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                    MyLog.d(TAG,"newsAdViewPortrait onAdLoaded " + newsAdViewPortrait.getAdSize().getWidthInPixels(mActivity) + "x" + newsAdViewPortrait.getAdSize().getHeightInPixels(mActivity));
                    MyLog.d(TAG,"newsAdViewPortrait onAdLoaded " + newsAdViewPortrait.getWidth() + "x" + newsAdViewPortrait.getHeight());

                    // The container is set to the ad's height in pixels, both as its layout height
                    // and as its minimum. Example: a 50 dp banner at density 3 sets 150 px.
                    newsAdContainerViewPortrait.getLayoutParams().height = newsAdViewPortrait.getAdSize().getHeightInPixels(mActivity);
                    // LOADED stops ensureNewsAdViewPortraitLoaded from re-requesting this view,
                    // and the backoff starts again from 4000.
                    newsAdViewPortraitState = STATE_LOADED;
                    newsAdPortraitRetryDelay = INITIAL_RETRY_DELAY;

                    newsAdContainerViewPortrait.setMinimumHeight(newsAdViewPortrait.getAdSize().getHeightInPixels(mActivity));

                    MyLog.d(TAG, "NewsAdView Portrait " + newsAdViewPortrait.getWidth() + "x" + newsAdViewPortrait.getHeight() + " current container height " + newsAdContainerViewPortrait.getHeight());
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    ResponseInfo ri = newsAdViewPortrait.getResponseInfo();
                    MyLog.d(TAG,"newsAdViewPortrait onAdOpened " + (ri != null ? (ri.getResponseId() != null ? ri.getResponseId() : "")  : ""));
                }
            };

            // The width starts as the display metrics width; on API 30 and above the current
            // window bounds replace it, which follows split-screen and other window sizes.
            DisplayMetrics outMetrics = mActivity.getResources().getDisplayMetrics();
            int widthPixels = outMetrics.widthPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics =
                        mActivity.getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                widthPixels = bounds.width();
            }
            // Pixels become dp, truncated for the size call. Example: 1080 px at density 2.75
            // gives 392.7, passed as 392. The SDK picks the height for the device's current
            // orientation, not for the orientation argument.
            float widthDpi = (float) widthPixels / outMetrics.density;
            bannerSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, (int) (widthDpi));

            MyLog.d("AdsAdMob","Adaptive banner size height:" + bannerSize.getHeight() + " " + bannerSize.getHeightInPixels(mActivity) + "px width " + bannerSize.getWidth());

            // Reserves the banner height in the container before any ad arrives.
            newsAdContainerViewPortrait.setMinimumHeight(bannerSize.getHeightInPixels(mActivity));
            newsAdView.setAdListener(this.newsAdViewPortraitListener);
            // Cleared only once the view is attached, so the ensure methods now reuse this view
            // instead of building another.
            newsAdPortraitNeedsReloading = false;

        } else { // Landscape

            // The landscape branch mirrors the portrait one: the old view is paused and destroyed,
            // the field is replaced before the container check, and a missing container leaves the
            // view unattached and unloaded.
            if (this.newsAdViewLandscape != null) {
                this.newsAdViewLandscape.pause();
                this.newsAdViewLandscape.destroy();
            }
            this.newsAdViewLandscape = newsAdView;
            if (this.newsAdContainerViewLandscape == null) {
                MyLog.d_always("ADS","Error, newsAdContainerViewLandscape is null");
                return;
            }

            // Emptying the container first leaves the new banner as its only child.
            this.newsAdContainerViewLandscape.removeAllViews();
            this.newsAdContainerViewLandscape.addView(newsAdView, layoutParams);
            this.newsAdContainerViewLandscape.setGravity(Gravity.CENTER_HORIZONTAL);
            this.newsAdViewLandscapeState = STATE_NONE;
            // Differs from the portrait listener in three places: clicks go only to
            // sendAmplitudeEvent, onAdLoaded sizes the container from the view's laid-out height,
            // and it sets no minimum height there.
            this.newsAdViewLandscapeListener = new AdListener() {
                @Override
                public void onAdClicked() {
                    // Like the portrait listener, this reads the field, not the captured view,
                    // except in onAdFailedToLoad.
                    ResponseInfo ri = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdClicked " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                    if (MobileServices.isAmplitudeEnabled()) {

                        JSONObject amplitudeParams = new JSONObject();
                        try {
                            if (ri != null) {
                                amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                amplitudeParams.put("id", ri.getResponseId());
                            }
                            amplitudeParams.put("orientation", "landscape");
                            amplitudeParams.put("ad_id", newsAdViewLandscape.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                amplitudeParams.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                            }
                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:clicked", amplitudeParams);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    ResponseInfo ri = newsAdViewLandscape.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdClosed " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    ResponseInfo ri = newsAdView.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdFailedToLoad " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")) + adError.toString());

                    // Same cleanup as the portrait failure: detach, pause and destroy the failed
                    // view, then stop if it is no longer the current one.
                    newsAdContainerViewLandscape.removeView(newsAdView);
                    newsAdView.pause();
                    newsAdView.destroy();
                    if (newsAdViewLandscape != newsAdView) {
                        return;
                    }
                    newsAdViewLandscape = null;

                    // Retries through the two-argument loadNewsAdView after max(delay, 6000) ms,
                    // so the unit id is chosen from consentLevel again.
                    mUIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                AdsAdMob.this.loadNewsAdView(config, orientation);
                            }
                        }
                    }, Math.max(newsAdLandscapeRetryDelay, 6000));
                    // Doubling stops once the delay reaches 32000.
                    if (newsAdLandscapeRetryDelay < 32000) {
                        newsAdLandscapeRetryDelay *= 2;
                    }
                    // Always true: the reload state tracking below is never reached
                    if (AdsAdMob.this.newsAdViewLandscapeReloading == AdsAdMob.this.newsAdViewLandscapeReloading) {
                        return;
                    }
                    if (AdsAdMob.this.newsAdViewLandscapeReloading) {
                        MyLog.d(TAG, "newsAdViewLandscape already reloading");
                    } else {
                        AdsAdMob.this.newsAdViewLandscapeReloading = true;
                        newsAdViewLandscapeState = STATE_ERROR;
                    }
                }

                @Override
                public void onAdImpression() {
                    ResponseInfo ri = newsAdViewLandscape.getResponseInfo();
                    MyLog.d(TAG, "newsAdViewLandscape onAdImpression " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));

                    // The shown event goes to both sendAmplitudeEvent and logEvent when enabled;
                    // source and id are added only when response info exists.
                    if (MobileServices.isAmplitudeEnabled()) {
                        JSONObject amplitudeParams = new JSONObject();
                        try {
                            if (ri != null) {
                                amplitudeParams.put("source", ri.getMediationAdapterClassName());
                                amplitudeParams.put("id", ri.getResponseId());
                            }
                            amplitudeParams.put("orientation", "landscape");
                            amplitudeParams.put("ad_id", newsAdViewLandscape.getAdUnitId());
                            if (AdsAdMob.this.mActivity instanceof LannorioRssReaderActivity) {
                                amplitudeParams.put("pers", ((LannorioRssReaderActivity) AdsAdMob.this.mActivity).adStatus == ADS_PERSONALIZED);

                            }
                            amplitudeParams.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.sendAmplitudeEvent("ad:google_banner:shown", amplitudeParams);
                            MobileServices.logEvent(mActivity, "ad:google_banner:shown", amplitudeParams);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // Code to be executed when an impression is recorded
                    // for an ad.
                    Globals g = Globals.getInstance();
                    SharedPreferences prefs = g.getSharedPrefs(AdsAdMob.this.mActivity);
                    g.decrementBanners(AdsAdMob.this.mActivity, prefs);

                    // No more banners for today: remove the banner after a delay
                    if (!g.shouldShowBanners(AdsAdMob.this.mActivity,prefs)) {
                        MyLog.d(TAG,"Ads: no more banners for today, removing in 45");

                        mUIThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                newsAdViewLandscapeReloading = false;
                                View availBanner = newsAdView;
                                View availBannerParent = availBanner.getRootView();
                                newsAdView.pause();
                                newsAdView.setVisibility(View.GONE);
                                if (availBannerParent instanceof ViewGroup)
                                    ((ViewGroup) availBannerParent).removeView(newsAdView);
                                if (newsAdViewLandscape != null)
                                    newsAdViewLandscape.setVisibility(View.GONE);
                                newsAdContainerViewLandscape.removeAllViews();
                                newsAdContainerViewLandscape.setVisibility(View.GONE);
                            }
                        }, 45 * 1000);

                    }

                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    ResponseInfo ri = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdLoaded " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));
                    newsAdViewLandscapeState = STATE_LOADED;
                    newsAdLandscapeRetryDelay = INITIAL_RETRY_DELAY;

                    // The container height comes from the view's measured height, kept only if it
                    // is between 50 dp and 15% of the screen height in pixels; otherwise the
                    // container wraps its content. Example at density 2.75 with heightPixels 1080:
                    // min 137, max 162; 150 is kept, while 0 (not laid out yet) or 200 gives
                    // WRAP_CONTENT.
                    int adHeight = newsAdViewLandscape.getHeight();
                    int minHeight =  (int) (mActivity.getResources().getDisplayMetrics().density * 50.0F);
                    int maxHeight = (int) (mActivity.getResources().getDisplayMetrics().heightPixels * 0.15);

                    int containerHeight;
                    if (adHeight <= 0 || adHeight < minHeight || adHeight > maxHeight)
                        containerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                    else
                        containerHeight = adHeight;

                    newsAdContainerViewLandscape.getLayoutParams().height = containerHeight;
                    MyLog.d(TAG, "NewsAdView Landscape " + newsAdViewLandscape.getWidth() + "x" + newsAdViewLandscape.getHeight());
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    ResponseInfo ri = newsAdViewLandscape.getResponseInfo();
                    MyLog.d_always(TAG, "newsAdViewLandscape onAdOpened " + (ri == null ? "Response info null" : (ri.getResponseId() != null ? ri.getResponseId() + " " + ri.getMediationAdapterClassName() : "Response info null")));

                }
            };

            // Same width calculation as the portrait branch: window bounds on API 30 and above,
            // then converted to dp and truncated.
            DisplayMetrics outMetrics = mActivity.getResources().getDisplayMetrics();
            int widthPixels = outMetrics.widthPixels;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics =
                        mActivity.getWindowManager().getCurrentWindowMetrics();
                Rect bounds = windowMetrics.getBounds();
                widthPixels = bounds.width();
            }
            float widthDpi = (float) widthPixels / outMetrics.density;
            bannerSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mActivity, (int) (widthDpi));

            MyLog.d("AdsAdMob","Adaptive banner size height:" + bannerSize.getHeight() + " " + bannerSize.getHeightInPixels(mActivity) + "px width " + bannerSize.getWidth());

            // Reserves the banner height in the container before any ad arrives.
            newsAdContainerViewLandscape.setMinimumHeight(bannerSize.getHeightInPixels(mActivity));
            newsAdView.setAdListener(this.newsAdViewLandscapeListener);
            // Cleared only once the view is attached, so ensureNewsAdViewLandscapeLoaded reuses
            // this view.
            newsAdLandscapeNeedsReloading = false;
        }



        // An invalid size is only logged; the view is still given that size and requested.
        if (bannerSize.equals(AdSize.INVALID))
            MyLog.d("AdsAdMob", "Adaptive banner size Invalid");

        // The SDK needs an AdView's size and unit id set before loadAd, so the size is applied
        // here, after the unit id, ahead of the request.
        newsAdView.setAdSize(bannerSize);
        newsAdView.setVisibility(View.VISIBLE);

        this.loadAdView(newsAdView);
    }

    @Override
    public void loadArticleAdView(Configuration newConfig, int orientation) {
        // No article banner is created; the only effect is clearing the NeedsReloading flag for
        // that orientation.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.articleAdPortraitNeedsReloading = false;
        } else {
            this.articleAdLandscapeNeedsReloading = false;
        }
    }

    @Override
    public void onResume() {
        // Resumes whichever banners exist, then lets posted retries reload again. Retries that ran
        // during the pause were skipped and are not re-posted.
        if (this.newsAdViewPortrait != null) {
            this.newsAdViewPortrait.resume();
            MyLog.d_always(TAG, "newsAdViewPortrait resume");
        }
        if (this.newsAdViewLandscape != null) {
            this.newsAdViewLandscape.resume();
            MyLog.d_always(TAG, "newsAdViewLandscape resumed");
        }
        this.paused = false;
    }

    @Override
    public void onPause() {
        // Pauses whichever banners exist and sets the flag that makes pending retries do nothing.
        if (this.newsAdViewPortrait != null) {
            this.newsAdViewPortrait.pause();
            MyLog.d_always(TAG, "newsAdViewPortrait paused");
        }
        if (this.newsAdViewLandscape != null) {
            this.newsAdViewLandscape.pause();
            MyLog.d_always(TAG, "newsAdViewLandscape paused");
        }
        this.paused = true;
    }

    @Override
    public boolean checkAndShowOneADayInterstitialAd() {
        // Returns true when show was called on a held ad and false when none is held; it does not
        // read the stored timestamp itself.
        if (this.oneADayInterstitialAd != null) {
            MyLog.i_always(TAG, "Showing OneADayIntst");
            oneADayInterstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            MyLog.d(TAG, "oneADayInterstitial onAdOpened");
                            // When the ad appears, the time in epoch milliseconds is saved under
                            // "ads_one_a_day_interstitial_ts". The ad is then cleared so
                            // loadOneADayInterstitialAd can fetch another.
                            Globals.getInstance().getSharedPrefs(activity).edit().putLong("ads_one_a_day_interstitial_ts", System.currentTimeMillis()).apply();
                            oneADayInterstitialAd = null;
                            oneADayInterstitialReloading = false;
                        }
                    }
            );

            oneADayInterstitialAd.show(activity);
            return true;
        }
        return false;
    }


}
