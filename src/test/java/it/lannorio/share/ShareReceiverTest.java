/*
 * Sends the broadcast that the share chooser returns after a pick and checks that the analytics
 * log line carries the chosen package along with the source and browsed_from extras.
 */
package it.lannorio.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theChosenTargetIsLogged() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // What the share chooser sends back once a target is picked
        app.sendBroadcast(new Intent("it.lannorio.share.SHARE_ACTION").setPackage(app.getPackageName())
                .putExtra("eventName", "article:share:sent")
                .putExtra("source", "News")
                .putExtra("browsed_from", "feed")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.example.mail", "com.example.mail.Compose")));
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Any one log line that matches all four parts is enough; the event name sent as
        // "article:share:sent" is expected in the log with underscores instead of colons.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.startsWith("logEvent article_share_sent") && item.msg.contains("target=com.example.mail")
                    && item.msg.contains("source=News") && item.msg.contains("browsed_from=feed");
        }
        assertTrue(logged);
    }
}
