/*
 * Registers or removes this device's push token with a REST backend, using credentials stored in
 * AuraNotify.prefs. The requests run on one shared background thread, so they execute one at a
 * time in the order submitted. Registration tries an RPC first and falls back to upserting a row
 * keyed by token. The last response code and its time are saved to prefs, and every error is
 * swallowed.
 */
package com.privelor.app;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Registro del token FCM Android en push_tokens. */
public class AuraPushRegister {
    private static final ExecutorService PUSH_EXEC = Executors.newSingleThreadExecutor();

    static void register(Context c){
        try{
            android.content.SharedPreferences p=AuraNotify.prefs(c);
            final String base=p.getString("base",""), anon=p.getString("anon",""), access=p.getString("access",""),
                    uid=p.getString("uid",""), token=p.getString("fcm_token","");
            // anon is not checked, so an empty value is sent as an empty apikey header.
            if(base.isEmpty()||access.isEmpty()||uid.isEmpty()||token.isEmpty()) return;
            PUSH_EXEC.execute(()->{
                try{
                    // Camino preferido: RPC registrar_push_token.
                    JSONObject rpc=new JSONObject(); rpc.put("p_token", token);
                    HttpURLConnection r=open(base+"/rest/v1/rpc/registrar_push_token","POST",anon,access); write(r,rpc.toString());
                    // Stored even for a failed reply; if the fallback reaches its response, its
                    // code overwrites this one.
                    int rc=r.getResponseCode(); r.disconnect(); AuraNotify.prefs(c).edit().putInt("token_register_code",rc).putLong("token_register_at",System.currentTimeMillis()).apply();
                    // Any 2xx reply counts as success and skips the fallback insert.
                    if(rc>=200&&rc<300) return;
                    // Si la RPC falla, inserción directa en push_tokens.
                    JSONObject row=new JSONObject(); row.put("user_id",uid); row.put("token",token); row.put("platform","android");
                    // on_conflict=token with merge-duplicates turns the insert into an update when
                    // the token already exists.
                    HttpURLConnection h=open(base+"/rest/v1/push_tokens?on_conflict=token","POST",anon,access);
                    h.setRequestProperty("Prefer","resolution=merge-duplicates,return=minimal"); write(h,row.toString());
                    int rc2=h.getResponseCode(); h.disconnect(); AuraNotify.prefs(c).edit().putInt("token_register_code",rc2).putLong("token_register_at",System.currentTimeMillis()).apply();
                }catch(Throwable ignored){}
            });
        }catch(Throwable ignored){}
    }

    static void unregister(Context c){
        try{
            android.content.SharedPreferences p=AuraNotify.prefs(c);
            final String base=p.getString("base",""), anon=p.getString("anon",""), access=p.getString("access",""), token=p.getString("fcm_token","");
            if(base.isEmpty()||access.isEmpty()||token.isEmpty()) return;
            // The token is URL-encoded so it fits inside the eq. filter; reading the response code
            // sends the request.
            PUSH_EXEC.execute(()->{ try{ HttpURLConnection h=open(base+"/rest/v1/push_tokens?token=eq."+java.net.URLEncoder.encode(token,"UTF-8"),"DELETE",anon,access); h.setRequestProperty("Prefer","return=minimal"); h.getResponseCode(); h.disconnect(); }catch(Throwable ignored){} });
        }catch(Throwable ignored){}
    }

    /**
     * Ten-second connect and read timeouts; the anon key goes in apikey and the access token in a
     * Bearer Authorization header.
     */
    private static HttpURLConnection open(String url, String method, String anon, String access) throws Exception{ HttpURLConnection h=(HttpURLConnection)new URL(url).openConnection(); h.setRequestMethod(method); h.setConnectTimeout(10000); h.setReadTimeout(10000); h.setRequestProperty("apikey",anon); h.setRequestProperty("Authorization","Bearer "+access); h.setRequestProperty("Content-Type","application/json"); return h; }
    /**
     * setDoOutput must come before getOutputStream, and try-with-resources closes the body before
     * the caller reads the response.
     */
    private static void write(HttpURLConnection h, String body) throws Exception{ h.setDoOutput(true); try(java.io.OutputStream os=h.getOutputStream()){ os.write(body.getBytes(StandardCharsets.UTF_8)); } }
}
