/*
 * Manages this device's GCM registration and its record on the app's backend. The registration ID
 * is stored together with the app version code in a private preferences file named after the
 * reader activity's simple class name. getRegistrationId reports no ID when the stored version
 * differs from the installed one. setGcmPreference saves the user's on or off choice and starts
 * either registerInBackground or deRegisterInBackground, first cancelling any task held in
 * regTask. Both tasks post through sendRegistrationIdToBackend and retry failures with doubling
 * sleeps.
 */
package it.lannorio.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class GcmRegistration {
    public static final String GCM_ENABLE_PREFERENCE = "GCM_ENABLED";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCM";

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Holds the most recently started background task so that a later on or off change can cancel
     * it; onPostExecute clears it.
     */
    AsyncTask<Void, Void, String> regTask = null;

    GoogleCloudMessaging gcm;
    /**
     * Written from the background threads of both tasks.
     */
    String regid;
    Context context;

    public GcmRegistration(Context context) {
        this.context = context;
    }

    public boolean isGcmConfigured() {
        String regUrl = context.getString(R.string.C2D_reg_url);
        MyLog.d("CGM", "reg url"+regUrl);
        // An empty C2D_reg_url resource means GCM is not configured, and that also makes
        // isGcmActive false.
        return !(regUrl == null || "".equals(regUrl) || regUrl.isEmpty());
    }

    public boolean isGcmActive() {
        SharedPreferences prefs = getGcmPreferences();
        // A missing GCM_ENABLED preference counts as enabled, so GCM is active as soon as the URL
        // is configured.
        return isGcmConfigured() && prefs.getBoolean(GCM_ENABLE_PREFERENCE, true);
    }

    public void setGcmPreference(boolean value) {
        SharedPreferences prefs = getGcmPreferences();
        prefs.edit().putBoolean(GCM_ENABLE_PREFERENCE, value).commit();
        if (value) {
            // register with server
            String regid = getRegistrationId();

            MyLog.d("GCM Register", "preference set to true");
            // An empty ID also covers an ID stored under an older app version, so enabling GCM
            // after an update registers again.
            if (regid.isEmpty()) {
                MyLog.d("GCM Register", "REGID empty");
                // cancel(true) interrupts a running task; its loop checks isCancelled before each
                // attempt and before storing anything.
                if (regTask != null) {
                    regTask.cancel(true);
                }
                registerInBackground();
            }
        } else {
            // delete regid
            String regid = getRegistrationId();
            // When no ID is stored, nothing is sent to the backend to unregister.
            if (!regid.isEmpty()) {
                if (regTask != null) {
                    regTask.cancel(true);
                }
                // The background unregister reads the stored ID and clears it once the backend
                // has accepted the request.
                deRegisterInBackground();
            }
        }
    }

    public boolean checkPlayServices() {
        // Always returns true, so nothing here checks for Play Services.
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            MyLog.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // For example, an ID stored under version code 5 is reported as empty once version 6 is
        // installed.
        if (registeredVersion != currentVersion) {
            MyLog.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences() {
        // The registration ID is persisted in shared preferences.
        return context.getSharedPreferences(
                LannorioRssReaderActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void deRegisterInBackground() {

        // Replaces the reference in regTask; any earlier task keeps running unless
        // setGcmPreference cancelled it.
        regTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                boolean retry = true;
                // Failed attempts sleep 1, 2, 4, 8 and 16 seconds. After the fifth sleep backoff
                // reaches 32000, so a sixth failure ends the loop, giving at most six attempts.
                int backoff = 1000; // 1 second

                while (retry && !isCancelled()) {
                    retry = false;
                    try {
                        // The ID is read again on every attempt; if it has gone stale because of a
                        // version change, an empty ID is sent.
                        regid = GcmRegistration.this.getRegistrationId();
                        // The stored ID is cleared only when the backend call returns true; a
                        // malformed URL returns false and leaves it in place.
                        if (!isCancelled() && GcmRegistration.this.sendRegistrationIdToBackend(regid, false)) {
                            GcmRegistration.this.storeRegistrationId("");
                        }
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        // On error, retry with exponential back-off.
                        if (!isCancelled() && backoff < 32000) {
                            SystemClock.sleep(backoff);
                            backoff *= 2;
                            retry = true;
                        }
                    }
                }
                // An empty string means the last attempt did not throw; otherwise it holds the
                // last error message.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MyLog.i(TAG, "onPostExecute " + msg);
                // A cancelled task leaves regTask untouched, since a newer task may already be
                // stored there.
                if (!isCancelled()) {
                    regTask = null;
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public void registerInBackground() {
        MyLog.d("GCM Register", "registerInBackground");
        regTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                // Checked again on the background thread, so a user who turns GCM off or an
                // unconfigured URL ends the task without registering.
                if (!GcmRegistration.this.isGcmActive()) {
                    return msg;
                }
                boolean retry = true;
                int backoff = 1000; // 1 second


                while (retry && !isCancelled()) {
                    retry = false;
                    try {
                        // The GoogleCloudMessaging instance is created once and reused across
                        // retries and later tasks.
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(context.getString(R.string.C2D_SENDER_ID));

                        msg = "Device registered";

                        // The ID is saved only after the backend accepts it. Otherwise
                        // getRegistrationId stays empty and the next enable registers again.
                        if (!isCancelled() && sendRegistrationIdToBackend(regid, true)) {
                            // Persist the regID - no need to register again.
                            storeRegistrationId(regid);
                        }
                    } catch (Exception ex) {
                        msg = "Error :" + ex.getMessage();
                        // On error, retry with exponential back-off.
                        if (!isCancelled() && backoff < 32000) {
                            SystemClock.sleep(backoff);
                            backoff *= 2;
                            retry = true;
                        }
                    }
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                MyLog.i(TAG, "onPostExecute " + msg);
                // regTask is cleared when the task was not cancelled, or when it produced no
                // message, as happens when isGcmActive was false.
                if (!isCancelled() || msg == null || msg.isEmpty()) {
                    regTask = null;
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The ID and the version are written in one commit, so they always match. Unregistering stores
     * an empty ID here.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        MyLog.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns true once Utils.post returns without throwing. A MalformedURLException gives false,
     * and any other IOException propagates to the retry loops.
     */
    public boolean sendRegistrationIdToBackend(String regID, boolean register) throws IOException {
        String url = context.getString(R.string.C2D_reg_url);
        if (register) {
            // The suffix is appended directly, so the configured base URL needs its own trailing
            // slash.
            url += "reg/";
        } else {
            url += "unreg/";
        }
        MyLog.d(TAG, "Backend url: " + url);
        boolean ret;
        try {
            // Language and country come from the current configuration locale and are sent as lang
            // and co.
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            String country = context.getResources().getConfiguration().locale.getCountry();
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("plat", "1");
            params.put("appID", context.getPackageName());
            params.put("regID", regID);
            params.put("lang", lang);
            params.put("co", country);
            Utils.post(url, params);
            ret = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
