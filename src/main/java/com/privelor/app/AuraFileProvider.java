/*
 * Serves one fixed cache file to other apps through a content provider. Every uri resolves to the
 * same photo path, which is opened write-only (created and truncated) when the mode contains "w"
 * and read-only otherwise. The type is always reported as image/jpeg. photoFile is static, so
 * other code can reach the same path to read the picture after the camera writes it. Query,
 * insert, delete and update do nothing.
 */
package com.privelor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Expone la foto temporal de la cámara nativa como image/jpeg, sea cual sea la uri pedida.
 */
public class AuraFileProvider extends ContentProvider {

  /**
   * Ruta fija de la foto temporal de la cámara; crea la carpeta si hace falta.
   */
  public static File photoFile(Context ctx) {
    File dir = new File(ctx.getCacheDir(), "camera");
    // The folder is created here, so any caller gets a path whose parent already exists. The
    // result of mkdirs is not checked.
    if (!dir.exists()) dir.mkdirs();
    return new File(dir, "photo.jpg");
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = photoFile(getContext());
    // Any mode containing "w" (such as "w", "wt" or "rw") truncates the file and opens it
    // write-only, so "rw" gives no read access.
    int m = mode.contains("w")
        ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
        : ParcelFileDescriptor.MODE_READ_ONLY;
    return ParcelFileDescriptor.open(f, m);
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
