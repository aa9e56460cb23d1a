/*
 * Polls a REST backend for each account that has a stored session, fetching new notifications and
 * messages and posting a system notification for each unseen row. onStartJob runs poll on a new
 * thread and then chains the next run about 45 seconds later through AuraNotify.scheduleIn. poll
 * reads settings from AuraNotify's preferences, builds the account list, may re-register the push
 * token, and then calls pollAccount for each account. pollAccount keeps per-uid watermarks in
 * preferences and deduplicates rows by id through the "seen_notifs" and "seen_msgs" sets in
 * AuraNotify. The instance fields userCache and lastGetCode are shared by get, username and
 * pollAccount.
 */
package com.privelor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sondeo en segundo plano: recorre las cuentas con sesión guardada (uid +
 * access) y trae por cuenta los avisos y mensajes pendientes, usando la anon key
 * + el JWT del usuario. Solo notifica si la app no está visible.
 */
public class AuraPollJob extends JobService {

    /** Cuenta con sesión guardada (array push_sessions + la activa). */
    private static class Acct {
        /**
         * Entries from push_sessions with an empty uid or access are dropped; username may be
         * empty, and then pollAccount adds no prefix.
         */
        String uid, access, username;
        boolean active;
    }
    /**
     * Maps a uid to its username for the life of this service instance; only lookups that return a
     * row are stored, so failed lookups are retried on every call.
     */
    private final Map<String, String> userCache = new HashMap<String, String>();
    /**
     * Status of the most recent get call; every request overwrites it, username lookups included,
     * so it must be read straight after the request it belongs to.
     */
    private int lastGetCode = 0;

    /**
     * Returning true keeps the job open until jobFinished is called on the worker thread.
     * Throwables from poll are swallowed so rescheduling and jobFinished still run; false is
     * passed because the next run is chained by scheduleIn.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            try { poll(); } catch (Throwable ignored) { }
            // Encadenar el siguiente sondeo ~45s después.
            AuraNotify.scheduleIn(this, AuraNotify.POLL_DELAY_MS, true);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to retry the job when it is stopped.
        return false;
    }

    /** Todas las cuentas con sesión: las de push_sessions (hasta 5) + la activa.
     *  Deduplicadas por uid. */
    private List<Acct> accounts(SharedPreferences p) {
        List<Acct> out = new ArrayList<Acct>();
        Set<String> seen = new HashSet<String>();
        String activeUid = p.getString("uid", "");
        String activeAccess = p.getString("access", "");
        try {
            JSONArray arr = new JSONArray(p.getString("push_sessions", "[]"));
            // The cap counts only accepted entries, since skipped ones never reach out; the active
            // account added afterwards can make the list six long.
            for (int i = 0; i < arr.length() && out.size() < 5; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Acct a = new Acct();
                a.uid = o.optString("uid", "");
                a.access = o.optString("access", "");
                a.username = o.optString("username", "");
                a.active = a.uid.equals(activeUid);
                // The top-level access token replaces the one stored in the array for the active
                // uid.
                if (a.active && !activeAccess.isEmpty()) a.access = activeAccess; // el de la activa tiene prioridad
                if (a.uid.isEmpty() || a.access.isEmpty()) continue;
                if (seen.add(a.uid)) out.add(a);
            }
        } catch (Throwable ignored) { }
        // La activa siempre entra (por si push_sessions no la incluye).
        if (!activeUid.isEmpty() && !activeAccess.isEmpty() && seen.add(activeUid)) {
            Acct a = new Acct();
            a.uid = activeUid; a.access = activeAccess; a.username = ""; a.active = true;
            // seen.add fails when the active uid already came from push_sessions, so it is never
            // added twice; index 0 makes it the first account polled.
            out.add(0, a);
        }
        return out;
    }

    private void poll() throws Exception {
        SharedPreferences p = AuraNotify.prefs(this);
        if (!p.getBoolean("enabled", true)) return;          // notificaciones apagadas

        String base = p.getString("base", "");
        String key = p.getString("anon", "");
        if (base.isEmpty() || key.isEmpty()) return;         // aún no hay datos guardados

        List<Acct> accts = accounts(p);
        if (accts.isEmpty()) return;                         // todavía no hay sesión

        // ── Registro del token: se repite si pasaron más de 6 h o el último
        //    registro no respondió 2xx.
        long regAt = p.getLong("token_register_at", 0L);
        int regCode = p.getInt("token_register_code", 0);
        // Example: with no stored values, regAt is 0 and regCode is 0, so both conditions hold and
        // registration runs on the first poll.
        if (System.currentTimeMillis() - regAt > 6 * 60 * 60 * 1000L
                || regCode < 200 || regCode >= 300) {
            AuraPushRegister.register(this);
        }
        p.edit().putLong("last_poll_at", System.currentTimeMillis()).apply();

        // Becomes true only when some account's notification query returned 200; message query
        // failures do not affect it.
        boolean anyNotifOk = false;
        for (Acct a : accts) {
            // Failures are caught per account so one broken session does not stop the remaining
            // accounts.
            try { if (pollAccount(p, base, key, a)) anyNotifOk = true; } catch (Throwable ignored) { }
        }
        p.edit().putString("last_poll_result", anyNotifOk ? "ok" : "sin acceso (sesion vencida o sin red)").apply();
    }

    /** Sondea una cuenta. Devuelve true si la consulta de avisos respondió 200. */
    private boolean pollAccount(SharedPreferences p, String base, String key, Acct a) throws Exception {
        // The active account gets no prefix; other accounts with a username get one such as "para
        // @x: ".
        String tag = (a.active || a.username == null || a.username.isEmpty())
                ? "" : "para @" + a.username + ": ";
        final String notifKey = "last_notif_at_" + a.uid;
        String lastNotif = p.getString(notifKey, "");     // ISO del último aviso entregado, por cuenta
        boolean firstNotif = lastNotif.isEmpty();
        if (firstNotif) {
            SimpleDateFormat isoNow = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            isoNow.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The UTC timestamp is formatted with the XXX pattern, which writes a zero offset as
            // Z.
            lastNotif = isoNow.format(new Date(System.currentTimeMillis() - 86_400_000L)); // 1ª vez: últimas 24 h
        }
        // gte returns the row sitting exactly on the watermark again on the next poll; the
        // seen_notifs set keeps it from being posted twice. URLEncoder escapes the colons and any
        // plus sign in the timestamp.
        String nUrl = base + "/rest/v1/notifications?select=id,type,body,actor_id,created_at"
                + "&user_id=eq." + a.uid
                + "&created_at=gte." + URLEncoder.encode(lastNotif, "UTF-8")
                + "&order=created_at.asc&limit=20";
        String notifs = get(nUrl, key, a.access);
        boolean notifOk = notifs != null;
        // lastGetCode is read here, before the username lookups further down overwrite it.
        p.edit().putString("last_notif_poll_error", notifOk ? ""
                : ("codigo " + lastGetCode)).apply();
        if (notifs == null) notifs = "[]";   // fallo: sin filas
        JSONArray arrN = new JSONArray(notifs);
        int postedN = 0;
        String notifWm = lastNotif;
        for (int i = 0; i < arrN.length(); i++) {
            JSONObject n = arrN.getJSONObject(i);
            // Rows arrive in ascending order, so every row after the first one under 10 s old is
            // newer too; the watermark stops just before it.
            if (tooFresh(n.optString("created_at"))) break;          // vuelve en el próximo sondeo
            String nid = n.optString("id");
            // After five posts, already-seen rows still pass so the watermark moves past them, but
            // the first unseen row stops the loop and is left for the next poll.
            if (postedN >= 5 && !AuraNotify.isShown(this, "seen_notifs", nid)) break;
            boolean fresh = AuraNotify.markShown(this, "seen_notifs", nid);
            // Rows skipped below because the app is visible or the type is disallowed are still
            // marked shown and passed by the watermark, so they are never posted later.
            notifWm = n.optString("created_at");          // siempre avanzamos el watermark
            if (!fresh) continue;
            String line = tag + "@" + username(base, key, a.access, n.optString("actor_id")) + " " + textFor(n.optString("type"));
            String body = n.optString("body", "").trim();
            // The body is added only for comment and mention types and is cut to 80 characters.
            if (!body.isEmpty() && ("comment".equals(n.optString("type")) || n.optString("type").startsWith("mention")))
                line += ": " + (body.length() > 80 ? body.substring(0, 80) : body);
            if (AuraNotify.appVisible) continue;                     // con la app visible no se avisa
            if (a.active && !AuraNotify.typeAllowed(this, n.optString("type")))
                continue;                                            // preferencia desactivada (solo la activa)
            if (AuraNotify.show(this, "aura.", line, AuraNotify.notifId(nid)))
                postedN++;
        }
        // On the first run the 24-hour baseline is saved even when no rows came back, so the next
        // poll does not recompute it.
        if (!notifWm.equals(lastNotif) || firstNotif)
            p.edit().putString(notifKey, notifWm).apply();

        // ── MENSAJES NUEVOS de esta cuenta (la primera vuelta solo siembra). ──
        final String msgKey = "last_msg_at_" + a.uid;
        String lastMsg = p.getString(msgKey, "");
        // Respaldo: la llave global sin uid, solo para la cuenta activa.
        if (lastMsg.isEmpty() && a.active) lastMsg = p.getString("last_msg_at", "");
        // Seeding fetches the 20 newest messages from other senders, marks them shown without
        // posting, and saves the newest created_at (index 0, since the order is descending). When
        // nothing comes back, no watermark is saved and seeding runs again next poll.
        if (lastMsg.isEmpty()) {
            String seedUrl = base + "/rest/v1/messages?select=id,created_at"
                    + "&sender_id=neq." + a.uid + "&order=created_at.desc&limit=20";
            String existing = get(seedUrl, key, a.access);
            if (existing != null) {                           // sembrar; la falla reintenta luego
                JSONArray sArr = new JSONArray(existing);
                for (int i = 0; i < sArr.length(); i++)
                    AuraNotify.markShown(this, "seen_msgs", sArr.getJSONObject(i).optString("id"));
                if (sArr.length() > 0)
                    p.edit().putString(msgKey, sArr.getJSONObject(0).optString("created_at")).apply();
            }
            return notifOk;
        }
        String mUrl = base + "/rest/v1/messages?select=id,created_at,body,sender_id,image_url,audio_url,song_title"
                + "&sender_id=neq." + a.uid
                + "&created_at=gte." + URLEncoder.encode(lastMsg, "UTF-8")
                + "&order=created_at.asc&limit=20";
        String msgs = get(mUrl, key, a.access);
        // On failure the message watermark is left unchanged and the notification result is still
        // returned.
        if (msgs == null) return notifOk;
        JSONArray arr = new JSONArray(msgs);
        String msgWm = lastMsg;
        int posted = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.getJSONObject(i);
            String mid = m.optString("id");
            if (tooFresh(m.optString("created_at"))) break;          // vuelve en el próximo sondeo
            if (posted >= 5 && !AuraNotify.isShown(this, "seen_msgs", mid)) break;
            msgWm = m.optString("created_at");            // siempre avanzamos el watermark
            // markShown returns false for an id already recorded, so the row is skipped after the
            // watermark has already moved past it.
            if (!AuraNotify.markShown(this, "seen_msgs", mid)) continue;
            if (AuraNotify.appVisible) continue;                     // con la app visible no se avisa
            String who = username(base, key, a.access, m.optString("sender_id"));
            String text;
            String b = m.optString("body", "").trim();
            // Precedence runs trimmed body (cut to 100 characters), then audio, song, image, then
            // a generic text; for example, an empty body with both audio_url and image_url yields
            // the voice-note text.
            if (!b.isEmpty()) text = "@" + who + ": " + (b.length() > 100 ? b.substring(0, 100) : b);
            else if (!m.optString("audio_url").isEmpty()) text = "@" + who + " te envió una nota de voz";
            else if (!m.optString("song_title").isEmpty()) text = "@" + who + " te envió una canción";
            else if (!m.optString("image_url").isEmpty()) text = "@" + who + " te envió una foto";
            else text = "@" + who + " te envió un mensaje";
            // posted counts only the notifications that AuraNotify.show reports as shown, which
            // feeds the five-post cap above.
            if (AuraNotify.show(this, "aura.", tag + text, AuraNotify.notifId(mid)))
                posted++;
        }
        if (!msgWm.equals(lastMsg))
            p.edit().putString(msgKey, msgWm).apply();
        return notifOk;
    }

    /** true si la fecha ISO es de hace menos de 10 s. */
    private boolean tooFresh(String iso) {
        try {
            if (iso == null || iso.isEmpty()) return false;
            // Replacing Z with +00:00 lets the XXX pattern parse it, and a longer fraction such as
            // microseconds is cut to milliseconds. The pattern with milliseconds is tried first,
            // then the one without; an unparseable date counts as not fresh, so the row is processed.
            String d = iso.replace("Z", "+00:00").replaceFirst("(\\.\\d{3})\\d+", "$1");
            SimpleDateFormat z = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            Date dt;
            try { dt = z.parse(d); }
            catch (Exception e) { dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(d); }
            return dt != null && System.currentTimeMillis() - dt.getTime() < 10_000L;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns "aura" for an empty uid, a failed request or a missing profile row; each uncached
     * lookup issues a request that also overwrites lastGetCode.
     */
    private String username(String base, String key, String access, String uid) {
        String u = userCache.get(uid);
        if (u != null) return u;
        String name = "aura";
        try {
            if (uid == null || uid.isEmpty()) return name;
            String body = get(base + "/rest/v1/profiles?select=username&id=eq."
                    + URLEncoder.encode(uid, "UTF-8") + "&limit=1", key, access);
            if (body != null) {
                JSONArray a = new JSONArray(body);
                if (a.length() > 0) {
                    name = a.getJSONObject(0).optString("username", "aura");
                    userCache.put(uid, name);
                }
            }
        } catch (Throwable ignored) { }
        return name;
    }

    private String textFor(String type) {
        if ("like".equals(type)) return "le dio me gusta a tu publicación";
        if ("comment".equals(type)) return "comentó tu publicación";
        if ("follow".equals(type)) return "empezó a seguirte";
        if ("follow_request".equals(type)) return "quiere seguirte";
        if ("follow_accepted".equals(type)) return "aceptó tu solicitud de seguimiento";
        // Any type beginning with "mention" maps to the same tag text.
        if (type != null && type.startsWith("mention")) return "te etiquetó en aura";
        if ("share".equals(type)) return "compartió tu publicación";
        if ("birthday".equals(type)) return "está de cumpleaños hoy";
        if ("verification_approved".equals(type)) return "aprobó tu verificación: ya tienes el check azul";
        if ("verification_rejected".equals(type)) return "revisó tu petición de verificación y no fue aprobada esta vez";
        // Unknown or null types fall back to this generic text.
        return "tiene algo para ti";
    }

    /** GET con la anon key + JWT del usuario. null si la respuesta no es 200 o
     *  falla la conexión; el código queda en lastGetCode (-1 si hubo excepción). */
    private String get(String url, String key, String access) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("apikey", key);
            c.setRequestProperty("Authorization", "Bearer " + access);
            // Connect and read each time out after 10 seconds; a timeout lands in the catch and
            // sets the code to -1.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            lastGetCode = c.getResponseCode();
            // Only 200 is accepted, so any other 2xx status also yields null.
            if (lastGetCode != 200) return null;
            return read(c);
        } catch (Throwable t) {
            lastGetCode = -1;
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private String read(HttpURLConnection c) throws Exception {
        BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
