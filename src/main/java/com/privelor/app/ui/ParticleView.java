/*
 * A full-screen black View plays a timed splash animation, driven by the time elapsed since its
 * first onDraw. On each size change, onSizeChanged samples a bold "A" glyph into target points,
 * gives N particles random start points and tints, and allocates an offscreen trail bitmap. Each
 * onDraw dims that bitmap, draws every particle's sprite into it at a position set by the current
 * phase (fly-in, charge, collapse or burst), copies it to the screen, overlays rings and brand
 * text, and schedules the next frame. When elapsed time reaches T_END, the view hides itself and
 * runs the OnDone callback once.
 */
package com.privelor.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 开屏粒子动画：粒子飞入拼出字母 A，充能、向中心聚拢后爆散，结束时隐藏自身并回调 onDone。
 */
@SuppressWarnings("deprecation")
public class ParticleView extends View {
    /**
     * Runs once when the animation ends, and only if it was registered through setOnDone before
     * T_END is reached.
     */
    public interface OnDone { void run(); }

    /**
     * Particle count; every particle draws one sprite into the trail bitmap each frame, so frame
     * cost grows with it.
     */
    private static final int N = 420;
    // 各阶段结束时刻（秒）：飞入 / 充能 / 聚拢 / 爆散结束
    private static final float T_CONVERGE = 1.35f;
    private static final float T_CHARGE_END = 3.15f;
    private static final float T_COLLAPSE_END = 3.65f;
    /**
     * T_END minus T_COLLAPSE_END gives a 0.7 s burst, which onDraw uses to normalise the burst
     * progress bk.
     */
    private static final float T_END = 4.35f;

    /**
     * Per-particle state; tx/ty are screen coordinates of a glyph sample, and x/y hold the last
     * drawn position, which the burst phase moves on from.
     */
    private static class Particle {
        float tx, ty;     // 定格目标
        float sx, sy;     // 飞入起点
        float x, y;
        /**
         * Index into sprites, in the range 0..7.
         */
        int hue;
        float size;
        float baseAlpha;
        /**
         * A 0..0.5 s offset that delays the fly-in and also shifts the phase of the charge-phase
         * wobble.
         */
        float delay;
        float vx, vy;     // 散开速度（爆散段首帧惰性初始化，逐帧衰减）
    }

    private final List<Particle> ps = new ArrayList<>();
    // 八种颜色的径向渐变粒子贴图
    private final Bitmap[] sprites = new Bitmap[8];
    /**
     * The fixed seed 7 makes target picks, start points, tints and burst directions repeat across
     * runs for the same view size.
     */
    private final Random rnd = new Random(7);

    /**
     * A value of -1 means not started; the clock starts at the first onDraw, not at construction.
     */
    private long t0 = -1;
    /**
     * View-sized bitmap that builds up particle trails across frames; it stays null until
     * onSizeChanged runs, and until then onDraw only reschedules.
     */
    private Bitmap trailBmp;
    private Canvas trailCanvas;
    private Paint pText;          // 「A U R A」微字
    private Paint pBar, pTrack;   // 进度条（渐变 + 底轨）
    private Paint pRing;          // 环形描边
    private Paint pWhite;         // 终爆白核
    /**
     * Glyph centre, which is also the collapse target and the burst origin.
     */
    private float cx, cy;
    private Paint pSoft;
    private Paint pFade;

    private OnDone onDone;
    private boolean ended;

    public ParticleView(Context ctx) {
        super(ctx);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(0xFF000000);
        initPaints();
        buildSprites();
    }

    public void setOnDone(OnDone r) { onDone = r; }

    private void initPaints() {
        pText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pText.setColor(0xFFFFFFFF);
        pText.setTextAlign(Paint.Align.CENTER);
        pBar = new Paint(Paint.ANTI_ALIAS_FLAG);
        pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        pTrack.setColor(0x2EFFFFFF);
        pRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        pRing.setStyle(Paint.Style.STROKE);
        pWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        pSoft = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 轨迹残影每帧衰减：R、G ×0.82，B ×0.86，A 不变
        float f = 0.82f;
        ColorMatrix cm = new ColorMatrix(new float[]{
                f, 0, 0, 0, 0,
                0, f, 0, 0, 0,
                0, 0, 0.86f, 0, 0,
                0, 0, 0, 1, 0});
        pFade = new Paint();
        pFade.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Each of the eight 56 px sprites is white at the centre, fully tinted at 22% of the radius,
     * tinted at 35% alpha at 62%, and transparent at the edge; particles stretch them to any
     * radius through a RectF.
     */
    private void buildSprites() {
        final int[] tints = {0xFF7C5CFF, 0xFF6D7BFF, 0xFF22D3EE, 0xFF38E0D0, 0xFFF472B6, 0xFFB06BFF, 0xFF5AA8FF, 0xFFFF7AC2};
        for (int i = 0; i < sprites.length; i++) {
            int s = 56;
            Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new RadialGradient(s / 2f, s / 2f, s / 2f,
                    new int[]{0xFFFFFFFF, tints[i], withAlpha(tints[i], 0.35f), 0x00000000},
                    new float[]{0f, 0.22f, 0.62f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(s / 2f, s / 2f, s / 2f, p);
            sprites[i] = b;
        }
    }

    /**
     * Replaces the alpha byte of c with round(255*a), so a = 0.35 gives 89; a is expected in 0..1,
     * and c's own alpha is discarded.
     */
    private static int withAlpha(int c, float a) {
        return Math.round(255 * a) << 24 | (c & 0x00FFFFFF);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // 字形中心略高于屏幕中线 4.5%
        cx = w / 2f;
        // For example, h = 2000 puts cy at 955, which is 45 px above the midline.
        cy = h / 2f - h * 0.045f;
        // drawBrand uses this same 34%-of-width span for the bar, so the gradient runs exactly
        // across the bar.
        float bw = w * 0.34f;
        pBar.setShader(new LinearGradient(cx - bw / 2, 0, cx + bw / 2, 0,
                new int[]{0xFF7C5CFF, 0xFF22D3EE, 0xFFF472B6}, null, Shader.TileMode.CLAMP));
        buildTargets();
        allocTrail(w, h);
    }

    /**
     * The old bitmap is recycled before it is replaced, and the new one is filled with opaque
     * black so the per-frame fade acts on black.
     */
    private void allocTrail(int w, int h) {
        if (trailBmp != null) trailBmp.recycle();
        trailBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        trailCanvas = new Canvas(trailBmp);
        trailCanvas.drawColor(0xFF000000);
    }

    /** 字模采样生成目标点（5px 栅格 + alpha>120） */
    private void buildTargets() {
        // A 420×420 alpha-only mask with the glyph baseline 52 px above the bottom; only its alpha
        // channel is read.
        final int bw = 420, bh = 420;
        Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(376f);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("A", bw / 2f, bh - 52, p);
        // Maps the mask to 48% of the shorter screen side; a width of 1080 gives about 1.234, so
        // each 5 px grid step lands about 6.2 screen px apart.
        final float scale = Math.min(getWidth(), getHeight()) * 0.48f / bw;
        List<float[]> pts = new ArrayList<>();
        for (int y = 0; y < bh; y += 5) {
            for (int x = 0; x < bw; x += 5) {
                // The top byte of getPixel is the alpha, and the threshold of 120 drops faint
                // antialiased edge pixels.
                if ((b.getPixel(x, y) >>> 24) > 120) {
                    pts.add(new float[]{cx + (x - bw / 2f) * scale, cy + (y - bh / 2f) * scale});
                }
            }
        }
        b.recycle();
        // With no samples, the method returns and leaves the existing particle list untouched.
        if (pts.isEmpty()) return;
        ps.clear();
        float W = getWidth(), H = getHeight();
        // Targets are drawn with replacement, so several particles can share a sample and some
        // samples go unused.
        for (int i = 0; i < N; i++) {
            Particle pt = new Particle();
            float[] t = pts.get(rnd.nextInt(pts.size()));
            pt.tx = t[0];
            pt.ty = t[1];
            // 飞入起点：随机角度，距目标 0.7~1.3 倍屏幕长边
            double ang = rnd.nextDouble() * Math.PI * 2;
            // For example, a longer side of 2000 px gives start distances from 1400 to 2600 px.
            float dist = Math.max(W, H) * (0.7f + rnd.nextFloat() * 0.6f);
            pt.sx = pt.tx + (float) Math.cos(ang) * dist;
            pt.sy = pt.ty + (float) Math.sin(ang) * dist;
            pt.x = pt.sx;
            pt.y = pt.sy;
            pt.hue = rnd.nextInt(sprites.length);
            // Gives sizes of 0.5..1.65, which onDraw turns into radii of about 4.25..14 px before
            // the burst enlarges them.
            pt.size = 0.5f + rnd.nextFloat() * 1.15f;
            pt.baseAlpha = 0.6f + rnd.nextFloat() * 0.4f;
            pt.delay = rnd.nextFloat() * 0.5f;
            ps.add(pt);
        }
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    private static float easeOutExpo(float t) {
        // The formula alone reaches only 1-2^-10 at t = 1, so 1 is returned exactly from there on;
        // t = 0.5 gives about 0.969.
        return t >= 1f ? 1f : 1 - (float) Math.pow(2, -10 * t);
    }

    private static float easeInCubic(float t) { return t * t * t; }

    private static float easeOutCubic(float t) { float u = 1 - t; return 1 - u * u * u; }

    @Override
    protected void onDraw(Canvas canvas) {
        if (t0 < 0) t0 = System.nanoTime();
        float t = (System.nanoTime() - t0) / 1e9f;
        // The ended flag makes the callback run only once; returning without scheduling a frame
        // stops the draw loop.
        if (t >= T_END) {
            if (!ended) {
                ended = true;
                setVisibility(GONE);
                if (onDone != null) onDone.run();
            }
            return;
        }
        // Before the first layout the trail bitmap does not exist, so this frame only asks for
        // another one.
        if (trailBmp == null || trailCanvas == null) {
            postInvalidateOnAnimation();
            return;
        }
        // 轨迹残影：旧画面每帧按 pFade 衰减后再叠加新粒子
        trailCanvas.drawBitmap(trailBmp, 0, 0, pFade);
        // burstRaw is negative until collapse ends. bk then runs from 0 to 1 over the burst.
        float burstRaw = (t - T_COLLAPSE_END) / (T_END - T_COLLAPSE_END);
        // Example: at t = 4.0, burstRaw = (4.0-3.65)/0.7 = 0.5.
        boolean burst = burstRaw > 0;
        float bk = clamp01(burstRaw);

        for (Particle pt : ps) {
            float px, py, alpha;
            if (!burst) {
                if (t < T_CONVERGE) {
                    // 阶段一：easeOutExpo 从起点飞向目标并淡入
                    float k = clamp01((t - pt.delay) / 1.05f);
                    float e = easeOutExpo(k);
                    px = pt.sx + (pt.tx - pt.sx) * e;
                    py = pt.sy + (pt.ty - pt.sy) * e;
                    // Alpha reaches full baseAlpha once k is 2/3.
                    alpha = pt.baseAlpha * clamp01(k * 1.5f);
                } else if (t < T_CHARGE_END) {
                    // 阶段二：原地小幅漂移并明暗闪烁
                    float breathe = (float) Math.sin(t * 5.2 + pt.delay * 22);
                    px = pt.tx + breathe * 2.4f;
                    py = pt.ty + (float) Math.cos(t * 4.1 + pt.delay * 17) * 2.4f;
                    alpha = pt.baseAlpha * (0.85f + 0.15f * breathe);
                } else {
                    // 阶段三：easeInCubic 向中心聚拢
                    float k = easeInCubic(clamp01((t - T_CHARGE_END) / 0.5f));
                    px = pt.tx + (cx - pt.tx) * k;
                    py = pt.ty + (cy - pt.ty) * k;
                    alpha = pt.baseAlpha * (1 - 0.45f * k);
                }
                // The position is stored so the burst can start from where the collapse left each
                // particle.
                pt.x = px;
                pt.y = py;
            } else {
                // 爆散：首帧沿离心方向加随机扰动初始化速度，之后逐帧衰减
                if (pt.vx == 0 && pt.vy == 0) {
                    // Heads outward from the centre through the particle's target, turned by up to
                    // ±0.425 rad.
                    double a = Math.atan2(pt.ty - cy, pt.tx - cx) + (rnd.nextFloat() - 0.5f) * 0.85;
                    // Initial speed is 600..1700 px/s.
                    float sp = 600 + rnd.nextFloat() * 1100;
                    pt.vx = (float) Math.cos(a) * sp;
                    pt.vy = (float) Math.sin(a) * sp;
                }
                // Each frame advances 16 ms no matter how much time actually passed, so burst
                // distance depends on the frame count; the ×0.945 decay leaves about 8% of the
                // speed after 44 frames.
                float dt = 0.016f; // 固定帧步长
                pt.x += pt.vx * dt;
                pt.y += pt.vy * dt;
                pt.vx *= 0.945f;
                pt.vy *= 0.945f;
                alpha = pt.baseAlpha * (1 - bk);
            }
            // The radius grows to 2.5 times its normal size by the end of the burst.
            float r = pt.size * 8.5f * (burst ? 1 + bk * 1.5f : 1f);
            // pSoft is shared by all particles, so its alpha is reset before each sprite and
            // clamped to 0..255.
            pSoft.setAlpha(Math.round(clamp01(alpha) * 255));
            trailCanvas.drawBitmap(sprites[pt.hue], null,
                    new RectF(pt.x - r, pt.y - r, pt.x + r, pt.y + r), pSoft);
        }

        // The HUD and text are drawn on the screen canvas after the trail copy, so they leave no
        // trails.
        canvas.drawBitmap(trailBmp, 0, 0, null);
        drawHud(canvas, t, burst, bk);
        drawBrand(canvas, t, burst, bk);
        postInvalidateOnAnimation();
    }

    /** 阶段二绘制旋转充能环与环上流光点；爆散时绘制外扩光环与白核闪光 */
    private void drawHud(Canvas canvas, float t, boolean burst, float bk) {
        if (burst) {
            // 光环外扩淡出
            for (int i = 0; i < 3; i++) {
                // Ring i appears once bk passes 0.1·i and finishes expanding at bk =
                // (1+0.13i)/1.3, which is about 0.77 for ring 0.
                float k = clamp01(bk * 1.3f - i * 0.13f);
                if (k <= 0) continue;
                pRing.setColor(withAlpha(i == 0 ? 0xFFFFFFFF : 0xFFB6A6FF, (1 - k) * 0.6f));
                pRing.setStrokeWidth(1 + (1 - k) * 3.5f);
                // The radius grows from 24 px to 24 px plus 78% of the longer side.
                canvas.drawCircle(cx, cy, 24 + k * Math.max(getWidth(), getHeight()) * 0.78f, pRing);
            }
            // 白核扩散后淡出
            float fr = easeOutCubic(clamp01(bk * 1.7f)) * Math.max(getWidth(), getHeight()) * 0.95f;
            int a = (int) ((1 - clamp01(bk * 2.4f)) * 255);
            if (a > 0) {
                // The shader is rebuilt every frame because both the radius and the alpha change.
                pWhite.setShader(new RadialGradient(cx, cy, fr,
                        new int[]{Color.argb(a, 255, 255, 255), Color.argb(0, 255, 255, 255)},
                        null, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, fr, pWhite);
            }
            return;
        }
        if (t < T_CONVERGE) return;
        float cK = clamp01((t - T_CONVERGE) / (T_CHARGE_END - T_CONVERGE));
        // The ring radius is 27% of the shorter side.
        float R = Math.min(getWidth(), getHeight()) * 0.27f;
        for (int layer = 0; layer < 2; layer++) {
            // The two layers turn in opposite directions, at 0.85 and -0.6 rad/s.
            float rot = t * (layer == 0 ? 0.85f : -0.6f);
            pRing.setColor(withAlpha(layer == 0 ? 0xFF7C5CFF : 0xFF22D3EE, 0.24f + 0.2f * cK));
            pRing.setStrokeWidth(2.2f);
            RectF rf = new RectF(cx - R, cy - R, cx + R, cy + R);
            for (int i = 0; i < 3; i++) { // 每层三段等距弧
                // Each layer draws three 74° arcs whose starts are 120° apart.
                canvas.drawArc(rf, (float) Math.toDegrees(rot + i * Math.PI * 2 / 3f), 74, false, pRing);
            }
        }
        // Five 20 px sprites spaced 72° apart orbit the ring at 2.3 rad/s, drawn at full opacity.
        for (int i = 0; i < 5; i++) { // 环上流光点
            double a = t * 2.3 + i * Math.PI * 2 / 5;
            float sx = cx + (float) Math.cos(a) * R;
            float sy = cy + (float) Math.sin(a) * R;
            canvas.drawBitmap(sprites[i % sprites.length], null,
                    new RectF(sx - 10, sy - 10, sx + 10, sy + 10), null);
        }
    }

    /** 「A U R A」微字、进度条与百分比；阶段二另显示阶段短词 */
    private void drawBrand(Canvas canvas, float t, boolean burst, float bk) {
        // The text fades in from 0.5 s and is fully visible at 1.2 s; during the burst the word
        // dims to 40%, while the bar and percentage fade to zero.
        float appear = clamp01((t - 0.5f) / 0.7f);
        if (appear <= 0) return;
        float fade = 1 - bk * 0.6f;
        pText.setAlpha((int) (235 * appear * fade));
        pText.setTextSize(sp(27f));
        pText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        pText.setLetterSpacing(0.5f);
        float by = cy + getHeight() * 0.205f;
        canvas.drawText("A U R A", cx, by, pText);
        // Progress runs over 0..T_COLLAPSE_END, so it reads 100% as the burst begins; t = 1.825
        // shows 50%.
        float prog = clamp01(t / T_COLLAPSE_END);
        float bw = getWidth() * 0.34f, bh = dp(3f);
        float bx = cx - bw / 2, barY = by + dp(22f);
        RectF track = new RectF(bx, barY, bx + bw, barY + bh);
        canvas.drawRoundRect(track, bh / 2, bh / 2, pTrack);
        pBar.setAlpha((int) (255 * appear * (1 - bk)));
        canvas.drawRoundRect(new RectF(bx, barY, bx + bw * prog, barY + bh), bh / 2, bh / 2, pBar);
        pText.setLetterSpacing(0.08f);
        pText.setTextSize(sp(11f));
        pText.setAlpha((int) (150 * appear * (1 - bk)));
        canvas.drawText(Math.round(prog * 100) + "%", cx, barY + dp(26f), pText);
        if (t < T_CHARGE_END && !burst) {
            // The charge fraction times four, capped at 3; for example, t = 2.25 gives 0.5 and
            // index 2, and any time before T_CONVERGE clamps to index 0.
            int idx = Math.min(stages.length - 1, (int) (clamp01((t - T_CONVERGE) / (T_CHARGE_END - T_CONVERGE)) * stages.length));
            pText.setAlpha(105);
            canvas.drawText(stages[idx], cx, by + dp(60f), pText);
        }
    }

    private final String[] stages = {"INITIALIZING", "RENDERING", "CALIBRATING", "READY"};

    /**
     * These convert sp and dp to pixels using the current display metrics.
     */
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
