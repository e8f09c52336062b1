/*
 * Main screen of a news reader: it shows feed lists as pages of a tabbed ViewPager and opens
 * articles in a web view panel that slides up over the list. onCreate builds the UI through
 * initMainContent, starts the consent check that leads to startPersonlizedAds or
 * startNonPersonlizedAds, and reads the launch intent. Feeds are built by initFeedsInfo, from
 * onStart or from onRemoteConfigCallback, and shown by loading a pager adapter. Each feed download
 * runs on the Globals thread executor as a FeedRunnable and reports back through ThreadHandler,
 * which installs a SingleFeedAdapter and redraws the page through setFeed and updateFeedView.
 * Opening an item goes through the showNewsItem overloads and sets status to STATE_ITEM_VISIBLE;
 * performBack and performBackImpl restore STATE_LIST_VISIBLE. Most methods share the status,
 * state.feeds, wv, the current* article fields, mAdsImpl and lifeCycleListeners, so their call
 * order matters.
 */
package it.lannorio.newsengine;

import CustomWebView.MyWebView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.realm.Realm;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedsPagerAdapter;
import it.lannorio.Adapters.HistoryPagerAdapter;
import it.lannorio.Adapters.LoadingAdapter;
import it.lannorio.Adapters.ReadLaterPagerAdapter;
import it.lannorio.Adapters.SingleFeedAdapter;
import it.lannorio.Adapters.StarredPagerAdapter;
import it.lannorio.Ads.AdsManager;
import it.lannorio.Ads.NativeAds;
import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.MobileServices;
import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.globals.Globals;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.interfaces.LifeCycleListener;
import it.lannorio.interfaces.OnAdsConfigInterface;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.models.ExtraTopic;
import it.lannorio.models.FeedData;
import it.lannorio.models.FeedInfo;
import it.lannorio.models.FeedItem;
import it.lannorio.models.NewsItem;
import it.lannorio.notifications.Notifications;
import it.lannorio.utils.AppConfig;
import it.lannorio.utils.AppRater;
import it.lannorio.utils.ChangeLog;
import it.lannorio.utils.ConsentManagement;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.ScrollAwareFABBehavior;
import it.lannorio.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.collection.ArrayMap;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import androidx.core.content.ContextCompat;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import com.google.android.ump.FormError;
import androidx.core.view.MenuItemCompat;
import unnamed.MyWebChromeClient;
import unnamed.MyWebViewClient;
import androidx.work.OneTimeWorkRequest;
import androidx.viewpager.widget.PagerAdapter;
import org.ocpsoft.prettytime.PrettyTime;
import com.google.android.ump.UserMessagingPlatform;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.WorkManager;

/**
 * The activity is its own drawer-item listener, its own page-change listener for viewPager, and
 * the target of remote-configuration callbacks. Globals receives it through
 * setRemoteConfigCallback in onCreate.
 */
public class LannorioRssReaderActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, OnAdsConfigInterface {
    private static final String TAG = "LannoRioReader";
    /**
     * The two values that status takes. status decides which panel is visible, what back and home
     * do, which toolbar is the action bar, and which snackbar anchor is used.
     */
    public static final int STATE_LIST_VISIBLE = 0;
    public static final int STATE_ITEM_VISIBLE = 1;
    /**
     * Ids for options-menu entries. onOptionsItemSelected offers every item to the current pager
     * adapter first, so an adapter that claims one of these ids handles it before the switch below
     * sees it.
     */
    public static final int MENU_JUMPTO = 14;
    public static final int MENU_CLEAR_HISTORY = 24;
    public static final int MENU_CLEAR_FAVORITE = 25;
    public static final int MENU_CLEAR_READLATER = 26;
    public static final int MENU_REFRESH = 6;
    static final int MENU_LOADIMAGE = 10;
    static final int MENU_FONT_SIZE_PLUS = 21;
    static final int MENU_FONT_SIZE_MINUS = 22;
    static final int MENU_HOME = 5;
    static final int MENU_SHARE = 4;
    static final int MENU_SETTINGS = 3;
    static final int MENU_EXIT = 7;
    static final int MENU_FEEDBACK = 8;
    static final int MENU_ABOUT = 9;
    static final int MENU_CHANGELOG = 11;
    static final int MENU_PROMOTE_APP_1 = 18;
    static final int MENU_PROMOTE_APP_2 = 19;
    static final int MENU_PROMOTE_APP_3 = 20;

    /**
     * The message code that ThreadHandler accepts. A message with this code must carry a FeedData
     * object in msg.obj.
     */
    public static final int MESSAGE_FEED_DATA = 169;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The product is computed in int arithmetic, fits, and is
     * then widened. Eight days is 691,200,000 ms.
     */
    private static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    private static final long EIGHT_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 8;
    /**
     * The notification-permission prompt uses its own preferences file rather than the Globals
     * shared preferences. It stores the time the explanation dialog was last shown and how often
     * the user turned it down.
     */
    private static final String PREFS_NAME = "NotificationPermissionPrefs";
    private static final String POST_NOTIFICATION_LAST_DIALOG_SHOWN = "PostNotificationLastDialogShown";
    /**
     * The request code passed to requestPermissions for the notification permission.
     * onRequestPermissionsResult handles every result the same way, whatever the code.
     */
    private final static int POST_NOTIFICATIONS_REQUEST_CODE = 73541;
    private static final String POST_NOTIFICATION_DIALOG_SHOWN_COUNT = "PostNotificationDialogShownCount";
    /**
     * Set to true while the consent library reports that ads cannot be requested yet.
     * onRemoteConfigCallback does not restart ads while it is true.
     */
    boolean waitingConsent;
    /**
     * Cleared each time an article is opened or closed. While it is true, showFABMenu leaves out
     * the star and read-later buttons.
     */
    public boolean navigatedAway;
    public String currentContent; // in case of data to load in web view
    public NewsItem selectedArticle;
    /**
     * Counts back presses on the list screen when exit confirmation is off. The first press only
     * shows a toast, the second finishes. Page changes, opening an article and initMainContent
     * reset it to 0.
     */
    public int timesBack;
    public MyWebView wv;
    public RelativeLayout relativeLayoutWV;
    public RelativeLayout linearLayoutLV;
    public ProgressBar wvpb;
    public Handler mUIThreadHandler;
    /**
     * The list position of the open article, or -1 when no article is open or the position is
     * unknown. It is logged as browse_depth only when it is not negative.
     */
    public int currentDepth;
    /**
     * Holds ADS_PERSONALIZED or ADS_NON_PERSONALIZED, set by whichever start method ran last.
     * showNewsItem reports the opened URL to the ads manager only in the personalized case.
     */
    public int adStatus;
    /**
     * True from onCreate until the first onStart, which then moves the pager back to page 0 and
     * clears the flag. exitApp also sets it just before finishing.
     */
    public boolean isAppStarting = false;
    public ThreadHandler threadHandler;
    public boolean hwAccelDisabled = false;
    public HashMap<String, Integer> maxDepths;

    public CoordinatorLayout coordinatorLayout2;
    /**
     * Created fresh in initMainContent. It holds the feed list (null until initFeedsInfo runs),
     * the screen width and the maximum image size.
     */
    public InstanceState state;
    public AdsManager mAdsImpl;
    private ViewFlipper newsAdContainerView;
    /**
     * Receives the activity's pause, resume, stop and configuration events. startAds adds the
     * current ads manager, and each start method removes the previous manager first so only one is
     * registered.
     */
    public ArrayList<LifeCycleListener> lifeCycleListeners;
    public String currentTitle;
    public String currentUrl;
    public String currentFeed;
    /**
     * Image-loading mode: "Y" (always), "W" (Wi-Fi only) or "N" (never), as decoded by
     * automaticImageLoading. It is read from the ImagesDownload preference with a default of "Y".
     */
    public String imagesLoad;
    public int countZoomInShowToast;
    public ViewFlipper vf;

    /**
     * Starts at 0, which is STATE_LIST_VISIBLE, because Java initialises int fields to zero.
     */
    int status;
    /**
     * Wall-clock time in ms when the current article was opened. performBackImpl uses it for the
     * ms_spent value and to decide whether the banner is due for a reload.
     */
    long timeStartReadingArticle;
    /**
     * The three collections below are rebuilt by every initFeedsInfo call. FeedsOrder lists
     * enabled feed names in display order, and the two maps give each name's description and URL.
     */
    private HashMap<String, String> FeedDescs;
    private HashMap<String, String> FeedUrls;
    private ArrayList<String> FeedsOrder;
    /**
     * Tells whether the article being read came from a remote page (true) or from inline feed HTML
     * (false). It is logged when the article is closed.
     */
    private boolean read_on_web;
    private boolean isFABOpen;
    private boolean adsUIReady;
    /**
     * -1 means "not read yet". setDefaultFontSize fills these lazily, and onCreate and
     * onActivityResult set them back to -1 so that changed settings are read again.
     */
    private int wvFontSize = -1;
    private int wvDefaultFontSize = -1;
    private int wvDefaultFixedFontSize = -1;
    private int wvMinimumFontSize = -1;
    private MyWebChromeClient myWebChromeClient;
    /**
     * The filtered user agent, computed once from the first web view built after a reset and
     * reused for later ones. onActivityResult clears it.
     */
    private String wvUserAgent;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Extra request headers for loadUrl. They are created once in showNewsItem with
     * X-Requested-With mapped to null and reused for every remote load after that.
     */
    private ArrayMap requestHeaders;
    /**
     * The article requested by the launch or a new intent, together with the analytics source
     * name. onStart or onNewIntent shows it and then clears it.
     */
    private NewsItem startNewsItem;
    private String startNewsItemSource;
    private FeedSettings feedSettings;
    private FloatingActionButton fab_browser;
    private FloatingActionButton fab_font_plus;
    private FloatingActionButton fab_font_minus;
    private FloatingActionButton fab_read_later;
    private FloatingActionButton fab_share;
    private FloatingActionButton fab_star;
    private FloatingActionButton fab_share_fb;
    private FloatingActionButton fab_share_tw;
    private FloatingActionButton fab_load_image;
    /**
     * Stays null when the layout has no floating action button. Every FAB helper returns early in
     * that case, and onPrepareOptionsMenu then adds toolbar actions for font size, web site and
     * share.
     */
    private FloatingActionButton fab_menu = null;
    private ViewPager viewPager;
    private TabLayout tabs;
    private NavigationView navigation;
    private DrawerLayout navDrawerLayout;
    private RelativeLayout newsAdContainerViewPortrait;
    private RelativeLayout newsAdContainerViewLandscape;
    private ViewFlipper articleAdContainerView; //Ads for text only articles
    private RelativeLayout articleAdContainerViewPortrait; //Layout ads for text only articles
    private RelativeLayout articleAdContainerViewLandscape; //Layout ads for text only articles
    private Toolbar toolbar1;
    private Toolbar toolbar2;
    private boolean GDPREnabled;
    /**
     * Extra pager topics built from remote configuration by parseExtraTopicsConfig.
     * populateNavigationViewMenu and onNavigationItemSelected read it.
     */
    private ArrayList<ExtraTopic> extraTopics;
    public PrettyTime pt;
    /**
     * Counts remote page starts, excluding inline-content loads, since the current article was
     * opened. It is logged as links_opened.
     */
    int articlesOpenedInWebview;
    private int viewPagerOldPosition;
    /**
     * Time in ms of the last onStop, or 0 once onStart has run. onStart compares it with the
     * banner reload interval.
     */
    private long onStopTime;
    private AppConfig mAppConfig;
    private ChangeLog cl = null;
    /**
     * updateActionBarDrawerBadge switches the drawer toggle between the badge drawable and this
     * default arrow drawable, which is kept so it can be put back.
     */
    private BadgeDrawerArrowDrawable badgeDrawerArrowDrawable;
    private DrawerArrowDrawable defaultDrawerArrowDrawable;


    /**
     * End actions for the closeFABMenu animations. Each button is made invisible only after it has
     * slid back under the main button, so it stays visible during the 100 ms collapse.
     */
    Runnable hideFabFontPlus = new Runnable() {
        @Override
        public void run() {
            fab_font_plus.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabFontMinus = new Runnable() {
        @Override
        public void run() {
            fab_font_minus.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabBrowser = new Runnable() {
        @Override
        public void run() {
            fab_browser.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabShare = new Runnable() {
        @Override
        public void run() {
            fab_share.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabStar = new Runnable() {
        @Override
        public void run() {
            fab_star.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabReadLater = new Runnable() {
        @Override
        public void run() {
            fab_read_later.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabLoadImage = new Runnable() {
        @Override
        public void run() {
            fab_load_image.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabShareFB = new Runnable() {
        @Override
        public void run() {
            fab_share_fb.setVisibility(View.INVISIBLE);
        }
    };

    Runnable hideFabShareTW = new Runnable() {
        @Override
        public void run() {
            fab_share_tw.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Runs after a child button's own hide animation in hideFABMenu. It resets translation,
     * visibility and alpha so that the next showFABMenu starts from the centre of the main button
     * at full opacity.
     */
    FloatingActionButton.OnVisibilityChangedListener fabListenerReset = new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
            super.onHidden(fab);
            fab.setTranslationY(0);
            fab.setVisibility(View.INVISIBLE);
            fab.setAlpha(1f);
        }
    };

    /**
     * Opens the current article URL, including any link the user followed inside the web view,
     * because onPageStarted keeps currentUrl up to date.
     */
    private void OpenInExternalBrowser() {
        OpenInExternalBrowser(currentUrl);
    }

    /**
     * Converts the image-loading preference into a yes or no. null and "Y" give true. "W" gives
     * true only when the device has Wi-Fi hardware and the Wi-Fi network is connected. "N" and any
     * other value give false. It is static so code that has only a Context can call it.
     */
    public static boolean automaticImageLoading(String imagesLoad, Context ctx) {
        if (imagesLoad == null) return true;
        switch (imagesLoad) {
            case "Y":
                return true;
            case "W":
                // Load automatically only when connected to Wi-Fi
                if (ctx.getPackageManager().hasSystemFeature("android.hardware.wifi")) {
                    ConnectivityManager cm =
                            (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netWiFi = null;
                    // If the connectivity service is missing, netWiFi stays null and the result is
                    // false.
                    if (cm != null) {
                        netWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    }
                    return netWiFi != null && netWiFi.isConnected();
                } else {
                    return false;
                }
            case "N":
            default:
                return false;
        }
    }

    /**
     * With the interstitial ad model, an interstitial is always kept loading. Under any other
     * model, the Globals check decides, from the preferences, whether another interstitial may be
     * shown today.
     */
    private void checkAndLoadInterstitial(SharedPreferences sp) {
        MyLog.d("Ads", "Check and Load Interstitial");
        if (mAdsImpl != null) {
            if (mAdsImpl.getAdModel() == AdsManager.AD_MODEL_INTERSTITIALS) {
                mAdsImpl.ensureInterstitialLoading();
            } else {
                if (Globals.getInstance().shouldShowInterstitials(this, sp)) {
                    mAdsImpl.ensureInterstitialLoading();
                } else {
                    MyLog.d(TAG, "CheckAndLoadInterstitial: no more interstitials for today");
                }
            }
        }
    }

    /**
     * Slides each child button back to translation 0 over 100 ms and hides it when the slide ends.
     * The social buttons are handled only when the same resource flag as in showFABMenu is set, so
     * both methods always act on the same set of buttons.
     */
    private void closeFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = false;
        fab_font_plus.animate().setDuration(100).translationY(0f).withEndAction(hideFabFontPlus);
        fab_font_minus.animate().setDuration(100).translationY(0f).withEndAction(hideFabFontMinus);
        fab_browser.animate().setDuration(100).translationY(0f).withEndAction(hideFabBrowser);
        fab_share.animate().setDuration(100).translationY(0f).withEndAction(hideFabShare);
        fab_star.animate().setDuration(100).translationY(0f).withEndAction(hideFabStar);
        fab_read_later.animate().setDuration(100).translationY(0f).withEndAction(hideFabReadLater);
        fab_load_image.animate().setDuration(100).translationY(0f).withEndAction(hideFabLoadImage);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.animate().setDuration(100).translationY(0f).withEndAction(hideFabShareFB);
            fab_share_tw.animate().setDuration(100).translationY(0f).withEndAction(hideFabShareTW);
        }
    }

    /**
     * The ExitConfirmation preference (default true) decides how exit works. When it is on, a
     * non-cancelable dialog asks before finishing. When it is off, the back press count in
     * timesBack makes a second consecutive press finish the activity.
     */
    private void exitApp(boolean showConfirmation) {
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        if (sp.getBoolean("ExitConfirmation", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.CloseMessage, getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.exitButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    isAppStarting = true;
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.cancelButton,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The first press only warns. timesBack goes back to 0 on a page change or when an
            // article opens, so both presses must happen with neither in between.
            if (timesBack == 0) {
                timesBack++;
                Toast.makeText(this, R.string.exitConfirmationToast, Toast.LENGTH_SHORT).show();
            } else {
                isAppStarting = true;
                finish();
            }
        }
    }

    /**
     * Removes the web-view marker token ("; wv" or ";wv") and the first " Version/..." token, up
     * to the next whitespace, from the engine's user agent. For example, "(Linux; Android; wv)
     * AppleWebKit (KHTML, like Gecko) Version/4.0 Chrome/..." becomes "(Linux; Android)
     * AppleWebKit (KHTML, like Gecko) Chrome/...".
     */
    private String filterUserAgent(MyWebView w) {
        String userAgent = w.getSettings().getUserAgentString();
        if (userAgent.contains("; wv")) {
            userAgent = userAgent.replace("; wv", "");
        }
        if (userAgent.contains(";wv")) {
            userAgent = userAgent.replace(";wv", "");
        }
        if (userAgent.contains(" Version/")) {
            userAgent = userAgent.replaceFirst(" Version/\\S*", "");
        }
        return userAgent;
    }

    /**
     * Connects the consent outcome to ad start: true starts personalized ads and false starts
     * non-personalized ads.
     */
    private void gotConsent(boolean value) {
        if (value) {
            startPersonlizedAds();
        } else {
            startNonPersonlizedAds();
        }
    }

    /**
     * Used when the scroll-aware behaviour hides the main button. Each child uses the FAB's own
     * hide animation and fabListenerReset cleans up afterwards, so the children leave together
     * with the main button.
     */
    private void hideFABMenu() {
        if (fab_menu == null) {
            return;
        }
        fab_font_plus.hide(fabListenerReset);
        fab_font_minus.hide(fabListenerReset);
        fab_browser.hide(fabListenerReset);
        fab_share.hide(fabListenerReset);
        fab_star.hide(fabListenerReset);
        fab_read_later.hide(fabListenerReset);
        fab_load_image.hide(fabListenerReset);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.hide(fabListenerReset);
            fab_share_tw.hide(fabListenerReset);
        }
        isFABOpen = false;
    }

    /**
     * The Globals flag is set before the SDKs are initialised. A repeated call, such as one from
     * both onCreate's consent callback and a start*Ads method, therefore returns at once and
     * initialises nothing a second time.
     */
    public static void initAds(Context appContext) {
        Globals g = Globals.getInstance();
        if (g.adsInited) {
            MyLog.d("initAds", "ads already inited");
            return;
        }
        g.adsInited = true;
        MyLog.d("initAds", "initializing ads");
        g.initMobileAds(appContext);
        g.initAudienceNetworkAndApplovin(appContext);
    }

    /**
     * Returns true if either index is negative or out of range, or if any link in the path state →
     * feeds → FeedInfo → feedData → feed is null. The public item handlers called by adapters
     * check this before they index into the lists.
     */
    private boolean isNewsItemInvalid(int feedIndex, int item) {
        return feedIndex < 0 || item < 0 || state == null || state.feeds == null || feedIndex >= state.feeds.size() || state.feeds.get(feedIndex) == null || state.feeds.get(feedIndex).feedData == null || state.feeds.get(feedIndex).feedData.feed == null || item >= state.feeds.get(feedIndex).feedData.feed.size();
    }

    /**
     * The web view shows inline content when its URL is null or an about: page. In that case the
     * stored HTML is loaded again with images turned on; otherwise the remote page is reloaded.
     * "LANNORIO" is the same base marker that onPageStarted and onReceivedTitle ignore.
     */
    private void loadImages() {
        if (wv == null) {
            return;
        }
        if (currentContent != null && (wv.getUrl() == null || wv.getUrl().startsWith("about:"))) {
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.loadDataWithBaseURL("LANNORIO", currentContent, "text/html", "utf-8", null);
        } else {
            wv.getSettings().setLoadsImagesAutomatically(true);
            wv.reload();
        }
    }

    /**
     * Text zoom goes down in steps of 50 above 100 % and in steps of 25 at or below 100 %, and
     * stops at 50. For example: 200 → 150 → 100 → 75 → 50, after which presses change nothing. The
     * zoom event is logged even when the size did not change.
     */
    private void menuFontSizeMinus() {
        if (wv == null) {
            return;
        }
        int fs = wv.getSettings().getTextZoom();
        if (fs > 50) {
            if (fs <= 100) {
                wv.getSettings().setTextZoom(fs - 25);
            } else {
                wv.getSettings().setTextZoom(fs - 50);
            }
            wv.invalidate();
        }
        JSONObject p = new JSONObject();
        try {
            p.put("zoom_in", false);
            p.put("source", currentFeed);
            MobileServices.logEventOpt(this, "article:zoom", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text zoom goes up in steps of 25 below 100 % and in steps of 50 from 100 %, and stops once
     * it reaches 300. For example: 50 → 75 → 100 → 150 → 200 → 250 → 300.
     */
    private void menuFontSizePlus() {
        if (wv == null) {
            return;
        }
        int fs = wv.getSettings().getTextZoom();
        if (fs < 300) {
            if (fs < 100) {
                wv.getSettings().setTextZoom(fs + 25);
            } else {
                wv.getSettings().setTextZoom(fs + 50);
            }
            wv.invalidate();
        }
        JSONObject p = new JSONObject();
        try {
            p.put("zoom_in", true);
            p.put("source", currentFeed);
            MobileServices.logEventOpt(this, "article:zoom", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * An open drawer takes the back action first. When an article is open, the list is restored
     * before an interstitial is tried, so the list is already behind the ad. Only when no
     * interstitial was shown, and only on Android 13 or later, does the notification-permission
     * prompt follow.
     */
    private boolean performBack() {
        if (navDrawerLayout.isDrawerOpen(navigation)) {
            navDrawerLayout.closeDrawer(navigation);
            return true;
        }
        if (status == STATE_ITEM_VISIBLE) {
            MyLog.d("interstitials", "Perform Back item visible");
            boolean rv = performBackImpl();
            if (mAdsImpl != null && !mAdsImpl.showInterstitial()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.checkPostNotificationPermission();
                }
            }
            return rv;
        }
        return performBackImpl();
    }

    /**
     * Does the state change itself. From an article it returns to the list, logs the reading
     * session and resets the web view. From the list it goes to exitApp. For any other status
     * value it returns false.
     */
    private boolean performBackImpl() {
        switch (status) {
            case STATE_ITEM_VISIBLE:
                status = STATE_LIST_VISIBLE;
                long now = new Date().getTime();
                // The reload interval comes from a resource and is compared with millisecond
                // timestamps. Values of 0 or 1 turn the reload off. For example, with 30000 the
                // news banner reloads only if the article stayed open for at least 30 s.
                if (mAdsImpl != null && mAdsImpl.isBannerEnabled()) {
                    long reload = this.getResources().getInteger(R.integer.RemoteConfigDefault_ad_reload_after);
                    if (timeStartReadingArticle > 0 && reload > 1 && now >= timeStartReadingArticle + reload) {
                        mAdsImpl.reloadNewsAd(this.getResources().getConfiguration());
                    }
                }

                // Builds the article:read event. browsed_from uses the tab title for the feeds
                // adapter and the screen name for other adapters. A JSON or null error only loses
                // the event.
                JSONObject p = new JSONObject();
                try {
                    InterfaceElement mIE = (InterfaceElement) viewPager.getAdapter();
                    if (selectedArticle != null) {
                        p.put("article_title", selectedArticle.title);
                        p.put("source", selectedArticle.newsfeed);
                    }
                    if (mIE != null) {
                        if (mIE instanceof FeedsPagerAdapter) {
                            p.put("browsed_from", ((FeedsPagerAdapter) mIE).getPageTitle(viewPager.getCurrentItem()));
                        } else {
                            p.put("browsed_from", mIE.getScreenName());
                        }
                    }
                    p.put("links_opened", articlesOpenedInWebview);
                    p.put("ms_spent", now - timeStartReadingArticle);
                    p.put("read_on_web", read_on_web);
                    if (wv != null) {
                        p.put("zoom_level", wv.getSettings().getTextZoom());
                    }
                    if (currentDepth > -1) {
                        p.put("browse_depth", currentDepth);
                    }
                    MobileServices.logEvent(this, "article:read", p);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // showNewsItem made toolbar2 the action bar, so toolbar1 is restored here and the
                // logo-only title from initMainContent is applied again.
                setSupportActionBar(toolbar1);
                if (getResources().getBoolean(R.bool.ngineUseIconInToolbar)) {
                    Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
                    toolbar1.setLogo(R.drawable.ngineIconForToolbarText);
                }
                // Clears the per-article state, so that share, the FAB menu and the next events
                // cannot use values from the article just closed.
                supportInvalidateOptionsMenu();
                currentUrl = "";
                currentTitle = "";
                currentFeed = null;
                currentDepth = -1;
                selectedArticle = null;
                navigatedAway = false;
                // The page is blanked first. Then the web view is either destroyed and rebuilt by
                // createWebView, or kept and given a temporary client that clears history on every
                // load, so the next article starts with no back history. In that case showNewsItem
                // installs a new MyWebViewClient.
                if (wv != null) {
                    wv.loadUrl("about:blank");
                    if (getResources().getBoolean(R.bool.recycleWebViewBetweenArticles)) {
                        wv.stopLoading();
                        HigherAPILevelFunctions.onPauseWebView(wv);
                        createWebView(coordinatorLayout2);
                    } else {
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                view.clearHistory();
                                super.onPageFinished(view, url);
                            }

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                view.clearHistory();
                                super.onLoadResource(view, url);
                            }
                        });
                        HigherAPILevelFunctions.onPauseWebView(wv);
                    }
                }
                // The list becomes visible before the article panel slides down. The panel is
                // hidden only when the animation ends, so it stays on screen while it moves.
                linearLayoutLV.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slidedown);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        relativeLayoutWV.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                relativeLayoutWV.startAnimation(animation);
                // Snaps any open FAB children back without animation, so the next article starts
                // with the menu closed.
                resetFABMenu();
                return true;
            case STATE_LIST_VISIBLE:
                exitApp(false);
                return true;
        }
        return false;
    }

    /**
     * Passing true clears the menu and inflates it again, so that extra topics added earlier are
     * not added twice when remote configuration arrives again. Optional items are then turned on
     * from string resources, the locale, the invite support check and whether a changelog resource
     * exists.
     */
    private void populateNavigationViewMenu(boolean first_time) {
        navigation = findViewById(R.id.navigation_view);
        if (first_time) {
            MyLog.d_always("EXTRA", "Clearing menu");
            MenuInflater mi = this.getMenuInflater();
            Menu menu = navigation.getMenu();
            menu.clear();
            mi.inflate(R.menu.menu_navigation, menu);
        }
        Menu menu = navigation.getMenu();
        navigation.setNavigationItemSelectedListener(this);
        //Enable items from variables
        if (!getString(R.string.AppWebPage).isEmpty()) {
            MenuItem item = menu.findItem(R.id.nav_app_web_page);
            item.setVisible(true);
            item.setTitle(String.format(getString(R.string.navigation_app_website), getString(R.string.app_name)));
        }
        // Each promotion is enabled separately by Utils.isAppPromotionEnabled for the device's
        // default country and language.
        String cc = Locale.getDefault().getCountry();
        String lc = Locale.getDefault().getLanguage();
        if (Utils.isAppPromotionEnabled(cc, lc, getString(R.string.promote_other_app_1_countries), getString(R.string.promote_other_app_1_languages))) {
            menu.findItem(R.id.nav_promote_app_1).setVisible(true);
        }
        if (Utils.isAppPromotionEnabled(cc, lc, getString(R.string.promote_other_app_2_countries), getString(R.string.promote_other_app_2_languages))) {
            menu.findItem(R.id.nav_promote_app_2).setVisible(true);
        }
        if (Utils.isAppPromotionEnabled(cc, lc, getString(R.string.promote_other_app_3_countries), getString(R.string.promote_other_app_3_languages))) {
            menu.findItem(R.id.nav_promote_app_3).setVisible(true);
        }
        if (MobileServices.appInviteSupported()) {
            menu.findItem(R.id.nav_invite_friends).setVisible(true);
        } else {
            menu.findItem(R.id.nav_invite_friends).setVisible(false);
        }
        // getIdentifier returns 0 when there is no raw changelog resource, and the changelog item
        // stays as inflated. Any lookup error is ignored.
        try {
            int change_log_resource = this.getResources().getIdentifier("changelog", "raw", this.getPackageName());
            if (change_log_resource != 0) {
                menu.findItem(R.id.nav_changelog).setVisible(true);
            }
        } catch (Exception e) {
        }
        if (extraTopics != null) {
            int newsTopicsAdded = 0;
            int notNewsTopicsAdded = 0;

            for (ExtraTopic et : extraTopics) {
                MenuItem item;
                // News topics go into the news-feeds group with order 110, 111, …; other topics go
                // into the commands group with order 510, 511, …. This keeps each kind together
                // and in configuration order within its group.
                if (et.topicKind == 1) {
                    MyLog.d_always("EXTRA", "ET " + et.topicClassName);
                    item = menu.add(R.id.nav_newsfeeds_group, et.menuId, newsTopicsAdded + 110, et.titleId);
                    newsTopicsAdded++;
                } else {
                    item = menu.add(R.id.nav_commands_group, et.menuId, notNewsTopicsAdded + 510, et.titleId);
                    notNewsTopicsAdded++;
                }
                item.setIcon(ContextCompat.getDrawable(this, et.iconId));
            }
        }
    }

    /**
     * Reads an intent into startNewsItem. It returns true for an extras bundle with a "link" key,
     * even if required fields are missing, and for an intent that has a data URI. Otherwise it
     * returns false. A notification timestamp "ts" can arrive as a Long, an Integer or a numeric
     * String; any other type, or a parse failure, leaves it at -1.
     */
    private boolean processIntent(Intent intent, SharedPreferences sp) {
        long ts = -1;
        long lastNotif = 0;
        Bundle extra = intent.getExtras();
        Uri data = intent.getData();
        if (extra != null) {
            MyLog.d_always("Launch intent contains", " extras ");
            for (String k : extra.keySet()) {
                MyLog.d(TAG, k + " : " + (extra.get(k) != null ? extra.get(k) : "NULL"));
            }
            if (extra.containsKey("google.message_id")) {
                MyLog.d(TAG, "Google message id: " + extra.get("google.message_id"));
            }
            // lastNotif is read here only so it can be logged together with ts.
            lastNotif = sp.getLong("LastNotificationProcessed", 0);
            if (extra.containsKey("ts")) {
                // The timestamp may arrive as a number or as a string
                Object tsValue = extra.get("ts");
                if (tsValue instanceof Long || tsValue instanceof Integer) {
                    try {
                        ts = ((Number) tsValue).longValue();
                    } catch (ClassCastException e) {
                        MyLog.e("Launch intent", "Unable to parse TS param");
                        ts = -1;
                    }
                } else if (tsValue instanceof String) {
                    try {
                        ts = Long.parseLong(extra.getString("ts"));
                    } catch (Exception e) {
                        MyLog.e("Launch intent", "Unable to parse TS param");
                        ts = -1;
                    }
                }
            }
            MyLog.d_always("Launch intent", " got ts:" + ts + " lastnotif:" + lastNotif);
            if (extra.containsKey("link")) {
                startNewsItem = new NewsItem();
                startNewsItem.link = extra.getString("link");
                startNewsItem.mlink = extra.getString("mlink", null);
                startNewsItem.newsfeed = extra.getString("newsfeed", null);
                startNewsItem.title = extra.getString("title", null);
                startNewsItem.content = extra.getString("content", null);
                startNewsItem.nfname = extra.getString("nfname", null);
                if (extra.containsKey("SOURCE")) {
                    startNewsItemSource = extra.getString("SOURCE");
                } else {
                    startNewsItemSource = null;
                }
                // link, title and newsfeed are required. If any of them is missing, no article is
                // opened, but the method still returns true.
                if (startNewsItem.link == null || startNewsItem.title == null || startNewsItem.newsfeed == null) {
                    MyLog.d_always("Launch intent", "error, null fields in launch intent");
                    startNewsItem = null;
                    return true;
                } else {
                    MyLog.d_always("Launch intent contains", "url: " + startNewsItem.link);
                    // Marks now as the time the last notification was processed, then reports the
                    // notification open to analytics and through Utils.sendStats with the parsed
                    // timestamp.
                    sp.edit().putLong("LastNotificationProcessed", new Date().getTime()).apply();
                    MobileServices mService = MobileServices.getInstance(this);
                    if (mService != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", startNewsItem.link);
                        bundle.putString("item_name", startNewsItem.title.toString());
                        bundle.putString("item_brand", startNewsItem.newsfeed);
                        bundle.putString("item_url", startNewsItem.link);
                        mService.AnalyticsLogEvent(this, "My_Notif_Open", bundle);
                    }
                    Utils.sendStats(this.getApplicationContext(), "nopen", startNewsItem.link, startNewsItem.img, startNewsItem.mlink, startNewsItem.newsfeed, startNewsItem.nfname, startNewsItem.title, ts);
                    return true;
                }
            }
        }
        // This is reached only when the extras had no "link" key. Any data URI, such as one from a
        // view intent, is opened as a bare link.
        if (data != null) {
            startNewsItem = new NewsItem();
            startNewsItem.link = data.toString();
            return true;
        }
        return false;
    }

    /**
     * Builds a NewsItem from a feed entry. For multisite feeds the entry's category is the source
     * name; otherwise the feed title is. ReadItemManager.readLater returns a flag that is passed
     * on as the error value of the snackbar.
     */
    private void readLater(int feedIndex, FeedItem item, boolean mark, int depth) {
        NewsItem news = new NewsItem();
        news.link = item.Link;
        news.mlink = item.mLink;
        if (state.feeds.get(feedIndex).feedData.multisite) {
            news.newsfeed = item.Category.toString();
        } else {
            news.newsfeed = state.feeds.get(feedIndex).FeedTitle;
        }
        news.title = item.Title;
        news.content = null;
        news.date = item.PubDate;
        news.img = item.getImg();

        PagerAdapter vp = viewPager.getAdapter();
        // The current pager adapter must implement InterfaceElement. The value has the form
        // "<screen name>:<tab title>".
        String browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());

        ReadItemManager ri = ReadItemManager.getInstance();
        boolean failed;
        if (mark) {
            failed = ri.readLater(news, true);
        } else {
            failed = ri.readLater(news, false);
        }
        MobileServices.getInstance(this).appsFlyerLogEvent(this, "articleSaved", null);
        notifyItemReadLater(mark, failed);
        JSONObject p = new JSONObject();
        try {
            p.put("article_title", news.title).
                    put("sponsored", false).
                    put("browsed_from", browsedFrom).
                    put("source", news.newsfeed).put("unmark", !mark);
            if (depth > -1) {
                p.put("browse_depth", depth);
            }
            MobileServices.logEvent(this, "article:saved_to_read_later", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like closeFABMenu, but with no animation. Visibility and translation are reset at once.
     */
    private void resetFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = false;
        fab_font_plus.setVisibility(View.INVISIBLE);
        fab_font_minus.setVisibility(View.INVISIBLE);
        fab_browser.setVisibility(View.INVISIBLE);
        fab_share.setVisibility(View.INVISIBLE);
        fab_star.setVisibility(View.INVISIBLE);
        fab_read_later.setVisibility(View.INVISIBLE);
        fab_load_image.setVisibility(View.INVISIBLE);
        fab_font_plus.setTranslationY(0f);
        fab_font_minus.setTranslationY(0f);
        fab_browser.setTranslationY(0f);
        fab_share.setTranslationY(0f);
        fab_star.setTranslationY(0f);
        fab_read_later.setTranslationY(0f);
        fab_load_image.setTranslationY(0f);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.setVisibility(View.INVISIBLE);
            fab_share_tw.setVisibility(View.INVISIBLE);
            fab_share_fb.setTranslationY(0f);
            fab_share_tw.setTranslationY(0f);
        }
    }

    /**
     * The wvFontSize preference is stored as a string. It is parsed and cached, and a non-numeric
     * value leaves -1 and is logged. A positive size, for example "18", sets the default, fixed
     * and minimum sizes to 18. Otherwise, only when force is true, the engine defaults are
     * restored. They are read once from a temporary WebView and then cached in the fields.
     */
    private void setDefaultFontSize(WebView w, boolean force) {
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        if (wvFontSize <= 0) {
            String wfs = sp.getString("wvFontSize", "-1");
            MyLog.d("WV", "Set Default Font Size WV " + wfs);
            try {
                if (wfs != null) wvFontSize = Integer.parseInt(wfs);
            } catch (Exception e) {
                MyLog.e("WV", "Setting WV font size exception  " + wfs, e);
            }
        }
        if (wvFontSize > 0) {
            w.getSettings().setDefaultFontSize(wvFontSize);
            w.getSettings().setDefaultFixedFontSize(wvFontSize);
            w.getSettings().setMinimumFontSize(wvFontSize);
            MyLog.d("WV", "Setting WV font size to " + Integer.toString(wvFontSize));
        } else {
            if (force) {
                if (wvDefaultFontSize <= 0 || wvDefaultFixedFontSize <= 0 || wvMinimumFontSize <= 0) {
                    WebView tmpWv = new WebView(this);
                    wvDefaultFontSize = tmpWv.getSettings().getDefaultFontSize();
                    wvDefaultFixedFontSize = tmpWv.getSettings().getDefaultFixedFontSize();
                    wvMinimumFontSize = tmpWv.getSettings().getMinimumFontSize();
                }
                w.getSettings().setDefaultFontSize(wvDefaultFontSize);
                w.getSettings().setDefaultFixedFontSize(wvDefaultFixedFontSize);
                w.getSettings().setMinimumFontSize(wvMinimumFontSize);
            }
        }
    }

    /**
     * Every child button is placed at the centre of the main button and then moved down to its
     * slot. The slot dimensions run standard_55, 105, 155, 205, 255 and 305. Star and read-later
     * appear only for an article opened in the app; without them, the next free slot starts at
     * standard_255 instead of standard_355.
     */
    private void showFABMenu() {
        if (fab_menu == null) {
            return;
        }
        isFABOpen = true;
        // The offset uses fab_font_plus's size for every child, so all child buttons are expected
        // to be the same size.
        float centerX = fab_menu.getX() + fab_menu.getWidth() / 2f - fab_font_plus.getWidth() / 2f;
        float centerY = fab_menu.getY() + fab_menu.getHeight() / 2f - fab_font_plus.getHeight() / 2f;
        fab_font_plus.setX(centerX);
        fab_font_plus.setY(centerY);
        fab_font_plus.show();
        fab_font_plus.setVisibility(View.VISIBLE);
        fab_font_minus.setX(centerX);
        fab_font_minus.setY(centerY);
        fab_font_minus.show();
        fab_font_minus.setVisibility(View.VISIBLE);
        fab_browser.setX(centerX);
        fab_browser.setY(centerY);
        fab_browser.show();
        fab_browser.setVisibility(View.VISIBLE);
        fab_share.setX(centerX);
        fab_share.setY(centerY);
        fab_share.show();
        fab_share.setVisibility(View.VISIBLE);
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.setX(centerX);
            fab_share_fb.setY(centerY);
            fab_share_fb.show();
            fab_share_fb.setVisibility(View.VISIBLE);
            fab_share_tw.setX(centerX);
            fab_share_tw.setY(centerY);
            fab_share_tw.show();
            fab_share_tw.setVisibility(View.VISIBLE);
        }
        ReadItemManager rim = ReadItemManager.getInstance();
        float nextTranslationY = getResources().getDimension(R.dimen.standard_355);
        // The URL and date are captured when the menu opens, so the click handlers act on that
        // article. The handlers are replaced on every open, so the icons always show the current
        // starred and read-later state.
        if (!navigatedAway && selectedArticle != null) {
            String url = selectedArticle.link;
            Date d = selectedArticle.date;
            // The icon and the action follow the stored state: a starred article offers unstar and
            // an unstarred one offers star. Each click closes the menu and logs the change.
            if (rim.isStarred(url, d)) {
                fab_star.setImageResource(R.drawable.ic_baseline_star_full_24);
                fab_star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager rim = ReadItemManager.getInstance();
                        rim.star(url, false);
                        closeFABMenu();
                        JSONObject p = new JSONObject();
                        PagerAdapter vp = viewPager.getAdapter();
                        String browsedFrom = null;
                        if (vp != null) {
                            browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());
                        }
                        try {
                            p.put("article_title", selectedArticle.title).
                                    put("sponsored", false).
                                    put("browsed_from", browsedFrom).
                                    put("source", selectedArticle.newsfeed).put("from_menu", true).put("unmark", true);
                            if (currentDepth > -1) {
                                p.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEventOpt(LannorioRssReaderActivity.this, "article:saved_to_favorites", p);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                fab_star.setImageResource(R.drawable.ic_baseline_star_empty_24);
                fab_star.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager rim = ReadItemManager.getInstance();
                        rim.star(url, true);
                        closeFABMenu();
                        JSONObject p = new JSONObject();
                        PagerAdapter vp = viewPager.getAdapter();
                        String browsedFrom = null;
                        if (vp != null) {
                            browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());
                        }
                        try {
                            p.put("article_title", selectedArticle.title).
                                    put("sponsored", false).
                                    put("browsed_from", browsedFrom).
                                    put("source", selectedArticle.newsfeed).put("from_menu", true).put("unmark", false);
                            if (currentDepth > -1) {
                                p.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_favorites", p);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            fab_star.setX(centerX);
            fab_star.setY(centerY);
            fab_star.show();
            fab_star.setVisibility(View.VISIBLE);
            // The read-later button follows the same pattern as star, switching between a filled
            // and an empty notebook icon and the matching action.
            if (rim.isReadLater(url, d)) {
                fab_read_later.setImageResource(R.drawable.ic_icon_notebook_full);
                fab_read_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager rim = ReadItemManager.getInstance();
                        rim.readLater(url, false);
                        closeFABMenu();
                        JSONObject p = new JSONObject();
                        PagerAdapter vp = viewPager.getAdapter();
                        String browsedFrom = null;
                        if (vp != null) {
                            browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());
                        }
                        try {
                            p.put("article_title", selectedArticle.title).
                                    put("sponsored", false).
                                    put("browsed_from", browsedFrom).
                                    put("source", selectedArticle.newsfeed).put("from_menu", false).put("unmark", true);
                            if (currentDepth > -1) {
                                p.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_read_later", p);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                fab_read_later.setImageResource(R.drawable.ic_icon_notebook_empty);
                fab_read_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReadItemManager rim = ReadItemManager.getInstance();
                        rim.readLater(url, true);
                        closeFABMenu();
                        JSONObject p = new JSONObject();
                        PagerAdapter vp = viewPager.getAdapter();
                        String browsedFrom = null;
                        if (vp != null) {
                            browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());
                        }
                        try {
                            p.put("article_title", selectedArticle.title).
                                    put("sponsored", false).
                                    put("browsed_from", browsedFrom).
                                    put("source", selectedArticle.newsfeed).put("from_menu", true).put("unmark", false);
                            if (currentDepth > -1) {
                                p.put("browse_depth", currentDepth);
                            }
                            MobileServices.logEvent(LannorioRssReaderActivity.this, "article:saved_to_read_later", p);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            fab_read_later.setX(centerX);
            fab_read_later.setY(centerY);
            fab_read_later.show();
            fab_read_later.setVisibility(View.VISIBLE);
        } else {
            fab_star.hide();
            fab_star.setVisibility(View.GONE);
            fab_read_later.hide();
            fab_read_later.setVisibility(View.GONE);
            // Star and read-later are removed from the layout here, so the optional buttons below
            // move up two slots.
            nextTranslationY = getResources().getDimension(R.dimen.standard_255);
        }
        fab_load_image.setX(centerX);
        fab_load_image.setY(centerY);
        fab_font_plus.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_55));
        fab_font_minus.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_105));
        fab_browser.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_155));
        fab_share.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_205));
        fab_star.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_255));
        fab_read_later.animate().setDuration(100).translationY(getResources().getDimension(R.dimen.standard_305));
        // Load-image is offered only when images are not loaded automatically. Each optional
        // button moves nextTranslationY down by standard_50. For example, with an article, manual
        // images and social buttons on, the slots are 355, 405 and 455.
        if (automaticImageLoading(imagesLoad, this)) {
            fab_load_image.hide();
            fab_load_image.setVisibility(View.INVISIBLE);
        } else {
            fab_load_image.show();
            fab_load_image.setVisibility(View.VISIBLE);
            fab_load_image.animate().setDuration(100).translationY(nextTranslationY);
            nextTranslationY = nextTranslationY + getResources().getDimension(R.dimen.standard_50);
        }
        if (getResources().getBoolean(R.bool.EnableSocialShareButtons)) {
            fab_share_fb.show();
            fab_share_fb.setVisibility(View.VISIBLE);
            fab_share_fb.animate().setDuration(100).translationY(nextTranslationY);
            nextTranslationY = nextTranslationY + getResources().getDimension(R.dimen.standard_50);
            fab_share_tw.show();
            fab_share_tw.setVisibility(View.VISIBLE);
            fab_share_tw.animate().setDuration(100).translationY(nextTranslationY);
        }
    }

    /**
     * Works like readLater but for favourites. The article is rebuilt from the feed entry,
     * ReadItemManager returns the failure flag, and a snackbar and an analytics event follow.
     */
    private void star(int feedIndex, FeedItem item, boolean star, int depth) {
        NewsItem news = new NewsItem();
        news.link = item.Link;
        news.mlink = item.mLink;
        if (state.feeds.get(feedIndex).feedData.multisite) {
            news.newsfeed = item.Category.toString();
        } else {
            news.newsfeed = state.feeds.get(feedIndex).FeedTitle;
        }
        news.title = item.Title;
        news.content = null;
        news.date = item.PubDate;
        news.img = item.getImg();

        PagerAdapter vp = viewPager.getAdapter();
        String browsedFrom = null;
        if (vp != null) {
            browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());
        }

        ReadItemManager ri = ReadItemManager.getInstance();
        boolean failed;

        if (star) {
            failed = ri.star(news, true);
        } else {
            failed = ri.star(news, false);
        }
        notifyItemStarred(star, failed);
        MobileServices.getInstance(this).appsFlyerLogEvent(this, "articleFavorited", null);
        JSONObject p = new JSONObject();
        try {
            p.put("article_title", news.title).
                    put("sponsored", false).
                    put("browsed_from", browsedFrom).
                    put("source", news.newsfeed).put("from_menu", false).put("unmark", !star);
            if (depth > -1) {
                p.put("browse_depth", depth);
            }
            MobileServices.logEvent(this, "article:saved_to_favorites", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any running ads manager is paused and unregistered first, so that only the new manager gets
     * lifecycle events. After the SDKs are initialised and the Globals wait calls for both
     * initialisations have run, a non-personalized manager is built and started.
     */
    final void startNonPersonlizedAds() {
        if (mAdsImpl != null) {
            mAdsImpl.onPause();
            lifeCycleListeners.remove(mAdsImpl);
        }

        LannorioRssReaderActivity.initAds(this);
        adStatus = AdsManager.ADS_NON_PERSONALIZED;
        MobileServices mService = MobileServices.getInstance(this);
        mService.AnalyticsSetUserProperty(this, "AdPersonalized", "F");
        Globals g = Globals.getInstance();
        g.waitAudienceNetworkInitDone();
        g.waitMobileAdsInitDone();
        mAdsImpl = MobileServices.getAdsManager(this, mUIThreadHandler, AdsManager.ADS_NON_PERSONALIZED);
        MobileServices.gotConsent(this, false);
        MyLog.d("GDPR", "ads start NON_PERSONALIZED", new Exception());
        mService.AnalyticsLogEvent(this, "Start_Ads_Non_Pers", null);
        mService.ironSourceSetConsent(false);
        startAds();
        long rptConsentDays = MobileServices.RemoteConfig_GetLong(this, "ShowConsentDialogAgainAfterDays",0);
        // A remote value of 0 (the default) turns off asking again. Otherwise, when consent was
        // given at least that many whole days ago, the privacy options form is shown again.
        if (rptConsentDays>0 && ConsentManagement.isConsentObtained(this)) {
            long epoch = new Date().getTime();
            long tcStringEpoch = ConsentManagement.getTCStringDate(this);
            // Integer division drops partial days. For example, 31 days and 5 hours since the
            // stored consent string gives 31, so a setting of 31 shows the form and a setting of
            // 32 does not.
            long days = (epoch - tcStringEpoch) / ONE_DAY_IN_MILLIS;
            if (days>=rptConsentDays) {
                MyLog.d("GDPR", "Showing Dialog consent rpt after days " + days);
                mService.AnalyticsLogEvent(this, "ConsentDialogShowBis", null);
                UserMessagingPlatform.showPrivacyOptionsForm(this, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                    }
                });
            } else {
                MyLog.d("GDPR", "Not Showing Dialog consent rpt after days " + days);
            }
        }
    }

    /**
     * The same sequence as the non-personalized start, but with personalization. The analytics
     * event also records whether the user is outside the EEA.
     */
    final void startPersonlizedAds() {
        if (mAdsImpl != null) {
            mAdsImpl.onPause();
            lifeCycleListeners.remove(mAdsImpl);
        }

        LannorioRssReaderActivity.initAds(this);
        adStatus = AdsManager.ADS_PERSONALIZED;
        MobileServices mService = MobileServices.getInstance(this);
        mService.AnalyticsSetUserProperty(this, "AdPersonalized", "T");
        Globals g = Globals.getInstance();
        g.waitAudienceNetworkInitDone();
        g.waitMobileAdsInitDone();
        mAdsImpl = MobileServices.getAdsManager(this, mUIThreadHandler, AdsManager.ADS_PERSONALIZED);
        MobileServices.gotConsent(this, true);
        MyLog.d("GDPR", "ads start PERSONALIZED");
        if (ConsentManagement.isOutsideEEA(this)) {
            mService.AnalyticsLogEvent(this, "Start_Ads_Pers_NO_EAA", null);
        } else {
            mService.AnalyticsLogEvent(this, "Start_Ads_Pers", null);
        }
        mService.ironSourceSetConsent(true);
        startAds();
    }

    /**
     * The "new" label takes priority over the count. A count of 0 or below, including the -1
     * passed during setup, puts the default arrow back and calls syncState so that it is drawn in
     * the right drawer position. A positive count, for example 3, shows "3".
     */
    private void updateActionBarDrawerBadge(long countOfMarksLeft) {
        if (Globals.getInstance().shouldShowNewButtonInActionBarDrawerToggle(this)) {
            if (actionBarDrawerToggle.getDrawerArrowDrawable() != badgeDrawerArrowDrawable) {
                actionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);
            }
            badgeDrawerArrowDrawable.setText("new");
        } else {
            if (countOfMarksLeft <= 0) {
                if (actionBarDrawerToggle.getDrawerArrowDrawable() != defaultDrawerArrowDrawable) {
                    actionBarDrawerToggle.setDrawerArrowDrawable(defaultDrawerArrowDrawable);
                    actionBarDrawerToggle.syncState();
                }
            } else {
                if (actionBarDrawerToggle.getDrawerArrowDrawable() != badgeDrawerArrowDrawable) {
                    actionBarDrawerToggle.setDrawerArrowDrawable(badgeDrawerArrowDrawable);
                }
                badgeDrawerArrowDrawable.setText(String.valueOf(countOfMarksLeft));
            }
        }
    }

    /**
     * Wrapping the base context with ViewPump lets the Calligraphy interceptor, configured in
     * onActivityResult, apply the chosen font to inflated views.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Asks the consent library for fresh status. On success it shows the form if one is required;
     * when the form is dismissed, ads start if they may be requested, with personalization as
     * Globals reports it. On failure it tries again after 100 ms, and keeps trying until an update
     * succeeds.
     */
    public void checkConsent(Globals g) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        MyLog.d("Consent", "checkConsent consentStatus: " + consentInformation.getConsentStatus());
        MyLog.d("Consent", "checkConsent canRequestAds: " + consentInformation.canRequestAds());
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        MyLog.d("Consent", "onConsentInfoUpdateSuccess");
                        MyLog.d("Consent", "onConsentInfoUpdateSuccess consentStatus: " + consentInformation.getConsentStatus());
                        MyLog.d("Consent", "onConsentInfoUpdateSuccess canRequestAds: " + consentInformation.canRequestAds());
                            MyLog.d("Consent", "Loading form");
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(LannorioRssReaderActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError loadAndShowError) {
                                            if (loadAndShowError != null) {
                                                // Consent gathering failed.
                                                MyLog.w(TAG,
                                                        String.format("checkConsent %s: %s",
                                                                loadAndShowError.getErrorCode(),
                                                                loadAndShowError.getMessage()));
                                            }
                                            MyLog.d("Consent", "Loaded form, canRequestAds " + consentInformation.canRequestAds());
                                            // Ads start only when the library now allows ad
                                            // requests. Otherwise waitingConsent stays true and
                                            // ads stay off.
                                            waitingConsent = !consentInformation.canRequestAds();
                                            if (!waitingConsent) {
                                                gotConsent(Globals.getInstance().hasAdsPersonalization(LannorioRssReaderActivity.this));
                                            }
                                        }
                                    });
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        MyLog.w(TAG,
                                String.format("checkConsent onConsentInfoUpdateFailure %s: %s",
                                        formError.getErrorCode(),
                                        formError.getMessage()));
                        waitingConsent = !consentInformation.canRequestAds();
                        // check this again
                        Handler mH = new Handler();
                        // The retry handler is created on the thread that runs the callback and
                        // calls checkConsent again with the same Globals.
                        mH.postDelayed(new Runnable() {
                            public void run() {
                                checkConsent(g);
                            }
                        }, 100);
                    }
                });
        // Set from the cached status as soon as the request has been sent, so
        // onRemoteConfigCallback sees a value before the callbacks run. The callbacks overwrite it
        // later.
        waitingConsent = !consentInformation.canRequestAds();
    }

    /**
     * Runs only while the notification permission is not granted. The explanation dialog appears
     * only if it was last shown more than eight days ago and has been declined fewer than two
     * times. For example, a dialog last shown nine days ago and declined once is shown again.
     */
    public void checkPostNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // User's preferences
            SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Both values are written only on the explanation-dialog path. The direct request
            // below records neither, so these limits pace only the dialog.
            long lastDialogShownAt = sp.getLong(POST_NOTIFICATION_LAST_DIALOG_SHOWN, 0);
            long now = System.currentTimeMillis();
            long timeSinceLastShown = now - lastDialogShownAt;
            int dialogShownCount = sp.getInt(POST_NOTIFICATION_DIALOG_SHOWN_COUNT, 0);
            // Ask only if not asked recently and not denied twice already
            if ((timeSinceLastShown > EIGHT_DAYS_IN_MILLIS) && (dialogShownCount < 2)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                    // We have some explaining to do
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.post_notification_dialog_title)
                            .setMessage(R.string.post_notification_dialog_message)
                            .setPositiveButton(R.string.post_notification_dialog_allow, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ActivityCompat.requestPermissions(LannorioRssReaderActivity.this,
                                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                            POST_NOTIFICATIONS_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton(R.string.post_notification_dialog_deny, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the deny button increases the count. The allow button
                                    // asks the system for the permission without touching the
                                    // count.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putInt(POST_NOTIFICATION_DIALOG_SHOWN_COUNT, dialogShownCount + 1);
                                    editor.apply();
                                }
                            })
                            .create()
                            .show();
                    // Save updated preferences
                    SharedPreferences.Editor editor = sp.edit();
                    // The time is saved when the dialog is shown, whatever the user chooses.
                    editor.putLong(POST_NOTIFICATION_LAST_DIALOG_SHOWN, now);
                    editor.apply();
                } else {
                    // Ask directly (no explanation)
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            POST_NOTIFICATIONS_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Replaces the web view. The old one is removed and destroyed, and a new MyWebView is
     * configured with a database path, font sizes (not forced), a MyWebViewClient, full-size
     * layout under the app bar and the cached user agent. The chrome client is created here but
     * attached only in showNewsItem.
     */
    public void createWebView(CoordinatorLayout c) {
        if (wv != null) {
            c.removeView(wv);
            wv.destroy();
            wv = null;
            System.gc();
        }
        MyWebView w = HigherAPILevelFunctions.getMyWebView(this);
        myWebChromeClient = new MyWebChromeClient(this);
        HigherAPILevelFunctions.setWebViewDatabasePath(w, this);
        setDefaultFontSize(w, false);
        w.setWebViewClient(new MyWebViewClient(this));
        // The new view may already have a parent; it is moved only when that parent is not the
        // target container.
        ViewGroup par = (ViewGroup) w.getParent();
        if (par != null) {
            if (par != c) {
                par.removeView(w);
                c.addView(w);
            }
        } else {
            c.addView(w);
        }
        // This cast works because adding a child to a CoordinatorLayout gives it CoordinatorLayout
        // layout parameters. The scrolling behaviour keeps the page below the app bar.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) w.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        // The user agent is filtered once from the new view's own string and then reused, so every
        // later web view gets the same value until onActivityResult clears it.
        if (wvUserAgent == null) {
            wvUserAgent = filterUserAgent(w);
        }
        w.getSettings().setUserAgentString(wvUserAgent);
        w.requestLayout();
        w.prepare();
        wv = w;
    }

    /**
     * Callers that need wv, such as showNewsItem, go through this so that a web view exists,
     * creating one on first use.
     */
    public void ensureWebview() {
        if (wv == null) {
            createWebView(coordinatorLayout2);
        }
    }

    /**
     * Walks back through the history from the current entry, looking for an earlier entry that
     * differs from the entry after it and is not empty, the "lannorio" marker, about:blank or a
     * data: URL. It jumps there in one step. If no such entry exists it returns false, so onKeyUp
     * falls back to performBack.
     */
    public boolean goBackInWebView() {
        if (wv == null || !wv.canGoBack()) {
            return false;
        }
        WebBackForwardList history = wv.copyBackForwardList();
        int currPos = history.getCurrentIndex();
        // For history [A, lannorio, B, B] with current index 3: B equals B and is skipped;
        // lannorio is rejected; A is accepted, so goBackOrForward(0 - 3 = -3) is called.
        while (currPos >= 1) {
            String curr = history.getItemAtIndex(currPos).getUrl().toLowerCase();
            String prev = history.getItemAtIndex(--currPos).getUrl().toLowerCase();
            if (!curr.equals(prev)) {
                if (!(prev == null || "".equals(prev) || "lannorio".equals(prev)
                        || "about:blank".equals(prev) || prev.startsWith("data:"))) {
                    wv.goBackOrForward(currPos - history.getCurrentIndex());
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public boolean hasPermMenuKey() {
        return ViewConfiguration.get(this).hasPermanentMenuKey();
    }

    /**
     * Builds the feed list. The list comes either from the stored EnabledFEEDS names, checked
     * against FeedSettings, or from locale-detected resource arrays. An optional aggregated "most
     * recent" feed is put first, then one FeedInfo follows for each name in FeedsOrder, and the
     * image-loading mode is read at the end.
     */
    public void initFeedsInfo() {
        feedSettings = new FeedSettings(this);
        FeedsOrder = new ArrayList<>();
        FeedUrls = new HashMap<>();
        FeedDescs = new HashMap<>();
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        Resources res = this.getResources();
        String supportedLocalizationsfeedRes, rssFeedsPrefName;
        String enabledFeeds = sp.getString("EnabledFEEDS", null);
        String[] feeds;
        ArrayList<String> allFeeds;
        // The stored list is a comma-separated string of feed names. Names that FeedSettings no
        // longer knows are set to null and the string is rebuilt without them.
        if (enabledFeeds != null) {
            MyLog.d("Feed Settings", "EnabledFeedSetKey found " + enabledFeeds);
            allFeeds = feedSettings.allFeeds;
            feeds = enabledFeeds.split(",");
            boolean changes = false;
            // For example, with "a,x,b" stored and x unknown, the stored value becomes "a,b". If
            // every name is dropped, nothing is written back.
            for (int i = 0; i < feeds.length; i++) {
                if (!allFeeds.contains(feeds[i])) {
                    MyLog.d("New Settings", "Removed " + feeds[i]);
                    feeds[i] = null;
                    changes = true;
                }
            }
                if (changes) {
                    enabledFeeds = null;
                    for (int i = 0; i < feeds.length; i++) {
                        if (feeds[i] != null) {
                            if (enabledFeeds == null) {
                                enabledFeeds = feeds[i];
                            } else {
                                enabledFeeds = enabledFeeds + "," + feeds[i];
                            }
                        }
                    }
                    if (enabledFeeds != null) {
                        feeds = enabledFeeds.split(",");
                        sp.edit().putString("EnabledFEEDS", enabledFeeds).commit();
                    }
                }
            // A feed takes part unless its own boolean preference is false, and only if
            // FeedSettings has both its description (index 0) and its URL (index 1).
            for (String feed : feeds) {
                if (sp.getBoolean(feed, true)) {
                    String[] fd = feedSettings.feedData.get(feed);
                    if (fd == null || fd[0] == null || fd[1] == null) {
                        continue;
                    }
                    FeedsOrder.add(feed);
                    FeedDescs.put(feed, fd[0]);
                    FeedUrls.put(feed, fd[1]);
                }
            }
        } else {
            // When no list is stored, feeds come from resource arrays laid out in triples: name,
            // description, URL. Which array is used is chosen by detecting the locale. If
            // detection fails, the first supported entry is used with the "RSSFEEDS" preference
            // key.
            int supportedLocalizationsResId = this.getResources().getIdentifier("supportedLocalizationsFeeds", "array", this.getPackageName());
            if (supportedLocalizationsResId != 0) {
                String[] supportedLocalizationsfeed = res.getStringArray(supportedLocalizationsResId);
                if (supportedLocalizationsfeed.length > 0) {
                    LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, sp.getString("Language", ""));
                    SharedPreferences.Editor e = sp.edit();
                    if (detectedLocale != null) {
                        rssFeedsPrefName = detectedLocale.rssFeedsPrefName;
                        supportedLocalizationsfeedRes = detectedLocale.feedResName;
                        e.putString("LocaleDetected", detectedLocale.matchValue).commit();
                        MyLog.d("LocaleDet", "LocaleDetected " + detectedLocale.matchValue);
                        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "LocaleDetected", detectedLocale.matchValue);
                    } else {
                        supportedLocalizationsfeedRes = supportedLocalizationsfeed[0];
                        rssFeedsPrefName = "RSSFEEDS";
                        e.putString("LocaleDetected", "Auto_" + supportedLocalizationsfeed[0]).commit();
                        MyLog.d("LocaleDet", "LocaleDetected Auto_" + supportedLocalizationsfeed[0]);
                        MobileServices.getInstance(this).AnalyticsSetUserProperty(this, "LocaleDetected", "Auto_" + supportedLocalizationsfeed[0]);
                    }

                    // The preference key here depends on the detected locale, so each locale keeps
                    // its own saved list of feed names.
                    String preferredLocale = sp.getString(rssFeedsPrefName, null);
                    String[] preferredFeeds = getResources().getStringArray(getResources().getIdentifier(supportedLocalizationsfeedRes, "array", this.getPackageName()));
                    // On first use every name in the array is enabled and saved. Names sit at
                    // indexes 0, 3, 6, …; for example ["a","A","u1","b","B","u2"] gives "a,b".
                    if (preferredLocale == null || preferredLocale.equals("")) {
                        String feedsStr = preferredFeeds[0];
                        FeedsOrder.add(preferredFeeds[0]);
                        e.putBoolean(preferredFeeds[0], true);
                        // Store the default feeds now
                        for (int i = 3; i < preferredFeeds.length; i = i + 3) {
                            feedsStr = feedsStr + "," + preferredFeeds[i];
                            FeedsOrder.add(preferredFeeds[i]);
                            e.putBoolean(preferredFeeds[i], true);
                        }
                        e.putString(rssFeedsPrefName, feedsStr);
                        e.putString("EnabledFEEDS", feedsStr);
                        e.commit();
                    } else {
                        // Names that were added to the resource since the last save, and so have
                        // no preference yet, are appended and switched on. Names that are no
                        // longer in the resource are then dropped. For example, stored "b,x" with
                        // resource names a and b becomes "b,x,a" and then "b,a".
                        boolean changes = false;
                        for (int i = 0; i < preferredFeeds.length; i = i + 3) {
                            if (!sp.contains(preferredFeeds[i])) {
                                preferredLocale = preferredLocale + "," + preferredFeeds[i];
                                e.putBoolean(preferredFeeds[i], true);
                                e.putString(rssFeedsPrefName, preferredLocale);
                                e.putString("EnabledFEEDS", preferredLocale);
                                e.commit();
                                changes = true;
                            }
                        }
                        String[] preferredFeedList = preferredLocale.split(",");
                        String knownFeeds = "";
                        for (String s : preferredFeedList) {
                            boolean found = false;
                            for (int i = 0; i < preferredFeeds.length; i = i + 3) {
                                if (s.equals(preferredFeeds[i])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                knownFeeds = knownFeeds + s + ",";
                                // A name that the user switched off stays in the saved string but
                                // is left out of FeedsOrder.
                                if (sp.getBoolean(s, true)) {
                                    FeedsOrder.add(s);
                                }
                            } else {
                                changes = true;
                            }
                        }
                        if (changes) {
                            // Removes the trailing comma left by the loop, for example "b,a,"
                            // becomes "b,a".
                            knownFeeds = knownFeeds.replaceAll(",$", "");
                            e.putString(rssFeedsPrefName, knownFeeds);
                            e.putString("EnabledFEEDS", knownFeeds);
                            e.commit();
                        } else {
                        e.putString("EnabledFEEDS", preferredLocale);
                        e.commit();
                        }
                    }
                    // The check i + 2 < length skips a last incomplete triple, so that no URL
                    // index runs past the end of the array.
                    for (int i = 0; i < preferredFeeds.length; i = i + 3) {
                        if (i + 2 < preferredFeeds.length) {
                            FeedUrls.put(preferredFeeds[i], preferredFeeds[i + 2]);
                            FeedDescs.put(preferredFeeds[i], preferredFeeds[i + 1]);
                        }
                    }
                }
            }
        }
        // Both resource booleans are optional; a missing resource leaves false.
        boolean mFakeAgent = false;
        try {
            mFakeAgent = getResources().getBoolean(R.bool.defaultFakeAgent);
        } catch (Exception e) {
        }
        boolean mDefHWAccel = false;
        try {
            mDefHWAccel = getResources().getBoolean(R.bool.defaultHWAccel);
        } catch (Exception e) {
        }
        // A new list replaces any earlier one. Callers that reload feeds must first remove the
        // read-item listeners held by the old adapters, as onActivityResult does.
        state.feeds = new ArrayList<>();
        if (cl == null) {
            cl = new ChangeLog(this, sp);
        }
        g = Globals.getInstance();
        // Order of precedence for the "most recent" feed: the user's EnableMR preference, then the
        // stored remote value, then the Globals remote default, then the resource default.
        if (getResources().getBoolean(R.bool.enableMR)) {
            Boolean enabled;
            if (sp.contains("EnableMR")) {
                enabled = sp.getBoolean("EnableMR", false);
            } else if (sp.contains("MostRecentFromRemoteConfig")) {
                enabled = sp.getBoolean("MostRecentFromRemoteConfig", true);
            } else {
                if (g.mostRecentRCDefault == null) {
                    if (getResources().getBoolean(R.bool.enableMRByDefault)) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                } else {
                    enabled = g.mostRecentRCDefault;
                }
            }
            if (enabled != null && enabled) {
                g.mostRecentEnabled = true;
                // The feed count comes from the Globals remote default, the stored remote default
                // or the string resource, in that order. "X" forces all feeds and ignores the
                // user's MRFeeds choice. Otherwise MRFeeds may override: "A" means all, a number
                // is used as it is, and anything else gives 10.
                String mr = g.MRFeedsDefault;
                if (mr == null) {
                    if (sp.contains("MRFeedsDefaultFromRemoteConfig")) {
                        mr = sp.getString("MRFeedsDefaultFromRemoteConfig", null);
                    }
                }
                if (mr == null) {
                    mr = this.getString(R.string.MRFeedsDefault);
                }
                int mrFeedsInt;
                if ("X".equals(mr)) {
                    mrFeedsInt = FeedsOrder.size();
                } else {
                    g.MRFDef = mr = sp.getString("MRFeeds", mr);
                    if ("A".equals(mr)) {
                        mrFeedsInt = FeedsOrder.size();
                    } else {
                        // Number of feeds
                        mrFeedsInt = 10;
                        try {
                            mrFeedsInt = Integer.parseInt(mr);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                // The count is clamped to the number of enabled feeds. For example, 10 with 6
                // feeds becomes 6.
                if (mrFeedsInt > FeedsOrder.size()) {
                    mrFeedsInt = FeedsOrder.size();
                }
                // The first N feeds in display order are taken and sorted by name, so the
                // aggregated URL does not depend on the user's ordering. For example, order
                // c,a,b,d with N = 3 gives a,b,c.
                String[] sortedFeedsOrder = new String[mrFeedsInt];
                for (int k = 0; k < mrFeedsInt; k++) {
                    sortedFeedsOrder[k] = FeedsOrder.get(k);
                }
                Arrays.sort(sortedFeedsOrder);
                // First URL
                String MRurl;
                if (mrFeedsInt > 0) {
                    mr = FeedUrls.get(sortedFeedsOrder[0]);
                    if (mr != null && (mr.startsWith("http") || mr.startsWith("/feedapp"))) {
                        int fa;
                        if ((fa = mr.indexOf("feedapp?url=")) > 0) {
                            mr = mr.substring(fa + 12);
                        }
                    }
                    MRurl = "/mr?f=" + mr;
                } else {
                    MRurl = "/mr?";
                }
                StringBuilder mrURLBuilder = new StringBuilder(MRurl);
                for (int k = 1; k < mrFeedsInt; k++) {
                    mr = FeedUrls.get(sortedFeedsOrder[k]);
                    if (mr != null && (mr.startsWith("http") || mr.startsWith("/feedapp"))) {
                        int fa;
                        if ((fa = mr.indexOf("feedapp?url=")) > 0) {
                            mr = mr.substring(fa + 12);
                        }
                    }
                    mrURLBuilder.append("&f=").append(mr);
                }
                String mrURL = mrURLBuilder.toString();
                // The aggregated feed is added first, so when it is enabled it takes index 0 and
                // every regular feed shifts up by one.
                FeedInfo fi = new FeedInfo(this, getString(R.string.feed_most_recent),
                        getString(R.string.feed_most_recent), mrURL, mFakeAgent);
                state.feeds.add(fi);
                MobileServices mService = MobileServices.getInstance(this);
                mService.AnalyticsSetUserProperty(this, "most_recent_enabled", "T");
            } else {
                g.mostRecentEnabled = false;
                g.MRFDef = null;
                MobileServices mService = MobileServices.getInstance(this);
                mService.AnalyticsSetUserProperty(this, "most_recent_enabled", "F");
            }
        } else {
            g.mostRecentEnabled = false;
            g.MRFDef = null;
            MobileServices mService = MobileServices.getInstance(this);
            mService.AnalyticsSetUserProperty(this, "most_recent_enabled", "F");
        }
        for (String feedName : FeedsOrder) {
            FeedInfo fi = new FeedInfo(this, feedName, FeedDescs.get(feedName), FeedUrls.get(feedName), mFakeAgent);
            if (mDefHWAccel) {
                fi.addFlag(FeedInfo.FLAG_HW_ACCEL);
            }
            state.feeds.add(fi);
        }
        imagesLoad = sp.getString("ImagesDownload", "Y");
        // Feeds whose title contains the literal text below are switched to the alternate user
        // agent.
        for (int i = 0; i < state.feeds.size(); i++) {
            if (state.feeds.get(i).FeedTitle.contains("Twitter")) {
                state.feeds.get(i).setFakeAgent(true);
            }
        }
    }

    /**
     * Builds the whole screen: window flags, the layout, toolbars, the drawer and its menu, the
     * FAB menu and the ad containers. It ends by setting adsUIReady, which startAds needs before
     * it places ads in the containers.
     */
    public void initMainContent(SharedPreferences sp) {
        MyLog.d(TAG, "InitMainContent");
        try {
            getWindow().getDecorView(); // workaround for #37095334
        } catch (RuntimeException e) {
            MobileServices.crashLog("Workaround for #37095334 not working");
            MobileServices.crashExc(e);
        }
        // The FullScreen preference is applied before setContentView, so the first layout already
        // has the right window size.
        boolean fullScreen = sp.getBoolean("FullScreen", false);
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        hwAccelDisabled = sp.getBoolean("HW_ACCEL_DISABLED", false);
        setContentView(R.layout.main);
        wvpb = findViewById(R.id.wvProgressBar);
        timesBack = 0;
        // When there is no network, a dialog offers only an exit button; the rest of setup still
        // goes on behind it.
        if (Utils.isNetworkUnavailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.noConnection));
            builder.setNeutralButton(getString(R.string.exitButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    LannorioRssReaderActivity.this.finish();
                }
            });
            builder.show();
        }
        state = new InstanceState();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int sH = metrics.heightPixels;
        int sW = metrics.widthPixels;
        state.screenWidth = sW;
        // Images are limited to a third of the longer screen side. For example, 1080 × 2400 pixels
        // gives 800.
        state.maxImageSize = Math.max(sW, sH) / 3;
        vf = findViewById(R.id.flipper);
        /* For Coordinator Layout */
        coordinatorLayout2 = findViewById(R.id.coordinatorLayout2);
        relativeLayoutWV = findViewById(R.id.relativeLayoutWV);
        linearLayoutLV = findViewById(R.id.linearLayoutLV);
        toolbar1 = findViewById(R.id.toolbar1);
        toolbar2 = findViewById(R.id.toolbar2);
        // toolbar2 becomes the action bar only while an article is shown. Its navigation icon is a
        // back arrow rather than the drawer toggle.
        toolbar2.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar1);
        if (getResources().getBoolean(R.bool.ngineUseIconInToolbar)) {
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
            toolbar1.setLogo(R.drawable.ngineIconForToolbarText);
        }

        navDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle's own arrow drawable is saved before anything replaces it, so
        // updateActionBarDrawerBadge can put it back.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, navDrawerLayout, R.string.app_name, R.string.app_name);
        badgeDrawerArrowDrawable = new BadgeDrawerArrowDrawable(this, R.color.red, R.color.red, R.color.white);
        defaultDrawerArrowDrawable = actionBarDrawerToggle.getDrawerArrowDrawable();
        navDrawerLayout.addDrawerListener(actionBarDrawerToggle);
        navDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer clears the "new" badge
                if (Globals.getInstance().shouldShowNewButtonInActionBarDrawerToggle(getApplicationContext())) {
                    Globals.getInstance().setNewButtonShowing(getApplicationContext(), false);
                    // After the "new" label is cleared, the counter refresh puts the badge back to
                    // the read-later count.
                    LannorioRssReaderActivity.this.updateReadLaterItemCounter();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);
        actionBarDrawerToggle.syncState();
        updateActionBarDrawerBadge(-1);
        populateNavigationViewMenu(true);
        coordinatorLayout2.setKeepScreenOn(sp.getBoolean("KeepScreenOn", true));
        // After 15 s the cache is checked, but only if a web view exists by then.
        Handler mH = new Handler();
        mH.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wv != null) {
                    Globals g = Globals.getInstance();
                    SharedPreferences sp = g.getSharedPrefs(LannorioRssReaderActivity.this);
                    Utils.checkCacheNeedsToBeCleared(sp, LannorioRssReaderActivity.this, wv);
                }
            }
        }, 15000);
        viewPager = findViewById(R.id.viewflow);
        tabs = findViewById(R.id.tabs);
        // The tabs take their titles from whichever adapter is set; loadPagerAdapter binds them
        // again after every adapter change.
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
        // When the layout has the main FAB, every child button is looked up and wired here;
        // without it all FAB helpers do nothing.
        fab_menu = findViewById(R.id.floatingActionButton);
        if (fab_menu != null) {
            fab_font_plus = findViewById(R.id.fab_font_plus);
            fab_font_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuFontSizePlus();
                }
            });
            fab_font_minus = findViewById(R.id.fab_font_minus);
            fab_font_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuFontSizeMinus();
                }
            });
            fab_browser = findViewById(R.id.fab_browser);
            fab_browser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenInExternalBrowser();
                    closeFABMenu();
                }
            });
            fab_share = findViewById(R.id.fab_share);
            fab_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(currentTitle, currentUrl, "fab_menu", currentDepth, true);
                    closeFABMenu();
                }
            });
            fab_share_fb = findViewById(R.id.fab_share_fb);
            fab_share_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The current URL is encoded as UTF-8 before it is added as the share
                        // link's query parameter.
                        OpenInExternalBrowser("https://facebook.com/share.php?u=" + URLEncoder.encode(currentUrl, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    closeFABMenu();
                }
            });
            fab_share_tw = findViewById(R.id.fab_share_tw);
            fab_share_tw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        OpenInExternalBrowser("http://www.twitter.com/share?url=" + URLEncoder.encode(currentUrl, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    closeFABMenu();
                }
            });
            fab_star = findViewById(R.id.fab_star);
            fab_read_later = findViewById(R.id.fab_read_later);
            fab_load_image = findViewById(R.id.fab_load_images);
            fab_load_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadImages();
                    closeFABMenu();
                }
            });
            isFABOpen = false;
            fab_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isFABOpen) {
                        showFABMenu();
                    } else {
                        closeFABMenu();
                    }
                }
            });
            ViewGroup.LayoutParams lp = fab_menu.getLayoutParams();
            if (lp instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) lp;
                CoordinatorLayout.Behavior mBehaviour = params.getBehavior();
                // If the main button's behaviour is the scroll-aware one, hiding it on scroll also
                // closes an open child menu.
                if (mBehaviour instanceof ScrollAwareFABBehavior) {
                    ((ScrollAwareFABBehavior) mBehaviour).setOnHideListener(new ScrollAwareFABBehavior.ShowHideListener() {
                        @Override
                        public void onHide() {
                            if (isFABOpen) {
                                hideFABMenu();
                            }
                        }

                        @Override
                        public void onShow() {
                        }
                    });
                }
            }
        }
        if (cl == null) {
            cl = new ChangeLog(this, sp);
        }
        // Written only once: true on a first install and false when upgrading an existing install.
        // After that the stored value is left alone.
        if (!sp.contains("allowOneadayInterstitial")) {
            if (cl.firstRunEver()) {
                sp.edit().putBoolean("allowOneadayInterstitial", true).apply();
            } else {
                sp.edit().putBoolean("allowOneadayInterstitial", false).apply();
            }
        }
        // onCreate normally creates this list first; the check keeps an existing list and its
        // registered listeners.
        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>();
        }

        if (newsAdContainerView == null) {
            newsAdContainerView = findViewById(R.id.admob_newsfeed);
        }

        if (newsAdContainerViewPortrait == null) {
            newsAdContainerViewPortrait = findViewById(R.id.admob_newsfeed_portrait);
        }

        if (newsAdContainerViewLandscape == null) {
            newsAdContainerViewLandscape = findViewById(R.id.admob_newsfeed_landscape);
        }

        if (articleAdContainerView == null) {
            articleAdContainerView = findViewById(R.id.admob_article);
        }

        if (articleAdContainerViewPortrait == null) {
            articleAdContainerViewPortrait = findViewById(R.id.admob_article_portrait);
        }

        if (articleAdContainerViewLandscape == null) {
            articleAdContainerViewLandscape = findViewById(R.id.admob_article_landscape);
        }

        // From here on startAds may place ads in the containers found above.
        adsUIReady = true;
        // Panel visibility is set to match status, which starts as the list state.
        if (status == STATE_LIST_VISIBLE) {
            linearLayoutLV.setVisibility(View.VISIBLE);
            relativeLayoutWV.setVisibility(View.INVISIBLE);
        } else {
            linearLayoutLV.setVisibility(View.INVISIBLE);
            relativeLayoutWV.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The old adapter is told it is being removed before the new one replaces it.
     * onPageSelected(0) is called directly because moving to the page that is already current does
     * not fire the listener. The options menu is then rebuilt for the new adapter.
     */
    public void loadPagerAdapter(PagerAdapter va) {
        PagerAdapter oldVA = viewPager.getAdapter();
        if (oldVA instanceof InterfaceElement) {
            ((InterfaceElement) oldVA).removingFromView();
        }
        viewPager.setAdapter(va);
        tabs.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        onPageSelected(0);
        invalidateOptionsMenu();
    }

    /**
     * Whether a snackbar is shown is left to Globals; the read-later counter is refreshed either
     * way.
     */
    public void notifyItemReadLater(boolean marked, boolean error) {
        notifyItemReadLater(marked, error, Globals.getInstance().shouldNotifyUserItemReadLater());
    }

    public void notifyItemStarred(boolean starred, boolean error) {
        notifyItemStarred(starred, error, Globals.getInstance().shouldNotifyUserItemFavorite());
    }

    /**
     * Any return from a started activity clears the cached font sizes and user agent so that
     * changed settings are read again. For request 5 (settings or country selection), resultCode
     * is a set of flags, each checked on its own: 4 reloads feeds, 2 re-reads image loading, 32
     * changes the font, 64 refreshes the notification job, and 8 or 16 restart the activity for
     * ads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileServices.crashLog("onActivityResult " + requestCode + " result " + resultCode);
        wvFontSize = -1; // Re read changes
        wvDefaultFontSize = -1; // Re read changes
        wvDefaultFixedFontSize = -1; // Re read changes
        wvMinimumFontSize = -1; // Re read changes
        wvUserAgent = null;
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        if (coordinatorLayout2 != null) {
            coordinatorLayout2.setKeepScreenOn(sp.getBoolean("KeepScreenOn", true));
        }
        if (requestCode == 5) {
            if (Utils.isSet(resultCode, 4)) {
                if (state != null) {
                    if (state.feeds != null) {
                        // Unsubscribe all the listeners
                        ReadItemManager rim = ReadItemManager.getInstance();
                        for (FeedInfo fi : state.feeds) {
                            if (fi.singleFeedAdapter != null) {
                                rim.delReadItemListeners(fi.singleFeedAdapter);
                            }
                        }
                        // Clear the feeds
                        state.feeds.clear();
                        // Re-init
                        initFeedsInfo();
                        // Reload
                        loadPagerAdapter(new FeedsPagerAdapter(LannorioRssReaderActivity.this));
                        if (wv != null) {
                            setDefaultFontSize(wv, true);
                        }
                    }
                }
            }
            // Only the mode is stored here; it takes effect the next time an article opens or the
            // FAB menu is shown.
            if (Utils.isSet(resultCode, 2)) {
                imagesLoad = sp.getString("ImagesDownload", "Y");
            }
            if (Utils.isSet(resultCode, 32)) {
                String fontType = sp.getString("fontText", "L");
                // "D" keeps the default font. "B" installs bold Noto and any other value installs
                // regular Noto through a new ViewPump setup for views inflated from now on.
                if (!"D".equals(fontType)) {
                    CalligraphyConfig.Builder b = new CalligraphyConfig.Builder();
                    if ("B".equals(fontType)) {
                        b.setDefaultFontPath("fonts/NotoSansUI-Bold.ttf");
                    } else {
                        b.setDefaultFontPath("fonts/NotoSansUI-Regular.ttf");
                    }
                    ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                            b
                                    .setFontAttrId(R.attr.fontPath)
                                    .build()))
                            .build());
                }
            }
            // Enable/disable notifications
            if (Utils.isSet(resultCode, 64)) {
                Notifications.ensureNotificationJob(getApplicationContext());
            }
            // Enable/disable Ads
            if (Utils.isSet(resultCode, 8) || Utils.isSet(resultCode, 16)) {
                // The ad model is read again before recreate so the new instance starts with the
                // changed setting. The early return skips the call to super.
                AdsManager mAdsImpl = this.mAdsImpl;
                if (mAdsImpl != null) {
                    mAdsImpl.readAdModel();
                }
                recreate();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A change between dark and light mode recreates the activity so the theme is applied again.
     * Every registered lifecycle listener is then given the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MobileServices.crashLog("onConfigurationChanged " + newConfig.toString());
        MyLog.d(TAG, "onConfigurationChanged " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
        // detect night mode option changed
        Globals g = Globals.getInstance();
        boolean oldDarkModeEnabled = g.darkModeEnabled;
        g.loadDarkModeSetting(this);
        if (oldDarkModeEnabled != g.darkModeEnabled) {
            MyLog.d("onConfigurationChanged", "Need to change dark mode");
            this.recreate();
        }

        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onConfigurationChanged(newConfig);
            }
        }
    }

    /**
     * The splash screen and the theme are set up before super.onCreate, which has to see the final
     * theme. Consent is handled next, then the UI is built, remote-configuration callbacks are
     * registered, and the launch intent is read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MobileServices mService = MobileServices.getInstance(this);
        mService.installSplashScreen(this);
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        if (savedInstanceState != null) {
            MobileServices.crashLog("onCreate: " + savedInstanceState.toString());
            MyLog.d(TAG, "onCreate: " + savedInstanceState.toString());
        } else {
            MobileServices.crashLog("onCreate: savedInstanceState null");
            MyLog.d(TAG, "onCreate: savedInstanceState null");
        }
        GDPREnabled = getResources().getBoolean(R.bool.enableGDPR);
        g.loadDarkModeSetting(this, sp);
        g.setThemeAccordingToDarkMode(this, mService);
        try {
            getWindow().getDecorView(); // workaround for #37095334
        } catch (RuntimeException e) {
            MobileServices.crashLog("Workaround for #37095334 not working");
            MobileServices.crashExc(e);
        }
        super.onCreate(savedInstanceState);
        // With GDPR on, this early request only initialises the ad SDKs when ads are already
        // allowed. Ads themselves start later, from checkConsent.
        if (GDPREnabled) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            MyLog.d("Consent", "onCreate start canRequestAds " + consentInformation.canRequestAds());
                            if (consentInformation.canRequestAds()) {
                                LannorioRssReaderActivity.initAds(LannorioRssReaderActivity.this);
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            if (consentInformation.canRequestAds()) {
                                LannorioRssReaderActivity.initAds(LannorioRssReaderActivity.this);
                            }
                        }
                    });
        } else {
            initAds(this);
        }
        MobileServices.initAmplitude(this);
        g.activateStoredAdsconfig(this);
        isAppStarting = true;
        countZoomInShowToast = 4;
        wvFontSize = -1; // Re read changes
        wvDefaultFontSize = -1; // Re read changes
        wvDefaultFixedFontSize = -1; // Re read changes
        wvMinimumFontSize = -1; // Re read changes
        mUIThreadHandler = new Handler();
        threadHandler = new ThreadHandler();
        maxDepths = new HashMap<>();
        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>();
        }
        adsUIReady = false;
        // With GDPR off, personalized ads start after 10 ms. The delay lets onCreate finish first,
        // so initMainContent has set adsUIReady and lifeCycleListeners exists.
        if (GDPREnabled) {
            checkConsent(g);
        } else {
            waitingConsent = false;
            final Handler mH = new Handler();
            mH.postDelayed(new Runnable() {
                public void run() {
                    startPersonlizedAds();
                }
            }, 10);
        }
        mService.AnalyticsSetUserProperty(this, "imgPosition", sp.getString("imgPosition", getString(R.string.defaultImagePosition)));
        mService.AnalyticsSetUserProperty(this, "appTheme", sp.getString("appTheme", getString(R.string.defaultAppTheme)));
        MobileServices.sendAmplitudeUserProperties(this);
        initMainContent(sp);
        Globals.getInstance().setRemoteConfigCallback(this);

        // The return value is not used here: onStart shows any startNewsItem once the activity is
        // visible.
        processIntent(getIntent(), sp);
        if (getResources().getBoolean(R.bool.config_use_ratings)) {
            AppRater.app_launched(this, getString(R.string.app_name));
        }
        Notifications.ensureNotificationJob(getApplicationContext());
    }

    /**
     * On LG devices the menu key press is consumed here and handled on key up, which opens the
     * options menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }
        MyLog.d("Key pressed", "Key Up " + Integer.toString(keyCode) + " : " + event.toString());
        // Only a first, non-canceled back release is handled. When BackWebViewHistory is on (the
        // default), the web view history is tried before closing the article or exiting.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && !event.isCanceled()) {
            if (Globals.getInstance().getSharedPrefs(this).getBoolean("BackWebViewHistory", true)) {
                boolean w = goBackInWebView();
                if (w) return true;
            }
            return performBack();
        }
        return false;
    }

    /**
     * Returning false keeps the drawer from marking the tapped item as selected. The drawer is
     * closed for every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Globals g = Globals.getInstance();
        Bundle bundle = new Bundle();

        if (itemId == R.id.nav_news) {
            loadPagerAdapter(new FeedsPagerAdapter(this));
        } else if (itemId == R.id.nav_history) {
            loadPagerAdapter(new HistoryPagerAdapter(this));
        } else if (itemId == R.id.nav_starred) {
            loadPagerAdapter(new StarredPagerAdapter(this));
        } else if (itemId == R.id.nav_read_later) {
            loadPagerAdapter(new ReadLaterPagerAdapter(this));
        } else if (itemId == R.id.nav_contact) {
            Utils.sendFeedbackEmail(this);
        } else if (itemId == R.id.nav_invite_friends) {
            String shareUrl = MobileServices.getAppUrl(this);
            Uri shareURL = Uri.parse(shareUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            intent.setType("text/plain");
            Intent chooser;
            // From Android 5.1 the chooser gets an IntentSender that sends a broadcast to this
            // package with the event name, so the chosen target can be reported. From Android 6
            // the PendingIntent is mutable, which lets the system add the chosen component.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent receiver = new Intent("it.lannorio.share.SHARE_ACTION");
                receiver.setPackage(getPackageName());
                receiver.putExtra("eventName", "sidebar:share:sent");
                PendingIntent sender;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sender = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    sender = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                chooser = Intent.createChooser(intent, null, sender.getIntentSender());
            } else {
                chooser = Intent.createChooser(intent, null);
            }
            startActivity(chooser);
            JSONObject p = new JSONObject();
            try {
                MobileServices.logEventOpt(this, "sidebar:share:clicked", p);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.nav_settings) {
            // Request code 5 sends the result to the branch in onActivityResult that checks the
            // flags.
            startActivityForResult(new Intent(this, PrefsFragmentActivity.class), 5);
        } else if (itemId == R.id.nav_changelog) {
            ChangeLog cl = new ChangeLog(this);
            cl.getFullLogDialog().show();
        } else if (itemId == R.id.nav_app_web_page) {
            Utils.openExternalUrl(this, getString(R.string.AppWebPage));
            JSONObject p = new JSONObject();
            try {
                p.put("destination", getString(R.string.AppWebPage));
                p.put("kind", "AppWebPage");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", p);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.nav_promote_app_1) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_1_package_name));
            JSONObject p = new JSONObject();
            try {
                p.put("destination", getString(R.string.promote_other_app_1_package_name));
                p.put("kind", "promotion 1");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", p);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.nav_promote_app_2) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_2_package_name));
            JSONObject p = new JSONObject();
            try {
                p.put("destination", getString(R.string.promote_other_app_2_package_name));
                p.put("kind", "promotion 2");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", p);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.nav_promote_app_3) {
            Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_3_package_name));
            JSONObject p = new JSONObject();
            try {
                p.put("destination", getString(R.string.promote_other_app_3_package_name));
                p.put("kind", "promotion 3");
                MobileServices.logEventOpt(this, "sidebar:link_clicked", p);
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else if (itemId == R.id.nav_logout) {
            this.exitApp(true);
        } else if (itemId == R.id.nav_test) {
            // Queues one immediate run of the notification job.
            WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(NotificationJob.class).addTag("NotificationJob").build());
        } else {
            // Extra topics are built by reflection through a constructor that takes this activity.
            // parseExtraTopicsConfig accepted only PagerAdapter classes, so the cast holds; a
            // reflection failure is only logged.
            if (extraTopics != null) {
                for (ExtraTopic et : extraTopics) {
                    if (et.menuId == itemId) {
                        try {
                            PagerAdapter vp = (PagerAdapter) et.topicClass.getConstructor(LannorioRssReaderActivity.class).newInstance(this);
                            loadPagerAdapter(vp);
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException nsme) {
                            MyLog.e("EXTRA", nsme.getMessage(), nsme);
                        }
                    }
                }
            }
        }
        navDrawerLayout.closeDrawers();
        return false;
    }

    /**
     * The activity is already running, so a notification article is shown at once. Its analytics
     * reason is "newIntent" or "newIntent:<SOURCE>".
     */
    @Override
    public void onNewIntent(Intent intent) {
        MobileServices.crashLog("onNewIntent");
        MyLog.d_always(TAG, "onNewIntent " + Utils.intentToString(intent));
        super.onNewIntent(intent);
        boolean hasExtra = intent.hasExtra("SOURCE");
        String reason = "newIntent";
        if (hasExtra) {
            reason =  "newIntent:" + intent.getExtras().getString("SOURCE");
        }
        if (processIntent(intent, Globals.getInstance().getSharedPrefs(this))) {
            if (startNewsItem != null) {
                showNewsItem(startNewsItem, -1, reason, -1);
                startNewsItem = null;
            }
        }
    }

    /**
     * The current adapter sees every item first. Unhandled ids then go through the switch.
     * Load-image and settings break out and return false after acting, and home either closes the
     * article or hands over to the drawer toggle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MobileServices.crashLog("onOptionsItemSelected " + item.getItemId());
        MyLog.d(TAG, "onOptionsItemSelected " + item.getItemId());
        PagerAdapter vp = viewPager.getAdapter();
        boolean handled = false;
        if (vp instanceof InterfaceElement) {
            handled = ((InterfaceElement) vp).onOptionsItemSelected(this, item);
        }
        if (handled) {
            return true;
        }

        switch (item.getItemId()) {
            case MENU_CHANGELOG:
                ChangeLog cl = new ChangeLog(this);
                cl.getFullLogDialog().show();
                return true;
            case MENU_HOME:
                OpenInExternalBrowser();
                return true;
            case MENU_REFRESH:
                if (viewPager != null) {
                    refreshFeed(viewPager.getCurrentItem());
                }
                return true;
            case MENU_LOADIMAGE:
                loadImages();
                break;
            case MENU_JUMPTO:
                // With no feeds there is nothing to jump to, so the item is reported as not
                // handled.
                if (state == null || state.feeds == null || state.feeds.size() == 0) {
                    return false;
                }
                CharSequence[] items = new CharSequence[state.feeds.size()];
                for (int i = 0; i < state.feeds.size(); i++) {
                    items[i] = state.feeds.get(i).FeedDesc;
                }
                LayoutInflater lf = this.getLayoutInflater();
                View view = lf.inflate(R.layout.alert_dialog_jumpto, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);
                builder.setTitle(R.string.DialogJumpToName);
                final AlertDialog alert = builder.create();
                // Get ListView
                ListView feedLv = view.findViewById(R.id.feedlist);
                feedLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    /** This method will be invoked when an item in the listview is clicked */
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Go to the clicked feed
                        JSONObject p = new JSONObject();
                        try {
                            p.put("site", items[position]);
                            p.put("list_pos", position);
                            MobileServices.logEventOpt(LannorioRssReaderActivity.this, "jump_to_site:jumped", p);
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The list position is used directly as the pager page, so the dialog
                        // order must match the page order of state.feeds.
                        viewPager.setCurrentItem(position);
                        alert.dismiss();
                    }
                });
                feedLv.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, items));
                getResources().getIdentifier("titleDivider", "id", "android");
                JSONObject p = new JSONObject();
                try {
                    MobileServices.logEventOpt(this, "jump_to_site:shown", p);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                alert.show();
                return true;
            case android.R.id.home:
                if (status == STATE_ITEM_VISIBLE) {
                    performBack();
                } else {
                    if (actionBarDrawerToggle.onOptionsItemSelected(item))
                        return true;
                }
                break;
            case MENU_FONT_SIZE_PLUS:
                menuFontSizePlus();
                return true;
            case MENU_FONT_SIZE_MINUS:
                menuFontSizeMinus();
                return true;
            case MENU_FEEDBACK:
                Utils.sendFeedbackEmail(this);
                return true;
            case MENU_EXIT:
                finish();
                return true;
            case MENU_SHARE:
                PagerAdapter vpr = viewPager.getAdapter();
                String browsedFrom = ((InterfaceElement) vpr).getScreenName() + ":" + vpr.getPageTitle(viewPager.getCurrentItem());
                share(currentTitle, currentUrl, browsedFrom, currentDepth, true);
                return true;
            case MENU_PROMOTE_APP_1:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_1_package_name));
                return true;
            case MENU_PROMOTE_APP_2:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_2_package_name));
                return true;
            case MENU_PROMOTE_APP_3:
                Utils.openThirdPartyLinkOrApp(this, getString(R.string.promote_other_app_3_package_name));
                return true;
            case MENU_SETTINGS:
                startActivityForResult(new Intent(this, PrefsFragmentActivity.class), 5);
                break;
        }
        return false;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    /**
     * Resets the exit counter and logs "<screen>:shown" with the tab title. Errors from the
     * adapter cast or from JSON are caught, so page changes never fail because of logging.
     */
    @Override
    public void onPageSelected(int position) {
        timesBack = 0;
        JSONObject p = new JSONObject();
        try {
            InterfaceElement mIE = (InterfaceElement) viewPager.getAdapter();
            if (mIE != null && position <= viewPager.getAdapter().getCount()) {
                p.put("category", viewPager.getAdapter().getPageTitle(position));
                MobileServices.logEvent(this, mIE.getScreenName() + ":shown", p);
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        viewPagerOldPosition = position;
    }

    /**
     * Loads of inline content (the "LANNORIO" base or data: URLs) are ignored. A real page start
     * records the URL for share and the browser, counts a link and marks the article as read on
     * the web.
     */
    public void onPageStarted(String url) {
        if (!url.startsWith("LANNORIO") && !url.startsWith("data:")) {
            MyLog.d("onPageStarted", url);
            currentUrl = url;
            articlesOpenedInWebview += 1;
            read_on_web = true;
        }
    }

    /**
     * The web view and every lifecycle listener are paused before super.onPause.
     */
    @Override
    public void onPause() {
        MyLog.d_always(TAG, "onPause");
        MobileServices.crashLog("onPause");
        if (mAppConfig != null) {
            mAppConfig.onPause();
        }

        if (wv != null) {
            HigherAPILevelFunctions.onPauseWebView(wv);
        }
        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onPause();
            }
        }
        MobileServices.getInstance(this).ironSourceOnPause(this);
        super.onPause();
    }

    /**
     * The menu is cleared and rebuilt each time. The adapter adds its own entries first. In the
     * list state the read-later counter is refreshed. In the article state, toolbar actions are
     * added only when there is no FAB menu to offer them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        Resources resources = getResources();
        PagerAdapter vp = viewPager.getAdapter();
        MenuItem item;
        if (vp instanceof InterfaceElement) {
            ((InterfaceElement) vp).onPrepareOptionsMenu(this, status, menu);
        }
        switch (status) {
            case STATE_LIST_VISIBLE:
                updateReadLaterItemCounter();
                break;
            case STATE_ITEM_VISIBLE:
                if (fab_menu == null) {
                    item = menu.add(0, MENU_FONT_SIZE_MINUS, 0, R.string.MenuFontSizeMinus)
                            .setIcon(R.drawable.ic_action_appbar_text_size_minus_white);
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item = menu.add(0, MENU_FONT_SIZE_PLUS, 0, R.string.MenuFontSizePlus)
                            .setIcon(R.drawable.ic_action_appbar_text_size_plus_white);
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item = menu.add(0, MENU_HOME, 0, R.string.MenuHome)
                            .setIcon(R.drawable.ic_action_location_web_site_white);
                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item = menu.add(0, MENU_SHARE, 0, R.string.ShareNews)
                            .setIcon(R.drawable.ic_action_social_share_white);

                    MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (!automaticImageLoading(imagesLoad, this)) {
                    if (fab_menu == null) {
                        item = menu.add(0, MENU_LOADIMAGE, 0, getString(R.string.MenuLoadImages))
                                .setIcon(android.R.drawable.ic_menu_gallery);
                        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Titles of inline content are ignored, so currentTitle keeps the article title set by
     * showNewsItem.
     */
    public void onReceivedTitle(String title) {
        if (!title.startsWith("LANNORIO") && !title.startsWith("data:")) {
            currentTitle = title;
        }
    }

    /**
     * When a remote-configuration fetch is activated, this falls back to the default ads config if
     * none is set, restarts ads when the config changed and consent is not pending, and decides
     * whether feeds must be rebuilt. It also installs extra topics and may open country selection
     * on early launches.
     */
    @Override
    public void onRemoteConfigCallback(long activationNr) {
        Globals g = Globals.getInstance();
        MyLog.d_always("RemoteConfig", "onRemoteConfigCallback received LannoRioRssReaderActivity " + activationNr);
        if (!g.hasAdsConfig()) {
            g.setAdsConfig(this, Globals.getInstance().getDefaultAdsConfig(this));
        }
        if (g.adsConfig != null && !g.adsConfig.equals(g.runningAdsConfig)) {
            if (!waitingConsent) {
                // restart ads
                MyLog.d("Ads CONFIG", "Restarting ads due to config change");
                MyLog.d("Ads CONFIG", "globals.adsConfig: " + g.adsConfig);
                MyLog.d("Ads CONFIG", "globals.runningAdsConfig: " + g.runningAdsConfig);
                MyLog.d("Ads CONFIG", "waitingConsent: " + waitingConsent);
                if (Globals.getInstance().hasAdsPersonalization(this)) {
                    startPersonlizedAds();
                } else {
                    startNonPersonlizedAds();
                }
            }
        }
        SharedPreferences sp = g.getSharedPrefs(this);
        boolean feedsReload = false;
        MyLog.d_always("RemoteConfig", "mostRecentEnabled " + g.mostRecentEnabled + " mostRecentRCDefault "
                + g.mostRecentRCDefault + " ( " + g.MRFeedsDefault + " )");
        // Feeds are reloaded when the loading placeholder, or no adapter, is shown. They are also
        // reloaded when the user has not set EnableMR and the remote default differs from the
        // current state, or has not set MRFeeds and the remote feed-count default differs from the
        // one last used.
        PagerAdapter vp = viewPager.getAdapter();
        if ((vp == null) || (vp instanceof LoadingAdapter)) {
            feedsReload = true;
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
        } else if (!sp.contains("EnableMR") && g.mostRecentRCDefault != null && g.mostRecentEnabled != g.mostRecentRCDefault) {
            feedsReload = true;
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
        } else if (!sp.contains("MRFeeds") && g.MRFeedsDefault != null && !Objects.equals(g.MRFDef, g.MRFeedsDefault)) {
            // Feeds differ from the remote default
            feedsReload = true;
            MyLog.d_always("RemoteConfig", "Reloading feeds due to MostRecent");
        }
        String rc_img_pos = null;
        // When the user has no image-position preference, a remote default that differs from the
        // first feed adapter's default position triggers a reload.
        if (sp.getString("imgPosition", null) == null) {
            // Set the default image position
            rc_img_pos = MobileServices.RemoteConfig_GetString(this, "ImagePosDefault");
            if (rc_img_pos != null && !rc_img_pos.isEmpty()) {
                if (state != null && state.feeds != null && state.feeds.size() > 0) {
                    FeedInfo fi = state.feeds.get(0);
                    if (fi != null) {
                        FeedBaseAdapter fa = fi.singleFeedAdapter;
                        if (fa != null && fa instanceof SingleFeedAdapter
                                && !rc_img_pos.equals(((SingleFeedAdapter) fa).themeVariables.defaultImgPos)) {
                            MyLog.d_always("RemoteConfig", "Reloading feeds due to ImagePos");
                            feedsReload = true;
                        }
                    }
                }
            }
        }
        // A non-empty config replaces the extra topics and rebuilds the drawer menu from scratch.
        String extraTopicsConfig = MobileServices.RemoteConfig_GetString(this, "ExtraTopicsConfig", "");
        if (extraTopicsConfig != null && !extraTopicsConfig.isEmpty()) {
            parseExtraTopicsConfig(extraTopicsConfig);
            populateNavigationViewMenu(true);
        }
        // During the first two launches, a remote expected locale other than "None" that differs
        // from the detected one opens country selection. AlreadyShownPreferencesOnStartup limits
        // this to once, across this path and the same check in onStart.
        if (AppRater.get_launch_count(this) <= 2) {
            String expectedLocale = MobileServices.RemoteConfig_GetString(this, "CorrectLocaleForCountry", null);
            // Not yet shown, check locale
            if (expectedLocale != null && !"None".equalsIgnoreCase(expectedLocale)) {
                LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, null);
                MyLog.d("LOCALE", "onRemoteConfigCallback: Check locale matching between detected " + (detectedLocale != null ? detectedLocale.matchValue : null) + " and expected " + expectedLocale);
                if (detectedLocale != null) {
                    // We have it
                    if (!expectedLocale.equals(detectedLocale.matchValue)) {
                        if (!sp.getBoolean("AlreadyShownPreferencesOnStartup", false)) {
                            sp.edit().putBoolean("AlreadyShownPreferencesOnStartup", true).commit();
                            Intent intent = new Intent(LannorioRssReaderActivity.this, CountrySelectActivity.class);
                            intent.putExtra("firstTime", true);
                            intent.putExtra("detected_locale", detectedLocale.matchValue);
                            intent.putExtra("expected_locale", expectedLocale);
                            startActivityForResult(intent, 5);
                        }
                    }
                }
            }
        }
        // Reloading rebuilds state.feeds and puts a new FeedsPagerAdapter on page 0.
        if (feedsReload) {
            initFeedsInfo();
            loadPagerAdapter(new FeedsPagerAdapter(this));
        }
    }

    /**
     * The granted results are only logged. The notification job is checked again with its second
     * argument set to true, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MyLog.d("PERMS", "onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            MyLog.d("PERMS", perm + ": " + grantResults[i]);
        }
        Notifications.ensureNotificationJob(this, true);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        MyLog.d_always(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * The web view is resumed only while an article is visible; otherwise it stays paused as
     * performBackImpl left it.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLog.d_always(TAG, "onResume");
        MobileServices.crashLog("onResume");
        if (mAppConfig != null) {
            mAppConfig.onResume();
        }
        if (wv != null) {
            if (status == STATE_ITEM_VISIBLE) {
                HigherAPILevelFunctions.onResumeWebView(wv);
            }
        }
        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onResume();
            }
        }
        Globals g = Globals.getInstance();
        SharedPreferences sp = g.getSharedPrefs(this);
        MobileServices mService = MobileServices.getInstance(this);
        mService.ironSourceOnResume(this);
        mService.AnalyticsSetUserProperty(this, "LocaleDetected", sp.getString("LocaleDetected", "Not Set"));
        MyLog.d_always("LocaleDet", "onResume LocaleDetected " + sp.getString("LocaleDetected", "Not Set"));
        mService.AnalyticsSetUserProperty(this, "LocaleChosenByUser", sp.getString("LocaleChosen", "Not Set"));
        MyLog.d_always("LocaleDet", "onResume LocaleChosenByUser " + sp.getString("LocaleChosen", "Not Set"));
        mService.AnalyticsSetUserProperty(this, "imgPosition", sp.getString("imgPosition", "Default"));
        mService.AnalyticsSetUserProperty(this, "appTheme", sp.getString("appTheme", "Default"));
    }

    /**
     * Reloads the banner after a long stop, updates the relative-time reference, fetches remote
     * config and loads feeds when possible. It then shows the right adapter, handles the
     * first-start page, the locale and the changelog, and finally opens any pending article.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onStart() {
        super.onStart();
        MobileServices.crashLog("onStart");
        MyLog.d_always(TAG, "onStart");
        long reload = this.getResources().getInteger(R.integer.RemoteConfigDefault_ad_reload_after);
        Globals g = Globals.getInstance();
        if (mAdsImpl != null && mAdsImpl.isBannerEnabled()) {
            long now = new Date().getTime();
            // The same interval rule as in performBackImpl, measured from onStop. For example,
            // with 30000 the banner reloads after a stop of at least 30 s.
            if (onStopTime > 0 && reload > 1 && now >= onStopTime + reload) {
                mAdsImpl.reloadNewsAd(this.getResources().getConfiguration());
            }
        }
        onStopTime = 0;
        if (pt == null) {
            pt = g.getPrettyTime();
        } else {
            pt.setReference(new Date());
        }
        MobileServices mService = MobileServices.getInstance(this);
        mService.fetchRemoteConfig();
        SharedPreferences sp = g.getSharedPrefs(this);
        if (mAppConfig == null) {
            mAppConfig = new AppConfig(this);
        }
        // Feeds load here only if a remote value was stored on an earlier run. Otherwise the
        // LoadingAdapter below stays until onRemoteConfigCallback loads them.
        if (state.feeds == null && sp.contains("MostRecentFromRemoteConfig")) {
            initFeedsInfo();
        }
        if (viewPager.getAdapter() == null) {
            if (state.feeds != null) {
                loadPagerAdapter(new FeedsPagerAdapter(this));
            } else {
                loadPagerAdapter(new LoadingAdapter(this));
            }
        }
        if (mAdsImpl != null) {
            checkAndLoadInterstitial(sp);
        }
        if (isAppStarting) {
            viewPager.setCurrentItem(0);
            isAppStarting = false;
        }
        if (AppRater.get_launch_count(this) <= 2) {
            String expectedLocale = MobileServices.RemoteConfig_GetString(this, "CorrectLocaleForCountry", null);
            // Not yet shown, check locale
            if (expectedLocale != null && !"None".equalsIgnoreCase(expectedLocale)) {
                LocaleDetect.DetectedLocale detectedLocale = LocaleDetect.autoDetectLocale(this, null);
                MyLog.d("LOCALE", "onStart: Check locale matching between detected " + (detectedLocale != null ? detectedLocale.matchValue : null) + " and expected " + expectedLocale);
                if (detectedLocale != null) {
                    // We have it
                    if (!expectedLocale.equals(detectedLocale.matchValue)) {
                        if (!sp.getBoolean("AlreadyShownPreferencesOnStartup", false)) {
                            sp.edit().putBoolean("AlreadyShownPreferencesOnStartup", true).commit();
                            Intent intent = new Intent(LannorioRssReaderActivity.this, CountrySelectActivity.class);
                            intent.putExtra("firstTime", true);
                            intent.putExtra("detected_locale", detectedLocale.matchValue);
                            intent.putExtra("expected_locale", expectedLocale);
                            startActivityForResult(intent, 5);
                        }
                    }
                }
            }
        }

        try {
            int change_log_resource = this.getResources().getIdentifier("changelog", "raw", this.getPackageName());
            if (change_log_resource != 0) {
                ChangeLog log = new ChangeLog(this);
                // A first install shows the full changelog and a first run after an update shows
                // only the recent part. A missing resource or any error is ignored.
                if (log.firstRunEver()) {
                    log.getFullLogDialog().show();
                } else if (log.firstRun()) {
                    log.getLogDialog().show();
                }
            }
        } catch (Exception e) {
        }

        mService.startAppsFlyer(getApplicationContext());
        mService.appsFlyerLogEvent(getApplicationContext(), "appStarting", null);
        if (getResources().getBoolean(R.bool.config_use_updatecheck)) {
            mAppConfig.updateCheck();
        }
        // startNewsItemSource labels the analytics reason; the item is cleared so it opens only
        // once.
        if (startNewsItem != null) {
            showNewsItem(startNewsItem, -1, startNewsItemSource == null ? "startNewsItem" : startNewsItemSource, -1);
            startNewsItem = null;
        }
    }

    /**
     * Pending feed downloads are cancelled, the stop time is recorded, queued native-ad callbacks
     * are removed, and the lifecycle listeners are told about the stop.
     */
    @Override
    public void onStop() {
        MobileServices.crashLog("onStop");
        MyLog.d_always(TAG, "onStop");
        if (state != null) {
            if (state.feeds != null) {
                for (FeedInfo fi : state.feeds) {
                    if (fi != null) {
                        if (fi.feedTask != null) {
                            fi.feedTask.cancel(true);
                        }
                    }
                }
            }
        }

        // Remember when we get stopped
        onStopTime = new Date().getTime();

        NativeAds ad = NativeAds.getInstance(LannorioRssReaderActivity.this);
        if (ad.nativeAdHandler != null) {
            ad.nativeAdHandler.removeCallbacksAndMessages(null); //posted handler is removed.
        }

        if (lifeCycleListeners != null) {
            for (LifeCycleListener lcl : lifeCycleListeners) {
                lcl.onStop();
            }
        }

        super.onStop();

    }

    /**
     * Expected config format: an object with optional "NewsTopics" and "NotNewsTopics" arrays of
     * {"class","title","icon"}. A class is accepted only if it declares InterfaceElement directly
     * and extends PagerAdapter, and if the title, the icon and the next "navigation_extra_<n>" id
     * all exist as resources.
     */
    public void parseExtraTopicsConfig(String config) {
        extraTopics = new ArrayList<>();
        try {
            JSONObject etc = new JSONObject(config);
            // Ids are counted across both arrays and move on only for accepted topics. For
            // example, two news topics and one other topic get navigation_extra_0, 1 and 2.
            int lastExtraTopicId = 0;
            if (etc.has("NewsTopics")) {
                JSONArray add_extra_feed_cat = etc.getJSONArray("NewsTopics");
                for (int i = 0; i < add_extra_feed_cat.length(); i++) {
                    JSONObject record = add_extra_feed_cat.getJSONObject(i);
                    String className = record.getString("class");
                    String title = record.getString("title");
                    MyLog.d_always("EXTRA", "Checking for class " + className);
                    int titleId = this.getResources().getIdentifier(title, "string", this.getPackageName());
                    String icon = record.getString("icon");
                    int iconId = this.getResources().getIdentifier(icon, "drawable", this.getPackageName());
                    Class<?> c = null;
                    try {
                        c = Class.forName(className);
                        Class<?>[] interfaces = c.getInterfaces();
                        boolean isCorrectClass = false;
                        // getInterfaces lists only the interfaces the class declares itself, so a
                        // class that inherits InterfaceElement from a superclass is rejected.
                        for (Class<?> anInterface : interfaces) {
                            if (anInterface.equals(InterfaceElement.class)) {
                                isCorrectClass = PagerAdapter.class.isAssignableFrom(c);
                                break;
                            }
                        }
                        if (!isCorrectClass) {
                            // Class must implement InterfaceElement and extend PagerAdapter
                            MyLog.d_always("EXTRA", "Class not implements interface or extend PagerAdapter, skipping");
                            c = null;
                        }
                    } catch (ClassNotFoundException e) {
                        // Unknown class: the topic is skipped
                        c = null;
                    }
                    int menuId = this.getResources().getIdentifier("navigation_extra_" + lastExtraTopicId, "id", this.getPackageName());
                    if (c != null && titleId > 0 && iconId > 0 && menuId > 0) {
                        MyLog.d_always("EXTRA", "Adding class " + className);
                        ExtraTopic et = new ExtraTopic();
                        et.topicClass = c;
                        et.topicClassName = className;
                        et.titleId = titleId;
                        et.iconId = iconId;
                        et.menuId = menuId;
                        et.topicKind = 1;
                        extraTopics.add(et);
                        lastExtraTopicId++;
                    }
                }
            }

            // A JSON error anywhere ends parsing. Topics accepted before the error are kept.
            if (etc.has("NotNewsTopics")) {
                JSONArray add_extra_feed_ftn = etc.getJSONArray("NotNewsTopics");
                for (int i = 0; i < add_extra_feed_ftn.length(); i++) {
                    JSONObject record = add_extra_feed_ftn.getJSONObject(i);
                    String className = record.getString("class");
                    String title = record.getString("title");
                    int titleId = this.getResources().getIdentifier(title, "string", this.getPackageName());
                    String icon = record.getString("icon");
                    int iconId = this.getResources().getIdentifier(icon, "drawable", this.getPackageName());
                    Class<?> c = null;
                    try {
                        c = Class.forName(className);
                        Class<?>[] interfaces = c.getInterfaces();
                        boolean isCorrectClass = false;
                        for (Class<?> anInterface : interfaces) {
                            if (anInterface.equals(InterfaceElement.class)) {
                                isCorrectClass = PagerAdapter.class.isAssignableFrom(c);
                                break;
                            }
                        }
                        if (!isCorrectClass) {
                            // Class must implement InterfaceElement and extend PagerAdapter
                            MyLog.d_always("EXTRA", "Class not implements interface or extend PagerAdapter, skipping");
                            c = null;
                        }
                    } catch (ClassNotFoundException e) {
                        MyLog.d_always("EXTRA", "Class not found " + className);
                        c = null;
                    }
                    int menuId = this.getResources().getIdentifier("navigation_extra_" + lastExtraTopicId, "id", this.getPackageName());
                    if (c != null && titleId > 0 && iconId > 0 && menuId > 0) {
                        ExtraTopic et = new ExtraTopic();
                        et.topicClass = c;
                        et.topicClassName = className;
                        et.titleId = titleId;
                        et.iconId = iconId;
                        et.menuId = menuId;
                        et.topicKind = 2;
                        extraTopics.add(et);
                        lastExtraTopicId++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MyLog.d_always("EXTRA", e.getMessage());
        }
    }

    /**
     * A new web view is built. If an article was visible, its current URL is loaded again with the
     * progress starting at 20; without a URL the activity returns to the list.
     */
    public void reCreateWebView() {
        MyLog.d("MyWebView", "reCreateWebView called");
        createWebView(coordinatorLayout2);
        if (status == STATE_ITEM_VISIBLE) {
            if (currentUrl != null) {
                wv.loadUrl(currentUrl);
                myWebChromeClient.initialProgress = 20;
                wv.setWebChromeClient(myWebChromeClient);
            } else {
                performBackImpl();
            }
        }
    }

    /**
     * The item's list position is passed as the browse depth for analytics.
     */
    public void readLaterNewsItem(int feedIndex, int item, boolean mark) {
        if (isNewsItemInvalid(feedIndex, item)) return;
        FeedItem fee = state.feeds.get(feedIndex).feedData.feed.get(item);
        readLater(feedIndex, fee, mark, item);
    }

    /**
     * Offline, only a dialog is shown. Otherwise the page view is found by a tag equal to the page
     * index, its spinner is shown, and the download is submitted with threadHandler so that
     * ThreadHandler can install the result. If the page has no view yet, nothing is started.
     */
    public void refreshFeed(int feedIndex) {
        MobileServices.crashLog("RefreshFeed " + feedIndex);
        if (Utils.isNetworkUnavailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.noConnection));
            builder.setNeutralButton(getString(R.string.okButton),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            return;
                        }
                    });
            builder.show();
        } else {
            View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
            if (view != null) {
                ProgressBar pb = view.findViewById(R.id.progressBar);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
                Globals g = Globals.getInstance();
                g.getThreadExecutor().submit(new FeedRunnable(state.feeds.get(feedIndex).FeedURL,
                        this, feedIndex, getString(R.string.FeedError), null, threadHandler));
            }
        }
    }

    /**
     * The page view is found by its tag, which is the feed index; updateFeedView does nothing when
     * no view has that tag.
     */
    public void setFeed(int feedIndex) {
        updateFeedView((ViewGroup) viewPager.findViewWithTag(feedIndex), feedIndex);
    }

    /**
     * Html.fromHtml turns both values back into plain text. This matters because showNewsItem
     * stores a styled title as HTML. The share text adds the app's promotion message, and
     * analytics keep only the first 99 characters of any title or URL longer than 100.
     */
    public void share(String currentTitle, String currentUrl, String browsedFrom, int depth, boolean fromMenu) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, Html.fromHtml(currentTitle).toString());
        share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(currentUrl).toString()
                + "\n\n" + getString(R.string.shareMessage, getString(R.string.app_name), getString(R.string.config_app_market_link)));
        Intent chooser;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent receiver = new Intent("it.lannorio.share.SHARE_ACTION");
            receiver.setPackage(getPackageName());
            receiver.putExtra("eventName", "article:share:sent");
            receiver.putExtra("source", currentFeed);
            receiver.putExtra("browsed_from", browsedFrom);
            PendingIntent sender;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sender = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                sender = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            chooser = Intent.createChooser(share, getString(R.string.ShareNews), sender.getIntentSender());
        } else {
            chooser = Intent.createChooser(share, getString(R.string.ShareNews));
        }

        this.startActivity(chooser);
        Utils.sendStats(this.getApplicationContext(), "share", currentUrl, null, null, null, null, null, null);
        String titleItem = currentTitle;
        if (titleItem == null) {
            titleItem = "";
        } else {
            if (titleItem.length() > 100) {
                titleItem = titleItem.substring(0, 99);
            }
        }
        String urlItem = currentUrl;
        if (urlItem != null) {
            if (urlItem.length() > 100) {
                urlItem = urlItem.substring(0, 99);
            }
        } else {
            urlItem = "";
        }
        MobileServices mService = MobileServices.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("item_id", urlItem);
        bundle.putString("item_name", titleItem);
        bundle.putString("content_type", "article");
        mService.AnalyticsLogEvent(this, "share", bundle);
        mService.appsFlyerLogEvent(this, "articleShared", null);

        JSONObject p = new JSONObject();
        try {
            p.put("article_title", currentTitle).
                    put("sponsored", false).
                    put("browsed_from", browsedFrom).
                    put("from_menu", fromMenu).
                    put("source", currentFeed).
                    put("url", currentUrl);
            if (depth > -1) {
                p.put("browse_depth", depth);
            }
            MobileServices.logEventOpt(this, "article:share:clicked", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's list position is passed as the browse depth, and the share is marked as not
     * coming from the menu.
     */
    public void shareNewsItem(int feedIndex, int item) {
        if (isNewsItemInvalid(feedIndex, item)) return;
        FeedItem fi = state.feeds.get(feedIndex).feedData.feed.get(item);

        PagerAdapter vp = viewPager.getAdapter();
        String browsedFrom = ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem());

        share(fi.Title.toString(), fi.Link, browsedFrom, item, false);
    }

    /**
     * Builds an inline HTML page from the feed entry, using its content or else its summary. The
     * page has a linked title, a source line and a "read on site" link, with colours for dark or
     * light mode and the chosen Noto font. Link targets prefer an http mobile link when
     * pref_prefer_amp is on. With neither content nor summary, the item has no content and opens
     * as a remote page.
     */
    public void showNewsItem(int feedIndex, int item) {
        if (isNewsItemInvalid(feedIndex, item)) return;
        FeedItem fee = state.feeds.get(feedIndex).feedData.feed.get(item);
        Date when = fee.PubDate;
        if (when == null) {
            when = new Date();
        }
        Globals.getInstance().setUri(fee.Link, when.getTime());
        String content = fee.getContent();
        if (content == null) {
            content = fee.getSummary();
        }
        // Without a usable link, the title and source are not linked and the closing link is left
        // out.
        boolean linkisvalid = (fee.Link != null && !("".equalsIgnoreCase(fee.Link)));
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(this);
        String targetLink = fee.Link;
        if (fee.mLink != null) {
            if (fee.mLink.startsWith("http")) {
                if (sp.getBoolean("pref_prefer_amp", true)) {
                    targetLink = fee.mLink;
                }
            }
        }
        String hrefStart;
        if (linkisvalid) {
            hrefStart = "<a href=\"" + TextUtils.htmlEncode(targetLink) + "\">";
        } else {
            hrefStart = "";
        }
        if (content != null) {
            String backgroundColor;
            String fontBody;
            String fontUrl;
            if (Globals.getInstance().darkModeEnabled) {
                backgroundColor = "#1F2023";
                fontBody = "rgba(255,255,255,0.85)";
            } else {
                backgroundColor = "#e6e6e6";
                fontBody = "#000000";
            }
            if ("D".equals(sp.getString("fontText", "L"))) {
                fontUrl = "";
            } else if ("L".equals(sp.getString("fontText", "L"))) {
                fontUrl = "@font-face { font-family: 'Noto'; src: url('file:///android_asset/fonts/NotoSansUI-Regular.ttf');}";
            } else {
                fontUrl = "@font-face { font-family: 'Noto'; src: url('file:///android_asset/fonts/NotoSansUI-Bold.ttf');}";
            }
            // Title, source and link text are HTML-encoded before they go into the page. The feed
            // content itself is inserted as it is.
            content = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<style type=\"text/css\">"
                    + "a {color: " + "#006ea7" + ";}"
                    + "body {color: " + fontBody + "; background-color:" + backgroundColor + ";}"
                    + "img {display: block; margin: auto;max-width:98%;height:auto;}"
                    + "h2 {text-align: center;max-width:98%;height:auto;}"
                    + "h3 {text-align: center;max-width:98%;height:auto;}"
                    + fontUrl
                    + "body {text-align: justify;padding: 4px;font-family: 'Noto';}"
                    + "</style></head><body>"
                    + "<h2>" + hrefStart + TextUtils.htmlEncode(String.valueOf(fee.Title)) + (linkisvalid ? "</a>" : "") + "</h2>"
                    + "<h3>" + getString(R.string.Source) + ": " + hrefStart
                    + TextUtils.htmlEncode(String.valueOf(state.feeds.get(feedIndex).feedData.multisite ? fee.Category.toString()
                        : state.feeds.get(feedIndex).getFeedDesc())) + (linkisvalid ? "</a>" : "") + "</h3>"
                    + content + "<br>"
                    + "<center>" + (linkisvalid ?
                        "<a href=\"" + TextUtils.htmlEncode(targetLink) + "\">" + getString(R.string.ReadOnSite) + "</a>"
                        : "" ) + "</center><br><br>"
                    + "<br></body></html>";
        }
        NewsItem ni = new NewsItem();
        ni.link = fee.Link;
        ni.mlink = fee.mLink;
        if (state.feeds.get(feedIndex).feedData.multisite) {
            ni.newsfeed = fee.Category.toString();
        } else {
            ni.newsfeed = state.feeds.get(feedIndex).FeedTitle;
        }
        ni.title = fee.Title;
        ni.content = content;
        ni.date = fee.PubDate;
        ni.img = fee.getImg();
        ni.ampcontent = fee.getAmpContent();
        showNewsItem(ni, feedIndex, state.feeds.get(feedIndex).FeedTitle, item);
    }

    /**
     * No source and a depth of -1. The feed index is found by matching titles in the overload
     * below.
     */
    public void showNewsItem(NewsItem item) {
        showNewsItem(item, null, -1);
    }

    /**
     * A link-only item has no feed, so its index is -1 and no feed flags apply.
     */
    public void showNewsItem(String link) {
        MyLog.d("ShowNewsItem url", link);
        NewsItem item = new NewsItem();
        item.link = link;
        showNewsItem(item, -1, null, -1);
    }

    /**
     * The first feed whose title equals the item's newsfeed supplies the index, which enables
     * per-feed flags such as hardware acceleration and ignoring content. Without a match the index
     * is -1.
     */
    public void showNewsItem(NewsItem item, String source, int depth) {
        if (item == null) {
            MyLog.d("showNewsItem", "Error: showNewsItem called with null item");
            return;
        }
        for (int i = 0; i < state.feeds.size(); i++) {
            if (state.feeds.get(i).getFeedTitle().equals(item.newsfeed)) {
                showNewsItem(item, i, source, depth);
                return;
            }
        }
        showNewsItem(item, -1, source, depth);
    }

    /**
     * Opens an article: switches status, prepares the web view, records the read, chooses inline,
     * mobile-page or remote loading, slides the panel up, makes toolbar2 the action bar and logs.
     * status is set at the start so that helpers called during setup already see the article
     * state.
     */
    public void showNewsItem(final NewsItem item, int feedIndex, String source, int depth) {
        status = STATE_ITEM_VISIBLE;
        ensureWebview();
        HigherAPILevelFunctions.onResumeWebView(wv);
        Globals g = Globals.getInstance();
        timeStartReadingArticle = new Date().getTime();
        articlesOpenedInWebview = 0;
        if (item.nfname != null) {
            toolbar2.setTitle(item.nfname);
        } else if (item.newsfeed != null) {
            toolbar2.setTitle(item.newsfeed);
        }
        selectedArticle = item;
        navigatedAway = false;
        if (adStatus == AdsManager.ADS_PERSONALIZED) {
            if (mAdsImpl != null) {
                mAdsImpl.trackUrl(item.link, item.date);
            }
        }
        ReadItemManager ri = ReadItemManager.getInstance();
        ri.saveReadItem(item);
        wvpb.setVisibility(View.VISIBLE);
        timesBack = 0;
        // The progress bar is centred in the article panel for the duration of the load.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        wvpb.setLayoutParams(lp);
        wv.prepare();
        boolean automaticImageLoading = automaticImageLoading(imagesLoad, this);
        wv.getSettings().setLoadsImagesAutomatically(automaticImageLoading);
        if (myWebChromeClient == null) {
            myWebChromeClient = new MyWebChromeClient(this);
        }
        myWebChromeClient.initialProgress = 20;
        wv.setWebChromeClient(myWebChromeClient);
        if (!getResources().getBoolean(R.bool.recycleWebViewBetweenArticles)) {
            wv.setWebViewClient(new MyWebViewClient(this));
        }
        wv.onResume();
        Utils.sendStats(this, "read", item);
        String syncString = "Article Open: ";
        if (item.title != null) {
            syncString += item.title.toString();
            if (syncString.length() > 100) syncString = syncString.substring(0, 99);
        } else {
            syncString += "null";
        }
        // Each entry of the ads_bl resource is matched, ignoring case, against "Article Open: "
        // plus the title, cut to 99 characters. Any match hides the article ad. For example, an
        // entry "war" hides the ad for "The War Report".
        if (mAdsImpl != null && mAdsImpl.isBannerWithArticlesEnabled()) {
            String[] bl = getResources().getStringArray(R.array.ads_bl);
            if (bl != null && bl.length > 0) {
                boolean blwd = false;
                for (String s : bl) {
                    if (syncString.toLowerCase().contains(s.toLowerCase())) {
                        blwd = true;
                    }
                }
                if (blwd) {
                    articleAdContainerView.setVisibility(View.GONE);
                } else {
                    articleAdContainerView.setVisibility(View.VISIBLE);
                }
            } else {
                articleAdContainerView.setVisibility(View.VISIBLE);
            }
        }
        // Per-feed settings apply only when the feed is known. Disabling acceleration in
        // preferences overrides both the feed flag and the resource default.
        boolean ignoreContent = false;
        if (feedIndex > -1) {
            if (hwAccelDisabled) {
                wv.setHwAccel(false);
                MyLog.d("HWACCEL", "Disabled for preferences");
            } else {
                if (state.feeds.get(feedIndex).hasFlag(FeedInfo.FLAG_HW_ACCEL) || (getResources().getBoolean(R.bool.defaultHWAccel))) {
                    wv.setHwAccel(true);
                }
            }
            if (state.feeds.get(feedIndex).isIgnoreContent()) {
                // The feed content is ignored, the article link is opened instead
                ignoreContent = true;
            }
        }

        // From Android 13, algorithmic darkening is allowed in dark mode. On Android 10 to 12,
        // force dark is allowed and the AndroidX compat settings are applied if the engine
        // supports them. On Android 10 and later, light mode turns force dark off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (g.darkModeEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    wv.getSettings().setAlgorithmicDarkeningAllowed(true);
                } else {
                    wv.setForceDarkAllowed(true);

                    if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                        // Enable algorithmic darkening
                        WebSettingsCompat.setAlgorithmicDarkeningAllowed(wv.getSettings(), true);
                    } else if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
                        // Enable standard force dark settings
                        WebSettingsCompat.setForceDark(wv.getSettings(), 2);
                    }
                }
            } else {
                wv.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
        }

        String urltoload = item.link;
        SharedPreferences sp = g.getSharedPrefs(this);
        if (item.mlink != null) {
            if (item.mlink.startsWith("http")) {
                if (sp.getBoolean("pref_prefer_amp", true)) {
                    urltoload = item.mlink;
                }
            }
        }
        // Inline HTML is used unless the feed ignores content. Its base is the "LANNORIO" marker
        // and its history entry is the article URL. Otherwise AMP content is loaded with the
        // article URL as base, and failing that the URL itself is loaded with the extra headers.
        if (item.content != null && !ignoreContent) {
            if (g.darkModeEnabled) {
                wv.setBackgroundColor(0xff1f2023);
            } else {
                wv.setBackgroundColor(0xffffffff);
            }
            // A scale of 0 leaves the initial zoom to the engine defaults.
            wv.setInitialScale(0);
            currentContent = item.content;
            URL url = null;
            try {
                url = new URL(urltoload);
                String path = url.getFile();
                int cut = path.lastIndexOf('/');
                if (cut > 0) {
                    path = path.substring(0, cut);
                }
                url.getProtocol();
                url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            read_on_web = false;
            wv.loadDataWithBaseURL("LANNORIO", item.content, "text/html", "utf-8", urltoload);
        } else {
            if (item.ampcontent != null) {
                MyLog.d_always("AMP", "Using AMP Content");
                currentContent = null;
                read_on_web = true;
                wv.loadDataWithBaseURL(urltoload, item.ampcontent, "text/html", "utf-8", null);
                if (g.darkModeEnabled) {
                    wv.setBackgroundColor(0xff1f2023);
                } else {
                    wv.setBackgroundColor(0xffffffff);
                }
            } else {
                currentContent = null;
                // Feeds flagged for it are loaded with an old mobile user agent
                if (feedIndex > -1) {
                    // Feeds with the fake-agent flag get a fixed old mobile user agent for this
                    // load. The next createWebView sets the filtered agent again.
                    if (state.feeds.get(feedIndex).hasFlag(FeedInfo.FLAG_FAKE_AGENT)) {
                        wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; " +
                                "Android 2.0; en-us; " +
                                "Droid Build/ESD20) " +
                                "AppleWebKit/530.17 " +
                                "(KHTML, like Gecko) " +
                                "Version/4.0 Mobile " +
                                "Safari/530.17");
                    }
                }
                if (requestHeaders == null) {
                    requestHeaders = new ArrayMap();
                    requestHeaders.put("X-Requested-With", null);
                }
                read_on_web = true;
                wv.loadUrl(urltoload, requestHeaders);
                if (g.darkModeEnabled) {
                    wv.setBackgroundColor(0xff1f2023);
                } else {
                    wv.setBackgroundColor(0xffffffff);
                }
            }
        }
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slideup);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                linearLayoutLV.setVisibility(View.INVISIBLE);
                relativeLayoutWV.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The panel slides up and the list is hidden only when the animation ends.
        relativeLayoutWV.startAnimation(animation);
        setSupportActionBar(toolbar2);
        supportInvalidateOptionsMenu();
        status = STATE_ITEM_VISIBLE;
        currentUrl = item.link;
        if (item.title != null) {
            // A styled title is stored as HTML so that share can turn it back into text with
            // Html.fromHtml.
            if (item.title instanceof Spanned) {
                currentTitle = Html.toHtml((Spanned) item.title);
            } else {
                currentTitle = item.title.toString();
            }
        }
        if (item.newsfeed != null) {
            currentFeed = item.newsfeed;
        }
        currentDepth = depth;
        MobileServices mService = MobileServices.getInstance(this);
        mService.appsFlyerLogEvent(getApplicationContext(), "articleOpened", null);
        // The first-open events are sent once per install, guarded by the
        // firstTimeArticleOpenedSent preference.
        if (!sp.getBoolean("firstTimeArticleOpenedSent", false)) {
            mService.appsFlyerLogEvent(getApplicationContext(), "firstTimeArticleOpened", null);
            mService.AnalyticsLogEvent(getApplicationContext(), "first_time_article_viewed", null);
            sp.edit().putBoolean("firstTimeArticleOpenedSent", true).apply();
        }
        JSONObject p = new JSONObject();
        try {
            PagerAdapter vp = viewPager.getAdapter();
            p.put("article_title", item.title).
                    put("sponsored", false).
                    put("source", item.newsfeed);
            // Without an explicit source, browsed_from is "<screen name>:<tab title>" from the
            // current adapter.
            if (source == null && vp != null) {
                p.put("browsed_from", ((InterfaceElement) vp).getScreenName() + ":" + vp.getPageTitle(viewPager.getCurrentItem()));
            } else {
                p.put("browsed_from", source);
            }
            if (currentDepth >= 0) {
                p.put("browse_depth", currentDepth);
            }
            MobileServices.logEventOpt(this, "article_viewed", p);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // Every opened article keeps an interstitial loading, so one is ready when the reader goes
        // back.
        checkAndLoadInterstitial(sp);
    }

    public void starNewsItem(int feedIndex, int item, boolean star) {
        if (isNewsItemInvalid(feedIndex, item)) return;
        FeedItem fee = state.feeds.get(feedIndex).feedData.feed.get(item);
        star(feedIndex, fee, star, item);
    }

    /**
     * Does nothing until an ads config exists. It initialises the current manager, places ads only
     * once initMainContent has prepared the containers, and registers the manager for lifecycle
     * events. It records the running config that onRemoteConfigCallback compares against, and
     * starts native ads when a position list is set and its available count is -100 or positive.
     */
    public void startAds() {
        Globals g = Globals.getInstance();
        if (g.hasAdsConfig()) {
            if (mAdsImpl != null) {
                mAdsImpl.initialize();
                if (adsUIReady) {
                    mAdsImpl.startAds(this.getResources().getConfiguration(), newsAdContainerView,
                            articleAdContainerView,
                            newsAdContainerViewPortrait, newsAdContainerViewLandscape,
                            articleAdContainerViewPortrait, articleAdContainerViewLandscape);
                }
                lifeCycleListeners.add(mAdsImpl);
            }
            g.runningAdsConfig = g.adsConfig;
            int nativeAvailable = g.getAvailableNatives(this);
            int tabaolaAvailable = g.getAvailableTaboolas(this);
            if ((g.adsConfigNativeAdsPosition.size() > 0 && (nativeAvailable == -100 || nativeAvailable > 0)) ||
                    (g.adsConfigTaboolaAdsPosition.size() > 0 && (tabaolaAvailable == -100 || tabaolaAvailable > 0))) {
                // Native ads are started through the UI thread handler rather than inline.
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeAds ad = NativeAds.getInstance(LannorioRssReaderActivity.this);
                        ad.initAds(LannorioRssReaderActivity.this, mAdsImpl);
                    }
                });
            }
            SharedPreferences sp = g.getSharedPrefs(this);
            checkAndLoadInterstitial(sp);
        }
    }

    /**
     * Offline, a network error label replaces the list. Online, an existing adapter is attached
     * with a click listener that sends item taps, shares, stars and read-later marks to the
     * feed-indexed handlers. Without an adapter, a download is queued and a spinner shown until
     * ThreadHandler installs one.
     */
    public void updateFeedView(ViewGroup mv, final int feedIndex) {
        if (mv != null) {
            RecyclerView lv = mv.findViewById(R.id.list);
            ProgressBar pb = mv.findViewById(R.id.progressBar);
            TextView label = mv.findViewById(R.id.textLabel);
            Button refreshButton = mv.findViewById(R.id.refreshButton);

            if (Utils.isNetworkUnavailable(this)) {
                label.setText(R.string.network_error);
                label.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
            } else {
                label.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                if (state.feeds.get(feedIndex).singleFeedAdapter != null) {
                    lv.setAdapter(state.feeds.get(feedIndex).singleFeedAdapter);
                    ((FeedBaseAdapter) lv.getAdapter()).setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            showNewsItem(feedIndex, position);
                        }

                        @Override
                        public void onItemClick(int position) {
                            showNewsItem(feedIndex, position);
                        }

                        @Override
                        public void onItemShare(int position) {
                            shareNewsItem(feedIndex, position);
                        }

                        @Override
                        public void onItemShare(View view, int position) {
                            shareNewsItem(feedIndex, position);
                        }

                        @Override
                        public void onItemStarred(int position, boolean starred) {
                            starNewsItem(feedIndex, position, starred);
                        }

                        @Override
                        public void onItemReadLater(int position, boolean readLater) {
                            readLaterNewsItem(feedIndex, position, readLater);
                        }
                    });
                    pb.setVisibility(View.GONE);
                } else {
                    Globals g = Globals.getInstance();
                    g.getThreadExecutor().submit(new FeedRunnable(state.feeds.get(feedIndex).FeedURL,
                            this, feedIndex, getString(R.string.FeedError), null, threadHandler));
                    lv.setAdapter(null);
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Counts read-later items in Realm and shows the count on the drawer item's action view and on
     * the toolbar badge. When there are none, the action view stays hidden. If the Realm is
     * unavailable, the method returns before the badge is updated.
     */
    public void updateReadLaterItemCounter() {
        View actionView = navigation.getMenu().findItem(R.id.nav_read_later).getActionView();
        if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }
        Realm db = ReadItemModel.getReadItemRealm();
        if (null == db) return;
        long countOfUnreadItems = db.where(ReadItemModel.class).equalTo("isReadLater", Boolean.TRUE).count();
        if (countOfUnreadItems > 0 && actionView != null) {
            TextView counter = actionView.findViewById(R.id.item_counter);
            String countOfUnreadItemsString = String.valueOf(countOfUnreadItems);
            counter.setText(countOfUnreadItemsString);
            actionView.setVisibility(View.VISIBLE);
        }
        updateActionBarDrawerBadge(countOfUnreadItems);
    }

    /**
     * Opens the URI with any app that handles ACTION_VIEW. If no such app exists, a toast shows
     * the URI.
     */
    private void OpenInExternalBrowser(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    getString(R.string.errorActivityNotFoundMessage, Uri.parse(uri)),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message depends on whether the item was marked or unmarked and on whether that failed,
     * which gives four strings. The counter is refreshed even when no snackbar is shown.
     */
    public void notifyItemReadLater(boolean marked, boolean error, boolean notify) {
        if (notify) {
            String message;
            if (marked) {
                if (!error) {
                    message = getString(R.string.snack_message_marked_read_later);
                } else {
                    message = getString(R.string.snack_message_marked_read_later_error);
                }
            } else {
                if (!error) {
                    message = getString(R.string.snack_message_unmarked_read_later);
                } else {
                    message = getString(R.string.snack_message_unmarked_read_later_error);
                }
            }
            Snackbar.make(getSnackBarAnchor(), message, Snackbar.LENGTH_SHORT).show();
        }
        updateReadLaterItemCounter();
    }

    /**
     * The same four-way choice as notifyItemReadLater, with the favourites strings.
     */
    public void notifyItemStarred(boolean starred, boolean error, boolean notify) {
        if (notify) {
            String message;
            if (starred) {
                if (!error) {
                    message = getString(R.string.snack_message_saved_favorite);
                } else {
                    message = getString(R.string.snack_message_saved_favorite_error);
                }
            } else {
                if (!error) {
                    message = getString(R.string.snack_message_removed_favorite);
                } else {
                    message = getString(R.string.snack_message_removed_favorite_error);
                }
            }
            Snackbar.make(getSnackBarAnchor(), message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The snackbar is anchored to the ad container of the panel that is visible, so it appears
     * over the article or over the list.
     */
    public View getSnackBarAnchor() {
        if (status == STATE_ITEM_VISIBLE) {
            return articleAdContainerView;
        }
        return newsAdContainerView;
    }

    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread, where
     * views and state.feeds may be touched. The constructor is private so that only the activity
     * creates it.
     */
    public class ThreadHandler extends Handler {

        private ThreadHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored.
            if (msg.what == MESSAGE_FEED_DATA) {
                FeedData fd = (FeedData) msg.obj;
                // A result whose index is outside the current list, for example after the feed
                // list was rebuilt smaller, is dropped. The swipe-refresh indicator is still
                // stopped below.
                if (fd.idx < state.feeds.size()) {
                    state.feeds.get(fd.idx).feedData = fd;
                    state.feeds.get(fd.idx).setLastUpdated(new Date());
                    ReadItemManager rim = ReadItemManager.getInstance();
                    rim.updateOldestTime(fd.oldestDate);
                    // A new adapter replaces any earlier one and the task is cleared, so
                    // updateFeedView attaches the list instead of starting another download.
                    state.feeds.get(fd.idx).singleFeedAdapter = new SingleFeedAdapter(LannorioRssReaderActivity.this, fd.idx);
                    state.feeds.get(fd.idx).feedTask = null;
                    setFeed(fd.idx);
                }
                // The pull-to-refresh layout that started this download, if any, stops spinning.
                SwipeRefreshLayout rl = fd.rl;
                if (rl != null) {
                    if (rl.isRefreshing()) {
                        rl.setRefreshing(false);
                    }
                }
            }
        }
    }

}
