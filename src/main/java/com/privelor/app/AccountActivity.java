/*
 * Builds a login and registration screen in code inside a ScrollView, with two tab headers that
 * show one panel and hide the other. Network calls run on the single-thread executor io, and their
 * results reach the views through posts to the main handler. Registration chains four steps: email
 * check, a question from Api.botQuestion, then Api.botAnswer followed by Api.sendCode with a
 * 60-second resend countdown, and local field checks before Api.register. Login and registration
 * both finish in afterAuthOk, and onDestroy stops the executor and drops pending posts.
 */
package com.privelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privelor.app.net.Api;
import com.privelor.app.net.Session;
import com.privelor.app.ui.Views;
import com.privelor.app.util.Ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/** 登录 / 注册：登录用"账号或邮箱"，注册走 邮箱 → 防机器人 → 邮箱验证码。 */
public class AccountActivity extends Activity {

    /**
     * One worker thread, so network tasks run one at a time in the order they were submitted; shut
     * down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so posted runnables may touch views; its queue also carries the
     * countdown ticks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Header colours and backgrounds are rewritten by switchTab on every tab change.
     */
    private TextView tabLogin, tabReg;
    private LinearLayout loginPanel, regPanel;
    // login
    private EditText inAccount, inLoginPw;
    /**
     * Shown or hidden only through showErr.
     */
    private TextView loginErr;
    // register
    private EditText inEmail, inCode, inUser, inPw, inPw2;
    /**
     * btnGetCode is disabled while a question loads, while an answer is checked and during the
     * countdown, and its text shows the seconds left.
     */
    private TextView btnGetCode, regErr, botQuestion;
    /**
     * Hidden until startBotFlow runs, and hidden again once the code has been sent.
     */
    private LinearLayout botBox;
    private EditText inBotAns;
    private ProgressBar bar;
    /**
     * Seconds left before the code can be requested again; read and written only by the tick
     * runnable on the main thread.
     */
    private int countdown;

    /**
     * Accepts 2 to 20 characters, each a CJK ideograph in the range shown, an ASCII letter, a
     * digit or an underscore: "ab_1" matches, "a" is too short and "a-b" fails on the hyphen.
     */
    private static final Pattern NAME_RE = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{2,20}$");

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.init(getApplication());
        // The content is pushed below the now transparent status bar by the top padding set
        // further down.
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundResource(R.drawable.bg_shelf);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int sb = 0;
        // getIdentifier returns 0 when the resource is absent, so sb stays 0 and only dp(14) of
        // top padding applies.
        int rid = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (rid > 0) sb = getResources().getDimensionPixelSize(rid);
        root.setPadding(dp(24), sb + dp(14), dp(24), dp(28));
        sv.addView(root);

        TextView logo = new TextView(this);
        logo.setText("AURA");
        logo.setTextColor(0xFFF3F1FF);
        logo.setTextSize(28);
        logo.setTypeface(Typeface.DEFAULT_BOLD);
        logo.setLetterSpacing(0.24f);
        root.addView(logo);

        TextView sub = new TextView(this);
        sub.setText("登录后即可收藏、评论与聊天");
        sub.setTextColor(0xFF9A94B8);
        sub.setTextSize(11);
        sub.setLetterSpacing(0.06f);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT in these LayoutParams.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.topMargin = dp(5); slp.bottomMargin = dp(16);
        sub.setLayoutParams(slp);
        root.addView(sub);

        // tabs
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        GradientBuilder.tabsBg(tabs);
        tabLogin = tabBtn("登 录", true);
        tabReg = tabBtn("注 册", false);
        tabLogin.setOnClickListener(v -> switchTab(true));
        tabReg.setOnClickListener(v -> switchTab(false));
        // Width 0 with weight 1 on both headers splits the row into equal halves.
        tabs.addView(tabLogin, new LinearLayout.LayoutParams(0, -2, 1));
        tabs.addView(tabReg, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        buildLoginPanel(root);
        buildRegPanel(root);

        bar = new ProgressBar(this);
        bar.setVisibility(View.GONE);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.topMargin = dp(16);
        bar.setLayoutParams(blp);
        root.addView(bar);

        setContentView(sv);
        // Must come after both panels exist, because switchTab dereferences loginPanel and
        // regPanel; it starts on the login panel.
        switchTab(true);
    }

    private int dp(float v) { return Ui.dp(this, v); }

    /**
     * Only the initial look; switchTab sets both headers' colour and background again.
     */
    private TextView tabBtn(String text, boolean on) {
        TextView t = new TextView(this);
        t.setText(text); t.setGravity(Gravity.CENTER); t.setTextSize(12.5f);
        t.setPadding(0, dp(8), 0, dp(8));
        t.setTextColor(on ? 0xFFFFFFFF : 0xFF9A94B8);
        if (on) t.setBackgroundResource(R.drawable.bg_pill_on);
        return t;
    }

    private void switchTab(boolean login) {
        tabLogin.setTextColor(login ? 0xFFFFFFFF : 0xFF9A94B8);
        tabReg.setTextColor(login ? 0xFF9A94B8 : 0xFFFFFFFF);
        // Resource id 0 removes the background from the unselected header.
        tabLogin.setBackgroundResource(login ? R.drawable.bg_pill_on : 0);
        tabReg.setBackgroundResource(login ? 0 : R.drawable.bg_pill_on);
        loginPanel.setVisibility(login ? View.VISIBLE : View.GONE);
        regPanel.setVisibility(login ? View.GONE : View.VISIBLE);
    }

    /**
     * Rows fill the panel's width; a topDp of 0 leaves the default margin of 0.
     */
    private void addRow(LinearLayout root, View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        if (topDp > 0) lp.topMargin = dp(topDp);
        root.addView(v, lp);
    }

    private EditText miniInput(String hint, boolean pw) {
        EditText e = Views.input(this, hint, pw);
        e.setTextSize(13);
        e.setPadding(dp(13), dp(9), dp(13), dp(9));
        return e;
    }

    private TextView miniPrimary(String text) {
        TextView t = Views.primaryBtn(this, text);
        t.setTextSize(13);
        t.setPadding(0, dp(10), 0, dp(10));
        return t;
    }

    private TextView miniGhost(String text) {
        TextView t = Views.ghostBtn(this, text);
        t.setTextSize(11.5f);
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        return t;
    }

    /* ===== 登录 ===== */
    private void buildLoginPanel(LinearLayout root) {
        loginPanel = new LinearLayout(this);
        loginPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = dp(14);
        root.addView(loginPanel, plp);

        inAccount = miniInput("邮箱 / 用户名", false);
        addRow(loginPanel, inAccount, 0);
        inLoginPw = miniInput("密码", true);
        addRow(loginPanel, inLoginPw, 9);
        loginErr = errText();
        addRow(loginPanel, loginErr, 8);
        TextView btn = miniPrimary("登 录");
        btn.setOnClickListener(v -> doLogin());
        addRow(loginPanel, btn, 14);
    }

    /* ===== 注册 ===== */
    private void buildRegPanel(LinearLayout root) {
        regPanel = new LinearLayout(this);
        regPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = dp(14);
        root.addView(regPanel, plp);

        // email + getcode button
        LinearLayout emailRow = new LinearLayout(this);
        emailRow.setOrientation(LinearLayout.HORIZONTAL);
        emailRow.setGravity(Gravity.CENTER_VERTICAL);
        inEmail = miniInput("邮箱", false);
        inEmail.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailRow.addView(inEmail, new LinearLayout.LayoutParams(0, -2, 1));
        btnGetCode = miniGhost("获取验证码");
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
        glp.leftMargin = dp(8); btnGetCode.setLayoutParams(glp);
        btnGetCode.setOnClickListener(v -> startBotFlow());
        emailRow.addView(btnGetCode);
        addRow(regPanel, emailRow, 0);

        // bot box (hidden until start)
        botBox = new LinearLayout(this);
        botBox.setOrientation(LinearLayout.VERTICAL);
        botBox.setPadding(dp(12), dp(9), dp(12), dp(9));
        botBox.setBackground(Views.cardBg(this));
        botBox.setVisibility(View.GONE);
        botQuestion = Views.label(this, "", 13.5f, 0xFFF3F1FF);
        botQuestion.setTypeface(Typeface.DEFAULT_BOLD);
        botBox.addView(botQuestion);
        LinearLayout ansRow = new LinearLayout(this);
        ansRow.setOrientation(LinearLayout.HORIZONTAL);
        ansRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams arlp = new LinearLayout.LayoutParams(-1, -2);
        arlp.topMargin = dp(8); ansRow.setLayoutParams(arlp);
        inBotAns = miniInput("答案", false);
        // The answer field opens a numeric keyboard, and the answer is sent as the trimmed text.
        inBotAns.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        ansRow.addView(inBotAns, new LinearLayout.LayoutParams(0, -2, 1));
        TextView btnCheck = miniGhost("检 查");
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.leftMargin = dp(8); btnCheck.setLayoutParams(clp);
        btnCheck.setOnClickListener(v -> checkBot());
        ansRow.addView(btnCheck);
        botBox.addView(ansRow);
        addRow(regPanel, botBox, 9);

        // code / user / pw / pw2
        inCode = miniInput("6 位邮箱验证码", false);
        inCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        addRow(regPanel, inCode, 9);
        inUser = miniInput("用户名（2-20 位，支持中文）", false);
        addRow(regPanel, inUser, 9);
        inPw = miniInput("密码（6 位以上，含小写字母）", true);
        addRow(regPanel, inPw, 9);
        inPw2 = miniInput("确认密码", true);
        addRow(regPanel, inPw2, 9);

        regErr = errText();
        addRow(regPanel, regErr, 8);
        TextView btn = miniPrimary("注 册");
        btn.setOnClickListener(v -> doRegister());
        addRow(regPanel, btn, 13);
    }

    private TextView errText() {
        TextView e = new TextView(this);
        e.setTextColor(0xFFFF6B6B); e.setTextSize(11.5f);
        e.setVisibility(View.GONE);
        return e;
    }

    private void busy(boolean b) { bar.setVisibility(b ? View.VISIBLE : View.GONE); }

    /**
     * A null or empty message hides the view, so an exception with a null message clears the error
     * instead of showing "null".
     */
    private void showErr(TextView t, String s) {
        if (s == null || s.isEmpty()) { t.setVisibility(View.GONE); }
        else { t.setText(s); t.setVisibility(View.VISIBLE); }
    }

    /* ===== 登录流程 ===== */
    private void doLogin() {
        // The account is trimmed, but the password is sent exactly as typed, spaces included.
        final String acc = inAccount.getText().toString().trim();
        final String pw = inLoginPw.getText().toString();
        if (acc.isEmpty() || pw.isEmpty()) { showErr(loginErr, "请输入账号和密码"); return; }
        showErr(loginErr, null); busy(true);
        // On success afterAuthOk posts its own UI work; on failure the spinner stops and the
        // exception message is shown.
        io.execute(() -> {
            try { Api.ulogin(acc, pw); afterAuthOk(); }
            catch (Exception e) {
                main.post(() -> { busy(false); showErr(loginErr, e.getMessage()); });
            }
        });
    }

    /* ===== 防机器人 ===== */
    private void startBotFlow() {
        String email = inEmail.getText().toString().trim();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showErr(regErr, "请先输入正确的邮箱"); return;
        }
        showErr(regErr, null);
        // Re-enabled in both the success and the failure post, so the user can always ask again.
        btnGetCode.setEnabled(false);
        botQuestion.setText("出题中…"); botBox.setVisibility(View.VISIBLE);
        io.execute(() -> {
            try {
                String q = Api.botQuestion();
                main.post(() -> { btnGetCode.setEnabled(true); botQuestion.setText(q); inBotAns.setText(""); inBotAns.requestFocus(); });
            } catch (Exception e) {
                main.post(() -> { btnGetCode.setEnabled(true); botQuestion.setText("题目加载失败，请重试"); });
            }
        });
    }

    private void checkBot() {
        final String ans = inBotAns.getText().toString().trim();
        if (ans.isEmpty()) { showErr(regErr, "请输入答案"); return; }
        showErr(regErr, null);
        btnGetCode.setEnabled(false);
        final String email = inEmail.getText().toString().trim();
        io.execute(() -> {
            try {
                // Api.sendCode runs only if Api.botAnswer returns without throwing, and a throw
                // from either call lands in the same catch.
                Api.botAnswer(ans);
                Api.sendCode(email);
                main.post(() -> {
                    showErr(regErr, null); botBox.setVisibility(View.GONE);
                    // Replaced by the countdown text on the first tick.
                    btnGetCode.setText("已发送");
                    Ui.toast(this, "验证码已发送至邮箱，3 分钟内有效");
                    inCode.requestFocus();
                    startCountdown();
                });
            } catch (Exception e) {
                main.post(() -> {
                    btnGetCode.setEnabled(true);
                    showErr(regErr, e.getMessage());
                    // A failed check fetches a fresh question rather than letting the same one be
                    // retried.
                    refreshQuestion();
                });
            }
        });
    }

    /**
     * If loading fails, the exception is dropped and the old question text stays.
     */
    private void refreshQuestion() {
        io.execute(() -> {
            try { String q = Api.botQuestion(); main.post(() -> { botQuestion.setText(q); inBotAns.setText(""); }); }
            catch (Exception ignored) {}
        });
    }

    /** 60s 倒计时，结束后按钮改"重新获取"。 */
    private void startCountdown() {
        // Trace: the first tick shows "60 s" and sets 59; after "1 s" the value is 0, so the next
        // tick, about 60 s after the start, restores the button.
        countdown = 60;
        btnGetCode.setEnabled(false);
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (countdown <= 0) { btnGetCode.setText("重新获取"); btnGetCode.setEnabled(true); return; }
                btnGetCode.setText(countdown + " s");
                countdown--;
                main.postDelayed(this, 1000);
            }
        };
        main.post(tick);
    }

    /* ===== 注册 ===== */
    private void doRegister() {
        // Checks run in order, and only the first failure is shown.
        String email = inEmail.getText().toString().trim();
        String code = inCode.getText().toString().trim();
        String user = inUser.getText().toString().trim();
        String pw = inPw.getText().toString();
        String pw2 = inPw2.getText().toString();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showErr(regErr, "邮箱格式不正确"); return; }
        // Exactly six digits: "012345" passes and "12345" fails.
        if (!code.matches("\\d{6}")) { showErr(regErr, "请输入 6 位数字验证码"); return; }
        if (!NAME_RE.matcher(user).matches()) { showErr(regErr, "用户名需 2 字以上，支持中文、字母、数字或下划线"); return; }
        if (pw.length() < 6) { showErr(regErr, "密码需 6 位以上"); return; }
        // Needs at least one a–z: "ABC123" fails here, while "abc12" already failed the length
        // check.
        if (!Pattern.compile("[a-z]").matcher(pw).find()) { showErr(regErr, "密码至少包含一个小写英文字母"); return; }
        if (!pw.equals(pw2)) { showErr(regErr, "两次输入的密码不一致"); return; }

        showErr(regErr, null); busy(true);
        io.execute(() -> {
            try { Api.register(email, code, user, pw, pw2); afterAuthOk(); }
            catch (Exception e) {
                main.post(() -> { busy(false); showErr(regErr, e.getMessage()); });
            }
        });
    }

    /**
     * Runs on the io thread, reads the "next" extra there, then posts the UI steps; a missing
     * extra makes toAdmin false.
     */
    private void afterAuthOk() {
        boolean toAdmin = "admin".equals(getIntent().getStringExtra("next"));
        main.post(() -> {
            busy(false);
            // AdminActivity is started before this screen sets RESULT_OK and finishes.
            if (toAdmin) { startActivity(new Intent(this, AdminActivity.class)); }
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * shutdownNow interrupts a running task, and a null token removes every queued post, including
     * countdown ticks.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); main.removeCallbacksAndMessages(null); }

    /** 简单的圆角背景构造。 */
    static class GradientBuilder {
        /**
         * Translucent rounded background for the tab row; a 999 px radius fully rounds the ends at
         * this row's height, and the 4 dp padding keeps the selected header inset.
         */
        static void tabsBg(LinearLayout l) {
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setColor(0x22000000); g.setCornerRadius(999);
            l.setBackground(g);
            int p = Ui.dp(l.getContext(), 4);
            l.setPadding(p, p, p, p);
        }
    }
}
