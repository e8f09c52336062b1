/*
 * Keeps a process-wide cache of loaded AdMob native ads, in both app-install and content formats,
 * in one list shared through the singleton from getNativeAds. prefetchAds starts loader requests
 * to refill the list toward five entries, at most two per call. Each loaded ad is appended by its
 * listener when it arrives. popNativeAd takes the oldest cached ad and always starts a refill.
 * setContext must be called before the first prefetch, because every loader is built with the
 * stored context.
 */
package it.lannorio.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAds {
    private Context context;
    private List<NativeAd> ads = new ArrayList<NativeAd>();
    private static int NATIVE_ADS_CACHE_SIZE = 5;
    private static int NATIVE_ADS_NUM_FETCH_AT_SAME_TIME = 2;
    private static NativeAds nativeAds;

    public void setContext(Context context){
        this.context = context;
    }

    public static NativeAds getNativeAds(){
        if(nativeAds==null){
            nativeAds = new NativeAds();
        }
        return nativeAds;
    }

    public void prefetchAds(){
        if(ads.size()<NATIVE_ADS_CACHE_SIZE){
            // Fetches the smaller of the free slots and two: with 4 cached it asks for 1, with 0
            // cached it asks for 2. Requests still loading are not counted, so repeated calls can
            // start more requests.
            int myAdsToFetch = NATIVE_ADS_CACHE_SIZE - ads.size() > NATIVE_ADS_NUM_FETCH_AT_SAME_TIME ?
                    NATIVE_ADS_NUM_FETCH_AT_SAME_TIME : NATIVE_ADS_CACHE_SIZE - ads.size();
            for(int idx = 0;idx<myAdsToFetch;idx++){
                AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-3940256099942544/3986624511")
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                            ads.add(ad);
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd ad) {
                            ads.add(ad);
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Failed loads are ignored; the cache just stays short until the next
                        // prefetch.
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    public NativeAd popNativeAd() {
        NativeAd result = null;
        // Returns null when the cache is empty; the refill started here can only help a later
        // call, because the loads finish asynchronously.
        if(ads.size()<=0){
            prefetchAds();
        } else {
            result = ads.remove(0);
            prefetchAds();
        }
        return result;
    }
}
