// Stands in for com.google.android.gms.ads.VideoOptions (Google Mobile Ads SDK, not served by any
// registry): video options of a native-ad request, which nothing serves.
package com.google.android.gms.ads;

public final class VideoOptions {
    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
