// Stands in for com.google.android.gms.ads.AdapterResponseInfo (Google Mobile Ads SDK, not served
// by any registry): the ad source of a served ad. This stand-in serves no ads, so none is made.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    public String getAdSourceName() {
        return null;
    }

    public String getAdSourceId() {
        return null;
    }

    public String getAdSourceInstanceName() {
        return null;
    }

    public String getAdSourceInstanceId() {
        return null;
    }
}
