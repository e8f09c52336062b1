package it.lannorio.share;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import it.lannorio.MobileServices;
import it.lannorio.utils.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives it.lannorio.share.SHARE_ACTION, sent by the share chooser once the user has picked a
 * target, and logs the event named in "eventName" with that target, "source" and "browsed_from".
 */
public class ShareReceiver extends BroadcastReceiver {
    private static final String TAG = "ShareReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String eventName = intent.getStringExtra("eventName");
        MyLog.d(TAG, eventName + " target " + target);
        JSONObject p = new JSONObject();
        try {
            // EXTRA_CHOSEN_COMPONENT is absent when the system reports no chosen target, and the
            // event is then logged without a "target" key.
            if (target != null) {
                p.put("target", target.getPackageName());
            }
            // JSONObject.put with a null value removes the key, so a missing "source" or
            // "browsed_from" extra is simply left out.
            p.put("source", intent.getStringExtra("source"));
            p.put("browsed_from", intent.getStringExtra("browsed_from"));
            MobileServices.logEvent(context, eventName, p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
