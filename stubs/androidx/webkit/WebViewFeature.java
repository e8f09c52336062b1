// Stands in for androidx.webkit.WebViewFeature (androidx.webkit; the served 1.4.0 lacks
// ALGORITHMIC_DARKENING): a feature is supported when the framework WebSettings has it.
package androidx.webkit;

import android.os.Build;

public class WebViewFeature {
    public static boolean isFeatureSupported(String feature) {
        switch (feature) {
            case "ALGORITHMIC_DARKENING":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            case "FORCE_DARK":
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            default:
                return false;
        }
    }
}
