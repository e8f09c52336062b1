/*
 * Checks the first-run country flow from start to finish. A Remote Config file that expects
 * Italian locale makes the main screen start the country picker. Picking Italy stores the choice
 * and rebuilds the main screen's tabs from the Italian feed list. The backend's config template is
 * rewritten into a temp file and handed to the app through a system property, and both steps must
 * happen before the main screen starts.
 */
package it.lannorio.Country;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.lannorio.Preferences.PrefsFragmentActivityTest;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.MainScreenHost;
import it.lannorio.newsengine.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CountrySelectActivityTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aLocaleMismatchOpensTheCountriesAndThePickedCountrysFeedsBecomeTheTabs() throws Exception {
        // the backend's template, with Remote Config expecting Italy for this (English) device
        File rc = tmp.newFile("remoteconfig.json");
        // The template is fetched from the host's backend. replaceFirst on the first brace inserts
        // the key as the first member of the top-level JSON object and leaves the rest of the
        // template as it was.
        try (InputStream in = new URL(host.backend.getUrl() + "/remoteconfig.json").openStream()) {
            Files.writeString(rc.toPath(), new String(in.readAllBytes()).replaceFirst("\\{", "{\"CorrectLocaleForCountry\":\"it\","));
        }
        // Set before host.start() so that the app being started sees the edited config.
        System.setProperty("lannorio.remoteconfig", rc.getPath());
        LannorioRssReaderActivity main = host.start();
        // The picker is started after the main screen comes up, so the test polls until an intent
        // has been queued rather than reading it at once.
        MainScreenHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the picker is built from that same
        // intent to keep its extras.
        CountrySelectActivity a = Robolectric.buildActivity(CountrySelectActivity.class, started).setup().get();
        // Idling the main looper lets the fragment fill its list before the checked position is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((CountrySelectFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
        // the expected country (Italy, first of the list) is preselected
        assertEquals(0, list.getCheckedItemPosition());

        // Clicking row 0 picks Italy, and the stored code "it" is what the main screen later uses
        // to pick feedsInfo_it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("it", Globals.getInstance().getSharedPrefs(a).getString("LocaleChosen", null));
        // The picker has finished by now, and passing its result to the main screen is what makes
        // the main screen rebuild the tabs checked below.
        PrefsFragmentActivityTest.returnResult(main, a);

        String[] it = a.getResources().getStringArray(R.array.feedsInfo_it);
        PagerAdapter tabs = ((ViewPager) main.findViewById(R.id.viewflow)).getAdapter();
        // The last tab's title is compared with the entry three from the end of feedsInfo_it; for
        // a 9-entry array that is index 6.
        assertEquals(it[it.length - 3], tabs.getPageTitle(tabs.getCount() - 1));
    }
}
