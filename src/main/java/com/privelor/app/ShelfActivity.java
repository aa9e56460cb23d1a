/*
 * Shows the catalogue of works as a card grid that adapts its column count and is filtered live by
 * the search box. Each card opens a detail dialog with a favourite toggle, a rating and comment
 * form, the comment list and a button that opens the reader. Every network call runs on the io
 * pool and posts its result back through the main handler, so views and the all/shown lists are
 * only changed on the main thread. load fills all, applyFilter derives shown from all plus the
 * search text, and NovelAdapter renders shown. Cover loads check a view tag, so a late bitmap only
 * lands on the view it was requested for.
 */
package com.privelor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privelor.app.model.Comment;
import com.privelor.app.model.Novel;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.net.Session;
import com.privelor.app.net.UpdateChecker;
import com.privelor.app.ui.AspectImageView;
import com.privelor.app.ui.DynamicIsland;
import com.privelor.app.ui.Views;
import com.privelor.app.util.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 书库主页：展示全部作品，点作品弹详情 → 开始阅读进入阅读器。
 * 顶栏灵动岛：分类 Tab（书库/聊天/管理后台）。
 */
public class ShelfActivity extends Activity {

    // 无封面时用渐变色轮着占位
    private static final int[][] PALETTE = {
            {0xFF7C5CFF, 0xFF22D3EE}, {0xFFF472B6, 0xFF7C5CFF},
            {0xFF22D3EE, 0xFF3B82F6}, {0xFFF59E0B, 0xFFF472B6},
            {0xFF10B981, 0xFF22D3EE}, {0xFF8B5CF6, 0xFFEC4899},
    };

    /**
     * A cached pool lets the list load, the account lookup, the favourite calls and the comment
     * calls run at the same time; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Background tasks post their results here because views may only be changed on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private RecyclerView grid;
    private LinearLayout emptyBox;
    private TextView emptyText;
    private ProgressBar spinner;
    private EditText search;
    private DynamicIsland island;   // 顶栏灵动岛：Tab 切页
    private LinearLayout userChip;  // 顶栏右上角的账号胶囊（头像 + 登录入口）
    private ImageView chipAvatar;
    private TextView chipText;

    /**
     * Replaced only after a successful load on the main thread; a failed load leaves the previous
     * list in place.
     */
    private final List<Novel> all = new ArrayList<>();   // 服务端返回的全部作品
    /**
     * The adapter's count and bind both read this list, so every rebuild must be followed by
     * notifyDataSetChanged, as applyFilter does.
     */
    private final List<Novel> shown = new ArrayList<>(); // 按搜索词过滤后展示的
    private NovelAdapter adapter;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Runs first, ahead of the requests made by load(), by refreshChip through onResume, and
        // by the update check.
        Session.init(getApplication());
        setContentView(R.layout.activity_shelf);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        grid = findViewById(R.id.grid);
        emptyBox = findViewById(R.id.empty);
        emptyText = findViewById(R.id.emptyText);
        spinner = findViewById(R.id.spinner);
        search = findViewById(R.id.search);
        final View scrim = findViewById(R.id.scrim);

        adapter = new NovelAdapter();
        grid.setAdapter(adapter);
        grid.addItemDecoration(new Gap(Ui.dp(this, 12)));
        // Installs the grid's layout manager; it must run before the first layout pass.
        applySpan();

        // 顶栏灵动岛：收起是胶囊，点开 3 个分类 Tab
        island = new DynamicIsland(this, 126, 0);
        island.setOpenWidthDp(400);
        island.setContent(buildMini(), buildNav(), null);
        island.attach(findViewById(android.R.id.content), scrim);
        buildUserChip();

        // Each keystroke re-filters the list that is already loaded, locally; no request is made.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { applyFilter(); }
            public void afterTextChanged(Editable e) {}
        });
        // 空状态整块可点 = 重试（加载中不重复请求）
        emptyBox.setOnClickListener(v -> { if (spinner.getVisibility() != View.VISIBLE) load(); });

        // Shows the loading state at once; the result arrives later through main.
        load();
        // 检查新版本
        UpdateChecker.check(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshChip(); // 返回时刷新登录态
    }

    /** 顶栏右上角账号胶囊：头像 + 登录状态，点了进账号/个人页。常驻顶栏 */
    private void buildUserChip() {
        userChip = new LinearLayout(this);
        userChip.setOrientation(LinearLayout.HORIZONTAL);
        userChip.setGravity(Gravity.CENTER_VERTICAL);
        int hp = Ui.dp(this, 5);
        userChip.setPadding(Ui.dp(this, 12), hp, Ui.dp(this, 14), hp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33171427);
        // A radius of 999 is far larger than half the chip height, so both ends are drawn fully
        // rounded.
        bg.setCornerRadius(999);
        bg.setStroke(Ui.dp(this, 1), 0x22FFFFFF);
        userChip.setBackground(bg);

        chipAvatar = new ImageView(this);
        int s = Ui.dp(this, 28);
        chipAvatar.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        chipAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A placeholder initial avatar stays until refreshChip learns the login state.
        chipAvatar.setImageBitmap(Views.initialAvatar("A", s));
        userChip.addView(chipAvatar);

        chipText = new TextView(this);
        chipText.setText("登录 / 注册");
        chipText.setTextColor(0xFFECEAFB);
        chipText.setTextSize(12);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(this, 8);
        chipText.setLayoutParams(lp);
        userChip.addView(chipText);

        // The starting target is the account screen; refreshChip replaces this listener once the
        // login state is known.
        userChip.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));

        // The chip is added to the window content root above the inflated layout, so it stays
        // fixed while the grid scrolls.
        FrameLayout root = findViewById(android.R.id.content);
        FrameLayout.LayoutParams cp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.TOP | Gravity.END;
        // Adds the status bar height so the chip sits below the status bar instead of under it.
        cp.topMargin = Ui.dp(this, 14) + statusBar();
        cp.rightMargin = Ui.dp(this, 16);
        root.addView(userChip, cp);
    }

    private int statusBar() {
        // Looks up the platform's status_bar_height dimen by name and returns 0 when that resource
        // is not found.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** 刷新账号胶囊：已登录显示头像，未登录显示"登录 / 注册" */
    private void refreshChip() {
        // Called from every onResume, so a login or logout done in the account or profile screen
        // shows on return.
        io.execute(() -> {
            User u = null;
            // Any failure, including having no session, is treated the same as being logged out.
            try { u = Api.ucenter(); } catch (Exception ignored) {}
            final User user = u;
            main.post(() -> {
                if (user == null) {
                    // The logged-out branch restores the text, padding, placeholder and login
                    // target, undoing an earlier logged-in state.
                    chipText.setVisibility(View.VISIBLE);
                    chipText.setText("登录 / 注册");
                    int hp = Ui.dp(this, 5);
                    userChip.setPadding(Ui.dp(this, 12), hp, Ui.dp(this, 14), hp);
                    chipAvatar.setImageBitmap(Views.initialAvatar("A", Ui.dp(this, 28)));
                    userChip.setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));
                } else {
                    chipText.setVisibility(View.GONE);
                    // 已登录只露头像；点开个人页
                    int p = Ui.dp(this, 4);
                    userChip.setPadding(p, p, p, p);
                    String av = user.avatar;
                    // When avatar is null, empty or the literal string "null", falls back to a
                    // server avatar path built from user.code.
                    if (av == null || av.isEmpty() || "null".equals(av)) av = "avatar.php?u=" + user.code;
                    Views.bindAvatar(chipAvatar, av, user.username);
                    userChip.setOnClickListener(v -> startActivity(new Intent(this, MeActivity.class)));
                }
            });
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The platform calls this only for changes the activity declares it handles itself;
        // otherwise the activity is recreated and onCreate calls applySpan again.
        super.onConfigurationChanged(newConfig);
        applySpan(); // 旋转屏、窗口宽度变化时重算列数
    }

    /** 按屏宽（dp）自适应列数：≥720 四列，≥520 三列，否则两列。 */
    private void applySpan() {
        // Example: a width of 600dp gives 3 columns and 400dp gives 2.
        float dp = getResources().getConfiguration().screenWidthDp;
        int n = dp >= 720 ? 4 : dp >= 520 ? 3 : 2;
        // Each call installs a new GridLayoutManager in place of the old one.
        grid.setLayoutManager(new GridLayoutManager(this, n));
    }

    /* ---------------- 灵动岛：收起情况 ---------------- */

    private View buildMini() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        View dot = new View(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
        dlp.rightMargin = Ui.dp(this, 8);
        dot.setLayoutParams(dlp);
        dot.setBackgroundResource(R.drawable.bg_dot);
        TextView t = new TextView(this);
        t.setText("AURA");
        t.setTextColor(0xFFEEF1FF);
        t.setTextSize(12);
        t.setLetterSpacing(0.24f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(dot);
        row.addView(t);
        return row;
    }

    /* ---------------- 灵动岛：展开情况（3 个分类 Tab） ---------------- */

    private View buildNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);

        // Only the library pill is styled as selected, and taps do not move the highlight.
        final TextView library = pill("书库", true);
        final TextView talk = pill("聊天", false);
        final TextView admin = pill("管理后台", false);
        // This screen is the library, so its tab just closes the island and reloads from the
        // server.
        library.setOnClickListener(v -> { island.close(); load(); });
        talk.setOnClickListener(v -> { island.close(); startActivity(new Intent(this, TalkActivity.class)); });
        admin.setOnClickListener(v -> { island.close(); startActivity(new Intent(this, AdminActivity.class)); });
        nav.addView(library);
        nav.addView(talk);
        nav.addView(admin);
        return nav;
    }

    private TextView pill(String text, boolean on) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(13.5f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 15), Ui.dp(this, 9), Ui.dp(this, 15), Ui.dp(this, 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = Ui.dp(this, 6);
        t.setLayoutParams(lp);
        if (on) { t.setBackgroundResource(R.drawable.bg_pill_on); t.setTextColor(0xFFFFFFFF); }
        else t.setTextColor(0xFFC7CDEA);
        return t;
    }

    /* ---------------- 拉取 & 过滤 ---------------- */

    private void load() {
        // The spinner and the empty box are both shown so the box can carry the loading text; the
        // box's retry click checks the spinner, which blocks repeat requests while loading.
        spinner.setVisibility(View.VISIBLE);
        emptyBox.setVisibility(View.VISIBLE);
        emptyText.setText("正在加载书库…");
        io.execute(() -> {
            try {
                List<Novel> data = Api.novels();
                main.post(() -> {
                    all.clear();
                    all.addAll(data);
                    // The box is hidden before applyFilter so that its first branch can tell an
                    // empty catalogue apart: all is empty and the box is not visible, so it shows
                    // "书库空空如也".
                    emptyBox.setVisibility(View.GONE);
                    applyFilter();
                });
            } catch (Exception e) {
                main.post(() -> {
                    // Hiding the spinner re-enables the tap-to-retry handler on the empty box.
                    spinner.setVisibility(View.GONE);
                    emptyBox.setVisibility(View.VISIBLE);
                    emptyText.setText("加载失败：" + e.getMessage() + "\n点击重试");
                });
            }
        });
    }

    private void applyFilter() {
        // The query is trimmed and lowercased in the default locale, and matching is by substring.
        // Example: " Sea " becomes "sea", which matches the title "Deep Sea" or an author
        // containing it. An empty query keeps every work.
        String q = search.getText().toString().trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (Novel n : all) {
            if (q.isEmpty()
                    || n.title.toLowerCase(Locale.getDefault()).contains(q)
                    || n.author.toLowerCase(Locale.getDefault()).contains(q)) shown.add(n);
        }
        // A full refresh, because shown was rebuilt from scratch.
        adapter.notifyDataSetChanged();
        // There are three outcomes: an empty catalogue after a load, no match in a non-empty
        // catalogue, or results. While a load is running, all is empty and the box is visible, so
        // nothing changes and the loading text stays while the user types.
        if (all.isEmpty() && emptyBox.getVisibility() != View.VISIBLE) {
            spinner.setVisibility(View.GONE);
            emptyBox.setVisibility(View.VISIBLE);
            emptyText.setText("书库空空如也");
        } else if (shown.isEmpty()) {
            if (!all.isEmpty()) {
                spinner.setVisibility(View.GONE);
                emptyBox.setVisibility(View.VISIBLE);
                emptyText.setText("没有匹配的作品");
            }
        } else emptyBox.setVisibility(View.GONE);
    }

    private void openReader(int id) {
        Intent i = new Intent(this, ReaderActivity.class);
        // The reader receives only the numeric work id, under the "id" extra.
        i.putExtra("id", id);
        startActivity(i);
    }

    /** 提示登录，并直接把用户带去登录页（评价/收藏都需要登录） */
    private void goLogin() {
        // Used when the server answers 401 to a favourite or comment call.
        Ui.toast(this, "请先登录");
        startActivity(new Intent(this, AccountActivity.class));
    }

    /* ---------------- 封面渐变（手机端自画） ---------------- */

    /** 按标题稳定取色的渐变背景 */
    static GradientDrawable coverBg(Context ctx, String seed) {
        // Uses the same multiply-by-31 loop as String.hashCode, with int overflow wrapping, so a
        // given title always maps to the same colour pair.
        int h = 0;
        for (int i = 0; i < seed.length(); i++) h = h * 31 + seed.charAt(i);
        // floorMod keeps the index in 0..5 even when h has overflowed to a negative value.
        // Example: "ab" gives 97*31+98 = 3105, and 3105 mod 6 = 3, which selects the fourth pair.
        int[] pair = PALETTE[Math.floorMod(h, PALETTE.length)];
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{pair[0], pair[1]});
        g.setCornerRadius(Ui.dp(ctx, 16));
        return g;
    }

    static String initial(String title) {
        String t = title.trim();
        // Returns the first UTF-16 unit of the trimmed title; a blank title gives "A".
        return t.isEmpty() ? "A" : t.substring(0, 1);
    }

    /** 绑定封面：有 coverUrl 就拉网络图，没有/加载失败退回渐变色块 + 首字 */
    private void bindCover(ImageView iv, Novel n) {
        // ViewHolder 会复用：先清图和 tag，防止上一个卡片的图闪现
        iv.setImageDrawable(null);
        // The gradient appears immediately and stays as the background when no image arrives.
        iv.setBackground(coverBg(iv.getContext(), n.title));
        final String tag = n.coverUrl();
        // The tag is compared in the callback. Once a recycled holder is bound to another work it
        // carries a new tag, so an older callback fails the check and leaves the view alone.
        iv.setTag(tag);
        if (!n.coverUrl().isEmpty()) {
            Img.load(n.coverUrl(), bmp -> main.post(() -> {
                if (tag != null && tag.equals(iv.getTag()) && bmp != null) {
                    // On success the gradient is removed so only the bitmap shows.
                    iv.setBackground(null);
                    iv.setImageBitmap(bmp);
                } else if (bmp == null && tag != null && tag.equals(iv.getTag())) {
                    // 加载失败：退回渐变 + 大号首字
                    iv.setBackground(coverBg(iv.getContext(), n.title));
                    iv.setImageBitmap(initialBmp(n.title));
                }
            }));
        } else {
            // With no URL, the initial is drawn over the gradient background.
            iv.setImageBitmap(initialBmp(n.title));
        }
    }

    /** 渲染一张"首字"封面：白字居中 */
    private Bitmap initialBmp(String title) {
        // Draws a 120dp square. The text size is 42% of the side, and the baseline sits 15% of the
        // side below the centre so the glyph looks vertically centred. Example at 3x density: s =
        // 360px, text size 151.2px, baseline y = 234.
        int s = Ui.dp(this, 120);
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xCCFFFFFF);
        p.setTextSize(s * 0.42f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        c.drawText(initial(title), s / 2f, s / 2f + s * 0.15f, p);
        return b;
    }

    /* ---------------- 作品详情对话框 ---------------- */

    private void showDetail(Novel n) {
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = Ui.dp(this, 20);
        // 内容多（评价表单 + 评论列表）时整体滚动，顶层高度封顶
        MaxHeightScrollView sv = new MaxHeightScrollView(this);
        // Caps the dialog content at 82% of the screen height; for example, a 2400px screen gives
        // 1968px.
        sv.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.82f));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF14121F);
        bg.setCornerRadius(Ui.dp(this, 22));
        bg.setStroke(Ui.dp(this, 1), 0x22FFFFFF);
        box.setBackground(bg);
        sv.addView(box);

        // 顶部：封面 + 作品信息
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        ImageView cv = new ImageView(this);
        int coverW = Ui.dp(this, 110);
        // Height is 4/3 of the width: 110dp gives 146.67, which rounds to 147dp.
        LinearLayout.LayoutParams cvp = new LinearLayout.LayoutParams(coverW, Math.round(coverW * 4f / 3f));
        cv.setLayoutParams(cvp);
        cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cv.setBackground(coverBg(this, n.title));
        top.addView(cv);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(this, 16), 0, 0, 0);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
        info.setLayoutParams(ip);

        TextView code = new TextView(this);
        code.setText(n.code());
        code.setTextSize(10.5f);
        code.setTextColor(0xFF8E88B0);
        info.addView(code);

        TextView title = new TextView(this);
        title.setText(n.title);
        title.setTextSize(19);
        title.setTextColor(0xFFF3F1FF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        info.addView(title);

        TextView author = new TextView(this);
        author.setText("作者 · " + n.author);
        author.setTextSize(12.5f);
        author.setTextColor(0xFFB6B0D8);
        author.setPadding(0, Ui.dp(this, 8), 0, 0);
        info.addView(author);

        TextView meta = new TextView(this);
        // Example: with an empty studio and 12 chapters this shows "12 章"; a non-empty studio is
        // prefixed followed by " · ".
        meta.setText((n.studio == null || n.studio.isEmpty() ? "" : n.studio + " · ") + n.chapters + " 章");
        meta.setTextSize(11.5f);
        meta.setTextColor(0xFF7E789C);
        meta.setPadding(0, Ui.dp(this, 6), 0, 0);
        info.addView(meta);

        // 收藏按钮（先查一次状态，登录用户可取消/添加）
        final TextView fav = new TextView(this);
        fav.setText("♡ 收藏");
        fav.setTextSize(13);
        fav.setTextColor(0xFFC7CDEA);
        fav.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
        GradientDrawable favBg = new GradientDrawable();
        favBg.setColor(0x1FFFFFFF);
        favBg.setCornerRadius(999);
        favBg.setStroke(Ui.dp(this, 1), 0x33FFFFFF);
        fav.setBackground(favBg);
        LinearLayout.LayoutParams fvp = new LinearLayout.LayoutParams(-2, -2);
        fvp.topMargin = Ui.dp(this, 10);
        fav.setLayoutParams(fvp);
        info.addView(fav);
        // A one-element array lets the lambdas write the state. Each toggle overwrites it from the
        // io thread; the style is applied on the main thread. Once tapped, the initial status
        // reply is dropped, so a late one cannot undo the toggle.
        final boolean[] faved = {false}, tapped = {false};
        fav.setOnClickListener(v -> {
            tapped[0] = true;
            // The button stays disabled until the reply arrives, so repeated taps cannot send
            // overlapping toggles.
            fav.setEnabled(false);
            io.execute(() -> {
                try {
                    // The server returns the new state, which is stored and then applied on the
                    // main thread.
                    faved[0] = Api.favToggle(n.id);
                    main.post(() -> { fav.setEnabled(true); applyFavStyle(fav, faved[0]); });
                } catch (Api.ApiException e) {
                    main.post(() -> {
                        fav.setEnabled(true);
                        // A 401 means not logged in and leads to the login screen; other API
                        // errors show the server's message; any other exception shows a generic
                        // network toast.
                        if (e.code == 401) goLogin();
                        else Ui.toast(this, e.getMessage());
                    });
                } catch (Exception ex) {
                    main.post(() -> { fav.setEnabled(true); Ui.toast(this, "网络错误"); });
                }
            });
        });
        // 进场先查一次收藏状态（失败静默保持未收藏）
        io.execute(() -> {
            try {
                boolean on = Api.favStatus(n.id);
                main.post(() -> { if (!tapped[0]) applyFavStyle(fav, faved[0] = on); });
            } catch (Exception ignored) {}
        });
        top.addView(info);
        box.addView(top);

        // The intro is shown only when it is non-empty, and is capped at 6 lines.
        if (n.intro != null && !n.intro.isEmpty()) {
            TextView intro = new TextView(this);
            intro.setText(n.intro);
            intro.setTextSize(13);
            intro.setTextColor(0xFFC9C4E4);
            intro.setLineSpacing(Ui.dp(this, 4), 1.1f);
            intro.setMaxLines(6);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(this, 16);
            intro.setLayoutParams(lp);
            box.addView(intro);
        }

        // 底部按钮：关闭 / 开始阅读
        LinearLayout btns = new LinearLayout(this);
        btns.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.dp(this, 16);
        btns.setLayoutParams(bp);
        TextView cancel = dialogBtn("关闭", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        TextView read = dialogBtn("开始阅读", true);
        // The dialog is dismissed before the reader starts, so it is gone when the user returns.
        read.setOnClickListener(v -> { dlg.dismiss(); openReader(n.id); });
        btns.addView(cancel);
        btns.addView(read);
        box.addView(btns);

        // 分割线 + 评分与评论
        View divider = new View(this);
        divider.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams dvp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 1));
        dvp.topMargin = Ui.dp(this, 18);
        dvp.bottomMargin = Ui.dp(this, 14);
        divider.setLayoutParams(dvp);
        box.addView(divider);

        LinearLayout cmtHead = new LinearLayout(this);
        cmtHead.setGravity(Gravity.CENTER_VERTICAL);
        cmtHead.setOrientation(LinearLayout.HORIZONTAL);
        TextView cmtTitle = Views.sectionTitle(this, "评分与评论");
        cmtHead.addView(cmtTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView cmtSummary = new TextView(this);
        cmtSummary.setTextSize(12);
        cmtSummary.setTextColor(0xFFFFC24B);
        cmtHead.addView(cmtSummary);
        box.addView(cmtHead);

        // 评论输入区（已登录可评/改；未登录点提交引导登录）
        LinearLayout formBox = new LinearLayout(this);
        formBox.setOrientation(LinearLayout.VERTICAL);
        formBox.setBackground(Views.cardBg(this));
        formBox.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams fbp = new LinearLayout.LayoutParams(-1, -2);
        fbp.topMargin = Ui.dp(this, 12);
        formBox.setLayoutParams(fbp);
        box.addView(formBox);

        Views.StarPicker stars = new Views.StarPicker(this);
        formBox.addView(stars);

        EditText cmtInput = Views.input(this, "写下你的评价…", false);
        // Multi-line input with at least two visible lines, top-aligned like a text area.
        cmtInput.setSingleLine(false);
        cmtInput.setMinLines(2);
        cmtInput.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams cip = new LinearLayout.LayoutParams(-1, -2);
        cip.topMargin = Ui.dp(this, 10);
        cmtInput.setLayoutParams(cip);
        formBox.addView(cmtInput);

        TextView cmtSubmit = Views.primaryBtn(this, "发表评价");
        LinearLayout.LayoutParams csp = new LinearLayout.LayoutParams(-1, -2);
        csp.topMargin = Ui.dp(this, 10);
        cmtSubmit.setLayoutParams(csp);
        formBox.addView(cmtSubmit);

        LinearLayout cmtListBox = new LinearLayout(this);
        cmtListBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams clbp = new LinearLayout.LayoutParams(-1, -2);
        clbp.topMargin = Ui.dp(this, 8);
        cmtListBox.setLayoutParams(clbp);
        box.addView(cmtListBox);

        cmtSubmit.setOnClickListener(v -> {
            String content = cmtInput.getText().toString().trim();
            // Checked on the main thread before any request: the trimmed content must be non-empty
            // and at most 500 characters, counted as UTF-16 units by String.length.
            if (content.isEmpty()) { Ui.toast(this, "请填写评价内容"); return; }
            if (content.length() > 500) { Ui.toast(this, "评价不超过 500 字"); return; }
            cmtSubmit.setEnabled(false);
            // The rating is read from the picker view on the main thread, before the background
            // task starts.
            final int rating = stars.value();
            io.execute(() -> {
                try {
                    Api.postComment(n.id, rating, content);
                    main.post(() -> {
                        cmtSubmit.setEnabled(true);
                        // The input is cleared first, then loadComments refills the form if the
                        // server marks one of the returned comments as mine.
                        cmtInput.setText("");
                        Ui.toast(this, "评价已发表");
                        loadComments(n, cmtSummary, cmtListBox, stars, cmtInput);
                    });
                } catch (Api.ApiException e) {
                    main.post(() -> {
                        cmtSubmit.setEnabled(true);
                        if (e.code == 401) goLogin();
                        else Ui.toast(this, e.getMessage());
                    });
                } catch (Exception ex) {
                    main.post(() -> { cmtSubmit.setEnabled(true); Ui.toast(this, "网络错误"); });
                }
            });
        });

        dlg.setContentView(sv);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded box background show. The width is
            // 90% of the screen and the height wraps the content up to the scroll view's cap.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The dialog is shown before the cover and the comments load; both fill in afterwards.
        dlg.show();

        // 详情封面
        if (!n.coverUrl().isEmpty()) {
            final String tag = n.coverUrl();
            cv.setTag(tag);
            Img.load(n.coverUrl(), bmp -> main.post(() -> {
                // The isFinishing and tag checks keep a bitmap that arrives after the activity
                // starts finishing from being set.
                if (bmp != null && !isFinishing() && tag.equals(cv.getTag())) cv.setImageBitmap(bmp);
            }));
        } else {
            cv.setImageBitmap(initialBmp(n.title));
        }

        // 拉评论与评分
        loadComments(n, cmtSummary, cmtListBox, stars, cmtInput);
    }

    /** 收藏按钮样式：已收藏=实心，未收藏=空心描边 */
    private void applyFavStyle(TextView fav, boolean on) {
        // The on state is a filled colour with no stroke. The off state repeats the translucent,
        // stroked look the button is created with.
        fav.setText(on ? "♥ 已收藏" : "♡ 收藏");
        fav.setTextColor(on ? 0xFFFFFFFF : 0xFFC7CDEA);
        GradientDrawable g = new GradientDrawable();
        g.setColor(on ? 0xFFE84A6B : 0x1FFFFFFF);
        g.setCornerRadius(999);
        if (!on) g.setStroke(Ui.dp(this, 1), 0x33FFFFFF);
        fav.setBackground(g);
    }

    /** 拉取评论与评分概况，刷新对话框里的概况文字和评论列表（顺带回显登录用户自己的评价） */
    private void loadComments(Novel n, TextView summary, LinearLayout listBox,
                              Views.StarPicker picker, EditText input) {
        io.execute(() -> {
            try {
                Api.CommentsData d = Api.comments(n.id);
                main.post(() -> {
                    // Example: avg 4.26 with count 20 gives stars(4) followed by "4.3（20）"; a
                    // count of 0 gives "暂无评分".
                    summary.setText(d.count > 0
                            ? Views.stars((int) Math.round(d.avg)) + " "
                              + String.format(Locale.getDefault(), "%.1f", d.avg)
                              + "（" + d.count + "）"
                            : "暂无评分");
                    // Cleared first, so a reload after posting does not duplicate rows.
                    listBox.removeAllViews();
                    Comment mine = null;
                    for (Comment c : d.list) {
                        if (c.mine) mine = c; // 本人的评价另存一份回显，不进列表
                        else listBox.addView(commentRow(c));
                    }
                    // 登录用户的旧评价回显进输入区，改完再发即为更新
                    if (mine != null) {
                        picker.set(mine.rating);
                        input.setText(mine.content);
                        input.setHint("修改后再次发表即可更新评价");
                    }
                    // Based on the server list itself, so the placeholder appears only when d.list
                    // has no entries at all.
                    if (d.list.isEmpty()) {
                        TextView empty = Views.label(this, "还没有评价，来抢沙发吧～", 12.5f, 0xFF6E6890);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                        lp.topMargin = Ui.dp(this, 12);
                        empty.setLayoutParams(lp);
                        listBox.addView(empty);
                    }
                });
            } catch (Exception ignored) {
                // 拉评论失败不打扰：保持当前显示
            }
        });
    }

    /** 一条评论的展示行：头像 + 用户名 + 星级 + 身份徽章 + 内容/时间 */
    private View commentRow(Comment c) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackground(Views.cardBg(this));
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Ui.dp(this, 9);
        row.setLayoutParams(rp);

        ImageView ava = new ImageView(this);
        int sz = Ui.dp(this, 34);
        ava.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        // Avatar loading and its fallback for a missing avatar are left to Views.bindAvatar, given
        // the username.
        Views.bindAvatar(ava, c.avatar, c.username);
        row.addView(ava);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.leftMargin = Ui.dp(this, 10);
        col.setLayoutParams(cp);

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Views.label(this, c.username, 12.5f, 0xFFECEAFB);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        nameRow.addView(name);
        TextView st = Views.starsView(this, c.rating, 11);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-2, -2);
        stp.leftMargin = Ui.dp(this, 8);
        st.setLayoutParams(stp);
        nameRow.addView(st);
        col.addView(nameRow);
        // 用户名行追加身份徽章
        Views.nameBadges(nameRow, c.isCreator, c.titles);

        TextView content = Views.label(this, c.content, 13, 0xFFD6D2EE);
        content.setLineSpacing(Ui.dp(this, 3), 1.15f);
        LinearLayout.LayoutParams ctp = new LinearLayout.LayoutParams(-1, -2);
        ctp.topMargin = Ui.dp(this, 5);
        content.setLayoutParams(ctp);
        col.addView(content);

        TextView time = Views.label(this, c.time, 10.5f, 0xFF5E587C);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = Ui.dp(this, 4);
        time.setLayoutParams(tp);
        col.addView(time);
        row.addView(col);
        return row;
    }

    private TextView dialogBtn(String text, boolean primary) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(13.5f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 22), Ui.dp(this, 10), Ui.dp(this, 22), Ui.dp(this, 10));
        t.setTextColor(primary ? 0xFFFFFFFF : 0xFFB6B0D8);
        if (primary) t.setBackgroundResource(R.drawable.bg_btn_primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        // The left margin spaces the two buttons, which the END gravity of btns pushes to the
        // right edge.
        lp.leftMargin = Ui.dp(this, 10);
        t.setLayoutParams(lp);
        return t;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running tasks, and later execute calls on io are rejected.
        io.shutdownNow();
    }

    /* ---------------- RecyclerView ---------------- */

    private class NovelAdapter extends RecyclerView.Adapter<NovelAdapter.VH> {

        class VH extends RecyclerView.ViewHolder {
            LinearLayout card;
            AspectImageView cover;
            TextView badge, chap, title, author, updated;

            VH(View v) { super(v); }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout card = new LinearLayout(parent.getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card);
            card.setPadding(Ui.dp(parent.getContext(), 8), Ui.dp(parent.getContext(), 8),
                    Ui.dp(parent.getContext(), 8), Ui.dp(parent.getContext(), 10));

            // 封面区（叠加 code 徽章 + 章节数徽章）
            FrameLayout coverBox = new FrameLayout(parent.getContext());
            AspectImageView iv = new AspectImageView(parent.getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverBox.addView(iv, new FrameLayout.LayoutParams(-1, -2));

            TextView badge = chip(parent.getContext());
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
            blp.setMargins(Ui.dp(parent.getContext(), 6), Ui.dp(parent.getContext(), 6), 0, 0);
            badge.setLayoutParams(blp);
            coverBox.addView(badge);

            TextView chap = chip(parent.getContext());
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
            clp.setMargins(0, 0, Ui.dp(parent.getContext(), 6), Ui.dp(parent.getContext(), 6));
            chap.setLayoutParams(clp);
            coverBox.addView(chap);
            card.addView(coverBox, new LinearLayout.LayoutParams(-1, -2));

            TextView title = label(parent.getContext(), 13.5f, 0xFFF3F1FF, 2);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
            tlp.topMargin = Ui.dp(parent.getContext(), 10);
            title.setLayoutParams(tlp);
            card.addView(title);

            TextView author = label(parent.getContext(), 11, 0xFF9A94B8, 1);
            author.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            card.addView(author);

            LinearLayout foot = new LinearLayout(parent.getContext());
            foot.setGravity(Gravity.CENTER_VERTICAL);
            foot.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(-1, -2);
            flp.topMargin = Ui.dp(parent.getContext(), 8);
            foot.setLayoutParams(flp);
            TextView updated = label(parent.getContext(), 10.5f, 0xFF7E789C, 1);
            foot.addView(updated, new LinearLayout.LayoutParams(-1, -2));
            card.addView(foot);

            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(-1, -2);
            card.setLayoutParams(rlp);

            VH h = new VH(card);
            h.card = card;
            h.cover = iv;
            h.badge = badge;
            h.chap = chap;
            h.title = title;
            h.author = author;
            h.updated = updated;
            return h;
        }

        /**
         * A dark translucent pill, used for both the code badge and the chapter badge laid over
         * the cover.
         */
        private TextView chip(Context c) {
            TextView t = new TextView(c);
            t.setTextSize(9.5f);
            t.setTextColor(0xFFE8E6FF);
            t.setPadding(Ui.dp(c, 7), Ui.dp(c, 3), Ui.dp(c, 7), Ui.dp(c, 3));
            GradientDrawable g = new GradientDrawable();
            g.setColor(0x99000000);
            g.setCornerRadius(999);
            t.setBackground(g);
            return t;
        }

        /**
         * A text helper with a fixed number of lines that cuts overflow with an ellipsis at the
         * end.
         */
        private TextView label(Context c, float size, int color, int lines) {
            TextView t = new TextView(c);
            t.setTextSize(size);
            t.setTextColor(color);
            t.setMaxLines(lines);
            t.setEllipsize(TextUtils.TruncateAt.END);
            return t;
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            // The position indexes shown, the same list getItemCount reads, so the two stay
            // aligned.
            Novel n = shown.get(pos);
            h.badge.setText(n.code());
            h.chap.setText(n.chapters + " 章");
            h.title.setText(n.title);
            h.author.setText(n.author);
            h.updated.setText(n.updated);
            // bindCover first resets the recycled image view, so the previous card's cover does
            // not show while the new one loads.
            bindCover(h.cover, n);
            // The listener is set again on every bind, so it captures the work currently shown in
            // this holder.
            h.card.setOnClickListener(v -> showDetail(n));
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }

    /* ---------------- 小工具 ---------------- */

    /** 等距网格间距 */
    private static class Gap extends RecyclerView.ItemDecoration {
        final int gap;

        Gap(int g) { gap = g; }

        @Override
        public void getItemOffsets(Rect out, View v, RecyclerView parent, RecyclerView.State state) {
            // Half the gap goes on each side. With a 12dp gap, two adjacent cards are 6 + 6 = 12dp
            // apart, and the outer edges get 6dp.
            out.set(gap / 2, gap / 2, gap / 2, gap / 2);
        }
    }

    /** 详情对话框用的 ScrollView，限死最大高度（评论多时内部滚动） */
    private static class MaxHeightScrollView extends ScrollView {
        private int maxH;

        MaxHeightScrollView(Context c) { super(c); }

        /**
         * requestLayout makes the new cap apply on the next measure pass.
         */
        void setMaxHeight(int h) { maxH = h; requestLayout(); }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The height spec becomes AT_MOST min(offered size, maxH). Content shorter than the
            // cap wraps to its height; taller content is held at the cap and scrolls inside.
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(
                    Math.min(MeasureSpec.getSize(hSpec), maxH), MeasureSpec.AT_MOST));
        }
    }
}
