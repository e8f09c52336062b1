/*
 * Runs the main screen of a feed reader: a ViewPager of feed lists and a WebView article pane
 * inside a ViewFlipper, with a banner ad strip underneath. onCreate builds the screen only once
 * StateFragment reports a valid config; otherwise onConfigLoaded does it later with the saved
 * bundle. StateFragment holds the WebView, pager adapter, feed list and appState across activity
 * recreation, so initMainContent re-attaches them each time. Tapping a list row goes through
 * updateFeedView to showNewsItem, which switches to STATE_ITEM_VISIBLE and loads the article;
 * performBack either reverses this or asks before exiting. Lifecycle methods pause and resume the
 * WebView timers and ad views, and a background thread compares a remote version number with the
 * installed one.
 */
package it.lannorio.rassegnastampa;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.madserve.adsdk.sdk.Ad;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

import unnamed.ConnectivityUtils;
import unnamed.brd;
import unnamed.c;
import unnamed.cky;
import unnamed.clc;
import unnamed.clg;
import unnamed.clh;
import unnamed.cli;
import unnamed.clj;
import unnamed.cll;
import unnamed.clm;
import unnamed.dp;
import unnamed.fj;
import unnamed.g;
import unnamed.h;
import unnamed.hv;
import unnamed.i;
import unnamed.j;
import unnamed.k;
import unnamed.l;
import unnamed.ms;
import unnamed.sl;
import unnamed.st;
import unnamed.sw;
import unnamed.tb;
import unnamed.ue;
import unnamed.uf;
import unnamed.uk;
import unnamed.xi;

/**
 * Activity entry point; the ViewPager callbacks near the end and onConfigLoaded are the interface
 * methods it provides.
 */
public class LannorioRssReaderActivity extends hv implements fj, StateFragment.FetchCallbacks {
	public DefaultHttpClient httpclient;
	public ProgressBar wvpb;
	/**
	 * Counts back presses in list state when the exit dialog is turned off. onCreate, showNewsItem
	 * and onPageSelected reset it to 0, so a second press must come before any of these.
	 */
	public int timesBack;
	/**
	 * Set in onCreate and again just before each finish() on the back and exit paths.
	 */
	public boolean isAppStarting = false;
	public clc mAdsUtils;

    ViewPager viewPager;
    private PagerTabStrip indicator;
    public ViewFlipper vf;
    public ViewGroup vg;
    /**
     * Item ids given to menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected.
     * They must stay distinct from each other and from android.R.id.home, which has its own case
     * in that switch.
     */
    static final int MENU_EXIT = 7;
    static final int MENU_FEEDBACK = 8;
    static final int MENU_ABOUT = 9;
    static final int MENU_LOADIMAGE = 10;
    static final int MENU_SETTINGS = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_HOME = 5;
    static final int MENU_REFRESH = 6;
    static final int MENU_JUMPTO = 14;
    static final int MENU_FONT_SIZE_PLUS=21;
    static final int MENU_FONT_SIZE_MINUS=22;
	FrameLayout frameLayout;
	AdView adView_portrait;
	AdView adView_landscape;	
	StateFragment mStateFragment;
	/**
	 * Becomes true when an ad view is attached and false in onStop. The delayed retry in
	 * getPineAdView's noAdFound checks it, so no new banner is built while the activity is
	 * stopped.
	 */
	boolean adsRunning;
	/**
	 * Time in milliseconds of the last update check that completed. It is persisted under
	 * "lastUpdateTime" and read in onCreate.
	 */
	long lastUpdateTime;  
	
	private static final String VP_STATE="vpState";
	private static final String WV_STATE="wvState";
	/**
	 * Last ViewPager state, read back from the bundle in initMainContent and written in
	 * onSaveInstanceState.
	 */
	private Parcelable mVpState=null;
	private Bundle mWvState=null;
	/**
	 * Kept so that onConfigLoaded can give initMainContent the same bundle onCreate received when
	 * the config arrives after onCreate.
	 */
	private Bundle mSavedInstanceState;

	/**
	 * Created in onCreate and onResume and nulled in onPause. The update thread posts its dialog
	 * only when this is non-null, which limits the dialog to the time between onResume and
	 * onPause.
	 */
	Handler mHandler;


	/**
	 * One banner from the second ad SDK per orientation. putOwnAdOnScreen replaces the banner for
	 * the current orientation with a new one each time it runs.
	 */
	private com.madserve.adsdk.sdk.banner.AdView pineAdViewPortrait;
	private com.madserve.adsdk.sdk.banner.AdView pineAdViewLandscape;
	
	/**
	 * Values of StateFragment.appState. 0 means not yet set, and initMainContent treats it as the
	 * list state.
	 */
	static final int STATE_LIST_VISIBLE=1; 
	static final int STATE_ITEM_VISIBLE=2; 	
	/**
	 * Returns the display width divided by the WebView's on-screen width, as a truncated
	 * percentage. Example: display 1080 px, WebView 540 px gives 2.0 × 100 = 200. A WebView that
	 * has not been laid out has width 0, so the Double division gives Infinity and intValue
	 * returns Integer.MAX_VALUE.
	 */
	public static int getScale(WebView webview, Context ctx){
		WindowManager wm = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Double val = new Double(display.getWidth())/new Double(webview.getRight() - webview.getLeft());
		val = val*100d;
		return val.intValue();
	}
	/**
	 * Empties the ad strip and pauses the AdMob view for the current orientation. It then swaps in
	 * a new banner from getPineAdView, resumes it, and pauses the other orientation's banner. For
	 * ORIENTATION_UNDEFINED neither case matches, so the strip stays empty.
	 */
	protected void putOwnAdOnScreen() {
	    frameLayout.removeAllViews();
		// These are the strip's own layout params. getPineAdView writes the chosen ad height
		// straight into them.
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
	
	    switch(this.getResources().getConfiguration().orientation) {
		    case Configuration.ORIENTATION_PORTRAIT :
		    	if (adView_portrait!=null) 	    		
		    		adView_portrait.pause();
		    	adsRunning=true;
		    	if (pineAdViewPortrait!=null) pineAdViewPortrait.pause();
		    	pineAdViewPortrait = getPineAdView(relativeParams);
				frameLayout.addView(pineAdViewPortrait);
				pineAdViewPortrait.resume();
		    	if (pineAdViewLandscape!=null) {
		    		pineAdViewLandscape.pause();
		    	}		    	
		    	 break;
		    case Configuration.ORIENTATION_LANDSCAPE :
		    	if (adView_landscape!=null) {
		    		adView_landscape.pause();

		    	}
		    	if (pineAdViewLandscape!=null) pineAdViewLandscape.pause();
		    	pineAdViewLandscape = getPineAdView(relativeParams);
				frameLayout.addView(pineAdViewLandscape);
				pineAdViewLandscape.resume();
				adsRunning=true;		    	
		    	if (pineAdViewPortrait!=null)
		    		pineAdViewPortrait.pause();
		    	break;
	    }
		
	}

	
	/**
	 * Shared by the portrait and landscape AdMob views created in getAdView.
	 */
	AdListener mAdListener = new AdListener(){
	
	    // When AdMob cannot load, the same strip switches to the other ad SDK through
	    // putOwnAdOnScreen.
	    public void onAdFailedToLoad(int errorCode) {
	      super.onAdFailedToLoad(errorCode);
	      String errorReason = "Failed to load with error " + Integer.toString(errorCode);
	      putOwnAdOnScreen();
	    }

	    public void onAdLoaded() {
	      super.onAdLoaded();
	      if (frameLayout!=null) {
			  // Shrinks the strip to fit the loaded ad when the ad is shorter. Example: a 100 px
			  // child in a 150 px strip sets the height to 100; a 0 or taller child leaves it
			  // unchanged. This assumes the strip has at least one child.
			  int viewHeight = frameLayout.getChildAt(0).getHeight();
			  int parentHeight = frameLayout.getHeight();
			  if (viewHeight>0 && viewHeight<parentHeight) {
				  frameLayout.getLayoutParams().height=viewHeight;
			  }
	      }
	    }
	};



	private static final String INDICATOR_STATE="indicatorState";

	
	/**
	 * Deletes, depth first, the entries under dir that were last modified before now minus numDays
	 * days, and returns how many deletions succeeded. numDays 0 gives a cutoff of now, so nearly
	 * everything goes. The int × long product is computed as a long. An exception, such as
	 * listFiles returning null, ends the scan of that directory and returns the count so far.
	 */
	static int clearCacheFolder(final File dir, final int numDays) {

	    int deletedFiles = 0;
	    if (dir!= null && dir.isDirectory()) {
	        try {
	            for (File child:dir.listFiles()) {

	                //first delete subdirectories recursively
	                if (child.isDirectory()) {
	                    deletedFiles += clearCacheFolder(child, numDays);
	                }

	                //then delete the files and subdirectories in this dir
	                //only empty directories can be deleted, so subdirs have been done first
	                if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
	                    if (child.delete()) {
	                        deletedFiles++;
	                    }
	                }
	            }
	        }
	        catch(Exception e) {
	        }
	    }
	    return deletedFiles;
	}


	/**
	 * Runs the sweep on the app's cache directory. The returned count is stored but not used
	 * further.
	 */
	public static void clearCache(Context context, final int numDays) {
	    final File webViewCacheDir = context.getCacheDir();
	    final int numDeletedFiles = clearCacheFolder(webViewCacheDir, numDays);		
	}
	
	
    /**
     * Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison with
     * FROYO (8).
     */
    private void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive before Froyo
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
     }	
	
/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
		// The version code of the installed "com.google.android.gms" package stays 0 if the lookup
		// throws. It is then combined with xi.a's result and passed to ms.a under a fixed label.
		ms.a(this);
		int gpsPckInfo=0;
		try {
			gpsPckInfo=getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
		} catch (Exception e) {
			
		}
        int ver = xi.a(this);
        String gpsVer = Integer.toString(ver)+" ver "+Integer.toString(gpsPckInfo);
		ms.a("GooglePlayServices support",gpsVer);
        
        mSavedInstanceState = savedInstanceState;
        
        
        
		// Its configState decides below whether the content can be built now or must wait for
		// onConfigLoaded.
		mStateFragment = StateFragment.getStateFragment(this);
        
        isAppStarting=true;
        
        countZoomInShowToast = 20;
        
        disableConnectionReuseIfNecessary();
                
        
        timesBack = 0;
        // The dialog's only button finishes the activity. onCreate does not wait for it and goes
        // on setting up the screen underneath.
        if (!ConnectivityUtils.isConnected(this)) {
        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        	builder.setMessage(getString(R.string.no_network));
        	builder.setNeutralButton(getString(2131165251), new DialogInterface.OnClickListener() {				
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				finish();				
    			}
    		});
        	builder.show();
        }

		Resources	resources = this.getResources();
        // Until the config is valid, only the loading layout is shown, and views such as viewPager
        // and frameLayout stay null.
        if (mStateFragment.configState==StateFragment.CONFIG_STATE_VALID_CONFIG) {
        	initMainContent(mSavedInstanceState);
		} else {
			setContentView(R.layout.loading_layout);
		}

		// Must exist before checkUpdate starts, because the thread posts its result dialog through
		// this handler.
		mHandler = new Handler();


        if (resources.getBoolean(R.bool.ga_update_check_enabled)) {
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    lastUpdateTime=prefs.getLong("lastUpdateTime", 0);
		    // Checks at most once every two days: the last check time plus 172,800,000 ms must be
		    // in the past. A first run reads 0, so it always checks. The thread only writes
		    // lastUpdateTime after the check completes, so a failed check is retried on the next
		    // create. isAlive keeps a running thread from being started again.
		    if (lastUpdateTime+2*DateUtils.DAY_IN_MILLIS<System.currentTimeMillis() && !checkUpdate.isAlive()) {
		    	checkUpdate.start();
		    }
        }
        
    }

	@SuppressLint("NewApi")
	void setAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(alpha);
		} else {
			final AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	        animation.setDuration(0); // Make animation instant
	        animation.setFillAfter(true); // Tell it to persist after the animation ends
	        view.startAnimation(animation);

		}
		
	}

    /**
     * Builds the content layout and re-attaches the WebView and pager adapter kept by
     * mStateFragment. It is called from onCreate when the config is already valid, or from
     * onConfigLoaded.
     */
    private void initMainContent(Bundle savedInstanceState) {
		
        setContentView(R.layout.content_pager);
		final View pagerView = findViewById(R.id.pager);
		final View pcontentView = findViewById(android.R.id.content);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The flag is saved before the showcase appears, so it shows at most once even if the
		// activity is recreated mid-animation. The black background goes with the pager dimmed to
		// 0.2 and is turned back to white when the animation ends.
		if (prefs.getBoolean("ShowcaseFirstTime", true)) {
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("ShowcaseFirstTime", false);
			edit.commit();
			pcontentView.setBackgroundColor(Color.BLACK);
			
			// The listener waits for the first layout pass, because the pager's width and height
			// used for the highlight below are 0 before then.
			ViewTreeObserver vto = pagerView.getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	
				    @Override
				    public void onGlobalLayout() {
				//Remove the listener before proceeding
				        pagerView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
	
				        st config = new st();
				        config.j=true;
				        config.i=new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				        config.i.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
				        config.i.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				        config.k=getString(R.string.showcase_gesture);
				        
				//keep the showcase text above the ad area
				        View fl = findViewById(R.id.adLayout);
				        // Sets a 10 dp margin: at density 2.0 that is 20 px. The bottom margin
				        // also adds the ad strip's measured height so the text sits above it.
				        int mmar = (int)(LannorioRssReaderActivity.this.getResources().getDisplayMetrics().density * 10);
						config.i.setMargins(mmar, mmar, mmar, (fl).getHeight()+mmar);
				        config.d=1;
	
				        sl sv = sl.a( new tb(), LannorioRssReaderActivity.this, config ); 
				
				//set the fade color for the ShowcaseView
				        int viewHighlight = (int)(pagerView.getHeight()*0.2);
				        int highlightLeft = (int)(pagerView.getWidth()*0.65);
				        int highlightRight = (int)(pagerView.getWidth()*0.2);
				        sv.setmBackgroundColor( Color.parseColor("#7733B5E5"));
				        
				        final View pager = findViewById(R.id.pager);
				        
						setAlpha(pager, 0.2f);
				        
				        sv.a(highlightLeft, viewHighlight, highlightRight, viewHighlight, new sw(){
	
							@Override
							public void onAnimationEnd() {
								setAlpha(pager, 1);
								
								pcontentView.setBackgroundColor(Color.WHITE);
								
							}
	
							
	
						}
				        );
				    }
	
				});
			}
		}
		
		this.getSupportActionBar().a(false);
        
        // Child 0 is the feed list pager and child 1 is the article frame, as used by
        // setDisplayedChild throughout.
        vf = (ViewFlipper)findViewById(R.id.ViewFlipper_Main);
        
        vg = (ViewGroup)findViewById(R.id.wviewframe);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        vg.setKeepScreenOn(sharedPreferences.getBoolean("KeepScreenOn", true));


        // The WebView is created only on the first build and is then reused from mStateFragment.
        // The chain picks the class by the highest threshold met: KITKAT → i, JELLY_BEAN_MR1 → h,
        // HONEYCOMB → g, FROYO → k, ECLAIR_MR1 → j, otherwise c. For example, API 18 gets h.
        if (mStateFragment.wv==null) {
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			        mStateFragment.wv = Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new i(
			        		LannorioRssReaderActivity.this) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? new h(
			        		LannorioRssReaderActivity.this)
			                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new g(
			                		LannorioRssReaderActivity.this) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new k(
			                		LannorioRssReaderActivity.this) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1 ? new j(
			                		LannorioRssReaderActivity.this) : new c(
			                		LannorioRssReaderActivity.this))))))
			                : new c(LannorioRssReaderActivity.this);
					HigherAPILevelFunctions.setWebViewDatabasePath(mStateFragment.wv, LannorioRssReaderActivity.this);

			    } else {
			        mStateFragment.wv = new c(LannorioRssReaderActivity.this);
			    }
				mStateFragment.wv.setTag("WebView");
				setDefaultFontSize(mStateFragment.wv, false);
			    LinearLayout.LayoutParams wvparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			    mStateFragment.wv.setLayoutParams(wvparams);
		
		}
		// Set for each activity, so the kept web view calls back into the current one after a rotation.
		mStateFragment.wv.setWebViewClient(new l(this));

		// A kept WebView may still be attached to the previous activity's frame. A View that has a
		// parent cannot be added elsewhere (addView throws IllegalStateException), so it is
		// removed from the old parent first.
		ViewGroup vgp = (ViewGroup) mStateFragment.wv.getParent();

		if (vgp==null || vgp != vg) {
			if (vgp!=null) vgp.removeView(mStateFragment.wv);
			vg.addView(mStateFragment.wv);
		}
        wvpb = (ProgressBar)findViewById(R.id.ArticleRefreshProgressBar);	
		// The progress bar starts out visible on every build.
		wvpb.setVisibility(View.VISIBLE);

	    viewPager = (ViewPager) findViewById(R.id.pager);
	    viewPager.setAdapter(mStateFragment.adapter);
	    
	    indicator = (PagerTabStrip) findViewById(R.id.indicator);
	    indicator.setDrawFullUnderline(false);
	    indicator.setTabIndicatorColor(Color.parseColor("#dd4b39"));
	    indicator.setBackgroundColor(Color.parseColor("#F5F5F5"));
	    indicator.setTextColor(Color.BLACK);
	    setIndicatorFontSize(this, false);
	    
	    // Restores the pager position and WebView history when the activity is recreated. Each is
	    // applied only if it was found in the bundle.
	    if (savedInstanceState!=null) {
	    	mVpState=savedInstanceState.getParcelable(VP_STATE);
	    	if (mVpState!=null)
	    		viewPager.onRestoreInstanceState(mVpState);
	    	mWvState=savedInstanceState.getParcelable(WV_STATE);
			if (mStateFragment.wv!=null && mWvState!=null)
				mStateFragment.wv.restoreState(mWvState);
	    	
	    }
	    
	    Resources	resources = this.getResources();
        			frameLayout = (FrameLayout) findViewById(R.id.adLayout);
						// The ad path depends on xi.a: 0 selects AdMob, any other value selects
						// the second SDK. The same test is repeated in onResume and
						// onConfigurationChanged.
						if (xi.a(this)== 0) {
							putAdMobOnScreen();
						} else {
							putOwnAdOnScreen();
						}

        switch(mStateFragment.appState) {
	        // No break here on purpose: an unset state is first recorded as STATE_LIST_VISIBLE and
	        // then shown as the list.
	        case 0 :
	        	mStateFragment.appState= STATE_LIST_VISIBLE;        	
	        case STATE_LIST_VISIBLE :
	        	vf.setDisplayedChild(0);
	        	break;
	        case STATE_ITEM_VISIBLE :
	        	vf.setDisplayedChild(1);
	        	break;
        
        
        }
        
        // Reports a "Home" screen view when the application provides a tracker.
        uk tracker = ((CrashWrapperApp)getApplication()).getGaTracker();
		if (tracker!=null) {
	        tracker.a("Home");
	        tracker.a(new ue().a());
			
		}
        
    }

	/**
	 * Picks the AdMob banner size from the screen width in dp, and sets the view height in pixels.
	 * Example: 1440 px at density 2.0 is 720 dp, below 728 but at least 468, so FULL_BANNER with a
	 * height of 2.0 × 60 = 120 px. adWidth is reused to hold that height.
	 */
	AdView getAdView() {
        // Create an ad.
		Resources	resources = this.getResources();
		DisplayMetrics dis =  resources.getDisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dis);
        int adWidth= (int)(dis.widthPixels/dis.density);
        
        AdSize adSize;
        AdView adView;
        if (adWidth>=728) {
        	adSize = AdSize.LEADERBOARD;
        	adWidth=(int)(dis.density*90);
        	adView = new AdView(this);
        	adView.setAdUnitId(getString(R.string.ad_unit_global_ab));
        } else if (adWidth>=468) {
        	adSize = AdSize.FULL_BANNER;
        	adWidth=(int)(dis.density*60);
        	adView = new AdView(this);
        	adView.setAdUnitId(getString(R.string.ad_unit_global_fb));
        } else {
        	adSize = AdSize.BANNER;
        	adWidth=(int)(dis.density*50);
        	adView = new AdView(this);
        	adView.setAdUnitId(getString(R.string.ad_unit_global));
        }
        

        adView.setAdSize(adSize);
        
        adView.setAdListener(mAdListener);
        
        adView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, adWidth, Gravity.CENTER_HORIZONTAL)); 
        
        AdRequest.Builder adbuild = new AdRequest.Builder();
        
        LocationManager locationManager = null;
        
        // Location is best effort. If the service is missing, has no last known network fix, or
        // throws (for example without permission), the request is built without a location.
        try {
            locationManager = 
        		(LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager!=null) {
                adbuild.setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));            	
            }
        } catch (Exception e) {
        }

        
        String appName = getPackageName();
		try {
		    // The keywords resource is looked up by name. getIdentifier returns 0 when it does not
		    // exist, and getString(0) then throws NotFoundException, so the request goes out with
		    // no keywords.
		    int resId = resources.getIdentifier("keywords", "string", appName);
	        String keywordsString = resources.getString(resId);
	        String[] keywordsArray = keywordsString.split(",");
	        for (String s: keywordsArray) {
	        	adbuild.addKeyword(s);
	        }			
		} catch (android.content.res.Resources.NotFoundException ex) {
			
		}

        
        AdRequest adRequest;
        adRequest=adbuild.build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        
        return adView;  
	}
    
	/**
	 * Uses the same width thresholds as getAdView (728 dp and 468 dp, with heights of 90, 60 and
	 * 50 dp) to choose the ad unit. It also writes the height into the caller's strip layout
	 * params as a side effect.
	 */
	com.madserve.adsdk.sdk.banner.AdView getPineAdView(RelativeLayout.LayoutParams layoutParams) {
		String adUnitId;
        DisplayMetrics dis =  getResources().getDisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dis);
        int adWidth= (int)(dis.widthPixels/dis.density);
        
        int adHeight;
        if (adWidth>=728) {
        	adHeight=(int)(dis.density*90);
        	adUnitId=getString(R.string.lannorio_ad_unit_global_ab);
        } else if (adWidth>=468) {
        	adHeight=(int)(dis.density*60);
        	adUnitId=getString(R.string.lannorio_ad_unit_global_fb);
        } else {
    		adHeight=(int)(dis.density*50);
        	adUnitId=getString(R.string.lannorio_ad_unit_global);        	
        }

        layoutParams.height=adHeight;
        final com.madserve.adsdk.sdk.banner.AdView v = new com.madserve.adsdk.sdk.banner.AdView(this, "http://ads.example/md.request.php", adUnitId, true, true);
        v.setAdListener(new com.madserve.adsdk.sdk.AdListener() {			
			@Override
			public void noAdFound() {
				// When no ad is found, putOwnAdOnScreen is tried again after 10 seconds, which
				// builds a fresh banner. The retry is skipped if onStop has cleared adsRunning in
				// the meantime.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (adsRunning)
							putOwnAdOnScreen();								
					}
				}, 10000);
			}
			
			@Override
			public void adShown(Ad ad, boolean showingFullAd) {
			}
			
			@Override
			public void adLoadSucceeded(View theView) {
				// Resizes the strip to the delivered view's height and stretches it to full width.
				// A view that has not been measured (height 0) leaves the strip as it is.
				if (theView!=null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
					if (theView.getHeight()>0) {
						lp.height=theView.getHeight();
						lp.width = LayoutParams.FILL_PARENT;
						frameLayout.setLayoutParams(lp);
					}
				}
			}
			
			@Override
			public void adLoadSucceeded(Ad ad) {
			}
			
			@Override
			public void adClosed(Ad ad, boolean completed) {
				
			}
			
			@Override
			public void adClicked() {
				
			}
		});
        v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, adHeight, Gravity.CENTER_HORIZONTAL)); 
        return v;
        
	}

	/**
	 * Each orientation's AdMob view is created and its ad request made only on first use; later
	 * calls re-add and resume the same view. The strip height is set from the ad size: a 50 dp
	 * BANNER at density 2.0 gives 100 px. When frameLayout is null, nothing is done.
	 */
	void putAdMobOnScreen() {
        if (frameLayout!=null) {
        	frameLayout.removeAllViews();
        	RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        	switch(this.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT :
					if (adView_portrait == null) {
						adView_portrait = getAdView();
					}
					relativeParams.height = adView_portrait.getAdSize().getHeightInPixels(this);
					frameLayout.addView(adView_portrait);
					adView_portrait.resume();
					adsRunning=true;
					if (adView_landscape!=null) adView_landscape.pause();
					break;
				case Configuration.ORIENTATION_LANDSCAPE :
					if (adView_landscape==null)
						adView_landscape = getAdView();
					relativeParams.height = adView_landscape.getAdSize().getHeightInPixels(this);
					frameLayout.addView(adView_landscape);
					adsRunning=true;
					adView_landscape.resume();
					if (adView_portrait!=null) adView_portrait.pause();
					break;
	    }
    }

    }
	
	
	/**
	 * The "fontSize" preference is a string in sp, where "-1" means unset. A value that does not
	 * parse is ignored. When the preference is unset and reset is true, the tab text goes back to
	 * a plain TextView's default size in pixels.
	 */
	private void setIndicatorFontSize(Context context, boolean reset) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String fontSize = prefs.getString("fontSize", "-1");
		
		if (!"-1".equals(fontSize)) {
			try {
				int yy = Integer.parseInt(fontSize);
				indicator.a(TypedValue.COMPLEX_UNIT_SP, yy);
			} catch(Exception ex) {
				
			}
		} else if (reset){
			TextView tv = new TextView(this);
			indicator.a(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
			
		}
		
		
	}

	/**
	 * On rotation the ad strip is rebuilt for the new orientation using the same rule as
	 * initMainContent.
	 */
	@Override
	public void onConfigurationChanged(Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		if (xi.a(this)== 0) {
			putAdMobOnScreen();
		} else {
			putOwnAdOnScreen();			
		}
	}    
	@Override
	protected void onStart() {
		super.onStart();
		Resources	resources = this.getResources();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		
        // Counts launches in the "apprater" preferences. The rating dialog appears once there have
        // been at least 10 launches and at least 7 days since the first launch. Setting
        // "dontshowagain" skips all of this.
        if (resources.getBoolean(R.bool.ga_rate_reminder_enabled)) {
	        	String rateTitle = getString(2131165241);
	        	uk 	myTracker = ((CrashWrapperApp)getApplication()).getGaTracker();
	        	
		    SharedPreferences prefs = getSharedPreferences("apprater", 0);
		    if (!prefs.getBoolean("dontshowagain", false)) { 
		      
		      // clg.a and clg.b are static fields set before the dialog handlers clh, cli and clj
		      // are built from this activity.
		      clg.a = getPackageName();
		      clg.b = myTracker;
		      SharedPreferences.Editor editor = prefs.edit();
		       
		      // Increment launch counter
		      long launch_count = prefs.getLong("launch_count", 0) + 1;
		      editor.putLong("launch_count", launch_count);
		      // Get date of first launch
		      Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		      if (date_firstLaunch == 0) {
		        date_firstLaunch = System.currentTimeMillis();
		        editor.putLong("date_firstlaunch", date_firstLaunch);
		      }
		       
		      // Wait for at least 10 launches and 7 days before opening
		      if (launch_count >= 10) {
		        if (System.currentTimeMillis() >= date_firstLaunch + 
		            (7 * 24 * 60 * 60 * 1000)) {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        	if (clg.b!=null) clg.b.a(new uf().a("Dialog").b("Open").c("RateDialog").a());
		        	
        			Resources res = this.getResources();

		        	builder.setTitle(res.getString(R.string.app_rater_title))
		            .setMessage(res.getString(R.string.app_rater_message))
		            .setCancelable(false)
		            .setNegativeButton(R.string.btn_app_rater_never, new clh(LannorioRssReaderActivity.this))
		            .setNeutralButton(R.string.btn_app_rater_later, new cli(LannorioRssReaderActivity.this))
		            .setPositiveButton(R.string.btn_app_rater_rate, new clj(LannorioRssReaderActivity.this));
		            
		            AlertDialog dialog=builder.create();
		            dialog.show();
		        }
		      }
		      // Saves the incremented count and first-launch date whether or not the dialog was
		      // shown.
		      editor.commit();
		    }   
        }		
        if (mStateFragment.wv!=null) {
        	// WebView timers are process-wide. Resuming them here pairs with pauseTimers in
        	// onStop.
        	mStateFragment.wv.resumeTimers();
        }
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (mStateFragment!=null && mStateFragment.wv!=null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						HigherAPILevelFunctions.onPauseWebView(mStateFragment.wv);
					}
			        mStateFragment.wv.pauseTimers();
		}
		if (mStateFragment!=null) {
			mStateFragment.stop();
		}
		
	    brd mapp = brd.a();
	    mapp.c();
	    if (adView_landscape!=null) adView_landscape.pause();
	    if (adView_portrait!=null) adView_portrait.pause();
	    if (pineAdViewLandscape!=null) pineAdViewLandscape.pause();
	    if (pineAdViewPortrait!=null) pineAdViewPortrait.pause();
	    adsRunning=false;
	}

	/**
	 * Builds a plain-text ACTION_SEND with the title as subject and the source followed by a
	 * formatted app-name line as body, then opens a chooser.
	 */
	public void share(String title, String source) {

	      Intent intent = new Intent(Intent.ACTION_SEND);
	      
	      CrashWrapperApp app = (CrashWrapperApp) getApplication();
	      uk tracker = app.getGaTracker();
	  	  if (tracker!=null) {
	  		tracker.a(new uf().a("Share").b("Share").c(title).a());
	  	  }
	      intent.setType("text/plain");
	      intent.putExtra(Intent.EXTRA_SUBJECT, title);
	      intent.putExtra(Intent.EXTRA_TEXT, source+"\n\n"+String.format(getString(R.string.share_onreader), getString(R.string.app_name)));
	      startActivity(Intent.createChooser(intent, getString(R.string.share_choose)));

	}

    @SuppressLint("NewApi")
	boolean hasPermMenuKey() {
    	if (android.os.Build.VERSION.SDK_INT <= 10)
    		return true;
    	else if (android.os.Build.VERSION.SDK_INT <= 13)
    		return false;
    	else
    		return ViewConfiguration.get(this).hasPermanentMenuKey();

    }
    
	/**
	 * Rebuilds the menu from scratch on every call, based on appState. Code that changes appState
	 * calls supportInvalidateOptionsMenu so this runs again.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {


		menu.clear();
		switch(mStateFragment.appState) {
			case STATE_LIST_VISIBLE :

				menu.add(1, MENU_FEEDBACK, 0, R.string.menu_feedback).setIcon(R.drawable.ic_menu_feedback);
				dp.a((menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh)).setIcon(R.drawable.ic_menu_settings_holo_light), 1);
				MenuItem prefs = menu.add(0, MENU_SETTINGS, 0, R.string.menu_prefs).setIcon(2130837621);
				if (hasPermMenuKey()) {
					dp.a(prefs, 2);	
				} else {
					dp.a(prefs, 0);
				}
				dp.a((menu.add(0, MENU_JUMPTO, 0, R.string.menu_goto)).setIcon(2130837627), 1);
				dp.a(menu.add(0, MENU_EXIT, 0, 2131165251).setIcon(2130837626), 0);
				break;
			case STATE_ITEM_VISIBLE :
				dp.a(menu.add(0, MENU_FONT_SIZE_MINUS, 0, R.string.menu_font_size_minus).setIcon(R.drawable.ic_menu_font_size_minus_holo_light), 2);
				dp.a(menu.add(0, MENU_FONT_SIZE_PLUS, 0, R.string.menu_font_size_plus).setIcon(R.drawable.ic_menu_font_size_plus_holo_light), 2);
				dp.a(menu.add(0, MENU_HOME, 0, R.string.menu_webview_home).setIcon(R.drawable.ic_menu_home_holo_light), 2);
				dp.a(menu.add(0, MENU_SHARE, 0, R.string.share_choose).setIcon(R.drawable.ic_menu_send_holo_light), 2);
				boolean imagesEnabledOnNetwork;
				// "N" never loads images, "W" loads them only when Wi-Fi is connected, and any
				// other value loads them. The load-image item appears only when automatic loading
				// is off.
				if (mStateFragment.imagesLoad.equals("N")) {
					imagesEnabledOnNetwork=false;
				} else if (mStateFragment.imagesLoad.equals("W")) {
					ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info=null;
					if (connectivityManager!=null) info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				    imagesEnabledOnNetwork = info == null ? false : info.isConnected();
				} else {
					imagesEnabledOnNetwork=true;
				}

				if (!imagesEnabledOnNetwork) {
					dp.a(menu.add(0, MENU_LOADIMAGE, 0, getString(R.string.menu_loadimage)).setIcon(android.R.drawable.ic_menu_camera), 0);
				}
				break;
		}
		return true;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setWvHWAccel(WebView view, boolean hwAccel) {
			if (hwAccel)
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else 
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	/**
	 * Opens article articleNumber of feed feedNumber in the WebView pane and updates appState,
	 * title, menu and StateFragment's current URL, title and content. Indexes outside the lists
	 * throw IndexOutOfBoundsException.
	 */
	public void showNewsItem(int feedNumber, int articleNumber) {

		mStateFragment.appState=STATE_ITEM_VISIBLE;
		
		this.getSupportActionBar().a(true);
    	setTitle(mStateFragment.getState().feeds.get(feedNumber).FeedTitle);
    	
  		wvpb.setVisibility(View.VISIBLE);
    	
    	timesBack=0;
	    RelativeLayout.LayoutParams relativeParams;
    	// Moves the progress bar from the bottom of the frame to its centre while the article
    	// loads.
    	relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	    relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
	    relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, -1 );
	    wvpb.setLayoutParams(relativeParams);
	    boolean imagesEnabledOnNetwork;
		// Uses the same image rule as onPrepareOptionsMenu, with "Y" checked first. It sets the
		// WebView's automatic image loading before anything is loaded.
		if (mStateFragment.imagesLoad.equals("Y")) {
			imagesEnabledOnNetwork=true;
		} else if (mStateFragment.imagesLoad.equals("N")) {
			imagesEnabledOnNetwork=false;
		} else if (mStateFragment.imagesLoad.equals("W")) {
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info=null;
			if (connectivityManager!=null) info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    imagesEnabledOnNetwork = info == null ? false : info.isConnected();
		} else {
			imagesEnabledOnNetwork=true;
		}
	    
	    
	    mStateFragment.wv.getSettings().setLoadsImagesAutomatically(imagesEnabledOnNetwork);
		mStateFragment.getMyWebChromeClient().a=20;
        final uk myTracker = ((CrashWrapperApp)getApplication()).getGaTracker();
  	  	if (myTracker!=null) {
        	myTracker.a(new uf().a("ViewArticle").b("Open").c(mStateFragment.getState().feeds.get(feedNumber).FeedTitle).a());
  	  	}

		// Uses the full content when present and falls back to the summary. If both are null, the
		// article link is loaded instead further down.
		FeedItem cfeed = mStateFragment.getState().feeds.get(feedNumber).feedData.feed.get(articleNumber);
    	String cont = cfeed.getContent();
    	if (cont==null) {
        	cont = cfeed.getSummary();
    	}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	//flag 4: hardware acceleration
	    	if (mStateFragment.getState().feeds.get(feedNumber).hasFlag(4)) {
	    		setWvHWAccel(mStateFragment.wv,true);
	    	} else {
	    		setWvHWAccel(mStateFragment.wv,false);
	    	}
        }

	    //flag 8: fit page to width
	    if (mStateFragment.getState().feeds.get(feedNumber).hasFlag(8)) {
	    	mStateFragment.wv.getSettings().setUseWideViewPort(true);
	    	mStateFragment.wv.getSettings().setLoadWithOverviewMode(true);
	    } else {
	    	mStateFragment.wv.getSettings().setUseWideViewPort(false);
	    	mStateFragment.wv.getSettings().setLoadWithOverviewMode(false);
	    }
	    

	    //Check if we should use feed description or article full content (flag 2)
	    if (cont!=null && !mStateFragment.getState().feeds.get(feedNumber).hasFlag(2) ) { //only if there is some text to display
			// The original link is used in the page only when it is non-null and non-empty.
			boolean useOriginalLink = cfeed.Link!=null && !cfeed.Link.equalsIgnoreCase("");
	    	cont = "<html><head>"
				+"<meta name=\"viewport\" content=\"width=device-width\">"
				+ "<style type=\"text/css\">a {color: #006ea7;}"
				+ "img {display: block; margin: auto;max-width:98%;height:auto;}"
				+ "h2 {text-align: center;max-width:98%;height:auto;}"
				+ "h3 {text-align: center;max-width:98%;height:auto;}"
				+ "body {text-align: justify;padding: 4px;;}</style>"
				+"</head>"
				+"<body><h2>"+(useOriginalLink?"<a href=\""+cfeed.Link+"\">":"")+cfeed.Title+(useOriginalLink?"</a>":"")+"</h2><h3>"+getString(R.string.from)+": "+(useOriginalLink?"<a href=\""+cfeed.Link+"\">":"")
				+mStateFragment.getState().feeds.get(feedNumber).getFeedDesc()+(useOriginalLink?"</a>":"")+"</h3>"
				+cont+"<br><center>"+(useOriginalLink?"<a href=\""+cfeed.Link+"\">"+getString(R.string.open_link_link)+"</a>":"")+"</center><br><br><br>"
				+"</body></html>";
	    }
		// Loaded HTML is also stored in mStateFragment, so the load-image item can render it again
		// later without the network.
		if (cont!=null) { //If description or content is present load it
    		mStateFragment.setCurrentContent(cont);
			String baseURI = null;
			mStateFragment.wv.setInitialScale(0);
			if (cfeed.Link!=null) {
				int urlPort;
				StringBuilder builder = new StringBuilder(cfeed.Link);
				baseURI = cfeed.Link;
				try {
					URL url = new URL(cfeed.Link);
					urlPort = url.getPort();
					builder.replace(0, builder.length(), url.getProtocol()).append("://").append(url.getHost());
					if (urlPort!=-1) {
						builder.append(':').append(Integer.toString(url.getPort()));
					}
					baseURI = builder.toString();
				} catch (MalformedURLException e) {
				}
				
			}
			mStateFragment.wv.loadDataWithBaseURL(baseURI, cont, "text/html", "utf-8", null);
		} else {
			mStateFragment.setCurrentContent(null);
		    //flag 1: request the mobile version of the page
		    if (mStateFragment.getState().feeds.get(feedNumber).hasFlag(1) ) {
		    	// Flag 1 swaps the user agent for a fixed mobile string before the page is loaded.
		    	mStateFragment.wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		    }
	    	// With no content and no link, the pane is cleared by loading about:blank.
	    	if (cfeed.Link!=null && !cfeed.Link.equals("")) {
		    	mStateFragment.wv.loadUrl(cfeed.Link);
	    	} else {
	    		mStateFragment.wv.loadUrl("about:blank");
	    	}

			
		}

		// Fades in the article pane. The menu is invalidated so the item-state actions replace the
		// list actions.
		vf.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        vf.setDisplayedChild(1);
		supportInvalidateOptionsMenu();

	  	// Stored for the share and open-in-browser menu actions, and reported through ms.a.
	  	// Failures from ms.a are ignored.
	  	mStateFragment.setCurrentUrl(cfeed.Link);
	  	mStateFragment.setCurrentTitle(cfeed.Title);

	  	try {
	        ms.a("State", "Article");
	        ms.a("currentURL", cfeed.Link);
			
		} catch (Exception e) {
			
		}
	  	
	}
	
	/**
	 * Reloads feed viewPosition by assigning that feed a new FeedTask and running it on its
	 * FeedURL. The spinner shown belongs to the page tagged with the pager's current position.
	 * Without a connection, only a dialog with a button that does nothing is shown.
	 */
	public void refreshFeed(int viewPosition) {
       if (!ConnectivityUtils.isConnected(this)) {
	       	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	       	builder.setMessage(getString(R.string.no_network));
	       	builder.setNeutralButton(getString(2131165266), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	       	builder.show();
       } else {
	       
	        // Each pager page is tagged with its Integer position, so findViewWithTag finds the
	        // current page.
	        final ProgressBar 	progressBar = (ProgressBar) viewPager.findViewWithTag(viewPager.getCurrentItem()).findViewById(R.id.ListViewItemRefreshProgressBar);
	        progressBar.setVisibility(View.VISIBLE);
	
	    		mStateFragment.getState().feeds.get(viewPosition).feedTask = new FeedTask(this, viewPosition, mStateFragment.getState().feeds.get(viewPosition).getExtraParams());
				mStateFragment.getState().feeds.get(viewPosition).feedTask.execute(new String[] {mStateFragment.getState().feeds.get(viewPosition).FeedURL});
    	   
       }
	}

	/**
	 * Returns true only for the actions that set top. Settings and load-image are handled but
	 * still return false, and so does android.R.id.home.
	 */
	public boolean onOptionsItemSelected(MenuItem itm) {
		boolean top=false;
		
		switch (itm.getItemId()) {
		case MENU_REFRESH :
	        if (viewPager!=null) {
	        	refreshFeed(viewPager.getCurrentItem());
	        }
	        top=true;
	        break;
		case MENU_SHARE :
			this.share(mStateFragment.getCurrentTitle(),mStateFragment.getCurrentUrl());
			top=true;
			break;
		case MENU_HOME :
				Intent intentHome = new Intent("android.intent.action.VIEW");

				intentHome.setData(Uri.parse(mStateFragment.getCurrentUrl()));

					try {
						startActivity(intentHome);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(this, getString(R.string.menu_open_browser_error, Uri.parse(mStateFragment.getCurrentUrl())), Toast.LENGTH_SHORT).show();
					}
				top=true;

			break;
		case MENU_FONT_SIZE_PLUS:
			{			
				// The TextSize enum runs from SMALLEST through SMALLER, NORMAL and LARGER to
				// LARGEST. The size moves one ordinal, for example NORMAL to LARGER, and the
				// LARGEST check keeps the index inside values().
				WebSettings.TextSize size = mStateFragment.wv.getSettings().getTextSize();
				if (!WebSettings.TextSize.LARGEST.equals(size)) {
					mStateFragment.wv.getSettings().setTextSize(WebSettings.TextSize.values()[size.ordinal()+1]);
					mStateFragment.wv.c();
				}
				top = true;
				break;
			}
		case MENU_FONT_SIZE_MINUS:
			{
				WebSettings.TextSize size = mStateFragment.wv.getSettings().getTextSize();
				if (!WebSettings.TextSize.SMALLEST.equals(size)) {
					// Same stepping downward. The SMALLEST check keeps the ordinal from going
					// below 0.
					mStateFragment.wv.getSettings().setTextSize(WebSettings.TextSize.values()[size.ordinal()-1]);
					mStateFragment.wv.c();
				}
				top = true;
				break;
				
			}
			case MENU_SETTINGS:
           		Intent serverIntent = new Intent(this, PrefsActivity.class);
           		
                // Request code 5 is the one onActivityResult matches to read the settings results.
                startActivityForResult(serverIntent, 5);

				break;
			case MENU_JUMPTO :
				if (mStateFragment.getState()!=null && mStateFragment.getState().feeds!=null) {
		        	if (mStateFragment.getState().feeds.size()!=0) {
			        	// The dialog lists each feed's FeedDesc in feed order, so the chosen index
			        	// is also the pager position it jumps to.
			        	CharSequence[] feedsNames  = new CharSequence[mStateFragment.getState().feeds.size()];

			        	for(int i=0; i<mStateFragment.getState().feeds.size(); i++) {
			        		feedsNames[i]=mStateFragment.getState().feeds.get(i).FeedDesc;
			        	}
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.goto_activity);
						builder.setItems(feedsNames, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						    	viewPager.setCurrentItem(item);
						    }
						});
						AlertDialog alert = builder.create();
						alert.show();

						top=true;
				}
		        
			}
				break;
			case MENU_LOADIMAGE:
				// A page loaded from a real URL, or with no stored HTML, is reloaded with images
				// enabled. Stored HTML showing under an about: URL is rendered again with a null
				// base URI.
				if (mStateFragment.getCurrentContent()==null || (mStateFragment.wv.getUrl()!=null && !mStateFragment.wv.getUrl().startsWith("about:"))) {
					mStateFragment.wv.getSettings().setLoadsImagesAutomatically(true);
					mStateFragment.wv.reload();
				} else {
			        mStateFragment.wv.getSettings().setLoadsImagesAutomatically(true);

					mStateFragment.wv.loadDataWithBaseURL(null, mStateFragment.getCurrentContent(), "text/html", "utf-8", null);
				}
				break;
			case MENU_EXIT:
					finish();
				top=true;
				break;
			case MENU_FEEDBACK :

			    Intent intentFeedback=new Intent("android.intent.action.SEND");
			    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			    // The language preference defaults to "usdef". Only an empty stored value is
			    // replaced, with "auto-" plus field d of the cll.a result when that result is
			    // non-null.
			    String langCode = sharedPreferences.getString("Language", "usdef");
			    if (langCode==null || "".equals(langCode)) { 
				    clm loc = cll.a(this, langCode, null);
				    if (loc!=null) {
				    	langCode="auto-"+loc.d;
				    }
			    }
			    intentFeedback.putExtra(Intent.EXTRA_EMAIL,new String[]{"feedback+"+langCode+"@mail.example"});
			    try {
					// The subject is "Contact form for " followed by the app's label. If the
					// package lookup fails, the stack trace is printed and the mail goes out
					// without a subject.
					intentFeedback.putExtra(Intent.EXTRA_SUBJECT,"Contact form for "+
							getString(getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.labelRes));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			    intentFeedback.setType("message/rfc822");
	 
			    startActivity(Intent.createChooser(intentFeedback, getString(R.string.menu_feedback_chooser)));
				top=true;
				break;
			case android.R.id.home:
				performBack();
				break;
		}

		return top;

	}
    /**
     * Acts only on a first, non-cancelled back key release. The return value of performBack tells
     * the framework whether the event was consumed.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0
                && !event.isCanceled()) {


        	return performBack();
    	}
	    return false;
    }
    
    /**
     * In article state it goes back to the list: it clears the current URL and title, stops the
     * WebView and blanks it, pausing it first on Honeycomb and later. In list state it either asks
     * for confirmation or needs a second press. It returns true whenever it handled the press.
     */
    private boolean performBack () {
    	boolean top=false;
    	switch(mStateFragment.appState) {
	        case STATE_ITEM_VISIBLE :
	    	mStateFragment.appState=STATE_LIST_VISIBLE;
	    	
			this.getSupportActionBar().a(false);
	        setTitle(2131165241);
	        mStateFragment.setCurrentUrl("");
	        
		  	try {
		        ms.a("State", "List");
			} catch (Exception ex) {
				
			}
		  	
	        mStateFragment.setCurrentTitle("");
			if (mStateFragment.wv!=null) {
				mStateFragment.wv.stopLoading();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					HigherAPILevelFunctions.onPauseWebView(mStateFragment.wv);
				}
				mStateFragment.wv.loadUrl("about:blank");
				mStateFragment.wv.c();
			}
			
	    	vf.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
	    	vf.setDisplayedChild(0);
	        supportInvalidateOptionsMenu();
	    	top=true;
	    	break;
	    case STATE_LIST_VISIBLE :
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			// "ExitConfirmation" defaults to true. When it is false, the timesBack double-press
			// rule below is used instead of the dialog.
			if (sharedPreferences.getBoolean("ExitConfirmation", true)) {
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
		       	builder.setMessage(R.string.exit_confirmation)
		       	       .setCancelable(false)
		       	       .setPositiveButton(2131165251, new DialogInterface.OnClickListener() {
		       	           public void onClick(DialogInterface dialog, int id) {
		       	        	isAppStarting=true;
		       	        	LannorioRssReaderActivity.this.finish();
		       	           }
		       	       })
		       	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {  			
		       	           public void onClick(DialogInterface dialog, int id) {
		       	                dialog.cancel();
		       	           }
		       	       });
		       	AlertDialog ad=builder.create();		
		        ad.show();
				top=true; 
			} else {
				// The first press only shows a toast and sets timesBack to 1. A second press
				// before any reset finishes the activity.
				if (timesBack==0) {
					timesBack++;
		        	Toast.makeText(this, R.string.toast_back_confirm,Toast.LENGTH_SHORT).show();
		            top = true;
				} else {
			        isAppStarting=true;
		        	finish();
	        	 	top=true;
				}				
			}
	    }
    	return top;
    }
    

	@Override
	protected void onPause() {
		
		super.onPause();
		// Nulling the handler makes the update thread skip posting its dialog while the activity
		// is paused.
		mHandler=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mStateFragment.wv!=null) {
			HigherAPILevelFunctions.onPauseWebView(mStateFragment.wv);
		}		
	}
	@Override
	protected void onResume() {
    
		super.onResume();
		// Recreates the handler dropped in onPause before the ads and WebView are resumed.
		if (mHandler==null) {
			mHandler = new Handler();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mStateFragment.wv!=null) {
			HigherAPILevelFunctions.onResumeWebView(mStateFragment.wv);
		}
		
	    brd mapp = brd.a();
	    mapp.d();		
        if (xi.a(this)==0) {
        	putAdMobOnScreen();
        } else {
        	putOwnAdOnScreen();
        }
	}

	public int countZoomInShowToast;
	
	/**
	 * Finds the page tagged with position and refreshes it. If the page is not currently built,
	 * updateFeedView gets null and does nothing.
	 */
	public void setFeed(int position) {

		final ViewGroup vg = (ViewGroup)viewPager.findViewWithTag(position);
		updateFeedView(vg,position);
	}
	
	/**
	 * Without a connection, an error text replaces the list. Otherwise it binds the feed's adapter
	 * if it exists, or starts a FeedTask and shows the spinner until the task completes.
	 */
	public void updateFeedView(ViewGroup vg, final int position) {
		if (vg!=null) {
			final ListView listView = (ListView) vg.findViewById(R.id.ListViewItem);  
		    ProgressBar emptyView =  (ProgressBar) vg.findViewById(R.id.ListViewItemRefreshProgressBar) ;
		    TextView errorView = (TextView) vg.findViewById(R.id.errorView);
		    
	        if (!ConnectivityUtils.isConnected(this)) {
				errorView.setText("no Internet connection available");
				errorView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
	        } else { 
	        	errorView.setVisibility(View.GONE);
	        	listView.setVisibility(View.VISIBLE);
				if (mStateFragment.getState().feeds.get(position).singleFeedAdapter!=null) {
					listView.setAdapter(mStateFragment.getState().feeds.get(position).singleFeedAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int pos,
								long id) {
					        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					        // "ExternalBrowser" defaults to false, so rows open in showNewsItem
					        // unless the user chose an outside browser. In that case the row's
					        // link is sent in a VIEW intent, with a toast if no activity can
					        // handle it.
					        if (prefs.getBoolean("ExternalBrowser", false)!=true) { //Open in the built-in viewer unless the external browser is preferred
				    					showNewsItem(position, pos);
					        } else {
					        	
								Intent intent=new Intent("android.intent.action.VIEW");

								intent.setData(Uri.parse(mStateFragment.getState().feeds.get(position).feedData.feed.get(pos).Link));

									try {
										
					        	    	startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(getApplicationContext(), getString(R.string.menu_open_browser_error, intent.getData()), Toast.LENGTH_SHORT).show();
									}
					        	
					        }
						}  	 
					});	
					emptyView.setVisibility(View.GONE);
				} else {
					// The feed has no adapter yet, so a FeedTask is started for it. The list is
					// left empty with the spinner showing.
					mStateFragment.getState().feeds.get(position).feedTask = new FeedTask(this, position, mStateFragment.getState().feeds.get(position).getExtraParams());
					mStateFragment.getState().feeds.get(position).feedTask.execute(new String[] {mStateFragment.getState().feeds.get(position).FeedURL});
					listView.setAdapter(null);
					emptyView.setVisibility(View.VISIBLE);
				}
	        }
		}
	    
	}
	/**
	 * Shows a fixed error dialog. The throwable is not displayed.
	 */
	public void goBlooey(Throwable t) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		
		builder
		.setTitle("ERROR")
		.setMessage("ERROR")
		.setPositiveButton("OK", null)
		.show();
	}

	
	@Override
	protected void onDestroy() {
	      try {
			// Any exception from this brd/cky call is swallowed so that super.onDestroy still
			// runs.
			cky.a(brd.a().b().a(), 21);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
        // Re-applies "KeepScreenOn" (default true) to the article frame, which may have changed in
        // settings.
        if (vg!=null) {
        	vg.setKeepScreenOn(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KeepScreenOn", true));
        }
		if (requestCode==5) {
			switch (resultCode) {
			        // Result 10 from settings clears the feed list, rebuilds it, puts a new
			        // FeedsAdapter on the pager at page 0, and re-applies the WebView and tab font
			        // sizes with defaults allowed.
			        case 10 :
		        		if (mStateFragment.getState()!=null && mStateFragment.getState().feeds!=null) {
			        		mStateFragment.getState().feeds.clear();
			        		mStateFragment.initFeedsInfo(false);
		        			FeedsAdapter adapter = new FeedsAdapter(this, this, mStateFragment);
		        			viewPager.setAdapter(adapter);
		        			viewPager.setCurrentItem(0);
		        		}
		        		if ( mStateFragment.wv!=null) {
		        			setDefaultFontSize(mStateFragment.wv, true);
		        		}
		        		setIndicatorFontSize(this, true);
			            return;
			        case 1 :
			
			        	SharedPreferences prefs = PreferenceManager
			        			.getDefaultSharedPreferences(this);

			        	
			        	// Result 1 re-reads only the image preference (default "Y"), which the
			        	// next showNewsItem and menu build then use.
			        	mStateFragment.imagesLoad = prefs.getString("ImagesDownload", "Y");
			        	
			        	return;
			
			        default:
			            break;
		        } 
		} 
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	/**
	 * The "wvFontSize" preference, where "-1" means unset, sets the default, fixed and minimum
	 * font sizes together. A parse failure is logged. When unset and applyDefault is true, all
	 * three are copied from a new WebView's settings.
	 */
	private void setDefaultFontSize(WebView wv, boolean applyDefault) {
		String fontSize;
		final SharedPreferences prefs = PreferenceManager
    			.getDefaultSharedPreferences(this.getApplicationContext());
		fontSize = prefs.getString("wvFontSize","-1");
		
		
		if (!"-1".equals(fontSize)) {
			try {
				int yy = Integer.parseInt(fontSize);
				wv.getSettings().setDefaultFontSize(yy);
				wv.getSettings().setDefaultFixedFontSize(yy);
				wv.getSettings().setMinimumFontSize(yy);
				
			} catch(Exception ex) {
				Log.e("WV", "Setting WV font size exception  "+fontSize, ex);
			}
		} else if (applyDefault) {
			
			WebView tempwv = new WebView(this);
			
			wv.getSettings().setDefaultFontSize(tempwv.getSettings().getDefaultFontSize());
			wv.getSettings().setDefaultFixedFontSize(tempwv.getSettings().getDefaultFixedFontSize());
			wv.getSettings().setMinimumFontSize(tempwv.getSettings().getMinimumFontSize());
		}
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// Stores the pager's state under VP_STATE so initMainContent can restore it.
		if (viewPager!=null) {
			mVpState=viewPager.onSaveInstanceState();
			outState.putParcelable(VP_STATE, mVpState);
		}
		if (mStateFragment.wv!=null) {
			mStateFragment.wv.saveState(mWvState);
	    	outState.putBundle(WV_STATE,mWvState);		    	
		}
	}   
    
	/**
	 * On a background thread it reads the whole response into a growing byte buffer and parses it
	 * as an integer. It posts showUpdate when that number is above the installed versionCode, and
	 * it saves the check time only after all of this succeeds. A non-numeric body or a network
	 * error is caught before the timestamp is saved, and the stream is closed in finally.
	 */
	private Thread checkUpdate = new Thread() {
        public void run() {
        	InputStream is = null;
        	try {
        		URL updateURL = new URL("http://updates.example/appver?appname="+getPackageName());
        		URLConnection conn = updateURL.openConnection();
        		is = conn.getInputStream();
        		BufferedInputStream bis = new BufferedInputStream(is);
        		ByteArrayBuffer baf = new ByteArrayBuffer(50);
        		int current = 0;
        		while((current = bis.read()) != -1){
        		     baf.append((byte)current);
        		}
        		
                
                /* Convert the Bytes read to a String. */
                String v= new String(baf.toByteArray());
            	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            	if (Integer.valueOf(v)>pinfo.versionCode) {
            		if (mHandler!=null)
            			mHandler.post(showUpdate);
            	}
            	
            	lastUpdateTime=System.currentTimeMillis();
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LannorioRssReaderActivity.this);
            	SharedPreferences.Editor ed = pref.edit();
            	ed.putLong("lastUpdateTime", lastUpdateTime);
            	ed.commit();
        		
        	} catch (Exception e) {
        		
        	} finally {
        		try {
        			if (is!=null) is.close();
        		} catch (Exception e) {
        		}
        	}
            
            

        }
    };
    
    /**
     * Runs on the main thread through mHandler. "Update" opens the store's details page for this
     * package, and "later" only closes the dialog.
     */
    Runnable showUpdate = new Runnable() {
		
		@Override
		public void run() {
			new AlertDialog.Builder(LannorioRssReaderActivity.this)
            .setIcon(2130837641)
            .setTitle(getString(R.string.update_available))
            .setMessage(getString(R.string.newer_version_is_available_on_market_do_you_want_to_update_now))
            .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
                    startActivity(myIntent);


                }
            })
            .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();			
		}
	};
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	@Override
	public void onPageSelected(int position) {
        // Moving to another feed page cancels a pending first back press.
        timesBack=0;
	}
	@Override
	public void onConfigLoaded() {
		// StateFragment calls this once the config is loaded. It builds the content with the
		// bundle onCreate saved.
		initMainContent(mSavedInstanceState);
	}

	

}
