// Stands in for the app's Taboola native-ad glue (the Taboola SDK is not served by any registry):
// Taboola is absent from this build, so isEnabled() answers false, createAd makes no ad and the
// rest does nothing.
package it.lannorio;

import android.content.Context;
import android.widget.LinearLayout;

import it.lannorio.Ads.NativeAds;
import it.lannorio.newsengine.LannorioRssReaderActivity;

public class PnutsTaboola {
    public static boolean isEnabled() {
        return false;
    }

    public static void initAds(LannorioRssReaderActivity activity, boolean personalized) {
    }

    public static Object createAd(Context context, LinearLayout layout, NativeAds.AdCoordinates coordinates) {
        return null;
    }

    public static void fetchContent(Context context, LinearLayout layout, NativeAds.AdCoordinates coordinates) {
    }

    public static void adToView(Context context, LinearLayout layout, NativeAds.AdCoordinates coordinates) {
    }
}
