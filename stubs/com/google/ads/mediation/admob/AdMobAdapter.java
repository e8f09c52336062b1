// Stands in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not served by
// any registry): only its class is used, as the key of the AdMob network extras of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
