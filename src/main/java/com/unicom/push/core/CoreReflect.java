/*
 * Reads the host app's default small notification icon by reflection on its generated drawable
 * class, and returns 0 when the class or field is missing.
 */
package com.unicom.push.core;

import android.content.Context;

public class CoreReflect {

    // 宿主应用R.drawable中默认通知小图标的名称
    private static final String SMALL_ICON_NAME = "wotui_small_icon";

    /**
     * 通过反射读取宿主应用的默认通知小图标，没有时返回0
     */
    public static int getSmallIcon(Context context) {
        try {
            Class<?> drawable = Class.forName(context.getPackageName() + ".R$drawable");
            return drawable.getField(SMALL_ICON_NAME).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
