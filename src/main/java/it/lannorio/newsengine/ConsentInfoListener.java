package it.lannorio.newsengine;

import it.lannorio.globals.Globals;

import unnamed.cf2;
import unnamed.er;

/**
 * Holds the activity, globals and consent info for the form listener and retry to use.
 */
class ConsentInfoListener implements er.b {
    final LannorioRssReaderActivity activity;
    final Globals globals;
    final er consentInformation;

    public ConsentInfoListener(LannorioRssReaderActivity activity,
                               Globals globals,
                               er consentInformation)
    {
        this.activity = activity;
        this.globals = globals;
        this.consentInformation = consentInformation;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        // Consent information updated
        cf2.b(activity,
                new ConsentFormListener(this));
    }

}
