package com.privelor.app.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.privelor.app.C;

import org.json.JSONObject;

/** 启动时向服务器问最新版本，比本机新就弹窗提示下载。 */
public final class UpdateChecker {
    private UpdateChecker() {}

    public static void check(Activity a) {
        new Thread(() -> {
            try {
                Http.Result r = Http.get(C.API + "update.php");
                if (!r.ok()) return;
                JSONObject o = new JSONObject(r.body);
                long mine = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
                if (o.optLong("version_code") <= mine) return;
                String url = o.optString("url");
                a.runOnUiThread(() -> {
                    if (a.isFinishing()) return;
                    new AlertDialog.Builder(a).setTitle("发现新版本 " + o.optString("version_name"))
                            .setMessage(o.optString("notes"))
                            .setPositiveButton("下载", (d, w) -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                            .setNegativeButton("以后再说", null).show();
                });
            } catch (Exception ignored) {}
        }).start();
    }
}
