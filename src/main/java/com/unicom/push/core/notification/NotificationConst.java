/*
 * Shared constants for the notification package: the directory for offline event record files, the
 * push broadcast action and its extra keys, upload type flags, the deleted-notification feedback
 * value, and form action type codes.
 */
package com.unicom.push.core.notification;

import android.os.Environment;

import java.io.File;

public class NotificationConst {

    /**
     * 记录文件存放目录
     * */
    public static File sdcardDir = Environment.getExternalStorageDirectory();
    /**
     * Record files written by NotificationHelper live in this directory on external storage; it is
     * resolved once, when the class loads.
     */
    public static File Dir = new File(sdcardDir + "/Android/data/com.unicom.push");

    // 推送通知广播Action
    public static final String PUSH_NOTIFICATION_ACTION = "com.unicom.android.pushservice.action.PUSH_MESSAGE";
    /**
     * Extra keys that go with PUSH_NOTIFICATION_ACTION, naming the notification type and its body.
     */
    public static final String PUSH_NOTIFICATION_ACTION_TYPE = "notification_type";
    public static final String PUSH_NOTIFICATION_ACTION_BODY = "notification_body";

    // 数据采集类型为文件
    public static final int UPLOAD_TYPE_FILE = 1;
    // 数据采集类型为字符串
    public static final int UPLOAD_TYPE_STRING = 0;

    // 通知为删除状态
    public static final int VALUE_DELETED = 3;

    /**
     * 与表单相关的内容类型
     * */
    // 表单内容type为打开应用
    public static final int SYNC_TYPE_PUSHFORM_OPENAPP = 17;
    // 表单内容type为打开页面
    public static final int SYNC_TYPE_PUSHFORM_ACTIVITY = 18;
    // 表单内容type为打开url地址
    public static final int SYNC_TYPE_PUSHFORM_URL = 19;
    // 表单内容type为下载应用
    public static final int SYNC_TYPE_PUSHFORM_DOWNLOAD = 20;
    // 表单内容type为自定义行为
    public static final int SYNC_TYPE_PUSHFORM_CUSTOM = 21;
}
