package it.lannorio;

import android.content.Context;

import androidx.multidex.MultiDex;

public class ApiUtils {
    /**
     * Installs the secondary dex files; called from the Application's attachBaseContext.
     */
    public static void multiDexInstall(Context context) {
        // Must run before any class from a secondary dex file is loaded.
        MultiDex.install(context);
    }
}
