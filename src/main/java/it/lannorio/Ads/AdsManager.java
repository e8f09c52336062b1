/*
 * Picks an ad model (banners, interstitials, a mix, native, or banners on the first page only)
 * from a string resource or, when a resource allows it, a user preference, and decides when
 * banners are visible and when an interstitial may be shown. Subclasses supply the actual loading,
 * showing and reloading through the abstract methods. The constructor reads the model, startAds
 * stores the container views once and calls setupAds, and onConfigurationChanged later switches
 * each ViewFlipper between its portrait and landscape child. The container views are dereferenced
 * by setupAds and onConfigurationChanged, so startAds must run first. Interstitial pacing uses a
 * per-day article counter in shared preferences, compared against the interstitial positions list
 * held by Globals.
 */
package it.lannorio.Ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.globals.Globals;
import it.lannorio.interfaces.LifeCycleListener;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for ad managers: picks the ad model and drives banners and interstitials.
 */
public abstract class AdsManager implements LifeCycleListener
{
    /**
     * Model codes stored in adModel; parseAdModel maps the string codes "B", "I", "BI", "N" and
     * "BX" to 1 through 5 in this order.
     */
    public static final int AD_MODEL_BANNERS = 1;
    public static final int AD_MODEL_INTERSTITIALS = 2;
    public static final int AD_MODEL_BANNERS_PLUS_INTERSTITIALS = 3;
    public static final int AD_MODEL_NATIVE_ADS = 4;
    public static final int AD_MODEL_BANNER_FIRST_PAGE_ONLY = 5; // BX

    /**
     * Preference keys of the daily article counter: prefNumArticleRead holds the articles counted
     * today, and prefDateLastInterstitialShown holds the day of year that count belongs to,
     * rewritten whenever the current day differs from it.
     */
    public static final String prefNumArticleRead = "prefNumArticleRead";
    public static final String prefDateLastInterstitialShown = "prefDateLastInterstitialShown";

    public static final String TAG = "AdsManager";
    /**
     * Holds the model as its string code; setupAds overwrites it with "B" when native ads are
     * chosen but not enabled in this build.
     */
    public static final String PREFERENCE_KEY_ADMOB = "AdModel";
    /**
     * The constructor reads the tracked URL under this key, and only for personalized consent.
     */
    public static final String PREFERENCE_KEY_TRK_URL = "tUrl";
    public static final String PREFERENCE_KEY_TRK_URL_DATE = "tDate";

    /**
     * Consent levels passed to the constructor; only ADS_PERSONALIZED changes behaviour in this
     * class, by loading trackedUrl.
     */
    public static final int ADS_NO_CONSENT = 0;
    public static final int ADS_NON_PERSONALIZED = 1;
    public static final int ADS_PERSONALIZED = 2;
    public static final int ADS_PAID_APP = 3;

    protected String pers_rest_AdId;
    protected String non_pers_rest_AdId;
    protected int pers_interval;
    protected int pers_starting;
    protected int non_pers_interval;
    protected int non_pers_starting;
    protected String trackedUrl;
    protected final Handler mUIThreadHandler;
    protected final Activity activity;
    /**
     * Each ViewFlipper holds the portrait layout as child FLIPPER_PORTRAIT and the landscape
     * layout as child FLIPPER_LANDSCAPE; all six views stay null until startAds stores them.
     */
    protected ViewFlipper newsAdContainerView;
    protected ViewFlipper articleAdContainerView;
    protected RelativeLayout newsAdContainerViewPortrait;
    protected RelativeLayout articleAdContainerViewPortrait;
    protected RelativeLayout newsAdContainerViewLandscape;
    protected RelativeLayout articleAdContainerViewLandscape;

    /**
     * Staleness flags for the orientation not on screen; in this class only reloadNewsAd sets
     * them, and only the two news flags, and none is cleared here.
     */
    protected boolean newsAdPortraitNeedsReloading = false;
    protected boolean newsAdLandscapeNeedsReloading = false;
    protected boolean articleAdPortraitNeedsReloading = false;
    protected boolean articleAdLandscapeNeedsReloading = false;
    protected final int consentLevel;

    public static final int FLIPPER_PORTRAIT = 0;
    public static final int FLIPPER_LANDSCAPE = 1;

    /**
     * Makes startAds run its setup at most once per instance.
     */
    private boolean hasStarted;
    /**
     * Cached model code, filled by readAdModel in the constructor and possibly replaced with
     * AD_MODEL_BANNERS by setupAds.
     */
    private int adModel;

    public abstract void initialize();
    public abstract void loadInterstitial();
    public abstract void loadOneADayInterstitialAd();
    public abstract boolean checkAndShowOneADayInterstitialAd();
    public abstract void loadArticleAdView( Configuration config, int orientation);
    public abstract void loadNewsAdView( Configuration config, int orientation);
    public abstract void ensureNewsAdViewPortraitLoaded(Configuration config);
    public abstract void ensureNewsAdViewLandscapeLoaded(Configuration config);
    public abstract void ensureArticleAdViewPortraitLoaded(Configuration config);
    public abstract void ensureArticleAdViewLandscapeLoaded(Configuration config);
    public abstract boolean isArticleAdViewLandscapeLoaded();
    public abstract boolean isArticleAdViewPortraitLoaded();
    public abstract boolean isNewsAdViewLandscapeLoaded();
    public abstract boolean isNewsAdViewPortraitLoaded();
    public abstract void showInterstitialImpl();
    public abstract boolean isInterstitialReady();
    public abstract void ensureInterstitialLoading();
    public abstract void reloadNewsAdPortrait( Configuration config);
    public abstract void reloadNewsAdLandscape( Configuration config);

    /**
     * Only stores its arguments and reads preferences, so it may run before any ad view exists.
     */
    public AdsManager( Activity activity, Handler mUIThreadHandler, int consentLevel) {
        super();
        this.activity = activity;
        this.mUIThreadHandler = mUIThreadHandler;
        this.consentLevel = consentLevel;
        hasStarted =false;
        // For any other consent level trackedUrl stays null.
        if ( consentLevel == ADS_PERSONALIZED)
            trackedUrl = Globals.getInstance().getSharedPrefs(activity).getString( PREFERENCE_KEY_TRK_URL, null);

        // Update from preferences, if allowed.
        readAdModel();

    }

    /**
     * Does nothing in this class.
     */
    public void trackUrl(String trackedUrl2, Date tDateFromTimestamp) {
    }

    public int getConsentLevel() {
        return consentLevel;
    }

    /**
     * return the default admodel from configuration
     * @return admodel code
     */
    private int getDefaultAdModel() {
        // The resource value goes through parseAdModel, so an unknown code here also yields
        // banners.
        String s = activity.getString(R.string.defaultAdModel);
        return parseAdModel (s);
    }

    /**
     * return the admodel selected bye user or the default one
     * @return admodel code
     */
    public int getAdModel()
    {
        // When canChangeAdModel is false the stored preference is ignored, even if one was saved
        // earlier.
        if (activity.getResources().getBoolean( R.bool.canChangeAdModel)) {
            SharedPreferences sp = Globals.getInstance().getSharedPrefs(activity);
            String s = sp.getString( PREFERENCE_KEY_ADMOB, null);
            if ( s == null)
                return getDefaultAdModel();
            return parseAdModel (s);
        } else
            return getDefaultAdModel();
    }

    /**
     * return admodel code corrisponding to string code
     * @param s the string code banner, interstitial, mixed
     * @return admodel code
     */
    private int parseAdModel( String s) {
        // Each comparison calls equals on the literal, so a null s fails every test and reaches
        // the banner fallback instead of throwing.
        if ("B".equals( s))
            return AD_MODEL_BANNERS;
        else if ("I".equals(s))
            return AD_MODEL_INTERSTITIALS;
        else if ("BI".equals(s))
            return AD_MODEL_BANNERS_PLUS_INTERSTITIALS;
        else if ("N".equals(s))
            return AD_MODEL_NATIVE_ADS;
        else if ("BX".equals(s))
            return AD_MODEL_BANNER_FIRST_PAGE_ONLY;
        // Any unrecognised code, for example "X", yields AD_MODEL_BANNERS (1).
        return AD_MODEL_BANNERS;
    }

    /**
     * Same as the overload below, using the shared preferences from Globals.
     */
    public int articlesBeforeInterestitial() {
        return articlesBeforeInterestitial( Globals.getInstance().getSharedPrefs(activity));
    }

    /**
     * return articles number left before displaying an interstitial
     * @return number of articles
     */
    public int articlesBeforeInterestitial( SharedPreferences sp) {
        // Returns the distance from today's article count to the nearest interstitial position not
        // yet passed, resetting the stored counter to 0 when the day changes. It reads
        // gbl.adsConfigInterstitialAdsPosition without a null check, so callers check that list
        // first, as shouldShowInterstitial and showInterstitial do.
        int readArticles = 0;
        //TODO: factorize
        // Check data
        int activeDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int lastDisplayDay = sp.getInt( AdsManager.prefDateLastInterstitialShown, -1);
        // if older shown before clear numArticleRead
        if ( activeDay != lastDisplayDay) {
            sp.edit().putInt( AdsManager.prefDateLastInterstitialShown, activeDay).
                    putInt( AdsManager.prefNumArticleRead, 0).apply();
        } else {
            readArticles = sp.getInt( AdsManager.prefNumArticleRead, 0);
        }
        // Calcolare nodo più basso non ancora passato...
        Globals gbl = Globals.getInstance();
        // 100 is returned when no position is at or beyond the current count, for example with
        // positions [3, 7] and 9 articles read.
        int nextOne = 100;
        // Positions below the count are skipped and the smallest remaining gap wins; with
        // positions [3, 7] and 5 read, 3 is skipped and the result is 7 - 5 = 2, and with 3 read
        // the result is 0.
        for (int i = 0; i< gbl.adsConfigInterstitialAdsPosition.size(); i++)
            if (gbl.adsConfigInterstitialAdsPosition.get(i) >= readArticles)
                if ((gbl.adsConfigInterstitialAdsPosition.get(i) - readArticles) < nextOne)
                    nextOne = gbl.adsConfigInterstitialAdsPosition.get(i) - readArticles;
        MyLog.d( TAG, "Read: " + readArticles + "Remaining articles before interstitials " + nextOne);
        return nextOne;

    }

    /**
     * Returns false when the OneADayInterstitial resource is off or the model already includes
     * interstitials (models 2, 3 and 4), so the daily ad only applies to banner-only models.
     */
    public boolean checkOneADayInterstitial () {
        if (!activity.getResources().getBoolean( R.bool.OneADayInterstitial) || isInterstitialEnabled())
            return false;
        SharedPreferences options = Globals.getInstance().getSharedPrefs(activity);
        // Preference defaults to true, so the daily ad is allowed until the user turns it off.
        if ( !options.getBoolean("allowOneadayInterstitial", true)) {
            MyLog.d( TAG, "allowOneAdayInterstitial disabled in preferences");
            return false; // Riconferma preferenze
        }
        // Defaults to 0, so when no timestamp was ever stored the elapsed time is huge and the ad
        // is loaded; this method only reads the timestamp and never writes it.
        long lastView = options.getLong("ads_one_a_day_interstitial_ts", 0);
        long current = System.currentTimeMillis();
        // 23 * 60 * 60 * 1000 = 82,800,000 ms; with a view 20 hours ago the test fails and false
        // is returned, with one 24 hours ago the ad is loaded and true is returned.
        if ((current - lastView) > 23 * 60 * 60 * 1000) {
            loadOneADayInterstitialAd();
            return true;
        }
        return false;
    }

    /**
     * Adds one to today's article count, starting from 0 on a new day.
     */
    public void increaseArticleCounter() {
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(activity);
        int activeDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int lastDisplayDay = sp.getInt( AdsManager.prefDateLastInterstitialShown, -1);
        int readArticles = 0;
        // On a day change this first edit stores the day and a count of 0, and the edit below then
        // raises it to 1.
        if ( activeDay != lastDisplayDay) {
            sp.edit().putInt( AdsManager.prefDateLastInterstitialShown, activeDay).
                    putInt( AdsManager.prefNumArticleRead, readArticles).apply();
        } else {
            readArticles = sp.getInt( AdsManager.prefNumArticleRead, 0);
        }
        // The pre-increment stores the new value and also leaves it in readArticles for the log
        // line; with 4 stored, 5 is written.
        sp.edit().putInt( AdsManager.prefNumArticleRead, ++readArticles).apply();
        MyLog.d( TAG, "Increasing article counter to " + readArticles);
    }

    /**
     * True for models 1, 3 and 5; the model is read again only if the cached code is not positive.
     */
    public boolean isBannerEnabled() {
        if (adModel <= 0)
            readAdModel();
        return adModel == AD_MODEL_BANNERS
                || adModel == AD_MODEL_BANNERS_PLUS_INTERSTITIALS
                || adModel == AD_MODEL_BANNER_FIRST_PAGE_ONLY;
    }

    /**
     * Only the pure banner model can show banners with articles, and only when the
     * enableAdsWithArticles resource is true.
     */
    public boolean isBannerWithArticlesEnabled() {
        if (adModel <= 0)
            readAdModel();
        if (adModel != AD_MODEL_BANNERS)
            return false;
        return activity.getResources().getBoolean( R.bool.enableAdsWithArticles);
    }

    /**
     * True for models 2, 3 and 4, so the native model counts as interstitial-enabled here and in
     * checkOneADayInterstitial.
     */
    public boolean isInterstitialEnabled() {
        if (adModel <= 0)
            readAdModel();
        return adModel == AD_MODEL_INTERSTITIALS
                || adModel == AD_MODEL_BANNERS_PLUS_INTERSTITIALS
                || adModel == AD_MODEL_NATIVE_ADS;
    }

    /**
     * Needs both the native model and the enableNativeAds resource.
     */
    public boolean isNativeEnabled() {
        if (adModel <= 0)
            readAdModel();
        if (adModel != AD_MODEL_NATIVE_ADS)
            return false;
        return activity.getResources().getBoolean( R.bool.enableNativeAds);
    }

    /**
     * Chiamata per legger il settaggio dell'admodel dalle preferenze se è permesso
     */
    public void readAdModel() {
        // Replaces the cached model, so a preference change takes effect on the next call to this
        // method.
        adModel = getAdModel();
    }

    /**
     * return true if it is time to show an Interstitial ad
     */
    public boolean shouldShowInterstitial () {
        // For the pure interstitial model it starts loading and answers true on every call, with
        // no counter or daily limit checked. Otherwise it answers true only when Globals allows
        // interstitials and the next position is zero articles away; it does not advance the
        // counter, though the day-change reset inside articlesBeforeInterestitial can write
        // preferences.
        MyLog.d( TAG, "shouldShowInterstitial called");
        if ( adModel == AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            MyLog.d( TAG, "shouldShowInterstitial ad model interstitial -> true");
            return true; // AS pure interstitial, we do not check for other ads status
        }
        Globals gbl = Globals.getInstance();
        if ( !gbl.shouldShowInterstitials( activity) || gbl.adsConfigInterstitialAdsPosition == null)
            return false;
        return articlesBeforeInterestitial() == 0;
    }

    /**
     * Unlike shouldShowInterstitial it starts loading whenever interstitials are allowed, advances
     * the counter itself, and matches the count before the increment against the positions list.
     */
    public boolean shouldShowInterstitialOld () {
        Globals gbl = Globals.getInstance();
        MyLog.d( TAG, "shouldShowInterstitial called");
        if ( adModel == AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            MyLog.d( TAG, "shouldShowInterstitial ad model interstitial -> true");
            return true; // AS pure interstitial, we do not check for other ads status
        }
        if ( !gbl.shouldShowInterstitials( activity) || gbl.adsConfigInterstitialAdsPosition == null) {
             return false;
        } else {
            ensureInterstitialLoading();
            SharedPreferences sp = gbl.getSharedPrefs( activity);
            int activeDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int lastDisplayDay = sp.getInt( AdsManager.prefDateLastInterstitialShown, -1);
            int readArticles = 0;
            // if older shown before clear numArticleRead
            if ( activeDay != lastDisplayDay) {
                sp.edit().putInt( AdsManager.prefDateLastInterstitialShown, activeDay).
                        putInt( AdsManager.prefNumArticleRead, 0).apply();
            } else {
                readArticles = sp.getInt( AdsManager.prefNumArticleRead, 0);
            }
            // The check below uses the count before this increment; with positions [0, 5], the
            // first article of a day reads 0, stores 1 and returns true.
            sp.edit().putInt( AdsManager.prefNumArticleRead, readArticles + 1).apply();
            MyLog.d( TAG, "interstitial new code return " + gbl.adsConfigInterstitialAdsPosition.contains(readArticles) + " n. " + readArticles + " in <" + gbl.adsConfigInterstitialAdsPosition.toString() + ">");
            return gbl.adsConfigInterstitialAdsPosition.contains( readArticles);
        }
    }

    /**
     * Show interstitial if needed. false if no ad has been shown
     */
    public boolean showInterstitial() {
        // For the pure interstitial model it shows an ad on every call without checking readiness
        // or limits. Otherwise, with a non-empty positions list and interstitials allowed by
        // Globals, it shows only at a position, advancing the counter and using up one of Globals'
        // interstitials, and between positions it only advances the counter.
        MyLog.d( TAG, "showInterstitial called");
        if ( adModel == AD_MODEL_INTERSTITIALS) {
            ensureInterstitialLoading();
            showInterstitialImpl();
            MyLog.d( TAG, "shouldShowInterstitial ad model interstitial -> true");
            return true; // AS pure interstitial, we do not check for other ads status
        }
        Globals gbl = Globals.getInstance();
        SharedPreferences sp = gbl.getSharedPrefs(activity);
        if ( gbl.shouldShowInterstitials( activity, sp)
                && gbl.adsConfigInterstitialAdsPosition != null
                && !gbl.adsConfigInterstitialAdsPosition.isEmpty()) {
            int articlesBefore = articlesBeforeInterestitial( sp);
            if ( articlesBefore == 0) {
                // When the ad is not ready the counter is left unchanged, so the next call is
                // still at the same position and tries again once loading has finished.
                if ( isInterstitialReady()) {
                    MyLog.i_always(TAG, "Showing Interstitial ");
                    showInterstitialImpl();
                    increaseArticleCounter();
                    gbl.decrementInterstitials(activity);
                    return true;
                }
                else
                    ensureInterstitialLoading();
            } else {
                // Preloads one or two articles before a position; with positions [3] and 1 read,
                // this call stores 2 and starts loading, the next stores 3 and loads again, and
                // the one after that shows the ad. The sentinel 100 is above 2 and never preloads.
                increaseArticleCounter();
                if (articlesBefore <= 2) ensureInterstitialLoading();
            }

        }
        return false;
    }

    /**
     * A second call returns at once and keeps the views stored by the first. hasStarted is set
     * only after setupAds returns, so if setupAds throws, a later call runs the setup again.
     */
    public void startAds( Configuration newConfig, ViewFlipper newsAdContainerView,
                         ViewFlipper artAdContainerView, RelativeLayout np, RelativeLayout nl,
                         RelativeLayout ap, RelativeLayout al) {
        if (hasStarted)
            return;
        this.newsAdContainerView = newsAdContainerView;
        this.newsAdContainerViewPortrait = np;
        this.newsAdContainerViewLandscape = nl;
        this.articleAdContainerView = artAdContainerView;
        this.articleAdContainerViewPortrait = ap;
        this.articleAdContainerViewLandscape = al;
        setupAds(newConfig);
        hasStarted = true;
    }

    /**
     * Turns the model into three flags (interstitial, news banners, article banners), narrows them
     * with Globals' daily limits when ads config is present, then starts the interstitial load and
     * shows and loads the banner containers for the current orientation.
     */
    public void setupAds( Configuration newConfig) {
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(activity);
        boolean showInterstitial;
        boolean showNewsBanners;
        boolean showArticleBanners;
        // Checking if this build can show native ad models
        if (adModel == AD_MODEL_NATIVE_ADS && !activity.getResources().getBoolean( R.bool.enableNativeAds)) {
            // set model to default one (banner ?!)
            adModel = AD_MODEL_BANNERS;
            sp.edit().putString(PREFERENCE_KEY_ADMOB, "B").apply();
        }
        switch (adModel) {
            case AD_MODEL_INTERSTITIALS:
                MyLog.i_always(TAG, "AdModel: Interstitials");
                showInterstitial = true;
                showNewsBanners = false;
                showArticleBanners = false;
                break;
            case AD_MODEL_BANNERS:
                MyLog.i_always(TAG, "AdModel: Banners");
                showInterstitial = false;
                showNewsBanners = true;
                showArticleBanners = true;
                break;
            case AD_MODEL_BANNERS_PLUS_INTERSTITIALS:
                MyLog.i_always(TAG, "AdModel: Mix");
                showInterstitial = true;
                showNewsBanners = true;
                showArticleBanners = false;
                break;
            // The native model is set up like pure banners here: both banner containers, no
            // interstitial.
            case AD_MODEL_NATIVE_ADS:
                MyLog.i_always(TAG, "AdModel: Banners");
                showInterstitial = false;
                showNewsBanners = true;
                showArticleBanners = true;
                break;
            case AD_MODEL_BANNER_FIRST_PAGE_ONLY:
                MyLog.i_always(TAG, "AdModel: Banners first page");
                showInterstitial = false;
                showNewsBanners = true;
                showArticleBanners = false;
                break;
            // parseAdModel only returns codes 1 to 5, so this branch is reached only if adModel
            // holds some other value.
            default:
                MyLog.i_always( TAG, "AdModel: unknown " +adModel);
                showInterstitial = false;
                showNewsBanners = false;
                showArticleBanners = false;
        }
        // Check number of declared banners for today
        Globals gbl = Globals.getInstance();
        // If serverConfig not loaded it could be null...
        if ( gbl.hasAdsConfig()) {
            if (!gbl.shouldShowBanners(activity, sp)) {
                MyLog.d(TAG, "SetupAds: no more banners for today");
                showNewsBanners = false;
                showArticleBanners = false;
            }
            if (!gbl.shouldShowInterstitials(activity, sp)) {
                MyLog.d(TAG, "SetupAds: no more interstitials for today");
                showInterstitial = false;
            }
        }

        // The load starts only when getAvailableInterstitials returns -100 or a positive count;
        // zero or any other negative count skips it.
        if ( showInterstitial) {
            int remainingInterstitials = Globals.getInstance().getAvailableInterstitials(activity, sp);
            if ( remainingInterstitials == -100 || remainingInterstitials > 0)
                loadInterstitial();
        }

        if (showNewsBanners) {
            newsAdContainerView.setVisibility(View.VISIBLE);
            // TODO: check if building a new portrait/landscape layout we should reset ViewFlipper
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The flipper's child FLIPPER_PORTRAIT is the portrait layout and child
                // FLIPPER_LANDSCAPE the landscape one. The load calls get the matching orientation.
                newsAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                loadNewsAdView( newConfig, Configuration.ORIENTATION_PORTRAIT);
            } else {
                // If we need to switch to different layout, set displayedChild accordlgly
                // and let loadNewsAdView create it if needed.
                newsAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                loadNewsAdView( newConfig, Configuration.ORIENTATION_LANDSCAPE);
            }
        } else {
            newsAdContainerView.setVisibility(View.GONE);
        }

        if (showArticleBanners) {
            // Article banners are shown only for models 1 and 4, and only when the daily banner
            // limit allows them.
            articleAdContainerView.setVisibility(View.VISIBLE);
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                articleAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                loadArticleAdView( newConfig, Configuration.ORIENTATION_PORTRAIT);
            } else {
                // If we need to switch to different layout, set displayedChild accordlgly
                // and let loadArticleAdView create it if needed.
                articleAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                loadArticleAdView( newConfig, Configuration.ORIENTATION_LANDSCAPE);
            }
        } else {
            articleAdContainerView.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the model to banner flags like setupAds does, but calls the ensure methods, which load
     * a view only if needed, instead of the load methods. The stored containers must exist, so
     * startAds must have run first.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        boolean showNewsBanners;
        boolean showArticleBanners;

        // The interstitial-only model falls to the default branch
        // here, so both banner containers are hidden after a configuration change. Daily banner
        // limits are not checked again either.
        switch (adModel) {
            case AD_MODEL_BANNERS:
            case AD_MODEL_NATIVE_ADS:
                showNewsBanners = true;
                showArticleBanners = true;
                break;
            case AD_MODEL_BANNERS_PLUS_INTERSTITIALS:
            case AD_MODEL_BANNER_FIRST_PAGE_ONLY:
                showNewsBanners = true;
                showArticleBanners = false;
                break;
            default:
                showNewsBanners = false;
                showArticleBanners = false;
        }

        // The displayed child is switched before the ensure call, so the matching layout is on
        // screen while its ad loads.
        if (showNewsBanners) {
            newsAdContainerView.setVisibility(View.VISIBLE);
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                newsAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                ensureNewsAdViewPortraitLoaded( newConfig);
            } else {
                // If we need to switch to different layout, set displayedChild accordlgly
                // and let the ensure call create it if needed.
                newsAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                ensureNewsAdViewLandscapeLoaded( newConfig);
            }
        } else {
            newsAdContainerView.setVisibility(View.GONE);
        }

        if (showArticleBanners) {
            articleAdContainerView.setVisibility(View.VISIBLE);
            if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                articleAdContainerView.setDisplayedChild(FLIPPER_PORTRAIT);
                ensureArticleAdViewPortraitLoaded( newConfig);
            } else {
                articleAdContainerView.setDisplayedChild(FLIPPER_LANDSCAPE);
                ensureArticleAdViewLandscapeLoaded(newConfig);
            }
        } else {
            articleAdContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the news ad only for the orientation now in use and marks the other orientation
     * stale, so both layouts are never reloaded at once; article ads and their flags are not
     * touched here.
     */
    public void reloadNewsAd( Configuration config) {
        if ( config.orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            MyLog.d_always(TAG, "ReloadNewsAd Portrait");
            reloadNewsAdPortrait( config);
            newsAdLandscapeNeedsReloading = true;
        } else {
            MyLog.d_always(TAG, "ReloadNewsAd Landscape");
            reloadNewsAdLandscape( config);
            newsAdPortraitNeedsReloading = true;
        }
    }
}
