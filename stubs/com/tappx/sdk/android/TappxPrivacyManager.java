// Stands in for com.tappx.sdk.android.TappxPrivacyManager (Tappx ad SDK, not served by any
// registry): no Tappx ads are served here, so the consent calls have nothing to pass on to.
package com.tappx.sdk.android;

public class TappxPrivacyManager {
    public void grantPersonalInfoConsent() {
    }

    public void denyPersonalInfoConsent() {
    }

    public void setGDPRConsent(String consent) {
    }
}
