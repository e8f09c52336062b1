// Stands in for com.google.android.gms.ads.ResponseInfo (Google Mobile Ads SDK, not served by any
// registry): the details of a served ad. This stand-in serves no ads, so none is ever made.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class ResponseInfo {
    public String getResponseId() {
        return null;
    }

    public String getMediationAdapterClassName() {
        return null;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return null;
    }

    public Bundle getResponseExtras() {
        return new Bundle();
    }
}
