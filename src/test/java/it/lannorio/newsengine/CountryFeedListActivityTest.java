package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryFeedListActivityTest {

    @Test
    public void checkingAFeedOfAnotherCountryAddsItToTheEnabledFeeds() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putString("EnabledFEEDS", "BBC").putBoolean("BBC", true).commit();
        CountryFeedListActivity a = Robolectric.buildActivity(CountryFeedListActivity.class).setup().get();
        ExpandableListView list = a.findViewById(R.id.lvExp);
        CountryFeedListAdapter adapter = a.listAdapter;
        String key = adapter.getChildPrefKey(0, 0);

        View row = adapter.getChildView(0, 0, false, null, list);
        ((CheckBox) row.findViewById(R.id.feedCheckBox)).performClick();

        assertTrue(sp.getBoolean(key, false));
        assertEquals("BBC," + key, sp.getString("EnabledFEEDS", null));
    }
}
