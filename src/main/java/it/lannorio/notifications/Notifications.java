/*
 * ensureNotificationJob brings WorkManager in line with the setting and the permission, under the
 * unique name NotificationJob.TAG, so repeated calls keep at most one job. sendNotification
 * fetches the article from the URL Globals supplies. It maps each kind of failure to a WorkManager
 * result for the worker that calls it. On success it posts a notification that carries the article
 * to LannorioRssReaderActivity.
 */
package it.lannorio.notifications;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import it.lannorio.globals.Globals;
import it.lannorio.jobs.NotificationJob;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.MyLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popular-article notification: a daily NotificationJob, kept while the notification setting
 * is on and notifications are allowed, reads the article from the push endpoint and posts it.
 */
public class Notifications {
    private static final String TAG = "Notifications";
    private static final String NOTIFICATION_PREF = "pref_allow_notif";
    private static final int NOTIFICATION_ID = 2;

    public static void ensureNotificationJob(Context context) {
        ensureNotificationJob(context, false);
    }

    /** Schedules or cancels the periodic job; force replaces a job already scheduled. */
    public static void ensureNotificationJob(Context context, boolean force) {
        // The setting defaults to on. Below Android 13 there is no runtime notification
        // permission, so only the setting counts there.
        boolean enabled = Globals.getInstance().getSharedPrefs(context).getBoolean(NOTIFICATION_PREF, true)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        WorkManager wm = WorkManager.getInstance(context);
        MyLog.d(TAG, "ensureNotificationJob enabled " + enabled + " force " + force);
        if (enabled) {
            // The job repeats about once a day, and only while a network connection is available.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationJob.class, 24, TimeUnit.HOURS)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag(NotificationJob.TAG)
                    .build();
            // KEEP leaves an already scheduled job, with its timing, untouched. force cancels it
            // and schedules a new one starting from now.
            wm.enqueueUniquePeriodicWork(NotificationJob.TAG,
                    force ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP, request);
        } else {
            // Because disabling cancels the job, turning the setting off or revoking the
            // permission stops it at the next call.
            wm.cancelUniqueWork(NotificationJob.TAG);
        }
    }

    /** Reads the popular article and posts it; a tap opens it in the main activity. */
    public static ListenableWorker.Result sendNotification(Context context, OkHttpClient client, long ts) {
        // A missing URL or a network error asks for a retry, since either may pass later. A body
        // that is not valid JSON gives failure, which ends this run without a retry.
        String url = Globals.getInstance().getPushUrl();
        if (url == null) {
            // Remote Config has not given the endpoint yet
            return ListenableWorker.Result.retry();
        }
        NewsItem item;
        // try-with-resources closes the response on every return path inside the block.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                MyLog.w(TAG, "Push endpoint answered " + response.code());
                return ListenableWorker.Result.retry();
            }
            item = NewsItem.fromJson(new JSONObject(response.body().string()));
        } catch (IOException e) {
            MyLog.w(TAG, "Push endpoint unreachable", e);
            return ListenableWorker.Result.retry();
        } catch (JSONException e) {
            MyLog.w(TAG, "Bad popular article", e);
            return ListenableWorker.Result.failure();
        }
        // An article without a link, a title or a feed cannot be opened, so the run fails without
        // posting anything.
        if (item.link == null || item.title == null || item.newsfeed == null) {
            return ListenableWorker.Result.failure();
        }

        Intent intent = new Intent(context, LannorioRssReaderActivity.class);
        // CLEAR_TOP brings an existing instance of the activity to the top instead of stacking
        // another. NEW_TASK is needed to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("link", item.link);
        intent.putExtra("mlink", item.mlink);
        intent.putExtra("title", item.title.toString());
        intent.putExtra("newsfeed", item.newsfeed);
        intent.putExtra("nfname", item.nfname);
        intent.putExtra("ts", ts);
        // SOURCE marks the launch as coming from the notification, alongside ts and the article's
        // fields.
        intent.putExtra("SOURCE", "notification");
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
        // the same PendingIntent. FLAG_IMMUTABLE gives the explicit mutability that Android 12 and
        // later ask for.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist from Android 8 on, and the channel has to exist before a
        // notification is posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationJob.createNotificationChannel(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationJob.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(item.title)
                .setContentText(item.nfname)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(item.title))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The fixed id makes a new article replace the notification still on screen.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        return ListenableWorker.Result.success();
    }
}
