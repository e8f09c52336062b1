/*
 * Holds process-wide app state in one singleton that is created when the class loads: the parsed
 * ads configuration, remote-config values, server URLs, the theme choice and shared helpers. Ad
 * counts parsed by setAdsConfig seed per-day counters in the default SharedPreferences, and the
 * getAvailable, decrement and shouldShow methods read those counters, resetting them when the day
 * of the year changes. SDK and library setup (Realm, PrettyTime, AppLovin, Audience Network,
 * MobileAds) runs on one small thread pool, with a Future and a done flag per task; each init
 * method has to be called before its matching wait method, which blocks on that Future. HTTP
 * clients are cached per timeout and share one disk cache, the first one built is installed as
 * Picasso's downloader, and the blacklist task downloads and loads its list with the default
 * client on the same pool.
 */
package it.lannorio.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.realm.Realm;

import it.lannorio.AppLovin;
import it.lannorio.FBAppInit;
import it.lannorio.MobileServices;
import it.lannorio.interfaces.OnAdsConfigInterface;
import it.lannorio.newsengine.R;
import it.lannorio.utils.ConsentManagement;
import it.lannorio.utils.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.webkit.WebViewFeature;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import org.ocpsoft.prettytime.PrettyTime;

@SuppressWarnings("WeakerAccess")
public class Globals {
    /**
     * Fetch states for the public remote_config_status field, which starts at
     * REMOTE_CONFIG_FETCH_NOT_STARTED.
     */
    public static final int REMOTE_CONFIG_FETCH_NOT_STARTED = 0;
    public static final int REMOTE_CONFIG_FETCH_STARTED = 1;
    public static final int REMOTE_CONFIG_FETCH_FINISHED_SUCCESS = 2;
    public static final int REMOTE_CONFIG_FETCH_FINISHED_ERROR = 3;
    /**
     * Remote-config key names exposed as constants; getVariablesFromRemoteConf reads its own keys
     * as string literals.
     */
    public static final String REMOTE_CONFIG_ADMOB_PERS_ID = "AdMobMediationPersID";
    public static final String REMOTE_CONFIG_AD_RELOAD_AFTER = "ad_reload_after";
    public static final String REMOTE_CONFIG_ADMOB_NON_PERS_ID = "AdMobMediationNonPersID";
    /**
     * Built during class initialization, so getInstance never returns null and needs no locking of
     * its own.
     */
    private static final Globals ourInstance = new Globals();
    /**
     * No core threads, at most 10 threads and a SynchronousQueue, so a submitted task never waits
     * in a queue: it is handed to an idle thread or to a new one, and with 10 threads busy the
     * default abort policy rejects the submit with RejectedExecutionException. Idle threads end
     * after 4 seconds. All init tasks and blacklist downloads share this pool.
     */
    private final ExecutorService threadExecutor = new ThreadPoolExecutor(0, 10, 4L, TimeUnit.SECONDS, new SynchronousQueue<>());
    private String DefaultAdsConfig;
    private SharedPreferences sharedPrefs;
    // Ads config
    public String adsConfig;
    public String runningAdsConfig;
    public String adsConfigName = "undef";
    /**
     * Daily quotas filled by setAdsConfig. -100 means no limit (shouldShow returns true and
     * decrement leaves it alone), 0 means none, and a positive value is the number allowed per
     * day.
     */
    public int adsConfigBanners;
    public int adsConfigInterstitials;
    public int adsConfigNatives;
    public int adsConfigTaboolas;
    /**
     * Item positions for each ad type, read from the JSON arrays "interstitial", "native" and
     * "taboola"; setAdsConfig replaces these lists on every successful parse.
     */
    public ArrayList<Integer> adsConfigInterstitialAdsPosition;
    public ArrayList<Integer> adsConfigNativeAdsPosition;
    public ArrayList<Integer> adsConfigTaboolaAdsPosition;
    /**
     * Non-personalized variants. Any that are missing from the JSON take the personalized count,
     * and the NP list field then refers to the same list object as the personalized one.
     */
    public int adsConfigBannersNonPers;
    public int adsConfigInterstitialsNonPers;
    public int adsConfigNativesNonPers;
    public int adsConfigTaboolasNonPers;
    public ArrayList<Integer> adsConfigInterstitialAdsPositionNonPers;
    public ArrayList<Integer> adsConfigNativeAdsPositionNonPers;
    public ArrayList<Integer> adsConfigTaboolaAdsPositionNonPers;

    public int remote_config_status = REMOTE_CONFIG_FETCH_NOT_STARTED;

    public boolean adsInited = false;
    public boolean mostRecentEnabled;
    public String MRFDef;
    public String defaultImagePosition;
    public boolean darkModeEnabled;
    private String uri;
    /**
     * Date paired with uri; it is 0 until the first setUri call, and setUri keeps the pair with
     * the earliest date.
     */
    private long date;
    /**
     * Futures returned by the pool for each init task and read by the wait methods; each stays
     * null until its init method has submitted a task.
     */
    private Future futureRealm;
    private Future futureApplovin;
    private Future futureAudienceNetwork;
    // Config for most recent
    public Boolean mostRecentRCDefault = null;
    public String MRFeedsDefault = null;
    private OnAdsConfigInterface remoteConfigCallback;
    /**
     * Clients keyed by connect timeout in milliseconds, created lazily by getHttpclient.
     */
    private HashMap<Long, OkHttpClient> httpclients;
    private PrettyTime pt;

    private String BACKEND_URL = null;
    /**
     * Set from resources by initSERVERS_ARRAY and possibly replaced later by
     * getVariablesFromRemoteConf.
     */
    private String[] SERVERS_ARRAY = null;
    private String STATS_URL = null;
    private String PUSH_URL = null;
    private Cache cache;
    private Future futureMobileAds;
    private Future futurePrettyTime;
    /**
     * Each flag is set true by its init task when it finishes, or at once when that SDK is not to
     * be initialized; the wait methods return without blocking when their flag is already true.
     */
    private boolean initDoneApplovin;
    private boolean initDoneAudienceNetwork;
    private boolean initDoneMobileAds;
    private boolean initDoneRealm;
    /**
     * Last URL list handed to loadBList, compared on each call to avoid submitting the same
     * download twice.
     */
    private String currentBLUrlList;
    private ArrayList<String> urlBlacklist;
    /**
     * Turns true once a Picasso singleton built on one of these clients has been installed.
     */
    private boolean picassoHttpSet = false;

    /**
     * With futureMobileAds null, the first initMobileAds call is the one that submits its task.
     */
    private Globals() {
        this.initDoneApplovin = false;
        this.initDoneAudienceNetwork = false;
        this.initDoneMobileAds = false;
        this.initDoneRealm = false;
        this.futureMobileAds = null;
        this.currentBLUrlList = null;
    }

    public static Globals getInstance() {
        return ourInstance;
    }

    /**
     * Returns sCon as given and does not read mContext; getHttpclient passes every new builder
     * through it before building.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(Context mContext, OkHttpClient.Builder sCon) {
        return sCon;
    }


    /**
     * Reads the backend URL and the fallback server list from resources. A failed lookup, an empty
     * array or an empty first entry all leave a one-element array holding BACKEND_URL, so
     * SERVERS_ARRAY is non-null after this call; for example a fallbackServers resource of {""}
     * gives {BACKEND_URL}.
     */
    public void initSERVERS_ARRAY(Context mContext) {
        BACKEND_URL = mContext.getString(R.string.burl);
        try {
            SERVERS_ARRAY = mContext.getResources().getStringArray(R.array.fallbackServers);
        } catch (Exception e) {
            SERVERS_ARRAY = null;
        }

        if (SERVERS_ARRAY == null || SERVERS_ARRAY.length < 1 || SERVERS_ARRAY[0].isEmpty()) {
            SERVERS_ARRAY = new String[] {BACKEND_URL};
        }
    }

    /**
     * Parses a JSON ads config into the fields above. It returns false only for null or unparsable
     * input, leaving every field untouched; otherwise each section fails on its own, so a config
     * holding only "configName" still returns true, with banners and interstitials at -100 and
     * natives and taboolas at 0.
     */
    public boolean setAdsConfig(Context mContext, String config) {
        if (config == null) return false;

        JSONObject json;

        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            e.printStackTrace();
            return false; // invalid config
        }

        try {
            // The config name is also sent as the "ad_config" user property to analytics, and to
            // Amplitude when that is enabled; if the name is missing, both calls are skipped and
            // the name becomes "undef".
            adsConfigName = json.getString("configName");
            MobileServices.getInstance(mContext).AnalyticsSetUserProperty(mContext, "ad_config", adsConfigName);
            if (MobileServices.isAmplitudeEnabled()) {
                MobileServices.setAmplitudeUserProperty("ad_config", adsConfigName);
            }
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            adsConfigName = "undef";
        }

        try {
            adsConfigBanners = json.getInt("banners");
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            // -100 is the unlimited value (see shouldShowBanners), so a config without "banners"
            // shows banners without a daily cap.
            adsConfigBanners = -100;
        }

        // The list is made before the try, so after a failure it is empty or holds the entries
        // read before the bad one, and the count is set to -100 even if "interstitials" itself was
        // read; for example a valid count of 2 with no "interstitial" array ends as -100 with an
        // empty list.
        adsConfigInterstitialAdsPosition = new ArrayList<>();
        try {
            adsConfigInterstitials = json.getInt("interstitials");
            JSONArray arr = json.getJSONArray("interstitial");
            for (int i = 0; i < arr.length(); i++) adsConfigInterstitialAdsPosition.add(arr.getInt(i));
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            adsConfigInterstitials = -100;
        }

        // Same pattern as interstitials, except that any failure sets the count to 0, which makes
        // shouldShowNatives false.
        adsConfigNativeAdsPosition = new ArrayList<>();
        try {
            adsConfigNatives = json.getInt("natives");
            JSONArray arr = json.getJSONArray("native");
            for (int i = 0; i < arr.length(); i++) adsConfigNativeAdsPosition.add(arr.getInt(i));
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            adsConfigNatives = 0; // disabled if not found
        }

        adsConfigTaboolaAdsPosition = new ArrayList<>();
        try {
            adsConfigTaboolas = json.getInt("taboolas");
            JSONArray arr = json.getJSONArray("taboola");
            for (int i = 0; i < arr.length(); i++) adsConfigTaboolaAdsPosition.add(arr.getInt(i));
        } catch (JSONException e) {
            MyLog.d_always("AdsConfig", "Error while parsing config", e);
            adsConfigTaboolas = 0; // disabled if not found
        }

        try {
            adsConfigBannersNonPers = json.getInt("NPbanners");
        } catch (JSONException e) {
            // A missing NP count copies the personalized one: "banners": 3 and no "NPbanners"
            // gives 3 for both.
            adsConfigBannersNonPers = adsConfigBanners;
        }

        // Any failure in this block, whether in the count or the array, replaces both the NP count
        // and the NP list with the personalized ones, so a partly read NP list is dropped.
        try {
            adsConfigInterstitialsNonPers = json.getInt("NPinterstitials");
            JSONArray arr = json.getJSONArray("NPinterstitial");
            adsConfigInterstitialAdsPositionNonPers = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) adsConfigInterstitialAdsPositionNonPers.add(arr.getInt(i));
        } catch (JSONException e) {
            adsConfigInterstitialsNonPers = adsConfigInterstitials;
            // From here the NP field and the personalized field point to one ArrayList rather than
            // two separate lists.
            adsConfigInterstitialAdsPositionNonPers = adsConfigInterstitialAdsPosition;
        }

        try {
            adsConfigNativesNonPers = json.getInt("NPnatives");
            adsConfigNativeAdsPositionNonPers = new ArrayList<>();
            JSONArray arr = json.getJSONArray("NPnative");
            for (int i = 0; i < arr.length(); i++) adsConfigNativeAdsPositionNonPers.add(arr.getInt(i));
        } catch (JSONException e) {
            adsConfigNativesNonPers = adsConfigNatives;
            adsConfigNativeAdsPositionNonPers = adsConfigNativeAdsPosition;
        }

        try {
            adsConfigTaboolasNonPers = json.getInt("NPtaboolas");
            adsConfigTaboolaAdsPositionNonPers = new ArrayList<>();
            JSONArray arr = json.getJSONArray("NPtaboola");
            for (int i = 0; i < arr.length(); i++) adsConfigTaboolaAdsPositionNonPers.add(arr.getInt(i));
        } catch (JSONException e) {
            adsConfigTaboolasNonPers = adsConfigTaboolas;
            adsConfigTaboolaAdsPositionNonPers = adsConfigTaboolaAdsPosition;
        }

        // Set last, so hasAdsConfig turns true only after a parse got past the JSON check; the raw
        // string is kept.
        this.adsConfig = config;

        return true;
    }

    /**
     * Resets the four daily counters to the configured quotas on the first call on a new day of
     * the year, or when no day was ever stored (-1). Example: stored day 45, today 46 and
     * adsConfigBanners 3 give ADSDayOfYear 46 and curdayBanners 3. commit writes to storage before
     * returning.
     */
    private void checkAdsConfigDay(SharedPreferences prefs) {
        Calendar c = Calendar.getInstance();
        int curDay = c.get(Calendar.DAY_OF_YEAR);
        int prevDay = prefs.getInt("ADSDayOfYear", -1);
        // check if number of remaining Ads must be reset
        if (prevDay == -1 || prevDay != curDay) {
            prefs.edit().putInt("ADSDayOfYear", curDay)
                    .putInt("curdayBanners", this.adsConfigBanners)
                    .putInt("curdayInterstitials", this.adsConfigInterstitials)
                    .putInt("curdayNatives", this.adsConfigNatives)
                    .putInt("curdayTaboolas", this.adsConfigTaboolas)
                    .commit();
        }
    }

    private void checkAdsConfigDay(Context mContext) {
        checkAdsConfigDay(getSharedPrefs(mContext));
    }

    /**
     * The Context overloads fetch the cached default preferences and delegate to the two-argument
     * forms.
     */
    public int getAvailableBanners(Context mContext) {
        return getAvailableBanners(mContext, getSharedPrefs(mContext));
    }

    public int getAvailableInterstitials(Context mContext) {
        return getAvailableInterstitials(mContext, getSharedPrefs(mContext));
    }

    public int getAvailableNatives(Context mContext) {
        return getAvailableNatives(mContext, getSharedPrefs(mContext));
    }

    public int getAvailableTaboolas(Context mContext) {
        return getAvailableTaboolas(mContext, getSharedPrefs(mContext));
    }

    /**
     * Runs the day check first, so the first read of a day returns the fresh quota; the quota
     * field is only the default when no counter has been stored.
     */
    public int getAvailableBanners(Context mContext, SharedPreferences prefs) {
        checkAdsConfigDay(prefs);
        return prefs.getInt("curdayBanners", this.adsConfigBanners);
    }

    public int getAvailableInterstitials(Context mContext, SharedPreferences prefs) {
        checkAdsConfigDay(prefs);
        return prefs.getInt("curdayInterstitials", this.adsConfigInterstitials);
    }

    public int getAvailableNatives(Context mContext, SharedPreferences prefs) {
        checkAdsConfigDay(prefs);
        return prefs.getInt("curdayNatives", this.adsConfigNatives);
    }

    public int getAvailableTaboolas(Context mContext, SharedPreferences prefs) {
        checkAdsConfigDay(prefs);
        return prefs.getInt("curdayTaboolas", this.adsConfigTaboolas);
    }

    /**
     * Lowers the stored banner count by one. -100 is never touched, and values above -90 still
     * drop, so the counter stops at -90: 1 gives 0, 0 gives -1, -89 gives -90 and -90 stays. Any
     * count of zero or less already makes shouldShowBanners false.
     */
    public void decrementBanners(Context mContext, SharedPreferences prefs) {
        // don't decrement if Ads are "Always enabled" or already exausthed
        int cur = getAvailableBanners(mContext, prefs);
        if (cur != -100 && cur > -90) {
            cur--;
            prefs.edit().putInt("curdayBanners", cur).apply();
        }
    }

    /**
     * Same rule as decrementBanners, reading the cached default preferences; apply writes the new
     * count in the background.
     */
    public void decrementInterstitials(Context mContext) {
        SharedPreferences prefs = getSharedPrefs(mContext);
        // don't decrement if Ads are "Always enabled" or already exausthed
        int cur = getAvailableInterstitials(mContext, prefs);
        if (cur != -100 && cur > -90) {
            cur--;
            prefs.edit().putInt("curdayInterstitials", cur).apply();
        }
    }

    public void decrementNatives(Context mContext) {
        SharedPreferences prefs = getSharedPrefs(mContext);
        // don't decrement if Ads are "Always enabled" or already exausthed
        int cur = getAvailableNatives(mContext, prefs);
        if (cur != -100 && cur > -90) {
            cur--;
            prefs.edit().putInt("curdayNatives", cur).apply();
        }
    }

    public void decrementTaboolas(Context mContext) {
        SharedPreferences prefs = getSharedPrefs(mContext);
        // don't decrement if Ads are "Always enabled" or already exausthed
        int cur = getAvailableTaboolas(mContext, prefs);
        if (cur != -100 && cur > -90) {
            cur--;
            // This one uses commit, which writes to storage before returning, while the other
            // decrement methods use apply.
            prefs.edit().putInt("curdayTaboolas", cur).commit();
        }
    }


    /**
     * True for the unlimited value -100 or any count above 0; for example 2 shows banners, while 0
     * or -1 does not. Each call can also trigger the daily reset.
     */
    public boolean shouldShowBanners(Context mContext, SharedPreferences prefs) {
        int val = getInstance().getAvailableBanners(mContext, prefs);
        return (val == -100 || val > 0);
    }

    public boolean shouldShowBanners(Context mContext) {
        return shouldShowBanners(mContext, getSharedPrefs(mContext));
    }

    public boolean shouldShowInterstitials(Context mContext, SharedPreferences prefs) {
        int val = getInstance().getAvailableInterstitials(mContext, prefs);
        return (val == -100 || val > 0);
    }

    public boolean shouldShowInterstitials(Context mContext) {
        return shouldShowInterstitials(mContext, getSharedPrefs(mContext));
    }

    public boolean shouldShowNatives(Context mContext, SharedPreferences prefs) {
        int val = getInstance().getAvailableNatives(mContext, prefs);
        return (val == -100 || val > 0);
    }

    public boolean shouldShowNatives(Context mContext) {
        return shouldShowNatives(mContext, getSharedPrefs(mContext));
    }

    /**
     * Only a Context form exists for Taboola; it reads the cached default preferences through
     * getAvailableTaboolas.
     */
    public boolean shouldShowTaboolas(Context mContext) {
        int val = getInstance().getAvailableTaboolas(mContext);
        return (val == -100 || val > 0);
    }

    /**
     * True after any setAdsConfig call that returned true, even one where every section fell back
     * to its default.
     */
    public boolean hasAdsConfig() {
        return adsConfig != null;
    }

    /**
     * Read from the string resource on the first call and cached for the life of the singleton, so
     * later calls never read the resource again.
     */
    public String getDefaultAdsConfig(Context mContext) {
        if (DefaultAdsConfig == null) {
            DefaultAdsConfig = mContext.getString(R.string.DefaultAdsConfig);
        }
        return DefaultAdsConfig;
    }

    /**
     * Applies the current remote-config values: server list, stats and push URLs, ads config, the
     * two Amplitude switches, the most-recent defaults and the default image position; the last
     * three are then persisted.
     */
    public void getVariablesFromRemoteConf(Context mContext) {
        // Servers array
        String servers = MobileServices.RemoteConfig_GetString(mContext, "SERVERS_ARRAY");
        // An empty string counts as no value and leaves SERVERS_ARRAY as it was.
        if (!"".equals(servers)) {
            MyLog.d("RemoteConfigSRVRS_ARRAY", "Get String: " + servers);
            try {
                JSONArray arr = new JSONArray(servers);
                // An empty JSON array is ignored and the current list stays; a JSON error is
                // logged and also leaves the list as it was.
                if (arr.length() > 0) {
                    String[] s = new String[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        s[i] = arr.getString(i);
                    }
                    setSERVERS_ARRAY(s);

                    // String.join is only available on Android from API 26, hence the version
                    // check around this log line.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        MyLog.d("RemoteConfigSRVRS_ARRAY", "Got new servers array: " + String.join(" ", s));
                    }
                }
            } catch (JSONException e) {
                MyLog.d("RemoteConfigSRVRS_ARRAY", "JSON Error " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            MyLog.d("RemoteConfigSRVRS_ARRAY", "Got Default value");
        }

        // An empty value clears the stored URL to null.
        String mUrl = MobileServices.RemoteConfig_GetString(mContext, "STATS_URL");
        if (!"".equals(mUrl) && !"".equals(mUrl)) {
            setSTATS_URL(mUrl);
        } else {
            setSTATS_URL(null);
        }

        String pUrl = MobileServices.RemoteConfig_GetString(mContext, "PUSH_URL");
        if (!"".equals(pUrl) && !"".equals(pUrl)) {
            setPUSH_URL(pUrl);
        } else {
            setPUSH_URL(null);
        }

        // The remote ads config is persisted only when setAdsConfig accepts it, so
        // activateStoredAdsconfig later reads back a string that has already parsed once.
        String _adsConfig = MobileServices.RemoteConfig_GetString(mContext, "AdsConfig");
        if (_adsConfig != null && !_adsConfig.isEmpty() && setAdsConfig(mContext, _adsConfig)) {
            storeAdsConfig(mContext, _adsConfig);
        }

        String _ampl = MobileServices.RemoteConfig_GetString(mContext, "Amplitude");
        MyLog.d("AMPL", "Amplitude config: " + _ampl);
        // Enabled for "True" or "Enabled" in any letter case, or for any value starting with a
        // capital "P": "Partial" enables it, while "partial" and "" do not.
        if (_ampl != null && !_ampl.isEmpty() &&
                (_ampl.equalsIgnoreCase("True") || _ampl.equalsIgnoreCase("Enabled")
                        || _ampl.startsWith("P"))) {
            MobileServices.setAmplitudeEnabled(true);
        } else {
            MobileServices.setAmplitudeEnabled(false);
        }

        _ampl = MobileServices.RemoteConfig_GetString(mContext, "AmplitudeAllEvents");
        MyLog.d("AMPL", "Amplitude all events config: " + _ampl);
        if (_ampl != null && !_ampl.isEmpty() &&
                (_ampl.equalsIgnoreCase("True") || _ampl.equalsIgnoreCase("Enabled")
                        || _ampl.startsWith("P"))) {
            MobileServices.setAmplitudeAllEventsEnabled(true);
        } else {
            MobileServices.setAmplitudeAllEventsEnabled(false);
        }

        // "Y" or "N" in any case pick the value; null or anything else uses the enableMRByDefault
        // resource. mostRecentRCDefault is therefore non-null after this block, which the
        // putBoolean below relies on when it unboxes it.
        String mrDef = MobileServices.RemoteConfig_GetString(mContext, "MostRecentRCDefault");
        if (mrDef == null) {
            this.mostRecentRCDefault = mContext.getResources().getBoolean(R.bool.enableMRByDefault);
        } else if (mrDef.equalsIgnoreCase("Y")) {
            this.mostRecentRCDefault = Boolean.TRUE;
        } else if (mrDef.equalsIgnoreCase("N")) {
            this.mostRecentRCDefault = Boolean.FALSE;
        } else {
            // falback to default
            this.mostRecentRCDefault = mContext.getResources().getBoolean(R.bool.enableMRByDefault);
        }

        // Null or empty falls back to the MRFeedsDefault string resource.
        String mrFeedsDef = MobileServices.RemoteConfig_GetString(mContext, "MRFeedsDefault");
        if (mrFeedsDef == null || mrFeedsDef.isEmpty()) {
            this.MRFeedsDefault = mContext.getResources().getString(R.string.MRFeedsDefault);
        } else {
            this.MRFeedsDefault = mrFeedsDef;
        }

        String imgPosDef = MobileServices.RemoteConfig_GetString(mContext, "ImagePosDefault");
        if (imgPosDef == null || imgPosDef.isEmpty()) {
            this.defaultImagePosition = mContext.getResources().getString(R.string.defaultImagePosition);
        } else {
            this.defaultImagePosition = imgPosDef;
        }

        // The resolved defaults are written with commit, so they are on storage when this method
        // returns.
        SharedPreferences prefs = getSharedPrefs(mContext);
        prefs.edit().putBoolean("MostRecentFromRemoteConfig", mostRecentRCDefault)
                .putString("MRFeedsDefaultFromRemoteConfig", MRFeedsDefault)
                .putString("ImagePosDefaultFromRemoteConfig", defaultImagePosition)
                .commit();
    }

    /**
     * Built from the application context, so the cached instance holds no Activity.
     */
    public SharedPreferences getSharedPrefs(Context mContext) {
        // hopefully this is not run on a second thread before
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        }
        return sharedPrefs;
    }

    /**
     * apply writes in the background, while the new value is visible at once to getString calls on
     * the same preferences, such as the one in activateStoredAdsconfig.
     */
    public void storeAdsConfig(Context mContext, String newConfig) {
        getSharedPrefs(mContext).edit().putString("AdsConfig", newConfig).apply();
    }

    /**
     * elapsedMs is passed to the callback unchanged; without a callback the call is only logged.
     */
    public void notifyConfigReceived(long elapsedMs) {
        if (remoteConfigCallback != null) {
            remoteConfigCallback.onRemoteConfigCallback(elapsedMs);
        } else {
            MyLog.i_always("LANNORIO", "Warning, notifyConfigReceived called but callback not set");
        }
    }

    /**
     * Restores the last ads config saved by storeAdsConfig. It returns false when none is stored
     * or the stored string no longer parses.
     */
    public boolean activateStoredAdsconfig(Context mContext) {
        String storedAdsConfig = getSharedPrefs(mContext).getString("AdsConfig", null);
        if (storedAdsConfig != null) {
            return setAdsConfig(mContext, storedAdsConfig);
        }

        return false;
    }

    /**
     * Only one callback is held; setting a new one replaces the previous callback.
     */
    public void setRemoteConfigCallback(OnAdsConfigInterface configReceivedCallback) {
        remoteConfigCallback = configReceivedCallback;
    }

    public static void initializeSSLContext(Context mContext) {
        // Google security service
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // ProviderInstaller.installIfNeeded updates the security provider through Google Play
        // services and blocks while doing so; both failure types are only printed, and the app
        // goes on with the existing provider.
        try {
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public OkHttpClient getHttpclient(Context mContext) {
        return getHttpclient(mContext, 5000L);
    }

    /**
     * One client is cached per timeout value. All clients share a single 50 MiB disk cache in
     * "lannorio-cache", created with the first client. This method is synchronized, as it is also
     * called from the blacklist worker thread.
     */
    public synchronized OkHttpClient getHttpclient(Context mContext, long timeoutMs) {
        if (this.httpclients == null) {
            this.httpclients = new HashMap<>();
        }
        // The long key is autoboxed, so equal timeouts map to one client: getHttpclient(ctx) uses
        // 5000 and shares its client with explicit 5000 ms calls.
        OkHttpClient client = this.httpclients.get(timeoutMs);
        if (client == null) {
            File dir = new File(mContext.getCacheDir(), "lannorio-cache");
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // The Cache is made once, in the directory of the first call, and clients for every
            // other timeout reuse that same object.
            if (this.cache == null) {
                this.cache = new Cache(dir, 50 * 1024 * 1024);
            }
            List<Protocol> protocolList = new ArrayList<>();
            protocolList.add(Protocol.HTTP_2);
            protocolList.add(Protocol.HTTP_1_1);
            // Protocols are listed HTTP/2 first with HTTP/1.1 as the fallback. Connections are
            // limited to the three connection specs given.
            OkHttpClient.Builder builder = enableTls12OnPreLollipop(mContext,
                    new OkHttpClient.Builder().connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                        .protocols(protocolList)
                        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .cache(cache));
            client = builder.build();

            // Picasso.setSingletonInstance throws if a singleton already exists. The exception is
            // logged and the flag stays false, so the next newly built client tries again.
            if (!this.picassoHttpSet) {
                try {
                    Picasso picasso = new Picasso.Builder(mContext)
                            .downloader(new OkHttp3Downloader(client))
                            .build();

                    Picasso.setSingletonInstance(picasso);
                    this.picassoHttpSet = true;
                } catch (Exception e) {
                    MyLog.d_always("PicassoInit", e.getMessage());
                }
            }

            this.httpclients.put(timeoutMs, client);
        }
        return client;
    }

    /**
     * When pt is still null, blocks until the PrettyTime task has run. initPrettyTime or
     * initRealmAndPrettyTime must be called first, because futurePrettyTime is null until then. An
     * interrupt is swallowed and the wait repeated; a failed task is printed and pt is returned,
     * possibly still null.
     */
    public PrettyTime getPrettyTime() {
        boolean retry = true;
        if (this.pt == null) {
            while (retry) {
                retry = false;
                try {
                    futurePrettyTime.get();
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    retry = true;
                }

            }
        }
        return this.pt;
    }

    /**
     * Delegates to the stored consent state; the ads config has separate NP fields for the
     * non-personalized case.
     */
    public boolean hasAdsPersonalization(Context mContext) {
        return ConsentManagement.canShowPersonalizedAds(mContext);
    }

    /**
     * Builds PrettyTime on the pool so the caller is not blocked; getPrettyTime waits on the
     * stored future.
     */
    public void initPrettyTime() {
        this.futurePrettyTime = this.threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("initPrettyTime");
                pt = new PrettyTime();
            }
        });
    }

    /**
     * Realm.init runs on the pool; code that uses Realm can call waitRealmInitDone first to wait
     * for it.
     */
    public void initRealm(final Context mContext) {
        this.futureRealm = this.threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Realm.init(mContext);
                initDoneRealm = true;
            }
        });
    }

    public void initRealmAndPrettyTime(final Context mContext) {
        // Realm and PrettyTime share one task, so both futures point to it and waiting on either
        // waits for both.
        this.futurePrettyTime = this.futureRealm = this.threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("initRealm");
                Realm.init(mContext);
                initDoneRealm = true;
                pt = new PrettyTime();
            }
        });
    }

    /**
     * Returns at once when initDoneRealm is true; otherwise it waits on futureRealm, repeats the
     * wait after an interrupt, and returns after a failed task with the flag still false.
     */
    public void waitRealmInitDone() {
        boolean retry = true;
        if (!initDoneRealm) {
            while (retry) {
                retry = false;
                try {
                    futureRealm.get();
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    retry = true;
                }

            }
        }
    }

    /**
     * Same waiting pattern for AppLovin. If the flag is false, initApplovin or
     * initAudienceNetworkAndApplovin must already have stored a future.
     */
    public void waitApplovinInitDone() {
        boolean retry = true;
        if (!initDoneApplovin) {
            while (retry) {
                retry = false;
                try {
                    futureApplovin.get();
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    retry = true;
                }

            }
        }
    }

    /**
     * Same waiting pattern for Audience Network, on the future stored by initAudienceNetwork or
     * initAudienceNetworkAndApplovin.
     */
    public void waitAudienceNetworkInitDone() {
        boolean retry = true;
        if (!initDoneAudienceNetwork) {
            while (retry) {
                retry = false;
                try {
                    futureAudienceNetwork.get();
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    retry = true;
                }

            }
        }
    }

    /**
     * Without AppLovin the flag is set at once and no task is submitted, so waitApplovinInitDone
     * returns without touching the null future.
     */
    public void initApplovin(final Context mContext) {
        if (AppLovin.hasApplovin()) {
            this.initDoneApplovin = false;
            this.futureApplovin = this.threadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("initApplovin");
                    AppLovin.initAppLovin(mContext);
                    initDoneApplovin = true;
                }
            });
        } else {
            this.initDoneApplovin = true;
        }
    }

    /**
     * Reads "ShowNewButton" from preferences once, defaulting to true, and caches it;
     * setNewButtonShowing updates both the preference and the cache.
     */
    public boolean shouldShowNewButtonInActionBarDrawerToggle(Context context) {
        if (this.showNewButton == null) {
            this.showNewButton = getSharedPrefs(context).getBoolean("ShowNewButton", true);
        }

        return Boolean.TRUE.equals(this.showNewButton);
    }

    public void setNewButtonShowing(Context context, boolean show) {
        getSharedPrefs(context).edit().putBoolean("ShowNewButton", show).apply();
        this.showNewButton = show;
    }

    /**
     * With threaded false the SDK is initialized on the calling thread, so the flag is already
     * true on return and no future is stored.
     */
    public void initAudienceNetwork(Context mContext, boolean threaded) {
        if (FBAppInit.shouldInitialize(mContext)) {
            this.initDoneAudienceNetwork = false;
            if (threaded) {
                this.futureAudienceNetwork = this.threadExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("initAudienceNetwork");
                        FBAppInit.initAudienceNetwork(mContext);
                        initDoneAudienceNetwork = true;
                    }
                });
            } else {
                FBAppInit.initAudienceNetwork(mContext);
                initDoneAudienceNetwork = true;
            }
        } else {
            this.initDoneAudienceNetwork = true;
        }
    }

    public void initAudienceNetworkAndApplovin(Context mContext) {
        // Runs both SDK inits in sequence on one worker, so both futures point to it and
        // waitApplovinInitDone waits for both.
        this.futureApplovin = this.futureAudienceNetwork = this.threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("initAudienceNetwork");
                // Audience network init
                if (FBAppInit.shouldInitialize(mContext)) {
                    initDoneAudienceNetwork = false;
                    FBAppInit.initAudienceNetwork(mContext);
                }
                // The Audience Network flag turns true before AppLovin starts, so a
                // waitAudienceNetworkInitDone call made after this point returns at once instead
                // of waiting on the shared future.
                initDoneAudienceNetwork = true;

                if (AppLovin.hasApplovin()) {
                    initDoneApplovin = false;
                    AppLovin.initAppLovin(mContext);
                }
                initDoneApplovin = true;
            }
        });
    }

    /**
     * Same waiting pattern, with log lines before and after the block; initMobileAds must already
     * have run if initDoneMobileAds is still false.
     */
    public void waitMobileAdsInitDone() {
        MyLog.d("MobileAds", "waitMobileAdsInitDone");
        boolean retry = true;
        if (!initDoneMobileAds) {
            while (retry) {
                retry = false;
                try {
                    MyLog.d("MobileAds", "suspending");
                    futureMobileAds.get();
                    MyLog.d("MobileAds", "awaken");
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    retry = true;
                }

            }
        }
    }

    /**
     * Submits only once: after the first call futureMobileAds is non-null, so repeated calls do
     * nothing, including while the task is still running.
     */
    public void initMobileAds(final Context mContext) {
        MyLog.d("MobileAds","initMobileAds");
        if (this.futureMobileAds == null) {
            this.futureMobileAds = this.threadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("initMobileAds");
                    // MobileAds init
                    MobileAds.initialize(mContext);
                    // Mute all apps
                    MobileAds.setAppVolume(0);
                    MobileAds.setAppMuted(true);
                    MyLog.d_always("MobileAds", "Initialized muted");
                    // Set only after the volume and mute calls, so a finished wait also means the
                    // mute settings are applied.
                    initDoneMobileAds = true;
                }
            });
        }
    }

    /**
     * Null or empty input is ignored. The URL is recorded before the task runs, so repeating the
     * same URL, even mid-download, does not resubmit, while any different URL starts another
     * download.
     */
    public void loadBList(final Context context, String urlList) {
        if (urlList == null || urlList.isEmpty()) {
            return;
        }
        if (this.currentBLUrlList == null || !this.currentBLUrlList.equals(urlList)) {
            this.currentBLUrlList = urlList;
            this.threadExecutor.submit(new BLDownloadRunnable(context, urlList));
        }
    }

    /**
     * Null until a blacklist file with at least one line has been loaded; each load replaces the
     * whole list instead of editing it.
     */
    public ArrayList<String> getUrlBlacklist() {
        return this.urlBlacklist;
    }

    public ExecutorService getThreadExecutor() {
        return this.threadExecutor;
    }

    /**
     * Keeps the pair with the earliest date. The stored date starts at 0, so the first call is
     * always taken: after date 100, a call with 50 replaces it and one with 200 is ignored. A
     * stored date of 0 or less lets the next call replace it.
     */
    public void setUri(String uri, long date) {
        if (this.date <= 0 || date < this.date) {
            this.date = date;
            this.uri = uri;
        }
    }

    public String getUri() {
        return this.uri;
    }

    /**
     * Null until initSERVERS_ARRAY has run.
     */
    public String getBACKEND_URL() {
        return BACKEND_URL;
    }

    public String[] getSERVERS_ARRAY() {
        return SERVERS_ARRAY;
    }

    public void setSERVERS_ARRAY(String[] serversArray) {
        SERVERS_ARRAY = serversArray;
    }

    public String getSTATS_URL() {
        return STATS_URL;
    }

    public void setSTATS_URL(String url) {
        STATS_URL = url;
    }

    public String getPushUrl() {
        return PUSH_URL;
    }

    public void setPUSH_URL(String url) {
        PUSH_URL = url;
    }

    /**
     * Returns the same value as getSTATS_URL.
     */
    public String getStatsUrl() {
        return STATS_URL;
    }

    // dark mode
    public void loadDarkModeSetting(Context mContext) {
        SharedPreferences prefs = getSharedPrefs(mContext);
        loadDarkModeSetting(mContext, prefs);
    }

    /**
     * Maps the stored theme letter to darkModeEnabled. "A" follows the system night mode, with
     * undefined counted as light; "L" and "D" set it directly; any other value leaves
     * darkModeEnabled as it was. When dark mode is not usable it is forced off whatever the
     * preference says.
     */
    public void loadDarkModeSetting(Context mContext, SharedPreferences prefs) {
        if (darkModeUsable(mContext)) {
            String appTheme = prefs.getString("appColorTheme", mContext.getString(R.string.pref_app_color_theme_default_value));
            if ("A".equals(appTheme)) {
                // automatic system mode
                int nightModeFlags =
                        mContext.getResources().getConfiguration().uiMode &
                                Configuration.UI_MODE_NIGHT_MASK;

                switch (nightModeFlags) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        appTheme = "D";
                        break;

                    case Configuration.UI_MODE_NIGHT_NO:
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    default:
                        appTheme = "L";
                        break;
                }
            }

            if ("L".equals(appTheme)) {
                darkModeEnabled = false;
            } else if ("D".equals(appTheme)) {
                darkModeEnabled = true;
            }
        } else {
            darkModeEnabled = false;
        }
    }

    /**
     * True when the resource forces dark mode on, or when the installed WebView reports support
     * for the FORCE_DARK feature.
     */
    public boolean darkModeUsable(Context mContext) {
        return mContext.getResources().getBoolean(R.bool.darkModeAlwaysEnabled)
                || WebViewFeature.isFeatureSupported("FORCE_DARK");
    }

    /**
     * Uses the flag set by loadDarkModeSetting; as darkModeEnabled starts false, the light style
     * applies until that method has run. The analytics property and the crash log line are sent
     * only when mServices is given.
     */
    public void setThemeAccordingToDarkMode(Context mContext, MobileServices mServices) {
        if (darkModeEnabled) {
            mContext.setTheme(R.style.myapp_darkTheme);
            if (mServices != null) {
                mServices.AnalyticsSetUserProperty(mContext, "colorTheme", "Dark");
                MobileServices.crashLog("Dark Mode on");
            }
        } else {
            mContext.setTheme(R.style.myapp_lightTheme);
            if (mServices != null) {
                mServices.AnalyticsSetUserProperty(mContext, "colorTheme", "Light");
                MobileServices.crashLog("Dark Mode off");
            }
        }
    }

    // read it later and favorites notification
    int userNotifiedReadLater = 2;

    /**
     * The counter starts at 2, so this returns true on the first two calls in a process and false
     * after that; it is not persisted.
     */
    public boolean shouldNotifyUserItemReadLater() {
        if (userNotifiedReadLater > 0) {
            userNotifiedReadLater--;
            return true;
        }
        return false;
    }

    /**
     * Same countdown for favorites, separate from the read-later counter.
     */
    int userNotifiedFavorite = 2;

    public boolean shouldNotifyUserItemFavorite() {
        if (userNotifiedFavorite > 0) {
            userNotifiedFavorite--;
            return true;
        }
        return false;
    }

    /**
     * Cached ShowNewButton value; null means it has not been read from preferences yet.
     */
    Boolean showNewButton = null;

    /**
     * Downloads the list at urlList into the file "blist" in the files dir, then loads its lines
     * into urlBlacklist. It runs on the pool, so urlBlacklist is assigned from a worker thread.
     */
    public class BLDownloadRunnable implements Runnable {
        String urlList;
        Context mContext;

        public BLDownloadRunnable(Context context, String url) {
            this.urlList = url;
            this.mContext = context;
        }

        @Override
        public void run() {
            // One file serves every URL; LastBlackListUrl records which URL the file came from.
            File f = new File(this.mContext.getFilesDir(), "blist");
            SharedPreferences prefs = getInstance().getSharedPrefs(this.mContext);

            // fetch blacklist if not exists or if URL ist different
            try {
                // Downloads only when no file exists or the file came from a different URL, so a
                // restart with the same URL reuses the file without any network request.
                if (!f.exists() || !prefs.getString("LastBlackListUrl", "")
                        .equals(this.urlList)) {
                    MyLog.i_always("LANNORIO", "BLIST Fetching blacklist: " + this.urlList);
                    // Uses the 5000 ms client, and FirebasePerfOkHttpClient.execute runs the call
                    // synchronously with performance tracing.
                    Response response = FirebasePerfOkHttpClient.execute(Globals.getInstance().getHttpclient(this.mContext
                            .getApplicationContext()).newCall(new Request.Builder().url(this.urlList).build()));
                    // The file is opened for writing only for a successful response with a body.
                    // An error status or a null body leaves the file and the recorded URL as
                    // they were.
                    ResponseBody body = response.body();
                    try {
                        if (body != null && response.isSuccessful()) {
                            BufferedSink sink = Okio.buffer(Okio.sink(f));
                            try {
                                // Okio.sink(File) opens the file for writing from the start, so
                                // the body replaces the previous content.
                                sink.writeAll(body.source());
                            } finally {
                                sink.close();
                            }
                            // The URL is recorded only after the file is fully written, so a
                            // failed write leads to another download on the next run.
                            prefs.edit().putString("LastBlackListUrl", this.urlList).commit();
                        }
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                // Network and write errors are printed, and loading still goes on with whatever
                // file exists.
                e.printStackTrace();
            }

            MyLog.i_always("LANNORIO", "BLIST Loading blacklist " + prefs
                    .getString("LastBlackListUrl", "Not downloaded yet"));
            // load fetched blacklist
            try {
                // A file that was never downloaded throws FileNotFoundException, which is printed,
                // and urlBlacklist stays as it was.
                BufferedReader reader = new BufferedReader(new FileReader(f));

                ArrayList<String> urls = new ArrayList<>();
                String line = reader.readLine();
                while (line != null) {
                    // One entry per line, kept exactly as read, empty lines included.
                    urls.add(line);
                    line = reader.readLine();
                }

                // An empty file keeps the previous list instead of clearing it.
                if (urls.size() > 0) {
                    urlBlacklist = urls;
                }

                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
