/*
 * Checks work the app does at launch: the rating prompt, the update check and the install-referrer
 * read. The apprater preferences are seeded so that host.start counts as the tenth launch. A fake
 * Play Store package with a referrer service is then registered in the shadow package manager, and
 * the application's onCreate is run twice. Each run must log the referrer user properties once.
 * Across both runs the service may be asked only once, and the referrer must end up in shared
 * preferences.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import it.lannorio.globals.Globals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {
    @Rule public MainScreenHost host = new MainScreenHost();

    /**
     * Counts the log lines of a tag whose message starts with the prefix; ShadowLog keeps every
     * log call made under Robolectric.
     */
    private static long logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    @Test
    public void tenthLaunchAsksForARatingChecksForUpdatesAndReadsTheReferrerOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // nine launches, the first eight days ago: this launch brings the rating prompt
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 9)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        LannorioRssReaderActivity a = host.start();
        String rate = a.getString(R.string.app_rater_title, a.getString(R.string.app_name));
        // Other dialogs may be shown at start, so any AlertDialog with the rating title matches.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && rate.equals(shadowOf((android.app.AlertDialog) d).getTitle().toString())));
        // the update check asked Play (not on this host, so the served library reports a failure)
        MainScreenHost.waitFor(() -> logged("AppConfig", "Update check failed") > 0);

        // a Play Store that knows the install referrer; the app reads it at its next start, once
        AtomicInteger asked = new AtomicInteger();
        // The package with a version code makes the Play Store look installed on this host.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(play);
        ComponentName service = new ComponentName(play.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The service component and an intent filter for the bind action let a bind to the
        // referrer service resolve.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding that component returns this stub, and c is the interface method the referrer
        // request calls.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // Counts requests, so the end of the test can prove the service was asked only
                // once.
                asked.incrementAndGet();
                Bundle b = new Bundle();
                b.putString("install_referrer", "utm_source=news&utm_medium=cpc");
                b.putLong("install_begin_timestamp_seconds", 1700000000L);
                return b;
            }
        });
        // Two starts: the log is cleared each time, so each start must log each property exactly
        // once.
        for (int start = 0; start < 2; start++) {
            ShadowLog.clear();
            // Reruns the application's startup in the same process, keeping preferences and the
            // bound service.
            app.onCreate();
            MainScreenHost.waitFor(() -> logged("FirebaseAnalytics", "setUserProperty PNREF_INSTALL_TIME=1700000000") == 1);
            assertEquals(1, logged("FirebaseAnalytics", "setUserProperty PNREF_UTM_SOURCE=news"));
        }
        // Together with the per-start log checks, the second start got its properties without
        // asking the service again.
        assertEquals(1, asked.get());
        // The raw referrer is kept under install_referrer in the app's shared preferences.
        assertEquals("utm_source=news&utm_medium=cpc", Globals.getInstance().getSharedPrefs(app).getString("install_referrer", null));
    }
}
