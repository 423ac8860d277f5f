/*
 * Builds and posts a standard system notification from a push message JSON. showNotification calls
 * initNotification, which copies icons, title, description, light, vibrate and sound prompts and
 * the display style from the message's ext map into a Notification.Builder. It also attaches click
 * and delete broadcasts keyed by message_id. A bitmap passed in beforehand through setBitmap
 * serves as the large icon and as the picture for the image-only style. The built notification is
 * kept in a field; when it ends up null, nothing is posted and no display event is recorded.
 */
package com.unicom.push.core.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.unicom.push.core.CoreReflect;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalNotificationImpl implements UnicomNotification {

    private final Context mContext;
    private final JSONObject mMessage;
    /**
     * Optional picture supplied through setBitmap before showNotification; it takes priority as
     * the large icon and is required by the image-only style.
     */
    private Bitmap mBitmap;
    /**
     * Filled by initNotification; stays null when the ext map is empty or the image-only style
     * cannot be applied, which makes showNotification skip posting.
     */
    private Notification notification;

    public NormalNotificationImpl(Context context, JSONObject message) {
        mContext = context;
        mMessage = message;
    }

    @Override
    public void showNotification() throws JSONException {
        if(mContext != null && mMessage != null) {
            initNotification();
            if(notification != null) {
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService
                        (Context.NOTIFICATION_SERVICE);
                // The current time truncated to int is the notification id, so successive
                // notifications get different ids instead of sharing one fixed id that would
                // replace the previous one.
                notificationManager.notify((int) System.currentTimeMillis(), notification);
                // Reported only after a notification was actually posted, so a suppressed
                // notification is never counted as displayed.
                NotificationHelper.recordDisplayEvent(mContext, mMessage);
            }
        }
    }

    @Override
    public UnicomNotification setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Returns this so a caller can chain setBitmap(bitmap).showNotification().
        return this;
    }

    @SuppressLint("NewApi")
    private void initNotification() throws JSONException {
        // 创建通知
        Notification.Builder builder = new Notification.Builder(mContext);

        Map<String, String> extMap = NotificationUtils.getExtMap(NotificationUtils.getPushInfo(mMessage));
        // An empty ext map returns before notification is assigned, leaving it null so nothing is
        // shown.
        if(extMap.isEmpty() || extMap == null) {
            return;
        } else {
            String noticeIcon = extMap.get("noticeIcon");
            // A missing noticeIcon becomes an empty object, so both optString calls return empty
            // strings and the fallback icons below apply.
            JSONObject iconJson = TextUtils.isEmpty(noticeIcon) ? new JSONObject() : new JSONObject(noticeIcon);
            String smallIcon = iconJson.optString("smallIcon");
            String largeIcon = iconJson.optString("largeIcon");
            // 设置通知小图标
            if(!TextUtils.isEmpty(smallIcon)) {
                builder.setSmallIcon(NotificationUtils.getIdByName(mContext, smallIcon, "drawable"));
            } else {
                // Without a named drawable, the reflected small icon is used; a zero result means
                // none was found and the application icon is used instead.
                int defaultIcon = CoreReflect.getSmallIcon(mContext);
                if (defaultIcon != 0) {
                    builder.setSmallIcon(defaultIcon);
                } else {
                    builder.setSmallIcon(mContext.getApplicationInfo().icon);
                }
            }
            // 设置通知大图标
            if(mBitmap != null) {
                // Large icon precedence is the downloaded bitmap, then the named resource, then
                // the application icon decoded as a bitmap.
                builder.setLargeIcon(mBitmap);
            } else if(!TextUtils.isEmpty(largeIcon)) {
                builder.setLargeIcon(NotificationUtils.getBitmapByName(mContext, largeIcon));
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mContext
                        .getApplicationInfo().icon));
            }
            // 设置状态栏提示文字
            builder.setTicker(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage), "desc"));
            // 设置通知标题和文本
            builder.setContentTitle(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage), "title"));
            // The desc field is reused for the ticker, the collapsed content text and the expanded
            // big text.
            builder.setContentText(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage), "desc"));
            // BigTextStyle needs API 16 (Jelly Bean); older devices show only the single-line
            // content text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // 展开通知时显示完整内容
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                bigTextStyle.bigText(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage), "desc"))
                        .setBigContentTitle(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage),
                                "title"));
                builder.setStyle(bigTextStyle);
            }
            // 设置通知时间
            builder.setWhen(System.currentTimeMillis());
            // 点击后自动消失
            builder.setAutoCancel(true);
            // 设置通知点击的Action
            builder.setContentIntent(getPendingIntent());
            // 设置通知删除时的Intent
            builder.setDeleteIntent(getDeletePendingIntent());
            // 设置效果
            String jsonString = extMap.get("prompt");
            // getString throws JSONException if lights, vibrate or sound is absent; the exception
            // propagates out of showNotification, and nothing is posted.
            if(!TextUtils.isEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                String lightsString = json.getString("lights");
                String vibrateString = json.getString("vibrate");
                String soundString = json.getString("sound");
                if (!TextUtils.isEmpty(lightsString)) {
                    // Bit flags are OR-ed together, e.g. lights checked, vibrate unchecked and
                    // sound checked with no res gives DEFAULT_LIGHTS | DEFAULT_SOUND = 4 | 1 = 5.
                    int setting = 0;
                    JSONObject lightsJson = new JSONObject(lightsString);
                    JSONObject vibrateJson = new JSONObject(vibrateString);
                    JSONObject soundJson = new JSONObject(soundString);
                    if(lightsJson.getInt("checked") == 1) {
                        setting |= Notification.DEFAULT_LIGHTS;
                    }
                    if(vibrateJson.getInt("checked") == 1) {
                        setting |= Notification.DEFAULT_VIBRATE;
                    }
                    if (soundJson.getInt("checked") == 1) {
                        String res = soundJson.optString("res");
                        if (!TextUtils.isEmpty(res)) {
                            // A named raw resource becomes an android.resource URI in this package
                            // and replaces the default sound, so DEFAULT_SOUND is not set in that
                            // case.
                            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" +
                                    NotificationUtils.getIdByName(mContext, res, "raw"));
                            builder.setSound(uri);
                        } else {
                            setting |= Notification.DEFAULT_SOUND;
                        }
                    }
                    // Called only when a lights entry is present; otherwise the builder keeps no
                    // default effects.
                    builder.setDefaults(setting);
                }
            }

            // A showStyle of "1" turns this into a picture-only notification, which can null out
            // the result built here.
            notification = builder.getNotification();
            if("1".equals(extMap.get("showStyle"))) {
                showOnlyImagNotify();
            }
        }
    }

    private PendingIntent getPendingIntent() {
        Intent intent = NotificationUtils.getNotificationIntent(mMessage);
        // message_id is the request code; a missing id gives 0. With FLAG_UPDATE_CURRENT, a
        // matching existing PendingIntent keeps its identity but has its extras replaced by this
        // message.
        return PendingIntent.getBroadcast(mContext, mMessage
                .optInt("message_id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getDeletePendingIntent() {
        Intent intent = new Intent("com.unicom.android.pushservice.action.FEEDBACK");
        // The deleted marker plus the full message lets the FEEDBACK receiver know which message
        // was swiped away.
        intent.putExtra("extra_type", NotificationConst.VALUE_DELETED);
        intent.putExtra("message_info", mMessage.toString());
        return PendingIntent.getBroadcast(mContext, mMessage
                .optInt("message_id"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void showOnlyImagNotify() {
        // A zero id from either lookup is treated as a missing resource.
        int layoutId = NotificationUtils.getIdByName(mContext, "wotui_custom_style", "layout");
        int viewId = NotificationUtils.getIdByName(mContext, "wotui_notification_style1", "id");
        // All four conditions are needed to swap in the custom content view showing only mBitmap.
        if (layoutId != 0 && viewId != 0 && notification != null && mBitmap != null) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), layoutId);
            remoteViews.setImageViewBitmap(viewId, mBitmap);
            remoteViews.setViewVisibility(viewId, View.VISIBLE);
            notification.contentView = remoteViews;
        } else {
            // Falling back to null suppresses the notification entirely rather than showing the
            // text layout.
            notification = null;
        }
    }
}
