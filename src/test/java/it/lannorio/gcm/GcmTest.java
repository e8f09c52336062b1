/*
 * Follows a push message from its broadcast through GcmIntentService to the posted notification.
 * From there it follows the tap that opens the article in the main screen. Another test checks
 * that a message without extras posts nothing. The last test turns push off and checks that the
 * stored registration ID is sent for unregistering and then cleared. WorkManager is set up in test
 * mode before each test so that any code reaching it finds an instance.
 */
package it.lannorio.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import it.lannorio.jobs.NotificationJob;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.MainScreenHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @Test
    public void aPushMessageIsPostedOnThePopularArticleChannelAndItsTapOpensTheArticle() {
        // Built from the host's backend address and compared verbatim with the URL the WebView
        // loads at the end.
        String url = host.backend.getUrl() + "/bridge-reopens";
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msgtitle", "Breaking").putExtra("msg", "Something happened").putExtra("url", url);
        // Sent as an ordered broadcast; after idling, the only effect checked is that
        // GcmIntentService was started.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());

        // Robolectric does not run started services, so the service is built from the captured
        // intent and onHandleIntent is called on this thread.
        Robolectric.buildIntentService(GcmIntentService.class, toService).create().get().onHandleIntent(toService);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the service's fixed notification ID.
        Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(NotificationJob.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals("Breaking", shadowOf(n).getContentTitle());

        LannorioRssReaderActivity a = host.start();
        // Feeds the notification's saved PendingIntent to the running main screen as a new intent,
        // as a tap would.
        host.controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // The article loads after newIntent returns, so the test polls until a URL has been
        // loaded.
        MainScreenHost.waitFor(() -> a.wv != null && shadowOf(a.wv).getLastLoadedUrl() != null);
        assertEquals(url, shadowOf(a.wv).getLastLoadedUrl());
    }

    @Test
    public void aPushWithNoExtrasPostsNothing() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // size() counts all posted notifications, so zero means nothing was posted under any ID.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void turningPushOffUnregistersTheStoredId() throws Exception {
        // Stores an ID together with the current versionCode under appVersion, in the preferences
        // file named LannorioRssReaderActivity.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        app.getSharedPreferences("LannorioRssReaderActivity", Context.MODE_PRIVATE).edit()
                .putString(GcmRegistration.PROPERTY_REG_ID, "device-1").putInt("appVersion", version).commit();
        final String[] sent = new String[1];
        // Overrides the backend call to record the ID instead of sending it; returning true
        // reports success.
        GcmRegistration reg = new GcmRegistration(app) {
            @Override
            public boolean sendRegistrationIdToBackend(String regID, boolean register) {
                sent[0] = regID;
                return true;
            }
        };

        // the background unregister runs only after setGcmPreference has returned
        java.util.List<Runnable> queued = new java.util.ArrayList<>();
        // Queues AsyncTask work instead of running it, so the test runs it after setGcmPreference
        // has returned and then drains the main looper for what it posts.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(queued::add);
        reg.setGcmPreference(false);
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("device-1", sent[0]);
        assertEquals("", reg.getRegistrationId());
    }
}
