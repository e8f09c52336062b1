/*
 * Places native ads into feed rows, with each row slot keyed by a feed index and a position in
 * that feed, using either AdMob native ads or Taboola widgets. Two queues pair AdMob ads with
 * slots: slots that asked before an ad arrived wait in admobviews, and ads that arrived before a
 * slot asked wait in admobads. Each match is recorded in coordinates, so a row that is bound again
 * gets the same ad back. Until initAds finishes, showNativeAd only queues requests; initAds then
 * builds the AdLoader, replays the queued Taboola slots and starts the first AdMob load. Loads go
 * through loadAd, which spaces requests with a random gap saved in shared preferences, and a
 * delivered ad that leaves no spare ad behind triggers another load.
 */
package it.lannorio.Ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import it.lannorio.AdsAdMob;
import it.lannorio.MobileServices;
import it.lannorio.PnutsTaboola;
import it.lannorio.globals.Globals;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAds {
    /**
     * Delay in milliseconds before a slot's AdMob load runs, and before a new Taboola widget
     * fetches its content.
     */
    private static final long INITIAL_DELAY = 25;
    private static final long MAX_DELAY = 5000;
    private static final long INITIAL_DELAY_INCREMENT = 500;
    public static final String TAG = "NativeAds";
    /**
     * The earliest time for the next AdMob load is kept in these private preferences under
     * KEY_NEXT_LOAD_TIME, so the spacing between loads also holds across process restarts.
     */
    private static final String PREFS_NAME = "ALPrefs";
    private static final String KEY_DELAY = "loadDelay";
    private static final String KEY_NEXT_LOAD_TIME = "nextLoadTime";


    /**
     * Built by loadNativeAds for one ad unit and reused by every loadAd call; building it again
     * replaces the unit for later loads.
     */
    private AdLoader adLoader;
    private AdsManager mAdsImpl;
    private ThemeVariables mThemeVariables;
    private LannorioRssReaderActivity pnActivity;
    /**
     * Set by initAds; while it is false, showNativeAd only queues slots and loadAd does nothing.
     */
    private boolean initDone = false;
    /**
     * Posts the delayed and retried loads from loadAd on the looper of the thread that first
     * called getInstance.
     */
    public Handler nativeAdHandler;

    private static NativeAds ourInstance;

    /**
     * The singleton and its Handler are created once, on the looper of the first calling thread.
     */
    public static NativeAds getInstance(Context context) {
        if(ourInstance == null) {
            ourInstance = new NativeAds();
            ourInstance.nativeAdHandler = new Handler();
        }
        return ourInstance;
    }

    /**
     * A slot that already has an ad: idx and position identify the row, and ad holds either an
     * AdMob NativeAd or the object returned by PnutsTaboola.createAd. Within this class, loaded is
     * set to true only in addAd.
     */
    public static class AdCoordinates {
        public int idx;
        public int position;
        public Object ad;
        public boolean loaded;
    }

    /**
     * Every slot that has been given an ad, searched linearly by showNativeAd so that a rebound
     * row shows the same ad instead of consuming a new one; this class never removes entries.
     */
    ArrayList<AdCoordinates> coordinates = new ArrayList<>();

    /**
     * A slot still waiting for an AdMob ad; its layout is replaced when the same slot is shown
     * again before the ad arrives, so the ad lands in the row's current view.
     */
    public static class ViewCoordinates {
        int idx;
        int position;
        LinearLayout layout;
    }

    /**
     * Slots waiting for an ad, served first-in first-out by addAd.
     */
    ConcurrentLinkedQueue<ViewCoordinates> admobviews = new ConcurrentLinkedQueue<>();
    /**
     * Loaded AdMob ads with no slot yet; showNativeAd takes from here before it queues a slot.
     */
    ConcurrentLinkedQueue<Object> admobads = new ConcurrentLinkedQueue<>();


    /**
     * Picks the renderer by the ad's type: an AdMob NativeAd is drawn here and anything else goes
     * to Taboola. When Taboola is disabled, a non-AdMob ad is not drawn at all.
     */
    public void adToView(Context context, LinearLayout layout, AdCoordinates coords) {
        if(coords.ad instanceof NativeAd) {
            admobAdToView(context, layout, coords);
        } else if(PnutsTaboola.isEnabled()) {
            PnutsTaboola.adToView(context, layout, coords);
        }
    }


    public void addAd(Context context, NativeAd ad) {
        // The oldest waiting slot gets the ad at once and the pairing is recorded; when no slot is
        // waiting, the ad is kept for the next showNativeAd.
        ViewCoordinates coords = admobviews.poll();
        if(coords == null) {
            admobads.add(ad);
        } else {
            AdCoordinates pos = new AdCoordinates();
            pos.idx = coords.idx;
            pos.position = coords.position;
            pos.ad = ad;
            pos.loaded = true;
            coordinates.add(pos);
            adToView(context, coords.layout, pos);
        }
        // Keeps one spare ad in stock: once the spare queue is empty another load starts, though
        // loadAd may still postpone it.
        if(admobads.size() < 1) {
            loadAd(context);
        }
        return;
    }

    /**
     * Taboola slots requested before initAds ran; initAds replays and then clears them.
     */
    private final ConcurrentLinkedQueue<TaboolaToLoad> taboolastoload = new ConcurrentLinkedQueue<>();
    /**
     * Fills the ad's assets into the NativeAdView inside the row's card and registers each filled
     * view with it. The row and card are shown first, and the method stops there when the card
     * holds no native ad view.
     */
    public void admobAdToView(Context context, LinearLayout feedView, AdCoordinates coords) {
            NativeAd ad = (NativeAd) coords.ad;
            feedView.setVisibility(View.VISIBLE);
            CardView cardView = (CardView) feedView.findViewById(R.id.card_view_ads);
            cardView.setVisibility(View.VISIBLE);
            NativeAdView adView = cardView.findViewById(R.id.native_ad_view);
            if(adView == null) {
                return;
            }
            // The headline view is used without a null check, so the layout must contain it; the
            // body, media, call-to-action and secondary views are each skipped when missing.
            TextView tv = adView.findViewById(R.id.ad_headline);
            tv.setText(ad.getHeadline());
            adView.setHeadlineView(tv);

            tv = adView.findViewById(R.id.ad_body);
            if(tv != null) {
                tv.setText(ad.getBody());
                tv.setVisibility(View.VISIBLE);
                adView.setBodyView(tv);
            }
            MediaView iv = adView.findViewById(R.id.ad_media);
            if(iv != null) {
                iv.setVisibility(View.VISIBLE);
                adView.setMediaView(iv);
            }
            // Media is attached only when the ad has media content and the layout has a media
            // view; FIT_XY stretches the media to fill the view.
            MediaContent mediaContent = ad.getMediaContent();
            if(mediaContent != null && iv != null) {
                iv.setMediaContent(mediaContent);
                iv.setImageScaleType(ImageView.ScaleType.FIT_XY);
                iv.setVisibility(View.VISIBLE);

                MyLog.d_always("NativeAds", "Native Ad loaded, aspect ratio: " + mediaContent.getAspectRatio());

                // Image views later added as children of the MediaView get adjustViewBounds, so
                // they size to the image's proportions.
                iv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        if (child instanceof ImageView) {
                            ((ImageView) child).setAdjustViewBounds(true);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {

                    }
                });
            }

            // A null call to action leaves the button untouched and unregistered.
            String call2action = ad.getCallToAction();
            if(call2action != null) {
                Button btn = (Button)adView.findViewById(R.id.itemCallToAction);
                if(btn != null) {
                    btn.setText(call2action);
                    adView.setCallToActionView(btn);
                }
            }

            // One text view serves as either the advertiser view or the store view. The advertiser
            // wins when it is non-empty, the store is only a fallback, and when both are empty the
            // text is blank.
            String advertiser = ad.getAdvertiser();
            String store = ad.getStore();
            TextView adtextView = (TextView) adView.findViewById(R.id.secondaryView);
            if(adtextView != null) {
                String secondaryText = "";
                if(!TextUtils.isEmpty(advertiser)){
                    adView.setAdvertiserView(adtextView);
                    secondaryText = advertiser;
                } else if (!TextUtils.isEmpty(store))  {
                    adView.setStoreView(adtextView);
                    secondaryText = store;
                }
                Double starRating = ad.getStarRating();
                RatingBar bar = (RatingBar)adView.findViewById(R.id.rating_bar);
                // A positive star rating replaces the secondary text with the rating bar. For
                // example, a rating of 4.5 hides the text and shows 4.5 stars, while a null or 0
                // rating shows the text and hides the bar.
                if(bar != null && starRating != null && starRating > 0) {
                    adtextView.setVisibility(View.GONE);
                    bar.setVisibility(View.VISIBLE);
                    bar.setRating(starRating.floatValue());
                    adView.setStarRatingView(bar);
                } else {
                    adtextView.setText(secondaryText);
                    adtextView.setVisibility(View.VISIBLE);
                    if(bar != null) {
                        bar.setVisibility(View.GONE);
                    }
                }
            }
            // Called after every asset view has been registered, so the native ad view knows which
            // view holds which asset.
            adView.setNativeAd(ad);
    }

    /**
     * ADS_PERSONALIZED selects the personalised ad unit; any other value uses the non-personalised
     * one. The unit is fixed when the AdLoader is built, so a consent change needs loadNativeAds
     * to run again.
     */
    public String determineNativeAdsAdUnitID(LannorioRssReaderActivity mActivity) {
        String preferredAdUnitId;
        if (mAdsImpl.consentLevel == AdsManager.ADS_PERSONALIZED) {
            preferredAdUnitId = mActivity.getString(R.string.AdMobNativeAdsPersID);
        } else {
            preferredAdUnitId = mActivity.getString(R.string.AdMobNativeAdsNonPersID);
        }
        return preferredAdUnitId;
    }

    /**
     * Order matters. The AdLoader must be built and initDone set before the queued Taboola slots
     * are replayed and the first AdMob load starts, because loadAd does nothing while initDone is
     * false. Taboola uses personalised mode only at ADS_PERSONALIZED.
     */
    public void initAds(LannorioRssReaderActivity activity, AdsManager mAdsManager) {
        mAdsImpl = mAdsManager;
        boolean showTaboola = false;
        pnActivity = activity;
        mThemeVariables = new ThemeVariables(activity);
        Globals globals = Globals.getInstance();
        if(globals.shouldShowTaboolas(activity)) {
            if(PnutsTaboola.isEnabled()) {
                showTaboola = true;
            }
        }

        boolean showNatives;
        showNatives = globals.shouldShowNatives(activity);

        if(showTaboola) {
            PnutsTaboola.initAds(activity, mAdsManager.consentLevel == AdsManager.ADS_PERSONALIZED);
        }

        if(showNatives) {
            loadNativeAds(activity, mAdsManager, false);
        }

        initDone = true;

        if(showTaboola) {
            for (TaboolaToLoad tbw : taboolastoload) {
                loadTaboolaAd(tbw.context, tbw.idx, tbw.position, tbw.layout);
            }
            taboolastoload.clear();
        }

        if(showNatives) {
            loadAd(activity);
        }
    }
    /**
     * Passing no request makes loadAd build a default one from the AdMob manager, but only while
     * natives are allowed.
     */
    public void loadAd(Context context) {
       loadAd(context,null);
    }


    /**
     * Builds the AdLoader for the ad unit chosen by consent and starts a load at once only when
     * shouldLoadAd is true. Each delivered ad gets a paid-event reporter and goes to addAd. Clicks
     * and impressions are logged as analytics events carrying the unit, the personalisation flag,
     * the source and the ad config name.
     */
    public void loadNativeAds(LannorioRssReaderActivity mActivity, AdsManager mAdsManager, boolean shouldLoadAd) {
        final String adUnit = determineNativeAdsAdUnitID(mActivity);
        adLoader = new AdLoader.Builder(mActivity, adUnit)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    // OnNativeAdLoadedListener implementation.
                    @Override
                    public void onNativeAdLoaded(final NativeAd mNativeAd) {
                        // Revenue from this ad is reported to both MobileServices methods,
                        // together with the ad unit it was loaded from.
                        mNativeAd.setOnPaidEventListener(new OnPaidEventListener() {
                            @Override
                            public void onPaidEvent(AdValue adValue) {
                                MobileServices.AppsFlyerGotNativeAd(mNativeAd, adUnit, adValue);
                                MobileServices.GotNativeAd(mActivity, mNativeAd, adUnit, adValue);
                            }
                        });

                        // addAd may start the next load, so ads keep flowing for as long as slots
                        // keep consuming them.
                        addAd(mActivity, mNativeAd);
                        ResponseInfo responseInfo = mNativeAd.getResponseInfo();
                        if (responseInfo != null) {
                            MyLog.d_always(TAG, "Admob onNativeAdLoaded " + responseInfo.getResponseId() + " " + responseInfo.getMediationAdapterClassName());
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    // Failed loads are not retried here; a new load starts only when a later
                    // showNativeAd or addAd finds the spare queue empty.
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                    }

                    @Override
                    public void onAdClicked() {
                        // Called when the user clicks on the ad.
                        super.onAdClicked();
                        MyLog.d_always(TAG, "Admob onNativeAdClicked");

                        // If building or sending the event throws a JSON or null-pointer
                        // exception, the exception is printed and the event is not sent.
                        JSONObject eventParam = new JSONObject();
                        try {
                            eventParam.put("ad_id", adUnit);
                            if(mActivity instanceof LannorioRssReaderActivity) {
                                eventParam.put("pers", mActivity.adStatus == AdsManager.ADS_PERSONALIZED);
                            }
                            eventParam.put("source", "AdMob");
                            eventParam.put("ad_config", Globals.getInstance().adsConfigName);

                            MobileServices.logEvent(mActivity, "ad:sponsored_content:clicked", eventParam);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        super.onAdImpression();

                        JSONObject eventParam = new JSONObject();
                        try {
                            eventParam.put("ad_id", adUnit);
                            if (mActivity instanceof LannorioRssReaderActivity) {
                                eventParam.put("pers", mActivity.adStatus == AdsManager.ADS_PERSONALIZED);
                            }
                            eventParam.put("source", "AdMob");
                            eventParam.put("ad_config", Globals.getInstance().adsConfigName);
                            MobileServices.logEvent(mActivity, "ad:sponsored_content:shown", eventParam);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs only for impressions the SDK records, not when a view is bound, and
                        // it runs after the event whether or not logging failed.
                        Globals.getInstance().decrementNatives(mActivity);
                    }

                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .setAdChoicesPlacement(0)
                        .setRequestMultipleImages(false)
                        .setMediaAspectRatio(mThemeVariables.nativeAdImageAspectRatio)
                        .setVideoOptions(new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build())
                        .build())
                .build();

        // initAds passes false here and starts its own load after setting initDone, because loadAd
        // ignores calls made before that.
        if(shouldLoadAd) {
            loadAd(mActivity);
        }
    }

    /**
     * Creates a Taboola ad for the slot, records it and draws it at once, then fetches its content
     * after INITIAL_DELAY.
     */
    public void loadTaboolaAd(final Context context, int idx, int position, LinearLayout ad_layout) {
        AdCoordinates pos = new AdCoordinates();
        pos.idx = idx;
        pos.position = position;
        pos.loaded = false;
        pos.ad = PnutsTaboola.createAd(context, ad_layout, pos);
        coordinates.add(pos);
        adToView(context, ad_layout, pos);
        // The Handler is created on the calling thread's looper, so this method must run on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PnutsTaboola.fetchContent(context, ad_layout, pos);
            }
        }, NativeAds.INITIAL_DELAY );
    }

    /**
     * After init, a slot that already has an ad gets it again, and a slot still waiting keeps its
     * place in the queue. Otherwise a Taboola ad is created, a spare AdMob ad is used, or the slot
     * joins the waiting queue. Before init the request is only queued and no load starts.
     */
    public void showNativeAd(Context context, int idx, int position, LinearLayout ad_layout, boolean useTaboola) {
        Globals globals = Globals.getInstance();
        if(initDone) {
            for(NativeAds.AdCoordinates pos: coordinates) {
                if(pos.idx == idx && pos.position == position) {
                  adToView(context, ad_layout, pos);
                  return;
                }
            }
            // The slot is already queued for the next AdMob ad, so it must not be queued again;
            // the ad goes to the view the row is bound to now.
            for(NativeAds.ViewCoordinates pos: admobviews) {
                if(pos.idx == idx && pos.position == position) {
                    pos.layout = ad_layout;
                    return;
                }
            }
            // Each path checks its own Globals gate; a slot that is refused gets nothing and is
            // not remembered, so a later call for it is decided again.
            if(useTaboola) {
                if(globals.shouldShowTaboolas(context)) {
                    loadTaboolaAd(context, idx, position, ad_layout);
                }
            } else {
                if(globals.shouldShowNatives(context)) {
                    // A spare ad is taken first, and its record keeps loaded false, unlike ads
                    // bound through addAd.
                    Object ad = admobads.poll();
                    if(ad == null) {
                        ViewCoordinates coords = new ViewCoordinates();
                        coords.idx = idx;
                        coords.position = position;
                        coords.layout = ad_layout;
                        admobviews.add(coords);
                    } else {
                        AdCoordinates pos = new NativeAds.AdCoordinates();
                        pos.idx = idx;
                        pos.position = position;
                        pos.ad = ad;
                        coordinates.add(pos);
                        adToView(context, ad_layout, pos);
                    }
                    // Example: if this slot just took the only spare ad, the queue is now empty
                    // and a load for this slot is scheduled; with two spares, one remains and no
                    // load starts.
                    if (admobads.size() < 1) {
                        loadAd(context, idx, position);
                    }
                }
            }
        } else {
            // Taboola slots are replayed by initAds, and AdMob slots wait in admobviews for the
            // first ad that initAds requests.
            if(useTaboola) {
                if(globals.shouldShowTaboolas(context)) {
                    TaboolaToLoad tbw = new TaboolaToLoad();
                    tbw.context = context;
                    tbw.idx = idx;
                    tbw.position = position;
                    tbw.layout = ad_layout;
                    taboolastoload.add(tbw);
                }
            } else {
                if(globals.shouldShowNatives(context)) {
                    ViewCoordinates coords = new ViewCoordinates();
                    coords.idx = idx;
                    coords.position = position;
                    coords.layout = ad_layout;
                    admobviews.add(coords);
                }
            }
        }
    }

    /**
     * Added to the random wait when a throttled load is retried, so a retry waits at least 10 ms.
     */
    private static final long MIN_RETRY_DELAY = 10;

    /**
     * Sends one AdLoader request unless the previous load was too recent, in which case it
     * reschedules itself on nativeAdHandler. Each call that gets past the time check draws a
     * random gap of 0 to 1499 ms and stores the current time plus that gap as the next allowed
     * load time.
     */
    public void loadAd(final Context mContext, final AdRequest adReq) {

        if(initDone) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();
            // The default of 0 means that when nothing is stored yet, the load goes ahead at once.
            long nextLoadTime = prefs.getLong(KEY_NEXT_LOAD_TIME, 0);

            MyLog.d("AdLoader", "Current Time: " + currentTime);
            MyLog.d("AdLoader", "Next Load Time from Prefs: " + nextLoadTime);

            Globals g = Globals.getInstance();

            // Generate a random value for delay
            Random random = new Random();
            // The same random value serves as the retry wait in the throttled case and as the gap
            // to the next load otherwise.
            long adDelay = random.nextInt(1500);

            // Example: a load at 10,000 ms that drew 800 stores 10,800. A call at 10,500 then
            // draws, say, 300 and retries after 310 ms, at 10,810, which is past the limit.
            // Retries repeat until the stored time has passed.
            if (currentTime < nextLoadTime) {
                // If not enough time has passed, post a delayed runnable
                nativeAdHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd(mContext, adReq);
                    }
                }, adDelay + MIN_RETRY_DELAY);
            } else {
                // Load the ad
                if (adReq != null) {
                    adLoader.loadAd(adReq);
                } else {
                    // With no request given, a default request is built only for an AdMob manager
                    // and only while Globals allows natives; otherwise nothing is requested.
                    if(mAdsImpl instanceof AdsAdMob) {
                        if(g.shouldShowNatives(mContext)) {
                            AdRequest adRequest = ((AdsAdMob) mAdsImpl).getAdRequestBuilder(
                                    true).build();
                            adLoader.loadAd(adRequest);
                        }
                    }
                }
                MyLog.d(TAG, "Loading Native ad at time " + currentTime);
                // Stored whether or not a request was built above, so any call that reaches this
                // branch pushes back the next one.
                prefs.edit().putLong(KEY_NEXT_LOAD_TIME, currentTime + adDelay).apply();
            }
        }
    }

    /**
     * Schedules a load for a slot after INITIAL_DELAY, choosing the argument for the request
     * builder by whether the slot's row can be found in the activity's feed data.
     */
    public void loadAd(final Context mContext, final int idx, final int position) {
        if(initDone) {

            nativeAdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Globals globals = Globals.getInstance();
                    if (mAdsImpl instanceof AdsAdMob) {
                        if (globals.shouldShowNatives(mContext)) {

                            AdRequest.Builder adReqB = null;

                            // feed holds the requested position: use the builder created with false
                            if (pnActivity != null && pnActivity.state != null && pnActivity.state.feeds != null && pnActivity.state.feeds.size() > idx) {
                                FeedInfo ff = pnActivity.state.feeds.get(idx);
                                // Example: with 3 feeds, idx 2 and a feed of 10 items, position 4
                                // uses the builder made with false, while position 0, position 11
                                // or idx 3 falls back to true.
                                if (ff != null && ff.feedData != null && ff.feedData.feed != null
                                        && ff.feedData.feed.size() >= position && position > 0) {
                                    adReqB = ((AdsAdMob) mAdsImpl).getAdRequestBuilder(
                                            false);
                                }
                            }
                            if (adReqB == null) {
                                adReqB = ((AdsAdMob) mAdsImpl).getAdRequestBuilder(
                                        true);
                            }

                            MyLog.d(TAG, "loading Native ad");

                            // Goes through the throttled loadAd, so the request can still be
                            // postponed after this delay.
                            loadAd(mContext, adReqB.build());
                        }
                    }
                }
            }, INITIAL_DELAY);

        }
    }

    /**
     * A Taboola slot request, held until initAds can load it.
     */
    public static class TaboolaToLoad {
        public Context context;
        public int idx;
        public int position;
        public LinearLayout layout;
    }
}
