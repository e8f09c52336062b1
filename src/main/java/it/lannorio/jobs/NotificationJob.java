/*
 * WorkManager worker that posts an article notification for a timestamp given in its input data,
 * plus a static helper that registers the channel those notifications use. doWork reads the
 * timestamp, falls back to the current time, and delegates the actual sending to
 * Notifications.sendNotification with the shared HTTP client. The channel helper does not depend
 * on the worker and can be called on its own.
 */
package it.lannorio.jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.notifications.Notifications;

import java.util.Date;

/*
 *  Background job that sends the article notification for the given timestamp
 */


public class NotificationJob extends Worker {
    public static final String TAG = "NotificationJob";
    public static final String NOTIFICATION_CHANNEL_ID = "popular_article";
    public static final boolean ENABLE_FETCH_ARTICLE_FOR_NOTIFICATION = false;



    private boolean isError = false;


    public NotificationJob(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);

    }

    /**
     * Builds a high-importance channel with id "popular_article" from string resources, with a
     * cyan light and no vibration. Registration is skipped if the NotificationManager service is
     * unavailable. Creating a channel whose id already exists does not duplicate it.
     */
    static public void createNotificationChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        String channelName = context.getString(R.string.notification_channel_name);
        String channelDescription = context.getString(R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(false);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public ListenableWorker.Result doWork() {

        // A missing "TS" key yields 0, so together with the check below a job enqueued without a
        // timestamp, or with a negative one, notifies for "now" in epoch milliseconds.
        long ts = getInputData().getLong("TS", 0);

        if (ts <= 0)
            ts = new Date().getTime();

        // Whatever Result the sender returns (success, retry or failure) is handed to WorkManager
        // unchanged.
        return Notifications.sendNotification(getApplicationContext(),
                Globals.getInstance().getHttpclient(getApplicationContext()), ts);
    }
}
