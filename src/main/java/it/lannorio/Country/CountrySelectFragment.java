package it.lannorio.Country;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

import java.util.Arrays;

/**
 * Lists the countries of the feed data. A pick enables that country's default feeds, stores the
 * choice and closes the screen with result 4 (feeds changed).
 */
public class CountrySelectFragment extends ListFragment {
    private FeedSettings feedSettings;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // FeedSettings supplies mCountries. Its order must match supportedLanguages from entry 1
        // on, because list positions index it directly.
        feedSettings = new FeedSettings(getActivity());
        String[] names = getResources().getStringArray(R.array.supportedLanguages);
        // Entry 0 is the system choice, not a country; entry i+1 names mCountries[i].
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice,
                Arrays.asList(names).subList(1, names.length)));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Bundle b = getArguments();
        if (b != null) {
            // firstTime only changes the title; a pick is handled the same way either way.
            if (b.getBoolean("firstTime", false)) {
                getActivity().setTitle(R.string.country_select_first_time);
            }
            // The country expected for this device is preselected, else the detected one.
            int i = feedSettings.mCountries.indexOf(b.getString("expected_locale"));
            if (i < 0) {
                i = feedSettings.mCountries.indexOf(b.getString("detected_locale"));
            }
            if (i >= 0) {
                getListView().setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position is a list row and maps straight to mCountries, because entry 0 was left out of
        // the list.
        String country = feedSettings.mCountries.get(position);
        feedSettings.resetToDefaults(country);
        // Both keys get the country code. commit writes synchronously, so the caller can read the
        // new value after finish.
        Globals.getInstance().getSharedPrefs(getActivity()).edit()
                .putString("Language", country)
                .putString("LocaleChosen", country)
                .commit();
        getActivity().setResult(4);
        getActivity().finish();
    }
}
