// Stands in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring, not
// served by any registry): stop() writes the trace's duration to android.util.Log under the tag
// "FirebasePerformance".
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String name;
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // If start() was never called this logs the time since boot, while Firebase skips the
        // trace.
        Log.i("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
