/*
 * Asks Google Play for a newer version of the app and, when one is available and a flexible update
 * is allowed, starts Play Core's flexible in-app update flow on the given activity. doInBackground
 * only registers a success listener on the update-info task and returns true at once, so its
 * result means the check was requested, not that an update exists. startUpdateFlow runs later from
 * that listener and reads the result of the task that has already completed.
 */
package com.cyvirel.taiwandenguefever.util;

import android.app.Activity;
import android.content.IntentSender;
import android.os.AsyncTask;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateTask extends AsyncTask<Void, Void, Boolean> {
    private Activity activity;

    public AppUpdateTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A missing or finishing activity skips the check and yields false.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            //有新版且允許彈性更新時才啟動更新流程
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdateFlow(activity, appUpdateManager, appUpdateInfoTask);
            }
        });
        return true;
    }

    private void startUpdateFlow(Activity activity, AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfoTask) {
        // Any missing argument quietly ends the flow with no update prompt.
        if (activity == null || appUpdateManager == null || appUpdateInfoTask == null) {
            return;
        }

        // Start an update.
        AppUpdateInfo result = appUpdateInfoTask.getResult();
        if (result == null) {
            return;
        }

        try {
            // 39314 is the request code handed back to the activity's onActivityResult for this
            // flow.
            // The flexible flow, the one the success listener checked is allowed.
            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, activity, 39314);
        } catch (IntentSender.SendIntentException e) {
            // If the update intent cannot be launched, the error is only logged and the app
            // carries on.
            e.printStackTrace();
        }
    }
}
