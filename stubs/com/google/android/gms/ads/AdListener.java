// Stands in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served by any
// registry): the callbacks of banner and native-ad loads; all do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
