/*
 * Handles wakeful GCM intents by sorting them by message type and turning regular messages into a
 * notification that opens LannorioRssReaderActivity. onHandleIntent logs send errors and
 * deleted-message reports. For a regular message, it takes the title, the text and an optional url
 * from the extras and passes them to sendNotification, and it releases the wake lock afterwards.
 * sendNotification reads the default shared preferences to decide whether to post at all and
 * whether to add sound and vibration. Every notification is posted under one fixed id.
 */
package it.lannorio.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.lannorio.jobs.NotificationJob;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class GcmIntentService extends IntentService {
    /**
     * Each notification is posted under this id, so a new message replaces whichever one is still
     * showing.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCM";
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getExtras returns null for an intent with no extras, which is handled like an empty bundle.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Every path, including a null or empty bundle, falls through to completeWakefulIntent so
        // the wake lock is released.
        if (extras != null && !extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                Log.d(TAG + " GCM", "Send Error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                Log.d(TAG + " GCM", "Deleted messages on server: " +
                        extras.toString());
                // If it's a regular GCM message, do some work.
            } else if ("gcm".equals(messageType)) {
                String url = null;
                // url stays null when the key is absent; sendNotification treats null and empty
                // the same way.
                if (extras.containsKey("url")) {
                    url = extras.getString("url");
                }
                // The title and the text may be null; a missing or empty title is replaced by a
                // string resource in sendNotification.
                sendNotification(extras.getString("msgtitle"), extras.getString("msg"), url);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msgtitle, String msg, String url) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // A missing pref_allow_notif counts as allowed, so notifications are on until the user
        // turns them off.
        if (!sp.getBoolean("pref_allow_notif", true)) {
            return;
        }
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(this, LannorioRssReaderActivity.class);
        // The action carries the current time, so intents built at different moments differ in
        // their action.
        mIntent.setAction("actionstring" + System.currentTimeMillis());
        if (url != null && !"".equals(url)) {
            // The article url travels as the intent's data, and only when it is non-empty.
            mIntent.setData(Uri.parse(url));
        }
        if (msgtitle == null || "".equals(msgtitle)) {
            msgtitle = getString(R.string.NotificationMessageTitle);
        }
        // These extras tell the reader activity that it was opened from a notification and which
        // title was shown.
        mIntent.putExtra("source", "notification");
        mIntent.putExtra("msgtitle", msgtitle);

        // Request code 0, immutable as current Android requires; uniqueness comes only from the
        // action set above.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);

        // Posted on the popular-article channel so that it shows on Android 8 and later.
        NotificationJob.createNotificationChannel(this);
        // The text goes both into the collapsed line and into BigTextStyle, so long messages can
        // be read in full when the notification is expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, NotificationJob.NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(msgtitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        // Sound and vibration are added to the built notification's defaults field, after build,
        // as bit flags.
        Notification mNotification = mBuilder.build();

        // Sound is added unless the user has turned it off; a missing preference counts as on.
        if(sp.getBoolean("pref_notif_sound", true)) {
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            Log.i(GcmRegistration.TAG, "Adding sound");
        }

        // Vibration needs both the VIBRATE permission and the user preference, which defaults to
        // on.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED && sp.getBoolean("pref_notif_vibrate", true)) {
            Log.i(GcmRegistration.TAG, "Adding vibrate");
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }
}
