/*
 * Runs a full-screen Camera2 capture screen that builds its own view tree, shows a live preview,
 * and either takes one JPEG photo or records a short MP4 of at most one minute of recorded time.
 * build() creates the views and the surface listener, and start() creates the background handler
 * thread. openCamera picks sizes and opens the device, then createSession pairs the preview
 * surface with either the JPEG reader or the recorder surface. Zoom, flash and flip either
 * re-issue the repeating preview request or close and reopen the camera. Results leave through
 * Callback, and close, fail and finishRecording set the closed flag so later opens and errors do
 * nothing.
 */
package com.privelor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance drives one camera screen; build() resets the closed flag, so the same object can be
 * built and started again after it has closed.
 */
public class AuraCamera {

  /**
   * In the shown code every callback is invoked on the UI thread: onError and onPhoto are posted
   * through runOnUiThread, and the rest come from click handlers or UI-thread posts.
   */
  public interface Callback {
    void onPhoto(String dataUrl);
    void onVideo(File video);
    void onKind(String kind);
    void onGallery();
    void onClose();
    void onError(String message);
  }

  private final Activity activity;
  private final Callback callback;

  private FrameLayout root;
  private TextureView texture;
  private LinearLayout zoomRow;
  private TextView flashBtn, recLabel, tabPost, tabStory, tabShort, pauseBtn;
  private Button shutterBtn;

  private HandlerThread thread;
  private Handler handler;
  private CameraDevice device;
  private CameraCaptureSession session;
  private ImageReader reader;
  private CaptureRequest.Builder previewBuilder;
  private String cameraId;
  private MediaRecorder recorder;
  private Surface recorderSurface;
  private File recordFile;
  /**
   * capturing blocks a second still capture until onImage finishes; it is reset only on failure
   * paths and when the camera is released, because a successful photo closes the screen.
   */
  private boolean recording = false, recordingPaused = false, closed = false, flashOn = false, hasFlash = false, capturing = false;
  /**
   * recordElapsedBase holds the milliseconds of finished segments between pauses, and
   * recordSegmentStart marks when the running segment began.
   */
  private long recordStart = 0, recordElapsedBase = 0, recordSegmentStart = 0;
  /**
   * autoResumeAfterFlip remembers that a flip paused a running recording, so the next configured
   * video session resumes it; flipRetried allows only one fall-back reopen until a session
   * configures.
   */
  private boolean autoResumeAfterFlip = false, flipRetried = false;
  /**
   * Chosen again on every open except while recording, because the running recorder was prepared
   * with this size.
   */
  private Size videoSize = new Size(1280, 720);
  private String target = "create", kind = "post";
  private boolean front = false;
  /**
   * Used for the orientation hint, photo rotation and preview transform; 90 is the fallback when
   * the camera reports no orientation.
   */
  private int sensorOrientation = 90;
  private Size previewSize = new Size(1280, 720);
  private Size captureSize = new Size(1920, 1440);
  /**
   * Bounds are read from the camera on each open; zoomRatio is always kept inside them by
   * openCamera and setZoom.
   */
  private float zoomRatio = 1f, minZoom = 1f, maxZoom = 1f;
  /**
   * Only used below API 30, where zoom is done by cropping this sensor rectangle.
   */
  private Rect activeArray;

  public AuraCamera(Activity activity, Callback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  /**
   * Converts density-independent units to pixels, e.g. dp(14) at density 2.75 gives round(38.5) =
   * 39 px.
   */
  private int dp(float v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  private TextView label(String text, float sp, boolean bold) {
    TextView tv = new TextView(activity);
    tv.setText(text);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(sp);
    if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setGravity(Gravity.CENTER);
    tv.setPadding(dp(14), dp(10), dp(14), dp(10));
    return tv;
  }

  /**
   * A null target becomes "create", and any kind other than "story" or "short" (including null)
   * becomes "post", so later string comparisons see only known values.
   */
  public View build(String target, String kind) {
    this.target = target == null ? "create" : target;
    this.kind = "story".equals(kind) ? "story" : ("short".equals(kind) ? "short" : "post");
    // Cleared so a rebuilt instance can open the camera again after a previous close or failure.
    closed = false;
    root = new FrameLayout(activity);
    root.setBackgroundColor(Color.BLACK);
    texture = new TextureView(activity);
    root.addView(texture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    LinearLayout top = new LinearLayout(activity);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView close = label("✕", 24, true);
    // close(true) reports onClose, while the gallery button uses close(false) so only onGallery is
    // reported.
    close.setOnClickListener(v -> close(true));
    top.addView(close);
    TextView flex = new TextView(activity);
    top.addView(flex, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    flashBtn = label("flash", 15, true);
    flashBtn.setOnClickListener(v -> toggleFlash());
    top.addView(flashBtn);
    FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = dp(36);
    root.addView(top, tp);

    recLabel = label("grabando 0:00", 14, true);
    GradientDrawable recBg = new GradientDrawable();
    recBg.setShape(GradientDrawable.RECTANGLE);
    // A 999dp radius is larger than any side here, so the background draws as a pill.
    recBg.setCornerRadius(dp(999));
    recBg.setColor(Color.argb(170, 0, 0, 0));
    recLabel.setBackground(recBg);
    recLabel.setVisibility(View.GONE);
    FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    rp.topMargin = dp(96);
    root.addView(recLabel, rp);

    LinearLayout bottom = new LinearLayout(activity);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setGravity(Gravity.CENTER_HORIZONTAL);

    zoomRow = new LinearLayout(activity);
    zoomRow.setOrientation(LinearLayout.HORIZONTAL);
    zoomRow.setGravity(Gravity.CENTER);
    bottom.addView(zoomRow);

    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(28), dp(10), dp(28), dp(6));
    TextView gallery = label("galería", 15, true);
    // The camera is released before the gallery callback so the device is not held while the app
    // leaves this screen.
    gallery.setOnClickListener(v -> { close(false); callback.onGallery(); });
    row.addView(gallery, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    shutterBtn = new Button(activity);
    GradientDrawable shutter = new GradientDrawable();
    shutter.setShape(GradientDrawable.OVAL);
    shutter.setColor(Color.WHITE);
    shutter.setStroke(dp(5), Color.WHITE);
    shutterBtn.setBackground(shutter);
    shutterBtn.setOnClickListener(v -> {
      // Reads the kind field at tap time, so a tab switch changes whether the shutter records or
      // takes a photo.
      if ("short".equals(kind)) toggleRecording(); else capture();
    });
    row.addView(shutterBtn, new LinearLayout.LayoutParams(dp(78), dp(78)));
    pauseBtn = label("pausa", 15, true);
    GradientDrawable pauseBg = new GradientDrawable();
    pauseBg.setShape(GradientDrawable.RECTANGLE);
    pauseBg.setCornerRadius(dp(999));
    pauseBg.setColor(Color.argb(220, 28, 28, 30));
    pauseBtn.setBackground(pauseBg);
    pauseBtn.setVisibility(View.GONE);
    pauseBtn.setOnClickListener(v -> togglePauseRecording());
    row.addView(pauseBtn);
    TextView flip = label("girar", 15, true);
    flip.setOnClickListener(v -> flipCamera());
    row.addView(flip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    bottom.addView(row);

    // Kind tabs exist only for the "create" target; for other targets the tab fields stay null,
    // which paintTabs checks.
    if ("create".equals(this.target)) {
      LinearLayout tabs = new LinearLayout(activity);
      tabs.setOrientation(LinearLayout.HORIZONTAL);
      tabs.setGravity(Gravity.CENTER);
      tabPost = label("PUBLICACIÓN", 13, true);
      tabStory = label("HISTORIA", 13, true);
      tabShort = label("SHORT", 13, true);
      tabPost.setOnClickListener(v -> setKind("post"));
      tabStory.setOnClickListener(v -> setKind("story"));
      tabShort.setOnClickListener(v -> setKind("short"));
      tabs.addView(tabPost); tabs.addView(tabStory); tabs.addView(tabShort);
      bottom.addView(tabs);
      paintTabs();
    }
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bp.gravity = Gravity.BOTTOM;
    bp.bottomMargin = dp(18);
    root.addView(bottom, bp);

    final ScaleGestureDetector pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector d) {
        // The scale factor multiplies the current ratio, e.g. 2.0 with a factor of 1.1 asks for
        // 2.2, and setZoom clamps the result to the camera's range.
        setZoom(zoomRatio * d.getScaleFactor());
        return true;
      }
    });
    texture.setOnTouchListener((v, e) -> {
      pinch.onTouchEvent(e);
      // Consuming every touch keeps the pinch gesture receiving the whole event stream.
      return true;
    });
    texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      // The camera opens from here or from start(), whichever happens last; openCamera returns
      // early while the handler is still missing.
      @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { configureTransform(w, h); }
      // Returning true lets the TextureView release the SurfaceTexture itself.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
    });
    return root;
  }

  private void setKind(String newKind) {
    // Kind is frozen while recording so the shutter keeps finishing the running video instead of
    // switching to photo capture.
    if (recording) return;
    this.kind = newKind;
    paintTabs();
    callback.onKind(newKind);
  }

  private void paintTabs() {
    // Null when the tabs were never built (target other than "create"), in which case there is
    // nothing to recolour.
    if (tabPost == null) return;
    tabPost.setTextColor("post".equals(kind) ? Color.WHITE : Color.rgb(142, 142, 147));
    tabStory.setTextColor("story".equals(kind) ? Color.WHITE : Color.rgb(142, 142, 147));
    if (tabShort != null) tabShort.setTextColor("short".equals(kind) ? Color.WHITE : Color.rgb(142, 142, 147));
  }

  public void start() {
    // The handler thread receives camera, session and image callbacks; openCamera needs it to
    // exist before it does anything.
    thread = new HandlerThread("aura-camera");
    thread.start();
    handler = new Handler(thread.getLooper());
    if (texture != null && texture.isAvailable()) openCamera();
  }

  public void close(boolean cancelled) {
    // Repeated calls do nothing; the order stops any recorder first, then frees the camera
    // objects, then ends the handler thread.
    if (closed) return;
    closed = true;
    // An active recording is discarded here: its file is never handed to onVideo.
    stopRecorderQuietly();
    releaseCamera();
    if (thread != null) {
      thread.quitSafely();
      thread = null;
    }
    if (cancelled) callback.onClose();
  }

  private void releaseCamera() {
    // Each release sits in its own try so one failing close cannot skip the others, and nulling
    // the fields makes later checks see no camera. A pending photo can no longer arrive once the
    // reader is closed, so capturing is cleared too.
    capturing = false;
    try { if (session != null) session.close(); } catch (Throwable ignored) {}
    session = null;
    try { if (device != null) device.close(); } catch (Throwable ignored) {}
    device = null;
    try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
    reader = null;
  }

  private void fail(String message) {
    // Only the first error is reported, and once the screen is closed no error follows; like
    // close, any recorder is stopped and its recording discarded first.
    if (closed) return;
    closed = true;
    stopRecorderQuietly();
    releaseCamera();
    if (thread != null) {
      thread.quitSafely();
      thread = null;
    }
    // Posted to the UI thread because failures are also raised from camera callbacks on the
    // handler thread.
    activity.runOnUiThread(() -> callback.onError(message));
  }

  // Returns the first camera facing the wanted way, or else the first camera listed.
  private String pickCamera(CameraManager manager) throws CameraAccessException {
    String chosen = null;
    for (String id : manager.getCameraIdList()) {
      CameraCharacteristics ch = manager.getCameraCharacteristics(id);
      Integer face = ch.get(CameraCharacteristics.LENS_FACING);
      // The first listed id is kept as a fallback, e.g. when the front camera is wanted but only
      // back cameras exist; the result is null only when the list is empty.
      if (chosen == null) chosen = id;
      // A camera that reports no lens facing is treated as not front-facing.
      boolean isFront = face != null && face == CameraCharacteristics.LENS_FACING_FRONT;
      if (isFront == front) {
        chosen = id;
        break;
      }
    }
    return chosen;
  }

  private void openCamera() {
    // Does nothing until start() has created the handler, or after the screen has closed.
    if (closed || handler == null) return;
    try {
      CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
      cameraId = pickCamera(manager);
      if (cameraId == null) {
        fail("no se encontró cámara");
        return;
      }
      CameraCharacteristics ch = manager.getCameraCharacteristics(cameraId);
      Integer ori = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
      sensorOrientation = ori == null ? 90 : ori;
      Boolean hasF = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
      hasFlash = hasF != null && hasF;
      activity.runOnUiThread(() -> {
        if (flashBtn != null) {
          // INVISIBLE rather than GONE keeps the top bar layout stable; flash is hidden for the
          // front camera even if it reports a flash unit.
          flashBtn.setVisibility(hasFlash && !front ? View.VISIBLE : View.INVISIBLE);
          flashBtn.setTextColor(flashOn ? Color.rgb(182, 255, 0) : Color.WHITE);
        }
      });
      activeArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      minZoom = 1f;
      maxZoom = 1f;
      // From API 30 the camera reports a zoom ratio range, which may start below 1 on devices with
      // an ultra-wide lens.
      if (Build.VERSION.SDK_INT >= 30) {
        Range<Float> zr = ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
        if (zr != null) {
          minZoom = zr.getLower();
          maxZoom = zr.getUpper();
        }
      }
      // Without a ratio range, the maximum digital crop zoom gives the upper bound and the minimum
      // stays 1.
      if (maxZoom <= 1f) {
        Float dz = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (dz != null && dz > 1f) maxZoom = dz;
      }
      // Each open restarts at 1x clamped into range, e.g. a range of 0.6 to 10 gives 1, and a
      // range of 0.6 to 0.8 gives 0.8.
      zoomRatio = Math.max(minZoom, Math.min(1f, maxZoom));
      activity.runOnUiThread(this::paintZoomButtons);
      StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      // Largest JPEG size within 1920 by 1920 by pixel count, e.g. from 4000x3000, 1920x1440 and
      // 1920x1080 it picks 1920x1440.
      captureSize = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.JPEG), 1920, 1920);
      previewSize = chooseSameAspect(map == null ? null : map.getOutputSizes(SurfaceTexture.class), captureSize);
      Size[] recSizes = map == null ? null : map.getOutputSizes(MediaRecorder.class);
      if (!recording) videoSize = chooseSize(recSizes, 1280, 720);
      // Holds up to two JPEGs; onImage reads on the handler thread and closes each image.
      reader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
      reader.setOnImageAvailableListener(this::onImage, handler);
      manager.openCamera(cameraId, new CameraDevice.StateCallback() {
        // The session is built only once the device exists, on the handler thread.
        @Override public void onOpened(CameraDevice camera) { device = camera; createSession(); }
        @Override public void onDisconnected(CameraDevice camera) {
          camera.close();
          if (device == camera) device = null;
          // Another app or the system took the camera, so the loss is reported instead of leaving a
          // frozen preview.
          fail("se perdió la cámara");
        }
        @Override public void onError(CameraDevice camera, int error) {
          camera.close();
          if (device == camera) device = null;
          // While recording, a failed open after a flip may fall back to the other camera instead
          // of failing.
          if (!retryFlipBack()) fail("no se pudo abrir la cámara");
        }
      }, handler);
    } catch (SecurityException e) {
      // Missing camera permission fails at once without trying the other camera.
      fail("sin permiso de cámara no puedo tomar la foto");
    } catch (Throwable e) {
      if (!retryFlipBack()) fail("no se pudo abrir la cámara");
    }
  }

  private Size chooseSize(Size[] sizes, int maxWidth, int maxHeight) {
    // No size list falls back to 1280x720; if no size fits the bounds, the largest of all sizes is
    // used instead.
    if (sizes == null || sizes.length == 0) return new Size(1280, 720);
    List<Size> allowed = new ArrayList<>();
    for (Size size : sizes) {
      if (size.getWidth() <= maxWidth && size.getHeight() <= maxHeight) allowed.add(size);
    }
    if (allowed.isEmpty()) allowed.addAll(Arrays.asList(sizes));
    // Pixel counts are computed as long so large sizes cannot overflow int when compared.
    return Collections.max(allowed, Comparator.comparingLong(s -> (long) s.getWidth() * s.getHeight()));
  }

  /**
   * Picks the largest size whose width and height are each at most 1600 and whose aspect ratio is
   * within 0.02 of the target. For a 1920x1440 target (1.333), 1600x1200 beats 1440x1080, while
   * 1920x1080 (1.778) is skipped. If none match, it falls back to the largest size within
   * 1280x1280; an empty list returns the target itself.
   */
  private Size chooseSameAspect(Size[] sizes, Size target) {
    if (sizes == null || sizes.length == 0) return target;
    float ratio = (float) target.getWidth() / target.getHeight();
    Size best = null;
    for (Size size : sizes) {
      if (size.getWidth() > 1600 || size.getHeight() > 1600) continue;
      float sr = (float) size.getWidth() / size.getHeight();
      if (Math.abs(sr - ratio) > 0.02f) continue;
      if (best == null || (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight()) best = size;
    }
    return best == null ? chooseSize(sizes, 1280, 1280) : best;
  }

  private void paintZoomButtons() {
    if (zoomRow == null) return;
    zoomRow.removeAllViews();
    // Preset buttons; only those inside the camera's range, with 0.01 of slack, are shown, and the
    // row hides when fewer than two qualify.
    final float[] levels = {0.5f, 1f, 2f, 3f};
    int shown = 0;
    for (float z : levels) {
      if (z < minZoom - 0.01f || z > maxZoom + 0.01f) continue;
      shown++;
      // Whole numbers drop the decimal, so 2 shows as "2x" and 0.5 as "0.5x".
      String text = (z == (int) z ? String.valueOf((int) z) : String.valueOf(z)) + "x";
      TextView b = label(text, 14, true);
      // A preset lights up when the current ratio is within 0.26 of it, e.g. 2.2 highlights 2x,
      // while 2.5 highlights no preset.
      boolean active = Math.abs(zoomRatio - z) < 0.26f;
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.RECTANGLE);
      bg.setCornerRadius(dp(999));
      bg.setColor(active ? Color.rgb(182, 255, 0) : Color.argb(200, 28, 28, 30));
      b.setBackground(bg);
      b.setTextColor(active ? Color.BLACK : Color.WHITE);
      b.setPadding(dp(16), dp(7), dp(16), dp(7));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.setMargins(dp(4), dp(4), dp(4), dp(4));
      b.setOnClickListener(v -> setZoom(z));
      zoomRow.addView(b, lp);
    }
    zoomRow.setVisibility(shown < 2 ? View.GONE : View.VISIBLE);
  }

  private void setZoom(float z) {
    // Clamped to the camera's range; changes below 0.001 are ignored so steady pinch events do not
    // re-issue requests.
    float clamped = Math.max(minZoom, Math.min(maxZoom, z));
    if (Math.abs(clamped - zoomRatio) < 0.001f) return;
    zoomRatio = clamped;
    if (previewBuilder != null) {
      // Only the repeating preview request changes; capture() applies the same zoom to each still
      // request.
      applyZoom(previewBuilder);
      startPreview();
    }
    activity.runOnUiThread(this::paintZoomButtons);
  }

  // API 30+ uses the zoom ratio control; older devices crop the sensor's active array.
  private void applyZoom(CaptureRequest.Builder builder) {
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio);
      } else if (activeArray != null && zoomRatio > 1f) {
        // The crop keeps the sensor's centre, e.g. a 4000x3000 array at 2x gives a 2000x1500
        // rectangle offset by 1000 and 750 from its left and top. Ratios of 1 or less set no crop
        // region.
        int cw = (int) (activeArray.width() / zoomRatio);
        int ch = (int) (activeArray.height() / zoomRatio);
        int cx = activeArray.left + (activeArray.width() - cw) / 2;
        int cy = activeArray.top + (activeArray.height() - ch) / 2;
        builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(cx, cy, cx + cw, cy + ch));
      }
    } catch (Throwable ignored) {}
  }

  private void createSession() {
    // Also runs after a flip while recording; then it builds a record session that feeds the
    // existing recorder surface instead of the JPEG reader.
    if (closed || device == null || texture == null) return;
    try {
      SurfaceTexture surfaceTexture = texture.getSurfaceTexture();
      // Returns without a session if the preview surface is gone; nothing is reported in that
      // case.
      if (surfaceTexture == null) return;
      // The buffer size must match the chosen preview size, which configureTransform assumes when
      // it scales the view.
      surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      Surface preview = new Surface(surfaceTexture);
      boolean videoSession = recording && recorderSurface != null;
      previewBuilder = device.createCaptureRequest(videoSession ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
      previewBuilder.addTarget(preview);
      if (videoSession) previewBuilder.addTarget(recorderSurface);
      applyFlash(previewBuilder);
      applyZoom(previewBuilder);
      // A session may hold only the surfaces given here, so photo capture is impossible during a
      // video session and recording impossible during a photo session.
      List<Surface> outputs = videoSession ? Arrays.asList(preview, recorderSurface) : Arrays.asList(preview, reader.getSurface());
      device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
        @Override public void onConfigured(CameraCaptureSession configured) {
          session = configured;
          // A configured session ends any flip retry, so a later failed flip may fall back once
          // again.
          flipRetried = false;
          startPreview();
          // Recomputed because a flip can change the preview size and sensor orientation.
          activity.runOnUiThread(() -> configureTransform(texture.getWidth(), texture.getHeight()));
          // Resumes only a recording that flipCamera paused; a recording the user paused stays
          // paused.
          if (videoSession && autoResumeAfterFlip) {
            autoResumeAfterFlip = false;
            activity.runOnUiThread(() -> resumeRecording());
          }
        }
        @Override public void onConfigureFailed(CameraCaptureSession failed) {
          if (!retryFlipBack()) fail("no se pudo abrir la cámara");
        }
      }, handler);
    } catch (Throwable e) {
      if (!retryFlipBack()) fail("no se pudo abrir la cámara");
    }
  }

  // While recording, a failed flip switches back to the previous camera once instead of failing.
  private boolean retryFlipBack() {
    // Outside a recording, or after one retry, the caller fails instead.
    if (!recording || flipRetried) return false;
    flipRetried = true;
    // Reverts the flip so the reopen targets the camera that worked before; flipRetried bounds
    // this reopen to one attempt.
    front = !front;
    activity.runOnUiThread(() -> {
      if (recLabel != null) {
        recLabel.setVisibility(View.VISIBLE);
        recLabel.setText("no se pudo girar: sigues con esta cámara");
      }
    });
    releaseCamera();
    openCamera();
    return true;
  }

  private void applyFlash(CaptureRequest.Builder builder) {
    try {
      // The torch stays lit during preview and recording only on a back camera that has a flash.
      if (hasFlash && flashOn && !front) {
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
      } else {
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
      }
    } catch (Throwable ignored) {}
  }

  private void startPreview() {
    if (session == null || previewBuilder == null) return;
    try {
      // Continuous-picture autofocus is set on every restart, and the new repeating request
      // replaces the previous one; errors are ignored and the old preview keeps running.
      previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      session.setRepeatingRequest(previewBuilder.build(), null, handler);
    } catch (Throwable ignored) {}
  }

  private void toggleFlash() {
    // Does nothing on cameras without flash; otherwise the button colour and the live request
    // follow the new state.
    if (!hasFlash) return;
    flashOn = !flashOn;
    flashBtn.setTextColor(flashOn ? Color.rgb(182, 255, 0) : Color.WHITE);
    if (previewBuilder != null) {
      applyFlash(previewBuilder);
      startPreview();
    }
  }

  private void flipCamera() {
    // A running recording is paused before the camera closes, and the new session resumes it once
    // it is configured.
    if (recording && !recordingPaused) {
      pauseRecording();
      autoResumeAfterFlip = true;
    }
    front = !front;
    // Flash is turned off so the other camera does not inherit it; openCamera recomputes the zoom
    // ratio anyway.
    zoomRatio = 1f;
    flashOn = false;
    releaseCamera();
    openCamera();
  }

  /**
   * Adds the running segment to the finished ones, e.g. a base of 12000 ms and a segment started
   * 3500 ms ago give 15500 ms; paused time is not counted.
   */
  private long recordElapsedMs() {
    long ms = recordElapsedBase;
    if (recording && !recordingPaused) ms += System.currentTimeMillis() - recordSegmentStart;
    return ms;
  }

  private void togglePauseRecording() {
    if (!recording) return;
    if (recordingPaused) resumeRecording(); else pauseRecording();
  }

  private void pauseRecording() {
    if (!recording || recordingPaused || recorder == null) return;
    try {
      // On failure the state stays unchanged and only the label explains that this device would
      // not pause.
      recorder.pause();
    } catch (Throwable e) {
      if (recLabel != null) {
        recLabel.setVisibility(View.VISIBLE);
        recLabel.setText("este teléfono no deja pausar aquí");
      }
      return;
    }
    // The running segment is folded into the base before the paused flag is set, because
    // recordElapsedMs counts the segment only while not paused.
    recordElapsedBase = recordElapsedMs();
    recordingPaused = true;
    paintPauseButton();
    tickRecording();
  }

  private void resumeRecording() {
    if (!recording || !recordingPaused || recorder == null) return;
    try {
      recorder.resume();
    } catch (Throwable e) {
      if (recLabel != null) {
        recLabel.setVisibility(View.VISIBLE);
        recLabel.setText("no se pudo seguir grabando");
      }
      return;
    }
    recordingPaused = false;
    // The new segment starts now, so the paused span is left out of the timer and the one-minute
    // limit.
    recordSegmentStart = System.currentTimeMillis();
    paintPauseButton();
    tickRecording();
  }

  private void paintPauseButton() {
    if (pauseBtn == null) return;
    pauseBtn.setVisibility(recording ? View.VISIBLE : View.GONE);
    pauseBtn.setText(recordingPaused ? "seguir" : "pausa");
    pauseBtn.setTextColor(recordingPaused ? Color.rgb(182, 255, 0) : Color.WHITE);
  }

  private int deviceRotationDegrees() {
    // Maps the display rotation constant to degrees; any unknown value counts as 0.
    int r = activity.getWindowManager().getDefaultDisplay().getRotation();
    switch (r) {
      case Surface.ROTATION_90: return 90;
      case Surface.ROTATION_180: return 180;
      case Surface.ROTATION_270: return 270;
      default: return 0;
    }
  }
  private void toggleRecording() {
    // A second tap stops and delivers the video; starting needs an open device and session, and
    // no recorder already being prepared for a session that has not configured yet.
    if (recording) {
      finishRecording();
      return;
    }
    if (device == null || session == null || recorder != null) return;
    try {
      recordFile = new File(activity.getCacheDir(), "aura-short-" + System.currentTimeMillis() + ".mp4");
      recorder = new MediaRecorder();
      // Sound is recorded only when microphone permission is already granted; otherwise the file
      // has video only.
      boolean audio = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
      // MediaRecorder requires sources before setOutputFormat and encoders after it, so this order
      // must be kept.
      if (audio) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(recordFile.getAbsolutePath());
      recorder.setVideoEncodingBitRate(6_000_000);
      recorder.setVideoFrameRate(30);
      recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      if (audio) {
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128_000);
        recorder.setAudioSamplingRate(44100);
      }
      int rot = deviceRotationDegrees();
      // Same formula as photo rotation, e.g. a back sensor at 90 in portrait gives 90, and at
      // display rotation 90 gives 0; a front sensor at 270 in portrait gives 270.
      int orientationHint = front
        ? (sensorOrientation + rot) % 360
        : (sensorOrientation - rot + 360) % 360;
      recorder.setOrientationHint(orientationHint);
      // getSurface is valid only after prepare, so the recorder surface is read next.
      recorder.prepare();
      recorderSurface = recorder.getSurface();
      SurfaceTexture st = texture.getSurfaceTexture();
      st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      Surface preview = new Surface(st);
      // Replaces the photo session with preview plus recorder; the JPEG reader is left out while
      // recording.
      previewBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      previewBuilder.addTarget(preview);
      previewBuilder.addTarget(recorderSurface);
      applyFlash(previewBuilder);
      applyZoom(previewBuilder);
      device.createCaptureSession(Arrays.asList(preview, recorderSurface), new CameraCaptureSession.StateCallback() {
        @Override public void onConfigured(CameraCaptureSession configured) {
          session = configured;
          startPreview();
          try {
            // The recorder starts only once the session feeds frames, and the recording flags and
            // timer are set only after it starts.
            recorder.start();
            recording = true;
            recordingPaused = false;
            recordElapsedBase = 0;
            recordStart = System.currentTimeMillis();
            recordSegmentStart = recordStart;
            activity.runOnUiThread(() -> {
              paintRecording(true);
              paintPauseButton();
              tickRecording();
            });
          } catch (Throwable e) {
            stopRecorderQuietly();
            fail("no se pudo grabar el short");
          }
        }
        @Override public void onConfigureFailed(CameraCaptureSession failed) {
          stopRecorderQuietly();
          fail("no se pudo grabar el short");
        }
      }, handler);
    } catch (Throwable e) {
      stopRecorderQuietly();
      fail("no se pudo grabar el short");
    }
  }

  // Updates the timer label and stops the recording after one minute.
  private void tickRecording() {
    if (!recording || recLabel == null) return;
    // Formats whole seconds as minutes and two-digit seconds, e.g. 7 s shows "0:07"; the label
    // refreshes every 250 ms on the UI thread until recording ends.
    long s = recordElapsedMs() / 1000;
    recLabel.setText((recordingPaused ? "en pausa " : "grabando ") + (s / 60) + ":" + String.format("%02d", s % 60));
    // Sixty recorded seconds, excluding paused time, end the recording and deliver the file.
    if (s >= 60) {
      activity.runOnUiThread(this::finishRecording);
      return;
    }
    recLabel.postDelayed(this::tickRecording, 250);
  }

  private void paintRecording(boolean on) {
    if (recLabel != null) recLabel.setVisibility(on ? View.VISIBLE : View.GONE);
    if (shutterBtn != null) {
      GradientDrawable shutter = new GradientDrawable();
      shutter.setShape(GradientDrawable.OVAL);
      // The shutter turns red while recording and white again when it ends.
      shutter.setColor(on ? Color.rgb(255, 46, 99) : Color.WHITE);
      shutter.setStroke(dp(5), Color.WHITE);
      shutterBtn.setBackground(shutter);
    }
  }

  private void stopRecorderQuietly() {
    // Flags are cleared first so the timer loop and pause controls stop even if the recorder calls
    // below throw.
    recording = false;
    recordingPaused = false;
    recorderSurface = null;
    if (recorder != null) {
      try { recorder.stop(); } catch (Throwable ignored) {}
      try { recorder.reset(); } catch (Throwable ignored) {}
      try { recorder.release(); } catch (Throwable ignored) {}
      recorder = null;
    }
  }

  private void finishRecording() {
    // Flags are cleared first so the timer loop stops and a repeated call returns at once.
    if (!recording) return;
    recording = false;
    recordingPaused = false;
    recorderSurface = null;
    paintRecording(false);
    paintPauseButton();
    File out = recordFile;
    boolean stopped = true;
    try {
      // stop() throws when the recorder captured no usable data, which is treated as a failed
      // recording.
      if (recorder != null) recorder.stop();
    } catch (Throwable e) {
      stopped = false;
    }
    if (recorder != null) {
      try { recorder.reset(); } catch (Throwable ignored) {}
      try { recorder.release(); } catch (Throwable ignored) {}
      recorder = null;
    }
    // A failed stop, or a missing or empty file, is reported as an error instead of being
    // delivered.
    if (!stopped || out == null || !out.exists() || out.length() == 0) {
      fail("no se pudo grabar el short, inténtalo otra vez");
      return;
    }
    // Closes like close(false) but hands the finished file to onVideo instead of reporting
    // onClose.
    closed = true;
    releaseCamera();
    if (thread != null) {
      thread.quitSafely();
      thread = null;
    }
    callback.onVideo(out);
  }

  private void capture() {
    // Ignores taps while a photo is in progress or before a session exists; the JPEG arrives in
    // onImage on the handler thread.
    if (capturing || device == null || session == null) return;
    capturing = true;
    try {
      CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      b.addTarget(reader.getSurface());
      applyZoom(b);
      b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      // Flash for stills uses auto-exposure with forced flash rather than the preview torch.
      if (hasFlash && flashOn && !front) b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
      // A failed capture may produce no image, so capturing is released for another tap.
      session.capture(b.build(), new CameraCaptureSession.CaptureCallback() {
        @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, CaptureFailure failure) { capturing = false; }
      }, handler);
    } catch (Throwable e) {
      capturing = false;
      fail("no se pudo tomar la foto");
    }
  }

  // Rotates/mirrors the JPEG, crops it to the preview's aspect ratio and scales it down to 1080px.
  private void onImage(ImageReader r) {
    Image image = null;
    try {
      // Takes the newest image and drops older ones; null means nothing is ready, so capturing is
      // released for another tap.
      image = r.acquireLatestImage();
      if (image == null) {
        capturing = false;
        return;
      }
      // A JPEG image holds all its bytes in a single plane.
      Image.Plane plane = image.getPlanes()[0];
      ByteBuffer buffer = plane.getBuffer();
      byte[] bytes = new byte[buffer.remaining()];
      buffer.get(bytes);
      Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (bmp == null) {
        capturing = false;
        fail("no se pudo leer la foto");
        return;
      }
      int rot = deviceRotationDegrees();
      int rotation = front
        ? (sensorOrientation + rot) % 360
        : (sensorOrientation - rot + 360) % 360;
      Matrix m = new Matrix();
      if (rotation != 0) m.postRotate(rotation);
      // The mirror is applied after rotation so front photos match the mirrored preview.
      if (front) m.postScale(-1, 1);
      if (rotation != 0 || front) {
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        // createBitmap can return the same object, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bmp) bmp.recycle();
        bmp = rotated;
      }
      if (texture != null && texture.getWidth() > 0 && texture.getHeight() > 0) {
        float viewRatio = (float) texture.getWidth() / texture.getHeight();
        float frameRatio = (float) bmp.getWidth() / bmp.getHeight();
        int cropW = bmp.getWidth();
        int cropH = bmp.getHeight();
        // Keeps the centre region with the view's aspect ratio, e.g. 1440x1920 in a 1080x2340 view
        // gives a crop width of 886 and a left offset of 277.
        if (frameRatio > viewRatio) cropW = Math.round(cropH * viewRatio);
        else cropH = Math.round(cropW / viewRatio);
        if (cropW < bmp.getWidth() || cropH < bmp.getHeight()) {
          int left = (bmp.getWidth() - cropW) / 2;
          int top = (bmp.getHeight() - cropH) / 2;
          Bitmap cropped = Bitmap.createBitmap(bmp, left, top, cropW, cropH);
          if (cropped != bmp) bmp.recycle();
          bmp = cropped;
        }
      }
      // Scales down so the longer side is 1080 and never scales up, e.g. 886x1920 becomes
      // 498x1080.
      float scale = Math.min(1f, 1080f / Math.max(bmp.getWidth(), bmp.getHeight()));
      if (scale < 1f) {
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        if (scaled != bmp) bmp.recycle();
        bmp = scaled;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, 88, out);
      bmp.recycle();
      String dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      // The screen closes before onPhoto; close(false) means onClose is not reported.
      activity.runOnUiThread(() -> {
        close(false);
        callback.onPhoto(dataUrl);
      });
    } catch (Throwable e) {
      capturing = false;
      fail("no se pudo leer la foto");
    } finally {
      // Each acquired image is closed so the two-image reader can accept the next capture.
      if (image != null) image.close();
    }
  }

  // Scales the preview so it fills the view like center-crop, accounting for sensor rotation.
  private void configureTransform(int viewWidth, int viewHeight) {
    if (texture == null || viewWidth == 0 || viewHeight == 0) return;
    try {
      int rot = deviceRotationDegrees();
      // The preview buffer is sideways when sensor orientation minus display rotation is 90 or
      // 270; the double modulo keeps negative differences in range, e.g. 90 minus 270 gives 0.
      boolean swapped = ((sensorOrientation - rot) % 180 + 180) % 180 != 0;
      float bufW = swapped ? previewSize.getHeight() : previewSize.getWidth();
      float bufH = swapped ? previewSize.getWidth() : previewSize.getHeight();
      // The larger of the two ratios fills the view and crops the overflow, e.g. a 1440x1080
      // buffer swapped to 1080x1440 in a 1080x2340 view scales x by 1.625 and y by 1.0.
      float scale = Math.max(viewWidth / bufW, viewHeight / bufH);
      Matrix matrix = new Matrix();
      matrix.postScale((bufW * scale) / viewWidth, (bufH * scale) / viewHeight, viewWidth / 2f, viewHeight / 2f);
      texture.setTransform(matrix);
    } catch (Throwable ignored) {}
  }
}
