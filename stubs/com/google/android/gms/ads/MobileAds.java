// Stands in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served by any
// registry): initialisation completes at once; the volume settings have nothing to act on.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setAppVolume(float volume) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
