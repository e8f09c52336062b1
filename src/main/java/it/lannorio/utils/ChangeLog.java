package it.lannorio.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The change log of res/raw/changelog: "$ version" starts the entries of a version (newest first),
 * "* text" is one entry. The version last shown is kept in the preferences, so the first run of a
 * new version can show what changed since then.
 */
public class ChangeLog {
    private static final String TAG = "ChangeLog";
    private static final String VERSION_KEY = "ChangeLogLastVersion";

    private final Context context;
    private final SharedPreferences sp;
    private final String lastVersion;
    private String thisVersion;

    public ChangeLog(Context context) {
        this(context, Globals.getInstance().getSharedPrefs(context));
    }

    public ChangeLog(Context context, SharedPreferences sp) {
        this.context = context;
        this.sp = sp;
        // "" means no change log was ever shown, which is what firstRunEver tests.
        this.lastVersion = sp.getString(VERSION_KEY, "");
        try {
            // The installed versionName is compared with the strings after "$" in the changelog
            // file, so the two must match exactly.
            this.thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.thisVersion = "";
        }
    }

    /** True when this version's change log was never shown. */
    public boolean firstRun() {
        return !lastVersion.equals(thisVersion);
    }

    /** True when no change log was ever shown, i.e. on the first run after install. */
    public boolean firstRunEver() {
        return "".equals(lastVersion);
    }

    /** The entries of the versions newer than the one last shown. */
    public Dialog getLogDialog() {
        return getDialog(false);
    }

    public Dialog getFullLogDialog() {
        return getDialog(true);
    }

    private Dialog getDialog(boolean full) {
        // The version is stored as soon as either dialog is built, even if it is never shown.
        // lastVersion is final, so this object still reports firstRun; only a new ChangeLog sees
        // the stored value.
        sp.edit().putString(VERSION_KEY, thisVersion).apply();
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name) + " " + thisVersion)
                .setMessage(getLog(full))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private String getLog(boolean full) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.changelog), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("$")) {
                    String version = line.substring(1).trim();
                    // Versions are listed newest first, so reading stops at the one last shown.
                    // When lastVersion is not in the file, for example "" after install, the whole
                    // log is returned.
                    if (!full && version.equals(lastVersion)) {
                        break;
                    }
                    // A blank line goes between versions, with none before the first.
                    sb.append(sb.length() > 0 ? "\n" : "").append(version).append("\n");
                } else if (line.startsWith("*")) {
                    sb.append("\u2022 ").append(line.substring(1).trim()).append("\n");
                } else if (!line.isEmpty()) {
                    // Other non-blank lines are kept as they are, and blank lines are dropped.
                    sb.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            // On a read error, whatever was read so far is still returned.
            MyLog.e(TAG, "Unable to read the change log", e);
        }
        return sb.toString();
    }
}
