// Stands in for androidx.webkit.WebSettingsCompat (androidx.webkit; the served 1.4.0 lacks
// setAlgorithmicDarkeningAllowed): hands on to the framework WebSettings by API level,
// algorithmic darkening on API 33+, force dark on API 29-32.
package androidx.webkit;

import android.os.Build;
import android.webkit.WebSettings;

public class WebSettingsCompat {
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }

    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            settings.setForceDark(forceDarkMode);
        }
    }
}
