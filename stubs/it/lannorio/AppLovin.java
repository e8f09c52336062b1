// Stands in for the app's AppLovin glue (AppLovin SDK as an AdMob mediation network; the SDK is
// not served by any registry): AppLovin is absent from this build, so hasApplovin() answers false
// and the rest does nothing.
package it.lannorio;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class AppLovin {
    public static boolean hasApplovin() {
        return false;
    }

    public static void initAppLovin(Context context) {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }

    public static void addApplovinExtrasBundle(AdRequest.Builder builder) {
    }
}
