/*
 * Hooks for startup and the main activity's creation do nothing, and the URL launcher returns
 * false so that it never handles a URL itself.
 */
package it.lannorio.flavors;

import android.app.Activity;
import android.content.Context;

public class Initializations {

    public static void appInitializations(Context appContext) {

    }

    public static void onMainActivityCreate(Activity context) {

    }

    public static boolean launchUrl(Activity mActivity, String URL) {
        return false;
    }
}
