/*
 * Builds a profile screen entirely in code: a top bar, an avatar and details card, two rows of
 * entry buttons, a three-column favorites grid and a logout button, all stacked in one vertical
 * LinearLayout inside a ScrollView. Each Api call and file preparation runs on the thread pool io,
 * and each view change that follows is posted back through main. onResume calls load, which
 * fetches the current user and passes it to render. render stores the user in me, which openEdit,
 * openCreator and the favorites adapter read later. Messages, profile editing, the creator
 * application, the works list and work upload each open as a dialog built by dialog(). File picks
 * for the upload dialog come back through onActivityResult into fields shared with that dialog.
 */
package com.privelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.privelor.app.model.Novel;
import com.privelor.app.model.SiteMsg;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.net.Session;
import com.privelor.app.ui.AspectImageView;
import com.privelor.app.ui.Views;
import com.privelor.app.util.ImgUtil;
import com.privelor.app.util.Ui;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 个人中心：资料、消息、创作者申请/我的作品（上传&删除待审）、编辑资料、收藏。 */
public class MeActivity extends Activity {

    /**
     * The vertical container that add() and each build step append to, so views appear in the
     * order onCreate builds them.
     */
    private LinearLayout root;
    /**
     * Wraps the spinner. It is made visible at the start of each load and hidden again on every
     * outcome: success, an Api error or any other failure.
     */
    private FrameLayout spinnerBox;
    private ProgressBar spinner;
    /**
     * Runs the Api calls and file compression off the main thread. onDestroy calls shutdownNow,
     * which interrupts running tasks and drops any that are still queued.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so runnables posted from io tasks touch views on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // 顶部资料
    private ImageView avatar;
    /**
     * Kept as fields because render rewrites the name, code and email text and the two button
     * labels on every load.
     */
    private TextView tvName, tvCode, tvEmail, btnMsg, btnCreator;
    private LinearLayout badgeBox;
    private RecyclerView favGrid;
    private FavAdapter favAdapter;
    private TextView tvFavEmpty;

    /**
     * Stays null until the first successful load. openEdit and openCreator return early while it
     * is null, and getItemCount reports 0 so the grid never reads it before then.
     */
    private User me;

    // 上传作品用的选择状态
    private static final int REQ_AVATAR = 10, REQ_W_TXT = 11, REQ_W_COVER = 12, REQ_W_ADS = 13;
    /**
     * Set by onActivityResult from the upload dialog's pick rows. The submit handler refuses to
     * upload while either one is null.
     */
    private Uri wTxtUri, wCoverUri;
    /**
     * Filled by the ads pick. Each new pick clears the list first, so a repick replaces the
     * earlier choice rather than adding to it.
     */
    private final List<Uri> wAdUris = new java.util.ArrayList<>();
    /**
     * Point at the name labels inside the most recently built upload dialog. They stay null until
     * openUploadWork first runs, and the guard in onActivityResult relies on that.
     */
    private TextView wTxtName, wCoverName, wAdName;

    @Override
    protected void onCreate(Bundle s) {
        // Building the view tree completes here. The first data request happens only in onResume.
        super.onCreate(s);
        // Runs before onResume triggers load, which is the first Api call made by this class.
        Session.init(getApplication());
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.bg_shelf);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 46), Ui.dp(this, 16), Ui.dp(this, 30));
        sv.addView(root);
        setContentView(sv);

        // The call order fixes the vertical order of the page: top bar, profile card, buttons,
        // favorites, then logout.
        buildTopBar();
        buildHero();
        buildActions();
        buildFav();
        buildLogout();

        spinner = new ProgressBar(this);
        spinnerBox = new FrameLayout(this);
        spinnerBox.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added after the logout button, so the 200dp loading area sits at the bottom of the page.
        // The value -1 means MATCH_PARENT.
        root.addView(spinnerBox, new LinearLayout.LayoutParams(-1, Ui.dp(this, 200)));
    }

    /**
     * Reloads every time the screen comes back to the front, for example after ReaderActivity or
     * TalkActivity. This keeps the unread count, badges and favorites current.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    /**
     * Appends a full-width (-1), wrap-height (-2) child with a top margin given in dp.
     */
    private void add(View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, topDp);
        root.addView(v, lp);
    }

    // ===== 顶部栏 =====
    private void buildTopBar() {
        // Uses three columns of equal weight. The empty third TextView balances the back button so
        // the title stays centred.
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Views.ghostBtn(this, "← 返回书库");
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = new TextView(this);
        title.setText("个人中心"); title.setTextColor(0xFFF3F1FF);
        title.setTextSize(17); title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView ph = new TextView(this); bar.addView(ph, new LinearLayout.LayoutParams(0, -2, 1));
        add(bar, 0);
    }

    // ===== 头像 + 基本资料 =====
    private void buildHero() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(Views.cardBg(this));
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));
        card.setGravity(Gravity.CENTER_VERTICAL);

        avatar = new ImageView(this);
        int sz = Ui.dp(this, 72);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Shows a placeholder drawn from the letter "A" until render replaces it with one drawn
        // from the real username.
        avatar.setImageBitmap(Views.initialAvatar("A", sz));
        avatar.setOnClickListener(v -> pickAvatar());
        card.addView(avatar);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.leftMargin = Ui.dp(this, 16); col.setLayoutParams(cp);

        tvName = Views.label(this, "", 18, 0xFFF3F1FF);
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(tvName);

        // Left empty here. render clears it and refills it with badges on each load.
        badgeBox = new LinearLayout(this); badgeBox.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = Ui.dp(this, 6);
        badgeBox.setLayoutParams(bp); col.addView(badgeBox);

        tvCode = Views.label(this, "", 11.5f, 0xFF22D3EE);
        LinearLayout.LayoutParams codep = new LinearLayout.LayoutParams(-2, -2); codep.topMargin = Ui.dp(this, 6);
        tvCode.setLayoutParams(codep); col.addView(tvCode);

        tvEmail = Views.label(this, "", 12f, 0xFF9A94B8);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2); ep.topMargin = Ui.dp(this, 2);
        tvEmail.setLayoutParams(ep); col.addView(tvEmail);

        TextView hint = Views.label(this, "点头像可更换", 10.5f, 0xFF5E587C);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2); hp.topMargin = Ui.dp(this, 4);
        hint.setLayoutParams(hp); col.addView(hint);
        card.addView(col);
        add(card, 16);
    }

    // ===== 入口按钮 =====
    private TextView actionBtn(String text) {
        // Gives each entry button the same style: centred text and card background, with 16dp of
        // vertical padding.
        TextView t = new TextView(this);
        t.setText(text); t.setGravity(Gravity.CENTER); t.setTextSize(14); t.setTextColor(0xFFECEAFB);
        t.setBackground(Views.cardBg(this));
        t.setPadding(Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16));
        return t;
    }
    private void buildActions() {
        // Two horizontal rows with two weighted buttons each. Only the creator button's handler
        // depends on what render has loaded.
        LinearLayout g = new LinearLayout(this); g.setOrientation(LinearLayout.VERTICAL);

        LinearLayout r1 = new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        btnMsg = actionBtn("消息");
        btnMsg.setOnClickListener(v -> openMessages());
        TextView btnChat = actionBtn("聊天室");
        btnChat.setOnClickListener(v -> startActivity(new android.content.Intent(this, TalkActivity.class)));
        r1.addView(btnMsg, weighted()); r1.addView(btnChat, weighted());

        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        btnCreator = actionBtn("创作者申请");
        btnCreator.setOnClickListener(v -> openCreator());
        TextView btnEdit = actionBtn("编辑资料");
        btnEdit.setOnClickListener(v -> openEdit());
        r2.addView(btnCreator, weighted()); r2.addView(btnEdit, weighted());

        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(r1);  // 第一行：消息、聊天室
        LinearLayout.LayoutParams r2lp = new LinearLayout.LayoutParams(-1, -2); r2lp.bottomMargin = Ui.dp(this, 12);
        wrap.addView(r2, r2lp);  // 第二行：创作者申请、编辑资料
        add(wrap, 14);
    }
    /**
     * A width of 0 with weight 1 splits a row equally between its buttons. Every button, including
     * the last one, gets a 12dp right margin, so each row ends 12dp short of the right edge.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.rightMargin = Ui.dp(this, 12); return lp;
    }

    // ===== 收藏 =====
    private void buildFav() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Views.cardBg(this));
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        TextView t = Views.sectionTitle(this, "我的收藏");
        card.addView(t);
        tvFavEmpty = Views.label(this, "还没有收藏，去书库挑一本吧", 12.5f, 0xFF6E6890);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-2, -2); ep.topMargin = Ui.dp(this, 14); ep.bottomMargin = Ui.dp(this, 6);
        tvFavEmpty.setLayoutParams(ep); card.addView(tvFavEmpty);

        favGrid = new RecyclerView(this);
        favGrid.setLayoutManager(new GridLayoutManager(this, 3));
        favGrid.setNestedScrollingEnabled(false);
        favAdapter = new FavAdapter();
        favGrid.setAdapter(favAdapter);
        card.addView(favGrid, new LinearLayout.LayoutParams(-1, -2));
        add(card, 14);
    }

    // ===== 退出登录 =====
    private void buildLogout() {
        // Logging out asks for confirmation first. Api.ulogout runs on io, and finish is posted
        // only after that call returns.
        TextView out = Views.ghostBtn(this, "退出登录");
        out.setTextColor(0xFFFF8095);
        out.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("退出登录")
                .setMessage("确定退出当前账号吗？").setNegativeButton("取消", null)
                .setPositiveButton("退出", (d, i) -> io.execute(() -> {
                    Api.ulogout(); main.post(this::finish);
                })).show());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 20); root.addView(out, lp);
    }

    // ===== 数据 =====
    private void load() {
        // Shows the spinner and then fetches the profile on io. Exactly one of the three branches
        // below posts work back to hide the spinner.
        spinnerBox.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                User u = Api.ucenter();
                // Hides the spinner and renders on the main thread in a single post, so the two
                // changes appear together.
                main.post(() -> { spinnerBox.setVisibility(View.GONE); render(u); });
            } catch (Api.ApiException e) {
                main.post(() -> { spinnerBox.setVisibility(View.GONE);
                    // A 401 from ucenter sends the user to AccountActivity and closes this screen.
                    // Any other ApiException only shows its message as a toast.
                    if (e.code == 401) { Ui.toast(self(), "请先登录"); startActivity(new android.content.Intent(self(), AccountActivity.class)); finish(); }
                    else Ui.toast(self(), e.getMessage()); });
            } catch (Exception e) { main.post(() -> { spinnerBox.setVisibility(View.GONE); Ui.toast(self(), "加载失败"); }); }
        });
    }

    /**
     * Copies the user into me before anything else. favAdapter reads me.favs when
     * notifyDataSetChanged triggers a rebind.
     */
    private void render(User u) {
        me = u;
        tvName.setText(u.username);
        tvCode.setText("编号 " + u.code);
        tvEmail.setText(u.email);
        int sz = Ui.dp(this, 72);
        // Draws the initial-letter avatar first so a picture shows at once. bindAvatar is then
        // given the avatar URL and the username.
        avatar.setImageBitmap(Views.initialAvatar(u.username, sz));
        Views.bindAvatar(avatar, u.avatar, u.username);

        // Clears the earlier badges so repeated loads do not stack duplicates in badgeBox.
        badgeBox.removeAllViews();
        Views.nameBadges(badgeBox, u.isCreator, u.titles);

        // With unread = 3 the label becomes "消息（3）". With 0 it falls back to the plain "消息".
        btnMsg.setText(u.unread > 0 ? "消息（" + u.unread + "）" : "消息");
        // The same button opens openCreator either way. openCreator itself branches on
        // me.isCreator.
        btnCreator.setText(u.isCreator ? "我的作品" : "创作者申请");

        // Runs after me is replaced, because getItemCount and onBindViewHolder both read me.favs.
        favAdapter.notifyDataSetChanged();
        tvFavEmpty.setVisibility(u.favs.isEmpty() ? View.VISIBLE : View.GONE);
        // 3 列网格定高
        int rows = (int) Math.ceil(u.favs.size() / 3.0);
        ViewGroup.LayoutParams gp = favGrid.getLayoutParams();
        gp.height = u.favs.isEmpty() ? Ui.dp(this, 10) : rows * Ui.dp(this, 150) + (Math.max(0, rows - 1)) * Ui.dp(this, 10);
        favGrid.setLayoutParams(gp);
    }

    /**
     * Returns the activity. Inside FavAdapter, this refers to the adapter, so the Context and
     * Activity calls there go through self().
     */
    private MeActivity self() { return this; }

    // ===== 头像上传 =====
    private void pickAvatar() {
        // Opens the system chooser for any image type. The result arrives in onActivityResult with
        // REQ_AVATAR.
        android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(android.content.Intent.createChooser(i, "选择头像"), REQ_AVATAR);
    }
    @Override protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores cancelled picks and results that carry no Intent, for every request code.
        if (res != RESULT_OK || data == null) return;
        // The avatar branch runs first. None of the checks after the guard below match REQ_AVATAR,
        // so an avatar result goes no further.
        if (req == REQ_AVATAR && data.getData() != null) uploadAvatar(data.getData());
        // The wTxtName, wCoverName and wAdName labels exist only after openUploadWork has built
        // its pick rows, and these request codes are sent only from those rows. A screen recreated
        // meanwhile has lost that dialog, so its picks are dropped.
        if (req != REQ_AVATAR && wAdName == null) return;
        // Stores the chosen TXT Uri and shows its display name on the row's label.
        if (req == REQ_W_TXT && data.getData() != null) { wTxtUri = data.getData(); wTxtName.setText(ImgUtil.displayName(this, wTxtUri)); }
        if (req == REQ_W_COVER && data.getData() != null) { wCoverUri = data.getData(); wCoverName.setText(ImgUtil.displayName(this, wCoverUri)); }
        // A multi-select result arrives as ClipData, one item per image. A single pick may come
        // only through getData, which is the fallback here. Three selected images give the label
        // "已选 3 张广告图".
        if (req == REQ_W_ADS) {
            wAdUris.clear();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) wAdUris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) wAdUris.add(data.getData());
            wAdName.setText("已选 " + wAdUris.size() + " 张广告图");
        }
    }
    /**
     * Compresses the image on io before uploading it. A successful upload calls load so render
     * picks up the new avatar URL. Any failure only shows a toast with the exception message.
     */
    private void uploadAvatar(Uri uri) {
        io.execute(() -> {
            try {
                File f = ImgUtil.compressImage(this, uri);
                Api.uploadAvatar(f);
                main.post(() -> { Ui.toast(self(), "头像已更新"); load(); });
            } catch (Exception e) { main.post(() -> Ui.toast(self(), "上传失败：" + e.getMessage())); }
        });
    }

    // ====================================================================
    // 弹窗封装
    // ====================================================================
    private Dialog dialog(String title, View content) {
        // Wraps content in a rounded, outlined panel with a title row and a ✕ that dismisses it.
        // The content always sits in a ScrollView fixed at 420dp, even when it is short.
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        box.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF14121F); bg.setCornerRadius(Ui.dp(this, 20));
        bg.setStroke(Ui.dp(this, 1), 0x22FFFFFF); box.setBackground(bg);

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tt = Views.sectionTitle(this, title);
        head.addView(tt, new LinearLayout.LayoutParams(0, -2, 1));
        TextView x = Views.label(this, "✕", 18, 0xFF9A94B8);
        x.setPadding(Ui.dp(this, 8), 0, 0, 0);
        x.setOnClickListener(v -> dlg.dismiss());
        head.addView(x); box.addView(head);

        ScrollView sv = new ScrollView(this);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 420));
        slp.topMargin = Ui.dp(this, 12); sv.setLayoutParams(slp);
        sv.addView(content);
        box.addView(sv);

        dlg.setContentView(box);
        Window w = dlg.getWindow();
        // The transparent window background lets the rounded GradientDrawable corners show. The
        // width is set to 90% of the screen: on a 1080px-wide display that is 972px.
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90f), -2); }
        return dlg;
    }

    /**
     * A shorthand for a vertical LinearLayout, used as the content container for each dialog.
     */
    private LinearLayout vbox() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    // ----- 消息 -----
    private void openMessages() {
        // Shows the dialog at once with a loading label. The label is replaced on the main thread
        // once the message list arrives, or with an error line if the fetch throws.
        LinearLayout box = vbox();
        TextView loading = Views.label(this, "加载中…", 13, 0xFF9A94B8);
        box.addView(loading);
        Dialog dlg = dialog("站内消息", box);
        dlg.show();
        io.execute(() -> {
            try {
                java.util.List<SiteMsg> list = Api.messages();
                main.post(() -> {
                    box.removeAllViews();
                    // An empty list shows only the "暂无消息" label, without the read-all and
                    // clear-read buttons.
                    if (list.isEmpty()) { box.addView(Views.label(this, "暂无消息", 13, 0xFF6E6890)); return; }
                    LinearLayout msgOps = new LinearLayout(this);
                    msgOps.setOrientation(LinearLayout.HORIZONTAL);
                    TextView readAll = Views.ghostBtn(this, "全部已读");
                    // After marking everything read, the dialog closes and load refreshes the
                    // unread count on the message button.
                    readAll.setOnClickListener(v -> io.execute(() -> { try { Api.readAllMessages();
                        main.post(() -> { dlg.dismiss(); load(); Ui.toast(this, "已全部标为已读"); }); }
                        catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); } }));
                    msgOps.addView(readAll);
                    TextView delRead = Views.ghostBtn(this, "清除已读");
                    delRead.setTextColor(0xFFFF8BA0);
                    LinearLayout.LayoutParams drlp = new LinearLayout.LayoutParams(-2, -2); drlp.leftMargin = Ui.dp(this, 10);
                    delRead.setLayoutParams(drlp);
                    delRead.setOnClickListener(v -> new AlertDialog.Builder(this)
                            .setTitle("清除已读消息").setMessage("确定一键删除所有已读消息吗？（未读消息保留）")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (d, i) -> io.execute(() -> { try {
                                // deleteReadMessages returns how many messages were removed, and
                                // that count is shown in the toast. The dialog closes and
                                // openMessages builds a fresh one with the remaining messages.
                                int n = Api.deleteReadMessages();
                                main.post(() -> { dlg.dismiss(); load(); openMessages(); Ui.toast(this, "已删除 " + n + " 条已读消息"); });
                            } catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); } }))
                            .show());
                    msgOps.addView(delRead);
                    box.addView(msgOps);
                    for (SiteMsg m : list) box.addView(msgRow(box, m, dlg));
                });
            } catch (Exception e) {
                main.post(() -> { box.removeAllViews(); box.addView(Views.label(this, "加载失败：" + e.getMessage(), 13, 0xFFFF6B6B)); });
            }
        });
    }

    /**
     * Builds one collapsed message card. Tapping it toggles the body and the delete button, and
     * the first expansion of an unread message marks it read.
     */
    private View msgRow(LinearLayout box, SiteMsg m, Dialog dlg) {
        LinearLayout row = vbox();
        row.setBackground(Views.cardBg(this));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 10);
        row.setLayoutParams(lp);

        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        // Only announcement, review and creator get their own badge colour. Any other type falls
        // through to the blue default.
        int typeColor = m.type.equals("announcement") ? 0xFFFFC24B : m.type.equals("review") ? 0xFF34D399 : m.type.equals("creator") ? 0xFFB58BFF : 0xFF60A5FA;
        TextView type = Views.badge(this, m.typeName(), typeColor, Color.argb(35, 255, 255, 255));
        head.addView(type);
        // Read messages use dimmer, regular-weight titles. Unread ones use bright bold titles and
        // get the red dot added below.
        TextView title = Views.label(this, m.title, 13.5f, m.read ? 0xFFB6B0D8 : 0xFFF3F1FF);
        title.setTypeface(m.read ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1); tlp.leftMargin = Ui.dp(this, 9);
        title.setLayoutParams(tlp); head.addView(title);
        if (!m.read) {
            View dot = new View(this);
            int ds = Ui.dp(this, 8);
            android.graphics.drawable.GradientDrawable dg = new android.graphics.drawable.GradientDrawable();
            dg.setShape(android.graphics.drawable.GradientDrawable.OVAL); dg.setColor(0xFFFF4D6D);
            dot.setBackground(dg);
            head.addView(dot, new LinearLayout.LayoutParams(ds, ds));
        }
        row.addView(head);

        TextView time = Views.label(this, m.created, 10.5f, 0xFF5E587C);
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-2, -2); timeLp.topMargin = Ui.dp(this, 5);
        time.setLayoutParams(timeLp); row.addView(time);

        TextView content = Views.label(this, m.content, 13, 0xFFC9C4E4);
        content.setLineSpacing(Ui.dp(this, 3), 1.2f);
        LinearLayout.LayoutParams cmp = new LinearLayout.LayoutParams(-1, -2); cmp.topMargin = Ui.dp(this, 8);
        // Starts hidden. The row's click listener controls its visibility together with the delete
        // button.
        content.setLayoutParams(cmp); content.setVisibility(View.GONE); row.addView(content);

        TextView del = Views.ghostBtn(this, "删除");
        del.setTextColor(0xFFFF8095); del.setVisibility(View.GONE);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2); dlp.topMargin = Ui.dp(this, 8);
        del.setLayoutParams(dlp);
        // A successful delete closes the dialog and reloads the profile. Unlike clearing read
        // messages, it does not reopen the list.
        del.setOnClickListener(v -> io.execute(() -> { try { Api.deleteMessage(m.id);
            main.post(() -> { dlg.dismiss(); load(); }); } catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); } }));
        row.addView(del);

        row.setOnClickListener(v -> {
            // The current visibility of content decides the new state, so each tap flips both the
            // body and the delete button.
            boolean show = content.getVisibility() != View.VISIBLE;
            content.setVisibility(show ? View.VISIBLE : View.GONE);
            del.setVisibility(show ? View.VISIBLE : View.GONE);
            // Updates the local message and its title at once, then calls markRead on io. Success
            // triggers load so the unread count refreshes. A failure is swallowed, and the row
            // stays shown as read.
            if (show && !m.read) {
                m.read = true; title.setTypeface(Typeface.DEFAULT); title.setTextColor(0xFFB6B0D8);
                io.execute(() -> { try { Api.markRead(m.id); main.post(MeActivity.this::load); } catch (Exception ignored) {} });
            }
        });
        return row;
    }

    // ----- 编辑资料（同时改用户名 + 改密码）-----
    private void openEdit() {
        // Reads me.username, so a tap before a load has completed does nothing.
        if (me == null) return;
        // Builds a single dialog with two independent forms, username and password, separated by a
        // divider. Each form has its own submit button.
        LinearLayout box = vbox();
        // 改用户名
        box.addView(Views.sectionTitle(this, "修改用户名"));
        EditText inName = Views.input(this, "新用户名（2-20 位，支持中文）", false);
        inName.setText(me.username); addIn(box, inName, 10);
        TextView btnName = Views.primaryBtn(this, "保存用户名");
        btnName.setOnClickListener(v -> {
            String nv = inName.getText().toString().trim();
            // The text is trimmed, then must be 2 to 20 characters drawn from the CJK range, ASCII
            // letters, digits and underscore. "张三_01" passes. "a" (too short) and "a b" (contains
            // a space) fail.
            if (!nv.matches("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,20}$")) { Ui.toast(this, "用户名格式不正确"); return; }
            // Turned back on only in the failure branch. After a successful change the button
            // stays disabled while this dialog remains open.
            btnName.setEnabled(false);
            io.execute(() -> { try { Api.changeUsername(nv);
                main.post(() -> { Ui.toast(this, "用户名已修改"); load(); }); }
                catch (Exception e) { main.post(() -> { btnName.setEnabled(true); Ui.toast(this, e.getMessage()); }); } });
        });
        addIn(box, btnName, 10);

        View divider = new View(this); divider.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams dvp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 1));
        dvp.topMargin = Ui.dp(this, 18); dvp.bottomMargin = Ui.dp(this, 18); divider.setLayoutParams(dvp);
        box.addView(divider);

        // 改密码
        box.addView(Views.sectionTitle(this, "修改密码"));
        EditText inOld = Views.input(this, "原密码", true);
        EditText inNew = Views.input(this, "新密码（6 位以上，含小写字母）", true);
        EditText inNew2 = Views.input(this, "确认新密码", true);
        addIn(box, inOld, 10); addIn(box, inNew, 10); addIn(box, inNew2, 10);
        TextView btnPw = Views.primaryBtn(this, "保存密码");
        btnPw.setOnClickListener(v -> {
            String o = inOld.getText().toString(), n = inNew.getText().toString(), n2 = inNew2.getText().toString();
            // Only the new password is checked locally: it needs 6 or more characters and at least
            // one lowercase letter. "abc123" passes, while "ABC123" and "abc12" fail. The old
            // password is left to the server.
            if (n.length() < 6 || !n.matches(".*[a-z].*")) { Ui.toast(this, "新密码需 6 位以上且含小写字母"); return; }
            if (!n.equals(n2)) { Ui.toast(this, "两次新密码不一致"); return; }
            btnPw.setEnabled(false);
            // Both new-password entries are sent, as well as being compared locally above.
            io.execute(() -> { try { Api.changePassword(o, n, n2);
                // Clears all three fields and turns the button back on, so another change can be
                // made without reopening the dialog.
                main.post(() -> { Ui.toast(this, "密码已修改"); inOld.setText(""); inNew.setText(""); inNew2.setText(""); btnPw.setEnabled(true); }); }
                catch (Exception e) { main.post(() -> { btnPw.setEnabled(true); Ui.toast(this, e.getMessage()); }); } });
        });
        addIn(box, btnPw, 10);
        dialog("编辑资料", box).show();
    }
    /**
     * Adds a full-width child with a dp top margin, like add() but into a given container.
     */
    private void addIn(LinearLayout box, View v, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, top); box.addView(v, lp);
    }

    // ----- 创作者申请 / 我的作品 -----
    private void openCreator() {
        // Nothing to open before a load has completed. Creators skip the application flow entirely.
        if (me == null) return;
        // Creators skip the application dialog and go straight to the works list.
        if (me.isCreator) { openMyWorks(); return; }
        LinearLayout box = vbox();
        TextView loading = Views.label(this, "加载中…", 13, 0xFF9A94B8);
        box.addView(loading);
        Dialog dlg = dialog("创作者申请", box);
        dlg.show();
        io.execute(() -> {
            try {
                // The status is fetched after the dialog is shown. The loading label is replaced
                // on the main thread with one of three layouts.
                Api.CreatorStatus st = Api.creatorStatus();
                main.post(() -> {
                    box.removeAllViews();
                    Api.CreatorApp app = st.app;
                    // A pending application shows only its time and reason. It returns before the
                    // form is built, so no new application can be submitted from here.
                    if (app != null && "pending".equals(app.status)) {
                        box.addView(Views.label(this, "● 申请审核中", 14, 0xFFFFC24B));
                        box.addView(wrap(Views.label(this, "申请时间：" + app.created, 12, 0xFF9A94B8), 8));
                        TextView reason = Views.label(this, "申请理由：" + app.reason, 13, 0xFFC9C4E4);
                        box.addView(wrap(reason, 8));
                        return;
                    }
                    // A rejected application gets a red heading. Any other case, including no
                    // application at all, gets the intro text instead. Both cases then fall
                    // through to the same form.
                    if (app != null && "rejected".equals(app.status)) {
                        box.addView(Views.label(this, "● 上次申请未通过", 14, 0xFFFF6B6B));
                        box.addView(wrap(Views.label(this, "可修改理由后重新申请", 12, 0xFF9A94B8), 6));
                    } else {
                        box.addView(Views.label(this, "提交申请理由（10 字以上），审核通过后即可上传作品。", 12.5f, 0xFF9A94B8));
                    }
                    EditText inReason = new EditText(this);
                    inReason.setHint("说明你为什么要申请成为创作者…"); inReason.setHintTextColor(0xFF6E6890);
                    inReason.setTextColor(0xFFF3F1FF); inReason.setTextSize(13.5f); inReason.setMinLines(4); inReason.setGravity(Gravity.TOP);
                    inReason.setBackgroundResource(R.drawable.bg_input);
                    inReason.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
                    // When any earlier application exists, its reason is pre-filled so it can be
                    // edited and sent again.
                    if (app != null) inReason.setText(app.reason);
                    LinearLayout.LayoutParams irp = new LinearLayout.LayoutParams(-1, -2); irp.topMargin = Ui.dp(this, 10);
                    box.addView(inReason, irp);
                    TextView submit = Views.primaryBtn(this, "提交申请");
                    submit.setOnClickListener(v -> {
                        String reason = inReason.getText().toString().trim();
                        // The length is counted after trimming, in Java chars, so ten Chinese
                        // characters meet the 10-character minimum.
                        if (reason.length() < 10) { Ui.toast(this, "申请理由需 10 字以上"); return; }
                        submit.setEnabled(false);
                        io.execute(() -> { try { Api.applyCreator(reason);
                            // Success only closes the dialog. me.isCreator does not change until a
                            // later load reports it.
                            main.post(() -> { Ui.toast(this, "申请已提交，等待审核"); dlg.dismiss(); });
                        } catch (Exception e) { main.post(() -> { submit.setEnabled(true); Ui.toast(this, e.getMessage()); }); } });
                    });
                    box.addView(wrap(submit, 12));
                });
            } catch (Exception e) { main.post(() -> { box.removeAllViews(); box.addView(Views.label(this, "加载失败：" + e.getMessage(), 13, 0xFFFF6B6B)); }); }
        });
    }
    /**
     * Replaces v's layout params with full width plus a dp top margin, and returns v so it can be
     * passed straight to addView.
     */
    private View wrap(View v, int topDp) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, topDp); v.setLayoutParams(lp); return v; }

    /**
     * The dialog is shown empty, and reloadWorks fills it.
     */
    private void openMyWorks() {
        LinearLayout box = vbox();
        Dialog dlg = dialog("我的作品", box);
        dlg.show();
        reloadWorks(box);
    }
    /**
     * Rebuilds the same box in place each time. It is passed as the callback to both upload and
     * delete, so the open dialog refreshes without being recreated.
     */
    private void reloadWorks(LinearLayout box) {
        box.removeAllViews();
        box.addView(Views.label(this, "加载中…", 13, 0xFF9A94B8));
        io.execute(() -> {
            try {
                java.util.List<Novel> list = Api.myWorks();
                main.post(() -> {
                    box.removeAllViews();
                    TextView upload = Views.primaryBtn(this, "上传新作品");
                    // The upload button comes first, ahead of the list or the empty label.
                    upload.setOnClickListener(v -> openUploadWork(() -> reloadWorks(box)));
                    box.addView(upload);
                    if (list.isEmpty()) { box.addView(wrap(Views.label(this, "还没有作品", 13, 0xFF6E6890), 12)); }
                    for (Novel n : list) box.addView(workRow(n, () -> reloadWorks(box)));
                });
            } catch (Exception e) { main.post(() -> { box.removeAllViews(); box.addView(Views.label(this, "加载失败：" + e.getMessage(), 13, 0xFFFF6B6B)); }); }
        });
    }

    /**
     * Builds one row: a cover thumbnail, "title · code", a status badge and any review note.
     * Depending on the status, the row either opens the reader or carries a delete button.
     */
    private View workRow(Novel n, Runnable onChanged) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Views.cardBg(this));
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 10);
        row.setLayoutParams(lp);

        ImageView cv = new ImageView(this);
        int w = Ui.dp(this, 42), h = Ui.dp(this, 56);
        cv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        cv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cv.setBackground(ShelfActivity.coverBg(this, n.title));
        // The title-based placeholder background stays in place unless Img.load returns a non-null
        // bitmap. The bitmap is applied through main.
        if (!n.coverUrl().isEmpty()) Img.load(n.coverUrl(), bmp -> main.post(() -> { if (bmp != null) cv.setImageBitmap(bmp); }));
        row.addView(cv);

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1); cp.leftMargin = Ui.dp(this, 12);
        col.setLayoutParams(cp);
        TextView title = Views.label(this, n.title + " · " + n.code(), 13.5f, 0xFFF3F1FF); title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);
        int statusColor; String statusText;
        // Only "pending" and "rejected" have their own badges. Every other status value gets the
        // green "已通过" badge.
        switch (n.status) {
            case "pending": statusColor = 0xFFFFC24B; statusText = "待审核"; break;
            case "rejected": statusColor = 0xFFFF6B6B; statusText = "未通过"; break;
            default: statusColor = 0xFF34D399; statusText = "已通过"; break;
        }
        TextView statusBadge = Views.badge(this, statusText, statusColor, Color.argb(35, 255, 255, 255));
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(-2, -2); statusLp.topMargin = Ui.dp(this, 5);
        statusBadge.setLayoutParams(statusLp); col.addView(statusBadge);
        if (!n.reviewNote.isEmpty()) {
            col.addView(wrap(Views.label(this, "理由：" + n.reviewNote, 11.5f, 0xFF9A94B8), 4));
        }
        row.addView(col);

        // Only the exact status "approved" makes the row open ReaderActivity with the work's id.
        // Any other status gets the ✕ delete button instead.
        if ("approved".equals(n.status)) {
            row.setOnClickListener(v -> { android.content.Intent i = new android.content.Intent(this, ReaderActivity.class);
                i.putExtra("id", n.id); startActivity(i); });
        } else {
            TextView del = Views.ghostBtn(this, "✕"); del.setTextColor(0xFFFF8BA0); del.setMinWidth(Ui.dp(this, 38)); del.setMinimumWidth(Ui.dp(this, 38));
            row.addView(del);
            del.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("删除作品")
                    .setMessage("确定删除《" + n.title + "》吗？已通过的作品不能删除。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, x) -> { del.setEnabled(false);
                        // The button is disabled before the request and turned back on only if it
                        // fails. Success runs onChanged, which reloads the works list.
                        io.execute(() -> { try { Api.deleteMyWork(n.id);
                            main.post(() -> { Ui.toast(this, "作品已删除"); onChanged.run(); }); }
                            catch (Exception e) { main.post(() -> { del.setEnabled(true); Ui.toast(this, e.getMessage()); }); } });
                    }).show());
        }
        return row;
    }

    // ----- 上传作品弹窗 -----
    private void openUploadWork(Runnable afterUpload) {
        // Each call rebuilds the dialog and points wTxtName, wCoverName and wAdName at its new
        // labels, so onActivityResult updates this copy.
        LinearLayout box = vbox();
        Dialog upDlg = dialog("上传作品", box);
        EditText inTitle = Views.input(this, "书名（必填）", false);
        EditText inAuthor = Views.input(this, "作者（必填）", false);
        EditText inStudio = Views.input(this, "工作室（选填）", false);
        box.addView(inTitle); addIn(box, inAuthor, 10); addIn(box, inStudio, 10);
        wTxtName = pickRow(box, "选择 TXT 文件", REQ_W_TXT, 10);
        wCoverName = pickRow(box, "选择封面图片", REQ_W_COVER, 10);
        wAdName = pickRow(box, "选择广告图（可多选，选填）", REQ_W_ADS, 10);

        TextView submit = Views.primaryBtn(this, "提交上传（待审核）");
        submit.setOnClickListener(v -> {
            String ti = inTitle.getText().toString().trim(), au = inAuthor.getText().toString().trim(),
                    st = inStudio.getText().toString().trim();
            // Title and author must be non-empty after trimming. The studio field is optional and
            // is sent even when empty.
            if (ti.isEmpty() || au.isEmpty()) { Ui.toast(this, "书名和作者必填"); return; }
            // The TXT file and the cover must have been picked. Ad images are optional, and an
            // empty wAdUris list uploads none.
            if (wTxtUri == null || wCoverUri == null) { Ui.toast(this, "TXT 和封面必填"); return; }
            // The original label is saved so the failure branch can restore it along with the
            // enabled state.
            submit.setEnabled(false); String oldText = submit.getText().toString(); submit.setText("上传中…");
            io.execute(() -> {
                try {
                    // Each file is prepared on io before the upload call: the TXT is copied, and
                    // the cover and each ad image are compressed one at a time in pick order.
                    File txt = ImgUtil.copyTxt(this, wTxtUri);
                    File cover = ImgUtil.compressImage(this, wCoverUri);
                    java.util.List<File> ads = new java.util.ArrayList<>();
                    for (Uri u : wAdUris) ads.add(ImgUtil.compressImage(this, u));
                    // If the response carries a true super_admin flag, the toast changes. In both
                    // cases the dialog closes and the works list reloads.
                    JSONObject resp = Api.uploadWork(ti, au, st, txt, cover, ads);
                    main.post(() -> { if (resp.optBoolean("super_admin")) Ui.toast(this, "请使用网页端进入超级管理");
                        else Ui.toast(this, "作品已提交，等待审核");
                        upDlg.dismiss(); afterUpload.run(); });
                } catch (Exception e) { main.post(() -> { submit.setEnabled(true); submit.setText(oldText); Ui.toast(this, e.getMessage()); }); }
            });
        });
        addIn(box, submit, 14);
        upDlg.show();
    }
    /**
     * Adds a pick button next to a "未选择" label and returns that label. The caller stores it in a
     * field so onActivityResult can update it.
     */
    private TextView pickRow(LinearLayout box, String btnText, final int reqCode, int topDp) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView btn = Views.ghostBtn(this, btnText);
        btn.setOnClickListener(v -> {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            // REQ_W_TXT asks for text/plain, and the other codes ask for images. Only REQ_W_ADS
            // allows multiple selection.
            i.setType(reqCode == REQ_W_TXT ? "text/plain" : "image/*");
            if (reqCode == REQ_W_ADS) i.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(android.content.Intent.createChooser(i, "选择文件"), reqCode);
        });
        row.addView(btn, new LinearLayout.LayoutParams(-2, -2));
        TextView name = Views.label(this, "未选择", 11.5f, 0xFF6E6890);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1); nlp.leftMargin = Ui.dp(this, 12);
        name.setLayoutParams(nlp); row.addView(name);
        addIn(box, row, topDp);
        return name;
    }

    /**
     * Stops the pool when the activity is destroyed. Runnables already posted to main can still
     * run after this.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }

    /** 收藏网格适配器 */
    private class FavAdapter extends RecyclerView.Adapter<FavAdapter.VH> {
        /**
         * Caches the cover view and the title label so onBindViewHolder can reach them without
         * looking them up again.
         */
        class VH extends RecyclerView.ViewHolder { AspectImageView iv; TextView title; VH(View v){super(v);} }
        /**
         * Each cell is a vertical box with 4dp padding: the cover on top and a one-line title
         * below. The rounded GradientDrawable set last stays as the background until binding
         * replaces it.
         */
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            LinearLayout box = new LinearLayout(p.getContext());
            box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(p.getContext(),4),Ui.dp(p.getContext(),4),Ui.dp(p.getContext(),4),Ui.dp(p.getContext(),4));
            AspectImageView iv = new AspectImageView(p.getContext()); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(ShelfActivity.coverBg(p.getContext(), "")); android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setCornerRadius(Ui.dp(p.getContext(), 12)); iv.setBackground(g);
            box.addView(iv, new LinearLayout.LayoutParams(-1, -2));
            TextView t = Views.label(p.getContext(), "", 11, 0xFFC7CDEA); t.setMaxLines(1);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(p.getContext(), 4);
            t.setLayoutParams(lp); box.addView(t);
            VH h = new VH(box); h.iv = iv; h.title = t; return h;
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            // Only called with me non-null, because getItemCount returns 0 while me is null.
            Novel n = me.favs.get(pos); h.title.setText(n.title);
            // Resets the background and clears the image, so a recycled cell does not keep showing
            // the previous novel's cover while the new one loads.
            h.iv.setBackground(ShelfActivity.coverBg(h.iv.getContext(), n.title)); h.iv.setImageDrawable(null);
            // The URL is stored as the view's tag. When a recycled cell has been rebound before
            // the load finishes, the tag no longer matches, so the late bitmap is dropped instead
            // of landing on the wrong novel.
            String tag = n.coverUrl(); h.iv.setTag(tag);
            if (!n.coverUrl().isEmpty()) Img.load(n.coverUrl(), bmp -> main.post(() -> { if (tag != null && tag.equals(h.iv.getTag())) if (bmp != null) h.iv.setImageBitmap(bmp); }));
            h.itemView.setOnClickListener(v -> { android.content.Intent i = new android.content.Intent(self(), ReaderActivity.class);
                i.putExtra("id", n.id); startActivity(i); });
            // A long press asks for confirmation, calls favToggle on io, then reloads so render
            // rebuilds the grid and its height. Returning true consumes the event so the click
            // listener does not also fire.
            h.itemView.setOnLongClickListener(v -> {
                new AlertDialog.Builder(self()).setTitle("取消收藏")
                        .setMessage("将《" + n.title + "》移出收藏？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("移出", (d, x) -> io.execute(() -> { try {
                            Api.favToggle(n.id); main.post(MeActivity.this::load);
                        } catch (Exception e) { main.post(() -> Ui.toast(self(), e.getMessage())); } })).show();
                return true;
            });
        }
        /**
         * Reports an empty grid until me is loaded. After that it follows the size of me.favs.
         */
        @Override public int getItemCount() { return me == null ? 0 : me.favs.size(); }
    }
}
