/*
 * Settings fragment that shows the feed list in a DragSortListView and routes reorder drops and
 * removals to a FeedSettingsAdapter, which also answers validity checks.
 */
package it.lannorio.feedsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.newsengine.R;

public class FeedsSettingsFragment extends Fragment {
	
	DragSortListView dlv;
	private FeedSettingsAdapter fsa;

	public FeedSettingsAdapter getFsa() {
		return fsa;
	}

	public void setFsa(FeedSettingsAdapter fsa) {
		this.fsa = fsa;
	}

	  	/**
	  	 * Delegates to the adapter, so onCreateView or setFsa must have run first.
	  	 */
	  	boolean checkValidPreferences() {
		return fsa.checkValidPreferences();
		
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.feeds_settings_fragment, parent , false);

		dlv = (DragSortListView) v.findViewById(R.id.setting_list_view);
		dlv.setCacheColorHint(0xffffffff);
		// A new adapter replaces any set through setFsa, on every view creation.
		fsa  = new FeedSettingsAdapter(getActivity());
		dlv.setAdapter(fsa);
		dlv.setDropListener(fsa);
		dlv.setRemoveListener(fsa);
	   
        return v;
	}
    

}
