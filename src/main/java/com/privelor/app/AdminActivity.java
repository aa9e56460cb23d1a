/*
 * An administration screen built entirely in code. onCreate lays out a header, a five-button tab
 * bar, five panels inside normalWrap and a hidden super-admin panel, then gate() asks the server
 * for the login and admin state. Each Api call runs on ioExecutor and posts its result back
 * through the main-thread Handler, where the matching render method clears and rebuilds its list
 * container. The user and chat panels exist in a normal and a super copy that share one
 * load/render pair through the UCtx/CCtx contexts, with activeUser/activeChat recording which copy
 * the argument-less reloads refresh. File pickers return through onActivityResult, keyed by the
 * REQ_ codes, into the upload form, the edit dialog or the avatar change.
 */
package com.privelor.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.privelor.app.model.ChatMsg;
import com.privelor.app.model.Novel;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.net.Session;
import com.privelor.app.ui.Views;
import com.privelor.app.util.ImgUtil;
import com.privelor.app.util.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理后台。流程：
 *   1. 检查当前登录状态；未登录跳登录页，已登录检查管理标记
 *   2. 已登录非管理员：弹窗输入管理密码
 *   3. 管理员：Tab 切换「上传 / 管理小说 / 用户 / 申请 / 聊天」五个面板
 *
 * 上传小说：书名、作者、工作室（选填）+ TXT + 封面 + 广告图（选填），
 * 图片由 ImgUtil 压缩到 0.5MB 以内。
 */
public class AdminActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to route a
     * picked Uri to the upload form (1–3), the open edit dialog (4–6) or the admin avatar change
     * (7), so each value must stay distinct.
     */
    private static final int REQ_TXT     = 1;
    private static final int REQ_COVER   = 2;
    private static final int REQ_AD      = 3;   // 选择广告图（可多张）
    private static final int REQ_E_TXT   = 4;
    private static final int REQ_E_COVER = 5;
    private static final int REQ_E_AD    = 6;
    private static final int REQ_U_AVATAR = 7; // 管理员改用户头像
    /**
     * Tab indices double as positions in tabBtns and in the names array of buildTabs. switchTab
     * compares against them to pick the visible panel and the loader to run.
     */
    private static final int TAB_UPLOAD = 0, TAB_NOVEL = 1, TAB_USER = 2, TAB_APPLY = 3, TAB_CHAT = 4;

    /**
     * A cached pool can start a new thread for each queued task, so requests fired together, such
     * as loadReview and loadManage from switchTab, run in parallel and may finish in any order.
     * onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    /**
     * Background tasks post their UI work here, because views may only be changed on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The five normal panels live inside normalWrap, while panelSuper sits next to normalWrap
     * directly in root. Hiding tabBar and normalWrap is therefore enough to leave only the super
     * panel visible.
     */
    private LinearLayout panelUpload, panelNovel, panelUser, panelApply, panelChat, panelSuper;

    // 普通 / 超管 两份聊天面板上下文（超管复用同一个 loadChat/renderChat，靠 ctx 区分）
    private static class CCtx {
        /**
         * Search field, list container and page label of one panel copy. page is 1-based and is
         * sent with each request, while pages is overwritten from every server reply and bounds
         * the next-page button.
         */
        EditText q; LinearLayout box; TextView info;
        int page = 1, pages = 1; final boolean superMode;
        CCtx(boolean s) { superMode = s; }
    }
    // 普通 / 超管 两份用户管理面板上下文（超管复用同一个 loadUsers/renderUsers，靠 ctx 区分）
    private static class UCtx {
        /**
         * Same layout as CCtx. renderUsers reads superMode to decide whether users with titles get
         * action buttons or the locked overlay.
         */
        EditText q; LinearLayout box; TextView info;
        int page = 1, pages = 1; final boolean superMode;
        UCtx(boolean s) { superMode = s; }
    }
    /**
     * enterSuper and exitSuper toggle these two together with panelSuper.
     */
    private LinearLayout normalWrap, tabBar;
    private final TextView[] tabBtns = new TextView[5];
    /**
     * Starts at -1 so the first switchTab(TAB_UPLOAD) in onCreate is not swallowed by its same-tab
     * guard.
     */
    private int curTab = -1;

    // 上传表单
    private EditText inTitle, inAuthor, inStudio;
    /**
     * coverUri and txtUri must both be set before doUpload proceeds. adUris is replaced as a whole
     * on each multi-pick rather than appended to.
     */
    private Uri coverUri, txtUri; private final List<Uri> adUris = new ArrayList<>();
    private TextView coverName, txtName, adName, uploadBtn;
    /**
     * moreOpen records whether the optional studio/ad box is expanded. The toggle flips it and
     * rewrites its own label to match.
     */
    private LinearLayout moreBox; private TextView moreToggle; private boolean moreOpen;

    // 管理列表
    private LinearLayout reviewBox, manageList;
    private EditText novelQ;

    private ProgressBar spinner;
    /**
     * Files picked inside the edit dialog. openEdit clears them each time it opens, and a null
     * entry makes update receive a null file, leaving that part unchanged.
     */
    private Uri eTxtUri, eCoverUri; private final List<Uri> eAdUris = new ArrayList<>();
    /**
     * Filename labels of the currently built edit dialog, in the order TXT, cover, ad.
     * onActivityResult writes into them, so the slot order must match the REQ_E_ codes.
     */
    private final TextView[] editDialogTags = new TextView[3];

    // 内存缓存：管理小说列表用于实时搜索
    private final List<Novel> novels = new ArrayList<>();

    // 用户 / 封禁
    private UCtx userNormal, userSuper, activeUser;   // activeUser 指向当前正在操作的一份
    /**
     * chatSuper is the super-mode copy of chatNormal. activeChat points at whichever copy
     * loadChat() last loaded, so reloads after an edit or delete refresh that same panel.
     */
    private CCtx chatNormal, chatSuper, activeChat;
    private LinearLayout banListBox; private TextView banToggle;
    /**
     * The ban list is fetched only when the section is opened. dialogBan refreshes it after a ban
     * only while it is open.
     */
    private boolean banOpen;

    // 申请审核
    private LinearLayout applyListBox; private String applyStatus = "pending";
    /**
     * Segment buttons of the application filter. Their index follows the pending/approved/rejected
     * order used in buildApplyPanel and refreshApplySeg.
     */
    private TextView[] applySeg = new TextView[3];

    // 管理员改头像的目标用户
    private Api.AdminUser avatarTarget;

    // 超级管理（超管进入后隐藏常规管理）
    private LinearLayout mailListBox, msgBcListBox;
    /**
     * The page labels are not created here. pagerBar hands them back through its setter callback,
     * and the loaders null-check them before writing.
     */
    private TextView mailPageInfo, bcPageInfo;
    /**
     * Paging state for the mail and in-app broadcast histories. The pages values are replaced from
     * each server reply and bound the next buttons.
     */
    private int mailPage = 1, mailPages = 1, bcPage = 1, bcPages = 1;
    /**
     * Users chosen through pickUser. They stay selected after a successful send, so the next title
     * or message goes to the same person until another pick.
     */
    private Api.AdminUser titleTarget, bcTarget;
    private TextView titleTargetText, bcTargetText;
    /**
     * The default matches the first preset in colorPicker, so one dot is highlighted on first
     * display. colorDots holds the dots that refreshColorDots restyles.
     */
    private String pickedColor = "#7c5cff"; private final List<View> colorDots = new ArrayList<>();
    private LinearLayout titleListBox;

    /**
     * Build order matters. normalWrap must exist before the build*Panel calls add into it,
     * switchTab needs every panel and tab button, and userNormal/chatNormal are only created at
     * the end of their panel builders. gate() runs last, once the spinner exists.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Session is initialised before any Api call, because gate() starts the first request at
        // the end of this method.
        Session.init(getApplication());
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_shelf);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,18), Ui.dp(this,34));
        scroll.addView(root);

        buildHead(root);
        buildTabs(root);
        normalWrap = new LinearLayout(this); normalWrap.setOrientation(LinearLayout.VERTICAL);
        root.addView(normalWrap);
        buildUploadPanel();
        buildNovelPanel();
        buildUserPanel();
        buildApplyPanel();
        buildChatPanel();
        // The super panel is added to root after normalWrap and starts hidden. It only becomes
        // visible through enterSuper.
        buildSuperPanel(root);

        // A FrameLayout stacks the shared spinner, centred, on top of the scrolling content.
        // Loaders toggle its visibility while requests run.
        FrameLayout fl = new FrameLayout(this);
        fl.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        spinner = new ProgressBar(this); spinner.setVisibility(View.GONE);
        fl.addView(spinner, new FrameLayout.LayoutParams(Ui.dp(this,40), Ui.dp(this,40), Gravity.CENTER));
        setContentView(fl);

        // Shows the upload panel even before the admin check finishes. The upload tab has no
        // loader, so no request is sent here.
        switchTab(TAB_UPLOAD);
        gate();
    }

    private void buildHead(LinearLayout root) {
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText("管理后台"); title.setTextColor(0xFFF3F1FF);
        title.setTextSize(24); title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView back = smallGhost("返回书库");
        back.setOnClickListener(v -> finish());
        head.addView(back);
        TextView logout = smallGhost("退出后台");
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, -2);
        llp.leftMargin = Ui.dp(this,8); logout.setLayoutParams(llp);
        // The logout dialog calls Api.adminLogout in the background and posts finish once that
        // call returns. The account login itself is left in place, as the dialog text states.
        logout.setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("退出管理后台")
                        .setMessage("仅退出管理员身份（账号保持登录），回到书库？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出", (d, w) -> {
                            ioExecutor.execute(() -> { Api.adminLogout();
                                main.post(() -> finish()); });
                        }).show());
        head.addView(logout);
        root.addView(head);
    }

    private void buildTabs(LinearLayout root) {
        // The tab labels sit in a horizontal scroller, so all five stay reachable when the row is
        // wider than the screen.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        tabBar = new LinearLayout(this); tabBar.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(tabBar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this,16); lp.bottomMargin = Ui.dp(this,14); hsv.setLayoutParams(lp);
        root.addView(hsv);
        String[] names = {"上传小说", "管理小说", "管理用户", "申请列表", "聊天管理"};
        for (int i = 0; i < 5; i++) {
            // idx is copied into a final local so each click listener captures its own tab index
            // rather than the loop variable.
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(names[i]); t.setTextSize(13.5f); t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(this,16), Ui.dp(this,10), Ui.dp(this,16), Ui.dp(this,10));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.rightMargin = Ui.dp(this,8); t.setLayoutParams(tp);
            t.setOnClickListener(v -> switchTab(idx));
            tabBtns[i] = t; tabBar.addView(t);
        }
    }

    /**
     * Restyles all five tab buttons, shows only the chosen panel and starts that tab's loaders.
     * Every entry into a data tab therefore refetches from the server. Tapping the tab already
     * shown returns early and does not refresh.
     */
    private void switchTab(int idx) {
        if (idx == curTab) return;
        curTab = idx;
        for (int i = 0; i < 5; i++) {
            boolean on = (i == idx);
            tabBtns[i].setBackgroundResource(on ? R.drawable.bg_pill_on : R.drawable.bg_btn_ghost);
            tabBtns[i].setTextColor(on ? 0xFFFFFFFF : 0xFFB6B0D8);
        }
        panelUpload.setVisibility(idx == TAB_UPLOAD ? View.VISIBLE : View.GONE);
        panelNovel .setVisibility(idx == TAB_NOVEL  ? View.VISIBLE : View.GONE);
        panelUser  .setVisibility(idx == TAB_USER  ? View.VISIBLE : View.GONE);
        panelApply .setVisibility(idx == TAB_APPLY ? View.VISIBLE : View.GONE);
        panelChat  .setVisibility(idx == TAB_CHAT  ? View.VISIBLE : View.GONE);
        // The novel tab loads the pending-review list and the published list as two independent
        // requests.
        if (idx == TAB_NOVEL) { loadReview(); loadManage(); }
        // The argument-less loadUsers/loadChat use the active context, which in normal mode is the
        // normal panel copy.
        if (idx == TAB_USER)  { loadUsers(); }
        if (idx == TAB_APPLY) { loadApply(); }
        if (idx == TAB_CHAT)  { loadChat(); }
    }

    /* ---------------- 入口守卫 ---------------- */

    private void gate() {
        // Asks the server for the session state and acts on three cases. With no logged-in user it
        // opens AccountActivity with next=admin and closes this screen. A user without the admin
        // flag gets the password dialog. An admin is left on the panels. On a connection error
        // only a toast is shown, and the panels stay as built.
        spinner.setVisibility(View.VISIBLE);
        ioExecutor.execute(() -> {
            try {
                Api.AdminState st = Api.adminCheck();
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    if (st.user == null) {
                        Intent i = new Intent(this, AccountActivity.class);
                        i.putExtra("next", "admin"); startActivity(i); finish();
                    } else if (!st.admin) {
                        showAdminPw(st.user);
                    }
                });
            } catch (Exception e) {
                main.post(() -> { spinner.setVisibility(View.GONE);
                    Ui.toast(this, "无法连接服务器：" + e.getMessage()); });
            }
        });
    }

    /**
     * Gates a logged-in non-admin behind the admin password. The dialog cannot be cancelled, "返回"
     * finishes the activity, and "进入" keeps the dialog open until Api.adminLogin succeeds.
     */
    private void showAdminPw(User u) {
        EditText pw = Views.input(this, "管理密码", true);
        FrameLayout box = new FrameLayout(this);
        int pad = Ui.dp(this,20); box.setPadding(pad, Ui.dp(this,8), pad, 0);
        box.addView(pw);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("管理员验证")
                .setMessage("当前账号：" + u.username + "（编号 " + u.code + "）\n请输入管理密码")
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("返回", (dd, w) -> finish())
                .setPositiveButton("进入", null).create();
        // The positive button is given a null listener in the builder and replaced here after
        // showing. AlertDialog would otherwise dismiss on every click, even for an empty or wrong
        // password.
        dlg.setOnShowListener(dd -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pwd = pw.getText().toString();
            if (pwd.isEmpty()) { Ui.toast(this, "请输入管理密码"); return; }
            // The button stays disabled while the request is in flight, so repeated taps cannot
            // send several logins. The failure path re-enables it.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ioExecutor.execute(() -> {
                try {
                    Api.adminLogin(pwd);
                    main.post(() -> { Ui.toast(this, "欢迎，管理员"); dlg.dismiss(); });
                } catch (Exception e) {
                    main.post(() -> {
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        Ui.toast(this, e.getMessage());
                    });
                }
            });
        }));
        dlg.show();
    }

    /* ------------------------------- 通用小工具 ------------------------------- */

    private TextView smallGhost(String t) {
        // Creates the small outlined button used for most actions. Callers recolour its text for
        // approve, warning or delete meanings.
        TextView v = new TextView(this);
        v.setText(t); v.setTextSize(12.5f); v.setTextColor(0xFFB6B0D8);
        v.setPadding(Ui.dp(this,14), Ui.dp(this,8), Ui.dp(this,14), Ui.dp(this,8));
        v.setBackgroundResource(R.drawable.bg_btn_ghost);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    /**
     * A single-line dark input used on the panels themselves. Dialogs mostly use Views.input
     * instead.
     */
    private EditText formInput(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setHintTextColor(0xFF6E6890); e.setTextColor(0xFFF3F1FF);
        e.setTextSize(14f); e.setSingleLine(); e.setBackgroundResource(R.drawable.bg_input);
        e.setPadding(Ui.dp(this,14), Ui.dp(this,11), Ui.dp(this,14), Ui.dp(this,11));
        return e;
    }

    /**
     * Replaces the view's layout params with match-parent width and wrap-content height. Any
     * params set earlier are discarded, so this must not be combined with custom widths. For
     * example, applyTopMargin(inAuthor, 12) places the author field 12dp under the title.
     */
    private void applyTopMargin(View v, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, dp); v.setLayoutParams(lp);
    }

    /**
     * A vertical rounded card with 14dp padding and a 12dp top margin. The apply list uses it for
     * rows and the super panel for its sections.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Views.cardBg(this));
        int p = Ui.dp(this,14); c.setPadding(p,p,p,p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this,12); c.setLayoutParams(lp);
        return c;
    }

    /**
     * A centred grey placeholder padded 24dp top and bottom. Every list renderer shows one when
     * its server list is empty.
     */
    private TextView emptyText(String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextColor(0xFF7E789C); t.setTextSize(13f);
        t.setGravity(Gravity.CENTER); t.setPadding(0, Ui.dp(this,24), 0, Ui.dp(this,24));
        return t;
    }

    /** 一个「按钮 + 文件名显示」行；返回整行，其 tag 为文件名 TextView */
    private View fileRow(String label, boolean required, RowClick cb) {
        // The click handler passes its own button to cb. The placeholder text depends on required,
        // and callers read getTag() to get the filename view that onActivityResult later updates.
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView btn = smallGhost(label);
        TextView name = new TextView(this);
        name.setText(required ? "未选择（必填）" : "未选择"); name.setTextColor(0xFF9A94B8);
        name.setTextSize(12.5f); name.setSingleLine();
        name.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
        nlp.leftMargin = Ui.dp(this,12); name.setLayoutParams(nlp);
        btn.setOnClickListener(v -> cb.run(btn));
        row.addView(btn); row.addView(name); row.setTag(name);
        return row;
    }
    interface RowClick { void run(TextView self); }

    private void pickFile(String mime, int req) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(mime);
        startActivityForResult(i, req);
    }
    /**
     * Same as pickFile, but EXTRA_ALLOW_MULTIPLE lets pickers that support it return several items
     * through ClipData.
     */
    private void pickMulti(String mime, int req) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(mime);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, req);
    }
    /**
     * Prefers ClipData, which multi-select pickers fill, and falls back to getData for a single
     * pick. With neither it returns an empty list. For example, three chosen images give a list of
     * three Uris in ClipData order.
     */
    private static List<Uri> urisFrom(Intent d) {
        List<Uri> out = new ArrayList<>();
        if (d.getClipData() != null) for (int i = 0; i < d.getClipData().getItemCount(); i++)
            out.add(d.getClipData().getItemAt(i).getUri());
        else if (d.getData() != null) out.add(d.getData());
        return out;
    }

    /**
     * Cancelled picks and results without data are ignored, which leaves the earlier selection in
     * place. The two multi-pick codes are handled before the getData check because their results
     * may carry only ClipData.
     */
    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (result != RESULT_OK || data == null) return;
        // A screen recreated while the edit dialog's picker was open has lost that dialog and its
        // labels, so its picks are dropped.
        if ((req == REQ_E_AD || req == REQ_E_TXT || req == REQ_E_COVER) && editDialogTags[0] == null) return;
        // The label reflects the count. No Uris shows "未选择", one shows its display name, and three
        // show "已选 3 张".
        if (req == REQ_AD) {
            adUris.clear(); adUris.addAll(urisFrom(data));
            adName.setText(adUris.isEmpty() ? "未选择"
                    : (adUris.size() == 1 ? ImgUtil.displayName(this, adUris.get(0))
                                          : "已选 " + adUris.size() + " 张"));
            return;
        }
        if (req == REQ_E_AD) {
            eAdUris.clear(); eAdUris.addAll(urisFrom(data));
            editDialogTags[2].setText(eAdUris.isEmpty() ? "未选择"
                    : (eAdUris.size() == 1 ? ImgUtil.displayName(this, eAdUris.get(0))
                                           : "已选 " + eAdUris.size() + " 张"));
            return;
        }
        // The remaining codes are single-file picks and need a data Uri.
        if (data.getData() == null) return;
        Uri uri = data.getData();
        String name = ImgUtil.displayName(this, uri);
        switch (req) {
            case REQ_TXT:     txtUri = uri;   txtName.setText(name);   break;
            case REQ_COVER:   coverUri = uri; coverName.setText(name); break;
            case REQ_E_TXT:   eTxtUri = uri;  editDialogTags[0].setText(name); break;
            case REQ_E_COVER: eCoverUri = uri;editDialogTags[1].setText(name); break;
            // avatarTarget is set by the user row's button just before the picker opens. The null
            // check covers a result arriving with no target recorded.
            case REQ_U_AVATAR:
                if (avatarTarget != null) doAdminSetAvatar(avatarTarget, uri);
                break;
        }
    }

    /* ------------------------------- 上传面板 ------------------------------- */

    private void buildUploadPanel() {
        // The upload form holds title and author, a toggle that reveals the optional studio field
        // and ad-image row, then the required TXT and cover rows and the publish button. The
        // labels returned by fileRow are kept in fields so onActivityResult and resetUploadForm
        // can update them.
        panelUpload = new LinearLayout(this); panelUpload.setOrientation(LinearLayout.VERTICAL);
        normalWrap.addView(panelUpload);

        inTitle = formInput("书名（必填）"); inAuthor = formInput("作者（必填）");
        applyTopMargin(inTitle,  0);
        panelUpload.addView(inTitle);
        applyTopMargin(inAuthor, 12);
        panelUpload.addView(inAuthor);

        moreToggle = smallGhost("显示更多：工作室 / 广告封面 ▾");
        applyTopMargin(moreToggle, 12);
        panelUpload.addView(moreToggle);
        // Expanding only changes visibility. Values already typed into the hidden box are still
        // read by doUpload.
        moreToggle.setOnClickListener(v -> {
            moreOpen = !moreOpen;
            moreBox.setVisibility(moreOpen ? View.VISIBLE : View.GONE);
            moreToggle.setText(moreOpen ? "收起 ▴" : "显示更多：工作室 / 广告封面 ▾");
        });
        moreBox = new LinearLayout(this); moreBox.setOrientation(LinearLayout.VERTICAL);
        moreBox.setVisibility(View.GONE); applyTopMargin(moreBox, 12);
        panelUpload.addView(moreBox);

        inStudio = formInput("工作室（选填，将以红色大字显示在正文末尾）");
        moreBox.addView(inStudio);

        // Ad images use the multi-select picker, and the whole set is replaced on each pick.
        View adRow = fileRow("选择广告封面（选填，可多张）", false, t -> pickMulti("image/*", REQ_AD));
        adName = (TextView) adRow.getTag(); applyTopMargin(adRow, 12);
        moreBox.addView(adRow);

        View txtRow = fileRow("选择 TXT 文件（必填）", true, t -> pickFile("*/*", REQ_TXT));
        txtName = (TextView) txtRow.getTag(); applyTopMargin(txtRow, 16);
        panelUpload.addView(txtRow);

        View coverRow = fileRow("选择小说封面（必填）", true, t -> pickFile("image/*", REQ_COVER));
        coverName = (TextView) coverRow.getTag(); applyTopMargin(coverRow, 12);
        panelUpload.addView(coverRow);

        uploadBtn = new TextView(this); uploadBtn.setText("上传发布"); uploadBtn.setTextSize(15f);
        uploadBtn.setTextColor(0xFFFFFFFF); uploadBtn.setGravity(Gravity.CENTER);
        uploadBtn.setBackgroundResource(R.drawable.bg_btn_primary);
        uploadBtn.setPadding(0, Ui.dp(this,13), 0, Ui.dp(this,13));
        applyTopMargin(uploadBtn, 20);
        uploadBtn.setOnClickListener(v -> doUpload());
        panelUpload.addView(uploadBtn);
    }

    /**
     * Validates the form, then does the file work and the upload on the executor. The button is
     * disabled during the request. Success resets the form and switches to the novel tab, which
     * triggers its list loads. Failure restores the button and keeps the form for another try.
     */
    private void doUpload() {
        String title = inTitle.getText().toString().trim();
        String author = inAuthor.getText().toString().trim();
        String studio = inStudio.getText().toString().trim();
        // When both the trimmed title and author are exactly "10086", no upload happens. The form
        // is cleared and the screen switches to the super panel without any server request at this
        // point.
        if ("10086".equals(title) && "10086".equals(author)) {
            resetUploadForm();
            enterSuper();
            return;
        }
        if (title.isEmpty() || author.isEmpty()) { Ui.toast(this, "书名和作者必填"); return; }
        if (txtUri == null || coverUri == null) { Ui.toast(this, "TXT 和封面必须上传"); return; }

        // The button is disabled and relabelled so the upload cannot be started twice while the
        // background task runs.
        uploadBtn.setEnabled(false);
        uploadBtn.setText("上传中…图片将自动压缩到 0.5MB 以内");
        ioExecutor.execute(() -> {
            try {
                // Copying the TXT and compressing the images happen off the main thread. An
                // exception from any of these steps or from Api.upload ends in the same failure
                // toast.
                File txt = ImgUtil.copyTxt(this, txtUri);
                File cover = ImgUtil.compressImage(this, coverUri);
                List<File> ads = new ArrayList<>();
                // Ad files are compressed in the order they were picked and sent in that order.
                for (Uri u : adUris) ads.add(ImgUtil.compressImage(this, u));
                Api.upload(title, author, studio, txt, cover, ads);
                main.post(() -> {
                    Ui.toast(this, "《" + title + "》上传成功");
                    resetUploadForm();
                    // After a successful upload curTab is still the upload tab, so this switch
                    // passes the guard and reloads both novel lists.
                    switchTab(TAB_NOVEL);
                });
            } catch (Exception e) {
                main.post(() -> { Ui.toast(this, "上传失败：" + e.getMessage());
                    uploadBtn.setEnabled(true); uploadBtn.setText("上传发布"); });
            }
        });
    }

    /**
     * Puts back the same placeholder texts fileRow sets initially and drops every picked Uri. Both
     * a successful upload and the switch into super mode use it.
     */
    private void resetUploadForm() {
        inTitle.setText(""); inAuthor.setText(""); inStudio.setText("");
        coverUri = null; txtUri = null; adUris.clear();
        txtName.setText("未选择（必填）"); coverName.setText("未选择（必填）"); adName.setText("未选择");
        uploadBtn.setEnabled(true); uploadBtn.setText("上传发布");
    }

    /* ------------------------------- 管理面板 ------------------------------- */

    private void buildNovelPanel() {
        // The novel panel has a pending-review section, a divider, and the published list with a
        // search box. Search filters the in-memory novels cache and sends no request.
        panelNovel = new LinearLayout(this); panelNovel.setOrientation(LinearLayout.VERTICAL);
        normalWrap.addView(panelNovel);

        // 待审核区块
        TextView rv = Views.sectionTitle(this, "待审核作品");
        panelNovel.addView(rv);
        reviewBox = new LinearLayout(this); reviewBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(reviewBox, 4);
        panelNovel.addView(reviewBox);

        // 分隔
        View dv = new View(this); dv.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams dvp = new LinearLayout.LayoutParams(-1, Ui.dp(this,1));
        dvp.topMargin = Ui.dp(this,16); dvp.bottomMargin = Ui.dp(this,14); dv.setLayoutParams(dvp);
        panelNovel.addView(dv);

        TextView mg = Views.sectionTitle(this, "已发布作品");
        panelNovel.addView(mg);
        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        applyTopMargin(qRow, 6);
        novelQ = formInput("输入书名 / 作者 / 编号搜索");
        qRow.addView(novelQ, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("搜索");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        // The search button and the keyboard action both just re-filter the cache. Returning true
        // consumes the editor action.
        go.setOnClickListener(v -> renderManage());
        qRow.addView(go);
        novelQ.setOnEditorActionListener((tv, aid, e) -> { renderManage(); return true; });
        panelNovel.addView(qRow);

        manageList = new LinearLayout(this); manageList.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(manageList, 4);
        panelNovel.addView(manageList);
    }

    /**
     * Fetches the pending works and renders them. A failure only shows a toast and leaves the old
     * rows on screen.
     */
    private void loadReview() {
        ioExecutor.execute(() -> {
            try {
                List<Novel> list = Api.reviewList();
                main.post(() -> renderReview(list));
            } catch (Exception e) { main.post(() -> Ui.toast(this, "审核列表加载失败")); }
        });
    }

    /**
     * Rebuilds the review list with one row per pending work: cover, title with code, author and
     * chapter count, an optional two-line intro, and read/approve/reject buttons. The cover is
     * 46dp wide with a 4:3 height, so at density 2 that is 92 px by 123 px (92 × 4 / 3 = 122.67,
     * rounded).
     */
    private void renderReview(List<Novel> list) {
        reviewBox.removeAllViews();
        if (list.isEmpty()) { reviewBox.addView(emptyText("暂无待审核作品")); return; }
        for (Novel n : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this,8); row.setLayoutParams(rlp);
            ImageView iv = new ImageView(this);
            int sz = Ui.dp(this,46);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(sz, Math.round(sz*4f/3f));
            ilp.rightMargin = Ui.dp(this,12); iv.setLayoutParams(ilp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(ShelfActivity.coverBg(this, n.title));
            row.addView(iv);
            // A placeholder background from the title shows first. The image callback is posted to
            // the main thread, and a null bitmap leaves the placeholder in place.
            if (!n.coverUrl().isEmpty()) Img.load(n.coverUrl(), bmp ->
                    main.post(() -> { if (bmp != null) iv.setImageBitmap(bmp); }));

            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            TextView t = new TextView(this); t.setText(n.title + "  编号" + n.code());
            t.setTextSize(14); t.setTextColor(0xFFF3F1FF); t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setSingleLine(); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(t);
            TextView a = new TextView(this); a.setText(n.author + " · " + n.chapters + " 章");
            a.setTextSize(11.5f); a.setTextColor(0xFF9A94B8); info.addView(a);
            if (n.intro != null && !n.intro.isEmpty()) {
                TextView it = new TextView(this); it.setText(n.intro);
                it.setTextSize(11); it.setTextColor(0xFF7E789C);
                it.setMaxLines(2);
                it.setEllipsize(android.text.TextUtils.TruncateAt.END);
                info.addView(it);
            }
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.VERTICAL);
            TextView read = smallGhost("试读全文"); read.setTextColor(0xFFCBB8FF);
            // Opens the reader on the pending work, passing its id under the "id" extra.
            read.setOnClickListener(v -> { Intent i = new Intent(this, ReaderActivity.class);
                i.putExtra("id", n.id); startActivity(i); });
            ops.addView(read);
            TextView ok = smallGhost("通过"); ok.setTextColor(0xFF34D399);
            LinearLayout.LayoutParams oklp = new LinearLayout.LayoutParams(-2, -2);
            oklp.topMargin = Ui.dp(this,6); ok.setLayoutParams(oklp);
            ok.setOnClickListener(v -> confirmReview(n, true));
            ops.addView(ok);
            TextView no = smallGhost("拒绝"); no.setTextColor(0xFFFF7E8A);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
            nlp.topMargin = Ui.dp(this,6); no.setLayoutParams(nlp);
            no.setOnClickListener(v -> confirmReview(n, false));
            ops.addView(no);
            row.addView(ops);
            reviewBox.addView(row);
        }
    }

    /**
     * Opens a note dialog for approve or reject. The server gets "approve" or "reject" with the
     * trimmed note, which may be empty. Only the review list is reloaded afterwards, and the
     * published list keeps its cached content.
     */
    private void confirmReview(Novel n, boolean approve) {
        EditText note = formInput(approve ? "备注（选填）" : "拒绝原因（建议填写）");
        FrameLayout box = new FrameLayout(this);
        int pad = Ui.dp(this,20); box.setPadding(pad, Ui.dp(this,8), pad, 0);
        box.addView(note);
        new AlertDialog.Builder(this)
                .setTitle(approve ? "通过审核" : "拒绝作品")
                .setMessage("《" + n.title + "》 · " + n.author)
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton(approve ? "通过" : "拒绝", (d, w) ->
                    ioExecutor.execute(() -> {
                        try {
                            Api.reviewWork(n.id, approve ? "approve" : "reject",
                                    note.getText().toString().trim());
                            main.post(() -> { Ui.toast(this, "已处理"); loadReview(); });
                        } catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                    })).show();
    }

    /**
     * Replaces the whole cache with the server list and re-renders with the current search text,
     * so an active filter survives a reload.
     */
    private void loadManage() {
        ioExecutor.execute(() -> {
            try {
                List<Novel> data = Api.novels();
                main.post(() -> { novels.clear(); novels.addAll(data); renderManage(); });
            } catch (Exception e) {
                main.post(() -> Ui.toast(this, "加载失败：" + e.getMessage()));
            }
        });
    }

    /**
     * Filters the cache case-insensitively. The query is lowercased and matched as a substring of
     * the lowercased title or author, and also of code() and the id as text. For example, the
     * query "12" matches a work with id 123. An empty query shows every work, and an empty result
     * picks its message by whether a query was typed.
     */
    private void renderManage() {
        manageList.removeAllViews();
        // novelQ may be null if this runs before the panel is built, in which case it counts as an
        // empty query.
        String q = novelQ == null ? "" : novelQ.getText().toString().trim().toLowerCase();
        List<Novel> show = new ArrayList<>();
        for (Novel n : novels) {
            if (!q.isEmpty()) {
                boolean hit = (n.title != null && n.title.toLowerCase().contains(q))
                        || (n.author != null && n.author.toLowerCase().contains(q))
                        || n.code().contains(q) || String.valueOf(n.id).contains(q);
                if (!hit) continue;
            }
            show.add(n);
        }
        if (show.isEmpty()) {
            manageList.addView(emptyText(q.isEmpty() ? "还没有作品，去上传一本吧" : "无匹配的小说"));
            return;
        }
        for (Novel n : show) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this,8); row.setLayoutParams(rlp);
            ImageView iv = new ImageView(this);
            int sz = Ui.dp(this,46);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(sz, Math.round(sz*4f/3f));
            ilp.rightMargin = Ui.dp(this,12); iv.setLayoutParams(ilp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(ShelfActivity.coverBg(this, n.title));
            row.addView(iv);
            // Unlike the review list, this row checks the raw cover field and treats an empty
            // value or the literal text "null" as no cover.
            if (!n.cover.isEmpty() && !"null".equals(n.cover))
                Img.load(n.coverUrl(), bmp -> main.post(() -> { if (bmp != null) iv.setImageBitmap(bmp); }));

            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            TextView code = new TextView(this);
            code.setText(n.code() + " · " + n.chapters + " 章");
            code.setTextSize(10.5f); code.setTextColor(0xFF8E88B0); info.addView(code);
            TextView t = new TextView(this); t.setText(n.title);
            t.setTextSize(14.5f); t.setTextColor(0xFFF3F1FF);
            t.setSingleLine(); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(t);
            TextView a = new TextView(this);
            a.setText(n.author + (n.studio == null || n.studio.isEmpty() ? "" : " · " + n.studio));
            a.setTextSize(11.5f); a.setTextColor(0xFF9A94B8);
            a.setSingleLine(); a.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(a);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.VERTICAL);
            TextView edit = smallGhost("编辑");
            edit.setOnClickListener(v -> openEdit(n));
            ops.addView(edit);
            TextView del = smallGhost("删除");  del.setTextColor(0xFFFF7E8A);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
            dlp.topMargin = Ui.dp(this,6); del.setLayoutParams(dlp);
            del.setOnClickListener(v -> confirmDelete(n));
            ops.addView(del);
            row.addView(ops);

            manageList.addView(row);
        }
    }

    /**
     * After confirmation the spinner shows, Api.delete runs, and the message the server returns is
     * shown as the toast before the published list reloads.
     */
    private void confirmDelete(Novel n) {
        new AlertDialog.Builder(this)
                .setTitle("删除作品")
                .setMessage("确定删除《" + n.title + "》（" + n.code() + "）吗？\n服务器上的 TXT、封面、广告图将一并删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    spinner.setVisibility(View.VISIBLE);
                    ioExecutor.execute(() -> {
                        try {
                            String msg = Api.delete(n.id);
                            main.post(() -> { spinner.setVisibility(View.GONE);
                                Ui.toast(this, msg); loadManage(); });
                        } catch (Exception e) {
                            main.post(() -> { spinner.setVisibility(View.GONE);
                                Ui.toast(this, "删除失败：" + e.getMessage()); });
                        }
                    });
                }).show();
    }

    /**
     * Builds an edit dialog prefilled with the work's text fields, plus rows for replacing the
     * TXT, cover or ad set, and a checkbox for removing ad images. The picked files land in the e*
     * fields via onActivityResult. Save validates title and author, prepares only the files that
     * were picked, and calls Api.update. The dialog closes only on success.
     */
    private void openEdit(Novel n) {
        eCoverUri = null; eTxtUri = null; eAdUris.clear();
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this,20), Ui.dp(this,12), Ui.dp(this,20), Ui.dp(this,8));
        EditText et = formInput("书名"), ea = formInput("作者"), es = formInput("工作室（留空表示无）");
        et.setText(n.title); ea.setText(n.author); es.setText(n.studio == null ? "" : n.studio);
        box.addView(et);
        LinearLayout.LayoutParams authorLp = new LinearLayout.LayoutParams(-1, -2); authorLp.topMargin = Ui.dp(this,10); ea.setLayoutParams(authorLp);
        box.addView(ea);
        LinearLayout.LayoutParams studioLp = new LinearLayout.LayoutParams(-1, -2); studioLp.topMargin = Ui.dp(this,10); es.setLayoutParams(studioLp);
        box.addView(es);

        View rTxt   = fileRow("重传 TXT（不改请忽略）", false, v -> pickFile("*/*", REQ_E_TXT));
        View rCover = fileRow("更换封面", false, v -> pickFile("image/*", REQ_E_COVER));
        View rAd    = fileRow("更换广告图（可多张，整组替换）", false, v -> pickMulti("image/*", REQ_E_AD));
        // These labels are where onActivityResult writes the chosen filenames for the edit codes.
        // Assigning them also makes the null check there pass for this dialog.
        editDialogTags[0] = (TextView) rTxt.getTag();
        editDialogTags[1] = (TextView) rCover.getTag();
        editDialogTags[2] = (TextView) rAd.getTag();
        applyTopMargin(rTxt, 14); box.addView(rTxt);
        applyTopMargin(rCover, 10); box.addView(rCover);
        applyTopMargin(rAd, 10);   box.addView(rAd);

        CheckBox rm = new CheckBox(this); rm.setText("删除广告封面");
        rm.setTextColor(0xFFC9C4E4); applyTopMargin(rm, 8); box.addView(rm);

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("编辑 " + n.code()).setView(box)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The save listener is replaced after showing so that a validation error or a failed save
        // keeps the dialog open with its input.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String tt = et.getText().toString().trim();
            String aa = ea.getText().toString().trim();
            String ss = es.getText().toString().trim();
            if (tt.isEmpty() || aa.isEmpty()) { Ui.toast(this, "书名作者不能为空"); return; }
            spinner.setVisibility(View.VISIBLE);
            // The checkbox state is read on the main thread before the task starts, since the
            // background thread should not touch views.
            boolean removeAd = rm.isChecked();
            ioExecutor.execute(() -> {
                try {
                    // A null file means that part was not picked and stays as it is. With no ad
                    // images picked, fAds stays empty.
                    File fTxt   = eTxtUri   == null ? null : ImgUtil.copyTxt(this, eTxtUri);
                    File fCover = eCoverUri == null ? null : ImgUtil.compressImage(this, eCoverUri);
                    List<File> fAds = new ArrayList<>();
                    for (Uri u : eAdUris) fAds.add(ImgUtil.compressImage(this, u));
                    Api.update(n.id, tt, aa, ss, removeAd, fTxt, fCover, fAds);
                    main.post(() -> { spinner.setVisibility(View.GONE); dlg.dismiss();
                        Ui.toast(this, "已保存"); loadManage(); });
                } catch (Exception ex) {
                    main.post(() -> { spinner.setVisibility(View.GONE);
                        Ui.toast(this, "保存失败：" + ex.getMessage()); });
                }
            });
        }));
        dlg.show();
    }

    /* ------------------------------ 用户管理面板 ----------------------------- */

    private void buildUserPanel() {
        // The user panel has search, a collapsible ban/mute record list, the user list and a
        // pager. The click handlers read userNormal at click time, so it may be created at the end
        // of this method.
        panelUser = new LinearLayout(this); panelUser.setOrientation(LinearLayout.VERTICAL);
        normalWrap.addView(panelUser);

        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText userQ = formInput("搜索编号 / 用户名 / 邮箱");
        qRow.addView(userQ, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("搜索");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        // A new search starts again from page 1.
        go.setOnClickListener(v -> { userNormal.page = 1; loadUsers(); });
        qRow.addView(go);
        panelUser.addView(qRow);

        banToggle = smallGhost("封禁 / 禁言记录 ▾");
        applyTopMargin(banToggle, 12);
        banToggle.setOnClickListener(v -> {
            banOpen = !banOpen;
            banListBox.setVisibility(banOpen ? View.VISIBLE : View.GONE);
            banToggle.setText(banOpen ? "封禁 / 禁言记录 ▴" : "封禁 / 禁言记录 ▾");
            // Ban records are fetched only when the section opens, not on collapse.
            if (banOpen) loadBans();
        });
        panelUser.addView(banToggle);
        banListBox = new LinearLayout(this); banListBox.setOrientation(LinearLayout.VERTICAL);
        banListBox.setVisibility(View.GONE); panelUser.addView(banListBox);

        LinearLayout userListBox = new LinearLayout(this); userListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(userListBox, 4); panelUser.addView(userListBox);

        LinearLayout pager = new LinearLayout(this); pager.setGravity(Gravity.CENTER);
        applyTopMargin(pager, 12);
        TextView prev = smallGhost("上一页");
        prev.setOnClickListener(v -> { if (userNormal.page > 1) { userNormal.page--; loadUsers(); } });
        pager.addView(prev);
        TextView userPageInfo = Views.label(this, "1 / 1", 12.5f, 0xFF9A94B8);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.leftMargin = Ui.dp(this,16); plp.rightMargin = Ui.dp(this,16);
        userPageInfo.setLayoutParams(plp); pager.addView(userPageInfo);
        TextView next = smallGhost("下一页");
        // Paging is bounded by the pages value from the last reply and starts a new request for
        // the changed page.
        next.setOnClickListener(v -> { if (userNormal.page < userNormal.pages) { userNormal.page++; loadUsers(); } });
        pager.addView(next);
        panelUser.addView(pager);

        userNormal = new UCtx(false);
        userNormal.q = userQ; userNormal.box = userListBox; userNormal.info = userPageInfo;
        activeUser = userNormal;
    }

    /**
     * Without an explicit context this reloads whichever copy was loaded last, falling back to the
     * normal one.
     */
    private void loadUsers() { loadUsers(activeUser != null ? activeUser : userNormal); }
    /**
     * Marks c as the active copy so later argument-less reloads, such as after an avatar change or
     * delete, refresh it. The query and page are copied on the main thread before the task starts.
     */
    private void loadUsers(UCtx c) {
        activeUser = c;
        spinner.setVisibility(View.VISIBLE);
        final String q = c.q.getText().toString().trim(); final int p = c.page;
        ioExecutor.execute(() -> {
            try {
                Api.UsersData d = Api.adminUsers(q, p);
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    // The label shows the current page, total pages and total users, for example
                    // "2 / 5（共 93 人）".
                    c.pages = d.pages; c.info.setText(p + " / " + d.pages + "（共 " + d.total + " 人）");
                    renderUsers(c, d.list);
                });
            } catch (Exception e) {
                main.post(() -> { spinner.setVisibility(View.GONE);
                    Ui.toast(this, "加载失败：" + e.getMessage()); });
            }
        });
    }

    /**
     * Rebuilds one panel copy's user rows: avatar, name and code, badges, and a line with email,
     * registration and favourite count. Then it adds either the four action buttons or the locked
     * overlay when the user has titles and the copy is not in super mode.
     */
    private void renderUsers(UCtx c, List<Api.AdminUser> list) {
        c.box.removeAllViews();
        if (list.isEmpty()) { c.box.addView(emptyText("没有匹配的用户")); return; }
        for (Api.AdminUser u : list) {
            boolean hasTitle = u.titles != null && !u.titles.isEmpty();
            boolean forbid   = hasTitle && !c.superMode;   // 普通模式下不可操作带头衔用户
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,12); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this,10); row.setLayoutParams(rlp);

            LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView ava = new ImageView(this);
            int sz = Ui.dp(this,42);
            ava.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
            Views.bindAvatar(ava, u.avatar, u.username); top.addView(ava);

            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
            ilp.leftMargin = Ui.dp(this,12); info.setLayoutParams(ilp);
            LinearLayout nameRow = new LinearLayout(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = Views.label(this, u.username, 14f, 0xFFF3F1FF); name.setTypeface(Typeface.DEFAULT_BOLD);
            nameRow.addView(name);
            nameRow.addView(Views.label(this, "  编号 " + u.code, 11f, 0xFF22D3EE));
            info.addView(nameRow);
            LinearLayout badgeRow = new LinearLayout(this); badgeRow.setOrientation(LinearLayout.HORIZONTAL);
            badgeRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(-2, -2);
            brp.topMargin = Ui.dp(this,4); badgeRow.setLayoutParams(brp);
            Views.nameBadges(badgeRow, u.isCreator, u.titles);
            if (forbid) badgeRow.addView(forbidBadge());
            // The badge row is only added when there is a creator badge, a title or the lock badge
            // to show.
            if (u.isCreator || forbid || !u.titles.isEmpty()) info.addView(badgeRow);
            TextView sub = Views.label(this,
                    u.email + " · 注册 " + u.created + " · 收藏 " + u.favCount, 10.5f, 0xFF7E789C);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
            slp.topMargin = Ui.dp(this,4); sub.setLayoutParams(slp);
            info.addView(sub);
            top.addView(info); row.addView(top);

            // A 64dp-tall locked overlay across the full row width takes the place of the action
            // buttons.
            if (forbid) {
                row.addView(forbidOps(64, 0),
                        new LinearLayout.LayoutParams(-1, Ui.dp(this,64)));
            } else {
                LinearLayout ops = new LinearLayout(this); ops.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2); olp.topMargin = Ui.dp(this,10); ops.setLayoutParams(olp);
                TextView pw   = smallGhost("重置密码"); pw.setOnClickListener(v -> dialogResetPass(u));
                ops.addView(pw, opLp());
                // The target is remembered before the picker opens. onActivityResult hands it to
                // doAdminSetAvatar.
                TextView av   = smallGhost("换头像");   av.setOnClickListener(v -> { avatarTarget = u; pickFile("image/*", REQ_U_AVATAR); });
                ops.addView(av, opLp());
                TextView bn   = smallGhost("禁言/封禁"); bn.setTextColor(0xFFFFC24B); bn.setOnClickListener(v -> dialogBan(u));
                ops.addView(bn, opLp());
                TextView del  = smallGhost("删除");     del.setTextColor(0xFFFF7E8A); del.setOnClickListener(v -> dialogDeleteUser(u));
                ops.addView(del, opLp());
                row.addView(ops);
            }
            c.box.addView(row);
        }
    }

    /**
     * Each button gets fresh wrap-content params with an 8dp gap on its right.
     */
    private LinearLayout.LayoutParams opLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = Ui.dp(this,8); return lp;
    }

    /** 普通面板下不可操作带头衔的用户：流动斜纹底 + 警告标识 */
    private View forbidOps(int heightDp, int widthDp) {
        // A frame layers the animated StripeView under a centred warning icon, heading and
        // explanation. Minimum sizes are applied only when greater than zero. The user list passes
        // 64×0 and the chat list 64×132.
        FrameLayout fl = new FrameLayout(this);
        if (heightDp > 0) fl.setMinimumHeight(Ui.dp(this, heightDp));
        if (widthDp  > 0) fl.setMinimumWidth(Ui.dp(this, widthDp));

        StripeView sv = new StripeView(this);
        final float rad = Ui.dp(this, 14);
        // The outline clips the stripes to a 14dp rounded rectangle matching the card style.
        // Without clipToOutline the stripes would draw square corners.
        sv.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), rad);
            }
        });
        sv.setClipToOutline(true);
        fl.addView(sv, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout mark = new LinearLayout(this);
        mark.setOrientation(LinearLayout.VERTICAL); mark.setGravity(Gravity.CENTER);
        int pv = Ui.dp(this, 6); mark.setPadding(pv, pv, pv, pv);

        TextView ic = new TextView(this);
        ic.setText("⚠"); ic.setTextSize(18f); ic.setTextColor(0xFFFFAE00);
        ic.setShadowLayer(10f, 0, 0, 0xCC000000);
        mark.addView(ic);
        // Three animators grow the icon by 18% and tilt it 8 degrees, each running 700 ms one way
        // and reversing forever.
        final ObjectAnimator[] all = new ObjectAnimator[3];
        all[0] = ObjectAnimator.ofFloat(ic, "scaleX", 1f, 1.18f);
        all[1] = ObjectAnimator.ofFloat(ic, "scaleY", 1f, 1.18f);
        all[2] = ObjectAnimator.ofFloat(ic, "rotation", 0f, 8f);
        for (ObjectAnimator oa : all) {
            oa.setDuration(700); oa.setRepeatCount(ObjectAnimator.INFINITE);
            oa.setRepeatMode(ObjectAnimator.REVERSE);
        }
        // The infinite animators start when the icon is attached and are cancelled when it is
        // detached. Rows cleared by removeAllViews on reload therefore stop animating.
        ic.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { for (ObjectAnimator oa : all) oa.start(); }
            @Override public void onViewDetachedFromWindow(View v) { for (ObjectAnimator oa : all) oa.cancel(); }
        });

        TextView tx = new TextView(this);
        tx.setText("无 权 管 理"); tx.setTextSize(15f);
        tx.setTypeface(Typeface.DEFAULT_BOLD);
        tx.setTextColor(0xFFFFFFFF); tx.setLetterSpacing(0.2f);
        tx.setShadowLayer(6f, 0, 2, 0xCC660000);
        LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(-2, -2);
        txp.topMargin = Ui.dp(this, 2); tx.setLayoutParams(txp);
        mark.addView(tx);

        TextView sub = new TextView(this);
        sub.setText("该用户拥有头衔，仅超级管理员可管理");
        sub.setTextSize(10.5f); sub.setTextColor(0xFFFFE1C0);
        sub.setTypeface(Typeface.DEFAULT_BOLD); sub.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.topMargin = Ui.dp(this, 3); sub.setLayoutParams(slp);
        mark.addView(sub);

        fl.addView(mark, new FrameLayout.LayoutParams(-1, -1));
        // Tapping the overlay only explains the restriction in a toast. No action is available
        // from it.
        fl.setOnClickListener(v -> Ui.toast(this, "该用户拥有自定义头衔，仅超级管理员可管理"));
        return fl;
    }

    /** 红色「无权管理」小徽章 */
    private TextView forbidBadge() {
        // A small red pill shown in the badge row of locked users. A 999 corner radius rounds the
        // ends fully at any height.
        TextView b = new TextView(this);
        b.setText("无权管理");
        b.setTextSize(9.5f); b.setTextColor(0xFFFF5C7A);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(0x24FF5C7A); g.setCornerRadius(999); g.setStroke(Ui.dp(this,1), 0x6BFF5C7A);
        b.setBackground(g);
        b.setPadding(Ui.dp(this,7), Ui.dp(this,2), Ui.dp(this,7), Ui.dp(this,2));
        return b;
    }

    /** 流动斜纹的 View，撑满父容器 */
    private class StripeView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One stripe is 18dp wide, and two stripes form one colour period.
         */
        private final float stripe = Ui.dp(AdminActivity.this, 18);
        private float offset = 0f; private android.animation.ValueAnimator anim;
        StripeView(android.content.Context c) { super(c); }
        /**
         * A new animator is made on each attach. It moves offset from 0 to one full period, two
         * stripes, over 1200 ms linearly and repeats. Because one period shift draws the same
         * picture, the loop has no visible jump.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            anim = android.animation.ValueAnimator.ofFloat(0f, stripe * 2f);
            anim.setDuration(1200); anim.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            anim.setInterpolator(new android.view.animation.LinearInterpolator());
            anim.addUpdateListener(a -> { offset = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }
        /**
         * The animator is cancelled on detach so a removed view is not kept redrawing.
         */
        @Override protected void onDetachedFromWindow() { if (anim != null) anim.cancel(); super.onDetachedFromWindow(); }
        /**
         * Rotates the canvas 45 degrees around the centre and draws alternating stripes along the
         * full diagonal. The rotated rectangles then cover every corner of the view. Zero-sized
         * views draw nothing.
         */
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
            canvas.drawColor(0xFF17121C); // 深色底
            canvas.save();
            canvas.translate(w / 2f, h / 2f); canvas.rotate(45f);
            // The diagonal bounds the rotated drawing area. For a 300×64 view, diag = √(90000 +
            // 4096) ≈ 306.7.
            float diag = (float) Math.sqrt(w * w + h * h);
            float period = stripe * 2f;
            // Drawing starts one period left of the diagonal's edge, so shifting right by up to
            // one period never opens a gap. i restarts at 0 each frame, and the parity of i picks
            // the colour, which makes the pattern appear to flow.
            float x = -diag / 2f - period + offset;
            int i = 0;
            // The loop stops once a stripe passes the right end of the diagonal plus one stripe
            // width.
            while (x < diag / 2f + stripe) {
                paint.setColor((i & 1) == 0 ? 0xF0FF1E50 : 0xF06E001C);
                canvas.drawRect(x, -diag / 2f, x + stripe, diag / 2f, paint);
                x += stripe; i++;
            }
            canvas.restore();
        }
    }

    /**
     * Resets a user's password after a local check. The password needs at least 6 characters and
     * one lowercase letter a–z, so "abc123" passes and "ABC123" does not, and both fields must
     * match. The builder's positive button closes the dialog even when the check fails, so the
     * admin has to reopen it.
     */
    private void dialogResetPass(Api.AdminUser u) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20); box.setPadding(pad, Ui.dp(this,8), pad, 0);
        EditText p1 = Views.input(this, "新密码（6 位以上，含小写字母）", true);
        EditText p2 = Views.input(this, "确认新密码", true);
        box.addView(p1); applyTopMargin(p2, 10); box.addView(p2);
        new AlertDialog.Builder(this).setTitle("重置密码 · " + u.username)
            .setView(box).setNegativeButton("取消", null)
            .setPositiveButton("重置", (d, w) -> {
                String a = p1.getText().toString();
                String b = p2.getText().toString();
                if (a.length() < 6 || !a.matches(".*[a-z].*"))
                { Ui.toast(this, "密码需 6 位以上且含小写字母"); return; }
                if (!a.equals(b)) { Ui.toast(this, "两次密码不一致"); return; }
                ioExecutor.execute(() -> {
                    // Both entries are sent to the server, which receives the confirmation as
                    // well.
                    try { Api.adminResetPass(u.id, a, b);
                        main.post(() -> Ui.toast(this, "已重置")); }
                    catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                });
            }).show();
    }

    /**
     * Compresses the picked image, uploads it as the user's avatar, then reloads the active user
     * panel copy so the new avatar shows.
     */
    private void doAdminSetAvatar(Api.AdminUser u, Uri uri) {
        spinner.setVisibility(View.VISIBLE);
        ioExecutor.execute(() -> {
            try {
                File f = ImgUtil.compressImage(this, uri);
                Api.adminSetAvatar(u.id, f);
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    Ui.toast(this, "头像已更换");
                    loadUsers();
                });
            } catch (Exception e) {
                main.post(() -> {
                    spinner.setVisibility(View.GONE);
                    Ui.toast(this, "更换失败：" + e.getMessage());
                });
            }
        });
    }

    /**
     * Offers the action type (mute or ban), a duration and an optional reason. The selected
     * spinner positions are translated into the server codes when the admin confirms.
     */
    private void dialogBan(Api.AdminUser u) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20); box.setPadding(pad, Ui.dp(this,8), pad, 0);
        box.addView(Views.label(this, "类型", 12f, 0xFF9A94B8));
        Spinner spType = new Spinner(this);
        ArrayAdapter<String> ta = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"禁言（仅禁聊天）", "封禁（禁止登录）"});
        spType.setAdapter(ta); applyTopMargin(spType, 6); box.addView(spType);
        TextView ld = Views.label(this, "时长", 12f, 0xFF9A94B8); applyTopMargin(ld, 12); box.addView(ld);
        Spinner spDur = new Spinner(this);
        ArrayAdapter<String> da = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"30 分钟", "1 小时", "1 天", "7 天", "永久"});
        spDur.setAdapter(da); applyTopMargin(spDur, 6); box.addView(spDur);
        TextView lr = Views.label(this, "理由（选填，将记录在案）", 12f, 0xFF9A94B8);
        applyTopMargin(lr, 12); box.addView(lr);
        EditText reason = Views.input(this, "理由", false); applyTopMargin(reason, 6);
        box.addView(reason);
        new AlertDialog.Builder(this)
            .setTitle("禁言 / 封禁 · " + u.username + "（编号 " + u.code + "）")
            .setView(box).setNegativeButton("取消", null)
            .setPositiveButton("执行", (d, w) -> {
                // Position 0 is a chat mute ("mute"). Any other position is a login ban ("ban").
                String type = spType.getSelectedItemPosition() == 0 ? "mute" : "ban";
                // This array follows the display list position by position. Position 3 "7 天" sends
                // "7d", and "永久" sends "0".
                String[] durs = {"30m", "1h", "1d", "7d", "0"};
                String dur = durs[spDur.getSelectedItemPosition()];
                String rs = reason.getText().toString().trim();
                ioExecutor.execute(() -> {
                    try { Api.ban(u.id, type, dur, rs);
                        // The ban records are refreshed only if that section is open.
                        main.post(() -> { Ui.toast(this, "已执行"); if (banOpen) loadBans(); }); }
                    catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                });
            }).show();
    }

    /**
     * Permanently deletes a user after asking for the admin's own password, which the server
     * receives. An empty password only gives a toast, and the builder button has already closed
     * the dialog.
     */
    private void dialogDeleteUser(Api.AdminUser u) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,20); box.setPadding(pad, Ui.dp(this,8), pad, 0);
        EditText pw = Views.input(this, "请输入你的管理密码确认", true); box.addView(pw);
        new AlertDialog.Builder(this)
            .setTitle("删除用户 · " + u.username)
            .setMessage("将删除该用户及其消息、评论、头衔、收藏等全部数据，不可恢复！")
            .setView(box).setNegativeButton("取消", null)
            .setPositiveButton("永久删除", (d, w) -> {
                String pwd = pw.getText().toString();
                if (pwd.isEmpty()) { Ui.toast(this, "请输入管理密码"); return; }
                ioExecutor.execute(() -> {
                    try { Api.adminDeleteUser(u.id, pwd);
                        // The active user copy is reloaded so the deleted user disappears from it.
                        main.post(() -> { Ui.toast(this, "用户已删除"); loadUsers(); }); }
                    catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                });
            }).show();
    }

    /**
     * Fetches ban and mute records. On failure only a toast is shown and the old rows stay.
     */
    private void loadBans() {
        ioExecutor.execute(() -> {
            try { List<Api.Ban> list = Api.banList();
                main.post(() -> renderBans(list)); }
            catch (Exception e) {
                main.post(() -> Ui.toast(this, "封禁记录加载失败"));
            }
        });
    }
    /**
     * Rows show the type, user and code, then reason and expiry. A null or empty expiry, or the
     * literal "null", reads as permanent. Inactive records are greyed out with an expired suffix,
     * and each row has an unban button.
     */
    private void renderBans(List<Api.Ban> list) {
        banListBox.removeAllViews();
        if (list.isEmpty()) { banListBox.addView(emptyText("暂无封禁/禁言记录")); return; }
        for (Api.Ban b : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this,8); row.setLayoutParams(rlp);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            // Any banType other than "ban" is shown as a mute.
            boolean isBan = "ban".equals(b.banType);
            TextView t = Views.label(this,
                    (isBan ? "封禁" : "禁言") + " · " + b.username + "（编号 " + b.code + "）",
                    13f, 0xFFF3F1FF);
            info.addView(t);
            String exp = (b.expiresAt == null || b.expiresAt.isEmpty() || "null".equals(b.expiresAt))
                    ? "永久" : "至 " + b.expiresAt;
            TextView s = Views.label(this, b.reason + " · " + exp + (b.active ? "" : "（已过期）"),
                    11f, b.active ? 0xFFFFC24B : 0xFF7E789C);
            info.addView(s);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView un = smallGhost("解除"); un.setTextColor(0xFF34D399);
            // Unbanning is keyed by the user id, not the record, and runs without a confirmation
            // before the list reloads.
            un.setOnClickListener(v -> ioExecutor.execute(() -> {
                try { Api.unban(b.userId);
                    main.post(() -> { Ui.toast(this, "已解除"); loadBans(); }); }
                catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
            }));
            row.addView(un);
            banListBox.addView(row);
        }
    }

    /* ------------------------------ 申请列表面板 ---------------------------- */

    private void buildApplyPanel() {
        // A three-way segment filters creator applications by status. Each segment stores its
        // server value, refreshes the highlight and reloads the list.
        panelApply = new LinearLayout(this); panelApply.setOrientation(LinearLayout.VERTICAL);
        normalWrap.addView(panelApply);
        LinearLayout seg = new LinearLayout(this);
        String[] names = {"待审核", "已通过", "已拒绝"};
        String[] vals  = {"pending", "approved", "rejected"};
        for (int i = 0; i < 3; i++) {
            final String v = vals[i];
            TextView t = new TextView(this);
            t.setText(names[i]); t.setTextSize(13f); t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(this,16), Ui.dp(this,9), Ui.dp(this,16), Ui.dp(this,9));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.rightMargin = Ui.dp(this,8); t.setLayoutParams(tp);
            t.setOnClickListener(x -> { applyStatus = v; refreshApplySeg(); loadApply(); });
            applySeg[i] = t; seg.addView(t);
        }
        // The highlight is applied once all three buttons exist, so the initial "pending" filter
        // is marked.
        panelApply.addView(seg); refreshApplySeg();
        applyListBox = new LinearLayout(this); applyListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(applyListBox, 8); panelApply.addView(applyListBox);
    }
    /**
     * This vals array must stay in the same order as the one in buildApplyPanel, since both are
     * indexed the same way.
     */
    private void refreshApplySeg() {
        String[] vals = {"pending", "approved", "rejected"};
        for (int i = 0; i < 3; i++) {
            boolean on = vals[i].equals(applyStatus);
            applySeg[i].setBackgroundResource(on ? R.drawable.bg_pill_on : R.drawable.bg_btn_ghost);
            applySeg[i].setTextColor(on ? 0xFFFFFFFF : 0xFFB6B0D8);
        }
    }
    /**
     * applyStatus is read when the background task runs, and the result is shown for that status.
     */
    private void loadApply() {
        spinner.setVisibility(View.VISIBLE);
        ioExecutor.execute(() -> {
            try { List<Api.CreatorAppRow> list = Api.creatorApps(applyStatus);
                main.post(() -> { spinner.setVisibility(View.GONE); renderApply(list); }); }
            catch (Exception e) {
                main.post(() -> { spinner.setVisibility(View.GONE);
                    Ui.toast(this, "加载失败：" + e.getMessage()); });
            }
        });
    }
    /**
     * Pending applications get approve and reject buttons. Others show their outcome with the
     * review text, and approved ones also offer to revoke creator status.
     */
    private void renderApply(List<Api.CreatorAppRow> list) {
        applyListBox.removeAllViews();
        if (list.isEmpty()) { applyListBox.addView(emptyText("暂无申请")); return; }
        for (Api.CreatorAppRow a : list) {
            LinearLayout row = card();
            LinearLayout nameRow = new LinearLayout(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = Views.label(this, a.username, 14f, 0xFFF3F1FF);
            name.setTypeface(Typeface.DEFAULT_BOLD); nameRow.addView(name);
            nameRow.addView(Views.label(this, "  编号 " + a.code, 11f, 0xFF22D3EE));
            row.addView(nameRow);
            TextView sub = Views.label(this, a.email + " · " + a.created, 10.5f, 0xFF7E789C);
            applyTopMargin(sub, 4); row.addView(sub);
            TextView reason = Views.label(this, a.reason, 13f, 0xFFC9C4E4);
            reason.setLineSpacing(Ui.dp(this,3), 1.15f); applyTopMargin(reason, 8); row.addView(reason);
            if ("pending".equals(a.status)) {
                LinearLayout ops = new LinearLayout(this); applyTopMargin(ops, 10);
                TextView ok = smallGhost("通过"); ok.setTextColor(0xFF34D399);
                ok.setOnClickListener(v -> reviewCreator(a, true));
                ops.addView(ok, opLp());
                TextView no = smallGhost("拒绝"); no.setTextColor(0xFFFF7E8A);
                no.setOnClickListener(v -> reviewCreator(a, false));
                ops.addView(no, opLp()); row.addView(ops);
            } else {
                LinearLayout ops = new LinearLayout(this); applyTopMargin(ops, 10);
                TextView st = Views.label(this,
                        ("approved".equals(a.status) ? "✓ 已通过 " : "✕ 已拒绝 ") + a.reviewed,
                        11.5f, "approved".equals(a.status) ? 0xFF34D399 : 0xFFFF7E8A);
                ops.addView(st, new LinearLayout.LayoutParams(0, -2, 1));
                if ("approved".equals(a.status)) {
                    TextView rv = smallGhost("撤销创作者"); rv.setTextColor(0xFFFFC24B);
                    rv.setOnClickListener(v -> new AlertDialog.Builder(this)
                        .setTitle("撤销创作者身份").setMessage("撤销 " + a.username + " 的创作者身份？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("撤销", (d, w) -> ioExecutor.execute(() -> {
                            // Revoking is keyed by the applicant's user id, not the application
                            // id, and then the list for the current filter reloads.
                            try { Api.revokeCreator(a.userId);
                                main.post(() -> { Ui.toast(this, "已撤销"); loadApply(); }); }
                            catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                        })).show());
                    ops.addView(rv);
                }
                row.addView(ops);
            }
            applyListBox.addView(row);
        }
    }
    /**
     * Approving only asks for confirmation and sends an empty note. Rejecting asks for a reason,
     * which is trimmed and may be empty.
     */
    private void reviewCreator(Api.CreatorAppRow a, boolean approve) {
        if (approve) {
            new AlertDialog.Builder(this).setTitle("通过申请")
                .setMessage("通过 " + a.username + " 的创作者申请？")
                .setNegativeButton("取消", null)
                .setPositiveButton("通过", (d, w) -> doReviewCreator(a, true, "")).show();
        } else {
            EditText note = Views.input(this, "拒绝理由（建议填写）", false);
            FrameLayout box = new FrameLayout(this); int pad = Ui.dp(this,20);
            box.setPadding(pad, Ui.dp(this,8), pad, 0); box.addView(note);
            new AlertDialog.Builder(this).setTitle("拒绝申请 · " + a.username)
                .setView(box).setNegativeButton("取消", null)
                .setPositiveButton("拒绝", (d, w) ->
                    doReviewCreator(a, false, note.getText().toString().trim())).show();
        }
    }
    /**
     * Sends the decision with the application id and reloads the current filter.
     */
    private void doReviewCreator(Api.CreatorAppRow a, boolean approve, String note) {
        ioExecutor.execute(() -> {
            try { Api.reviewCreator(a.id, approve, note);
                main.post(() -> { Ui.toast(this, "已处理"); loadApply(); }); }
            catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
        });
    }

    /* ------------------------------- 聊天管理面板 ---------------------------- */

    private void buildChatPanel() {
        // The chat panel mirrors the user panel: search, message list and pager, tied together
        // through chatNormal, which is created last and read at click time.
        panelChat = new LinearLayout(this); panelChat.setOrientation(LinearLayout.VERTICAL);
        normalWrap.addView(panelChat);
        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText chatQ = formInput("搜索用户名 / 编号 / 消息内容");
        qRow.addView(chatQ, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("搜索");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        go.setOnClickListener(v -> { chatNormal.page = 1; loadChat(); });
        qRow.addView(go); panelChat.addView(qRow);

        LinearLayout chatListBox = new LinearLayout(this); chatListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(chatListBox, 8); panelChat.addView(chatListBox);

        LinearLayout pager = new LinearLayout(this); pager.setGravity(Gravity.CENTER);
        applyTopMargin(pager, 12);
        TextView prev = smallGhost("上一页");
        prev.setOnClickListener(v -> { if (chatNormal.page > 1) { chatNormal.page--; loadChat(); } });
        pager.addView(prev);
        TextView chatPageInfo = Views.label(this, "1 / 1", 12.5f, 0xFF9A94B8);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.leftMargin = Ui.dp(this,16); plp.rightMargin = Ui.dp(this,16);
        chatPageInfo.setLayoutParams(plp); pager.addView(chatPageInfo);
        TextView next = smallGhost("下一页");
        next.setOnClickListener(v -> { if (chatNormal.page < chatNormal.pages) { chatNormal.page++; loadChat(); } });
        pager.addView(next);
        panelChat.addView(pager);

        chatNormal = new CCtx(false);
        chatNormal.q = chatQ; chatNormal.box = chatListBox; chatNormal.info = chatPageInfo;
        activeChat = chatNormal;
    }

    /**
     * Reloads the copy that was loaded last, falling back to the normal panel.
     */
    private void loadChat() { loadChat(activeChat != null ? activeChat : chatNormal); }
    /**
     * Works like loadUsers(UCtx): it marks the active copy, copies the query and page on the main
     * thread, and fills pages and the label from the reply. Note that adminChat takes page before
     * query, while adminUsers takes query first.
     */
    private void loadChat(CCtx c) {
        activeChat = c;
        spinner.setVisibility(View.VISIBLE);
        final String q = c.q.getText().toString().trim(); final int p = c.page;
        ioExecutor.execute(() -> {
            try { Api.AdminChatData d = Api.adminChat(p, q);
                main.post(() -> { spinner.setVisibility(View.GONE);
                    // The label shows the current page, total pages and total messages, for
                    // example "1 / 3（共 57 条）".
                    c.pages = d.pages; c.info.setText(p + " / " + d.pages + "（共 " + d.total + " 条）");
                    renderChat(c, d.list); }); }
            catch (Exception e) { main.post(() -> { spinner.setVisibility(View.GONE);
                    Ui.toast(this, "加载失败：" + e.getMessage()); }); }
        });
    }
    /**
     * Each message row shows avatar, name, code, an edited mark, up to three lines of content and
     * the time. Messages from users with titles get a fixed 132×64dp locked overlay instead of
     * edit/delete, unless this is the super copy.
     */
    private void renderChat(CCtx c, List<ChatMsg> list) {
        c.box.removeAllViews();
        if (list.isEmpty()) { c.box.addView(emptyText("暂无消息")); return; }
        for (ChatMsg m : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this,8); row.setLayoutParams(rlp);
            ImageView ava = new ImageView(this); int sz = Ui.dp(this,38);
            ava.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
            Views.bindAvatar(ava, m.avatar, m.username); row.addView(ava);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(0, -2, 1);
            ilp.leftMargin = Ui.dp(this,10); info.setLayoutParams(ilp);
            TextView name = Views.label(this,
                    m.username + "  编号 " + m.code + (m.edited ? "（已编辑）" : ""),
                    12.5f, 0xFFECEAFB); info.addView(name);
            TextView ct = Views.label(this, m.content, 13f, 0xFFC9C4E4);
            ct.setMaxLines(3); ct.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(ct);
            TextView tm = Views.label(this, m.timeText(), 10f, 0xFF5E587C); info.addView(tm);
            row.addView(info);
            boolean hasT = m.titles != null && !m.titles.isEmpty();
            boolean forbid = hasT && !c.superMode;
            if (forbid) {
                row.addView(forbidOps(64, 132),
                        new LinearLayout.LayoutParams(Ui.dp(this,132), Ui.dp(this,64)));
            } else {
                LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.VERTICAL);
                TextView ed = smallGhost("编辑");
                ed.setOnClickListener(v -> dialogEditMsg(m));
                ops.addView(ed);
                TextView del = smallGhost("删除"); del.setTextColor(0xFFFF7E8A);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
                dlp.topMargin = Ui.dp(this,6); del.setLayoutParams(dlp);
                del.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle("删除消息").setMessage("删除这条消息？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> ioExecutor.execute(() -> {
                        try { Api.chatDelete(m.id);
                            // After a delete the active chat copy reloads, which is the one the
                            // row came from.
                            main.post(() -> { Ui.toast(this, "已删除"); loadChat(); }); }
                        catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                    })).show());
                ops.addView(del);
                row.addView(ops);
            }
            c.box.addView(row);
        }
    }
    /**
     * Edits a message in a multi-line field. After trimming, the content must be 1 to 500
     * characters, so blank text or 501 characters is rejected with a toast and the dialog has
     * already closed.
     */
    private void dialogEditMsg(ChatMsg m) {
        EditText et = Views.input(this, "消息内容", false);
        et.setText(m.content); et.setSingleLine(false); et.setMinLines(2);
        FrameLayout box = new FrameLayout(this); int pad = Ui.dp(this,20);
        box.setPadding(pad, Ui.dp(this,8), pad, 0); box.addView(et);
        new AlertDialog.Builder(this).setTitle("编辑消息 · " + m.username).setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", (d, w) -> {
                String c = et.getText().toString().trim();
                if (c.isEmpty() || c.length() > 500)
                { Ui.toast(this, "内容 1-500 字"); return; }
                ioExecutor.execute(() -> {
                    try { Api.chatEdit(m.id, c);
                        main.post(() -> { Ui.toast(this, "已保存"); loadChat(); }); }
                    catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                });
            }).show();
    }

    /* ------------------------------- 超级管理 ------------------------------ */

    private void enterSuper() {
        // 隐藏常规内容，显示超管
        tabBar.setVisibility(View.GONE); normalWrap.setVisibility(View.GONE);
        // The super panel loads its title list, the mail and broadcast histories and both super
        // list copies. loadUsers/loadChat with the super contexts also make them the active
        // copies.
        panelSuper.setVisibility(View.VISIBLE);
        loadSuperTitles();
        loadMails(); loadMsgBc();
        // Both contexts are created by buildSuperPanel during onCreate, so the checks only guard a
        // call before that point.
        if (userSuper != null) loadUsers(userSuper);
        if (chatSuper != null) loadChat(chatSuper);
        Ui.toast(this, "已进入超级管理模式");
    }

    /**
     * Restores the normal layout and points the active contexts back at the normal copies, so
     * later argument-less reloads refresh the visible panels. No data is reloaded here.
     */
    private void exitSuper() {
        panelSuper.setVisibility(View.GONE);
        tabBar.setVisibility(View.VISIBLE); normalWrap.setVisibility(View.VISIBLE);
        activeUser = userNormal; activeChat = chatNormal;
    }

    /**
     * The hidden super panel holds a header with a way back to normal mode, followed by six cards
     * added in call order.
     */
    private void buildSuperPanel(LinearLayout root) {
        panelSuper = new LinearLayout(this); panelSuper.setOrientation(LinearLayout.VERTICAL);
        panelSuper.setVisibility(View.GONE);
        root.addView(panelSuper);

        // 标题行 + 返回按钮
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(this); t.setText("超级管理"); t.setTextColor(0xFFF3F1FF);
        t.setTextSize(20); t.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView exit = smallGhost("← 返回常规管理");
        exit.setOnClickListener(v -> exitSuper());
        head.addView(exit);
        panelSuper.addView(head);

        // The call order below is the order the cards appear on screen.
        buildSuperPass();
        buildSuperTitles();
        buildSuperMail();
        buildSuperMsgBc();
        buildSuperUsers();
        buildSuperChat();
    }

    /**
     * Changes the admin password with the same local rule as the user reset: at least 6
     * characters, one lowercase letter, matching entries. The button is disabled during the
     * request, and the fields are cleared only on success.
     */
    private void buildSuperPass() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "修改管理密码"));
        EditText p1 = Views.input(this, "新密码（6 位以上，含小写字母）", true);
        applyTopMargin(p1, 10); card.addView(p1);
        EditText p2 = Views.input(this, "确认新密码", true);
        applyTopMargin(p2, 10); card.addView(p2);
        final TextView btn = Views.primaryBtn(this, "确认修改");
        applyTopMargin(btn, 12);
        btn.setOnClickListener(v -> {
            String a = p1.getText().toString(), b = p2.getText().toString();
            if (a.length() < 6 || !a.matches(".*[a-z].*"))
            { Ui.toast(this, "密码需 6 位以上且含小写字母"); return; }
            if (!a.equals(b)) { Ui.toast(this, "两次密码不一致"); return; }
            btn.setEnabled(false);
            ioExecutor.execute(() -> {
                try { Api.superChangePass(a, b);
                    main.post(() -> { btn.setEnabled(true); p1.setText(""); p2.setText("");
                        Ui.toast(this, "管理密码已修改"); }); }
                catch (Exception e) { main.post(() -> { btn.setEnabled(true); Ui.toast(this, e.getMessage()); }); }
            });
        });
        card.addView(btn);
        panelSuper.addView(card);
    }

    /**
     * Shows the list of existing titles, then a form to grant a new one. It needs a user chosen
     * through pickUser, title text and a colour from the preset dots.
     */
    private void buildSuperTitles() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "用户头衔管理"));
        titleListBox = new LinearLayout(this); titleListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(titleListBox, 8); card.addView(titleListBox);

        View dv = new View(this); dv.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams dvp = new LinearLayout.LayoutParams(-1, Ui.dp(this,1));
        dvp.topMargin = Ui.dp(this,14); dvp.bottomMargin = Ui.dp(this,12); dv.setLayoutParams(dvp);
        card.addView(dv);

        card.addView(Views.label(this, "授予新头衔", 14f, 0xFFF3F1FF));
        titleTargetText = Views.label(this, "未选择用户（点击搜索）", 12f, 0xFF9A94B8);
        applyTopMargin(titleTargetText, 8); card.addView(titleTargetText);
        TextView pick = smallGhost("搜索用户");
        pick.setOnClickListener(v -> pickUser(u -> { titleTarget = u;
                titleTargetText.setText("授予对象：" + u.username + "（编号 " + u.code + "）");
                titleTargetText.setTextColor(0xFF34D399); }));
        applyTopMargin(pick, 6); card.addView(pick);

        final EditText titleInput = Views.input(this, "头衔文字（如：站长 / 主编）", false);
        titleInput.setTag("titleText"); applyTopMargin(titleInput, 10); card.addView(titleInput);

        // 颜色：预设色
        card.addView(colorPicker());

        final TextView grant = Views.primaryBtn(this, "授予头衔");
        applyTopMargin(grant, 12);
        grant.setOnClickListener(v -> {
            if (titleTarget == null) { Ui.toast(this, "请先搜索并选择用户"); return; }
            String text = titleInput.getText().toString().trim();
            // The title must be 1 to 50 characters after trimming.
            if (text.isEmpty() || text.length() > 50) { Ui.toast(this, "头衔 1-50 字"); return; }
            grant.setEnabled(false);
            ioExecutor.execute(() -> {
                // titleTarget and pickedColor are read when the task runs. The text is cleared and
                // the list reloaded on success, and the target stays selected.
                try { Api.superAddTitle(titleTarget.id, text, pickedColor);
                    main.post(() -> { grant.setEnabled(true); titleInput.setText("");
                        Ui.toast(this, "已授予「" + text + "」"); loadSuperTitles(); }); }
                catch (Exception e) { main.post(() -> { grant.setEnabled(true); Ui.toast(this, e.getMessage()); }); }
            });
        });
        card.addView(grant);
        panelSuper.addView(card);
    }

    /**
     * Builds eight round colour dots, each storing its hex string in its tag. A tap stores that
     * string in pickedColor and restyles all dots. colorDots is cleared first so only this set of
     * dots gets restyled.
     */
    private View colorPicker() {
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        TextView lb = Views.label(this, "头衔颜色", 12f, 0xFF9A94B8);
        applyTopMargin(lb, 10); wrap.addView(lb);
        LinearLayout dots = new LinearLayout(this); dots.setGravity(Gravity.CENTER_VERTICAL);
        applyTopMargin(dots, 8);
        String[] presets = {"#7c5cff","#ff5c7a","#22d3ee","#f59e0b","#10b981","#ec4899","#ffd700","#ffffff"};
        colorDots.clear();
        for (String c : presets) {
            final View dot = new View(this);
            int sz = Ui.dp(this,30);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(sz, sz);
            dp.rightMargin = Ui.dp(this,10); dot.setLayoutParams(dp);
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            g.setColor(Color.parseColor(c)); dot.setBackground(g);
            dot.setTag(c);
            dot.setOnClickListener(v -> { pickedColor = (String) v.getTag(); refreshColorDots(); });
            colorDots.add(dot); dots.addView(dot);
        }
        wrap.addView(dots); refreshColorDots();
        return wrap;
    }
    /**
     * Rebuilds each dot's background. The selected colour gets a 2dp white ring and full opacity,
     * and the others are dimmed to 60%.
     */
    private void refreshColorDots() {
        for (View dot : colorDots) {
            boolean sel = pickedColor.equals(dot.getTag());
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            g.setColor(Color.parseColor((String) dot.getTag()));
            if (sel) g.setStroke(Ui.dp(this,2), 0xFFFFFFFF);
            dot.setBackground(g);
            dot.setAlpha(sel ? 1f : 0.6f);
        }
    }

    /**
     * Fetches every granted title. A failure only gives a toast and leaves the old rows.
     */
    private void loadSuperTitles() {
        ioExecutor.execute(() -> {
            try { List<Api.TitleRow> list = Api.superTitles();
                main.post(() -> renderSuperTitles(list)); }
            catch (Exception e) { main.post(() -> Ui.toast(this, "头衔列表加载失败")); }
        });
    }
    /**
     * Each row is one title with its owner, badge and date. "删除" removes that single title by its
     * id without confirmation. "清空" removes all of that user's titles by user id after confirming.
     */
    private void renderSuperTitles(List<Api.TitleRow> list) {
        titleListBox.removeAllViews();
        if (list.isEmpty()) { titleListBox.addView(emptyText("暂无头衔")); return; }
        for (Api.TitleRow tr : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this));
            int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dp(this,8);
            row.setLayoutParams(rlp);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout nr = new LinearLayout(this); nr.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = Views.label(this, tr.username + "（编号 " + tr.code + "）", 12.5f, 0xFFECEAFB);
            nr.addView(name);
            TextView badge = Views.titleBadge(this, tr.title, tr.color);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
            bp.leftMargin = Ui.dp(this,8); badge.setLayoutParams(bp); nr.addView(badge);
            info.addView(nr);
            TextView tm = Views.label(this, tr.created, 10f, 0xFF5E587C);
            info.addView(tm); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.VERTICAL);
            TextView del = smallGhost("删除"); del.setTextColor(0xFFFF7E8A);
            del.setOnClickListener(v -> ioExecutor.execute(() -> {
                try { Api.superRemoveTitle(tr.titleId);
                    main.post(() -> { Ui.toast(this, "已删除"); loadSuperTitles(); }); }
                catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
            }));
            ops.addView(del);
            TextView clear = smallGhost("清空"); clear.setTextColor(0xFFFFC24B);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2); clp.topMargin = Ui.dp(this,6);
            clear.setLayoutParams(clp);
            clear.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("清空头衔").setMessage("清空 " + tr.username + " 的所有头衔？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (d, w) -> ioExecutor.execute(() -> {
                    try { Api.superRemoveAllTitles(tr.userId);
                        main.post(() -> { Ui.toast(this, "已清空"); loadSuperTitles(); }); }
                    catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
                })).show());
            ops.addView(clear);
            row.addView(ops);
            titleListBox.addView(row);
        }
    }

    /**
     * Sends one mail to the server's recipients, with a required subject and HTML body and an
     * optional plain-text version. The history below pages through past sends.
     */
    private void buildSuperMail() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "邮箱群发管理"));
        final EditText subject = Views.input(this, "邮件主题（必填）", false);
        applyTopMargin(subject, 10); card.addView(subject);
        final EditText html = Views.input(this, "邮件正文 HTML（必填）", false);
        html.setSingleLine(false); html.setMinLines(4); html.setGravity(Gravity.TOP);
        applyTopMargin(html, 10); card.addView(html);
        final EditText text = Views.input(this, "纯文本兜底（选填，留空自动剥离 HTML）", false);
        text.setSingleLine(false); text.setMinLines(2); text.setGravity(Gravity.TOP);
        applyTopMargin(text, 10); card.addView(text);
        final TextView send = Views.primaryBtn(this, "一键群发");
        applyTopMargin(send, 12);
        send.setOnClickListener(v -> {
            String s = subject.getText().toString().trim();
            String h = html.getText().toString().trim();
            String tx = text.getText().toString().trim();
            if (s.isEmpty() || h.isEmpty()) { Ui.toast(this, "主题和正文必填"); return; }
            send.setEnabled(false); send.setText("发送中…（逐封发送可能需要一段时间）");
            ioExecutor.execute(() -> {
                try {
                    // The result string from the server is shown in the completion toast. The
                    // fields are cleared and the history reloads.
                    String result = Api.mailSend(s, h, tx);
                    main.post(() -> { send.setEnabled(true); send.setText("一键群发");
                        subject.setText(""); html.setText(""); text.setText("");
                        Ui.toast(this, "群发完成：" + result); loadMails(); });
                } catch (Exception e) { main.post(() -> { send.setEnabled(true);
                    send.setText("一键群发"); Ui.toast(this, e.getMessage()); }); }
            });
        });
        card.addView(send);

        TextView hist = Views.label(this, "已群发邮件", 14f, 0xFFF3F1FF);
        applyTopMargin(hist, 16); card.addView(hist);
        mailListBox = new LinearLayout(this); mailListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(mailListBox, 6); card.addView(mailListBox);
        // pagerBar hands back its page label through the last lambda, which stores it in
        // mailPageInfo for loadMails.
        card.addView(pagerBar(() -> { if (mailPage > 1) { mailPage--; loadMails(); } },
                 () -> { if (mailPage < mailPages) { mailPage++; loadMails(); } },
                 v -> mailPageInfo = v));
        panelSuper.addView(card);
    }
    /**
     * Loads the page in mailPage and updates mailPages and the label. The label may still be null
     * if this runs before pagerBar has handed it back.
     */
    private void loadMails() {
        ioExecutor.execute(() -> {
            try { Api.MailData d = Api.mailList(mailPage);
                main.post(() -> { mailPages = d.pages; if (mailPageInfo != null) mailPageInfo.setText(mailPage + " / " + d.pages);
                    renderMails(d.list); }); }
            catch (Exception e) { main.post(() -> Ui.toast(this, "群发邮件记录加载失败")); }
        });
    }
    /**
     * Each history row shows the subject and the send time with its success count. The failure
     * count and warning colour appear only when failCount is above zero. Delete removes the record
     * without confirmation.
     */
    private void renderMails(List<Api.MailRow> list) {
        mailListBox.removeAllViews();
        if (list.isEmpty()) { mailListBox.addView(emptyText("暂无群发记录")); return; }
        for (Api.MailRow m : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this)); int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dp(this,8);
            row.setLayoutParams(rlp);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            info.addView(Views.label(this, m.subject, 13.5f, 0xFFF3F1FF));
            info.addView(Views.label(this,
                    m.sent + " · 成功 " + m.sentCount + (m.failCount > 0 ? " / 失败 " + m.failCount : ""),
                    11f, m.failCount > 0 ? 0xFFFFC24B : 0xFF7E789C));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView del = smallGhost("删除"); del.setTextColor(0xFFFF7E8A);
            del.setOnClickListener(v -> ioExecutor.execute(() -> {
                try { Api.mailDelete(m.id);
                    main.post(() -> { Ui.toast(this, "已删除"); loadMails(); }); }
                catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
            }));
            row.addView(del); mailListBox.addView(row);
        }
    }

    /**
     * Sends an in-app message as plain text or HTML, either to everyone or to one user chosen
     * through pickUser. The history below can recall past sends after confirmation.
     */
    private void buildSuperMsgBc() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "站内消息群发管理"));
        final EditText title = Views.input(this, "消息标题（必填）", false);
        applyTopMargin(title, 10); card.addView(title);
        // 类型
        final Spinner spType = new Spinner(this);
        ArrayAdapter<String> ta = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"纯文本", "HTML（支持标签）"});
        spType.setAdapter(ta); applyTopMargin(spType, 10); card.addView(spType);
        final EditText content = Views.input(this, "消息内容（必填）", false);
        content.setSingleLine(false); content.setMinLines(4); content.setGravity(Gravity.TOP);
        applyTopMargin(content, 10); card.addView(content);
        final Spinner spTarget = new Spinner(this);
        ArrayAdapter<String> tga = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"所有人", "指定用户"});
        spTarget.setAdapter(tga); applyTopMargin(spTarget, 10); card.addView(spTarget);
        bcTargetText = Views.label(this, "未选择用户（指定用户时必填，点击搜索）", 11.5f, 0xFF9A94B8);
        applyTopMargin(bcTargetText, 8); card.addView(bcTargetText);
        TextView pick = smallGhost("搜索用户");
        pick.setOnClickListener(v -> pickUser(u -> { bcTarget = u;
            bcTargetText.setText("发送对象：" + u.username + "（编号 " + u.code + "）");
            bcTargetText.setTextColor(0xFF34D399); }));
        applyTopMargin(pick, 6); card.addView(pick);
        final TextView send = Views.primaryBtn(this, "发送");
        applyTopMargin(send, 12);
        send.setOnClickListener(v -> {
            String t = title.getText().toString().trim();
            String c = content.getText().toString().trim();
            if (t.isEmpty() || c.isEmpty()) { Ui.toast(this, "标题和内容必填"); return; }
            // Target position 1 means a single user, who must have been picked first.
            boolean single = spTarget.getSelectedItemPosition() == 1;
            if (single && bcTarget == null) { Ui.toast(this, "请搜索并选择目标用户"); return; }
            String type = spType.getSelectedItemPosition() == 0 ? "text" : "html";
            send.setEnabled(false);
            ioExecutor.execute(() -> {
                // Type position 0 sends "text", otherwise "html". The target is "single" with the
                // picked id or "all" with id 0, and the server's delivered count is shown.
                try { int count = Api.msgBcSend(t, c, type,
                        single ? "single" : "all", single ? bcTarget.id : 0);
                    main.post(() -> { send.setEnabled(true); title.setText(""); content.setText("");
                        Ui.toast(this, "已送达 " + count + " 人"); loadMsgBc(); }); }
                catch (Exception e) { main.post(() -> { send.setEnabled(true); Ui.toast(this, e.getMessage()); }); }
            });
        });
        card.addView(send);

        TextView hist = Views.label(this, "群发记录", 14f, 0xFFF3F1FF);
        applyTopMargin(hist, 16); card.addView(hist);
        msgBcListBox = new LinearLayout(this); msgBcListBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(msgBcListBox, 6); card.addView(msgBcListBox);
        card.addView(pagerBar(() -> { if (bcPage > 1) { bcPage--; loadMsgBc(); } },
                 () -> { if (bcPage < bcPages) { bcPage++; loadMsgBc(); } },
                 v -> bcPageInfo = v));
        panelSuper.addView(card);
    }
    private void loadMsgBc() {
        ioExecutor.execute(() -> {
            try { Api.MsgBcData d = Api.msgBcList(bcPage);
                main.post(() -> { bcPages = d.pages; if (bcPageInfo != null) bcPageInfo.setText(bcPage + " / " + d.pages);
                    renderMsgBc(d.list); }); }
            catch (Exception e) { main.post(() -> Ui.toast(this, "群发记录加载失败")); }
        });
    }
    /**
     * Each row shows the title, send time, target (a named single user or everyone), delivered
     * count and an HTML marker for HTML messages.
     */
    private void renderMsgBc(List<Api.MsgBcRow> list) {
        msgBcListBox.removeAllViews();
        if (list.isEmpty()) { msgBcListBox.addView(emptyText("暂无群发记录")); return; }
        for (Api.MsgBcRow m : list) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Views.cardBg(this)); int p = Ui.dp(this,10); row.setPadding(p,p,p,p);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2); rlp.topMargin = Ui.dp(this,8);
            row.setLayoutParams(rlp);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            info.addView(Views.label(this, m.title, 13.5f, 0xFFF3F1FF));
            String target = "single".equals(m.targetType) ? "单发 · " + m.targetName : "全员";
            info.addView(Views.label(this,
                    m.sent + " · " + target + " · 送达 " + m.sentCount
                    + ("html".equals(m.contentType) ? " · HTML" : ""),
                    11f, 0xFF7E789C));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView del = smallGhost("撤回"); del.setTextColor(0xFFFF7E8A);
            del.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("撤回群发").setMessage("撤回「" + m.title + "」？已下发到用户消息中心的内容将一并删除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("撤回", (d2, w) -> ioExecutor.execute(() -> {
                try { Api.msgBcDelete(m.id);
                    main.post(() -> { Ui.toast(this, "已撤回"); loadMsgBc(); }); }
                catch (Exception e) { main.post(() -> Ui.toast(this, e.getMessage())); }
            })).show());
            row.addView(del); msgBcListBox.addView(row);
        }
    }

    /**
     * A second user list for super mode, built like the normal panel. Its context has superMode
     * true, so users with titles get full actions here.
     */
    private void buildSuperUsers() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "用户管理"));
        card.addView(Views.label(this, "超级权限 · 可管理拥有头衔的用户", 11.5f, 0xFFFF8BA0));
        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        applyTopMargin(qRow, 10);
        final EditText q = formInput("搜索编号 / 用户名 / 邮箱");
        qRow.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("搜索");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        go.setOnClickListener(v -> { userSuper.page = 1; loadUsers(userSuper); });
        qRow.addView(go); card.addView(qRow);
        final LinearLayout listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(listBox, 4); card.addView(listBox);
        final TextView info = Views.label(this, "1 / 1", 12.5f, 0xFF9A94B8);
        LinearLayout pager = new LinearLayout(this); pager.setGravity(Gravity.CENTER);
        applyTopMargin(pager, 12);
        TextView prev = smallGhost("上一页");
        prev.setOnClickListener(v -> { if (userSuper.page > 1) { userSuper.page--; loadUsers(userSuper); } });
        pager.addView(prev);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.leftMargin = Ui.dp(this,16); plp.rightMargin = Ui.dp(this,16); info.setLayoutParams(plp);
        pager.addView(info);
        TextView next = smallGhost("下一页");
        next.setOnClickListener(v -> { if (userSuper.page < userSuper.pages) { userSuper.page++; loadUsers(userSuper); } });
        pager.addView(next); card.addView(pager);
        // The context is created after the lambdas above, which read userSuper only when clicked.
        userSuper = new UCtx(true);
        userSuper.q = q; userSuper.box = listBox; userSuper.info = info;
        panelSuper.addView(card);
    }

    /**
     * The super copy of chat management. With superMode true, messages from users with titles can
     * be edited and deleted.
     */
    private void buildSuperChat() {
        LinearLayout card = card();
        card.addView(Views.sectionTitle(this, "聊天管理"));
        card.addView(Views.label(this, "超级权限 · 可编辑 / 删除头衔用户的消息", 11.5f, 0xFFFF8BA0));
        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        applyTopMargin(qRow, 10);
        final EditText q = formInput("搜索用户名 / 编号 / 消息内容");
        qRow.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("搜索");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        go.setOnClickListener(v -> { chatSuper.page = 1; loadChat(chatSuper); });
        qRow.addView(go); card.addView(qRow);
        final LinearLayout listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        applyTopMargin(listBox, 8); card.addView(listBox);
        final TextView info = Views.label(this, "1 / 1", 12.5f, 0xFF9A94B8);
        LinearLayout pager = new LinearLayout(this); pager.setGravity(Gravity.CENTER);
        applyTopMargin(pager, 12);
        TextView prev = smallGhost("上一页");
        prev.setOnClickListener(v -> { if (chatSuper.page > 1) { chatSuper.page--; loadChat(chatSuper); } });
        pager.addView(prev);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
        plp.leftMargin = Ui.dp(this,16); plp.rightMargin = Ui.dp(this,16); info.setLayoutParams(plp);
        pager.addView(info);
        TextView next = smallGhost("下一页");
        next.setOnClickListener(v -> { if (chatSuper.page < chatSuper.pages) { chatSuper.page++; loadChat(chatSuper); } });
        pager.addView(next); card.addView(pager);
        chatSuper = new CCtx(true);
        chatSuper.q = q; chatSuper.box = listBox; chatSuper.info = info;
        panelSuper.addView(card);
    }

    /**
     * Small callbacks so pagerBar can run page changes and return its label to the caller.
     */
    interface PagerAction { void run(); }
    interface PagerInfoSetter { void set(TextView v); }
    /**
     * Builds a prev/label/next row and passes the label to setter, since the caller's field cannot
     * be assigned from inside a lambda expression. The callers' actions do their own bounds checks
     * and reloads.
     */
    private View pagerBar(PagerAction prev, PagerAction next, PagerInfoSetter setter) {
        LinearLayout pager = new LinearLayout(this); pager.setGravity(Gravity.CENTER);
        applyTopMargin(pager, 10);
        TextView p = smallGhost("上一页"); p.setOnClickListener(v -> prev.run()); pager.addView(p);
        TextView info = Views.label(this, "1 / 1", 12f, 0xFF9A94B8);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2);
        ip.leftMargin = Ui.dp(this,14); ip.rightMargin = Ui.dp(this,14); info.setLayoutParams(ip);
        pager.addView(info); setter.set(info);
        TextView n = smallGhost("下一页"); n.setOnClickListener(v -> next.run()); pager.addView(n);
        return pager;
    }

    /** 弹出一个用户搜索选择器，命中后回调 onPick(用户) */
    interface UserPickCb { void onPick(Api.AdminUser u); }
    /**
     * A dialog for finding one user. "查找" requests the first page of adminUsers for the keyword
     * and lists at most eight results. For example, 20 matches show only the first 8. Tapping a
     * row calls cb with that user and closes the dialog.
     */
    private void pickUser(UserPickCb cb) {
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this,18); box.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF14121F); bg.setCornerRadius(Ui.dp(this,20));
        bg.setStroke(Ui.dp(this,1), 0x22FFFFFF); box.setBackground(bg);
        box.addView(Views.sectionTitle(this, "搜索用户"));
        LinearLayout qRow = new LinearLayout(this); qRow.setGravity(Gravity.CENTER_VERTICAL);
        applyTopMargin(qRow, 12);
        final EditText q = Views.input(this, "编号 / 用户名 / 邮箱", false);
        qRow.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        TextView go = smallGhost("查找");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = Ui.dp(this,10); go.setLayoutParams(glp);
        qRow.addView(go); box.addView(qRow);
        final LinearLayout resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL); applyTopMargin(resultBox, 8);
        box.addView(resultBox);

        Runnable doSearch = () -> {
            String kw = q.getText().toString().trim();
            // The results area is cleared and shows a loading label until the reply or the error
            // replaces it.
            resultBox.removeAllViews();
            TextView loading = Views.label(this, "搜索中…", 12f, 0xFF9A94B8);
            resultBox.addView(loading);
            ioExecutor.execute(() -> {
                try {
                    Api.UsersData d = Api.adminUsers(kw, 1);
                    main.post(() -> {
                        resultBox.removeAllViews();
                        if (d.list.isEmpty()) { resultBox.addView(Views.label(this, "无匹配用户", 12f, 0xFF7E789C)); return; }
                        int show = Math.min(d.list.size(), 8);
                        for (int i = 0; i < show; i++) {
                            Api.AdminUser u = d.list.get(i);
                            LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
                            r.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
                            ImageView ava = new ImageView(this);
                            int sz = Ui.dp(this,34);
                            ava.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
                            Views.bindAvatar(ava, u.avatar, u.username); r.addView(ava);
                            TextView name = Views.label(this, u.username + "（编号 " + u.code + "）", 13f, 0xFFECEAFB);
                            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1);
                            nlp.leftMargin = Ui.dp(this,10); name.setLayoutParams(nlp); r.addView(name);
                            r.setOnClickListener(v -> { cb.onPick(u); dlg.dismiss(); });
                            resultBox.addView(r);
                        }
                    });
                } catch (Exception ex) { main.post(() -> { resultBox.removeAllViews();
                    resultBox.addView(Views.label(this, "搜索失败：" + ex.getMessage(), 12f, 0xFFFF7E8A)); }); }
            });
        };
        go.setOnClickListener(v -> doSearch.run());
        dlg.setContentView(box);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog is 90% of the screen width, for example 972 px on a 1080 px wide screen,
            // with a transparent window so the rounded background shows.
            w.setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT); }
        dlg.show();
    }

    /**
     * shutdownNow stops the pool from taking new tasks and interrupts those still running when the
     * screen is destroyed.
     */
    @Override protected void onDestroy() { super.onDestroy(); ioExecutor.shutdownNow(); }
}
