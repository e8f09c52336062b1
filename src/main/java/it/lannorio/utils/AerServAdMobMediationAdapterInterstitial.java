/*
 * Bridges AdMob interstitial custom events to AerServ. requestInterstitialAd builds a preloading,
 * debug-mode AerServ config for the given placement, adds the request's keywords and creates the
 * interstitial. showInterstitial and the pause, resume and destroy calls then act on that one
 * stored object. Every AerServ event goes to an AerserInterstitalForwarder, which reposts it to
 * the main thread and turns failure, preload ready, click and dismiss into the matching AdMob
 * listener calls.
 */
package it.lannorio.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Event for loading an interstitial ad from AerServ.
 */
public final class AerServAdMobMediationAdapterInterstitial implements CustomEventInterstitial {
    /**
     * Null until the first request; every other method checks it, so calls made before a request
     * do nothing.
     */
    AerServInterstitial aerServInterstitial;
    /**
     * Request an ad.
     *
     * @param context The context of the application.
     * @param customEventInterstitialListener Listener for response callbacks.
     * @param placementId The placementId defined for this event in the AdMob reporting dashboard.
     * @param mediationAdRequest Mediation request.
     * @param customEventExtras Optional Extras.
     */
    @Override
    public void requestInterstitialAd(final Context context,final CustomEventInterstitialListener customEventInterstitialListener,String placementId,MediationAdRequest mediationAdRequest,Bundle customEventExtras) {


        Log.i("1000741:",placementId);

        // Starts empty so the config always gets a list; AdMob's keywords are copied in only when
        // present.
        List keywords = new ArrayList();
        if(mediationAdRequest.getKeywords()!=null){
            keywords = new ArrayList(mediationAdRequest.getKeywords());
        }

        AerServConfig config = new AerServConfig(context, placementId)
                .setKeywords(keywords)

                .setEventListener(new AerserInterstitalForwarder(context,customEventInterstitialListener))
                .setPreload(true)
                .setDebug(true);
        // The ad is preloaded; AdMob is told it is loaded when AerServ reports PRELOAD_READY, and
        // showInterstitial then shows it.
        aerServInterstitial = new AerServInterstitial(config);
    }

    /**
     * Called to show the interstitials
     */
    public void showInterstitial() {

        //Display the ad
        if(aerServInterstitial!=null){
            aerServInterstitial.show();
        }
    }

    /**
     * Kills the interstitial but keeps the reference, since the field is not cleared here.
     */
    public void onDestroy() {
        if(aerServInterstitial != null) {
            aerServInterstitial.kill();
            Log.i("AD:","DESTROY:");
        }		}

    public void onPause() {
        if(aerServInterstitial!=null){
            aerServInterstitial.pause();
        }
    }

    public void onResume() {
        if(aerServInterstitial!=null){
            aerServInterstitial.play();
        }
    }


    /**
     * Forwards AerServ events to one AdMob listener; as an inner class it belongs to the adapter
     * instance that created it.
     */
    public class AerserInterstitalForwarder implements AerServEventListener{
        private CustomEventInterstitialListener customEventInterstitiallistener;
        private Context context;

        public AerserInterstitalForwarder(Context context,CustomEventInterstitialListener customEventInterstialListener) {
            this.context = context;
            customEventInterstitiallistener = customEventInterstialListener;
        }

        @Override
        public void onAerServEvent(final AerServEvent aerServEvent, List<Object> list) {

            // Each event is posted to the context's main looper, so the AdMob listener always runs
            // on the main thread whatever thread AerServ calls from.
            Handler uiHandler = new Handler(context.getMainLooper());
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    switch(aerServEvent) {
                        // Any AerServ failure is reported as an internal error; events not listed
                        // here, such as AD_LOADED, are dropped.
                        case AD_FAILED: customEventInterstitiallistener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR); break;
                        case PRELOAD_READY: customEventInterstitiallistener.onAdLoaded(); break;
                        // A click is reported to AdMob twice: once as a click and once as leaving
                        // the app.
                        case AD_CLICKED: customEventInterstitiallistener.onAdClicked(); customEventInterstitiallistener.onAdLeftApplication();  break;
                        case AD_DISMISSED: customEventInterstitiallistener.onAdClosed(); break;
                        default:break;
                    }
                }
            });
        }

    }
}
