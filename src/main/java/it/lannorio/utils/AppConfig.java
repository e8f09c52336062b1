/*
 * The owning activity must call onResume and onPause. onResume registers installListener and also
 * checks for an update that finished downloading while the listener was not registered; onPause
 * unregisters it. updateCheck starts Play's flexible flow, after which the download continues
 * while the app runs. Whichever path sees DOWNLOADED calls offerInstall, whose button calls
 * completeUpdate to install the update and restart the app.
 */
package it.lannorio.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import it.lannorio.newsengine.R;

/**
 * In-app update through Google Play: updateCheck starts a flexible update when one is available;
 * while the activity is in the foreground a downloaded update is offered for install.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    /**
     * Request code under which Play returns the update flow's result to the activity.
     */
    private static final int UPDATE_REQUEST_CODE = 1701;

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;
    /**
     * A single instance is kept so that onPause can unregister the same object onResume
     * registered.
     */
    private final InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                offerInstall();
            }
        }
    };

    public AppConfig(Activity activity) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public void updateCheck() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                // Only a flexible update is started; an update that allows only the immediate type
                // is not offered.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        // This shows Play's confirmation dialog, and the download starts only if
                        // the user accepts.
                        appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        MyLog.w(TAG, "Unable to start the update flow", e);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed check is only logged, and the app carries on without an update prompt.
                MyLog.d(TAG, "Update check failed: " + e.getMessage());
            }
        });
    }

    public void onResume() {
        appUpdateManager.registerListener(installListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                // This catches a download that completed while the listener was unregistered, for
                // example while the app was in the background.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    offerInstall();
                }
            }
        });
    }

    public void onPause() {
        appUpdateManager.unregisterListener(installListener);
    }

    private void offerInstall() {
        // LENGTH_INDEFINITE keeps the prompt on screen until the user acts on it or it is
        // dismissed, so a ready update stays visible.
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.update_available, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.update, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appUpdateManager.completeUpdate();
                    }
                })
                .show();
    }
}
