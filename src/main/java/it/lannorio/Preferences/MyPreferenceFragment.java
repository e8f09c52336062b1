/*
 * Builds the settings screen from the general preferences XML, then adds entries in code: a
 * push-notification toggle kept only when GCM is configured, an ad-model list filtered by resource
 * flags, and feed actions that open other activities. It relies on the host being a
 * PrefsFragmentActivity and writes to its shared fields: prefsChanged gets bit 4 when feeds may
 * change, and langPref holds the language preference. When the host has an actualCountryCode, the
 * language is preselected from it and the language dialog opens at once.
 */
package it.lannorio.Preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import it.lannorio.Country.CountrySelectActivity;
import it.lannorio.customprefs.CountryPreference;
import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.feedsettings.FeedsOrderActivity;
import it.lannorio.gcm.GcmRegistration;
import it.lannorio.newsengine.CountryFeedListActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;

public class MyPreferenceFragment extends PreferenceFragment {
	

    /**
     * Created in onCreate before the GCM checkbox listener can run, so the listener's use of it is
     * never null.
     */
    private GcmRegistration gcm; 
    
	@Override  
		public void onCreate(Bundle savedInstanceState) {  
		
		super.onCreate(savedInstanceState);  
		
		
		// With readAgain false, defaults are written only on the first call for each app, so
		// values the user already stored are kept; pref_local defaults are written here too even
		// though that screen is not inflated.
		PreferenceManager.setDefaultValues(this.getActivity(), R.xml.pref_general, false);
		
		PreferenceManager.setDefaultValues(this.getActivity(), R.xml.pref_local, false);
		
		addPreferencesFromResource(R.xml.pref_general);  
		
		gcm = new it.lannorio.gcm.GcmRegistration(getActivity());
		
		Resources res = getActivity().getResources();
			
		CheckBoxPreference pp = (CheckBoxPreference)findPreference("GCM_ENABLED");
		if(pp != null){
			// Without GCM configuration the checkbox is removed from its category, so no listener
			// is attached.
			if(!gcm.isGcmConfigured()){
					((PreferenceCategory) this.findPreference("pref_key_general_settings")).removePreference(pp);
			}
			else{
				pp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
					@Override
					public boolean onPreferenceChange(Preference p, Object newValue) {
						// A CheckBoxPreference delivers a Boolean, so toString gives "true" or
						// "false"; returning true lets the new value be saved.
						if(newValue.toString().equals("true"))
							gcm.setGcmPreference(true);
						else
							gcm.setGcmPreference(false);

						return true;
					}
				});
			}
		}
		
		// The cast makes this fragment usable only inside PrefsFragmentActivity; any other host
		// throws ClassCastException here.
		final PrefsFragmentActivity ctx = (PrefsFragmentActivity)this.getActivity();
			
        // The list appears only when the model may be changed and at least one ad type is on; with
        // both on, the full resource arrays are used as they are.
        if(res.getBoolean(R.bool.canChangeAdModel) && (res.getBoolean(R.bool.enableInterstitial) || res.getBoolean(R.bool.enableNativeAds))){
            ListPreference adm = new ListPreference(ctx);
			if(res.getBoolean(R.bool.enableInterstitial) && res.getBoolean(R.bool.enableNativeAds)){
				adm.setEntries(R.array.AdModels);
				adm.setEntryValues(R.array.AdModelsValues);
			}
			else{
				String []tt = res.getStringArray(R.array.AdModels);
				String []vv = res.getStringArray(R.array.AdModelsValues);
				
				// Interstitial only: every entry but the last is copied, e.g. four models become
				// the first three.
				if(res.getBoolean(R.bool.enableInterstitial) && !res.getBoolean(R.bool.enableNativeAds)){
					String []tt2 = new String[tt.length-1];
					String []vv2 = new String[vv.length-1];
					
					for(int i = 0 ; i < tt.length - 1; i++){
						tt2[i] = tt[i];
						vv2[i] = vv[i];
					}
					
					tt = tt2;
					vv = vv2;
				}
				else if(!res.getBoolean(R.bool.enableInterstitial) && res.getBoolean(R.bool.enableNativeAds)){
					String []tt2 = new String[2];
					String []vv2 = new String[2];
					
					tt2[0] = tt[0];
					vv2[0] = vv[0];
					tt2[1] = tt[3];
					vv2[1] = vv[3];
					
					tt = tt2;
					vv = vv2;
				}
				
				adm.setEntries(tt);
				adm.setEntryValues(vv);
			}
			
            adm.setKey("AdModel");
            adm.setTitle(R.string.SettingsAdModel);
            adm.setSummary(R.string.SettingsAdModelDesc);
            // Used only while no AdModel value is stored yet.
            adm.setDefaultValue(ctx.getResources().getString(R.string.defaultAdModel));
            getPreferenceScreen().addPreference(adm);
        }

        // Acts as the section header for the feed actions added after it.
        PreferenceCategory fakeHeader = new PreferenceCategory(getActivity());
        fakeHeader.setTitle(R.string.SettingsFeeds);
        getPreferenceScreen().addPreference(fakeHeader);

		PreferenceManager.getDefaultSharedPreferences(ctx);  
          
		

		Preference p = new Preference(ctx);

        p.setTitle(R.string.settings_change_feed_order);
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
	        @Override
	        public boolean onPreferenceClick(Preference arg0) {
				// Bit 4 tells the host that feed settings may have changed; request code 5 is
				// shared by all three feed actions.
				ctx.prefsChanged |= 4;		
				startActivityForResult(new Intent(ctx, FeedsOrderActivity.class), 5);
				return true;
	        } 

        });
        
		final FeedSettings feedSettings = new FeedSettings(ctx);

		getPreferenceScreen().addPreference(p);
        
        // With more than one country, both the add-feeds and reset-to-country pickers are offered;
        // otherwise only a reset that asks for confirmation.
        if(feedSettings.mCountries.size() > 1){
        	Preference p2 = new Preference(ctx);
        	
        	p2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		
    	        @Override
    	        public boolean onPreferenceClick(Preference arg0) {
    				ctx.prefsChanged |= 4;
    				startActivityForResult(new Intent(ctx, CountryFeedListActivity.class), 5);
    				return true;
    	        } 

            });
        	p2.setTitle(R.string.settings_add_feeds);
        	
        	Preference p3 = new Preference(ctx);
        	
        	p3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		
    	        @Override
    	        public boolean onPreferenceClick(Preference arg0) {
    				ctx.prefsChanged |= 4;
    				startActivityForResult(new Intent(ctx, CountrySelectActivity.class), 5);
    				return true;
    	        } 

            });
        	p3.setTitle(R.string.settings_reset_feeds_to_country);
        	
        	getPreferenceScreen().addPreference(p2);
    		getPreferenceScreen().addPreference(p3);
        }
        else{
        	Preference p3 = new Preference(ctx);
        	
        	p3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		
    	        @Override
    	        public boolean onPreferenceClick(Preference arg0) {

    	        	 new android.app.AlertDialog.Builder(ctx)
	   	             .setIcon(android.R.drawable.ic_dialog_alert)
	   	             .setTitle(R.string.settings_reset_feeds_to_country_title)
	   	             .setMessage(String.format(ctx.getResources().getString(R.string.settings_reset_feeds_message)))
	   	             .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	   	                 public void onClick(DialogInterface dialog, int which) {
		   					ctx.prefsChanged |= 4;
		   					// A new FeedSettings is read when the button is pressed and reset to
		   					// its first country, without opening a picker.
		   					FeedSettings feedSettings = new FeedSettings(ctx);
		   					feedSettings.resetToDefaults(feedSettings.mCountries.get(0));
	   	                  }
	   	             })
	   	             .setNegativeButton(android.R.string.no, null)
	   	             .show();
    				
    				return true;
    	        } 

            });
        	p3.setTitle(R.string.settings_reset_feeds_to_country);
        	
        	getPreferenceScreen().addPreference(p3);
        }
        
        // The host keeps each of these summaries showing the current value.
        ctx.bindPreferenceSummaryToValue(findPreference("ImagesDownload"));
        ctx.bindPreferenceSummaryToValue(findPreference("fontSize"));
        ctx.bindPreferenceSummaryToValue(findPreference("wvFontSize"));
        ctx.bindPreferenceSummaryToValue(findPreference("imgPosition"));
        ctx.bindPreferenceSummaryToValue(findPreference("appTheme"));
        ctx.langPref = (CountryPreference) findPreference("Language");

		// Plain assignment clears any other bits in prefsChanged.
		if(ctx.actualCountryCode != null){
			ctx.prefsChanged = 4;
			try {
				// Scans the root adapter for the row holding the language preference, since the
				// click below needs its position.
				for(int i = 0; i < getPreferenceScreen().getRootAdapter().getCount(); i++){
					if(getPreferenceScreen().getRootAdapter().getItem(i).equals(ctx.langPref)){
						
						
						LocaleDetect.DetectedLocale adl = LocaleDetect.autoDetectLocale(ctx, ctx.actualCountryCode);
						if(adl != null){
							// Only an autodetected locale changes the selection; with null the
							// stored language stays.
							ctx.langPref.setValueIndex(adl.langIndex);
						}
						
						// A click on that position with a null parent and view opens the language
						// list dialog as if the user had tapped it; a NullPointerException during
						// the scan ends it without the dialog.
						getPreferenceScreen().onItemClick(null, null, i, 0);
						
						break;
					}

				}				
			}catch(NullPointerException e){}
		}
		

	} 
	
  }
