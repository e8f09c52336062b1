/*
 * Success callback of a consent info update. It carries the activity, globals and
 * ConsentInformation that ConsentFormListener later reads through its parent field, and on success
 * asks UMP to load the form and show it only if required.
 */
package it.lannorio.newsengine;

import it.lannorio.globals.Globals;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

class ConsentInfoListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    final LannorioRssReaderActivity activity;
    final Globals globals;
    final ConsentInformation consentInformation;

    public ConsentInfoListener(LannorioRssReaderActivity activity,
                               Globals globals,
                               ConsentInformation consentInformation)
    {
        this.activity = activity;
        this.globals = globals;
        this.consentInformation = consentInformation;
    }

    /**
     * The new ConsentFormListener is invoked when the form is dismissed, or when no form was
     * needed.
     */
    @Override
    public void onConsentInfoUpdateSuccess() {
        // Consent information updated
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                new ConsentFormListener(this));
    }

}
