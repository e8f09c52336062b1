/*
 * Reacts to the consent form being closed. After an error it schedules a fresh consent check 100
 * ms later. Otherwise it reads the resulting consent state, starts ads at the matching level
 * (personalized or not), and reports the outcome to Firebase Analytics as a consent map. The
 * activity, globals and ConsentInformation it needs all come from the parent ConsentInfoListener
 * that created it.
 */
package it.lannorio.newsengine;

import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.lannorio.Ads.AdsManager;
import it.lannorio.utils.ConsentManagement;
import it.lannorio.utils.MyLog;

import java.util.EnumMap;
import java.util.Map;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class ConsentFormListener implements ConsentForm.OnConsentFormDismissedListener {
    final ConsentInfoListener parent;

    public ConsentFormListener(ConsentInfoListener parent){
        this.parent = parent;
    }

    @Override
    public void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            MyLog.w("LannoRioReader", String.format("checkConsent onConsentFormDismissed %s: %s",
                    formError.getErrorCode(), formError.getMessage()));

            // wait 100 ms and recheck
            Handler h = new Handler();
            // The no-argument Handler posts to the current thread's looper. The runnable calls the
            // activity's checkConsent again, restarting the whole consent request.
            h.postDelayed(new RetryConsentRunnable(this), 100);
        }
        else {
            // The activity keeps waiting for consent exactly while UMP still forbids ad requests.
            parent.activity.waitingConsent = !parent.consentInformation.canRequestAds();

            MyLog.d("Consent ", "status: " + parent.consentInformation.getConsentStatus());
            MyLog.d("Consent ", "can request ads: " + parent.consentInformation.canRequestAds());
            MyLog.d("ConsentM", " non pers ads: " + ConsentManagement.canShowAds(parent.activity));
            MyLog.d("ConsentM", " Pers ads: " + ConsentManagement.canShowPersonalizedAds(parent.activity));
            boolean show_personalized_ads =
                    ConsentManagement.canShowPersonalizedAds(parent.activity);
            // Starts empty, and each branch below adds only the consent types it decides.
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentRes = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

            // Enable analytics always on no matter what consent was done
            consentRes.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

            // if we can request ads enable those ads
            if (parent.consentInformation.canRequestAds()) {
                // If we can request ads storage is granted
                consentRes.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

                //Be sure to initialize the ad provider if needed
                LannorioRssReaderActivity.initAds(
                        parent.activity);// inizialize Ads

                // If we can request personalized Ads then ads with data mining
                if (show_personalized_ads) {
                    consentRes.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
                    consentRes.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
                    // With a running ads config, ads are restarted only when the current
                    // AdsManager is missing or running at a different consent level. This avoids
                    // restarting ads that already match. With no config, personalized ads are
                    // started unconditionally.
                    if (parent.globals.runningAdsConfig != null)
                    {
                        AdsManager mAdMgr = parent.activity.mAdsImpl;
                        if (mAdMgr!=null && mAdMgr.getConsentLevel()==AdsManager.ADS_PERSONALIZED) {
                            MyLog.d("Ads GDPR", "Consent received but compatible ads already started, ignoring");
                        } else {
                            parent.activity.startPersonlizedAds();
                        }
                    } else {
                        parent.activity.startPersonlizedAds();
                    }
                } else {
                    // no consent for data mining add ads only
                    consentRes.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
                    consentRes.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
                    // Same restart rule as the personalized branch, but matched against
                    // ADS_NON_PERSONALIZED.
                    if (parent.globals.runningAdsConfig != null)
                    {
                        AdsManager mAdMgr = parent.activity.mAdsImpl;
                        if (mAdMgr!=null && mAdMgr.getConsentLevel()==AdsManager.ADS_NON_PERSONALIZED) {
                            MyLog.d("Ads GDPR", "Consent received but compatible ads already started, ignoring");
                        } else {
                            parent.activity.startNonPersonlizedAds();
                        }
                    } else {
                        parent.activity.startNonPersonlizedAds();
                    }
                }
            }

            // When ads cannot be requested, the map holds only ANALYTICS_STORAGE granted, so this
            // call sets no ad consent types.
            FirebaseAnalytics.getInstance(parent.activity).setConsent(consentRes);
            MyLog.d("ConsentMap", "Consent Map: " + consentRes.toString());
        }
    }
}
