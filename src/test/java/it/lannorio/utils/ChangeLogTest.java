/*
 * Checks ChangeLog against its own preferences file seeded with last version "0.9". That state is
 * not a first run ever but is a first run of this version, and the dialog lists only entries newer
 * than 0.9. After the dialog is built, a new ChangeLog no longer reports a first run, while the
 * full log still holds 0.9.
 */
package it.lannorio.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogTest {

    @Test
    public void aNewVersionShowsOnlyTheEntriesSinceTheLastOneShown() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A separate file, so no other state can change what ChangeLog reads.
        SharedPreferences sp = a.getSharedPreferences("changelog-test", 0);
        sp.edit().putString("ChangeLogLastVersion", "0.9").commit();
        ChangeLog cl = new ChangeLog(a, sp);
        assertFalse(cl.firstRunEver());
        assertTrue(cl.firstRun());

        String log = shadowOf((AlertDialog) cl.getLogDialog()).getMessage().toString();
        assertTrue(log.contains("1.0") && log.contains("Most Recent") && !log.contains("0.9"));
        // A fresh instance over the same file shows that the current version was stored.
        assertFalse(new ChangeLog(a, sp).firstRun());

        String full = shadowOf((AlertDialog) new ChangeLog(a, sp).getFullLogDialog()).getMessage().toString();
        assertTrue(full.contains("0.9") && full.contains("Feed order"));
    }
}
