// Stand-in for the maker's device report library: POSTs the params form-encoded to the report URL.
package com.unicom.device.extinfo.report;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BaseDataReportTask implements Runnable {

    private final Context mContext;
    private final HashMap<String, String> mParams;
    private final HttpRequestCallBack mCallBack;
    private final String mUrl;

    public BaseDataReportTask(Context context, HashMap<String, String> params, HttpRequestCallBack callBack,
                              String url) {
        mContext = context;
        mParams = params;
        mCallBack = callBack;
        mUrl = url;
    }

    @Override
    public void run() {
        if (mUrl == null) {
            mCallBack.onHttpRequestFailed(mContext);
            return;
        }
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            conn.disconnect();
            if (code == HttpURLConnection.HTTP_OK) {
                mCallBack.onHttpRequestSuccess(mContext);
            } else {
                mCallBack.onHttpRequestFailed(mContext);
            }
        } catch (IOException e) {
            mCallBack.onHttpRequestFailed(mContext);
        }
    }
}
