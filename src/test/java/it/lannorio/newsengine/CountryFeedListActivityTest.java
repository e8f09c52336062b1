/*
 * Walks the settings path from the main screen to the country feed list and checks the first feed
 * of the first country group. It then closes both screens and hands the settings result back to
 * the main screen. The last tab of the pager must then carry that feed's preference key as its
 * title. MainScreenHost starts the main activity, and the PrefsFragmentActivityTest helpers open
 * settings, click an entry and return the result.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.lannorio.Preferences.PrefsFragmentActivity;
import it.lannorio.Preferences.PrefsFragmentActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CountryFeedListActivityTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @Test
    public void checkingAFeedOfAnotherCountryAddsItsTabToTheMainScreen() {
        LannorioRssReaderActivity main = host.start();
        ActivityController<PrefsFragmentActivity> prefs = PrefsFragmentActivityTest.openSettings(main);
        // The list activity is launched with the intent that clicking the add-feeds entry yields,
        // so it opens as the settings screen would open it.
        CountryFeedListActivity a = Robolectric.buildActivity(CountryFeedListActivity.class,
                PrefsFragmentActivityTest.click(prefs.get(), R.string.settings_add_feeds)).setup().get();
        ExpandableListView list = a.findViewById(R.id.lvExp);
        CountryFeedListAdapter adapter = a.listAdapter;
        // The key is read before the click so it can be compared with the tab title at the end.
        String key = adapter.getChildPrefKey(0, 0);

        // The row is built straight from the adapter with no convertView, so the click works
        // without the list having expanded or laid out the group.
        View row = adapter.getChildView(0, 0, false, null, list);
        ((CheckBox) row.findViewById(R.id.feedCheckBox)).performClick();
        a.onBackPressed();
        prefs.get().onBackPressed();
        // The settings activity is paused and stopped before its result is handed to the main
        // screen.
        PrefsFragmentActivityTest.returnResult(main, prefs.pause().stop().get());

        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewflow)).getAdapter();
        // The new tab is expected at the end, hence getCount() - 1.
        assertEquals(key, tabs.getPageTitle(tabs.getCount() - 1));
    }
}
