/*
 * Forwards each call unchanged to android.util.Log at the same level, passing the tag, the message
 * and, where given, the throwable. In this code the plain and *_always forms of d and i make
 * identical calls.
 */
package it.lannorio.utils;

import android.util.Log;

/**
 * Log wrapper around android.util.Log; the *_always forms are the ones kept in every build.
 */
public class MyLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Log adds the throwable's stack trace after the message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void d_always(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d_always(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i_always(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
