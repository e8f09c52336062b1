package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.models.FeedInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 6: share from a feed row through the chooser, whose pick reaches the share receiver. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    @Test
    public void theTargetPickedInTheChooserIsLogged() throws Exception {
        LannorioRssReaderActivity a = host.start();
        FeedInfo feed = a.state.feeds.get(0);
        // Clicks the share button on the first row. Robolectric records the started activity
        // instead of running it.
        host.list().getChildAt(0).findViewById(R.id.shareView).performClick();

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the first item's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(feed.feedData.feed.get(0).Link));

        String logged = pick(a, chooser);
        // The event name is logged with underscores. The source is the screen followed by the feed
        // title.
        assertTrue(logged.startsWith("logEvent article_share_sent") && logged.contains("browsed_from=main_screen:" + feed.FeedTitle));

        // a later share, the drawer's invite, reaches the receiver with its own event
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_invite_friends));
        assertTrue(pick(a, shadowOf(a).getNextStartedActivity()).startsWith("logEvent sidebar_share_sent"));
    }

    /** Picks a target in the chooser, which sends it back through the intent sender it was given; returns the event logged with it. */
    private static String pick(LannorioRssReaderActivity a, Intent chooser) throws Exception {
        // The log is cleared so that only events from this pick are searched.
        ShadowLog.clear();
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Fills the chooser's role: when a target is picked, the platform adds
        // EXTRA_CHOSEN_COMPONENT to the result intent sent through this sender.
        sender.sendIntent(a, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
        // The receiver runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("logEvent") && item.msg.contains("target=com.example.mail")) {
                return item.msg;
            }
        }
        // Returns an empty string when nothing was logged, so the caller's startsWith check fails.
        return "";
    }
}
