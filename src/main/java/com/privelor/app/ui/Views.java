/*
 * Static factories build the app's dark-theme widgets and bitmaps in code, including inputs,
 * buttons, labels, badges, star displays and avatars. palette hashes a string key into one of six
 * gradient pairs, so the same key always gets the same colours for its initial avatar. bindAvatar
 * shows a generated initial avatar at once and swaps in a circle-cropped image when Img.load
 * delivers a non-null bitmap. It uses the view tag to drop results from stale bindings. StarPicker
 * is a row of five tappable stars that holds a rating.
 */
package com.privelor.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privelor.app.R;
import com.privelor.app.model.Title;
import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.util.Ui;

import java.util.List;

public final class Views {
    private Views() {}

    /** 按字符串哈希选取渐变色对 */
    private static final int[][] PALETTE = {
            {0xFF7C5CFF, 0xFF22D3EE},
            {0xFFF472B6, 0xFF7C5CFF},
            {0xFF22D3EE, 0xFF3B82F6},
            {0xFFF59E0B, 0xFFF472B6},
            {0xFF10B981, 0xFF22D3EE},
            {0xFF8B5CF6, 0xFFEC4899},
    };

    /**
     * The hash uses the String.hashCode recurrence, and floorMod keeps the index non-negative when
     * the hash overflows to a negative value; "A" hashes to 65, which gives index 5. key must not
     * be null.
     */
    public static int[] palette(String key) {
        int h = 0;
        for (int i = 0; i < key.length(); i++) h = h * 31 + key.charAt(i);
        return PALETTE[Math.floorMod(h, PALETTE.length)];
    }

    public static final int PAGE_BG = 0xFF0E0C18;

    public static GradientDrawable cardBg(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF171427);
        g.setCornerRadius(Ui.dp(c, 18));
        g.setStroke(Ui.dp(c, 1), 0x1AFFFFFF);
        return g;
    }

    /**
     * Only the password case changes the input type; otherwise the EditText keeps its default.
     */
    public static EditText input(Context c, String hint, boolean password) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(0xFF6E6890);
        e.setTextColor(0xFFF3F1FF);
        e.setTextSize(14.5f);
        e.setSingleLine(true);
        e.setBackgroundResource(R.drawable.bg_input);
        e.setPadding(Ui.dp(c, 15), Ui.dp(c, 12), Ui.dp(c, 15), Ui.dp(c, 12));
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    public static TextView primaryBtn(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(14.5f);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(R.drawable.bg_btn_primary);
        t.setPadding(0, Ui.dp(c, 13), 0, Ui.dp(c, 13));
        return t;
    }

    public static TextView ghostBtn(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(0xFFC7CDEA);
        t.setTextSize(13.5f);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundResource(R.drawable.bg_btn_ghost);
        t.setPadding(Ui.dp(c, 18), Ui.dp(c, 11), Ui.dp(c, 18), Ui.dp(c, 11));
        return t;
    }

    public static TextView label(Context c, String text, float sizeSp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        return t;
    }

    public static TextView sectionTitle(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(0xFFF3F1FF);
        t.setTextSize(15.5f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** 取去空白后的首个字符，为空时返回 "A" */
    public static String initial(String s) {
        // A null, empty or whitespace-only string yields "A"; otherwise the first char after
        // trimming is returned.
        String t = s == null ? "" : s.trim();
        return t.isEmpty() ? "A" : t.substring(0, 1);
    }

    /** 首字母渐变圆形头像 */
    public static Bitmap initialAvatar(String key, int size) {
        // A null or empty key falls back to "A" for colour, while a whitespace-only key is hashed
        // as it is.
        int[] c = palette(key == null || key.isEmpty() ? "A" : key);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new LinearGradient(0, 0, size, size, c[0], c[1], Shader.TileMode.CLAMP));
        cv.drawCircle(size / 2f, size / 2f, size / 2f, p);
        p.setShader(null);
        p.setColor(0xEEFFFFFF);
        p.setTextSize(size * 0.42f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect r = new Rect();
        String s = initial(key);
        p.getTextBounds(s, 0, s.length(), r);
        // The baseline is pushed down by half the glyph's bounds height, which roughly centres the
        // letter vertically.
        cv.drawText(s, size / 2f, size / 2f + r.height() / 2f, p);
        return b;
    }

    public static Bitmap circle(Bitmap src) {
        // The BitmapShader is anchored at the origin, so the output shows the top-left s×s region
        // of src, where s is the shorter side.
        int s = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        cv.drawCircle(s / 2f, s / 2f, s / 2f, p);
        return out;
    }

    /** 头像：先渲染首字母占位，再异步叠加真实头像（失败则保留占位） */
    public static void bindAvatar(ImageView iv, String relPath, String name) {
        // The size comes from the layout width when it is positive, otherwise 40 dp, and the
        // placeholder is at least 24 dp.
        int size = iv.getLayoutParams() != null && iv.getLayoutParams().width > 0
                ? iv.getLayoutParams().width : Ui.dp(iv.getContext(), 40);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(initialAvatar(name, Math.max(size, Ui.dp(iv.getContext(), 24))));
        String url = Api.avatar(relPath);
        // The tag marks which URL this view expects. If the view is rebound to another URL, or to
        // none, before loading finishes, the older callback drops its bitmap.
        iv.setTag(url);
        // An empty URL means there is no remote avatar, so the placeholder stays and no load
        // starts.
        if (url.isEmpty()) return;
        // iv.post moves the result onto the view's UI thread before the view is touched.
        Img.load(url, bmp -> iv.post(() -> {
            if (!url.equals(iv.getTag()) || bmp == null) return;
            iv.setImageBitmap(circle(bmp));
        }));
    }

    public static TextView badge(Context c, String text, int textColor, int bgColor) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(9.5f);
        t.setTextColor(textColor);
        t.setPadding(Ui.dp(c, 7), Ui.dp(c, 2), Ui.dp(c, 7), Ui.dp(c, 2));
        GradientDrawable g = new GradientDrawable();
        g.setColor(bgColor);
        // A radius far larger than the badge height rounds the ends fully into a pill.
        g.setCornerRadius(999);
        t.setBackground(g);
        return t;
    }

    public static TextView titleBadge(Context c, String text, String colorHex) {
        int color;
        // Any exception from parsing, including a malformed colour string, falls back to the
        // default colour.
        try { color = Color.parseColor(colorHex); } catch (Exception e) { color = 0xFFFF5C7A; }
        // The background uses the same colour at alpha 38 of 255, about 15%.
        return badge(c, text, color, Color.argb(38, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public static TextView creatorBadge(Context c) {
        return badge(c, "创作者", 0xFFFF6B6B, 0x33FF4D6D);
    }

    /**
     * Badges are appended without clearing box, each wrapping its content (-2) and getting a 5 dp
     * right margin.
     */
    public static void nameBadges(LinearLayout box, boolean creator, List<Title> titles) {
        if (creator) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = Ui.dp(box.getContext(), 5);
            box.addView(creatorBadge(box.getContext()), lp);
        }
        if (titles != null) for (Title ti : titles) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = Ui.dp(box.getContext(), 5);
            box.addView(titleBadge(box.getContext(), ti.title, ti.color), lp);
        }
    }

    /**
     * n ≤ 0 gives all empty stars and n ≥ 5 gives all filled; for example, 3 gives ★★★☆☆.
     */
    public static String stars(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) sb.append(i <= n ? "★" : "☆");
        return sb.toString();
    }

    public static TextView starsView(Context c, int n, float sizeSp) {
        TextView t = new TextView(c);
        t.setText(stars(n));
        t.setTextSize(sizeSp);
        t.setTextColor(0xFFFFC24B);
        t.setLetterSpacing(0.12f);
        return t;
    }

    /** 可点选 1-5 星选择器 */
    public static class StarPicker extends LinearLayout {
        private int value = 5;
        private final TextView[] arr = new TextView[5];

        public StarPicker(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            for (int i = 0; i < 5; i++) {
                final int n = i + 1;
                TextView s = new TextView(c);
                s.setText("★");
                s.setTextSize(26f);
                s.setTextColor(0xFFFFC24B);
                s.setPadding(Ui.dp(c, 3), 0, Ui.dp(c, 3), 0);
                // Each star captures its own 1-based index, so tapping the third star sets 3.
                s.setOnClickListener(v -> set(n));
                arr[i] = s;
                addView(s);
            }
            set(5);
        }

        public void set(int n) {
            // n is stored without clamping; stars with an index below n show at full opacity and
            // the rest at 30%.
            value = n;
            for (int i = 0; i < 5; i++) arr[i].setAlpha(i < n ? 1f : 0.3f);
        }

        public int value() { return value; }
    }
}
