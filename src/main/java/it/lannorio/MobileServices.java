/*
 * Wraps Firebase, Google Play services and ad-network calls behind one eagerly created singleton
 * and static helpers, so the rest of the app logs analytics, records crashes, reads Remote Config
 * and gets push tokens through one class. The main flow is Remote Config loading. initRemoteConfig
 * chains settings, defaults and fetchAndActivate callbacks and races them against a main-thread
 * timeout. It then hands the results to Globals and starts notification and blacklist work. Event
 * logging goes through AnalyticsLogEvent, which lazily fills the FirebaseAnalytics field of the
 * singleton. Native ad revenue is converted from micros into an analytics event, and consent
 * decisions go to analytics and the ad SDKs.
 */
package it.lannorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;
import com.tappx.sdk.android.Tappx;

import it.lannorio.Ads.AdsManager;
import it.lannorio.globals.Globals;
import it.lannorio.interfaces.GetTokenCallback;
import it.lannorio.newsengine.CrashWrapperApp;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.notifications.Notifications;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.Currency;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.ump.ConsentInformation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

/**
 * Holds the Firebase handles for the singleton; almost every other member is static and reaches
 * instance state through getInstance.
 */
public class MobileServices {
    public static final String TAG = "FCM";
    /**
     * Stays null until AnalyticsLogEvent or AnalyticsSetUserProperty first runs; those two fill it
     * from FirebaseAnalytics.getInstance.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set only by initRemoteConfig; until then fetchRemoteConfig does nothing because of its null
     * check.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same analytics and Remote Config fields.
     */
    private static final MobileServices ourInstance = new MobileServices();

    /**
     * Returned by the one-argument RemoteConfig_GetString when the parameter has no value from the
     * server.
     */
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    /**
     * Returned by the one-argument RemoteConfig_GetLong when the parameter has no value from the
     * server.
     */
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static boolean amplitude_enabled=true;

    // Analytics event and parameter names
    public static final String SHARE = "share";
    public static final String CONTENT_TYPE = "content_type";
    public static final String FAVORITE_SCREEN = "favorite_screen";
    public static final String HISTORY_SCREEN = "history_screen";
    public static final String READLATER_SCREEN = "readlater_screen";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_BRAND = "item_brand";
    public static final String ITEM_NAME = "item_name";

    /**
     * Builds a new manager on every call; the activity, handler and type go to the constructor as
     * given.
     */
    public static AdsManager getAdsManager(LannorioRssReaderActivity activity, Handler handler, int type)    {
        return new AdsAdMob(activity, handler, type);
    }

    public static boolean appInviteSupported() { return true; }

    /**
     * Static, so one trace is shared across all instances; a second startRemoteConfigTrace
     * replaces the reference to the first.
     */
    private static Trace remoteConfigTrace = null;

    /**
     * Begins a performance trace named "remote_config_load"; stopRemoteConfigTrace ends it when
     * fetchAndActivate completes.
     */
    private static void startRemoteConfigTrace() {
        remoteConfigTrace = FirebasePerformance.getInstance().newTrace("remote_config_load");
        remoteConfigTrace.start();
    }

    /**
     * The null check lets this run before any trace was started without throwing.
     */
    static void stopRemoteConfigTrace() {
        if (remoteConfigTrace != null)
            remoteConfigTrace.stop();
    }

    // Sets up Remote Config, applies the defaults and fetches the remote values
    public void initRemoteConfig(CrashWrapperApp app) {
        // Uses the default Remote Config instance, the same one the static RemoteConfig_Get
        // helpers read later.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Define a remote configure SET
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(2)
                .setMinimumFetchIntervalInSeconds(60 * 60)  // 60 minutes
                .build();

        // The trace and startTime both begin before any async step, so they measure the whole
        // settings, defaults and fetch chain, not only the network fetch.
        startRemoteConfigTrace();
        final Date startTime = new Date();

        // Fallback in case the config fetch does not complete in time
        final Runnable rcCustomTimeout = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper when the fetch has not finished within the configured
                // delay, so Globals listeners get notified even without remote values.
                MyLog.d_always("RemoteConfig", "Pnuts Custom Timeout, config not fetched yet");

                // Elapsed time is measured from startTime. For example, a start at 10000 ms and a
                // timeout run at 13000 ms report 3000.
                long elapsed = new Date().getTime() - startTime.getTime();
                // No config received, do a callback so our onConfigReceived callback will be called anyway
                Globals.getInstance().notifyConfigReceived(elapsed);
            }
        };

        // ... and apply it.

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        MyLog.d("RemoteConfig", "SetConfig Done " + task.toString());

                            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        MyLog.d("RemoteConfig", "SetDefaults Done " + task.toString());

                                        // Now fetch remote config
                                        final Handler handler = new Handler(app.getMainLooper());
                                        // postDelayed takes milliseconds, so the
                                        // RemoteConfigLoadingTimeout resource is a delay in ms.
                                        // The timeout is armed only after the defaults are set and
                                        // just before the fetch starts.
                                        handler.postDelayed(rcCustomTimeout, app.getResources().getInteger(R.integer.RemoteConfigLoadingTimeout));

                                        // The Boolean result, logged below as "updated", tells
                                        // whether this call activated newly fetched values; the
                                        // success branch reads it only for logging.
                                        Task<Boolean> fetchAndActivateTask = mFirebaseRemoteConfig.fetchAndActivate();
                                        fetchAndActivateTask.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                    @Override
                                                    public void onComplete(Task<Boolean> task) {
                                                        MyLog.d("RemoteConfig", "FetchAndActivate Done " + task.toString());

                                                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

                                                        // Same measure as the timeout runnable. A completion
                                                        // 1500 ms after startTime gives elapsed 1500, which
                                                        // the next log prints as 1.5 seconds.
                                                        long elapsed = new Date().getTime() - startTime.getTime();
                                                        stopRemoteConfigTrace();

                                                        MyLog.d_always("RemoteConfig", "Received. Took " + (elapsed / 1000.0f) + " seconds");

                                                        Globals globals = Globals.getInstance();

                                                        try {
                                                            // The success path first removes the pending timeout
                                                            // so the fallback does not notify again later. It
                                                            // then loads the activated values into Globals
                                                            // before notifyConfigReceived, so notified code sees
                                                            // the new values.
                                                            if (task.isSuccessful()) {
                                                                // Calling completed
                                                                handler.removeCallbacks(rcCustomTimeout);
                                                                MyLog.d_always("RemoteConfig", "FetchAndActivate completed, updated: " + task.getResult());
                                                                crashlytics.log("WARN: RemoteConfigFetchAndActivate completed, updated: " + task.getResult());
                                                                // Order matters: the variables are copied from
                                                                // Remote Config first, then listeners are told, then
                                                                // the notification job and blacklist load run, and
                                                                // they may depend on those values.
                                                                globals.getVariablesFromRemoteConf(app.getApplicationContext());
                                                                globals.notifyConfigReceived(elapsed);
                                                                Notifications.ensureNotificationJob(app.getApplicationContext());
                                                                app.checkAndLoadBlacklist();
                                                                // If called "initial_start" Analytics Event, make sure it will be shipped only once
                                                                final SharedPreferences sharedPrefs = Globals.getInstance().getSharedPrefs(app);
                                                                // The shared-preference flag makes "initial_start"
                                                                // go out at most once per install, carrying the
                                                                // first successful fetch time in milliseconds.
                                                                if (!sharedPrefs.getBoolean("initial_start_event_sent", false)) {
                                                                    JSONObject params = new JSONObject();
                                                                    try {
                                                                        params.put("fetch_time", elapsed); // Value is in milliseconds
                                                                        MobileServices.logEvent(app.getApplicationContext(), "initial_start", params);
                                                                        // The flag is written only after logEvent returns
                                                                        // without throwing. If put or logEvent fails, the
                                                                        // flag stays false and the next successful load
                                                                        // tries again.
                                                                        sharedPrefs.edit().putBoolean("initial_start_event_sent", true).apply();
                                                                    } catch (NullPointerException | JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            } else {
                                                                // The call has not completed successfully
                                                                MyLog.d_always("RemoteConfig", "FetchAndActivate completed task not successful");
                                                                // The retry builds a fresh settings object with
                                                                // library defaults, replacing the 2-second fetch
                                                                // timeout and 60-minute minimum interval set above,
                                                                // then runs fetchAndActivate once more.
                                                                crashlytics.log("WARN: RemoteConfigFetchAndActivate completed task not succesful");
                                                                // Retry again

                                                                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                                                                        .build();

                                                                // ... and apply it.

                                                                mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
                                                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(Task<Void> task) {
                                                                                // The retry does not check its result: on success or
                                                                                // failure it removes the timeout and runs the same
                                                                                // Globals, notification, blacklist and initial_start
                                                                                // steps with whatever values are active.
                                                                                mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                                                    @Override
                                                                                    public void onComplete(Task<Boolean> task) {
                                                                                        // Still measured from the first startTime, so this
                                                                                        // elapsed time includes the failed first attempt.
                                                                                        long elapsed = new Date().getTime() - startTime.getTime();

                                                                                        handler.removeCallbacks(rcCustomTimeout); // Stop the custom timeout
                                                                                        globals.getVariablesFromRemoteConf(app.getApplicationContext());
                                                                                        globals.notifyConfigReceived(elapsed);
                                                                                        Notifications.ensureNotificationJob(app.getApplicationContext());
                                                                                        app.checkAndLoadBlacklist();

                                                                                        // If called "initial_start" Analytics Event, make sure it will be shipped only once
                                                                                        final SharedPreferences sharedPrefs = Globals.getInstance().getSharedPrefs(app);
                                                                                        if (!sharedPrefs.getBoolean("initial_start_event_sent", false)) {
                                                                                            JSONObject params = new JSONObject();
                                                                                            try {
                                                                                                params.put("fetch_time", elapsed); // Value is in milliseconds
                                                                                                MobileServices.logEvent(app.getApplicationContext(), "initial_start", params);
                                                                                                sharedPrefs.edit().putBoolean("initial_start_event_sent", true).apply();
                                                                                            } catch (NullPointerException | JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                            }
                                                        }
                                                        catch (Throwable t) {
                                                            // Catches only what the outer listener body throws
                                                            // synchronously. The retry listeners run later on
                                                            // their own and are outside this try.
                                                            MyLog.d_always("RemoteConfig", "Exception caught", t);
                                                            crashlytics.log("RemoteConfig crashed ");
                                                            crashlytics.log(t.getMessage() != null ? t.getMessage() : "Null message");
                                                        }
                                                    }
                                                });
                                    }
                                });

                    }
                });
    }

    /**
     * Only downloads values. Under Remote Config's fetch/activate split they take effect after a
     * later activate, and the minimum fetch interval in the current settings can throttle the
     * request.
     */
    public void fetchRemoteConfig() {
        if (mFirebaseRemoteConfig != null)
            mFirebaseRemoteConfig.fetch();
    }

    /**
     * Builds a Play Store listing link for this app's own package name, with fixed UTM parameters
     * that mark the link as an in-app invite.
     */
    public static String getAppUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName()
                + "&utm_source=InAppInvite&utm_medium=InAppInvite&utm_campaign=InAppInvite&utm_id=InAppInvite";
    }

    /*
     * Tags crash reports with the engine version
     */
    public void initCrashlytics(Context context) {
        // Attaches the engine version string from resources as a custom key, so crash reports
        // recorded after this call carry it.
        FirebaseCrashlytics crashInstance = FirebaseCrashlytics.getInstance();
        String ver = context.getResources().getString(R.string.pnuts_ngine_ver);
        crashInstance.setCustomKey("PnutsEngineVer", ver);
    }

    /**
     * Records a non-fatal exception report, not a crash.
     */
    public static void crashExc(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Adds a breadcrumb line that is sent with the next crash or non-fatal report.
     */
    public static void crashLog(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void sendCrashNow() {
        // Sets the user id to "Email " plus the current date and time string, then asks
        // Crashlytics to upload reports it has already stored.
        FirebaseCrashlytics.getInstance().setUserId("Email " + new Date().toString());
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }

    /*
     * initializeApp is called in the app startup.
     */
    public void initializeApp(Context context){
        // Creates the default FirebaseApp that the getInstance calls in the other methods rely on.
        FirebaseApp.initializeApp(context);
    }

    public void AnalyticsLogEvent(Context context, String eventName, Bundle params)
    {
        // getInstance returns this same singleton, so filling the field through it also fills the
        // mFirebaseAnalytics read on the next line.
        if (MobileServices.getInstance(context).mFirebaseAnalytics == null)
            MobileServices.getInstance(context).mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Only the event name is sanitized; parameter keys in the Bundle go to Firebase as given.
        mFirebaseAnalytics.logEvent(AnalyticsSanitizedName(eventName), params);
    }

    public void AnalyticsSetUserProperty(Context context, String property, String value) {
        // Same lazy setup as AnalyticsLogEvent; the property name is passed as is, without
        // AnalyticsSanitizedName.
        if (MobileServices.getInstance(context).mFirebaseAnalytics == null)
            MobileServices.getInstance(context).mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(property, value);
    }

    public void AnalyticsSetConsent(ConsentInformation consentInfo, boolean personalized) {
        // Any consent type not put in the map is left out of the setConsent call.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentMap = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Analytics storage, ad storage and ad user data all follow canRequestAds. For example,
        // canRequestAds true with personalized false grants those three and denies only ad
        // personalization.
        consentMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        consentMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                consentInfo.canRequestAds() ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        // Ad personalization follows the personalized flag only
        consentMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                personalized ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        MyLog.d("CONSENT", "Firebase Analytics set consent, personalized: " + personalized);
        mFirebaseAnalytics.setConsent(consentMap);
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        // Returns a ConnectionResult code rather than a boolean; it is logged as a raw number.
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);

        MyLog.d(MobileServices.TAG, "isGooglePlayServicesAvailable " + result);
        // Only SUCCESS counts. Codes such as update-required or disabled all give false, and
        // PushGetToken then fails at once.
        return result == ConnectionResult.SUCCESS;
    }

    public void PushGetToken(Context context, final GetTokenCallback callback)
    {
        // The callback gets exactly one call on every path: an immediate onFailure here, or a
        // later onFailure or onSuccess from the token task.
        if (!isGooglePlayServicesAvailable(context)) {
            // No Google Play, can't get token
            callback.onFailure();
        } else {
            MyLog.d(TAG, "Getting FCM token");

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed task returns early, so onSuccess is never reached with a
                            // missing result.
                            if (!task.isSuccessful()) {
                                MyLog.w(TAG, "Fetching FCM registration token failed", task.getException());
                                callback.onFailure();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            // A null or empty token counts as failure, so onSuccess only ever gets
                            // a non-empty string.
                            if (token == null || token.isEmpty())
                                callback.onFailure();
                            else
                                callback.onSuccess(token);
                        }
                    });
        }
    }

    /**
     * Always returns the single instance created at class load; the context argument is not used.
     */
    public static MobileServices getInstance(Context context) {

        return ourInstance;
    }

    /**
     * Replaces each character outside ASCII letters and digits with an underscore, one for one, so
     * "ad-view click" becomes "ad_view_click" and the length is unchanged. A null name gives null.
     */
    public static String AnalyticsSanitizedName(String eventName)
    {
        // Replace any non alphanumeric characters with underscore
        return eventName == null ? null : eventName.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Converts the JSON through Utils.jsonToBundle and logs it under the sanitized tag.
     */
    public static void logEventOpt(Context context, String tag, JSONObject eventValue) {
        MobileServices.getInstance(context).AnalyticsLogEvent(context, tag, Utils.jsonToBundle(eventValue));
    }

    /**
     * Converts the JSON and goes through the Bundle overload, which ends in the same
     * AnalyticsLogEvent call.
     */
    public static void logEvent(Context context, String tag, JSONObject eventValue) {
        logEvent(context, tag, Utils.jsonToBundle(eventValue));
    }

    /**
     * The optional flag is not read; the event is logged the same way as in the three-argument
     * version.
     */
    public static void logEvent(Context context, String tag, JSONObject eventValue, boolean optional) {
        MobileServices.getInstance(context).AnalyticsLogEvent(context, tag, Utils.jsonToBundle(eventValue));
    }

    /**
     * All the logEvent variants end here, using the shared singleton's analytics instance.
     */
    public static void logEvent(Context context, String tag, Bundle params) {
        MobileServices.getInstance(context).AnalyticsLogEvent(context, tag, params);
    }

    public void startAppsFlyer(Context context) {

    }
    public static void initAmplitude(Activity activity) {
    }
    public static void setAmplitudeEnabled(boolean enabled) {
    }
    public static boolean isAmplitudeEnabled() {
        return false;
    }
    public static boolean isAmplitudeEnabled(Context context) {
        return false;
    }
    public static void setAmplitudeAllEventsEnabled(boolean enabled) {
    }
    public static boolean allAmplitudeEventsEnabled()
    {
        return false;
    }
    public static void sendAmplitudeEvent(String eventName, JSONObject eventProperties) {
    }
    public static void sendAmplitudeEvent(String eventName, JSONObject eventProperties, boolean force) {
    }
    public static void setAmplitudeUserProperty(String property, String value) {
    }
    public static void setAmplitudeUserProperty(String property, boolean value) {
    }
    public static void sendAmplitudeUserProperties(LannorioRssReaderActivity activity) {
    }

    public void initAppsFlyer(Context context) {
    }

    public void appsFlyerLogEvent(Context context, String eventOpen, Map<String, Object> eventValues) {
    }

    public void installSplashScreen(Activity activity) {
    }

    public void ironSourceOnPause(LannorioRssReaderActivity activity) {
    }

    public void ironSourceOnResume(LannorioRssReaderActivity activity) {
    }

    public void ironSourceSetConsent(boolean consent) {
    }

    /**
     * The event is sent only when the ad source is non-null and non-empty and the unit name,
     * currency and value are non-null. A null adType is still allowed and is stored as a null
     * string.
     */
    public static void logAdRevenue(Context context, String mediationName, String adType, String unitName, Currency currency, Double value, int precision) {
        // Ad source, unit name, currency and value are mandatory
        if (mediationName != null && unitName != null && currency != null && value != null && !mediationName.isEmpty()) {
            // Builds the "pn_ad_revenue" event parameters: format, source and unit as strings, the
            // currency as its ISO code, the value as a double and the precision type as an int.
            Bundle bundle = new Bundle();
            bundle.putString("ad_format", adType);
            bundle.putString("ad_source", mediationName);
            bundle.putString("ad_unit_name", unitName);
            bundle.putString("currency", currency.toString());
            bundle.putDouble("value", value);
            bundle.putInt("precision", precision);

            logEvent(context, "pn_ad_revenue", bundle);
        } else
            MyLog.d("AdRev", "logAdRevenue: null or empty mandatory parameter");
    }

    public static void GotNativeAd(Context context, NativeAd nativeAd, String unitId, AdValue value) {
        // AdValue reports revenue in micros of the currency; the precision type is passed on
        // unchanged as the event's precision.
        long micros = value.getValueMicros();
        String cur = value.getCurrencyCode();
        int type = value.getPrecisionType();
        MyLog.d("AdValue", "Native micros " + micros + " cur " + cur + " precision " + type + " adid " + unitId);
        // Stays "admob" when there is no response info or no loaded adapter response; otherwise
        // the adapter's ad source name replaces it.
        String source = "admob";
        ResponseInfo resp = nativeAd.getResponseInfo();
        if (resp !=  null) {
            AdapterResponseInfo adapterResponse = resp.getLoadedAdapterResponseInfo();
            if (adapterResponse != null) {
                source = adapterResponse.getAdSourceName();
                MyLog.d("AdValue", "Native src " + source + " id " + adapterResponse.getAdSourceId() + " instance " + adapterResponse.getAdSourceInstanceName() + " id " + adapterResponse.getAdSourceInstanceId());
            }
            // The mediation group and A/B test extras are only logged for debugging; none of them
            // goes into the revenue event.
            Bundle bundle = resp.getResponseExtras();
            String groupName = bundle.getString("mediation_group_name");
            String abTestName = bundle.getString("mediation_ab_test_name");
            String abTestVariant = bundle.getString("mediation_ab_test_variant");
            MyLog.d("AdValue", "Native med grp " + groupName + " testname " + abTestName + " variant " + abTestVariant);
        }

        // Micros divided by 1,000,000 gives whole currency units, so 1500000 micros becomes 1.5.
        // Currency.getInstance throws on a currency code it does not recognise.
        logAdRevenue(context, source, "Native Advanced", unitId, Currency.getInstance(cur), micros / 1000000.0, type);
    }

    public static void AppsFlyerGotNativeAd(NativeAd nativeAd, String unitId, AdValue value) {
    }

    /**
     * The context argument is not used; the value comes from the default Remote Config instance.
     */
    public static long RemoteConfig_GetLong(Context context, String param, long defaultValue) {
        // Variables in remote Config
        long ret;

        FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(param);
        // Only server-sourced values count. A value from the XML defaults set in initRemoteConfig,
        // or a missing key, returns the caller's defaultValue instead.
        if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) // value comes from the remote config
            ret = configValue.asLong();
        else
            ret = defaultValue;

        MyLog.d("RemoteConfig", "Get Long " + param + " = " + ret);
        return ret;
    }

    /**
     * Works like RemoteConfig_GetLong: the context is not used and only a server-sourced value
     * overrides defaultValue.
     */
    public static String RemoteConfig_GetString(Context context, String param, String defaultValue)
    {
        // Variables in remote Config
        String ret;

        FirebaseRemoteConfigValue configValue = FirebaseRemoteConfig.getInstance().getValue(param);
        // A key present only in the in-app defaults XML still gives defaultValue here, not the XML
        // value.
        if (configValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) // value comes from the remote config
            ret = configValue.asString();
        else
            ret = defaultValue;

        MyLog.d("RemoteConfig", "Get String " + param + "=" + ret);
        return ret;
    }

    /**
     * Gives 0 when the parameter has no value from the server.
     */
    public static long RemoteConfig_GetLong(Context context, String param)
    {
        return RemoteConfig_GetLong(context, param, DEFAULT_VALUE_FOR_LONG);
    }

    /**
     * Gives an empty string when the parameter has no value from the server.
     */
    public static String RemoteConfig_GetString(Context context, String param)
    {
        return RemoteConfig_GetString(context, param, DEFAULT_VALUE_FOR_STRING);
    }

    // Consent forms (GDPR compliance)
    public static void gotConsent(Context context, boolean isConsentGranted) {
        // The branches are symmetric for AppLovin. Tappx gets a personal-info grant plus a GDPR
        // consent string on consent, and only a denial otherwise.
        if (isConsentGranted) {
            AppLovin.setHasUserConsent(true, context);
            Tappx.getPrivacyManager(context.getApplicationContext()).grantPersonalInfoConsent();

            // Reads the IAB TCF consent string from the app's shared preferences via Globals; when
            // no string is stored, the literal "None" is passed on as the consent string.
            String tcf = Globals.getInstance().getSharedPrefs(context).getString("IABTCF_TCString", "None");
            MyLog.d("TCF", "TCF String: " + tcf);
            // This call uses the context as passed, while the grant above uses the application
            // context.
            Tappx.getPrivacyManager(context).setGDPRConsent(tcf);
        }
        else {
            // Consent withdrawal is forwarded to AppLovin with the same context used in the
            // granted branch.
            AppLovin.setHasUserConsent(false, context);

            // Only a personal-info denial is sent on this path; no TCF string is given to Tappx.
            Tappx.getPrivacyManager(context.getApplicationContext()).denyPersonalInfoConsent();
        }

    }

}
