package com.privelor.app.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 同步 HTTP：GET、表单、multipart，带上服务端的会话 cookie。 */
public final class Http {
    private Http() {}

    public static class Result {
        public int code; public String body;
        public boolean ok() { return code >= 200 && code < 300; }
    }

    public static class PartFile {
        public final String field, filename, mime; public final File file;
        public PartFile(String field, File file, String filename, String mime) {
            this.field = field; this.file = file; this.filename = filename; this.mime = mime;
        }
    }

    public static Map<String, String> fields(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    /** null 项被跳过；返回的列表可以继续 add。 */
    public static List<PartFile> files(PartFile... p) {
        List<PartFile> l = new ArrayList<>();
        for (PartFile f : p) if (f != null) l.add(f);
        return l;
    }

    public static Result get(String url) throws Exception {
        return send(open(url, "GET"), null);
    }

    public static Result postForm(String url, Map<String, String> f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = open(url, "POST");
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return send(c, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Result postMultipart(String url, Map<String, String> f, List<PartFile> files) throws Exception {
        String b = "----b" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : f.entrySet())
            write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n");
        for (PartFile p : files) {
            write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + p.field + "\"; filename=\"" + p.filename
                    + "\"\r\nContent-Type: " + p.mime + "\r\n\r\n");
            try (InputStream in = new FileInputStream(p.file)) { copy(in, out); }
            write(out, "\r\n");
        }
        write(out, "--" + b + "--\r\n");
        HttpURLConnection c = open(url, "POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        return send(c, out.toByteArray());
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        String ck = Session.cookie();
        if (!ck.isEmpty()) c.setRequestProperty("Cookie", ck);
        return c;
    }

    private static Result send(HttpURLConnection c, byte[] body) throws Exception {
        try {
            if (body != null) { c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(body); } }
            Result r = new Result();
            r.code = c.getResponseCode();
            // 服务端新发的会话 cookie 取代旧的
            List<String> set = c.getHeaderFields().get("Set-Cookie");
            if (set != null && !set.isEmpty()) Session.setCookie(set.get(set.size() - 1).split(";", 2)[0]);
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) { copy(i, buf); }
            r.body = buf.toString("UTF-8");
            return r;
        } finally { c.disconnect(); }
    }

    private static void write(OutputStream o, String s) throws Exception { o.write(s.getBytes(StandardCharsets.UTF_8)); }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }
}
