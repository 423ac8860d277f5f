/*
 * A process-wide singleton that starts the host app's launch activity when NotificationHelper
 * reports that the app's process is not running.
 */
package com.unicom.push.core.notification;

import android.content.Context;
import android.content.Intent;

public class KeepAlive {

    private static KeepAlive sInstance;
    private final Context mContext;

    private KeepAlive(Context context) {
        // Holds the application context, so the static instance never keeps a passed-in Activity
        // alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized KeepAlive getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeepAlive(context);
        }
        return sInstance;
    }

    /**
     * 应用进程不在运行时，通过启动Intent拉起应用
     */
    public void awakeProcess() {
        if (!NotificationHelper.isAppAlive(mContext)) {
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            if (launchIntent != null) {
                // Starting an activity from a non-Activity context needs a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
            }
        }
    }
}
