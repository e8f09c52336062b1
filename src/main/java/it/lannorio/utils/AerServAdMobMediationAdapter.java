package it.lannorio.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * AdMob custom event that fills a banner slot from AerServ and forwards its events to AdMob.
 */
public class AerServAdMobMediationAdapter implements CustomEventBanner {
    private AerServBanner mBannerView;

    /**
     * Método de callback para admob para crear banner.
     *
     * @param context Context.
     * @param customEventBannerListener Listener para eventos banner de AdMob.
     * @param placement Identificador de eventos con valor modificable desde Admob Web.
     * @param adSize Tamaño del banner.
     * @param mediationAdRequest MediationAdRequest.
     * @param customEventExtras Extras.
     */
    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener customEventBannerListener, String placement, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        Log.d("LannoRio", "AerServer Banner "+placement);
        AerServConfig config = new AerServConfig(context, placement);

        // AerServ may report events off the main thread, so each event is posted to the main
        // looper before it reaches the AdMob listener.
        config.setPreload(true).setEventListener(new AerServEventListener() {
            private boolean loadedSent;

            public void onAerServEvent(AerServEvent aerServEvent, List<Object> list) {
                final AerServEvent event = aerServEvent;
                Runnable uiCode = new Runnable() {
                    public void run() {
                        switch(event) {
                            case AD_FAILED: //Ad Error
                                customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                                Log.d("LannoRio", "AerServer AD FAILED");
                                break;

                            // A finished preload and a normal load both count as loaded; AdMob is
                            // told only once for one request.
                            case PRELOAD_READY:
                            case AD_LOADED: //Ad is loaded and ready!
                                if (loadedSent) break;
                                loadedSent = true;
                                Log.d("LannoRio", "AerServe AD LOADED");
                                customEventBannerListener.onAdLoaded(mBannerView);
                                break;

                            case AD_CLICKED: //Ad was clicked
                                customEventBannerListener.onAdClicked();
                                Log.d("LannoRio", "AerServer AD CLICKED");
                                break;

                            default:
                                break;
                        }
                    }
                };
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(uiCode);
            }
        });
        // Keywords are copied only when AdMob supplies them; otherwise the config keeps its own
        // default.
        if(mediationAdRequest.getKeywords()!=null){
            config.setKeywords(new ArrayList(mediationAdRequest.getKeywords()));
        }
        // Check if banner still exists
        if (mBannerView == null) {
            mBannerView = new AerServBanner(context);
        }
        Log.d("LannoRio", "AerServ Banner autorefresh "+String.valueOf(config.getRefreshInterval()));
        mBannerView.configure(config).show();
    }

    /**
     * Lifecycle calls before the first request find no banner and do nothing.
     */
    public void onDestroy() {
        if (mBannerView != null) {
            mBannerView.kill();
        }
    }

    public void onPause() {
        if (mBannerView != null) {
            mBannerView.pause();
        }
    }

    public void onResume() {
        if (mBannerView != null) {
            mBannerView.play();
        }
    }
}
