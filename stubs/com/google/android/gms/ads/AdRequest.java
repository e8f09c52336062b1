// Stands in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served by any
// registry): a request that nothing serves, so its network extras go nowhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
