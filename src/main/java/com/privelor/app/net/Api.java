/*
 * Wraps the server's HTTP endpoints as blocking static calls. Most request methods follow one
 * path: build a URL under BASE, send it through Http as a GET, a form POST or a multipart POST,
 * check the status with ensure, then read the JSON reply into model objects or the small holder
 * classes declared here. A failed status surfaces as ApiException, carrying the server's error
 * text and the HTTP status. A body that does not parse fails inside org.json instead. Many
 * endpoints serve several operations, chosen by an act form field, so one URL can appear in
 * several methods.
 */
package com.privelor.app.net;

import com.privelor.app.model.ChatMsg;
import com.privelor.app.model.Comment;
import com.privelor.app.model.Novel;
import com.privelor.app.model.SiteMsg;
import com.privelor.app.model.Title;
import com.privelor.app.model.User;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 服务端 API 封装。所有方法同步调用。 */
public final class Api {
    // 系统属性 app.server 可改指其它服务器（如本机的 stubs/server.py）
    private static final String SERVER = System.getProperty("app.server", "https://novel.example");
    /**
     * BASE ends with a slash, so each endpoint file name is appended directly. SERVER is read
     * once, when the class is initialised, so the app.server property must be set before Api is
     * first touched.
     */
    private static final String BASE = SERVER + "/api/";

    /**
     * code holds the HTTP status when ensure builds the exception. It stays 0 when only a message
     * is given, so callers can tell a status-based failure from other errors.
     */
    public static class ApiException extends Exception {
        public int code;
        public ApiException(String m) { super(m); this.code = 0; }
        public ApiException(String m, int code) { super(m); this.code = code; }
    }

    // ------- 工具 -------
    private static String err(JSONObject o) { return o.optString("error", "服务器错误"); }

    /**
     * Package-private so other classes in this package can reuse it. A non-ok result becomes an
     * ApiException with the default text "请求失败(code)". The text is replaced by the body's error
     * field only when the body looks like a JSON object and parses. A parse failure is swallowed,
     * so the default text still wins. Example: status 500 with an HTML page gives "请求失败(500)" and
     * code 500.
     */
    static void ensure(Http.Result r) throws ApiException {
        if (!r.ok()) {
            String msg = "请求失败(" + r.code + ")";
            try { if (r.body != null && r.body.trim().startsWith("{")) msg = err(new JSONObject(r.body)); } catch (Exception ignore) {}
            throw new ApiException(msg, r.code);
        }
    }

    /**
     * Checks the status before parsing, so an error reply never reaches the parser. A success body
     * that is not a JSON object throws from the JSONObject constructor, not as ApiException.
     */
    private static JSONObject json(Http.Result r) throws Exception {
        ensure(r);
        return new JSONObject(r.body);
    }

    /** 头像 URL 拼接（兼容绝对路径/相对路径） */
    public static String avatar(String rel) {
        // null, an empty string and the literal text "null" all give an empty string, so callers
        // can test for isEmpty instead of null.
        if (rel == null || rel.isEmpty() || "null".equals(rel)) return "";
        // Any value starting with http, which includes https, is treated as already absolute and
        // returned unchanged.
        if (rel.startsWith("http")) return rel;
        // Example: "api/uploads/a.jpg" becomes SERVER + "/api/uploads/a.jpg", while
        // "uploads/a.jpg" reaches the same URL through the last branch, which adds the api prefix
        // itself.
        if (rel.startsWith("api/")) return SERVER + "/" + rel;
        return SERVER + "/api/" + rel;
    }

    // ---------- 小说列表 / 阅读 ----------
    public static List<Novel> novels() throws Exception {
        // Unlike most endpoints here, this one answers with a bare JSON array rather than an
        // object wrapping a list field, so the body is parsed as a JSONArray.
        Http.Result r = Http.get(BASE + "novels.php");
        ensure(r);
        List<Novel> list = new ArrayList<>();
        JSONArray arr = new JSONArray(r.body);
        for (int i = 0; i < arr.length(); i++) list.add(Novel.from(arr.getJSONObject(i)));
        return list;
    }

    /**
     * Filled by read. ads is never null but may be empty, and the string fields default to empty
     * rather than null.
     */
    public static class ReadData {
        public String title, author, studio, adCover, content;
        public int chapters;
        public List<String> ads = new ArrayList<>();
    }

    /**
     * id goes into the query string as a plain number. title and author fall back to optString's
     * empty default when absent, while the other strings carry an explicit empty default.
     */
    public static ReadData read(int id) throws Exception {
        Http.Result r = Http.get(BASE + "read.php?id=" + id);
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        ReadData d = new ReadData();
        d.title = o.optString("title");
        d.author = o.optString("author");
        d.studio = o.optString("studio", "");
        d.adCover = o.optString("ad_cover", "");
        d.content = o.optString("content", "");
        d.chapters = o.optInt("chapters");
        // The literal text "null" is treated as no value, so a null studio or cover does not show
        // up as the word null.
        if ("null".equals(d.studio)) d.studio = "";
        if ("null".equals(d.adCover)) d.adCover = "";
        JSONArray ads = o.optJSONArray("ads");
        // Entries that are empty or the text "null" are skipped. A missing ads array leaves the
        // list empty.
        if (ads != null) for (int i = 0; i < ads.length(); i++) {
            String ad = ads.optString(i, "");
            if (!ad.isEmpty() && !"null".equals(ad)) d.ads.add(ad);
        }
        // When no ad entries survive, the single ad_cover is used instead. Example: ads empty and
        // ad_cover "c.jpg" gives ads ["c.jpg"]. If both are empty, ads stays empty.
        if (d.ads.isEmpty() && !d.adCover.isEmpty()) d.ads.add(d.adCover);
        return d;
    }

    // ---------- bot 验证 ----------
    public static String botQuestion() throws Exception {
        // Returns the question text, or an empty string when the q field is absent.
        return json(Http.get(BASE + "bot.php")).optString("q", "");
    }
    public static void botAnswer(String answer) throws Exception {
        // Success is only the absence of an exception. A rejected answer shows up as an
        // ApiException from ensure.
        ensure(Http.postForm(BASE + "bot.php", Http.fields("answer", answer)));
    }

    // ---------- 注册 ----------
    public static void sendCode(String email) throws Exception {
        ensure(Http.postForm(BASE + "sendcode.php", Http.fields("email", email)));
    }
    /**
     * Both password fields are sent as given, with no client-side comparison. The server's reply
     * is read as the new user through User.basic.
     */
    public static User register(String email, String code, String username, String password, String password2) throws Exception {
        Http.Result r = Http.postForm(BASE + "register.php",
                Http.fields("email", email, "code", code, "username", username, "password", password, "password2", password2));
        return User.basic(json(r));
    }

    // ---------- 用户 ----------
    public static User ulogin(String account, String password) throws Exception {
        // account is passed through untouched, with no check on which kind of identifier it is.
        // Bad credentials come back as an ApiException carrying the server's error text.
        return User.basic(json(Http.postForm(BASE + "ulogin.php",
                Http.fields("account", account, "password", password))));
    }
    public static void ulogout() {
        // A failed or unreachable logout request is ignored, so the local cookie is always cleared
        // through Session afterwards.
        try { Http.postForm(BASE + "ulogout.php", Http.fields()); } catch (Exception ignore) {}
        Session.clearCookie();
    }
    public static User ume() throws Exception {
        JSONObject o = json(Http.get(BASE + "ume.php"));
        // Returns null, not an exception, when logged_in is false or missing, or when the user
        // object is absent. Only HTTP failures throw.
        if (!o.optBoolean("logged_in", false)) return null;
        JSONObject u = o.optJSONObject("user");
        return u == null ? null : User.basic(u);
    }
    public static User ucenter() throws Exception {
        // Reads the full profile through User.profile. The same endpoint takes POSTs whose act
        // field chooses between username, password and avatar changes.
        return User.profile(json(Http.get(BASE + "ucenter.php")));
    }
    public static void changeUsername(String username) throws Exception {
        ensure(Http.postForm(BASE + "ucenter.php", Http.fields("act", "username", "username", username)));
    }
    /**
     * oldPw, newPw and newPw2 go out as old_password, password and password2. Any checks on them
     * happen on the server.
     */
    public static void changePassword(String oldPw, String newPw, String newPw2) throws Exception {
        ensure(Http.postForm(BASE + "ucenter.php",
                Http.fields("act", "password", "old_password", oldPw, "password", newPw, "password2", newPw2)));
    }
    /**
     * The part is always labelled image/jpeg, whatever the file holds. Returns the new avatar path
     * from the reply, or an empty string. That path can be turned into a full URL with avatar.
     */
    public static String uploadAvatar(File img) throws Exception {
        Map<String, String> f = Http.fields("act", "avatar");
        List<Http.PartFile> pf = Http.files(new Http.PartFile("avatar", img, img.getName(), "image/jpeg"));
        return json(Http.postMultipart(BASE + "ucenter.php", f, pf)).optString("avatar", "");
    }

    // ---------- 收藏 ----------
    public static boolean favStatus(int novelId) throws Exception {
        // Reads the faved flag, which defaults to false when the field is missing.
        return json(Http.get(BASE + "fav.php?novel_id=" + novelId)).optBoolean("faved", false);
    }
    public static boolean favToggle(int novelId) throws Exception {
        // Returns the state after the toggle, as reported by the server, so calling it twice
        // should restore the original state.
        return json(Http.postForm(BASE + "fav.php",
                Http.fields("act", "toggle", "novel_id", String.valueOf(novelId)))).optBoolean("faved", false);
    }

    // ---------- 评论 ----------
    public static class CommentsData {
        /**
         * avg and count default to 0 when the reply lacks them. list is never null.
         */
        public double avg; public int count; public List<Comment> list = new ArrayList<>();
    }
    /**
     * Entries in list are read with getJSONObject, so a non-object element throws instead of being
     * skipped.
     */
    public static CommentsData comments(int novelId) throws Exception {
        JSONObject o = json(Http.get(BASE + "comments.php?novel_id=" + novelId));
        CommentsData d = new CommentsData();
        d.avg = o.optDouble("avg", 0);
        d.count = o.optInt("count", 0);
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) d.list.add(Comment.from(arr.getJSONObject(i)));
        return d;
    }
    /**
     * rating goes out unchecked as a decimal string, so any range rule belongs to the server.
     */
    public static void postComment(int novelId, int rating, String content) throws Exception {
        ensure(Http.postForm(BASE + "comments.php", Http.fields(
                "novel_id", String.valueOf(novelId), "rating", String.valueOf(rating), "content", content)));
    }

    // ---------- 创作者申请 ----------
    public static class CreatorApp { public int id; public String reason = "", status = "", created = "", reviewed = ""; }
    /**
     * app stays null when the user has no application.
     */
    public static class CreatorStatus { public boolean isCreator; public CreatorApp app; }

    public static CreatorStatus creatorStatus() throws Exception {
        JSONObject o = json(Http.get(BASE + "creator_apply.php"));
        CreatorStatus s = new CreatorStatus();
        s.isCreator = o.optBoolean("is_creator", false);
        JSONObject a = o.optJSONObject("app");
        // isNull is true both for a missing id and for a JSON null id, so an app object without a
        // real id counts as no application.
        if (a != null && !a.isNull("id")) {
            s.app = new CreatorApp();
            s.app.id = a.optInt("id");
            s.app.reason = a.optString("reason", "");
            s.app.status = a.optString("status", "");
            s.app.created = a.optString("created", "");
            s.app.reviewed = a.optString("reviewed", "");
        }
        return s;
    }
    public static void applyCreator(String reason) throws Exception {
        ensure(Http.postForm(BASE + "creator_apply.php", Http.fields("reason", reason)));
    }

    // ---------- 我的作品 ----------
    public static List<Novel> myWorks() throws Exception {
        // The works come wrapped in a list field, unlike the bare array from novels. A missing
        // list gives an empty result.
        JSONObject o = json(Http.get(BASE + "my_works.php"));
        List<Novel> list = new ArrayList<>();
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) list.add(Novel.from(arr.getJSONObject(i)));
        return list;
    }
    /**
     * txt and cover are required here, since their names are read directly. A null studio is sent
     * as an empty string. Returns the raw JSON reply for the caller to inspect.
     */
    public static JSONObject uploadWork(String title, String author, String studio,
                                        java.io.File txt, java.io.File cover,
                                        List<java.io.File> ads) throws Exception {
        Map<String, String> f = Http.fields("title", title, "author", author,
                "studio", studio == null ? "" : studio);
        List<Http.PartFile> pf = Http.files(
                new Http.PartFile("txt", txt, txt.getName(), "text/plain"),
                new Http.PartFile("cover", cover, cover.getName(), "image/jpeg"));
        // Every ad image goes under the same field name, ad_cover[], so several files can share
        // one field.
        if (ads != null) for (java.io.File a : ads) pf.add(new Http.PartFile("ad_cover[]", a, a.getName(), "image/jpeg"));
        return json(Http.postMultipart(BASE + "my_works.php", f, pf));
    }
    public static void deleteMyWork(int novelId) throws Exception {
        // The act value delete_my separates this from the other operations on the same endpoint.
        ensure(Http.postForm(BASE + "my_works.php",
                Http.fields("act", "delete_my", "novel_id", String.valueOf(novelId))));
    }

    // ---------- 站内消息 ----------
    public static List<SiteMsg> messages() throws Exception {
        // Messages are read from the list field. A missing list gives an empty list.
        JSONObject o = json(Http.get(BASE + "messages.php"));
        List<SiteMsg> list = new ArrayList<>();
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) list.add(SiteMsg.from(arr.getJSONObject(i)));
        return list;
    }
    public static void markRead(int id) throws Exception {
        // Sends only an id, with no act field. The other message operations add one.
        ensure(Http.postForm(BASE + "messages.php", Http.fields("id", String.valueOf(id))));
    }

    public static void readAllMessages() throws Exception {
        ensure(Http.postForm(BASE + "messages.php", Http.fields("act", "read_all")));
    }
    public static void deleteMessage(int id) throws Exception {
        ensure(Http.postForm(BASE + "messages.php", Http.fields("act", "delete", "id", String.valueOf(id))));
    }
    public static int deleteReadMessages() throws Exception {
        // Returns how many read messages the server reports as deleted, or 0 when the count is
        // absent.
        return json(Http.postForm(BASE + "messages.php", Http.fields("act", "delete_read"))).optInt("deleted", 0);
    }

    // ---------- 聊天 ----------
    public static List<ChatMsg> talkPoll(long lastId) throws Exception {
        // lastId is sent as last_id. The reply's messages array may be absent, which gives an
        // empty list.
        JSONObject o = json(Http.get(BASE + "talk.php?last_id=" + lastId));
        List<ChatMsg> list = new ArrayList<>();
        JSONArray arr = o.optJSONArray("messages");
        if (arr != null) for (int i = 0; i < arr.length(); i++) list.add(ChatMsg.from(arr.getJSONObject(i)));
        return list;
    }
    public static ChatMsg talkSend(String content) throws Exception {
        // Returns null when the reply has no message object, even though the request itself
        // succeeded.
        JSONObject o = json(Http.postForm(BASE + "talk.php", Http.fields("content", content)));
        JSONObject m = o.optJSONObject("message");
        return m == null ? null : ChatMsg.from(m);
    }

    // ---------- 管理员 ----------
    public static class AdminState { public boolean admin; public User user; }

    /**
     * admin defaults to false. user is set only when the reply contains a user object.
     */
    public static AdminState adminCheck() throws Exception {
        JSONObject o = json(Http.get(BASE + "admin_check.php"));
        AdminState s = new AdminState();
        s.admin = o.optBoolean("admin", false);
        JSONObject u = o.optJSONObject("user");
        if (u != null) s.user = User.basic(u);
        return s;
    }
    public static void adminLogin(String password) throws Exception {
        // Uses login.php with only a password, a separate endpoint from the user login in ulogin.
        ensure(Http.postForm(BASE + "login.php", Http.fields("password", password)));
    }
    public static boolean adminLoggedIn() {
        // Never throws. A network error, a non-ok status, a body that does not parse or a missing
        // flag all give false.
        try {
            Http.Result r = Http.get(BASE + "me.php");
            return r.ok() && new JSONObject(r.body).optBoolean("logged_in", false);
        } catch (Exception e) { return false; }
    }
    public static void adminLogout() {
        // A plain GET whose errors are ignored. Unlike ulogout, it does not clear the Session
        // cookie.
        try { Http.get(BASE + "logout.php"); } catch (Exception ignore) {}
    }
    public static void upload(String title, String author, String studio,
                              File txt, File cover, List<File> ads) throws Exception {
        // studio is passed as given, with no empty-string substitute, unlike uploadWork and
        // update.
        Map<String, String> f = Http.fields("title", title, "author", author, "studio", studio);
        List<Http.PartFile> pf = Http.files(
                new Http.PartFile("txt", txt, txt.getName(), "text/plain"),
                new Http.PartFile("cover", cover, cover.getName(), "image/jpeg"));
        if (ads != null) for (File a : ads) pf.add(new Http.PartFile("ad_cover[]", a, a.getName(), "image/jpeg"));
        ensure(Http.postMultipart(BASE + "upload.php", f, pf));
    }
    /**
     * txt and cover are optional here. A null file puts null into that slot of Http.files instead
     * of a PartFile.
     */
    public static void update(int id, String title, String author, String studio, boolean removeAd,
                              File txt, File cover, List<File> ads) throws Exception {
        Map<String, String> f = Http.fields("id", String.valueOf(id), "title", title, "author", author,
                "studio", studio == null ? "" : studio, "remove_ad", removeAd ? "1" : "0");
        List<Http.PartFile> pf = Http.files(
                txt == null ? null : new Http.PartFile("txt", txt, txt.getName(), "text/plain"),
                cover == null ? null : new Http.PartFile("cover", cover, cover.getName(), "image/jpeg"));
        if (ads != null) for (File a : ads) pf.add(new Http.PartFile("ad_cover[]", a, a.getName(), "image/jpeg"));
        ensure(Http.postMultipart(BASE + "update.php", f, pf));
    }
    public static String delete(int id) throws Exception {
        // Returns a readable summary instead of the raw reply.
        Http.Result r = Http.postForm(BASE + "delete.php", Http.fields("id", String.valueOf(id)));
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        JSONArray del = o.optJSONArray("deleted_files"), miss = o.optJSONArray("missing_files");
        StringBuilder sb = new StringBuilder("已删除");
        // The deleted count is appended whenever deleted_files is present, even when it is 0.
        if (del != null) sb.append(" ").append(del.length()).append(" 个文件");
        // The missing-file note appears only for a non-empty list. Example: 3 deleted and 1
        // missing gives "已删除 3 个文件，1 个不存在（已清理记录）". With neither array present, the result is just
        // "已删除".
        if (miss != null && miss.length() > 0) sb.append("，").append(miss.length()).append(" 个不存在（已清理记录）");
        return sb.toString();
    }

    public static List<Novel> reviewList() throws Exception {
        // Shares my_works.php with the creator calls. The review_list query flag selects the
        // review queue.
        Http.Result r = Http.get(BASE + "my_works.php?review_list=1");
        ensure(r);
        JSONArray arr = new JSONObject(r.body).optJSONArray("list");
        List<Novel> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            // Elements that are not JSON objects are skipped, unlike myWorks, where they would
            // throw.
            JSONObject it = arr.optJSONObject(i); if (it != null) out.add(Novel.from(it));
        }
        return out;
    }

    /**
     * decision is sent as given. A null note becomes an empty string.
     */
    public static void reviewWork(int novelId, String decision, String note) throws Exception {
        ensure(Http.postForm(BASE + "my_works.php", Http.fields(
                "act", "review", "novel_id", String.valueOf(novelId),
                "decision", decision, "note", note == null ? "" : note)));
    }

    /**
     * null is encoded as an empty string. Any encoding failure also gives an empty string, so
     * query building never throws here. Example: "a b" becomes "a+b".
     */
    private static String urlEnc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    // ---------- 管理员：用户 ----------
    public static class AdminUser {
        public int id; public String code = "", username = "", email = "", created = "";
        public List<Title> titles = new ArrayList<>();
        public String avatar = ""; public int favCount; public boolean isCreator;
    }
    public static class UsersData { public List<AdminUser> list = new ArrayList<>(); public int total, pages; }

    /**
     * Only q is URL-encoded. p goes in as a plain number.
     */
    public static UsersData adminUsers(String q, int p) throws Exception {
        Http.Result r = Http.get(BASE + "admin_users.php?q=" + urlEnc(q) + "&p=" + p);
        ensure(r); JSONObject o = new JSONObject(r.body);
        UsersData d = new UsersData();
        // pages is raised to at least 1. Example: a reply with pages 0, or with no pages field,
        // gives 1, so page counters never show zero pages.
        d.total = o.optInt("total"); d.pages = Math.max(1, o.optInt("pages", 1));
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            AdminUser u = new AdminUser();
            u.id = it.optInt("id"); u.code = it.optString("code"); u.username = it.optString("username");
            u.email = it.optString("email"); u.created = it.optString("created");
            u.avatar = it.optString("avatar"); u.favCount = it.optInt("fav_count");
            u.isCreator = it.optBoolean("is_creator");
            // Titles are nested per user. Elements that are not objects are skipped.
            JSONArray ts = it.optJSONArray("titles");
            if (ts != null) for (int j = 0; j < ts.length(); j++) {
                JSONObject t = ts.optJSONObject(j); if (t != null) u.titles.add(Title.from(t));
            }
            d.list.add(u);
        }
        return d;
    }

    /**
     * Both password copies are sent for the server to compare.
     */
    public static void adminResetPass(int uid, String pw, String pw2) throws Exception {
        ensure(Http.postForm(BASE + "admin_users.php",
                Http.fields("act", "pass", "uid", String.valueOf(uid), "password", pw, "password2", pw2)));
    }
    /**
     * Multipart upload on the same endpoint as the reset and delete calls. The act and uid fields
     * pick the user.
     */
    public static void adminSetAvatar(int uid, java.io.File image) throws Exception {
        ensure(Http.postMultipart(BASE + "admin_users.php",
                Http.fields("act", "avatar", "uid", String.valueOf(uid)),
                Http.files(new Http.PartFile("avatar", image, image.getName(), "image/jpeg"))));
    }
    /**
     * Sends the caller's confirmation password along with the target uid. A wrong password is
     * reported as an ApiException.
     */
    public static void adminDeleteUser(int uid, String confirmPassword) throws Exception {
        ensure(Http.postForm(BASE + "admin_users.php", Http.fields(
                "act", "delete", "uid", String.valueOf(uid), "confirm_password", confirmPassword)));
    }

    // ---------- 管理员：封禁 ----------
    public static class Ban {
        /**
         * One ban record as listed by ban.php. The strings default to empty.
         */
        public int userId; public String code = "", username = "", email = "";
        public String banType = "", reason = "", expiresAt = "", created = "";
        public boolean active;
    }
    public static List<Ban> banList() throws Exception {
        Http.Result r = Http.get(BASE + "ban.php");
        ensure(r);
        JSONArray arr = new JSONObject(r.body).optJSONArray("list");
        List<Ban> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            Ban b = new Ban();
            b.userId = it.optInt("user_id"); b.code = it.optString("code"); b.username = it.optString("username");
            b.email = it.optString("email"); b.banType = it.optString("ban_type"); b.reason = it.optString("reason");
            b.expiresAt = it.optString("expires_at"); b.created = it.optString("created");
            // active defaults to true when the field is missing, while every other field falls
            // back to empty or 0.
            b.active = it.optBoolean("active", true);
            out.add(b);
        }
        return out;
    }
    /**
     * banType and duration are free strings whose accepted values the server decides. A null
     * reason becomes an empty string.
     */
    public static void ban(int uid, String banType, String duration, String reason) throws Exception {
        ensure(Http.postForm(BASE + "ban.php", Http.fields(
                "act", "ban", "uid", String.valueOf(uid), "ban_type", banType, "duration", duration,
                "reason", reason == null ? "" : reason)));
    }
    public static void unban(int uid) throws Exception {
        ensure(Http.postForm(BASE + "ban.php", Http.fields("act", "unban", "uid", String.valueOf(uid))));
    }

    // ---------- 管理员：创作者申请 ----------
    public static class CreatorAppRow {
        public int id, userId; public String code = "", username = "", email = "";
        public String reason = "", status = "", created = "", reviewed = "";
    }
    public static List<CreatorAppRow> creatorApps(String status) throws Exception {
        // status is URL-encoded, and null becomes an empty status value through urlEnc.
        Http.Result r = Http.get(BASE + "creator_apply.php?list=1&status=" + urlEnc(status));
        ensure(r);
        JSONArray arr = new JSONObject(r.body).optJSONArray("list");
        List<CreatorAppRow> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            CreatorAppRow a = new CreatorAppRow();
            a.id = it.optInt("id"); a.userId = it.optInt("user_id"); a.code = it.optString("code");
            a.username = it.optString("username"); a.email = it.optString("email");
            a.reason = it.optString("reason"); a.status = it.optString("status");
            a.created = it.optString("created"); a.reviewed = it.optString("reviewed");
            out.add(a);
        }
        return out;
    }
    public static void reviewCreator(int appId, boolean approve, String note) throws Exception {
        // approve picks the act value approve or reject. A null note becomes an empty string.
        ensure(Http.postForm(BASE + "creator_apply.php", Http.fields(
                "act", approve ? "approve" : "reject", "app_id", String.valueOf(appId),
                "note", note == null ? "" : note)));
    }
    public static void revokeCreator(int uid) throws Exception {
        // Works by user id, not by application id like reviewCreator.
        ensure(Http.postForm(BASE + "creator_apply.php", Http.fields("act", "revoke_creator", "uid", String.valueOf(uid))));
    }

    // ---------- 管理员：聊天 ----------
    public static class AdminChatData { public List<ChatMsg> list = new ArrayList<>(); public int total, pages; }
    /**
     * The argument order is page first, then query, the reverse of adminUsers. The admin=1 flag
     * switches talk.php from polling to the paged admin listing.
     */
    public static AdminChatData adminChat(int p, String q) throws Exception {
        Http.Result r = Http.get(BASE + "talk.php?admin=1&p=" + p + "&q=" + urlEnc(q));
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        AdminChatData d = new AdminChatData();
        // Same rule as the other paged lists: pages is never below 1.
        d.total = o.optInt("total"); d.pages = Math.max(1, o.optInt("pages", 1));
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            d.list.add(ChatMsg.from(it));
        }
        return d;
    }
    /**
     * Chat ids are long, matching the lastId type used by talkPoll.
     */
    public static void chatDelete(long id) throws Exception {
        ensure(Http.postForm(BASE + "talk.php", Http.fields("act", "delete", "id", String.valueOf(id))));
    }
    public static void chatEdit(long id, String content) throws Exception {
        // Edits go to the same talk.php as sending and polling. The act and id fields tell them
        // apart.
        ensure(Http.postForm(BASE + "talk.php", Http.fields("act", "edit", "id", String.valueOf(id), "content", content)));
    }

    // ---------- 超级管理员 ----------
    public static void superChangePass(String pw, String pw2) throws Exception {
        // Only the new password and its copy are sent, with no old password.
        ensure(Http.postForm(BASE + "super_admin.php",
                Http.fields("act", "changepass", "password", pw, "password2", pw2)));
    }

    /**
     * One title grant, pairing title_id with the user it belongs to.
     */
    public static class TitleRow {
        public int titleId, userId; public String code = "", username = "", title = "", color = "", created = "";
    }
    public static List<TitleRow> superTitles() throws Exception {
        // A plain GET with no parameters returns the title list. POSTs to the same URL carry an
        // act field.
        Http.Result r = Http.get(BASE + "super_admin.php");
        ensure(r);
        JSONArray arr = new JSONObject(r.body).optJSONArray("list");
        List<TitleRow> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            TitleRow t = new TitleRow();
            t.titleId = it.optInt("title_id"); t.userId = it.optInt("user_id");
            t.code = it.optString("code"); t.username = it.optString("username");
            t.title = it.optString("title"); t.color = it.optString("color");
            t.created = it.optString("created");
            out.add(t);
        }
        return out;
    }
    public static void superAddTitle(int uid, String title, String color) throws Exception {
        // color is sent as an unchecked string.
        ensure(Http.postForm(BASE + "super_admin.php", Http.fields(
                "act", "add_title", "uid", String.valueOf(uid), "title", title, "color", color)));
    }
    public static void superRemoveTitle(int titleId) throws Exception {
        ensure(Http.postForm(BASE + "super_admin.php",
                Http.fields("act", "remove_title", "title_id", String.valueOf(titleId))));
    }
    /**
     * Removes every title of one user by uid, while superRemoveTitle targets a single title_id.
     */
    public static void superRemoveAllTitles(int uid) throws Exception {
        ensure(Http.postForm(BASE + "super_admin.php",
                Http.fields("act", "remove_all_titles", "uid", String.valueOf(uid))));
    }

    // ---------- 邮件群发 ----------
    public static class MailRow {
        public int id, sentCount, failCount; public String subject = "", preview = "", sent = "";
    }
    public static class MailData {
        public List<MailRow> list = new ArrayList<>(); public int total, pages;
    }
    /**
     * p is sent without encoding. pages is kept at 1 or more.
     */
    public static MailData mailList(int p) throws Exception {
        Http.Result r = Http.get(BASE + "admin_mail.php?p=" + p);
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        MailData d = new MailData();
        d.total = o.optInt("total"); d.pages = Math.max(1, o.optInt("pages", 1));
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            MailRow m = new MailRow();
            m.id = it.optInt("id"); m.subject = it.optString("subject"); m.preview = it.optString("preview");
            // sentCount and failCount default to 0 when absent.
            m.sentCount = it.optInt("sent_count"); m.failCount = it.optInt("fail_count"); m.sent = it.optString("sent");
            d.list.add(m);
        }
        return d;
    }
    /**
     * A null textBody is sent as an empty string. htmlBody and subject go as given.
     */
    public static String mailSend(String subject, String htmlBody, String textBody) throws Exception {
        Http.Result r = Http.postForm(BASE + "admin_mail.php", Http.fields(
                "act", "send", "subject", subject, "html_body", htmlBody,
                "text_body", textBody == null ? "" : textBody));
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        // Example: sent_count 10 and fail_count 2 give "成功 10 封，失败 2 封". With fail_count 0 or
        // absent, only "成功 10 封" is returned.
        return "成功 " + o.optInt("sent_count") + " 封" + (o.optInt("fail_count") > 0 ? "，失败 " + o.optInt("fail_count") + " 封" : "");
    }
    public static void mailDelete(int id) throws Exception {
        ensure(Http.postForm(BASE + "admin_mail.php", Http.fields("act", "delete", "id", String.valueOf(id))));
    }

    // ---------- 站内消息群发 ----------
    public static class MsgBcRow {
        public int id, sentCount; public String title = "", preview = "", contentType = "", targetType = "", targetName = "", sent = "";
    }
    public static class MsgBcData {
        public List<MsgBcRow> list = new ArrayList<>(); public int total, pages;
    }
    /**
     * Same paging shape as mailList, with pages clamped to at least 1.
     */
    public static MsgBcData msgBcList(int p) throws Exception {
        Http.Result r = Http.get(BASE + "admin_msg.php?p=" + p);
        ensure(r);
        JSONObject o = new JSONObject(r.body);
        MsgBcData d = new MsgBcData();
        d.total = o.optInt("total"); d.pages = Math.max(1, o.optInt("pages", 1));
        JSONArray arr = o.optJSONArray("list");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i); if (it == null) continue;
            MsgBcRow m = new MsgBcRow();
            m.id = it.optInt("id"); m.title = it.optString("title"); m.preview = it.optString("preview");
            m.contentType = it.optString("content_type"); m.targetType = it.optString("target_type");
            // targetName comes back from the server along with targetType.
            m.targetName = it.optString("target_name"); m.sentCount = it.optInt("sent_count");
            m.sent = it.optString("sent");
            d.list.add(m);
        }
        return d;
    }
    /**
     * target_uid is always sent, even for target types that may not need a single user. Returns
     * the server's sent_count, or 0 when it is absent.
     */
    public static int msgBcSend(String title, String content, String contentType, String targetType, int targetUid) throws Exception {
        Http.Result r = Http.postForm(BASE + "admin_msg.php", Http.fields(
                "act", "send", "title", title, "content", content,
                "content_type", contentType, "target_type", targetType,
                "target_uid", String.valueOf(targetUid)));
        ensure(r);
        return new JSONObject(r.body).optInt("sent_count");
    }
    public static void msgBcDelete(int id) throws Exception {
        // Deletes one broadcast record by its id.
        ensure(Http.postForm(BASE + "admin_msg.php", Http.fields("act", "delete", "id", String.valueOf(id))));
    }
}
