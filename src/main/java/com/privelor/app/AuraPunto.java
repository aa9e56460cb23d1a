/*
 * Plays a one-time full-screen intro over an activity: a black backdrop, a glowing disc with
 * highlights and two expanding rings, then a growing circular mask that erases it all to reveal
 * the activity below. The static entry point attaches the view. Attaching starts an optional
 * sound, a fallback timeout and the animator, whose value t drives every quantity computed in
 * onDraw. Click, animation end and timeout all lead to quitar, which stops everything once and
 * removes the view. All drawing helpers share a single Paint, so each must undo any style or
 * transfer mode it changes.
 */
package com.privelor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Animación breve a pantalla completa, mostrada una sola vez por proceso.
 * Se cierra con una máscara transparente.
 */
public final class AuraPunto extends View {
    /**
     * Static, so the overlay shows at most once per process; the first successful compareAndSet
     * flips it and later calls return early.
     */
    private static final AtomicBoolean primera = new AtomicBoolean(true);

    private static final long DUR = 1400L;
    /**
     * Fallback removal delay in milliseconds, longer than DUR, so the view is removed even if the
     * end callback never arrives.
     */
    private static final long LIMITE = 1950L;
    private static final int PALETA = 0xA6FB05;

    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final PorterDuffXfermode borrar = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Runs from 0 to 1.4 over 1400 ms with a linear interpolator, so t equals elapsed seconds and
     * the time constants in onDraw read as seconds.
     */
    private final ValueAnimator tiempo = ValueAnimator.ofFloat(0f, 1.4f);
    /**
     * Kept in a field so detener can remove this exact instance with removeCallbacks.
     */
    private final Runnable limite = this::quitar;
    private MediaPlayer sonido;
    private float t;
    /**
     * Set once stopped; makes quitar act only once and blocks both drawing and a pending animator
     * start.
     */
    private boolean fin;

    private AuraPunto(Activity activity) {
        super(activity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        setOnClickListener(v -> quitar());
        tiempo.setDuration(DUR);
        tiempo.setInterpolator(new LinearInterpolator());
        tiempo.addUpdateListener(a -> {
            t = (float) a.getAnimatedValue();
            invalidate();
        });
        tiempo.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                quitar();
            }
        });
    }

    /**
     * A finishing or destroyed activity, or disabled animator scaling on API 26 and above, returns
     * before the once-per-process flag is used, so a later call can still show the overlay.
     */
    public static void mostrar(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return;
        if (!primera.compareAndSet(true, false)) return;

        activity.addContentView(
                new AuraPunto(activity),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Sound plays only when the ringer is in normal mode and AuraNotify.soundOn allows it;
            // a null AudioManager counts as not silent.
            boolean silencio = audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
            if (!silencio && AuraNotify.soundOn(getContext())) {
                sonido = MediaPlayer.create(getContext(), R.raw.aura_punto);
                if (sonido != null) sonido.start();
            }
        } catch (Throwable e) {
            sonido = null;
        }
        postDelayed(limite, LIMITE);
        // Starts on the next animation frame, unless the view was dismissed in the meantime.
        postOnAnimation(() -> {
            if (!fin) tiempo.start();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        detener();
        super.onDetachedFromWindow();
    }

    /**
     * Can run more than once: the player is released and nulled the first time, and removing
     * callbacks or cancelling again does nothing.
     */
    private void detener() {
        fin = true;
        if (sonido != null) {
            try { sonido.stop(); } catch (Throwable ignored) {}
            try { sonido.release(); } catch (Throwable ignored) {}
            sonido = null;
        }
        removeCallbacks(limite);
        // Listeners go before cancel, so cancelling cannot call onAnimationEnd back into quitar.
        tiempo.removeAllListeners();
        tiempo.removeAllUpdateListeners();
        tiempo.cancel();
    }

    /**
     * Only the first of click, timeout or animation end acts. Removing the view triggers
     * onDetachedFromWindow, which calls detener a second time without effect.
     */
    private void quitar() {
        if (fin) return;
        detener();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Maps x linearly from [a, b] to [0, 1] and clamps it; norm(0.93, 1.4, 1.165) is 0.5. Needs a
     * and b to differ.
     */
    private static float norm(float a, float b, float x) {
        return Math.max(0f, Math.min(1f, (x - a) / (b - a)));
    }

    /**
     * Smoothstep over norm, 3v² − 2v³, flat at both ends; v = 0.25 gives 0.15625.
     */
    private static float smooth(float a, float b, float x) {
        float v = norm(a, b, x);
        return v * v * (3f - 2f * v);
    }

    /**
     * Gaussian bump equal to 1 at x = m and about 0.368 at m ± r.
     */
    private static float bell(float x, float m, float r) {
        float u = (x - m) / r;
        return (float) Math.exp(-u * u);
    }

    /**
     * Clamps the alpha to [0, 1], scales it to a byte and puts it in the top eight bits over the
     * low 24 bits of rgb; col(0.5, rgb) gives alpha 128.
     */
    private static int col(float a, int rgb) {
        int v = Math.round(Math.max(0f, Math.min(1f, a)) * 255f);
        return (v << 24) | (rgb & 0x00FFFFFF);
    }

    private static int luz(float a) {
        return col(a, PALETA);
    }

    /**
     * Fills a circle of radius r at the current origin, so the caller's canvas transform sets its
     * position, rotation and stretch.
     */
    private void halo(Canvas canvas, float r, float[] pos, int... colores) {
        pincel.setShader(new RadialGradient(0f, 0f, r, colores, pos, Shader.TileMode.CLAMP));
        canvas.drawCircle(0f, 0f, r, pincel);
    }

    /**
     * Turns the unit halo into an ellipse ancho by alto, rotated by angulo radians and centred at
     * (cx, cy); save and restore keep the transform change local.
     */
    private void reflejo(Canvas c, float cx, float cy, float ancho, float alto, float angulo, float a) {
        c.save();
        c.translate(cx, cy);
        c.rotate((float) Math.toDegrees(angulo));
        c.scale(ancho, alto);

        halo(c, 1f,
                new float[]{0f, 0.21f, 0.49f, 0.82f, 1f},
                col(a, 0xFFFFFFFF),
                col(a * 0.98f, 0xFFFFFFFF),
                col(a * 0.55f, 0xFFFFFFFF),
                col(a * 0.11f, 0xFFFFFFFF),
                0x00FFFFFF);

        c.restore();
    }

    /**
     * Works in a unit space scaled by reveal, so a radius of 1 here becomes reveal in the caller's
     * units.
     */
    private void punto(Canvas c, float reveal, float energiaZona, float intro) {
        c.save();
        c.scale(reveal, reveal);

        // Wobble from two sine waves of t plus the intro amount; it shifts the highlight angle and
        // the body gradient centre.
        float vivo = (float) Math.sin(t * 4.42 - 1.05) * 0.49f
                + (float) Math.sin(t * 8.70 - 1.18) * 0.30f
                + intro * 0.52f;

        float ang = -2.045f + vivo * 0.29f;
        float lado = 0.797f + (float) Math.cos(t * 5.70 + 0.97) * 0.065f;
        float px = (float) Math.cos(ang) * lado;
        float py = (float) Math.sin(ang) * lado;

        // Cuerpo.
        pincel.setShader(new RadialGradient(
                -0.17f + vivo * 0.075f,
                -0.295f,
                1.305f,
                new int[]{0xFFC0FD09, 0xFFBDFB07, 0xFFB8FC09, 0xFFA9F706, 0xFF8CE704, 0xFF78D702},
                new float[]{0f, 0.36f, 0.62f, 0.78f, 0.92f, 1f},
                Shader.TileMode.CLAMP
        ));
        c.drawCircle(0f, 0f, 1f, pincel);

        // Borde de vidrio.
        halo(c, 1f,
                new float[]{0f, 0.78f, 0.932f, 0.987f, 1f},
                0x00A6FB05, 0x00A6FB05,
                col(0.055f, 0x00CEFF20),
                col(0.23f, 0x00D2FF3C),
                col(0.58f, 0x00DEFF60));

        // Luz interior suave.
        pincel.setShader(new RadialGradient(
                -0.07f, -0.24f, 1.3f,
                col(0.34f * energiaZona, 0x00D3FF0D),
                0x00A6FB05, Shader.TileMode.CLAMP));
        c.drawCircle(0f, 0f, 1f, pincel);

        // A quarter turn, so the highlight ellipses lie along the disc edge rather than along its
        // radius.
        float busqueda = ang + 1.5708f;

        // Three stacked ellipses at about the same anchor, each smaller and more opaque than the
        // one before, form one layered highlight.
        reflejo(c, px * 0.91f, py * 0.91f, 0.512f, 0.302f, busqueda, 0.21f);

        reflejo(c, px, py, 0.309f, 0.124f, busqueda, 0.69f);

        reflejo(c, px - 0.025f, py + 0.008f, 0.218f, 0.076f, busqueda, 0.98f);

        reflejo(c, -0.907f + vivo * 0.025f, -0.293f - vivo * 0.08f,
                0.165f, 0.036f, -1.235f, 0.31f);

        c.restore();
    }

    /**
     * One expanding ring, drawn only while t is strictly between inicio and inicio + fin; for the
     * first call that is 0.114 to 0.721.
     */
    private void onda(Canvas c, float inicio, float baseR, float crecer, float fuerza, float fin) {
        float raw = norm(inicio, inicio + fin, t);
        if (raw <= 0f || raw >= 1f) return;

        // Fades in over the first 9.5% of the ring's life, then alfa decays as (1 − raw)^1.61
        // toward zero.
        float fade = smooth(0f, 0.095f, raw) * fuerza;
        float fase = 1f - raw;
        float alfa = fade * (float) Math.pow(fase, 1.61);

        float r = baseR +
                crecer * (1f - (float) Math.pow(fase, 1.60));

        // Band width as a fraction of the gradient radius, capped at 0.44 so the stops stay in
        // order and within range.
        float ancho = Math.min(0.44f,
                (0.024f + raw * 0.066f) / r);

        // A gradient radius of r / 0.82 places the brightest stop, 0.82, exactly at radius r.
        halo(c, r / 0.82f,
                new float[]{
                        0f,
                        0.82f - ancho * 1.10f,
                        0.82f - ancho * 0.51f,
                        0.82f - ancho * 0.16f,
                        0.82f - ancho * 0.037f,
                        0.82f,
                        0.82f + ancho * 0.040f,
                        0.82f + ancho * 0.240f,
                        Math.min(0.999f, 0.82f + ancho * 0.75f),
                        1f
                },
                0x00A6FB05,
                0x00A6FB05,
                luz(alfa * 0.075f),
                luz(alfa * 0.29f),
                col(alfa * 0.80f, 0x00B5FF13),
                col(alfa * 0.94f, 0x00CCFF4E),
                luz(alfa * 0.52f),
                luz(alfa * 0.125f),
                0x00A6FB05,
                0x00A6FB05);

        // Turns the gradient axis 4.4 radians over the ring's life, so the bright ends of the thin
        // stroke rotate.
        float giro = raw * 4.40f + 1.60f;
        float x = (float) Math.cos(giro) * r;
        float y = (float) Math.sin(giro) * r;

        pincel.setShader(new LinearGradient(
                -x, -y, x, y,
                new int[]{
                        col(alfa * 0.92f, 0x00DAFF85),
                        0x00A6FB05,
                        0x00A6FB05,
                        col(alfa * 0.72f, 0x00D0FF66)
                },
                new float[]{0f, 0.32f, 0.62f, 1f},
                Shader.TileMode.CLAMP));

        // STROKE is set back to FILL right after, since every other helper fills with the same
        // Paint.
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(0.0018f + fase * 0.0017f);
        c.drawCircle(0f, 0f, r, pincel);
        pincel.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        // After the scale below, one canvas unit equals the shorter side, with the origin at the
        // view's centre.
        float lado = Math.min(w, h);
        if (lado <= 0f || fin || t >= 1.4f) return;

        float maskAt = 0.93f;
        // Reveal progress: 0 until t reaches 0.93, then rising linearly toward 1 at 1.4.
        float corte = norm(maskAt, 1.4f, t);
        // During the reveal, the offscreen layer confines the DST_OUT mask to this view's own
        // pixels; the holes show the activity once the layer is composited.
        int layer = corte > 0f ? c.saveLayer(0f, 0f, w, h, null) : c.save();

        c.drawColor(0xFF000000);

        c.translate(w * 0.5f, h * 0.5f);
        c.scale(lado, lado);

        // Half the diagonal in canvas units; for 1080 × 1920 it is about 2203 / 2160 ≈ 1.02.
        float aspecto = (float) Math.hypot(w, h) / (lado * 2f);

        // Signed sum of bumps that pulses the disc size around the two impact moments near 0.135
        // and 0.435.
        float impacto =
                bell(t, 0.135f, 0.082f) * 0.022f
                        - bell(t, 0.300f, 0.070f) * 0.015f
                        + bell(t, 0.435f, 0.087f) * 0.044f
                        - bell(t, 0.605f, 0.075f) * 0.009f
                        + bell(t, 0.714f, 0.085f) * 0.004f;

        float energiaZona =
                bell(t, 0.135f, 0.082f) * 0.80f
                        + bell(t, 0.435f, 0.087f)
                        + bell(t, 0.634f, 0.180f) * 0.13f
                        + smooth(0.770f, 0.968f, t) * 0.38f;

        float oscurecer = smooth(-0.018f, 0.140f, t) * 0.069f;

        float oscurecerFinal = smooth(0.770f, 0.968f, t) * 0.026f;

        float asentamiento = 0.013f + oscurecer + impacto - oscurecerFinal;

        float vibracion = 0.56f + energiaZona * 0.37f;

        float corteFinal = smooth(0.971f, 1.106f, t);
        // Outer glow radius; the second factor goes from 0.43 to 1 by t = 0.14.
        float diametroFinal = (0.28f + energiaZona * 0.19f + corte * 0.29f)
                * (0.43f + smooth(-0.018f, 0.140f, t) * 0.57f);

        float disco =
                asentamiento +
                        0.095f * (float) Math.pow(Math.min(1f, corte * 2.06f), 2.34);

        // Sweep radius: about 0.208 × aspecto at corte = 0.5, nearing 1.16 × aspecto as corte
        // nears 1, past the half-diagonal, so the whole view is erased.
        float cadena =
                aspecto *
                        (float) Math.pow(corte, 2.48) *
                        1.16f;

        // Blends from disco to the larger of disco and the sweep radius as corteFinal goes from 0
        // to 1 between t = 0.971 and 1.106.
        float reveal = disco * (1f - corteFinal) +
                Math.max(disco, 0.016f + cadena) * corteFinal;

        halo(
                c,
                diametroFinal,
                new float[]{0f, 0.174f, 0.29f, 0.45f, 0.69f, 1f},
                col(vibracion * 0.63f, 0x008DE302),
                col(vibracion * 0.42f, 0x0088DE02),
                col(vibracion * 0.21f, 0x0078CF01),
                col(vibracion * 0.084f, 0x0076D303),
                col(vibracion * 0.023f, 0x0068BE02),
                0x00A6FB05
        );

        onda(c, 0.114f, 0.08f, 0.368f, 0.62f, 0.607f);
        onda(c, 0.423f, 0.096f, 0.524f, 0.77f, 0.713f);

        halo(
                c,
                reveal * 1.71f,
                new float[]{0f, 0.54f, 0.64f, 0.82f, 1f},
                luz(0.15f),
                col(0.28f + energiaZona * 0.124f, 0x008EEA00),
                col(0.133f, 0x008BEA00),
                col(0.035f, 0x0083D700),
                0x00A6FB05
        );

        punto(c, reveal, energiaZona, corte);

        if (corte > 0f) {
            float vacio = (1f - smooth(0.040f, 0.540f, corte)) * 0.040f;

            // The erased radius follows the sweep or, once corteFinal rises, the disc radius minus
            // a margin that shrinks as corte grows.
            float mask = Math.max(
                    cadena,
                    (reveal - (0.0045f + vacio)) * corteFinal
            );

            if (mask > 0.0001f) {

                // Capped at 46% of mask, so mask − dureza stays positive and the middle stop stays
                // inside [0, 1).
                float dureza = Math.min(
                        mask * 0.46f,
                        0.002f + corte * 0.012f
                );

                float r = mask + dureza;

                pincel.setXfermode(borrar);

                // Opaque out to mask − dureza, then fading to clear at mask + dureza, so DST_OUT
                // fully erases the inside with a soft edge 2 × dureza wide.
                halo(
                        c,
                        r,
                        new float[]{
                                0f,
                                (mask - dureza) / r,
                                1f
                        },
                        0xFF000000,
                        0xFF000000,
                        0x00000000
                );

                // Cleared before the Paint is used again; otherwise later draws would erase
                // instead of paint.
                pincel.setXfermode(null);
            }
        }
        // Undoes the transform and, during the reveal, composites the masked layer in one step.
        c.restoreToCount(layer);
    }
}
