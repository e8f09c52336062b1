/*
 * Serves both AdMob banner and interstitial custom events from one ad SDK, sending every request
 * to the same fixed request URL with the server parameter as the SDK's identifier. A banner
 * request builds an AdView sized to AdMob's AdSize, and an interstitial request builds an
 * AdManager. Each keeps its AdMob listener in a field and maps the SDK's AdListener callbacks onto
 * it. Every callback checks its listener for null, so once onDestroy clears the listeners, late
 * SDK events are ignored. Pause and resume act only on the banner view.
 */
package it.lannorio.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ai.adsdk.sdk.Ad;
import com.ai.adsdk.sdk.AdListener;
import com.ai.adsdk.sdk.AdManager;
import com.ai.adsdk.sdk.banner.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public final class LannoRioAdsAdapter implements CustomEventBanner,CustomEventInterstitial {
    private final static String REQUEST_URL = "http://ads-server.example/md.request.php";
    /**
     * Set by each request; the callbacks read the field at call time, so after a second request
     * the earlier view's events also reach the new listener.
     */
    private CustomEventBannerListener bannerListener;
    private CustomEventInterstitialListener interstitialListener;
    private static final String TAG = "Lannorio Mads Adp";
    private AdView adView;
    private AdManager mAdManager;

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize
            adSize, MediationAdRequest mediationAdRequest, Bundle extras) {
        bannerListener = listener;
        Log.d(TAG,"request banner "+serverParameter);
        if( extras != null ){
            adView = new AdView(context, REQUEST_URL, serverParameter, true, true);
        } else {
            adView = new AdView(context, REQUEST_URL, serverParameter, true, true);
        }
        // AdMob's AdSize dimensions are passed straight through as the ad space size.
        adView.setAdspaceHeight(adSize.getHeight());
        adView.setAdspaceWidth(adSize.getWidth());
        adView.setAdListener(new AdListener() {
            @Override
            public void noAdFound() {
                if(bannerListener!=null)bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                Log.d(TAG,"noAdFound");
            }

            @Override
            public void adShown(Ad ad, boolean b) {
                if(bannerListener!=null)bannerListener.onAdOpened();
                Log.d(TAG,"adShown");
            }

            @Override
            public void adLoadSucceeded(Ad ad) {
                // The AdView itself is handed to AdMob as the banner to display.
                if(bannerListener!=null)bannerListener.onAdLoaded(adView);
                Log.d(TAG,"adLoadSucceeded "+ad.toString());
            }

            @Override
            public void adClosed(Ad ad, boolean b) {
                if(bannerListener!=null)bannerListener.onAdClosed();
                Log.d(TAG,"adClosed");
            }

            @Override
            public void adClicked() {
                // A click is reported to AdMob as an opened ad, the same call adShown makes.
                if(bannerListener!=null)bannerListener.onAdOpened();
                Log.d(TAG, "adClicked");
            }
        });
        // The next ad is requested and the view is then paused at once; onResume later resumes it.
        adView.loadNextAd();
        adView.pause();
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle extras) {
        interstitialListener = listener;
        if( extras != null ){
            mAdManager = new AdManager(context, REQUEST_URL, serverParameter, true);
        } else {
            mAdManager = new AdManager(context, REQUEST_URL, serverParameter, true);
        }
        // Interstitials from this SDK are limited to non-video ads.
        mAdManager.setVideoAdsEnabled(false);
        mAdManager.setListener(new AdListener(){
            @Override
            public void noAdFound(){
                if(interstitialListener!=null)interstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void adShown(Ad ad, boolean fullUi) {
                if(interstitialListener!=null)interstitialListener.onAdOpened();
            }

            @Override
            public void adLoadSucceeded(Ad ad) {
                if(interstitialListener!=null)interstitialListener.onAdLoaded();
            }

            @Override
            public void adClosed(Ad ad, boolean completed) {
                if(interstitialListener!=null)interstitialListener.onAdClosed();
            }

            @Override
            public void adClicked() {
                if(interstitialListener!=null)interstitialListener.onAdClicked();
            }
        });
        // Only loads the ad; it is displayed later, when showInterstitial calls showAd.
        mAdManager.requestAd();
    }

    @Override
    public void showInterstitial() {
        if(mAdManager!=null){
            mAdManager.showAd();
        }
    }

    /**
     * Releases both SDK objects and nulls them, so a repeated call skips them and later pause,
     * resume or show calls do nothing.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.release();
            adView = null;
        }

        if (mAdManager != null) {
            mAdManager.release();
            mAdManager = null;
        }

        bannerListener = null;
        interstitialListener = null;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
