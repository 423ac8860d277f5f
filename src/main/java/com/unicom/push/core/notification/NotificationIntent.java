/*
 * Carries out the actions a push message can trigger: downloading a file, opening an activity, the
 * app or a URL, waking the process, and showing a notification. downLoad, openActivity and openUrl
 * read their target from the clickUrl entry of the message's ext map and do nothing when it is
 * empty. showNotificaion skips custom messages and chooses a floating or a normal notification
 * implementation. When the message has an iconUrl, it first downloads the image on an AsyncTask
 * and shows the notification from onPostExecute.
 */
package com.unicom.push.core.notification;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class NotificationIntent {

    private static final String	TAG = NotificationIntent.class.getName();

    // push消息事件类型定义
    private static final String PUSH_TYPE_MESSAGE = "1";
    private static final String CLICK_URL = "clickUrl";
    private static final String PUSH_TYPE = "type";

    /**
     * 表单下载动作
     */
    public static void downLoad(Context context, JSONObject jsonObject){
        MsgLogger.i(TAG, "ionvoke downLoad() method");
        String url = NotificationUtils.getExtMap(NotificationUtils.getPushInfo(jsonObject)).get(CLICK_URL);
        if(!TextUtils.isEmpty(url)) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The request uses DownloadManager defaults, so the file name and destination are left
            // to the system.
            downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url)));
        }
    }

    /**
     * 表单内容动作——打开activity
     */
    public static void openActivity(Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke openActivity() method");
        String activityAdress = NotificationUtils.getExtMap(NotificationUtils.getPushInfo(jsonObject)).get(CLICK_URL);
        if(!TextUtils.isEmpty(activityAdress)) {
            Intent activityIntent = new Intent();
            // clickUrl is taken as a fully qualified activity class name inside this app's own
            // package.
            activityIntent.setClassName(context, activityAdress);
            // NEW_TASK is required to start an activity from a context that is not an Activity,
            // such as a receiver.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(activityIntent);
        }

    }

    /**
     * 表单内容动作——打开app
     */
    public static void openApp(Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke openApp() method");
        String packageName = context.getPackageName();
        // Launches this app's own launcher activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(launchIntent);
    }

    public static void openUrl(Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke openUrl() method");

        String url = NotificationUtils.getExtMap(NotificationUtils.getPushInfo(jsonObject)).get(CLICK_URL);
        MsgLogger.d(TAG, "url : " + url);
        if(!TextUtils.isEmpty(url)) {
            Intent urlIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(urlIntent);
        }
    }

    /**
     * 展示push的notification样式
     */
    public static void showNotificaion(Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke showNotificaion() method");

        // 自定义消息不显示通知
        if (!isCustomerMsg(jsonObject)) {
            UnicomNotification notification;
            // A floating notification needs both showType "1" and a granted overlay permission;
            // otherwise the normal notification is used.
            if ("1".equals(NotificationUtils.getExtMap(NotificationUtils.getPushInfo(jsonObject))
                    .get("showType")) && hasPermission("android.permission.SYSTEM_ALERT_WINDOW", context)) {
                notification = new FloatNotificationImpl(context, jsonObject);
            } else {
                notification = new NormalNotificationImpl(context, jsonObject);
            }

            String iconUrl = NotificationUtils.getValue(NotificationUtils.getPushInfo(jsonObject), "iconUrl");
            // With an icon URL, showing is deferred until the download finishes; a failed download
            // still shows the notification, just without the bitmap.
            if (!TextUtils.isEmpty(iconUrl)) {
                MsgLogger.d(TAG, "iconUrl is not empty");
                // 下载iconUrl，并显示通知
                new DownloadImageTask(notification).execute(iconUrl);
            } else {
                try {
                    notification.showNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 拉起app进程
     */
    public static void awakeProcess(Context context) {
        MsgLogger.i(TAG, "invoke awakeProcess() method");
        if (context != null) {
            KeepAlive.getInstance(context).awakeProcess();
        }

    }

    public static boolean isCustomerMsg(JSONObject json) {
        if (json != null) {
            String pushType = NotificationUtils.getExtMap(NotificationUtils.getPushInfo(json)).get(PUSH_TYPE);
            // A null message or a missing type is not treated as a custom message.
            if (PUSH_TYPE_MESSAGE.equals(pushType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPermission(String permission, Context context) {
        PackageManager pm = context.getPackageManager();
        // Checks the permission as granted to this app's own package, not to the caller.
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private final UnicomNotification notification;
        public DownloadImageTask(UnicomNotification notification) {
            this.notification = notification;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap doInBackground(String... param) {
            String imgUrl = param[0];
            try {
                URL url = new URL(imgUrl);
                InputStream in = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect and read timeouts are each 30 seconds, so a stalled image server
                    // delays the notification by up to about a minute.
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    in = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which reaches
                    // onPostExecute like any other failure.
                    return BitmapFactory.decodeStream(in);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    MsgLogger.d(TAG, "doInBackground IOException");
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Reached on a malformed URL or an I/O error; the null result still leads to the
            // notification being shown.
            return null;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                // Runs on the main thread after doInBackground; the bitmap, possibly null, is set
                // first because showNotification reads it while building the notification.
                notification.setBitmap(result).showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
