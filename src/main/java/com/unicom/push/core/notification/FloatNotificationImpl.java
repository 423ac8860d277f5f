/*
 * Shows a push message as a white banner window pinned to the top of the screen, used in place of
 * a status-bar notification. A caller may first pass in an icon through setBitmap and then calls
 * showNotification. That method builds an icon beside a column holding the title and description
 * from the message's pushInfo, adds the banner to the window manager and records a display event.
 * Tapping the banner broadcasts the same click intent that a tapped notification sends, then
 * removes the window.
 */
package com.unicom.push.core.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮窗样式的通知
 */
public class FloatNotificationImpl implements UnicomNotification {

    private final Context mContext;
    private final JSONObject mMessage;
    /**
     * Optional icon. When it is null, the app's own icon is used. It takes effect only if it is
     * set before showNotification.
     */
    private Bitmap mBitmap;

    public FloatNotificationImpl(Context context, JSONObject message) {
        mContext = context;
        mMessage = message;
    }

    @Override
    public void showNotification() throws JSONException {
        // With no context or no message, nothing is shown and no display is recorded.
        if(mContext != null && mMessage != null) {
            final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            final LinearLayout floatView = new LinearLayout(mContext);
            floatView.setBackgroundColor(Color.WHITE);
            ImageView iconView = new ImageView(mContext);
            if(mBitmap != null) {
                iconView.setImageBitmap(mBitmap);
            } else {
                iconView.setImageResource(mContext.getApplicationInfo().icon);
            }
            floatView.addView(iconView);
            LinearLayout textLayout = new LinearLayout(mContext);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.addView(newTextView("title", Color.BLACK));
            textLayout.addView(newTextView("desc", Color.DKGRAY));
            floatView.addView(textLayout);
            // 点击后发出点击通知的广播并移除悬浮窗
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the click intent built by NotificationUtils, whose body and type
                    // extras NotificationClickReceiver reads to report the click and run the
                    // action.
                    mContext.sendBroadcast(NotificationUtils.getNotificationIntent(mMessage));
                    windowManager.removeView(floatView);
                }
            });
            // The banner is full width and as tall as its content. It is a system alert window
            // that never takes focus, so input still reaches the app below. Adding this window
            // type needs the alert-window permission.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            windowManager.addView(floatView, params);
            NotificationHelper.recordDisplayEvent(mContext, mMessage);
        }
    }

    @Override
    public UnicomNotification setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // Returns this so the call can be chained straight into showNotification.
        return this;
    }

    private TextView newTextView(String key, int color) {
        TextView textView = new TextView(mContext);
        // A missing pushInfo or a missing key gives empty text rather than null.
        textView.setText(NotificationUtils.getValue(NotificationUtils.getPushInfo(mMessage), key));
        textView.setTextColor(color);
        return textView;
    }
}
