// Stands in for com.google.android.gms.ads.nativead.NativeAdView (Google Mobile Ads SDK, not
// served by any registry): a plain FrameLayout; with no ad ever served, the asset views are not wired to anything.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setMediaView(MediaView view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setAdvertiserView(View view) {
    }

    public void setStoreView(View view) {
    }

    public void setStarRatingView(View view) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
