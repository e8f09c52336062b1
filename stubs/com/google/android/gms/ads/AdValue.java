// Stands in for com.google.android.gms.ads.AdValue (Google Mobile Ads SDK, not served by any
// registry): the value of a paid event. This stand-in serves no ads, so it never reports one.
package com.google.android.gms.ads;

public abstract class AdValue {
    public abstract int getPrecisionType();

    public abstract String getCurrencyCode();

    public abstract long getValueMicros();
}
