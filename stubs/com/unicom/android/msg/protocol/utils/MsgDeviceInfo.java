// Stand-in for the maker's message protocol library: the network state and the report server's URL.
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MsgDeviceInfo {

    // Java system property that holds the report server's URL
    public static final String REPORT_URL_PROPERTY = "unicom.push.report.url";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getReportDateUrl(Context context) {
        return System.getProperty(REPORT_URL_PROPERTY);
    }
}
