/*
 * The common contract for notification styles: an optional chained icon setter, then show.
 */
package com.unicom.push.core.notification;

import android.graphics.Bitmap;

import org.json.JSONException;

public interface UnicomNotification {

    void showNotification() throws JSONException;

    UnicomNotification setBitmap(Bitmap bitmap);
}
