/*
 * Gathers the notification helpers used by the messaging service: sound and per-type preferences,
 * a bounded record of ids already shown, channel setup, posting the system notification, and
 * scheduling the poll job. Persistent state lives in the private "aura_push" preferences file. The
 * volatile appVisible flag is the only in-memory state. show calls ensureChannel first, so the
 * channel matching the current sound setting exists before the notification is built. scheduleIn
 * cancels the job whenever alerts are disabled or the "access" preference is empty.
 */
package com.privelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Avisos del sistema para aura. (me gusta, comentarios, seguidores, mensajes)
 *
 * Canales con y sin sonido, preferencias por tipo, registro de ids ya
 * avisados (dedup) y agenda del job que revisa novedades.
 */
public class AuraNotify {
  /** Canal anterior: se borra al asegurar el actual. */
  static final String OLD_CHANNEL = "aura_avisos_v2";
  /** Con sonido. */
  static final String CHANNEL = "aura_notificaciones_v2";
  /** Mismos avisos, sin sonido: el teléfono solo vibra. */
  static final String CHANNEL_SILENT = "aura_notificaciones_silencio";
  /**
   * The one job id is used for scheduling, the pending check and cancel, so at most one poll is
   * queued.
   */
  static final int JOB_ID = 4201;
  /**
   * 45 seconds. Together with the 60-second deadline added in scheduleIn, the default run window
   * is 45 to 105 seconds after scheduling.
   */
  static final long POLL_DELAY_MS = 45 * 1000L;

  /** true mientras la app está en primer plano. */
  static volatile boolean appVisible = false;
  /**
   * Serializes the read-copy-write of the seen sets within this process, so two concurrent
   * markShown calls cannot drop each other's ids.
   */
  private static final Object SHOWN_LOCK = new Object();

  // --- preferencias por tipo ---

  /** true por defecto: avisos con sonido + vibración. */
  static boolean soundOn(Context ctx) {
    return prefs(ctx).getBoolean("notif_sound", true);
  }

  static String channelId(Context ctx) {
    // A channel's sound is fixed once the channel exists on Android 8+, so sound and silence use
    // two separate channel ids.
    return soundOn(ctx) ? CHANNEL : CHANNEL_SILENT;
  }

  static Uri soundUri(Context ctx) {
    // Points at the raw resource aura_pulso bundled in this app's own package.
    return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/aura_pulso");
  }

  static boolean typeAllowed(Context ctx, String type) {
    // Both a null type and any unrecognised type (the last return) are allowed.
    if (type == null) return true; // sin tipo: siempre
    SharedPreferences p = prefs(ctx);
    if ("like".equals(type)) return p.getBoolean("notif_likes", true);
    if ("comment".equals(type)) return p.getBoolean("notif_comments", true);
    // The three follow-related types share the one "notif_followers" switch.
    if ("follow".equals(type) || "follow_request".equals(type)
        || "follow_accepted".equals(type)) return p.getBoolean("notif_followers", true);
    return true;
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("aura_push", Context.MODE_PRIVATE);
  }

  static int notifId(String id) {
    if (id == null || id.isEmpty()) return 1001; // sin id: una sola, se escribe encima
    // Masking clears the sign bit, so negative hashes still yield 2000 to 101999, always above the
    // no-id value 1001. For example, "a" hashes to 97, giving 2097. Ids whose hashes match modulo
    // 100000 share a slot and replace each other.
    return 2000 + ((id.hashCode() & 0x7fffffff) % 100000);
  }

  /** true si el id no se había mostrado antes (y lo marca como mostrado). */
  static boolean markShown(Context ctx, String key, String id) {
    // A missing id is shown every time and never recorded.
    if (id == null || id.isEmpty()) return true; // sin id: mostrar sin registrar
    synchronized (SHOWN_LOCK) {
      SharedPreferences p = prefs(ctx);
      // Copies the stored set, because the set returned by getStringSet must not be modified in
      // place.
      Set<String> seen = new HashSet<>(p.getStringSet(key, new HashSet<String>()));
      if (seen.contains(id)) return false;
      seen.add(id);
      // historial acotado a los 300 ids más recientes
      String orderKey = key + "_order";
      // Insertion order is kept under "<key>_order" as a comma-joined list, oldest first, since a
      // string set has no order.
      List<String> order = new ArrayList<>();
      String prev = p.getString(orderKey, "");
      if (!prev.isEmpty()) order.addAll(Arrays.asList(prev.split(",")));
      // Removing before adding keeps each id at most once in the order list, at its newest
      // position.
      order.remove(id);
      order.add(id);
      while (order.size() > 300) seen.remove(order.remove(0));
      // apply writes asynchronously, but the lock is still held, so the next caller reads the
      // in-memory values just written.
      p.edit().putStringSet(key, seen).putString(orderKey, String.join(",", order)).apply();
      return true;
    }
  }

  /** true si el id ya se había mostrado — sin efectos secundarios. */
  static boolean isShown(Context ctx, String key, String id) {
    // A missing id counts as not shown, matching markShown, which always shows it.
    if (id == null || id.isEmpty()) return false;
    synchronized (SHOWN_LOCK) {
      Set<String> seen = prefs(ctx).getStringSet(key, new HashSet<String>());
      return seen.contains(id);
    }
  }

  /** Crea el canal vigente si falta y borra el anterior y el hermano (con/sin sonido). */
  static void ensureChannel(Context ctx) {
    try {
      // Below Android 8 there are no channels. Sound and vibration are set on the builder in show
      // instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      nm.deleteNotificationChannel(OLD_CHANNEL); // canal anterior
      String id = channelId(ctx);
      // Deleting the sibling leaves only one of the two channels. Toggling the sound setting then
      // recreates the channel with the new sound.
      nm.deleteNotificationChannel(CHANNEL.equals(id) ? CHANNEL_SILENT : CHANNEL); // canal hermano
      // An existing channel is left alone, so settings the user changed on it are kept.
      if (nm.getNotificationChannel(id) == null) {
        NotificationChannel ch = new NotificationChannel(id, "avisos de aura", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("me gusta, comentarios, seguidores, etiquetas y mensajes nuevos");
        ch.enableVibration(true);
        // The vibration pattern waits 0 ms, vibrates 180 ms, pauses 80 ms, then vibrates 180 ms
        // again.
        ch.setVibrationPattern(new long[]{0, 180, 80, 180});
        if (soundOn(ctx)) {
          ch.setSound(soundUri(ctx), new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        } else {
          // A null sound is set explicitly so the silent channel does not use the default
          // notification sound.
          ch.setSound(null, null);
        }
        nm.createNotificationChannel(ch);
      }
    } catch (Throwable t) { /* sin canal no hay aviso, pero no rompemos */ }
  }

  /**
   * Diagnóstico: importancia real del canal vigente.
   * -1 = no se pudo leer o no existe. 4 = con sonido+pop · 3 = con sonido, sin pop · 2 = silencioso, sin pop ·
   * 1 = mínima · 0 = apagadas. Pre-Oreo no hay canales: devuelve siempre 4.
   */
  static int channelImportance(Context ctx) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Below Android 8, 4 is a fixed answer and not a value read from the system.
        return NotificationManager.IMPORTANCE_HIGH;
      }
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return -1;
      NotificationChannel ch = nm.getNotificationChannel(channelId(ctx));
      // A missing channel reports -1, the same as an unreadable one.
      return ch != null ? ch.getImportance() : -1;
    } catch (Throwable t) {
      return -1;
    }
  }

  /** Muestra el aviso del sistema; al tocarlo abre ShelfActivity. */
  static boolean show(Context ctx, String title, String body, int id) {
    try {
      ensureChannel(ctx);
      Intent open = new Intent(ctx, ShelfActivity.class);
      open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Using the notification id as the request code gives each id its own PendingIntent.
      // FLAG_IMMUTABLE is required when targeting Android 12 and later.
      PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(ctx, channelId(ctx))
          : new Notification.Builder(ctx);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Pre-Oreo no hay canales: el sonido+vibración van por el Builder.
        if (soundOn(ctx)) nb.setSound(soundUri(ctx));
        nb.setVibrate(new long[]{0, 180, 80, 180});
      }
      // The icon is looked up by name at runtime. It returns 0 when absent, in which case the
      // system info icon is used.
      int iconRes = ctx.getResources().getIdentifier("ic_stat_aura", "drawable", ctx.getPackageName());
      if (iconRes == 0) iconRes = android.R.drawable.ic_dialog_info;
      // Sonido/vibración viven en el canal o en las banderas de arriba.
      Notification n = nb
          .setSmallIcon(iconRes)
          .setContentTitle(title == null ? "aura." : title)
          .setContentText(body == null ? "" : body)
          .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
          .setContentIntent(pi)
          .setAutoCancel(true)
          .setOnlyAlertOnce(true)
          .setPriority(Notification.PRIORITY_HIGH)
          .setCategory(Notification.CATEGORY_MESSAGE)
          .build();
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return false;
      // Posting with an id already on screen replaces that notification. setOnlyAlertOnce keeps
      // such an update from sounding again.
      nm.notify(id, n);
      return true;
    } catch (Throwable t) {
      // Any failure, including in ensureChannel or the builder, is reported as false instead of
      // being thrown.
      return false;
    }
  }

  /** Agenda el revisor con la demora por defecto, sin pisar uno pendiente. */
  static void schedule(Context ctx) {
    // force is false, so a poll already pending keeps its earlier deadline instead of being pushed
    // later.
    scheduleIn(ctx, POLL_DELAY_MS, false);
  }

  /** Agenda el JobService en `delayMs`; `force` reemplaza un poll todavía pendiente. */
  static void scheduleIn(Context ctx, long delayMs, boolean force) {
    try {
      JobScheduler sch = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (sch == null) return;
      SharedPreferences p = prefs(ctx);
      // Alerts are wanted only when "enabled" is true and "access" is non-empty.
      boolean wantAlerts = p.getBoolean("enabled", true) && p.getString("access", "").length() > 0;
      if (!wantAlerts) {
        sch.cancel(JOB_ID); // desactivadas/desconectado: ni un despertar más
        return;
      }
      // Without force, a pending job wins. With force, scheduling the same JOB_ID replaces it.
      if (!force && sch.getPendingJob(JOB_ID) != null) return; // ya hay uno en vuelo
      sch.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AuraPollJob.class))
          .setMinimumLatency(delayMs)
          .setOverrideDeadline(delayMs + 60_000L) // plazo máximo: un minuto después de la demora
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true) // sobrevive al reinicio del aparato
          .build());
    } catch (Throwable t) { /* sin scheduler no hay revisión */ }
  }
}
