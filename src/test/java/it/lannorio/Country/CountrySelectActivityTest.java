package it.lannorio.Country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.work.testing.WorkManagerTestInitHelper;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountrySelectActivityTest {

    @Test
    public void pickingACountryEnablesItsDefaultFeedsAndReturnsFeedsChanged() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountrySelectActivity.class)
                .putExtra("firstTime", true)
                .putExtra("detected_locale", "it")
                .putExtra("expected_locale", "en");
        CountrySelectActivity a = Robolectric.buildActivity(CountrySelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CountrySelectFragment f = (CountrySelectFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListView list = f.getListView();
        // the expected country ("en", second of the list) is preselected
        assertEquals(1, list.getCheckedItemPosition());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        String[] it = a.getResources().getStringArray(R.array.feedsInfo_it);
        String keys = it[0];
        for (int i = 3; i < it.length; i += 3) keys += "," + it[i];
        SharedPreferences sp = Globals.getInstance().getSharedPrefs(a);
        assertEquals(keys, sp.getString("EnabledFEEDS", null));
        assertEquals("it", sp.getString("LocaleChosen", null));
        assertEquals(4, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
