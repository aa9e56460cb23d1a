package com.privelor.app.util;

import android.content.Context;
import android.widget.Toast;

/** 界面小工具：dp 换算与短提示。 */
public final class Ui {
    private Ui() {}

    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }
}
