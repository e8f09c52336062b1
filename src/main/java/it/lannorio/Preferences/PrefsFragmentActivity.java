/*
 * A settings screen that hosts preference fragments under a toolbar and tells its caller which
 * kinds of settings changed. While resumed, it listens to the default SharedPreferences and ORs
 * one bit per key family into prefsChanged. That mask is returned with setResult when the user
 * leaves by back or by the toolbar's home button, unless the feed settings adapter reports no
 * valid active feeds. onPostCreate installs MyPreferenceFragment under the tag "PrefFrag", and
 * removePreference later finds it there while also editing the semicolon-separated "Language"
 * list. The inner fragments fill summaries from stored values and open the feed ordering, feed
 * adding and country screens, setting bit 4 before each.
 */
package it.lannorio.Preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.customprefs.CountryPreference;
import it.lannorio.customprefs.PreferenceDelete;
import it.lannorio.feedsettings.FeedSettingsAdapter;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.newsengine.CountryFeedListActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity per la nuova gestione delle preferenze
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public class PrefsFragmentActivity extends AppCompatActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		PreferenceDelete
{
	/**
	 * Country code from the launching intent's "ConfigureCountry" extra, or null; filled in
	 * setupSimplePreferencesScreen.
	 */
	String actualCountryCode;
	/**
	 * When non-null, both back and home refuse to close the screen until checkValidPreferences
	 * passes.
	 */
	public FeedSettingsAdapter fsa=null;
	/**
	 * Bit mask of the kinds of settings changed; reset to 0 in onCreate and handed back as the
	 * result code.
	 */
	int prefsChanged;
	int order=100;
	CountryPreference langPref=null;
	/**
	 * Because this is true, isSimplePreferences always returns true. onIsMultiPane and
	 * willGoMultiPane therefore always return false, and the single-fragment screen is always
	 * shown.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	@Override
	public void onResume() {
		// Registering here and unregistering in onPause means changes are counted only while this
		// screen is in the foreground.
		SharedPreferences wearprefs = PreferenceManager.getDefaultSharedPreferences(this);
		wearprefs.registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}
	
	@Override
	public void onPause(){
		SharedPreferences wearprefs = PreferenceManager.getDefaultSharedPreferences(this);
		wearprefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// A toast is shown and the screen stays open when feed settings exist but no feed
				// is active.
				if(fsa!=null && !fsa.checkValidPreferences()){
					Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
				}
				else{
					// prefsChanged becomes the result code, so a caller receives 0 when nothing
					// changed.
					setResult(prefsChanged);
					ActivityCompat.finishAfterTransition(this);
				}
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	/**
	 * Tiene traccia dei cambiamenti delle preferenze
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("ImagesDownload") || key.equals("ExitConfirmation")){
			// Each key family sets its own bit in the result code: 2 for image download or exit
			// confirmation, 8 for the ad model, 0x10 for full screen or the colour theme, 0x20 for the
			// text font, 0x40 for the notification settings, and 4 for anything else. The
			// bits only accumulate, so after toggling both "FullScreen" and "AdModel" the caller
			// receives 0x18.
			prefsChanged = prefsChanged | 2;
		}
		else if(key.equals("AdModel")){
			MyLog.d("preferences", "AdModel changed");
			prefsChanged = prefsChanged | 8;
		}
		else if(key.equals("FullScreen") || key.equals("appColorTheme")){
			prefsChanged = prefsChanged | 0x10;
		}
		else if(key.equals("fontText")){
			prefsChanged = prefsChanged | 0x20;
		}
		else if(key.equals("pref_allow_notif") || key.startsWith("pref_notif_")){
			prefsChanged = prefsChanged | 0x40;
		}
		else {
			prefsChanged = prefsChanged | 4;
		}
	}

	@Override
	public void removePreference(Preference p){
		// The lookup uses the tag "PrefFrag" under which setupSimplePreferencesScreen adds its
		// fragment.
		MyPreferenceFragment preff = (MyPreferenceFragment) getFragmentManager().findFragmentByTag("PrefFrag");
		if(preff!=null){
			preff.getPreferenceScreen().removePreference(p);
		}
		// Keys may carry a "lang-" prefix while the stored list holds bare codes, so the prefix is
		// removed before matching; for example "lang-en-us" becomes "en-us".
		String l=p.getKey();
		
		// sicurezza, non si sa mai
		if(l.startsWith("lang-")){
			l=l.substring(5);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String llangs=prefs.getString("Language", "");
		// The values are copied into an ArrayList because the list from Arrays.asList is
		// fixed-size and remove would throw. With a stored value of "it-it;en-us" and l equal to
		// "en-us", the value saved is "it-it". An empty stored string splits into one empty entry.
		List<String> langs= new ArrayList<>(Arrays.asList(llangs.split(";")));
		MyLog.d("Prefs Language", l+" in "+llangs);
		// Only the first match is removed. An absent code leaves the stored value untouched, and
		// commit writes synchronously.
		int i=langs.indexOf(l);
		if(i>=0){
			langs.remove(i);
			prefs.edit().putString("Language", TextUtils.join(";",langs)).commit();
		}
		// With fewer than two languages left, the delete button is hidden so the last entry cannot
		// be removed. langPref is assigned by MyPreferenceFragment.onCreate.
		if(langs.size()<2){
			langPref.hideDelButton();
		}
		else{
			langPref.showDelButton();
		}
  	}
	
	@Override
	public void onBackPressed() {
		if(fsa!=null && !fsa.checkValidPreferences()){
			Toast.makeText(this, R.string.noActiveFeedsError, Toast.LENGTH_SHORT).show();
		}
		else{
			// The result must be set before super.onBackPressed finishes the activity, or the
			// caller would not receive it.
			setResult(prefsChanged);
			super.onBackPressed();
		}
	}
	
	/**
	 * Indica se sul dispositivo in uso vengono mostrate due finestre per gestire le preferenze
	 * (normalmente lo saranno sui tablet)
	 */
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	@SuppressWarnings("WeakerAccess")
	public static boolean willGoMultiPane(Context ctx){
		return isXLargeTablet(ctx) && !isSimplePreferences(ctx);
	}
	
	/**
	 * Indica se è un tablet piuttosto grande
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the screen size bits of screenLayout; only XLARGE or larger passes.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true if ALWAYS_SIMPLE_PREFS is set, if the device doesn't have newer APIs like
	 * {@link PreferenceFragment}, or the device doesn't have an extra-large screen.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context)
				;
	}

	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_with_actionbar);
		// Starts each creation with no recorded changes.
		prefsChanged = 0;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The framework action bar, when present, also gets the up arrow, besides the toolbar set
		// up in onCreate.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the preferences fragment when the simplified settings UI is used.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// Cleared first so that a missing extra leaves null rather than a previous value.
		actualCountryCode=null;
		Bundle b = this.getIntent().getExtras();
		if(b!=null){
			actualCountryCode=b.getString("ConfigureCountry");
		}
		if (isSimplePreferences(this)) {
			MyPreferenceFragment f=new MyPreferenceFragment();
            // replace drops any fragment already in content_frame, so only one preference fragment
            // is ever shown there.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, f ,"PrefFrag").commit();
		}
	}

	public class GeneralPreferenceFragment extends PreferenceFragment {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With readAgain false, the XML defaults are written only if the framework has not yet
			// recorded that defaults were applied.
			PreferenceManager.setDefaultValues(getActivity().getBaseContext(), R.xml.pref_general, false);
			addPreferencesFromResource(R.xml.pref_general);

			// Each key must exist in pref_general: findPreference returns null otherwise, and
			// binding would then throw.
			bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
			bindPreferenceSummaryToValue(findPreference("fontSize"));
			bindPreferenceSummaryToValue(findPreference("wvFontSize"));
			bindPreferenceSummaryToValue(findPreference("imgPosition"));
			bindPreferenceSummaryToValue(findPreference("appTheme"));
		}
	}

    @SuppressWarnings("deprecation")
    void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, 
                PreferenceManager.getDefaultSharedPreferences(
                		preference.getContext()).getString(preference.getKey(), "defolta"));
	}

    /**
     * A single listener shared by every bound preference; returning true lets each new value be
     * saved.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @TargetApi(Build.VERSION_CODES.ECLAIR)
        @SuppressWarnings("deprecation")
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A list preference shows the label for its value: a value found at index 2 shows
                // getEntries()[2], and an unknown value clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (!TextUtils.isEmpty(stringValue)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(
                                preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
	public class LocalPreferenceFragment extends PreferenceFragment {
		String configureCountry=null;
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			MyLog.d("Prefs local frag", "onCreate");
			// The arguments may carry "ConfigureCountry"; when present, onStart preselects a
			// language for that country.
			Bundle b = this.getArguments();
			if(b==null){
				MyLog.d("Prefs local frag", "bundle null");
			}
			else{
				for(String k : b.keySet()){
					MyLog.d("Prefs local frag", "onCreate bundle " + k + " = "+ b.get(k).toString());
				}
				if(b.getString("ConfigureCountry")!=null)
					configureCountry=b.getString("ConfigureCountry");
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
			boolean oldcode=false;
			if(oldcode){
				prefs.getString("Language", "");
				String [] langs=";en-bd;it-it".split(";");
				for(String lang: langs){
					ListPreference langPreference = new ListPreference(getActivity());
					langPreference.setWidgetLayoutResource(R.layout.country_preference);
					langPreference.setValue(lang);
					getPreferenceScreen().addPreference(langPreference);
				}
			}
			else{
				// Three action rows are appended after the XML preferences. Each sets bit 4 before
				// starting its screen with request code 5, so opening one counts as a feed change
				// even when nothing is edited there.
				addPreferencesFromResource(R.xml.pref_local_new);
				Preference p = new Preference(getActivity());
				p.setTitle(R.string.settings_change_feed_order);
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						((PrefsFragmentActivity)getActivity()).prefsChanged|=4;
						startActivityForResult(new Intent(getActivity(), FeedsOrderActivity.class), 5);
						return true;
					}
				});
				Preference p2 = new Preference(getActivity());
				p2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						((PrefsFragmentActivity)getActivity()).prefsChanged|=4;
						startActivityForResult(new Intent(getActivity(), CountryFeedListActivity.class), 5);
						return true;
					}
				});
				p2.setTitle(R.string.settings_add_feeds);
				Preference p3 = new Preference(getActivity());
				p3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						((PrefsFragmentActivity)getActivity()).prefsChanged|=4;
						startActivityForResult(new Intent(getActivity(), CountrySelectActivity.class), 5);
						return true;
					}
				});
				p3.setTitle(R.string.settings_reset_feeds_to_country);

				getPreferenceScreen().addPreference(p);
				getPreferenceScreen().addPreference(p2);
				getPreferenceScreen().addPreference(p3);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			// Runs on each start, but the request is consumed once it has been handled.
			if (configureCountry != null) {
				ListPreference langPref = (ListPreference) findPreference("Language");
				((PrefsFragmentActivity) getActivity()).prefsChanged |= 4;
				try {
                    // Scans the root adapter for the Language row's position, sets its value from
                    // the detected locale's language index when detection succeeds, then opens the
                    // row through onItemClick as if the user had tapped it.
                    for (int i = 0; i < getPreferenceScreen().getRootAdapter().getCount(); i++) {
                        if (getPreferenceScreen().getRootAdapter().getItem(i).equals(langPref)) {
                            LocaleDetect.DetectedLocale adl = LocaleDetect.autoDetectLocale(getActivity(), configureCountry);
                            if(adl!=null)
                                langPref.setValueIndex(adl.langIndex);
                            getPreferenceScreen().onItemClick(null, null, i, 0);
                            break;
                        }
                    }
                }
                catch(NullPointerException e){
                    // ignored
                }
				// the request is handled once, not again on each return to this screen
				configureCountry = null;
			}
		}
	}
}
