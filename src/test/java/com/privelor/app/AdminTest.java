/*
 * Robolectric tests for AdminActivity, run in native graphics mode against the stub server. They
 * cover the password gate, novel upload, edit and delete, work review, and user management with
 * password resets, avatars, bans and deletion. State is set up directly through Api, and admin()
 * opens the screen and waits for its spinner to hide. The screen is then driven through views
 * found by hint, text or type. Dialog buttons go through press, which idles the main looper.
 * Results are read from toasts, on-screen text and follow-up Api queries, and logged POST counts
 * show that refused input never reaches an endpoint.
 */
package com.privelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.privelor.app.model.Novel;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.privelor.app.TestSupport.click;
import static com.privelor.app.TestSupport.find;
import static com.privelor.app.TestSupport.shows;
import static com.privelor.app.TestSupport.waitFor;
import static com.privelor.app.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminTest {
    /**
     * Short alias for the stub server's admin password.
     */
    private static final String PW = StubServer.ADMIN_PASSWORD;

    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void adminLogsInIsCheckedAndLogsOut() throws Exception {
        TestSupport.user("Admin9");
        Robolectric.buildActivity(AdminActivity.class).setup();
        AlertDialog d = pwDialog();
        // The gate's message names the user who is logged in.
        assertTrue(shadowOf(d).getMessage().toString().contains("Admin9"));
        enter(d, PW); waitFor(() -> !d.isShowing());
        assertEquals("欢迎，管理员", toast()); assertTrue(Api.adminLoggedIn());
        // A second instance opened after login shows no new gate: the newest AlertDialog is still
        // d.
        AdminActivity b = admin(); assertSame(d, dialog());
        // Leaving the back office asks for confirmation, then finishes the activity.
        click(root(b), "退出后台"); press(dialog(), BUTTON_POSITIVE);
        waitFor(b::isFinishing);
        // Only the admin session ends; the user account stays logged in.
        assertFalse(Api.adminLoggedIn()); assertEquals("Admin9", Api.ume().username);
    }

    @Test
    public void adminUploadsUpdatesDeletesAndReviewsWorks() throws Exception {
        TestSupport.user("Creator10"); Api.applyCreator("想写故事"); Api.adminLogin(PW);
        // Creator10 is approved so its uploadWork call files a work that waits in the review list.
        for (Api.CreatorAppRow r : Api.creatorApps("pending")) if (r.username.equals("Creator10")) Api.reviewCreator(r.id, true, "");
        Api.uploadWork("投稿十号", "Creator10", "", TestSupport.file("w.txt", "第一章 起\n正文。"), TestSupport.image(), null);
        AdminActivity a = admin(); View root = root(a);
        input(root, "书名（必填）").setText("上传十号"); input(root, "作者（必填）").setText("作者十");
        // pick answers the chooser that the button starts, using the given file.
        pick(a, "选择 TXT 文件（必填）", TestSupport.file("u.txt", "第一章 始\n内容。\n第二章 续\n更多。"));
        pick(a, "选择小说封面（必填）", TestSupport.image());
        click(root, "上传发布"); waitToast("《上传十号》上传成功");
        input(root, "输入书名 / 作者 / 编号搜索").setText("上传十号"); click(root, "搜索");
        // The TXT holds two chapter headings, so the search result is expected to show 2 章.
        waitFor(() -> shows(root, "作者十") && shows(root, "2 章"));
        // The first EditText in the edit dialog is the title field.
        click(root, "编辑"); field(dialog(), 0).setText("上传十号·修订"); press(dialog(), BUTTON_POSITIVE);
        waitFor(() -> shows(root, "上传十号·修订"));
        assertEquals("已保存", toast()); assertTrue(titles().contains("上传十号·修订"));
        click(root, "删除"); press(dialog(), BUTTON_POSITIVE);
        waitFor(() -> shows(root, "无匹配的小说"));
        // The delete toast may carry more text, so only its start is checked.
        assertTrue(toast().startsWith("已删除")); assertFalse(titles().contains("上传十号·修订"));
        // The submitted work shows for review but is not yet among the novels Api.novels returns.
        waitFor(() -> shows(root, "投稿十号")); assertFalse(titles().contains("投稿十号"));
        // rowOf climbs from the work's label to the nearest ancestor that also holds a 通过 button.
        click(rowOf(find(root, "投稿十号"), "通过"), "通过"); press(dialog(), BUTTON_POSITIVE);
        waitFor(() -> !shows(root, "投稿十号"));
        // Approving makes the work show up in the novel list.
        assertEquals("已处理", toast()); assertTrue(titles().contains("投稿十号"));
    }

    @Test
    public void adminManagesUsersAndBans() throws Exception {
        TestSupport.user("Target11"); TestSupport.user("Boss11"); Api.adminLogin(PW);
        AdminActivity a = admin(); View root = root(a);
        input(root, "搜索编号 / 用户名 / 邮箱").setText("Target11"); click(root, "管理用户");
        // The count label confirms that the search matched one user.
        waitFor(() -> shows(root, "target11@example.com")); assertTrue(shows(root, "（共 1 人）"));
        click(root, "重置密码"); field(dialog(), 0).setText("fresh99x"); field(dialog(), 1).setText("fresh99x");
        press(dialog(), BUTTON_POSITIVE); waitToast("已重置");
        assertEquals("Target11", Api.ulogin("Target11", "fresh99x").username);
        // Logging in as Target11 to check the reset changed the API session, so Boss11 logs back
        // in and adminLogin runs again.
        Api.ulogin("Boss11", TestSupport.PASSWORD); Api.adminLogin(PW);
        pick(a, "换头像", TestSupport.image()); waitToast("头像已更换");
        assertFalse(Api.adminUsers("Target11", 1).list.get(0).avatar.isEmpty());
        click(root, "禁言/封禁");
        List<Spinner> sp = views(dialog().getWindow().getDecorView(), Spinner.class);
        sp.get(0).setSelection(1); sp.get(1).setSelection(4);   // 封禁, 永久
        field(dialog(), 0).setText("刷屏"); press(dialog(), BUTTON_POSITIVE); waitToast("已执行");
        click(root, "封禁 / 禁言记录");
        waitFor(() -> shows(root, "封禁 · Target11"));
        // The record row is the nearest ancestor of the label that has a 解除 button.
        View banRow = rowOf(find(root, "封禁 · Target11"), "解除");
        assertTrue(shows(banRow, "刷屏 · 永久") && !shows(banRow, "已过期"));
        // The record stays after it is lifted and is marked expired. The row is looked up again
        // after the action.
        click(banRow, "解除"); waitFor(() -> shows(rowOf(find(root, "封禁 · Target11"), "解除"), "（已过期）"));
        assertEquals("已解除", toast());
        // Deleting a user needs the admin password typed again in the dialog.
        click(root, "删除"); field(dialog(), 0).setText(PW); press(dialog(), BUTTON_POSITIVE);
        waitFor(() -> shows(root, "没有匹配的用户"));
        // A total of 0 confirms that the user is gone on the server.
        assertEquals("用户已删除", toast()); assertEquals(0, Api.adminUsers("Target11", 1).total);
    }

    @Test
    public void gateSendsGuestsToLoginAndRefusesEmptyOrWrongPassword() throws Exception {
        // With no user logged in, the screen finishes and sends the guest to AccountActivity with
        // next set to admin.
        Api.ulogout();
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        waitFor(a::isFinishing);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("admin", i.getStringExtra("next"));
        TestSupport.user("Guard12");
        AdminActivity b = Robolectric.buildActivity(AdminActivity.class).setup().get();
        AlertDialog d = pwDialog();
        // An empty password is refused on the device, so the login POST count must stay the same.
        int logins = logged("POST /api/login.php");
        enter(d, ""); assertEquals("请输入管理密码", toast());
        assertEquals(logins, logged("POST /api/login.php"));
        enter(d, "wrong-pass"); waitToast("管理密码错误");
        // After a wrong password the dialog stays open with its button enabled for another try.
        assertTrue(d.isShowing() && d.getButton(BUTTON_POSITIVE).isEnabled());
        assertFalse(Api.adminLoggedIn());
        // Cancelling the gate finishes the activity.
        press(d, BUTTON_NEGATIVE); assertTrue(b.isFinishing());
    }

    @Test
    public void uploadAndEditRefuseMissingFieldsAndLostAdmin() throws Exception {
        TestSupport.user("Form13"); TestSupport.novel("表单十三", "第一章 一\n文。"); Api.adminLogin(PW);
        AdminActivity a = admin(); View root = root(a);
        // The refused submits below must leave this upload POST count unchanged.
        int posts = logged("POST /api/upload.php");
        // On an empty form, title and author are checked first.
        click(root, "上传发布"); assertEquals("书名和作者必填", toast());
        input(root, "书名（必填）").setText("缺文件"); input(root, "作者（必填）").setText("某人");
        pick(a, "选择 TXT 文件（必填）", TestSupport.file("c.txt", "第一章 一\n文。"));
        // Only the TXT has been picked, so the cover is still missing.
        click(root, "上传发布"); assertEquals("TXT 和封面必须上传", toast());
        assertEquals(posts, logged("POST /api/upload.php"));
        input(root, "输入书名 / 作者 / 编号搜索").setText("表单十三"); click(root, "管理小说");
        waitFor(() -> shows(root, "作者表单十三"));
        // A title of a single space counts as empty.
        click(root, "编辑"); AlertDialog e = dialog(); field(e, 0).setText(" ");
        int edits = logged("POST /api/update.php");
        press(e, BUTTON_POSITIVE);
        assertEquals("书名作者不能为空", toast()); assertTrue(e.isShowing());
        assertEquals(edits, logged("POST /api/update.php"));
        // Recreated (e.g. rotated) while the edit dialog's cover picker is open: the pick is dropped.
        click(e.getWindow().getDecorView(), "更换封面");
        // The cover picker request is taken from the first activity and answered on a fresh
        // instance that never started it; the test only asserts that this instance does not
        // finish.
        Intent pickCover = shadowOf(a).getNextStartedActivityForResult().intent;
        AdminActivity again = Robolectric.buildActivity(AdminActivity.class).setup().get();
        shadowOf(again).receiveResult(pickCover, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.image())));
        assertFalse(again.isFinishing());
        // The earlier TXT pick remains, so adding a cover lets the upload reach the server, where
        // the ended admin session makes it fail.
        Api.adminLogout(); click(root, "上传小说");
        pick(a, "选择小说封面（必填）", TestSupport.image()); click(root, "上传发布");
        // Waits until the 上传发布 label is shown again before the toast is read.
        waitFor(() -> shows(root, "上传发布"));
        assertEquals("上传失败：请先登录管理后台", toast());
    }

    @Test
    public void userOpsRefuseBadInputWrongPasswordAndTitledUsers() throws Exception {
        User titled = TestSupport.user("Titled14");
        TestSupport.user("Victim14"); TestSupport.user("Boss14"); Api.adminLogin(PW);
        // The title makes Titled14 a protected user for the checks at the end.
        Api.superAddTitle(titled.id, "元老", "#7c5cff");
        AdminActivity a = admin(); View root = root(a);
        input(root, "搜索编号 / 用户名 / 邮箱").setText("Victim14"); click(root, "管理用户");
        waitFor(() -> shows(root, "victim14@example.com"));
        int posts = logged("POST /api/admin_users.php");
        // Each case holds a new password, its confirmation and the expected toast: first too
        // short, then mismatched.
        String[][] bad = {{"abc", "abc", "密码需 6 位以上且含小写字母"}, {"abcdef1", "abcdef2", "两次密码不一致"}};
        for (String[] c : bad) {
            click(root, "重置密码"); field(dialog(), 0).setText(c[0]); field(dialog(), 1).setText(c[1]);
            press(dialog(), BUTTON_POSITIVE); assertEquals(c[2], toast());
        }
        // Deleting with an empty password field is refused before any request.
        click(root, "删除"); press(dialog(), BUTTON_POSITIVE); assertEquals("请输入管理密码", toast());
        assertEquals(posts, logged("POST /api/admin_users.php"));
        click(root, "删除"); field(dialog(), 0).setText("not-it"); press(dialog(), BUTTON_POSITIVE);
        // A wrong admin password leaves the user in place.
        waitToast("管理密码错误"); assertEquals(1, Api.adminUsers("Victim14", 1).total);
        input(root, "搜索编号 / 用户名 / 邮箱").setText("Titled14"); click(root, "搜索");
        waitFor(() -> shows(root, "titled14@example.com"));
        // A titled user's row shows the protection notice and the title, and offers no reset
        // button.
        assertTrue(shows(root, "无 权 管 理") && shows(root, "元老"));
        assertNull(find(root, "重置密码"));
        // Once the admin session ends outside the screen, searching shows the server's login
        // error.
        Api.adminLogout(); click(root, "搜索"); waitToast("加载失败：请先登录管理后台");
    }

    /** Opens the screen and waits until its admin check is done. */
    private static AdminActivity admin() throws Exception {
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // The first ProgressBar in the tree is taken as the admin check's spinner, and GONE means
        // the check is done.
        ProgressBar spin = views(root(a), ProgressBar.class).get(0);
        waitFor(() -> spin.getVisibility() == View.GONE); return a;
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    /**
     * Needs an exact match, unlike the prefix match in the waits elsewhere.
     */
    private static void waitToast(String t) throws Exception { waitFor(() -> t.equals(toast())); }
    /**
     * The i-th EditText in the dialog, in the depth-first order that views returns.
     */
    private static EditText field(AlertDialog d, int i) { return views(d.getWindow().getDecorView(), EditText.class).get(i); }

    private static AlertDialog pwDialog() throws Exception {
        // Matches the title so that dialogs shown earlier are not taken for the gate.
        waitFor(() -> dialog() != null && "管理员验证".contentEquals(shadowOf(dialog()).getTitle())); return dialog();
    }

    private static void enter(AlertDialog d, String pw) { field(d, 0).setText(pw); press(d, BUTTON_POSITIVE); }
    /**
     * Idles the main looper so the work posted by the click runs before the caller checks
     * anything.
     */
    private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Clicks the picker button, then answers the started picker with file f. */
    private static void pick(Activity a, String button, File f) {
        click(root(a), button);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // Also checks that the button starts a GET_CONTENT chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EditText under root with this hint, shown or not. */
    private static EditText input(View root, String hint) {
        // getHint returns a CharSequence, hence contentEquals. The AssertionError names the
        // missing hint.
        for (EditText e : views(root, EditText.class)) if (e.getHint() != null && hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no input " + hint);
    }

    /**
     * Preorder walk: v first, then each child's subtree in child order, so index 0 is the first
     * match in layout order.
     */
    private static <T extends View> List<T> views(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(views(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /** The nearest ancestor of v that also holds a view showing button. */
    private static View rowOf(View v, String button) {
        while (find(v, button) == null) v = (View) v.getParent(); return v;
    }

    /**
     * Titles from Api.novels; the tests use it to tell listed novels from pending or deleted ones.
     */
    private static List<String> titles() throws Exception {
        List<String> out = new ArrayList<>(); for (Novel n : Api.novels()) out.add(n.title); return out;
    }
}
