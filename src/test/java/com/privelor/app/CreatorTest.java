/*
 * Robolectric tests of the creator flow on MeActivity: applying to become a creator, the status
 * shown after approval or rejection, uploading a work for review, and the own-works list with its
 * review states. Admin decisions are made directly through Api, by review and reviewWork inside
 * short admin sessions, so the screen only shows their results. me opens a screen and waits for a
 * given text. Dialogs are reached through the newest dialog's view tree, and file choosers are
 * answered by pick.
 */
package com.privelor.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.privelor.app.model.Novel;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.privelor.app.TestSupport.exact;
import static com.privelor.app.TestSupport.tap;
import static com.privelor.app.TestSupport.input;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void appliesThenUploadsListsAndDeletesWork() throws Exception {
        User u = TestSupport.user("Writer");
        // Waiting for the username to show marks the profile as loaded.
        MeActivity a = me("Writer");
        View root = a.getWindow().getDecorView();
        TestSupport.click(root, "创作者申请");
        View form = dialogView();
        // Waits for the submit button so the form is ready before text is typed.
        TestSupport.waitFor(() -> exact(form, "提交申请") != null);
        input(form, "申请成为创作者").setText("我想在这里连载我的科幻长篇小说");
        tap(form, "提交申请");
        TestSupport.waitFor(() -> "申请已提交，等待审核".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.click(root, "创作者申请");
        View status = dialogView();
        // Opening the entry again now shows the pending status and the stored reason.
        TestSupport.waitFor(() -> TestSupport.shows(status, "● 申请审核中"));
        assertTrue(TestSupport.shows(status, "我想在这里连载我的科幻长篇小说"));
        review(u, true);

        // A fresh MeActivity opens after approval and waits for 我的作品 to be shown.
        MeActivity b = me("我的作品");
        View root2 = b.getWindow().getDecorView();
        TestSupport.click(root2, "我的作品");
        View works = dialogView();
        // The works dialog first reports that there are no works.
        TestSupport.waitFor(() -> TestSupport.shows(works, "还没有作品"));
        TestSupport.click(works, "上传新作品");
        View up = dialogView();
        input(up, "书名").setText("银河邮差");
        input(up, "作者").setText("Writer");
        pick(b, up, "选择 TXT 文件", TestSupport.file("银河邮差.txt", "第一章 启程\n信件飞向群星。"));
        pick(b, up, "选择封面图片", TestSupport.image());
        // The form shows the name of the picked file.
        assertTrue(TestSupport.shows(up, "银河邮差.txt"));
        TestSupport.click(up, "提交上传");
        TestSupport.waitFor(() -> "作品已提交，等待审核".equals(ShadowToast.getTextOfLatestToast()));
        // The open works dialog updates after the upload to show the new row as pending.
        TestSupport.waitFor(() -> TestSupport.shows(works, "银河邮差 · N"));
        assertTrue(TestSupport.shows(works, "待审核"));
        // On the server the work is pending, has a cover, and its text holds the uploaded chapter.
        Novel n = Api.myWorks().get(0);
        assertEquals("pending", n.status);
        assertFalse(n.cover.isEmpty());
        assertTrue(Api.read(n.id).content.contains("信件飞向群星"));

        // The row is the label's grandparent; its ✕ asks for confirmation before deleting.
        TestSupport.click((View) TestSupport.find(works, "银河邮差 · N").getParent().getParent(), "✕");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "作品已删除".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> TestSupport.shows(works, "还没有作品"));
        assertTrue(Api.myWorks().isEmpty());
    }

    @Test
    public void applicationRules() throws Exception {
        User u = TestSupport.user("ShortReason");
        MeActivity a = me("ShortReason");
        View root = a.getWindow().getDecorView();
        TestSupport.click(root, "创作者申请");
        View form = dialogView();
        TestSupport.waitFor(() -> exact(form, "提交申请") != null);
        // After trimming, the reason is too short, so it is refused on the device and no
        // application reaches the server.
        input(form, "申请成为创作者").setText("  太短了   ");
        tap(form, "提交申请");
        assertEquals("申请理由需 10 字以上", ShadowToast.getTextOfLatestToast());
        assertNull(Api.creatorStatus().app);

        // An application filed through the API is rejected next.
        Api.applyCreator("第一次申请的理由写得不够好");
        review(u, false);
        TestSupport.click(root, "创作者申请");
        View again = dialogView();
        TestSupport.waitFor(() -> TestSupport.shows(again, "● 上次申请未通过"));
        // The rejected reason is filled in again and the submit button is offered for a new
        // attempt.
        assertEquals("第一次申请的理由写得不够好", input(again, "申请成为创作者").getText().toString());
        assertTrue(exact(again, "提交申请") != null);
    }

    @Test
    public void uploadRulesAndReviewedWorks() throws Exception {
        User u = TestSupport.user("Reviewed");
        Api.applyCreator("我有很多作品想要分享给大家");
        review(u, true);
        Api.uploadWork("通过之书", "Reviewed", "", TestSupport.file("a.txt", "第一章\n好。"), TestSupport.image(), null);
        Api.uploadWork("退回之书", "Reviewed", "", TestSupport.file("b.txt", "第一章\n差。"), TestSupport.image(), null);
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        // One admin session approves one work and rejects the other with a reason.
        for (Novel n : Api.reviewList())
            Api.reviewWork(n.id, n.title.equals("通过之书") ? "approve" : "reject", n.title.equals("通过之书") ? "" : "错字太多");
        Api.adminLogout();

        MeActivity a = me("我的作品");
        TestSupport.click(a.getWindow().getDecorView(), "我的作品");
        View works = dialogView();
        TestSupport.waitFor(() -> TestSupport.shows(works, "通过之书"));
        assertTrue(TestSupport.shows(works, "已通过"));
        assertTrue(TestSupport.shows(works, "未通过"));
        assertTrue(TestSupport.shows(works, "理由：错字太多"));
        ViewGroup approvedRow = (ViewGroup) TestSupport.find(works, "通过之书").getParent().getParent();
        // Approved works have no delete button.
        assertNull(TestSupport.find(approvedRow, "✕"));
        approvedRow.performClick();
        Intent read = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        // Tapping the approved row opens ReaderActivity; the expected id is read from myWorks() at
        // index 1.
        assertEquals(Api.myWorks().get(1).id, read.getIntExtra("id", 0));

        TestSupport.click(works, "上传新作品");
        View up = dialogView();
        TestSupport.click(up, "提交上传");
        // Empty form: title and author are checked first.
        assertEquals("书名和作者必填", ShadowToast.getTextOfLatestToast());
        input(up, "书名").setText("缺文件");
        input(up, "作者").setText("Reviewed");
        TestSupport.click(up, "提交上传");
        assertEquals("TXT 和封面必填", ShadowToast.getTextOfLatestToast());
        // Neither refused submit added a work.
        assertEquals(2, Api.myWorks().size());

        // The screen is recreated (e.g. rotated) while the TXT picker is open: the pick is dropped.
        ActivityController<MeActivity> c = Robolectric.buildActivity(MeActivity.class).setup();
        TestSupport.waitFor(() -> TestSupport.shows(c.get().getWindow().getDecorView(), "我的作品"));
        TestSupport.click(c.get().getWindow().getDecorView(), "我的作品");
        TestSupport.waitFor(() -> TestSupport.shows(dialogView(), "上传新作品"));
        TestSupport.click(dialogView(), "上传新作品");
        TestSupport.click(dialogView(), "选择 TXT 文件");
        Intent pickTxt = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The picker request comes from the old instance, and its result is then delivered to the
        // recreated one.
        MeActivity again = c.recreate().get();
        shadowOf(again).receiveResult(pickTxt, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.file("c.txt", "第一章\n晚。"))));
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen must not finish when the late result arrives.
        assertFalse(again.isFinishing());
    }

    /**
     * Opens MeActivity and waits until the given text is shown, which callers use as a loaded
     * marker.
     */
    private static MeActivity me(String loaded) throws Exception {
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.shows(a.getWindow().getDecorView(), loaded));
        return a;
    }

    /**
     * The newest dialog's decor view, whatever kind of dialog it is.
     */
    private static View dialogView() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Logs in as admin, decides every pending application of user u with an empty reason, then
     * logs out again.
     */
    private static void review(User u, boolean approve) throws Exception {
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        for (Api.CreatorAppRow r : Api.creatorApps("pending")) if (r.userId == u.id) Api.reviewCreator(r.id, approve, "");
        Api.adminLogout();
    }

    /** Taps a pick row's button and answers the chooser it starts with the file. */
    private static void pick(Activity a, View box, String button, File f) {
        TestSupport.click(box, button);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // The result carries the file's URI, as a chooser would return it, and idling runs the
        // activity's handling.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
