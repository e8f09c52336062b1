/*
 * Starts the main screen through MainScreenHost and selects drawer entries through
 * onNavigationItemSelected. For each entry it reads the intent started, from the activity's
 * shadow, or the dialog shown. The fields a and menu are assigned at the top of the test and read
 * by select, so select works only after they are set. The checks cover the contact mail address,
 * the invite share text and its chooser callback, and the web page address. They also cover the
 * promotions for this locale, the changelog dialog and the exit that must be confirmed.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the contact, invite, changelog, app web page, promoted apps and exit entries of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerEntriesTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    private LannorioRssReaderActivity a;
    private Menu menu;

    @Test
    public void eachEntryStartsWhatItNames() {
        a = host.start();
        menu = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        ShadowActivity sa = shadowOf(a);
        while (sa.getNextStartedActivity() != null) ;

        // The contact entry starts a wrapping intent whose EXTRA_INTENT holds the mail intent, and
        // only the address prefix is checked.
        Intent mail = select(R.id.nav_contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].startsWith("feedback+"));

        Intent invite = select(R.id.nav_invite_friends);
        // The invite text must name this package as an id= parameter, so it follows the package
        // name of the running app.
        assertTrue(((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("id=" + a.getPackageName()));
        // EXTRA_CHOOSER_RESULT_INTENT_SENDER is the chooser extra through which the pick of a
        // target is reported back.
        assertTrue(invite.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));

        assertEquals(a.getString(R.string.AppWebPage), select(R.id.nav_app_web_page).getDataString());
        // the promotions shown for this locale (en-US): app 2 by language, app 3 by country, not app 1
        assertFalse(menu.findItem(R.id.nav_promote_app_1).isVisible());
        assertEquals("market://details?id=it.lannorio.example.sport", select(R.id.nav_promote_app_2).getDataString());
        assertEquals("market://details?id=it.lannorio.example.radio", select(R.id.nav_promote_app_3).getDataString());

        a.onNavigationItemSelected(menu.findItem(R.id.nav_changelog));
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing() && shadowOf(changelog).getMessage().toString().contains("0.9"));
        // Dismissed so it does not stay showing while the exit dialog is opened.
        changelog.dismiss();

        // exit asks first; only the confirmation closes the app
        a.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.CloseMessage, a.getString(R.string.app_name)), shadowOf(exit).getMessage().toString());
        // Showing the exit dialog alone must not finish the activity.
        assertFalse(a.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a handler message, so the main looper is
        // idled before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /** Selects the visible drawer entry and returns the intent it started. */
    private Intent select(int id) {
        // A hidden entry fails here instead of yielding a null or stale intent below.
        assertTrue(menu.findItem(id).isVisible());
        a.onNavigationItemSelected(menu.findItem(id));
        // Returns null when the selection started nothing.
        return shadowOf(a).getNextStartedActivity();
    }
}
