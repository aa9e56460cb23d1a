/*
 * Receives Firebase Cloud Messaging events. Each entry point catches Throwable, so failures inside
 * Firebase or Play Services stop there. A new token is stored in the shared AuraNotify preferences
 * and then passed to AuraPushRegister. An incoming message is reduced to a title and body and
 * recorded as seen under a per-type key. It is shown through AuraNotify only if alerts are
 * enabled, its id is new, the app is not visible and its type is allowed.
 */
package com.privelor.app;

import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging. Paranoico: si Google Play Services o Firebase
 * fallan en el teléfono, la app tiene que seguir viva igual.
 *
 * Guarda el token cuando cambia y, al llegar un mensaje, muestra el aviso
 * solo si no se mostró antes, la app no está visible y el tipo está permitido.
 */
public class AuraMessagingService extends FirebaseMessagingService {

  @Override
  public void onCreate() {
    // initializeApp is tried before super.onCreate. Each call has its own catch, so a failure in
    // the first still lets the second run.
    try { FirebaseApp.initializeApp(this); } catch (Throwable t) { /* sin gms */ }
    try { super.onCreate(); } catch (Throwable t) { /* sin firebase */ }
  }

  @Override
  public void handleIntent(Intent intent) {
    try { super.handleIntent(intent); } catch (Throwable t) { /* sin play services */ }
  }

  @Override
  public void onNewToken(String token) {
    try {
      // A null token is stored as an empty string rather than null before registration is
      // attempted.
      AuraNotify.prefs(this).edit().putString("fcm_token", token == null ? "" : token).apply();
      AuraPushRegister.register(this);
    } catch (Throwable t) { /* silencio */ }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    try {
      // "enabled" defaults to true, so alerts stay on until switched off. When they are off, the
      // message is dropped before last_fcm_at is written.
      if (!AuraNotify.prefs(this).getBoolean("enabled", true)) return;
      Map<String, String> d = message.getData();
      String title = d.get("title");
      String body = d.get("body");
      // Data payload fields win. The notification payload only fills a missing title or body, and
      // the fixed defaults below cover whatever is still null.
      if (message.getNotification() != null) {
        if (title == null) title = message.getNotification().getTitle();
        if (body == null) body = message.getNotification().getBody();
      }
      if (title == null) title = "aura.";
      if (body == null) body = "tienes un aviso nuevo";
      String notificationId = d.get("id");
      String type = d.get("type");
      // The timestamp is written before the dedup and visibility checks, so duplicate or
      // suppressed messages also update it.
      AuraNotify.prefs(this).edit().putLong("last_fcm_at", System.currentTimeMillis()).apply();
      // Si este id ya se mostró, no se repite.
      if (!AuraNotify.markShown(this, "message".equals(type) ? "seen_msgs" : "seen_notifs", notificationId)) return;
      // Con la app visible no hace falta una notificación del sistema.
      if (AuraNotify.appVisible) return;
      // Preferencias por tipo; los mensajes pasan siempre.
      if (!"message".equals(type) && !AuraNotify.typeAllowed(this, type)) return;
      // The same message id always maps to the same system id, so a repeat replaces the earlier
      // notification. A message without an id reuses 1001.
      AuraNotify.show(this, title, body, AuraNotify.notifId(notificationId));
    } catch (Throwable t) {
      // jamás tirar: la app tiene que seguir viva aunque el mensaje sea raro
    }
  }
}
