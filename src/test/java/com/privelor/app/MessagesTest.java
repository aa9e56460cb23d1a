/*
 * Robolectric tests of the message box that opens from the "消息" button on MeActivity. The button's
 * label carries the unread count in full-width brackets, such as "消息（3）", and shows plain "消息"
 * when nothing is unread. The tests cover reading a row by expanding it, deleting one message,
 * marking all as read, clearing the read ones, and the empty box. Messages reach the test user
 * through an admin broadcast. Each step is checked both in the dialogs and through Api.messages().
 */
package com.privelor.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.privelor.app.model.SiteMsg;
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

import java.util.List;

import static com.privelor.app.TestSupport.exact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void listsReadsAndDeletesMessages() throws Exception {
        User u = TestSupport.user("MsgReader");
        // Three unread messages, so the button label shows a count of 3.
        broadcast("第一条通知", "内容一", u.id);
        broadcast("第二条通知", "内容二", u.id);
        broadcast("第三条通知", "内容三", u.id);
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        View me = a.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(me, "消息（3）"));

        TestSupport.click(me, "消息（3）");
        Dialog dlg = ShadowDialog.getLatestDialog();
        View box = dlg.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box, "第二条通知"));
        // A row shows only its title until it is opened.
        assertFalse(TestSupport.shows(box, "内容二"));
        openRow(box, "第二条通知");
        assertTrue(TestSupport.shows(box, "内容二"));
        // Opening a row marks it read on the server, and the button's count drops from 3 to 2.
        TestSupport.waitFor(() -> TestSupport.shows(me, "消息（2）"));
        assertTrue(read("第二条通知"));

        // Delete appears inside the opened row. It closes the box and leaves 2 messages on the
        // server.
        TestSupport.click(box, "删除");
        TestSupport.waitFor(() -> !dlg.isShowing());
        TestSupport.waitFor(() -> titles().size() == 2);
        assertFalse(titles().contains("第二条通知"));

        TestSupport.click(me, "消息（2）");
        View box2 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box2, "全部已读"));
        TestSupport.click(box2, "全部已读");
        TestSupport.waitFor(() -> "已全部标为已读".equals(ShadowToast.getTextOfLatestToast()));
        // exact() matches the whole label, so this passes only once the count is gone because no
        // unread messages remain.
        TestSupport.waitFor(() -> exact(me, "消息") != null);
        for (SiteMsg m : Api.messages()) assertTrue(m.read);

        // A new unread message joins the two read ones. Clearing read messages must remove exactly
        // those 2 and keep the fourth.
        broadcast("第四条通知", "内容四", u.id);
        TestSupport.click(me, "消息");
        View box3 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box3, "清除已读"));
        TestSupport.click(box3, "清除已读");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "已删除 2 条已读消息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("第四条通知"), titles());
        // The latest dialog after the confirmation must list only the remaining message, and the
        // button shows 1 unread.
        View box4 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box4, "第四条通知"));
        TestSupport.waitFor(() -> TestSupport.shows(me, "消息（1）"));
    }

    @Test
    public void emptyListAndRowThatOpensAndCloses() throws Exception {
        User u = TestSupport.user("MsgEmpty");
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        View me = a.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(me, "MsgEmpty"));
        TestSupport.click(me, "消息");
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box, "暂无消息"));
        // With no messages, the bulk read and clear actions are not shown.
        assertFalse(TestSupport.shows(box, "全部已读"));
        assertFalse(TestSupport.shows(box, "清除已读"));

        broadcast("折叠通知", "折叠内容", u.id);
        TestSupport.click(me, "消息");
        View box2 = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(box2, "折叠通知"));
        // The first tap opens the row and the second closes it. The body and the delete button are
        // hidden again, but the message stays read.
        openRow(box2, "折叠通知");
        openRow(box2, "折叠通知");
        assertFalse(TestSupport.shows(box2, "折叠内容"));
        assertNull(exact(box2, "删除"));
        TestSupport.waitFor(() -> exact(me, "消息") != null);
        assertTrue(read("折叠通知"));
    }

    /**
     * Sends one text message to the single user uid, wrapped in an admin login and logout.
     */
    private static void broadcast(String title, String content, int uid) throws Exception {
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        Api.msgBcSend(title, content, "text", "single", uid);
        Api.adminLogout();
    }

    private static List<String> titles() {
        List<String> out = new java.util.ArrayList<>();
        // The checked exception from Api is rethrown as an AssertionError, so titles() can be
        // called inside waitFor lambdas.
        try { for (SiteMsg m : Api.messages()) out.add(m.title); } catch (Exception e) { throw new AssertionError(e); }
        return out;
    }

    private static boolean read(String title) throws Exception {
        for (SiteMsg m : Api.messages()) if (m.title.equals(title)) return m.read;
        // A missing title fails the test instead of being reported as unread.
        throw new AssertionError("no message " + title);
    }

    /** A message row opens on a tap on the card, which holds the title in its head line. */
    private static void openRow(View box, String title) {
        ((View) TestSupport.find(box, title).getParent().getParent()).performClick();
        // Runs the main looper's queued work so the row's new state can be read at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
