// Stands in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served by any
// registry). This stand-in serves no ads: every load ends with code 3 (no fill), "No fill.".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
