/*
 * Application object that runs process-wide startup and supplies the WorkManager configuration.
 * onCreate initialises the shared Globals, dark mode, mobile services and remote config, the
 * theme, ads (when stored TCF data allows), servers, AppsFlyer, Crashlytics, the URL blacklist,
 * the app font and the install referrer. The referrer is fetched once from the install referrer
 * service and cached in shared preferences. Later launches only replay the cached value as
 * analytics user properties. loadBlackList is a background task that downloads a blacklist file
 * when missing or when its URL changed, then reads it line by line.
 */
package it.lannorio.newsengine;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import it.lannorio.ApiUtils;
import it.lannorio.MobileServices;
import it.lannorio.globals.Globals;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.github.inflationx.viewpump.ViewPump;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

public class CrashWrapperApp extends Application implements androidx.work.Configuration.Provider {
    // WorkManager initialises on demand from this (library manifests are not merged)
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * Shared preference keys for the cached referrer query string and its install-begin time in
     * seconds.
     */
    private static final String KEY_REFERRER = "install_referrer";
    private static final String KEY_INSTALLTIME = "install_time";

    /// Download the blacklist from the given URL if needed and read it
    /// from the local file
    public class loadBlackList extends AsyncTask<String, Void, Void> {
        private loadBlackList() {}

        @Override
        public Void doInBackground(String... param) {
            // Exactly one argument, the blacklist URL, is expected. Calling execute with none
            // throws.
            String url = param[0];
            // Stored in the app's private files directory, so it survives restarts and is reused
            // while the URL stays the same.
            File file_blist = new File(getFilesDir(), "blist");
            SharedPreferences sharedPref =
                    Globals.getInstance().getSharedPrefs(getApplicationContext());

            try {
                // Download it only if we don't have it or the URl has changed
                if (!file_blist.exists() ||
                        !sharedPref.getString("LastBlackListUrl", "").equals(url)) {

                    MyLog.i("BLIST", "Fetching blacklist: " + url);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // Runs synchronously through the Firebase Performance wrapper so the request
                    // is timed. This is acceptable only because doInBackground runs off the main
                    // thread.
                    Response response = FirebasePerfOkHttpClient.execute(
                            Globals.getInstance().getHttpclient(getApplicationContext()).newCall(request));
                    BufferedSink sink =
                            Okio.buffer(Okio.sink(file_blist));
                    ResponseBody body = response.body();

                    if (body != null) {
                        sink.writeAll(body.source());
                        sink.close();
                        // The URL is recorded only after the body was fully written. If the
                        // download fails, the old URL stays, so the next run tries again. commit
                        // is synchronous, which is fine on this background thread.
                        sharedPref.edit().putString("LastBlackListUrl", url).commit();
                        body.close();
                    }
                }
            }
            catch (IOException ex) {
                // A failed download is only logged, and reading continues with whatever file
                // already exists.
                ex.printStackTrace();
            }
            MyLog.i("BLIST", "Loading blacklist " + sharedPref.getString("LastBlackListUrl", "Not downloaded yet"));

            try {
                // If no file was ever downloaded, this throws FileNotFoundException, which is
                // caught below.
                FileReader internal_blist_reader = new FileReader(file_blist);
                BufferedReader textReader = new BufferedReader(internal_blist_reader);
                int count = 0;
                String line;
                ArrayList<String> blist =
                        new ArrayList<>(); // blacklisted phrase(s)

                line = textReader.readLine();
                // Each line, without its terminator, becomes one blacklist entry, and empty lines
                // are kept as empty entries.
                while (line != null) {
                    blist.add(line);
                    line = textReader.readLine();
                }

                count = blist.size(); // For debugging remove later
                textReader.close();
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Runs at the earliest hook of the application object, before the base context is attached
        // and before onCreate.
        ApiUtils.multiDexInstall(base);
        super.attachBaseContext(base);
    }

    public void checkAndLoadBlacklist()
    {
        MyLog.d("RemoteConfig Blist", "check and load blist");
        // Reads the "urls_blacklist" remote config value, which relies on initRemoteConfig having
        // run earlier in onCreate, and hands it to Globals.loadBList.
        String blacklist = Utils.RemoteConfig_GetString(this, "urls_blacklist");
        MyLog.d_always("RemoteConfig Blist", "check and load blist " + blacklist);
        Globals g = Globals.getInstance();
        g.loadBList(this, blacklist);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context appContext = getApplicationContext();
        Globals g = Globals.getInstance();
        // Runs first so that the rest of startup finds the shared Globals state initialised.
        g.initRealmAndPrettyTime(appContext);

        try {
            // Forces the AsyncTask class to load, and so run its static initialisation, here on
            // the main thread during startup. Any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        // Load Shared Preferences
        SharedPreferences sharedPref = g.getSharedPrefs(getApplicationContext());

        // Must come before setThemeAccordingToDarkMode below, which applies the setting loaded
        // here.
        g.loadDarkModeSetting(appContext, sharedPref);

        MobileServices mobs = MobileServices.getInstance(this);

        mobs.initializeApp(appContext);
        mobs.initRemoteConfig(this);

        g.setThemeAccordingToDarkMode(this, null);

        // Standard IAB TCF keys written by the consent platform. -1 and "" mean nothing is stored
        // yet. Ads start at launch only if GDPR does not apply (0), or if it applies (1) and a TC
        // string exists. With -1, or 1 without a string, ads wait for the consent flow.
        int gdprApplies = sharedPref.getInt("IABTCF_gdprApplies",-1);
        String tc = sharedPref.getString("IABTCF_TCString","");

        if (gdprApplies == 0 || (gdprApplies == 1 && !tc.isEmpty())) {
            LannorioRssReaderActivity.initAds(this); // inizialize Ads system
        }

        g.initSERVERS_ARRAY(appContext);

        mobs.initAppsFlyer(this);


        mobs.initCrashlytics(appContext);

        checkAndLoadBlacklist();

        // Load the font used in the application
        String fontText = sharedPref.getString("fontText", "L");
        if (!"D".equals(fontText)) {
            CalligraphyConfig.Builder cfg = new CalligraphyConfig.Builder();

            // Bold font
            if ("B".equals(fontText)) {
                cfg.setDefaultFontPath("fonts/NotoSansUI-Bold.ttf");
            }
            else {
                // "L" or any other use the Regular font
                cfg.setDefaultFontPath("fonts/NotoSansUI-Regular.ttf");
            }

            // ViewPump is only initialised when a custom font is chosen, so with "D" views inflate
            // without the Calligraphy interceptor.
            ViewPump.init(
                ViewPump.builder()
                    .addInterceptor(new CalligraphyInterceptor(
                            cfg.setFontAttrId(R.attr.fontPath)
                                    .build()))
                    .build());
        }

        // Key present means the referrer was fetched on an earlier launch. An empty cached value
        // is stored but not replayed. Example: "utm_source=x" replays PNREF_UTM_SOURCE=x plus the
        // stored install time.
        if (sharedPref.contains(KEY_REFERRER)) {
            String referrer = sharedPref.getString(KEY_REFERRER, "");
            if (!referrer.isEmpty()) {
                setUserVarFromReferrer(referrer);
                MobileServices.getInstance(this).AnalyticsSetUserProperty(this,
                        "PNREF_INSTALL_TIME",
                        Long.toString(sharedPref.getLong(KEY_INSTALLTIME, 0)));
            }
        } else {
            // Initialize Referrer Client
            ExecutorService referrerExecutor = Executors.newSingleThreadExecutor();
            referrerExecutor.execute(() -> {
                InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    // Store Referrer
                                    ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                                    String referrerUrl = referrerDetails.getInstallReferrer();

                                    // Both values are stored together, which makes the branch
                                    // above take over on every later launch. apply writes
                                    // asynchronously.
                                    sharedPref.edit()
                                            .putString(KEY_REFERRER, referrerUrl)
                                            .putLong(KEY_INSTALLTIME,
                                                    referrerDetails.getInstallBeginTimestampSeconds())
                                            .apply();

                                    setUserVarFromReferrer(referrerUrl);
                                    MobileServices.getInstance(CrashWrapperApp.this).AnalyticsSetUserProperty(CrashWrapperApp.this,
                                            "PNREF_INSTALL_TIME",
                                            Long.toString(referrerDetails.getInstallBeginTimestampSeconds()));

                                    MyLog.d("ReferrerUtil", "Got time " + referrerDetails.getInstallBeginTimestampSeconds() + " referrer " + referrerUrl);

                                } catch (Exception ex) {
                                    MyLog.d("ReferrerUtil", "Failed to fetch referrer", ex);
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Unsupported or unavailable service also stores nothing, so a later
                            // launch retries.
                            default:
                                MyLog.d("ReferrerUtil", "Failed to setup install referrer client");
                                break;
                        }

                        // The connection is closed after every response code, including failures.
                        referrerClient.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        /*Do nothing*/
                    }
                });
            });
            referrerExecutor.shutdown();
        }
    }

    // Set the referrer query parameters as analytics user properties
    public void setUserVarFromReferrer(String referrer)
    {
        // convert to a fake url for easier parsing
        Uri uri = Uri.parse("https://fake.com/?" + referrer);
        // The referrer is a bare query string, for example "utm_source=x&utm_medium=y&foo=1". The
        // dummy URL prefix lets Uri parse it. That example sets PNREF_UTM_SOURCE=x and
        // PNREF_UTM_MEDIUM=y, and ignores foo. For a repeated key, only its first value is used.
        for (String key : uri.getQueryParameterNames()) {
            switch(key)
            {
                case "campaign_id":
                    MobileServices.getInstance(this).AnalyticsSetUserProperty(this,
                            "PNREF_UTM_CAMPAIGN_ID",
                            uri.getQueryParameter(key));
                    break;
                case "utm_campaign":
                    MobileServices.getInstance(this).AnalyticsSetUserProperty(this,
                            "PNREF_UTM_CAMPAIGN",
                            uri.getQueryParameter(key));
                    break;
                case "utm_source":
                    MobileServices.getInstance(this).AnalyticsSetUserProperty(this,
                            "PNREF_UTM_SOURCE",
                            uri.getQueryParameter(key));
                    break;
                case "utm_medium":
                    MobileServices.getInstance(this).AnalyticsSetUserProperty(this,
                            "PNREF_UTM_MEDIUM",
                            uri.getQueryParameter(key));
                    break;
            }
        }
    }

}
