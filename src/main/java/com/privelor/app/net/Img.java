package com.privelor.app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 网络图片：后台下载解码，内存缓存。回调在后台线程，调用方自行 post 回主线程。 */
public final class Img {
    private Img() {}

    public interface Callback { void done(Bitmap bmp); }

    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };

    public static void load(String url, Callback cb) {
        pool.execute(() -> cb.done(fetchSync(url)));
    }

    /** 失败返回 null */
    public static Bitmap fetchSync(String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap b = cache.get(url);
        if (b != null) return b;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) { b = BitmapFactory.decodeStream(in); }
            finally { c.disconnect(); }
        } catch (Exception e) { return null; }
        if (b != null) cache.put(url, b);
        return b;
    }
}
