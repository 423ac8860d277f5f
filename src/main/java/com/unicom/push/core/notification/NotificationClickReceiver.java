/*
 * Handles the broadcast sent when a push notification or a floating banner is tapped. It rebuilds
 * the message from the body extra and reports a click. It then dispatches on the ext type carried
 * in the type extra, which opens the app, opens an activity, opens a URL or starts a download.
 */
package com.unicom.push.core.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import org.json.JSONObject;

/**
 * 接收点击通知的广播，上报点击事件并执行表单内容动作
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationClickReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject message = new JSONObject(intent.getStringExtra(NotificationConst.PUSH_NOTIFICATION_ACTION_BODY));
            NotificationHelper.recordClickEnvent(context, message);
            // A missing type extra reads as 0 and falls into the default branch. The click has
            // already been reported before this dispatch.
            switch (intent.getIntExtra(NotificationConst.PUSH_NOTIFICATION_ACTION_TYPE, 0)) {
                case NotificationConst.SYNC_TYPE_PUSHFORM_OPENAPP:
                    NotificationIntent.openApp(context, message);
                    break;
                case NotificationConst.SYNC_TYPE_PUSHFORM_ACTIVITY:
                    NotificationIntent.openActivity(context, message);
                    break;
                case NotificationConst.SYNC_TYPE_PUSHFORM_URL:
                    NotificationIntent.openUrl(context, message);
                    break;
                case NotificationConst.SYNC_TYPE_PUSHFORM_DOWNLOAD:
                    NotificationIntent.downLoad(context, message);
                    break;
                default:
                    // 自定义行为由宿主应用自己的同Action接收者处理
                    break;
            }
        } catch (Exception e) {
            // Any exception, including invalid JSON in the body, is only logged so it does not
            // escape onReceive. The dispatch is skipped once an exception is thrown.
            MsgLogger.e(TAG, "unexpected error occured when handle the notification click");
            e.printStackTrace();
        }
    }
}
