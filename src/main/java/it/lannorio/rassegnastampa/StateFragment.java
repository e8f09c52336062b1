/*
 * Keeps the app's shared, long-lived state in a fragment with no view that is retained across
 * activity recreation: the HTTP client, preferences, the image loader, the web chrome client and
 * the list of feeds. getStateFragment finds this fragment by tag or creates it, builds the HTTP
 * client through setUp, and adds it to the host. The first onActivityCreated runs init, which
 * clears caches, builds the activity-bound helpers and the feed list, sets configState to valid
 * and notifies the host. When the fragment is attached to a recreated activity, onAttach rebuilds
 * only the helpers that hold the activity. stop cancels running feed tasks and the image loader's
 * threads.
 */
package it.lannorio.rassegnastampa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.ocpsoft.prettytime.PrettyTime;

import unnamed.ChromeClientLegacy;
import unnamed.ChromeClientModern;
import unnamed.CountryCheckTask;
import unnamed.CountryInfo;
import unnamed.CountryLookup;
import unnamed.CacheUtils;
import unnamed.FragmentHost;
import unnamed.FragmentManagerCompat;
import unnamed.ImageLoader;
import unnamed.PagerAdapter;
import unnamed.WebViewHolder;

public class StateFragment extends Fragment {

	private Context context;
	private DefaultHttpClient httpclient;
	/**
	 * Guards setUp so the HTTP client and PrettyTime are built once per instance, even though both
	 * getStateFragment and init call it.
	 */
	private boolean setupDone;
	private ChromeClientLegacy myWebChromeClient;
	/**
	 * Names of the enabled feeds in their stored order, filled by initFeedsInfo and used to build
	 * state.feeds.
	 */
	private ArrayList<String> FeedsOrder;
	/**
	 * Map each feed name to its link and its title from the resource array; they are raw maps, so
	 * values are cast to String when read.
	 */
	private HashMap FeedUrls, FeedDescs;
	public ImageLoader imageLoader;
	public WebViewHolder wv;
	PagerAdapter adapter;
	public String currentUrl;
	public String currentTitle;
	public String currentContent;
	private LannorioRssReaderActivity activity;
	float scale;
	/**
	 * Holds the "ImagesDownload" preference, default "Y", read on each initFeedsInfo.
	 */
	public String imagesLoad;
	private InstanceState state;
	SharedPreferences prefs;
	private FetchCallbacks mCallbacks;
	private PrettyTime ptm;
	/**
	 * Goes from NO_CONFIG to VALID_CONFIG at the end of init; onAttach and onActivityCreated
	 * branch on it, and LOADING_CONFIG is never set in this class.
	 */
	public int configState = CONFIG_STATE_NO_CONFIG;
	public static final int CONFIG_STATE_NO_CONFIG = 0;
	public static final int CONFIG_STATE_LOADING_CONFIG = 1;
	public static final int CONFIG_STATE_VALID_CONFIG = 2;
	public int appState;

	/**
	 * Notified when the feed configuration has been loaded.
	 */
	public interface FetchCallbacks {
		void onConfigLoaded();
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	public String getCurrentTitle() {
		return currentTitle;
	}

	public void setCurrentTitle(String currentTitle) {
		this.currentTitle = currentTitle;
	}

	public String getCurrentContent() {
		return currentContent;
	}

	public void setCurrentContent(String currentContent) {
		this.currentContent = currentContent;
	}

	public PrettyTime getPt() {
		return ptm;
	}

	public void setPt(PrettyTime pt) {
		this.ptm = pt;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public InstanceState getState() {
		return state;
	}

	public void setState(InstanceState state) {
		this.state = state;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FetchCallbacks and be a LannorioRssReaderActivity; any
		// other host throws ClassCastException here.
		mCallbacks = (FetchCallbacks) activity;
		this.activity = (LannorioRssReaderActivity) activity;
		// Re-attached to the activity recreated by a rotation (init() is then skipped): what holds
		// the activity is built again for the new one before its onCreate reads it.
		if (configState == CONFIG_STATE_VALID_CONFIG) {
			adapter = new FeedsAdapter(this.activity, activity.getApplicationContext(), this);
			myWebChromeClient = Build.VERSION.SDK_INT >= 7 ? new ChromeClientModern(this.activity) : new ChromeClientLegacy(this.activity);
			imageLoader = new ImageLoader(this.activity, (int) (100 * scale));
			imageLoader.start();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the references to the old activity so the retained instance does not keep it
		// between detach and the next attach.
		mCallbacks = null;
		this.activity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance and its fields across configuration changes, which is why
		// configState is still valid after a rotation.
		setRetainInstance(true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Not reached on rotation (the instance is retained), only when the host finishes.
		if (httpclient != null) {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view; the fragment only holds state.
		return null;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// prefs may already be set by setUp or setPrefs; it is only loaded here when still
		// missing.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}

		// Replaces the application context set in getStateFragment with the activity, which
		// initFeedsInfo then uses for resources and country lookup.
		context = getActivity();
		// After a rotation the retained instance already has a valid config, so init() is skipped;
		// onAttach has rebuilt the adapter and the parts that hold the activity.
		if (configState != StateFragment.CONFIG_STATE_VALID_CONFIG) {
			adapter = new FeedsAdapter(activity,
					activity.getApplicationContext(), this);
			init();
		}
	}

	public static StateFragment getStateFragment(FragmentHost host) {
		StateFragment f = null;

		FragmentManagerCompat fm = host.getSupportFragmentManager();
		// The tag "state" is the lookup key, so a recreated activity gets back the retained
		// instance instead of a new one.
		f = (StateFragment) fm.findByTag("state");
		if (f == null) {
			f = new StateFragment();
			// setUp runs before the fragment is attached, when getActivity is still null, so it
			// needs this context first.
			f.setContext(host.getApplicationContext());
			f.setUp();

			try {
				fm.beginChange().addWith(android.R.id.content, f, "state")
				.commit();
			}

			catch (Exception e) {
				// Any exception from the commit makes this return null, so callers must check the
				// result.
				f = null;
			}
		}

		return f;
	}



	private void setUp() {

		if (!setupDone) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);


			ptm = new PrettyTime();
			final HttpParams httpParams = new BasicHttpParams();

			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

			HttpConnectionParams.setTcpNoDelay(httpParams, true);
			// Without Expect: 100-continue, request bodies are sent at once instead of waiting for
			// the server's go-ahead.
			HttpProtocolParams.setUseExpectContinue(httpParams, false);

			// Connecting fails after 3000 ms and a socket read after 5000 ms without data.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// A thread-safe connection manager lets this one client be shared by several threads
			// at the same time.
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			httpclient = new DefaultHttpClient(manager, httpParams);

			final HttpParams params = httpclient.getParams();
			// Sets a 16384-byte socket receive buffer on the client's own parameters.
			params.setParameter("http.socket.receivebuffer", 16384);

			setupDone = true;
		}

	}


	private void init() {
		setUp();
		// Only a loader left from an earlier init or passed to setImageLoader is found here; its
		// memory and file caches are emptied before a new loader replaces it.
		if (imageLoader != null) {
			// Drop the cached images from memory and disk
			imageLoader.memoryCache.cache.clear();
			CacheUtils.deleteFiles(imageLoader.fileCache.cacheDir, 6);
		}
		long lastDBDeleteTime = prefs.getLong("lastDBDeleteTime", 0);

		// Clear the webview databases every two days
		if ((lastDBDeleteTime + 172800000L) < System
				.currentTimeMillis()) {
			try {
				context.deleteDatabase("webview.db");
			} catch (Exception ignore) {
			}

			try {
				context.deleteDatabase("webviewCache.db");
			} catch (Exception ignore) {

			}
			long newTime = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastDBDeleteTime", newTime);
			editor.commit();
		}

		Resources aResources = getResources();
		DisplayMetrics aMetrics = aResources.getDisplayMetrics();
		// The density scales the size passed to ImageLoader, e.g. a density of 1.5 gives 100 * 1.5
		// = 150.
		scale = aMetrics.density;

		imageLoader = new ImageLoader(activity, (int) (100 * scale));

		LannorioRssReaderActivity act;
		act = (LannorioRssReaderActivity) getActivity();

		if (Build.VERSION.SDK_INT >= 7) {
			myWebChromeClient = new ChromeClientModern(act);
		} else {
			myWebChromeClient = new ChromeClientLegacy(act);
		}
		// state must exist before initFeedsInfo, which writes state.feeds.
		state = new InstanceState();

		imageLoader.start();

		initFeedsInfo(true);
		// Marked valid before the callback, so the host sees a finished config when onConfigLoaded
		// runs.
		configState = CONFIG_STATE_VALID_CONFIG;
		mCallbacks.onConfigLoaded();
	}



	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public DefaultHttpClient getHttpclient() {
		return httpclient;
	}

	public void setHttpclient(DefaultHttpClient httpclient) {
		this.httpclient = httpclient;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public ChromeClientLegacy getMyWebChromeClient() {
		return myWebChromeClient;
	}

	public void setMyWebChromeClient(ChromeClientLegacy myWebChromeClient) {
		this.myWebChromeClient = myWebChromeClient;
	}

	public void stop() {
		if (state != null && state.feeds != null) {
			for (FeedInfo fi : state.feeds) {
				if (fi != null && fi.feedTask != null) {
					// cancel(true) also interrupts a task that is already running; the field is
					// then cleared.
					fi.feedTask.cancel(true);
					fi.feedTask = null;
				}
			}
		}

		if (imageLoader != null) {
			// shutdownNow stops queued image jobs and interrupts running ones; the executor
			// accepts no new work afterwards.
			imageLoader.executor.shutdownNow();
		}

	}

	// ///////////////
	// INIT Methods //
	// ///////////////

	void initFeedsInfo(boolean includeUpdateCountryPref) {
		// Each call starts from empty lists; if the supported countries array is missing or empty
		// it returns with them empty and state.feeds left as it was.
		FeedsOrder = new ArrayList<String>();
		FeedUrls = new HashMap<String, String>();
		FeedDescs = new HashMap<String, String>();

		Resources thisRes = getResources();
		int supportedCountriesValuesId = thisRes.getIdentifier(
				"supportedCountriesValues", "array", context.getPackageName());
		if (supportedCountriesValuesId == 0) {
			return;
		}
		String[] supportedCountriesValues = thisRes
				.getStringArray(supportedCountriesValuesId);
		if (supportedCountriesValues.length <= 0) {
			return;
		}

		String defaultLang = "";
		defaultLang = prefs.getString("Language", "");
		CountryInfo ci = CountryLookup.lookup(context, defaultLang, null);
		String prefKey = null;
		String info = null;
		String defaultCountryValue = null;
		if (ci != null) {
			prefKey = ci.prefKey;
			info = ci.arrayName;
			defaultCountryValue = ci.defaultCountry;
		} else {
			// With no country match, the "RSSFEEDS" key, the "feedsInfo" array and country "us"
			// are used.
			prefKey = "RSSFEEDS";
			info = "feedsInfo";
			defaultCountryValue = "us";
		}
		// Stored comma-separated order of the feeds
		String feedsString = prefs.getString(prefKey, null);
		// Feed entries come in triples: name, title, link
		String[] feeds = getResources().getStringArray(
				getResources().getIdentifier(info, "array", context.getPackageName()));
		SharedPreferences.Editor e;
		String feedName;
		String[] myFeeds;
		int j;
		boolean remove = false;
		String newFeeds = "";

		// A stored order exists: it is merged with the feeds in the resource array.
		if (feedsString != null && !feedsString.equals("")) {
			int i = 0;

			while (i < feeds.length) {
				// A name never seen in the preferences is a new feed: it is appended, enabled and
				// saved, e.g. stored "a,b" with resource names a, b, c becomes "a,b,c".
				if (!prefs.contains(feeds[i])) {
					feedsString += "," + feeds[i];
					e = prefs.edit();
					e.putBoolean(feeds[i], true);
					e.putString(prefKey, feedsString);
					e.commit();
					remove = true;
				}
				i += 3;
			}

			myFeeds = feedsString.split(",");

			// Each stored name is matched only against the names at indexes 0, 3, 6 and so on; a
			// known name is kept, and joins FeedsOrder unless its preference is false.
			for (int k = 0; k < myFeeds.length; k++) {
				j = 0;
				while (j < feeds.length
						&& !myFeeds[k].equals(feeds[j])) {
					j += 3;
				}
				// Feed not in list
				if (j >= feeds.length) {
					remove = true;
				} else {
					newFeeds += myFeeds[k] + ",";
					if (prefs.getBoolean(myFeeds[k], true)) {
						FeedsOrder.add(myFeeds[k]);
					}
				}

			}
			// Writes back only the known names, e.g. "a,x,b" with x gone gives "a,b," and then
			// "a,b" once the trailing comma is removed.
			if (remove) {
				e = prefs.edit();
				e.putString(prefKey, newFeeds.replaceAll(",$", ""));
				e.commit();
			}
		} else {
			// No stored order: every feed in the array is enabled and saved in array order.
			feedName = feeds[0];

			FeedsOrder.add(feeds[0]);
			e = prefs.edit();
			e.putBoolean(feeds[0], true);

			int i = 3;
			while (i < feeds.length) {
				feedName += "," + feeds[i];
				FeedsOrder.add(feeds[i]);
				e.putBoolean(feeds[i], true);
				i += 3;
			}

			e.putString(prefKey, feedName);
			e.commit();

		}

		int i = 0;
		while (i < feeds.length) {
			// An incomplete triple at the end of the array is skipped, so no index past the end is
			// read.
			if (i + 2 < feeds.length) {
				String feedName1 = feeds[i];
				String feedLink = feeds[i + 2];
				String feedTitle = feeds[i + 1];

				FeedUrls.put(feedName1, feedLink);
				FeedDescs.put(feedName1, feedTitle);
			}
			i += 3;
		}

		state.feeds = new ArrayList<FeedInfo>();
		for (String feed : FeedsOrder) {
			// One FeedInfo is built per name in FeedsOrder, so disabled feeds get none.
			state.feeds.add(new FeedInfo((LannorioRssReaderActivity) getActivity(), feed, (String) FeedDescs
					.get(feed), (String) FeedUrls.get(feed), 0));

		}
		imagesLoad = prefs.getString("ImagesDownload", "Y");

		for (i = 0; i < state.feeds.size(); i++) {
			// Extra flags are chosen by title text: any title containing "Twitter", and exact
			// matches for the other four titles.
			if (state.feeds.get(i).FeedTitle.contains("Twitter")) {
				state.feeds.get(i).addFlag(1);
			}
			if (state.feeds.get(i).FeedTitle.equals("TAZ")
					|| state.feeds.get(i).FeedTitle.equals("La Repubblica")) {
				state.feeds.get(i).addFlag(8);
			}
			if (state.feeds.get(i).FeedTitle.equals("Il Sole 24 Ore")
					|| state.feeds.get(i).FeedTitle.equals("L.A.Times")) {
				state.feeds.get(i).addFlag(4);
			}
		}



		// The country check runs only when no language is set and the caller asks for it, and only
		// while "numTimesLeftCheckCountryFromPos" (default 3) is above 0; this method never lowers
		// that counter.
		if ((defaultLang == null || defaultLang.equals(""))
				&& includeUpdateCountryPref) {

			if (prefs.getInt("numTimesLeftCheckCountryFromPos", 3) > 0) {
				CountryCheckTask countryCheckTask = new CountryCheckTask(
						(LannorioRssReaderActivity) getActivity());
				countryCheckTask.execute(defaultCountryValue);
			}

		}

	}

}
