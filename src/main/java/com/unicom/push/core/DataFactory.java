/*
 * Reads two identifiers for the host app: the device's Android ID, used as the user id, and the
 * app key declared as manifest meta-data.
 */
package com.unicom.push.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class DataFactory {

    // 宿主应用manifest中appKey的meta-data名称
    public static final String APP_KEY_META_DATA = "UNICOM_PUSH_APPKEY";

    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentAppKey(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        // A manifest with no meta-data at all gives null here, just as a missing app key entry
        // does, so callers must handle null.
        return info.metaData == null ? null : info.metaData.getString(APP_KEY_META_DATA);
    }
}
