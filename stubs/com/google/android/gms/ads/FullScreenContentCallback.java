// Stands in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK, not
// served by any registry): callbacks of a shown full-screen ad; all do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
