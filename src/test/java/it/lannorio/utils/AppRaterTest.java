/*
 * Drives AppRater.app_launched on a plain Activity. Ten launches are counted without a prompt;
 * backdating the first launch past seven days brings up the rating dialog on the next launch;
 * after its negative button, further launches are no longer counted.
 */
package it.lannorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Test
    public void thePromptComesAfterTenLaunchesAndSevenDaysUntilNever() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            AppRater.app_launched(a, "News");
        }
        assertEquals(10, AppRater.get_launch_count(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Written straight into the "apprater" preferences: 8 days is 8 × 86,400,000 = 691,200,000
        // ms before now, past the seven-day limit.
        a.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        AppRater.app_launched(a, "News");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("Rate News", shadowOf(d).getTitle().toString());

        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the button's click handling before the next launch.
        shadowOf(Looper.getMainLooper()).idle();
        AppRater.app_launched(a, "News");
        // The launch that showed the dialog raised the count to 11; this launch, after the
        // negative button, leaves it at 11.
        assertEquals(11, AppRater.get_launch_count(a));
    }
}
