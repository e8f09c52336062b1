/*
 * Preference screen that lets feeds be reordered and removed through a DragSortListView backed by
 * a FeedSettingsAdapter. The adapter is created on attach and shared with the hosting
 * PrefsActivity through its fsa field; on pause the order is saved only when the adapter reports
 * valid preferences.
 */
package it.lannorio.rassegnastampa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FeedsSettingsPrefFragment extends PreferenceFragment {

	public PrefsActivity act;
	
	DragSortListView dlv;
	private FeedSettingsAdapter fsa;

	public FeedSettingsAdapter getFsa() {
		return fsa;
	}

	public void setFsa(FeedSettingsAdapter fsa) {
		this.fsa = fsa;
	}

  	boolean checkValidPreferences() {
		return fsa.checkValidPreferences();
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.feeds_settings_fragment, parent , false);

		dlv = (DragSortListView) v.findViewById(R.id.setting_list_view);
		dlv.setCacheColorHint(0xffffffff);

		// Normally already set by onAttach; rebuilt here only if it has been cleared since.
		if( fsa == null ) {
			fsa  = new FeedSettingsAdapter(getActivity());
			if(act != null)
				act.fsa = fsa;
		}
			

		dlv.setAdapter(fsa);
		dlv.setDropListener(fsa);
		dlv.setRemoveListener(fsa);
	   
        return v;
	}
    
	
	
    @Override
	public void onAttach(Activity activity) {
       // The host must be a PrefsActivity; each attach replaces any earlier adapter.
       fsa  = new FeedSettingsAdapter( activity );
       act = (PrefsActivity) activity;
       act.fsa = fsa;
    	
       super.onAttach(activity);
    }
	
	
	@Override
	public void onDetach() {
		act = null;
		super.onDetach();
	}    

	
	@Override
	public void onPause() {
		super.onPause();
		
		if (fsa.checkValidPreferences()) {
    		fsa.saveFeedsOrder();
		}
		
		// Result code 10 is set on every pause, whether or not the order was saved.
		act.setResult(10);
		
	}		
    
    

}
