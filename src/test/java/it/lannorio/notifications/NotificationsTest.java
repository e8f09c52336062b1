/*
 * Tests the notification job at two levels: whether Notifications.ensureNotificationJob schedules
 * or cancels the unique NotificationJob work as the permission and the pref_allow_notif setting
 * change, and what NotificationJob.doWork does with the push endpoint's answer. setUp runs
 * WorkManager on a synchronous executor, clears the preferences and points the push URL at a
 * MockWebServer. Each test therefore starts with no job and no setting, and controls the
 * endpoint's responses itself.
 */
package it.lannorio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import it.lannorio.globals.Globals;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.newsengine.LannorioRssReaderActivity;

import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Must come before any WorkManager.getInstance call; the synchronous executor makes
        // enqueueing and cancelling take effect before jobState() reads them.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Globals.getInstance().getSharedPrefs(app).edit().clear().commit();
        server.start();
        // Set after the clear so that the job of this test reaches this test's server.
        Globals.getInstance().setPUSH_URL(server.url("/push").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Returns null when nothing was ever enqueued under NotificationJob.TAG, otherwise the state
     * of the first entry; get() blocks on the future.
     */
    private WorkInfo.State jobState() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationJob.TAG).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    @Test
    public void theJobFollowsTheSettingAndThePermission() throws Exception {
        // Without POST_NOTIFICATIONS granted, no work is enqueued and the state stays null.
        Notifications.ensureNotificationJob(app);
        assertEquals(null, jobState());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted and the setting not yet stored, the same call enqueues the
        // work.
        Notifications.ensureNotificationJob(app);
        assertEquals(WorkInfo.State.ENQUEUED, jobState());

        // Turning the setting off cancels the existing work; its entry stays, with state
        // CANCELLED, rather than vanishing.
        Globals.getInstance().getSharedPrefs(app).edit().putBoolean("pref_allow_notif", false).commit();
        Notifications.ensureNotificationJob(app);
        assertEquals(WorkInfo.State.CANCELLED, jobState());
    }

    @Test
    public void theJobPostsThePopularArticle() throws Exception {
        // Of the fields in this body, title, link and newsfeed are checked below, in the
        // notification and in its tap intent.
        server.enqueue(new MockResponse().setBody("{\"title\":\"Popular story\",\"link\":\"https://news.example/a\","
                + "\"newsfeed\":\"https://news.example/rss\",\"nfname\":\"News\"}"));
        // Builds the worker directly, outside any scheduling, so doWork runs on the test thread
        // and its result can be compared.
        NotificationJob job = TestWorkerBuilder.from(app, NotificationJob.class, Executors.newSingleThreadExecutor()).build();

        assertEquals(ListenableWorker.Result.success(), job.doWork());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // setUp cleared everything, so the first posted notification is the one from this job.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NotificationJob.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals("Popular story", shadowOf(n).getContentTitle().toString());
        // The intent that the PendingIntent wraps, read back to check what a tap would open.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LannorioRssReaderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://news.example/a", tap.getStringExtra("link"));
        assertEquals("Popular story", tap.getStringExtra("title"));
        assertEquals("https://news.example/rss", tap.getStringExtra("newsfeed"));
        assertEquals("notification", tap.getStringExtra("SOURCE"));
        // Only checked to be positive, since it depends on the clock.
        assertTrue(tap.getLongExtra("ts", 0) > 0);
    }

    @Test
    public void anUnreachableEndpointRetriesLater() throws Exception {
        // A 503 makes the job return retry, which has WorkManager run it again later, and no
        // notification is posted.
        server.enqueue(new MockResponse().setResponseCode(503));
        NotificationJob job = TestWorkerBuilder.from(app, NotificationJob.class, Executors.newSingleThreadExecutor()).build();

        assertEquals(ListenableWorker.Result.retry(), job.doWork());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
