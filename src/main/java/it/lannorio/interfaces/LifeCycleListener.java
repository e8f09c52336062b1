/*
 * Receives configuration-change, pause, resume and stop lifecycle events from its owner.
 */
package it.lannorio.interfaces;

import android.content.res.Configuration;

public interface LifeCycleListener {
    void onConfigurationChanged(Configuration newConfig);

    void onPause();

    void onResume();

    void onStop();
}
