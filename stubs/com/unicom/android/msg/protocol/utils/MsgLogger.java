// Stand-in for the maker's message protocol library: its logger, writing to android.util.Log.
package com.unicom.android.msg.protocol.utils;

import android.util.Log;

public class MsgLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
