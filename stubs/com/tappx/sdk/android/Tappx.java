// Stands in for com.tappx.sdk.android.Tappx (Tappx ad SDK, not served by any registry): hands out
// the privacy manager stand-in.
package com.tappx.sdk.android;

import android.content.Context;

public final class Tappx {
    private static final TappxPrivacyManager PRIVACY_MANAGER = new TappxPrivacyManager();

    public static TappxPrivacyManager getPrivacyManager(Context context) {
        return PRIVACY_MANAGER;
    }
}
