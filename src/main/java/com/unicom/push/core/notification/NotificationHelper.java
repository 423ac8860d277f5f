/*
 * Reports notification display and click events for a push id to a reporting server, falling back
 * to local record files when the network is down or the report fails. Each record file holds one
 * push id per line, with one file per event type under NotificationConst.Dir. SendRecordFile later
 * reads a whole file as a comma-joined id list, sends it in a single report and deletes the file
 * on success. The file methods are static synchronized, so appends, reads and deletes take turns
 * on the class lock.
 */
package com.unicom.push.core.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.constant.Const;
import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.SessionTool;
import com.unicom.device.extinfo.report.BaseDataReportTask;
import com.unicom.device.extinfo.report.HttpRequestCallBack;
import com.unicom.push.core.DataFactory;
import com.unicom.push.core.utils.AESUtils;
import com.unicom.push.core.utils.RSAUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NotificationHelper {

    private static final String	TAG = NotificationHelper.class.getName();

    /**
     * 应用进程是否在运行，即应用是否被kill
     */
    public static boolean isAppAlive(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < processInfos.size(); i++) {
            // Only a process whose name equals the package name counts, so secondary processes
            // named package:suffix do not make this return true.
            if (processInfos.get(i).processName.equals(packageName)) {
                MsgLogger.d(TAG, String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        MsgLogger.d(TAG, String.format("the %s is not running, isAppAlive return false", packageName));

        return false;
    }

    /**
     * 点击事件，监控
     */
    public static void recordClickEnvent(final Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke recordClickEnvent() method");
        if (context == null || jsonObject == null) {
            return;
        }
        try {
            // getString throws when pushid is absent; the catch below logs it and no event is
            // reported or recorded.
            final String pushId = jsonObject.getString("pushid");
            if(!TextUtils.isEmpty(pushId)) {
                // 网络不可用，写本地记录
                if(!MsgDeviceInfo.isNetworkAvailable(context)) {
                    // Offline clicks are appended to the click record file and sent later by
                    // SendRecordFile.
                    writeRecord(pushId, RecordType.NOTIFICATION_CLICK);
                } else {
                    String requestUrl = MsgDeviceInfo.getReportDateUrl(context);
                    HashMap<String, String> paramsMap = getParamsMap(context, pushId, Const.EventType.PUSH_CLICK
                            .getValue());
                    // 上报失败时写本地记录
                    HttpRequestCallBack callBack = new HttpRequestCallBack() {

                        @Override
                        public void onHttpRequestSuccess(Context context) {
                        }

                        @Override
                        public void onHttpRequestFailed(Context context) {
                            // On failure the id is kept locally so the click is not lost; success
                            // needs no further action.
                            writeRecord(pushId, RecordType.NOTIFICATION_CLICK);
                        }
                    };
                    BaseDataReportTask task = new BaseDataReportTask(context, paramsMap, callBack, requestUrl);
                    // The report runs on its own thread, so this method returns before the request
                    // finishes.
                    new Thread(task).start();
                }
            }
        } catch (Exception e) {
            MsgLogger.i(TAG, "unexpected error occured when invoke recordClickEnvent() method");
            e.printStackTrace();
        }


    }

    /**
     * 显示通知，监控
     */
    public static void recordDisplayEvent(final Context context, JSONObject jsonObject) {
        MsgLogger.i(TAG, "invoke recordDisplayEvent() method");

        if (context == null || jsonObject == null) {
            return;
        }
        try {
            // Same flow as recordClickEnvent, but with the display event type and the shown record
            // file.
            final String pushId = jsonObject.getString("pushid");
            if(!TextUtils.isEmpty(pushId)) {
                // 网络不可用，写本地记录
                if(!MsgDeviceInfo.isNetworkAvailable(context)) {
                    writeRecord(pushId, RecordType.NOTIFICATION_DISPLAY);
                } else {
                    String requestUrl = MsgDeviceInfo.getReportDateUrl(context);
                    HashMap<String, String> paramsMap = getParamsMap(context, pushId, Const.EventType.PUSH_DISPLAY
                            .getValue());
                    // 上报失败时写本地记录
                    HttpRequestCallBack callBack = new HttpRequestCallBack() {

                        @Override
                        public void onHttpRequestSuccess(Context context) {
                        }

                        @Override
                        public void onHttpRequestFailed(Context context) {
                            // A failed display report falls back to the shown record file for a
                            // later retry.
                            writeRecord(pushId, RecordType.NOTIFICATION_DISPLAY);
                        }
                    };
                    BaseDataReportTask task = new BaseDataReportTask(context, paramsMap, callBack, requestUrl);
                    new Thread(task).start();
                }
            }
        } catch (Exception e) {
            MsgLogger.i(TAG, "unexpected Exception error occured when invoke recordDisplayEvent method");
            e.printStackTrace();
        }

    }

    // push消息id写入记录文件
    public static synchronized void writeRecord(String pushId, RecordType type){
        MsgLogger.d(TAG, "writeRecord, Type:" + type);

        if(!TextUtils.isEmpty(pushId)) {
            // Appends in FileWriter's append mode, one id per line, so earlier records are kept
            // until removeRecordFile deletes the file.
            File file = getFile(type);
            if(!file.exists()) {
                try {
                    // A failure here is only printed; the FileWriter below then attempts to open
                    // the file anyway.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 写文件
            MsgLogger.i(TAG, "write into file :" + pushId);
            try (BufferedWriter out = new BufferedWriter(new FileWriter(file, true))) {
                out.write(pushId);
                out.newLine();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    private static File getFile(RecordType type) {
        File file = null;

        if (!NotificationConst.Dir.exists()) {
            // mkdir creates only the final directory level, and its result is not checked.
            NotificationConst.Dir.mkdir();
        }

        // Each record type maps to its own file name; the switch covers all three enum constants.
        switch (type) {
            case NOTIFICATION_CLICK:
                file = new File(NotificationConst.Dir, "click_record.txt");
                break;
            case NOTIFICATION_ARRIVE:
                file = new File(NotificationConst.Dir, "arrive_record.txt");
                break;
            case NOTIFICATION_DISPLAY:
                file = new File(NotificationConst.Dir, "shown_record.txt");
                break;
        }
        return file;
    }

    /**
     * 读取push记录文件，返回以逗号分隔的pushId
     */
    public static synchronized String readRecord(RecordType type){
        MsgLogger.i(TAG, "readRecord(),type:" + type);

        StringBuffer sb = new StringBuffer();
        File file = getFile(type);
        String result = null;

        if(file.exists()) {
            // 读取文件
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                String str;
                while ((str = in.readLine()) != null) {
                    // Blank lines are skipped, so lines "a", "" and "b" produce "a,b,", which is
                    // trimmed to "a,b" below.
                    if(!TextUtils.isEmpty(str)){
                        sb.append(str).append(",");
                        MsgLogger.i(TAG, "read pushID: " + str);
                    }
                }

                // 去掉末尾的逗号
                if (sb.length() > 0) {
                    result = sb.substring(0, sb.length() - 1).trim();
                }

            } catch (FileNotFoundException e) {
                MsgLogger.e(TAG, "file is not found!");
                e.printStackTrace();
            } catch (IOException e) {
                MsgLogger.e(TAG, "IOException");
                e.printStackTrace();
            }

        }
        // Null when the file is missing, holds only blank lines, or cannot be read.
        return result;

    }

    /**
     * 删除记录文件
     */
    public static synchronized void removeRecordFile(RecordType type){
        File file = getFile(type);
        if(file.exists()) {
            file.delete();
        }
    }

    public static void SendRecordFile(final Context context, final RecordType type, final String eventType) {
        MsgLogger.i(TAG, "invoke SendRecordFile() method");

        final String pushIds = readRecord(type);
        // Nothing is sent when there are no stored ids or no network; the file stays in place for
        // the next call.
        if (TextUtils.isEmpty(pushIds) || !MsgDeviceInfo.isNetworkAvailable(context)) {
            MsgLogger.i(TAG, "pushIds is empty or Network is not Available");

        } else {
            try {
                String requestUrl = MsgDeviceInfo.getReportDateUrl(context);
                // The whole comma-joined list goes into the single pushId field of one report.
                HashMap<String, String> paramsMap = getParamsMap(context, pushIds, eventType);
                // 上报成功后删除对应的记录文件
                HttpRequestCallBack callBack = new HttpRequestCallBack() {
                    @Override
                    public void onHttpRequestSuccess(Context context) {
                        // Only the click and display event types map to a file to delete; any
                        // other event type leaves its file in place.
                        if(eventType.equals(Const.EventType.PUSH_CLICK
                                .getValue())) {
                            removeRecordFile(RecordType.NOTIFICATION_CLICK);
                        }else if(eventType.equals(Const.EventType.PUSH_DISPLAY
                                .getValue())) {
                            removeRecordFile(RecordType.NOTIFICATION_DISPLAY);
                        }
                    }

                    @Override
                    public void onHttpRequestFailed(Context context) {

                    }
                };
                BaseDataReportTask task = new BaseDataReportTask(context, paramsMap, callBack, requestUrl);
                new Thread(task).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the encrypted report body; pushIds may be a single id or a comma-joined list from
     * readRecord.
     */
    public static HashMap<String, String> getParamsMap(Context context, String pushIds, String eventType) throws Exception{
        JSONObject eventInfo = new JSONObject();
        eventInfo.put("uid", DataFactory.getUserId(context));
        eventInfo.put("pushId", pushIds);
        eventInfo.put("appKey", DataFactory.getCurrentAppKey(context));
        // A fresh session id serves as the one-off AES key for this report.
        String randomKey = SessionTool.createSessionId();
        String event = AESUtils.encrypt(eventInfo.toString(), randomKey);
        // The AES key is RSA-encrypted so the server can recover it and decrypt event.
        String accessKey = RSAUtils.getInstance(context).encrypt(randomKey);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("event", event);
        paramsMap.put("accessKey", accessKey);
        paramsMap.put("encryptionType", Const.EncryptionType.RSA.getValue());
        paramsMap.put("eventType", eventType);
        return paramsMap;
    }

    public static enum RecordType{
        NOTIFICATION_CLICK,
        NOTIFICATION_ARRIVE,
        NOTIFICATION_DISPLAY;
    }
}
