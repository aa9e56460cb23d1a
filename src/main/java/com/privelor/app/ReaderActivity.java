/*
 * Shows a book, fetched by id, as full-screen text split into pages. onCreate builds the view tree
 * and the island's three panels. loadData fetches the book on a background executor and posts the
 * result back to the main thread, where reflow has ReaderView measure the chapter text into Page
 * objects, puts one illustration page per ad entry in front and adds an end page when a studio
 * name exists. The shared pages list and pageIdx are read by drawing, touch handling, the HUD and
 * the island controls. Taps, swipes, the jump box and the progress bar change pages through go,
 * which clamps the index, saves progress through updateHud and starts the turn animation.
 */
package com.privelor.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.net.Session;
import com.privelor.app.ui.DynamicIsland;
import com.privelor.app.util.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 沉浸式阅读器：灵动岛 + 分页成书 + 本地进度 + 滑动翻页 */
public class ReaderActivity extends Activity {

    /** 分页类型 */
    static class Page {
        /**
         * onDraw branches on this value; any value other than 1 or 2 is drawn from layout when
         * layout is non-null.
         */
        int type;               // 0 文字 1 插图广告 2 全文完
        CharSequence content;
        /**
         * Built by pushText at the content width and font size of the last reflow, so a change to
         * either needs a new reflow; onDraw draws only this, not content.
         */
        Layout layout;          // 自定义测量后交给 View 绘制
        /**
         * Indexes both data.ads and adBmps; reflow assigns 0 to n-1 in ad order.
         */
        int adIndex;            // 广告页对应的插图下标

        Page(int t) { type = t; }
        Page(int t, int a) { type = t; adIndex = a; }
    }

    private int bookId;
    /**
     * Stays null until the fetch in loadData succeeds; reflow returns early while it is null.
     */
    private Api.ReadData data;

    /**
     * Filled only on the main thread: ad pages first, then text pages, then the optional end page.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Zero-based; updateHud shows it plus one and stores it as the saved progress.
     */
    private int pageIdx = 0;

    private ReaderView readerView;
    private TextView loading;
    private DynamicIsland island;

    /* 顶部胶囊稳定元素 */
    private TextView miniInfo;

    /* 导航面板 */
    private EditText jumpIn;
    private TextView jumpTotal;

    /* 设置面板 */
    private TextView fsVal, progTxt;
    private SeekBar progBar;
    /**
     * Filled by buildSettings in themes() order; the null checks elsewhere cover applyThemeColors
     * running in onCreate before the panels exist.
     */
    private View[] dots = new View[3];

    /**
     * Runs the book fetch and the ad downloads; results reach the views only through main, and
     * onDestroy shuts it down.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole on the main thread and may hold nulls; while it is empty, drawAd shows
     * its placeholder text.
     */
    private final List<Bitmap> adBmps = new ArrayList<>();

    /**
     * Defaults are the paper colours; applyThemeColors overwrites all three.
     */
    private int themeBg = 0xFFF5EEDD, themeInk = 0xFF3D3226, studioRed = 0xFFE01F2D;
    private String theme = "paper";
    private int fontSizeSp = 19;

    /**
     * Group 2 is a heading: optional spaces or tabs, 第, a run of Arabic or Chinese numerals, one
     * of 章节卷回, then up to 40 more characters on the same line. Group 1 is either the very start of
     * the text or the newline before the heading, so start(2) falls after that newline.
     */
    private static final Pattern CHAP = Pattern.compile(
            "(^|\\n)([ \\t]*第[0-9一二三四五六七八九十百千零〇两]+[章节卷回][^\\n]{0,40})");

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Defaults to 0 when the extra is absent; the check below runs after the island is
        // attached, so its close button is still there on error.
        bookId = getIntent().getIntExtra("id", 0);
        theme = Session.theme();
        fontSizeSp = Session.fontSize();
        // Runs before readerView and loading exist, so only the window colours and the fields are
        // set here.
        applyThemeColors();

        // 全屏阅读器
        FrameLayout root = new FrameLayout(this);
        readerView = new ReaderView(this);
        root.addView(readerView, new FrameLayout.LayoutParams(-1, -1));
        loading = new TextView(this);

        // 打开动效遮罩
        View scrim = new View(this);
        scrim.setBackgroundColor(0x26000000);
        scrim.setVisibility(View.GONE);
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        loading.setText("正在加载正文…");
        loading.setTextColor(themeInk);
        loading.setTextSize(14);
        loading.setGravity(Gravity.CENTER);
        root.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // 灵动岛
        island = new DynamicIsland(this, 200, 250);
        // Building the settings panel here fills fsVal, progBar, progTxt and dots, which later
        // calls depend on.
        island.setContent(buildMini(), buildNav(), buildSettings());
        ViewGroup content = findViewById(android.R.id.content);
        island.attach(content, scrim);

        // Returning before loadData leaves pages empty, so drawing shows only the background and
        // go does nothing.
        if (bookId <= 0) { loading.setText("参数错误：缺少小说 id"); return; }
        loadData();
    }

    private void applyThemeColors() {
        // Any theme name other than night or eye falls back to the paper colours.
        if ("night".equals(theme)) { themeBg = 0xFF0C0D12; themeInk = 0xFF9AA0B5; studioRed = 0xFFFF4757; }
        else if ("eye".equals(theme)) { themeBg = 0xFFCFE3CF; themeInk = 0xFF2E3D2E; studioRed = 0xFFE01F2D; }
        else { themeBg = 0xFFF5EEDD; themeInk = 0xFF3D3226; studioRed = 0xFFE01F2D; }
        if (readerView != null) { readerView.setBackgroundColor(themeBg); readerView.textPaint.setColor(themeInk); }
        if (loading != null) loading.setTextColor(themeInk);
        // The light status bar flag gives dark icons for the light themes; 0 clears it for night.
        getWindow().getDecorView().setSystemUiVisibility(
                "night".equals(theme) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setNavigationBarColor(themeBg);
        for (int i = 0; i < 3; i++)
            if (dots[i] != null) dots[i].setSelected(themes()[i].equals(theme));
    }

    /**
     * This order must match the swatch colours in buildSettings and the dots array.
     */
    private String[] themes() { return new String[]{"paper", "eye", "night"}; }

    /* ================= 灵动岛内容 ================= */
    private View buildMini() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);

        View dot = new View(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
        dlp.rightMargin = Ui.dp(this, 8);
        dot.setLayoutParams(dlp);
        dot.setBackgroundResource(R.drawable.bg_dot);

        miniInfo = new TextView(this);
        miniInfo.setText("阅读");
        miniInfo.setTextColor(0xFFEEF1FF);
        miniInfo.setTextSize(12);
        miniInfo.setSingleLine(true);
        miniInfo.setEllipsize(TextUtils.TruncateAt.END);
        miniInfo.setMaxWidth(Ui.dp(this, 150));

        row.addView(dot);
        row.addView(miniInfo);
        return row;
    }

    private View buildNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);

        // 设置按钮：切换进设置态（伸展为设置面板）
        TextView gear = islandBtn();
        gear.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gear, 0, 0, 0);
        gear.setText("设置");
        gear.setOnClickListener(v -> island.showSettings());

        // 跳转框
        LinearLayout jump = new LinearLayout(this);
        jump.setGravity(Gravity.CENTER_VERTICAL);
        styleJumpPill(jump);
        jumpIn = new EditText(this);
        jumpIn.setTextColor(0xFFEEF1FF);
        jumpIn.setTextSize(13);
        jumpIn.setGravity(Gravity.CENTER);
        jumpIn.setSingleLine();
        jumpIn.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        jumpIn.setBackground(null);
        jumpIn.setHint("页");
        jumpIn.setHintTextColor(0xFF666080);
        jumpIn.setWidth(Ui.dp(this, 46));
        jumpIn.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        // 聚焦时向岛延迟投递一个空任务
        jumpIn.setOnFocusChangeListener((v, f) -> {
            if (f) island.postDelayed(() -> {}, 100);
        });

        jumpTotal = new TextView(this);
        jumpTotal.setText("/ -");
        jumpTotal.setTextColor(0xFF8A91B3);
        jumpTotal.setTextSize(11);

        TextView go = new TextView(this);
        go.setText("跳转");
        go.setTextSize(11.5f);
        go.setTextColor(0xFFFFFFFF);
        go.setGravity(Gravity.CENTER);
        go.setBackgroundResource(R.drawable.bg_btn_primary);
        go.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        go.setOnClickListener(v -> doJump());

        jump.addView(jumpIn);
        jump.addView(jumpTotal);
        jump.addView(go);
        // Zero width with weight 1.3 lets the jump pill take the space left between the two
        // buttons.
        LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(0, -2, 1.3f);
        jlp.leftMargin = Ui.dp(this, 6);
        jlp.rightMargin = Ui.dp(this, 6);
        jump.setLayoutParams(jlp);

        TextView close = islandBtn();
        close.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close, 0, 0, 0);
        close.setText("关闭");
        close.setOnClickListener(v -> finish());

        nav.addView(gear);
        nav.addView(jump);
        nav.addView(close);
        return nav;
    }

    private TextView islandBtn() {
        TextView t = new TextView(this);
        t.setTextColor(0xFFC7CDEA);
        t.setTextSize(12.5f);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine();
        t.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        t.setCompoundDrawablePadding(Ui.dp(this, 4));
        return t;
    }

    private void styleJumpPill(LinearLayout v) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0x12FFFFFF);
        g.setStroke(Ui.dp(this, 1), 0x24FFFFFF);
        // A radius far larger than the pill's height rounds both ends fully.
        g.setCornerRadius(999);
        v.setBackground(g);
        v.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 5), Ui.dp(this, 4));
    }

    private View buildSettings() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 16));

        // 第1行 字号
        LinearLayout r1 = new LinearLayout(this);
        r1.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(r1);
        r1.addView(settingLabel("字号"));
        TextView minus = stepBtn("−"), plus = stepBtn("＋");
        fsVal = stepVal(String.valueOf(fontSizeSp));
        // Both steps go through changeFs, which clamps the value and reflows.
        minus.setOnClickListener(v -> changeFs(-1));
        plus.setOnClickListener(v -> changeFs(1));
        r1.addView(minus); r1.addView(fsVal); r1.addView(plus);

        // 第2行 主题
        LinearLayout r2 = new LinearLayout(this);
        r2.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams r2lp = new LinearLayout.LayoutParams(-1, -2);
        r2lp.topMargin = Ui.dp(this, 14);
        r2.setLayoutParams(r2lp);
        box.addView(r2);
        r2.addView(settingLabel("背景"));
        final int[] dotBg = {0xFFF5EEDD, 0xFFCFE3CF, 0xFF14151C};
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            View d = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30));
            lp.rightMargin = Ui.dp(this, 14);
            d.setLayoutParams(lp);
            d.setBackground(dotDrawable(dotBg[i]));
            d.setSelected(themes()[i].equals(theme));
            // Selection is updated through applyThemeColors; the outline then follows in
            // dispatchTouchEvent after this click is delivered.
            d.setOnClickListener(v -> {
                theme = themes()[idx];
                Session.setTheme(theme);
                applyThemeColors();
                readerView.invalidate();
            });
            dots[i] = d;
            r2.addView(d);
        }

        // 第3行 进度
        LinearLayout r3 = new LinearLayout(this);
        r3.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams r3lp = new LinearLayout.LayoutParams(-1, -2);
        r3lp.topMargin = Ui.dp(this, 14);
        r3.setLayoutParams(r3lp);
        box.addView(r3);
        r3.addView(settingLabel("进度"));
        progBar = new SeekBar(this);
        // Holds a percentage from 0 to 100, written by updateHud after each page change.
        progBar.setMax(100);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, -2, 1);
        progBar.setLayoutParams(slp);
        progBar.setProgressTintList(ColorStateList.valueOf(0xFFE8B84B));
        progBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x59FFFFFF));
        progBar.setThumbTintList(ColorStateList.valueOf(0xFFE8B84B));
        progBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // The flag is set only between the start and end of a drag, so the label follows
                // the thumb only while the user moves it.
                if (user) progTxt.setText(p + "%");
            }
            boolean user;
            public void onStartTrackingTouch(SeekBar sb) { user = true; }
            public void onStopTrackingTouch(SeekBar sb) {
                user = false;
                if (pages.isEmpty()) return;
                // Maps the percentage to an index, e.g. 50% of 21 pages gives round(0.5 × 20) =
                // 10; go gets no direction, so it picks one from the index change.
                int page = Math.round(sb.getProgress() / 100f * (pages.size() - 1));
                go(page, null);
                // Shows the settings panel again after the jump.
                island.showSettings();
            }
        });
        r3.addView(progBar);
        progTxt = stepVal("0%");
        progTxt.setMinWidth(Ui.dp(this, 48));
        r3.addView(progTxt);

        return box;
    }

    private TextView settingLabel(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(12); t.setTextColor(0xFF8E88B0);
        t.setWidth(Ui.dp(this, 40));
        return t;
    }
    private TextView stepBtn(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(17); t.setTextColor(0xFFEEF1FF);
        t.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        g.setColor(0);
        g.setStroke(Ui.dp(this, 1), 0x59FFFFFF);
        t.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36));
        lp.leftMargin = Ui.dp(this, 8);
        t.setLayoutParams(lp);
        return t;
    }
    private TextView stepVal(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(14); t.setTextColor(0xFFEEF1FF);
        t.setGravity(Gravity.CENTER); t.setMinWidth(Ui.dp(this, 46));
        return t;
    }
    private android.graphics.drawable.GradientDrawable dotDrawable(int color) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        g.setColor(color);
        g.setStroke(Ui.dp(this, 2), 0);
        return g;
    }

    private void changeFs(int d) {
        // Clamped to 14..28 sp; pressing past a limit still saves the value and reflows.
        fontSizeSp = Math.max(14, Math.min(28, fontSizeSp + d));
        fsVal.setText(String.valueOf(fontSizeSp));
        Session.setFontSize(fontSizeSp);
        // reflow keeps the reader at the same relative position in the rebuilt pages.
        reflow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 主题按钮描边同步
        boolean handled = super.dispatchTouchEvent(ev);
        for (int i = 0; i < 3; i++) if (dots[i] != null) {
            // This cast holds only because dotDrawable set these backgrounds. The outline is
            // refreshed from the selected state on every touch event, after the event is
            // delivered, so a tap on a dot outlines it at once.
            android.graphics.drawable.GradientDrawable g = (android.graphics.drawable.GradientDrawable) dots[i].getBackground();
            g.setStroke(Ui.dp(this, 2), dots[i].isSelected() ? 0xFFE8B84B : 0x00000000);
        }
        // Returns super's result unchanged, so the outline refresh never alters how touches are
        // dispatched.
        return handled;
    }

    private void doJump() {
        int page;
        // Empty or non-numeric input is ignored silently; the hint shows the current page.
        try { page = Integer.parseInt(jumpIn.getText().toString().trim()); } catch (Exception e) { return; }
        // Input is one-based, and with no pages every number is out of range.
        if (page < 1 || page > pages.size()) { Ui.toast(this, "页码超出范围"); return; }
        island.close();
        hideKeyboard();
        go(page - 1, null);
    }

    private void hideKeyboard() {
        // Any failure is swallowed, so the jump below still happens.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(jumpIn.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    /* ================= 数据加载 ================= */
    private void loadData() {
        // Api.read runs off the main thread; data is assigned there and read only in the posted
        // runnable.
        ioExecutor.execute(() -> {
            try {
                data = Api.read(bookId);
                main.post(() -> {
                    loading.setVisibility(View.GONE);
                    readerView.setBackgroundColor(themeBg);
                    if (!data.ads.isEmpty()) prefetchAds();
                    // Posting to the view delays reflow until after layout. If the width is still
                    // zero, buildPages adds nothing and the reflow scheduled by onSizeChanged
                    // fills the pages.
                    readerView.post(ReaderActivity.this::reflow);
                });
            } catch (Exception e) {
                // The message goes into the loading text, which then stays on screen over the
                // reader.
                main.post(() -> loading.setText("加载失败：" + e.getMessage() + "\n\n返回请点右上角岛 → 关闭"));
            }
        });
    }

    private void prefetchAds() {
        ioExecutor.execute(() -> {
            List<Bitmap> bmps = new ArrayList<>();
            for (String src : data.ads) {
                Bitmap b = Img.fetchSync(src);
                // A failed fetch is stored as null, so each ad keeps its index.
                bmps.add(b);
            }
            // Swapping the list on the main thread means onDraw never sees a half-filled list.
            main.post(() -> { adBmps.clear(); adBmps.addAll(bmps); readerView.invalidate(); });
        });
    }

    /* ================= 分页引擎 ================= */
    private void reflow() {
        if (data == null) return;
        // Relative position before the rebuild, e.g. pageIdx 10 of 21 pages gives 10 / 20 = 0.5;
        // it is 0 when there were no pages yet.
        float ratio = pages.isEmpty() ? 0 : (float) pageIdx / Math.max(1, pages.size() - 1);
        pages.clear();
        // Adds nothing if the view has not been measured.
        readerView.buildPages(pages);
        // 广告页 + 全文完
        for (int i = data.ads.size() - 1; i >= 0; i--) pages.add(0, new Page(1, i));
        // A studio value spelled as the text null is treated as absent.
        if (data.studio != null && !data.studio.isEmpty() && !"null".equals(data.studio))
            pages.add(new Page(2));
        // 恢复位置
        int target = Math.round(Math.max(0, pages.size() - 1) * ratio);
        int saved = Session.progress(bookId);
        // A zero ratio (first build, or a rebuild while on the first page) falls back to saved
        // progress when it is inside the new range, and otherwise to 0.
        pageIdx = pages.isEmpty() ? 0 : (ratio > 0 ? target : (saved > 0 && saved < pages.size() ? saved : 0));
        updateHud();
        readerView.invalidate();
    }

    private void updateHud() {
        int total = pages.size();
        String prog = (pageIdx + 1) + " / " + total;
        miniInfo.setText((data == null ? "阅读" : data.title) + " · " + prog);
        jumpTotal.setText("/ " + total);
        jumpIn.setHint(String.valueOf(pageIdx + 1));
        // One-based percentage, e.g. index 10 of 21 gives round(1100 / 21) = 52; the last page
        // gives 100, and a book of one page gives 0.
        int pct = total <= 1 ? 0 : Math.round(((pageIdx + 1) * 100f) / total);
        if (progTxt != null) progTxt.setText(pct + "%");
        if (progBar != null) progBar.setProgress(pct);
        // Progress is saved on every HUD update, including each reflow.
        Session.setProgress(bookId, pageIdx);
    }

    private void go(int idx, Float animDir) {
        if (pages.isEmpty()) return;
        // Out-of-range indexes are clamped; an unchanged index returns with no HUD update and no
        // animation.
        idx = Math.max(0, Math.min(pages.size() - 1, idx));
        if (idx == pageIdx) return;
        // next and prev pass an explicit direction; other callers get +1 for forward and -1 for
        // backward.
        float dir = animDir != null ? animDir : idx > pageIdx ? 1 : -1;
        pageIdx = idx;
        updateHud();
        readerView.animateTurn(dir);
    }

    /* ================= 文本分章 ================= */
    static class Unit { String head; String body; }

    /**
     * Cuts the text into units at chapter headings. For 前言, newline, 第1章 开始, newline, 正文 it yields
     * a headless unit with body 前言 and the newline, then a unit headed 第1章 开始 whose body is the
     * newline and 正文. A heading line longer than the pattern allows keeps only its first part as
     * the head; the rest stays in the body.
     */
    private static List<Unit> splitChapters(String text) {
        if (text == null) text = "";
        // Line endings are normalised first, so the pattern only has to handle plain newlines.
        text = text.replace("\r\n", "\n").replace("\r", "\n");
        List<Unit> units = new ArrayList<>();
        Matcher m = CHAP.matcher(text);
        int last = 0;
        while (m.find()) {
            int headStart = m.start(2);
            // Text before a heading, such as a preface, becomes its own headless unit; it is
            // skipped when nothing lies between two headings.
            if (headStart > last) {
                Unit u = new Unit(); u.body = text.substring(last, headStart); units.add(u);
            }
            // trim drops the leading spaces or tabs that the pattern allows before 第.
            Unit h = new Unit(); h.head = m.group(2).trim(); h.body = ""; units.add(h);
            last = m.end();
        }
        // The tail is always added, even when empty; the filter below drops it if it is blank.
        Unit tail = new Unit(); tail.body = text.substring(last); units.add(tail);

        // 正文并入前一个空正文的单元（通常是章节标题）
        List<Unit> merged = new ArrayList<>();
        for (Unit u : units) {
            // A body joins the previous unit only when that unit's body is empty, which is the
            // heading unit just added.
            if (u.head != null) merged.add(u);
            else if (!merged.isEmpty() && (merged.get(merged.size() - 1).body == null
                    || merged.get(merged.size() - 1).body.isEmpty())) merged.get(merged.size() - 1).body = u.body;
            else merged.add(u);
        }
        List<Unit> out = new ArrayList<>();
        // Headless units whose body is only whitespace are dropped; heading units stay even with
        // no body.
        for (Unit u : merged) if (u.head != null || (u.body != null && !u.body.trim().isEmpty())) out.add(u);
        return out;
    }

    /* ================= 阅读视图 ================= */
    private class ReaderView extends View {
        /**
         * animX and animAlpha are set by animateTurn and read in onDraw; downX and downY are the
         * raw coordinates where the current touch began.
         */
        private float downX, downY, animX = 0, animAlpha = 1;
        private boolean moved;
        /**
         * One shared instance, so removeCallbacks in onSizeChanged can cancel a pending reflow and
         * only the last size change within 200 ms rebuilds.
         */
        private final Runnable reflowRunnable = () -> {
            if (data != null) reflow();
        };

        ReaderView(Context c) {
            super(c);
            setBackgroundColor(themeBg);
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(themeInk);
        }

        /**
         * Created in the constructor; applyThemeColors and buildPages both set its colour.
         */
        private TextPaint textPaint;

        /* 分页测量 */
        void buildPages(List<Page> out) {
            // The padding fields are set only in onSizeChanged, so before the first size change
            // this is the full view size.
            int W = getWidth() - padL - padR;
            int H = getHeight() - padT - padB;
            if (W <= 0 || H <= 0) return;

            // Set again on each build because the font size may have changed since the last one.
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, getResources().getDisplayMetrics()));
            textPaint.setColor(themeInk);

            List<Unit> units = splitChapters(data.content);
            for (Unit u : units) {
                // Lines are trimmed and blank ones dropped, then joined again by single newlines,
                // so page text loses its original indentation and empty lines.
                String[] raw = u.body.split("\n");
                List<String> paras = new ArrayList<>();
                for (String p : raw) if (!p.trim().isEmpty()) paras.add(p.trim());

                boolean hasHead = u.head != null;
                // A heading with no body gets a page of its own.
                if (paras.isEmpty()) {
                    if (u.head != null) pushText(out, u.head, "", W, H);
                    continue;
                }
                // cur collects the paragraphs of the page being filled; hasHead stays true only
                // until a chapter's first page is pushed, so the heading appears once.
                StringBuilder cur = new StringBuilder();
                for (String para : paras) {
                    String rest = para;
                    while (!rest.isEmpty()) {
                        String test = cur.length() == 0 ? rest : cur + "\n" + rest;
                        // If the whole rest of the paragraph fits under what is already collected,
                        // it joins cur and the loop moves on to the next paragraph.
                        if (heightOf(hasHead ? u.head : null, test, W) <= H) {
                            cur = new StringBuilder(test); break;
                        }
                        // cur 已满：在 rest 顶部二分到最多可容字数
                        int lo = 1, hi = rest.length(), ok = 0;
                        while (lo <= hi) {
                            int mid = (lo + hi) >>> 1;
                            String t = cur.length() == 0 ? rest.substring(0, mid) : cur + "\n" + rest.substring(0, mid);
                            if (heightOf(hasHead ? u.head : null, t, W) <= H) { ok = mid; lo = mid + 1; }
                            else hi = mid - 1;
                        }
                        // When nothing fits, the collected text becomes a page and rest is tried
                        // again on an empty one. If even an empty page cannot take one character,
                        // up to 30 are forced so the loop still moves forward.
                        if (ok <= 0) {
                            if (cur.length() > 0) { pushText(out, hasHead ? u.head : null, cur.toString(), W, H); cur.setLength(0); hasHead = false; continue; }
                            ok = Math.min(30, rest.length());
                        }
                        // The cut moves back to the last sentence or clause mark when that mark
                        // lies past 60% of the fit. E.g. ok = 100 with the last 。 at 80 gives cut
                        // 81, while a mark at 50 leaves cut at 100.
                        int cut = ok;
                        if (cut < rest.length()) {
                            String seg = rest.substring(0, cut);
                            int pc = maxIdx(seg, '。', '！', '？', '；', '，');
                            if (pc > cut * 0.6) cut = pc + 1;
                        }
                        String piece = cur.length() == 0 ? rest.substring(0, cut) : cur + "\n" + rest.substring(0, cut);
                        pushText(out, hasHead ? u.head : null, piece, W, H);
                        hasHead = false; cur.setLength(0);
                        rest = rest.substring(cut);
                    }
                }
                // Flushes the remaining text as the unit's last page.
                if (cur.length() > 0 || (hasHead && u.head != null))
                    pushText(out, hasHead ? u.head : null, cur.toString(), W, H);
            }
        }

        /**
         * Returns the greatest last index of any given character, or -1 when none occurs.
         */
        private int maxIdx(String s, char... cs) {
            int m = -1;
            for (char c : cs) { int i = s.lastIndexOf(c); if (i > m) m = i; }
            return m;
        }

        /**
         * Builds the same spans as heightOf, so a page drawn from this layout has the height that
         * was measured for it.
         */
        private void pushText(List<Page> out, String head, String body, int W, int H) {
            Page p = new Page(0);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (head != null) {
                // The heading is bold at 1.16 times the body size, followed by a blank line.
                int fsPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp * 1.16f, getResources().getDisplayMetrics());
                int hs = ssb.length(); ssb.append(head);
                ssb.setSpan(new AbsoluteSizeSpan(fsPx), hs, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), hs, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n\n");
            }
            ssb.append(body);
            p.content = ssb;
            p.layout = makeLayout(ssb, W);
            out.add(p);
        }

        /**
         * Both paths use a 1.9 line-spacing multiplier with font padding included; on API 26 and
         * later the text is also justified between words.
         */
        private Layout makeLayout(CharSequence text, int W) {
            if (Build.VERSION.SDK_INT >= 26) {
                return StaticLayoutBuilder.create(text, textPaint, W);
            }
            return new StaticLayout(text, textPaint, W, Layout.Alignment.ALIGN_NORMAL, 1.9f, 0, true);
        }

        /**
         * Builds a complete layout on every call, so each binary-search step costs one layout; 2
         * px is added to the measured height.
         */
        private int heightOf(String head, String body, int W) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (head != null) {
                int fsPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp * 1.16f, getResources().getDisplayMetrics());
                int hs = ssb.length(); ssb.append(head);
                ssb.setSpan(new AbsoluteSizeSpan(fsPx), hs, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), hs, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("\n\n");
            }
            ssb.append(body);
            return makeLayout(ssb, W).getHeight() + 2;
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Padding is 22 dp on the sides and 48 dp at the bottom, which leaves room for the
            // footer drawn 18 dp above the bottom edge.
            padL = padR = Ui.dp(getContext(), 22);
            padT = Ui.dp(getContext(), 64);
            int sb = 0;
            // Looks up the platform status bar height; when the resource is absent, nothing is
            // added.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) sb = getResources().getDimensionPixelSize(id);
            padT += sb;   // 避开状态栏
            padB = Ui.dp(getContext(), 48);
            removeCallbacks(reflowRunnable);
            postDelayed(reflowRunnable, 200);
        }
        private int padL, padR, padT, padB;

        /* ---- 绘制 ---- */
        @Override protected void onDraw(Canvas canvas) {
            // Painting the theme colour here keeps the background right even before the view's own
            // background is updated.
            canvas.drawColor(themeBg);
            if (pages.isEmpty()) return;
            // The index is clamped so a stale pageIdx cannot go past the end of the list.
            Page p = pages.get(Math.min(pageIdx, pages.size() - 1));
            int W = getWidth() - padL - padR, H = getHeight() - padT - padB;
            int left = padL, top = padT;

            canvas.save();
            // The slide offset and fade cover the page and its footer; the flash message is drawn
            // after the restore, so it does not move.
            canvas.translate(animX, 0);
            boolean layered = animAlpha < 1f;
            // An offscreen layer is used only while the page fades in, when alpha is below 1.
            if (layered) canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(),
                    Math.round(animAlpha * 255), Canvas.ALL_SAVE_FLAG);

            if (p.type == 1) drawAd(canvas, left, top, W, H);
            else if (p.type == 2) drawStudio(canvas);
            else if (p.layout != null) {
                canvas.save();
                canvas.translate(left, top);
                p.layout.draw(canvas);
                canvas.restore();
            }

            // 页脚
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
            fp.setColor(themeInk); fp.setAlpha(120);
            fp.setTextSize(Ui.dp(getContext(), 11));
            fp.setTextAlign(Paint.Align.CENTER);
            String foot = (data == null ? "" : data.title + " · ") + (pageIdx + 1) + " / " + pages.size();
            canvas.drawText(foot, getWidth() / 2f, getHeight() - Ui.dp(getContext(), 18), fp);

            if (layered) canvas.restore();
            canvas.restore();

            // 翻页提示
            if (System.currentTimeMillis() < flashUntil) {
                Paint fl = new Paint(Paint.ANTI_ALIAS_FLAG);
                fl.setColor(themeInk); fl.setAlpha(180);
                fl.setTextSize(Ui.dp(getContext(), 15));
                fl.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(flashText, getWidth() / 2f, getHeight() / 2f, fl);
                postInvalidateOnAnimation();
            }
        }

        private void drawAd(Canvas canvas, int left, int top, int W, int H) {
            // Reads the current page again instead of taking it from onDraw.
            Page p = pages.get(Math.min(pageIdx, pages.size() - 1));
            // An index past the list (before prefetching finishes) or a failed download gives null
            // and the placeholder text.
            Bitmap bmp = (p.adIndex >= 0 && p.adIndex < adBmps.size()) ? adBmps.get(p.adIndex) : null;
            if (bmp == null) {
                Paint loadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                loadingPaint.setColor(themeInk);
                loadingPaint.setAlpha(120);
                loadingPaint.setTextSize(Ui.dp(getContext(), 14));
                loadingPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("广告图加载中…", getWidth() / 2f, getHeight() / 2f, loadingPaint);
                return;
            }
            float bw = bmp.getWidth(), bh = bmp.getHeight();
            float maxW = W, maxH = H * 0.82f;
            // Scales to fit the width and 82% of the height while keeping the aspect ratio, and
            // may enlarge. E.g. 800×1200 in W=1000, H=1500 gives s = min(1.25, 1.025) = 1.025.
            float s = Math.min(maxW / bw, maxH / bh);
            float dw = bw * s, dh = bh * s;
            // Centred in the content area, then raised 12 dp to leave room for the label below.
            float dx = left + (W - dw) / 2f, dy = top + (H - dh) / 2f - Ui.dp(getContext(), 12);

            // 卡片阴影
            RectF rf = new RectF(dx, dy, dx + dw, dy + dh);
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The rounded rectangle is filled with the paint's default colour under the bitmap so
            // the shadow shows around the card.
            cp.setShadowLayer(Ui.dp(getContext(), 18), 0, Ui.dp(getContext(), 8), 0x66000000);
            canvas.drawRoundRect(rf, Ui.dp(getContext(), 14), Ui.dp(getContext(), 14), cp);
            canvas.drawBitmap(bmp, null, rf, null);

            // 标签
            Paint tag = new Paint(Paint.ANTI_ALIAS_FLAG);
            tag.setColor(themeInk); tag.setAlpha(130);
            tag.setTextSize(Ui.dp(getContext(), 11));
            tag.setLetterSpacing(0.3f);
            tag.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("ADVERTISEMENT", getWidth() / 2f, dy + dh + Ui.dp(getContext(), 30), tag);
        }

        private void drawStudio(Canvas canvas) {
            Paint faint = new Paint(Paint.ANTI_ALIAS_FLAG);
            faint.setColor(themeInk); faint.setAlpha(110);
            faint.setTextSize(Ui.dp(getContext(), 13));
            faint.setLetterSpacing(0.5f);
            faint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("— 全文完 —", getWidth() / 2f, getHeight() / 2f - Ui.dp(getContext(), 48), faint);

            Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
            big.setColor(studioRed); big.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            big.setTextSize(Ui.dp(getContext(), 38));
            // Keeps the studio colour's RGB with alpha 0x66 for the glow.
            big.setShadowLayer(Ui.dp(getContext(), 20), 0, Ui.dp(getContext(), 4), (studioRed & 0xFFFFFF) | 0x66000000);
            big.setTextAlign(Paint.Align.CENTER);
            String s = data.studio == null ? "" : data.studio;
            float maxW = getWidth() - Ui.dp(getContext(), 48);
            List<String> lines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            // Greedy wrap one character at a time: when adding the next character would pass maxW,
            // the line is pushed first. A single character wider than maxW still gets a line of
            // its own.
            for (int i = 0; i < s.length(); i++) {
                String t = line.toString() + s.charAt(i);
                if (big.measureText(t) > maxW && line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                line.append(s.charAt(i));
            }
            if (line.length() > 0) lines.add(line.toString());
            float fh = big.descent() - big.ascent();
            // The first baseline sits (n-1)·fh/2 above the centre, and each next line is 1.35·fh
            // lower.
            float y = getHeight() / 2f - (lines.size() - 1) * fh / 2f;
            for (String l : lines) { canvas.drawText(l, getWidth() / 2f, y, big); y += fh * 1.35f; }
        }

        private String flashText = ""; private long flashUntil = 0;
        /**
         * The page starts 34 dp off in the turn direction and fully clear, then eases to no offset
         * and full opacity over 280 ms. Forward turns (dir 1) come in from the right.
         */
        void animateTurn(float dir) {
            animX = Ui.dp(getContext(), 34) * dir;
            animAlpha = 0;
            ValueAnimatorLike.run(280, f -> { animX = Ui.dp(getContext(), 34) * dir * (1 - f); animAlpha = f; invalidate(); });
        }
        /**
         * Shows the message for 1300 ms; onDraw keeps redrawing until then.
         */
        private void flash(String msg) { flashText = msg; flashUntil = System.currentTimeMillis() + 1300; invalidate(); }

        /* ---- 触摸 ---- */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on down is needed to receive the following move and up
                    // events.
                    downX = e.getRawX(); downY = e.getRawY(); moved = false; return true;
                case MotionEvent.ACTION_MOVE:
                    // Only horizontal travel over 10 dp counts as a drag; vertical drift alone
                    // still ends as a tap.
                    if (Math.abs(e.getRawX() - downX) > Ui.dp(getContext(), 10)) moved = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    int slop = Ui.dp(getContext(), 55);
                    // A tap on the left 30% goes back and one on the right 30% goes forward; the
                    // middle band does nothing here.
                    if (!moved) {
                        float xr = e.getX() / getWidth();
                        if (xr < 0.30f) prev();
                        else if (xr > 0.70f) next();
                    } else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.6f) {
                        if (dx < 0) next(); else prev();
                    }
                    return true;
            }
            return super.onTouchEvent(e);
        }
        private void next() {
            // At either end the reader gets a flash message in place of a page turn.
            if (pageIdx >= pages.size() - 1) readerView.flash("已经是最后一页了");
            else go(pageIdx + 1, 1f);
        }
        private void prev() {
            if (pageIdx <= 0) readerView.flash("已经是第一页了");
            else go(pageIdx - 1, -1f);
        }
    }

    /** API 26+ 两端对齐的 StaticLayout 构建 */
    private static class StaticLayoutBuilder {
        /**
         * Lays out the whole text with no extra spacing and a 1.9 line-spacing multiplier,
         * matching the older constructor path.
         */
        static Layout create(CharSequence t, TextPaint p, int w) {
            return StaticLayout.Builder.obtain(t, 0, t.length(), p, w)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0, 1.9f)
                    .setIncludePad(true)
                    .setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
                    .build();
        }
    }

    /** ValueAnimator 小工具：0→1 动画回调 */
    private static class ValueAnimatorLike {
        /**
         * Feeds values from 0 to 1 to tick over dur milliseconds, with the default interpolator,
         * on the thread that started the animator.
         */
        static void run(long dur, Tick tick) {
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(dur);
            anim.addUpdateListener(a -> tick.onTick((float) a.getAnimatedValue()));
            anim.start();
        }
        interface Tick { void onTick(float v); }
    }

    /**
     * Back steps down one island state: settings returns to the nav panel, an open island closes,
     * and only a closed island leaves the activity.
     */
    @Override public void onBackPressed() {
        if (island.state() == DynamicIsland.State.SET) island.showNav();
        else if (island.state() == DynamicIsland.State.OPEN) island.close();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Interrupts fetches still running; nothing here removes runnables already posted to main.
        ioExecutor.shutdownNow();
    }
}
