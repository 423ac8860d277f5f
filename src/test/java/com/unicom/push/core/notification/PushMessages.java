package com.unicom.push.core.notification;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Messages as the push service hands them on, and the waiting that the module's background work needs. */
class PushMessages {

    static final String EXT = "{\"type\": \"19\", \"clickUrl\": \"http://localhost/news\", \"showType\": \"0\", "
            + "\"showStyle\": \"0\", \"noticeIcon\": {\"smallIcon\": \"\", \"largeIcon\": \"\"}, \"prompt\": "
            + "{\"lights\": {\"checked\": 1}, \"vibrate\": {\"checked\": 0}, \"sound\": {\"checked\": 1, \"res\": \"\"}}}";

    /** A message with pushid p1, the given ext JSON (none when null) and iconUrl. */
    static JSONObject message(String ext, String iconUrl) throws Exception {
        JSONObject pushInfo = new JSONObject().put("title", "Title").put("desc", "Desc").put("iconUrl", iconUrl);
        if (ext != null) {
            pushInfo.put("ext", new JSONObject(ext));
        }
        return new JSONObject().put("pushid", "p1").put("message_id", 7).put("pushInfo", pushInfo);
    }

    static JSONObject message(String ext) throws Exception {
        return message(ext, "");
    }

    /** The device as it is: the parent of the record folder exists, and no record is kept yet. */
    static void resetRecords() {
        NotificationConst.Dir.getParentFile().mkdirs();
        NotificationHelper.removeRecordFile(NotificationHelper.RecordType.NOTIFICATION_DISPLAY);
        NotificationHelper.removeRecordFile(NotificationHelper.RecordType.NOTIFICATION_CLICK);
    }

    static void goOffline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
