// Stands in for com.google.android.ump.ConsentForm (User Messaging Platform, not served by any
// registry): only its dismissal listener is used.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
