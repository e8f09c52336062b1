/*
 * Hooks for main-activity pause and resume; both bodies are empty.
 */
package it.lannorio.flavors;

import android.content.Context;

public class AppEvents {
    public static void onMainActivityPause(Context context) {

    }

    public static void onMainActivityResume(Context context) {

    }
}
