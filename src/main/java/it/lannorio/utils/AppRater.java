/*
 * app_launched is meant to run once per launch. It keeps a launch count and the first-launch time
 * in the "apprater" preferences. Once both thresholds are met, it shows the dialog on each later
 * launch until a button sets dontshowagain. get_launch_count reads the same counter.
 */
package it.lannorio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import it.lannorio.newsengine.R;

/**
 * Counts the app's launches and, after enough launches and days since the first one, asks the user
 * to rate the app: rate (opens the store page), later, or never.
 */
public class AppRater {
    private static final String PREFS_NAME = "apprater";
    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final long DAYS_UNTIL_PROMPT = 7;

    public static void app_launched(Context mContext, String appName) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        // Once dontshowagain is set, the counter also stops, so get_launch_count keeps returning
        // its last value.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // 0 means no first launch has been recorded yet, so the current time is stored once and
        // kept from then on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        // apply writes in the background, so the check below uses the values held in local
        // variables.
        editor.apply();
        // Wait for at least 10 launches and 7 days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            // Example: a 10th launch on day 3 shows nothing, while the first launch at least 7 ×
            // 86,400,000 ms after the first launch shows the dialog.
            showRateDialog(mContext, appName, prefs);
        }
    }

    public static long get_launch_count(Context mContext) {
        return mContext.getSharedPreferences(PREFS_NAME, 0).getLong("launch_count", 0);
    }

    private static void showRateDialog(final Context mContext, String appName, final SharedPreferences prefs) {
        // setCancelable(false) makes the user pick a button, since back and outside taps do not
        // close the dialog. Later has no listener, so it only closes the dialog, and the prompt
        // returns on the next launch because both conditions still hold.
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.app_rater_title, appName))
                .setMessage(mContext.getString(R.string.app_rater_message, appName))
                .setCancelable(false)
                .setNegativeButton(R.string.btn_app_rater_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .setNeutralButton(R.string.btn_app_rater_later, null)
                .setPositiveButton(R.string.btn_app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating also sets dontshowagain, so the prompt stops whether or not the
                        // user finishes rating in the store.
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                        Utils.openExternalUrl(mContext, mContext.getString(R.string.config_app_market_link));
                    }
                })
                .show();
    }
}
