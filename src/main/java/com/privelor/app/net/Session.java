package com.privelor.app.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.privelor.app.C;

/** 本地会话：服务端 cookie 与阅读设置，存于 SharedPreferences，重启后仍在。 */
public final class Session {
    private Session() {}
    private static SharedPreferences sp;

    public static void init(Context c) {
        sp = c.getApplicationContext().getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
    }

    public static String cookie() { return sp == null ? "" : sp.getString("cookie", ""); }
    public static void setCookie(String v) { if (sp != null) sp.edit().putString("cookie", v).apply(); }
    public static void clearCookie() { if (sp != null) sp.edit().remove("cookie").apply(); }

    public static String theme() { return sp.getString("theme", "paper"); }
    public static void setTheme(String t) { sp.edit().putString("theme", t).apply(); }

    public static int fontSize() { return sp.getInt("font_size", 19); }
    public static void setFontSize(int size) { sp.edit().putInt("font_size", size).apply(); }

    /** 某本书上次读到的页，没有记录为 0。 */
    public static int progress(int bookId) { return sp.getInt("progress_" + bookId, 0); }
    public static void setProgress(int bookId, int page) { sp.edit().putInt("progress_" + bookId, page).apply(); }
}
