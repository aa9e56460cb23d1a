/*
 * Robolectric tests for AdminActivity's creator review, chat moderation and super-admin forms
 * (password change, titles, mass mail, broadcasts), run against the stub server and checked again
 * through Api calls. Each test starts with TestSupport.begin and usually opens the screen through
 * open(), which passes the password gate. Tests reach the super panel through superMode's entry on
 * the upload form. UI steps go through act, which clears toasts, runs the step and waits for a
 * toast with the expected prefix, so toasts also mark when asynchronous requests finish. POST
 * counts from logged show that refused input never reaches the server.
 */
package com.privelor.app;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.privelor.app.model.User;
import com.privelor.app.net.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.privelor.app.TestSupport.all;
import static com.privelor.app.TestSupport.exact;
import static com.privelor.app.TestSupport.tap;
import static com.privelor.app.TestSupport.input;
import static com.privelor.app.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminMoreTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void reviewsCreatorsAndModeratesChat() throws Exception {
        // Each applyCreator call runs right after its user is created, so each of the two users
        // files one application.
        for (String n : new String[]{"crA12", "crB12"}) { TestSupport.user(n); Api.applyCreator("想写小说"); }
        // One message is deleted and one is edited further down, so both must exist before the
        // screen loads.
        Api.talkSend("msg-del-12"); Api.talkSend("msg-edit-12");
        View root = open().getWindow().getDecorView();
        TestSupport.click(root, "申请列表");
        // Rows load asynchronously, so both applicants must be listed before any button is tapped.
        TestSupport.waitFor(() -> exact(root, "crA12") != null && exact(root, "crB12") != null);
        // row(..., 2) climbs from the name label to the row that holds its action buttons.
        // Approving drops the row from the pending list.
        tap(row(exact(root, "crA12"), 2), "通过"); confirm("已处理"); shown(root, "crA12", false);
        // The server side is checked as well: the approved user now has the creator flag.
        assertTrue(Api.adminUsers("crA12", 1).list.get(0).isCreator);
        tap(row(exact(root, "crB12"), 2), "拒绝");
        // Rejecting opens its own dialog with an optional reason field, and the positive button
        // sends the rejection.
        AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
        input(no.getWindow().getDecorView(), "拒绝理由（建议填写）").setText("理由太短");
        act(() -> positive(no), "已处理"); shown(root, "crB12", false);
        // The filter tabs switch to rejected and approved applications, where each user shows up
        // again.
        tap(root, "已拒绝"); shown(root, "crB12", true);
        tap(root, "已通过"); shown(root, "crA12", true);
        tap(row(exact(root, "crA12"), 2), "撤销创作者"); confirm("已撤销");
        assertFalse(Api.adminUsers("crA12", 1).list.get(0).isCreator);

        // Switching to chat management lists the two messages posted above.
        TestSupport.click(root, "聊天管理"); shown(root, "msg-del-12", true);
        tap(row(exact(root, "msg-del-12"), 2), "删除"); confirm("已删除"); shown(root, "msg-del-12", false);
        tap(row(exact(root, "msg-edit-12"), 2), "编辑");
        // The edit dialog is the newest AlertDialog, and its content field is found by hint.
        AlertDialog ed = ShadowAlertDialog.getLatestAlertDialog();
        input(ed.getWindow().getDecorView(), "消息内容").setText("msg-edited-12");
        act(() -> positive(ed), "已保存"); shown(root, "msg-edited-12", true);
        // The edited row carries an edited marker next to the new text.
        assertTrue(TestSupport.shows(row(exact(root, "msg-edited-12"), 2), "（已编辑）"));
    }

    @Test
    public void superChangesPasswordAndManagesTitles() throws Exception {
        User u = TestSupport.user("title13");
        View root = superMode(open());
        // The same value goes into both fields and passes the client rules: at least six
        // characters and a lowercase letter.
        input(root, "新密码（6 位以上，含小写字母）").setText("newpass13"); input(root, "确认新密码").setText("newpass13");
        // The finally block puts StubServer.ADMIN_PASSWORD back so later tests can still log in
        // with it. If logging in with it fails, the new password is used to set it back.
        try {
            act(() -> tap(root, "确认修改"), "管理密码已修改");
            Api.adminLogout();
            // After logout the old password must be refused with the server's error text.
            try { Api.adminLogin(StubServer.ADMIN_PASSWORD); fail("old password still works"); }
            catch (Api.ApiException e) { assertEquals("管理密码错误", e.getMessage()); }
        } finally {
            try { Api.adminLogin(StubServer.ADMIN_PASSWORD); }
            catch (Exception e) { Api.adminLogin("newpass13"); Api.superChangePass(StubServer.ADMIN_PASSWORD, StubServer.ADMIN_PASSWORD); }
        }

        // A title needs a target user, chosen in the search dialog that opens here.
        tap(root, "搜索用户");
        View pick = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        input(pick, "编号 / 用户名 / 邮箱").setText("title13");
        tap(pick, "查找"); TestSupport.waitFor(() -> TestSupport.find(pick, "title13（编号") != null);
        ((View) TestSupport.find(pick, "title13（编号").getParent()).performClick();
        assertTrue(TestSupport.shows(root, "授予对象：title13"));
        // Each title is granted on its own, and each one is confirmed by a toast that names it and
        // by its row in the list.
        for (String t : new String[]{"甲13", "乙13", "丙13"}) {
            ((EditText) root.findViewWithTag("titleText")).setText(t);
            act(() -> tap(root, "授予头衔"), "已授予「" + t + "」");
            shown(root, t, true);
        }
        // Title rows sit three levels above their label. Deleting one title leaves the others in
        // place.
        act(() -> tap(row(exact(root, "甲13"), 3), "删除"), "已删除"); shown(root, "甲13", false);
        assertNotNull(exact(root, "乙13"));
        // Clearing removes every remaining title of this user, so both 乙13 and 丙13 disappear.
        tap(row(exact(root, "乙13"), 3), "清空"); confirm("已清空");
        TestSupport.waitFor(() -> exact(root, "乙13") == null && exact(root, "丙13") == null);
        // The server's title list must hold no row for this user any more.
        for (Api.TitleRow t : Api.superTitles()) assertTrue(t.userId != u.id);
    }

    @Test
    public void sendsListsAndDeletesMailAndBroadcasts() throws Exception {
        TestSupport.user("mail14");
        View root = superMode(open());
        input(root, "邮件主题（必填）").setText("月刊14"); input(root, "邮件正文 HTML（必填）").setText("<p>本月新书</p>");
        // Only the prefix is matched because the success count follows it in the toast.
        act(() -> tap(root, "一键群发"), "群发完成：成功 "); shown(root, "月刊14", true);
        act(() -> tap(row(exact(root, "月刊14"), 2), "删除"), "已删除"); shown(root, "月刊14", false);
        // The deleted mail must also be absent from the list that mailList(1) returns.
        for (Api.MailRow m : Api.mailList(1).list) assertFalse(m.subject.equals("月刊14"));

        input(root, "消息标题（必填）").setText("公告14"); input(root, "消息内容（必填）").setText("欢迎14");
        act(() -> tap(root, "发送"), "已送达 "); shown(root, "公告14", true);
        // The broadcast reaches the logged-in user's messages, and withdrawing it removes it from
        // there.
        assertTrue(inbox("公告14"));
        tap(row(exact(root, "公告14"), 2), "撤回"); confirm("已撤回"); shown(root, "公告14", false);
        assertFalse(inbox("公告14"));
    }

    @Test
    public void adminLoginErrorsAndTitledChatNeedSuperMode() throws Exception {
        User u = TestSupport.user("rule12");
        Api.talkSend("titled-msg-12");
        // A short API admin session gives the user a title and then ends, so the screen's gate has
        // to be passed by hand.
        Api.adminLogin(StubServer.ADMIN_PASSWORD); Api.superAddTitle(u.id, "版主", "#22d3ee"); Api.adminLogout();
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        AlertDialog d = gate();
        // An empty password is refused on the device, so the POST count taken here must not
        // change.
        int posts = logged(" POST /api/");
        act(() -> positive(d), "请输入管理密码");
        assertEquals(posts, logged(" POST /api/"));
        input(d.getWindow().getDecorView(), "管理密码").setText("wrong-pass");
        act(() -> positive(d), "管理密码错误");
        // A wrong password keeps the dialog open for another try.
        assertTrue(d.isShowing());
        input(d.getWindow().getDecorView(), "管理密码").setText(StubServer.ADMIN_PASSWORD);
        act(() -> positive(d), "欢迎，管理员");
        View root = a.getWindow().getDecorView();
        TestSupport.click(root, "聊天管理");
        shown(root, "titled-msg-12", true);
        View normal = row(exact(root, "titled-msg-12"), 2);
        // In normal mode a titled user's message is protected: its row shows the notice and offers
        // no edit button.
        assertTrue(TestSupport.shows(normal, "无 权 管 理"));
        assertNull(exact(normal, "编辑"));

        // The super panel lifts that protection for the same message.
        superMode(a);
        shown(root, "titled-msg-12", true);
        tap(row(exact(root, "titled-msg-12"), 2), "编辑");
        AlertDialog ed = ShadowAlertDialog.getLatestAlertDialog();
        input(ed.getWindow().getDecorView(), "消息内容").setText("  ");
        posts = logged(" POST /api/");
        // Whitespace-only content fails the 1-500 length rule before any request is sent.
        act(() -> positive(ed), "内容 1-500 字");
        assertEquals(posts, logged(" POST /api/"));

        // Once the admin session ends outside the screen, loading the application list shows the
        // server's login error.
        Api.adminLogout(); tap(root, "← 返回常规管理");
        act(() -> TestSupport.click(root, "申请列表"), "加载失败：请先登录管理后台");
    }

    @Test
    public void superFormsRefuseBadInputWithoutRequest() throws Exception {
        TestSupport.user("rule13");
        View root = superMode(open());
        int posts = logged(" POST /api/");
        EditText p1 = input(root, "新密码（6 位以上，含小写字母）"), p2 = input(root, "确认新密码");
        // Five characters is below the six-character minimum.
        p1.setText("abc12"); p2.setText("abc12");
        act(() -> tap(root, "确认修改"), "密码需 6 位以上且含小写字母");
        // The length is valid but the confirmation differs.
        p1.setText("abcdefgh"); p2.setText("abcdefgi");
        act(() -> tap(root, "确认修改"), "两次密码不一致");
        ((EditText) root.findViewWithTag("titleText")).setText("无对象");
        // A title is refused while no user is selected.
        act(() -> tap(root, "授予头衔"), "请先搜索并选择用户");
        act(() -> tap(root, "一键群发"), "主题和正文必填");
        act(() -> tap(root, "发送"), "标题和内容必填");
        input(root, "消息标题（必填）").setText("单发"); input(root, "消息内容（必填）").setText("内容");
        // Position 1 on the panel's second spinner makes the send require a searched target user,
        // as the expected toast shows.
        all(root, Spinner.class, new ArrayList<>()).get(1).setSelection(1);
        act(() -> tap(root, "发送"), "请搜索并选择目标用户");
        // None of the refusals above sent a POST.
        assertEquals(posts, logged(" POST /api/"));
    }

    /** Starts AdminActivity as the logged-in user and passes its admin password dialog. */
    private static AdminActivity open() throws Exception {
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        AlertDialog d = gate();
        input(d.getWindow().getDecorView(), "管理密码").setText(StubServer.ADMIN_PASSWORD);
        // Waiting for the welcome toast means the admin session exists before the activity is
        // returned.
        act(() -> positive(d), "欢迎，管理员");
        return a;
    }

    /**
     * Waits until an AlertDialog has been shown and returns the newest one, which callers treat as
     * the password gate.
     */
    private static AlertDialog gate() throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The upload form's 10086 / 10086 entry switches to the super admin panel. */
    private static View superMode(AdminActivity a) throws Exception {
        View root = a.getWindow().getDecorView();
        TestSupport.click(root, "上传小说");
        input(root, "书名（必填）").setText("10086"); input(root, "作者（必填）").setText("10086");
        act(() -> tap(root, "上传发布"), "已进入超级管理模式");
        // The normal admin tab must be gone once the panel has switched.
        assertNull(TestSupport.find(root, "申请列表"));
        return root;
    }

    /**
     * Like Runnable but allowed to throw, so steps can call Api methods and TestSupport helpers.
     */
    interface Step { void run() throws Exception; }
    /**
     * Toasts are reset before the step so that an older toast with the same prefix cannot end the
     * wait early. Matching by prefix lets toasts that end in counts still match.
     */
    private static void act(Step s, String toastStart) throws Exception {
        ShadowToast.reset(); s.run();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(toastStart));
    }

    /**
     * Presses the newest AlertDialog's positive button and waits for the given toast prefix.
     */
    private static void confirm(String toast) throws Exception { act(() -> positive(ShadowAlertDialog.getLatestAlertDialog()), toast); }
    /**
     * Idling the main looper after the click runs the posted work before the caller inspects the
     * UI.
     */
    private static void positive(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Waits until exact finds the text when on is true, or stops finding it when on is false.
     */
    private static void shown(View root, String text, boolean on) throws Exception {
        TestSupport.waitFor(() -> (exact(root, text) != null) == on);
    }

    /**
     * Returns the ancestor that lies up levels above v; with up=2 a label gives its grandparent.
     * The cast means up must not go past the view tree's root.
     */
    private static View row(View v, int up) { for (int i = 0; i < up; i++) v = (View) v.getParent(); return v; }

    /**
     * True when any message of the logged-in user has exactly the title t.
     */
    private static boolean inbox(String t) throws Exception { return Api.messages().stream().anyMatch(m -> m.title.equals(t)); }
}
