/*
 * Pulls fields out of a push message, whose pushInfo object holds title, desc and an ext object.
 * It also builds the click broadcast and resolves host app resources by name. The getters tolerate
 * null at each level and return null, an empty string or an empty map.
 */
package com.unicom.push.core.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NotificationUtils {

    public static JSONObject getPushInfo(JSONObject message) {
        return message == null ? null : message.optJSONObject("pushInfo");
    }

    public static String getValue(JSONObject pushInfo, String key) {
        return pushInfo == null ? "" : pushInfo.optString(key);
    }

    /**
     * ext中的各项，嵌套的对象为其JSON文本；没有ext时为空map
     */
    public static Map<String, String> getExtMap(JSONObject pushInfo) {
        Map<String, String> extMap = new HashMap<String, String>();
        JSONObject ext = getExt(pushInfo);
        if (ext != null) {
            Iterator<String> keys = ext.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns nested objects and numbers into their text, so every ext value
                // fits into a String map.
                extMap.put(key, ext.optString(key));
            }
        }
        return extMap;
    }

    public static int getIdByName(Context context, String name, String type) {
        // Returns 0 when the host package has no resource with that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Bitmap getBitmapByName(Context context, String name) {
        return BitmapFactory.decodeResource(context.getResources(), getIdByName(context, name, "drawable"));
    }

    /**
     * 点击通知时发出的广播
     */
    public static Intent getNotificationIntent(JSONObject message) {
        Intent intent = new Intent(NotificationConst.PUSH_NOTIFICATION_ACTION);
        JSONObject ext = getExt(getPushInfo(message));
        // A message with no ext sends type 0, which the receiver leaves to the host app. optInt
        // also parses numeric strings, so an ext type of "19" becomes 19.
        intent.putExtra(NotificationConst.PUSH_NOTIFICATION_ACTION_TYPE, ext == null ? 0 : ext.optInt("type"));
        intent.putExtra(NotificationConst.PUSH_NOTIFICATION_ACTION_BODY, message.toString());
        return intent;
    }

    private static JSONObject getExt(JSONObject pushInfo) {
        return pushInfo == null ? null : pushInfo.optJSONObject("ext");
    }
}
