/*
 * Bridges an Activity to the AndroidX Credential Manager for passkey registration and sign-in. It
 * takes WebAuthn options as JSON and returns either the response JSON or a short Spanish error
 * through Callback. create and get follow the same path. Each refuses below API 28 or with blank
 * options, then issues the async request with an executor that posts results to the main looper.
 * Failures, whether thrown or reported by the manager, end in onError with a fixed or translated
 * message.
 */
package com.privelor.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Puente mínimo con Android Credential Manager.
 */
public final class AuraPasskey {

  /** Resultado del puente, entregado en el hilo principal. */
  public interface Callback {
    /**
     * onSuccess is only called with non-null, non-empty JSON. Null or empty results go to onError
     * instead.
     */
    void onSuccess(String responseJson); // credencial de registro o acceso en JSON
    void onError(String message);        // mensaje amable en español
  }

  /**
   * The class holds only static methods and cannot be instantiated.
   */
  private AuraPasskey() {}

  /**
   * Each call builds a new main-thread Handler, so callbacks run on the UI thread whatever thread
   * the manager uses. If post throws, that result is silently lost.
   */
  private static Executor mainExecutor() {
    Handler h = new Handler(Looper.getMainLooper());
    return runnable -> {
      try { h.post(runnable); } catch (Throwable t) { /* loop caído */ }
    };
  }

  /**
   * This method reports the error itself, so callers only need to return when it yields false.
   */
  private static boolean supported(Callback callback) {
    // Las passkeys con Credential Manager piden API 28.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      callback.onError("las passkeys necesitan Android 9 o superior");
      return false;
    }
    return true;
  }

  public static void create(Activity activity, String optionsJson, Callback callback) {
    // A null activity or callback returns without any callback at all.
    if (activity == null || callback == null) return;
    try {
      if (!supported(callback)) return;
      // Blank or whitespace-only options fail here, before the Credential Manager is created.
      if (optionsJson == null || optionsJson.trim().isEmpty()) {
        callback.onError("faltan las opciones de registro");
        return;
      }
      CredentialManager manager = CredentialManager.create(activity);
      CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(optionsJson);
      // The cancellation signal is null, so a request cannot be cancelled from this class once
      // started.
      manager.createCredentialAsync(activity, request, null, mainExecutor(),
          new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
        @Override public void onResult(CreateCredentialResponse result) {
          try {
            // Any response type other than a public-key registration response is treated as a
            // failure.
            if (!(result instanceof CreatePublicKeyCredentialResponse)) {
              callback.onError("no se pudo crear la passkey");
              return;
            }
            String json = ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson();
            if (json == null || json.isEmpty()) {
              callback.onError("no se pudo crear la passkey");
              return;
            }
            callback.onSuccess(json);
          } catch (Throwable t) {
            callback.onError("no se pudo crear la passkey");
          }
        }
        @Override public void onError(CreateCredentialException e) {
          callback.onError(friendly(e, "no se pudo crear la passkey"));
        }
      });
    } catch (Throwable t) {
      // The nested try keeps a throwing callback from escaping create.
      try { callback.onError("no se pudo crear la passkey"); } catch (Throwable ignored) {}
    }
  }

  public static void get(Activity activity, String optionsJson, Callback callback) {
    if (activity == null || callback == null) return;
    try {
      if (!supported(callback)) return;
      if (optionsJson == null || optionsJson.trim().isEmpty()) {
        callback.onError("faltan las opciones de acceso");
        return;
      }
      CredentialManager manager = CredentialManager.create(activity);
      // The request carries only one public-key option, so only passkeys are requested.
      GetCredentialRequest request = new GetCredentialRequest(
          Collections.singletonList(new GetPublicKeyCredentialOption(optionsJson)));
      manager.getCredentialAsync(activity, request, null, mainExecutor(),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override public void onResult(GetCredentialResponse result) {
          try {
            String json = "";
            // A credential that is not a PublicKeyCredential leaves json empty and ends in the "no
            // se encontró" error.
            if (result != null && result.getCredential() instanceof PublicKeyCredential) {
              json = ((PublicKeyCredential) result.getCredential()).getAuthenticationResponseJson();
            }
            if (json == null || json.isEmpty()) {
              callback.onError("no se encontró una passkey");
              return;
            }
            callback.onSuccess(json);
          } catch (Throwable t) {
            callback.onError("no se encontró una passkey");
          }
        }
        @Override public void onError(GetCredentialException e) {
          // Manager errors go through friendly, with the sign-in fallback message.
          callback.onError(friendly(e, "no se pudo usar la passkey"));
        }
      });
    } catch (Throwable t) {
      try { callback.onError("no se pudo usar la passkey"); } catch (Throwable ignored) {}
    }
  }

  /** Traducción corta: cancelación, falta de credencial y falta de soporte tienen mensaje propio. */
  private static String friendly(Throwable error, String fallback) {
    try {
      // The class simple name is included because the message alone may not say what happened.
      String type = error == null ? "" : error.getClass().getSimpleName();
      String message = error == null || error.getMessage() == null ? "" : error.getMessage();
      // Lowercasing with Locale.US keeps matching independent of the device language. For example,
      // a class named GetCredentialCancellationException yields
      // "getcredentialcancellationexception …", which contains "cancel" and maps to "cancelado".
      String probe = (type + " " + message).toLowerCase(Locale.US);
      // Cancellation is checked first, so it wins over the other matches.
      if (probe.contains("cancel")) return "cancelado";
      if (probe.contains("nocredential") || probe.contains("no credential")
          || probe.contains("no credentials")) {
        return "no hay una passkey para esta cuenta en el teléfono";
      }
      if (probe.contains("notsupported") || probe.contains("not supported")) {
        return "este teléfono no soporta passkeys";
      }
    } catch (Throwable ignored) {}
    // The fallback is returned when nothing matches or when reading the error itself throws.
    return fallback;
  }
}
