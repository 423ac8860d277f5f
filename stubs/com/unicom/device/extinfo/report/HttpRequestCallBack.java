// Stand-in for the maker's device report library: the outcome of a report request.
package com.unicom.device.extinfo.report;

import android.content.Context;

public interface HttpRequestCallBack {

    void onHttpRequestSuccess(Context context);

    void onHttpRequestFailed(Context context);
}
