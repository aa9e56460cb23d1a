package com.privelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.privelor.app.model.Novel;
import com.privelor.app.net.Api;

import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.privelor.app.TestSupport.input;
import static com.privelor.app.TestSupport.logged;
import static com.privelor.app.TestSupport.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    /** The host's picker: serves the file named by a content:// Uri's path, as Android's pickers do. */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void profileEditAvatarFavouritesAndLogout() throws Exception {
        Novel n = TestSupport.novel("收藏之书", "第一章 起\n开始了。");
        TestSupport.user("MeOne");
        // The novel is favourited before the activity opens, so the grid must show exactly this
        // one item.
        Api.favToggle(n.id);
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(root, "MeOne"));
        assertTrue(TestSupport.shows(root, "meone@example.com"));
        assertTrue(TestSupport.shows(root, "编号 U"));
        RecyclerView grid = all(root, RecyclerView.class, new ArrayList<>()).get(0);
        TestSupport.waitFor(() -> grid.getChildCount() == 1 && TestSupport.shows(grid, "收藏之书"));

        TestSupport.click(root, "编辑资料");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The username is saved on its own button, separate from the password fields.
        input(d, "新用户名").setText("MeOneNew");
        TestSupport.click(d, "保存用户名");
        TestSupport.waitFor(() -> "用户名已修改".equals(ShadowToast.getTextOfLatestToast()) && TestSupport.shows(root, "MeOneNew"));
        // TestSupport.PASSWORD is accepted as the original password here. The new password is
        // checked at the end by logging in with it.
        input(d, "原密码").setText(TestSupport.PASSWORD);
        input(d, "新密码").setText("newpass1");
        input(d, "确认新密码").setText("newpass1");
        TestSupport.click(d, "保存密码");
        TestSupport.waitFor(() -> "密码已修改".equals(ShadowToast.getTextOfLatestToast()));
        // The edit dialog is closed before the avatar is tapped on the main page.
        ShadowDialog.getLatestDialog().dismiss();

        avatar(root).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        assertEquals("image/*", ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The picked Uri is the provider authority followed by the test image's absolute path.
        // Picker.openFile turns it back into that file, and receiveResult delivers it as the
        // chooser's OK result.
        Robolectric.setupContentProvider(Picker.class, "picker");
        Uri picked = Uri.parse("content://picker" + TestSupport.image().getPath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.waitFor(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        // A successful upload stores the avatar under the up/avatars/ prefix.
        assertTrue(Api.ucenter().avatar.startsWith("up/avatars/"));

        // A long press on the favourite asks for confirmation. The positive button removes it from
        // both the grid and the server's list.
        grid.getChildAt(0).performLongClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 0 && TestSupport.shows(root, "还没有收藏"));
        assertTrue(Api.ucenter().favs.isEmpty());

        TestSupport.click(root, "退出登录");
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // Logout is confirmed in a dialog, finishes the activity and clears the session. The
        // renamed user must still log in with the changed password.
        TestSupport.waitFor(a::isFinishing);
        assertNull(Api.ume());
        assertEquals("MeOneNew", Api.ulogin("MeOneNew", "newpass1").username);
    }

    @Test
    public void loggedOutMeSendsToAccount() throws Exception {
        // With no user set, the page finishes itself, shows a login toast and starts
        // AccountActivity.
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        TestSupport.waitFor(a::isFinishing);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creatorAndEditWaitForTheFirstLoad() throws Exception {
        TestSupport.user("MeEarly");
        // Created but not yet resumed: the profile load has not begun.
        MeActivity a = Robolectric.buildActivity(MeActivity.class).create().start().get();
        View root = a.getWindow().getDecorView();
        // Both buttons are tapped before any profile data arrives. Neither may open a dialog or
        // finish the activity.
        TestSupport.click(root, "创作者申请");
        TestSupport.click(root, "编辑资料");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());
    }

    @Test
    public void editRefusesBadInputLocallyAndShowsServerErrors() throws Exception {
        // MeTaken is created first so its name is already in use; the session then belongs to
        // MeTwo, the last user created.
        TestSupport.user("MeTaken");
        TestSupport.user("MeTwo");
        MeActivity a = Robolectric.buildActivity(MeActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(root, "MeTwo"));
        TestSupport.click(root, "编辑资料");
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The 300 ms pauses around the local checks let any request that was sent get logged. An
        // equal POST count before and after therefore shows that none was sent.
        Thread.sleep(300);
        int posts = logged("POST /api/ucenter.php");
        // "a" fails the username format check without a request.
        input(d, "新用户名").setText("a");
        TestSupport.click(d, "保存用户名");
        assertEquals("用户名格式不正确", ShadowToast.getTextOfLatestToast());
        input(d, "原密码").setText(TestSupport.PASSWORD);
        // ABC123 has no lowercase letter, so the new-password rule refuses it.
        input(d, "新密码").setText("ABC123");
        input(d, "确认新密码").setText("ABC123");
        TestSupport.click(d, "保存密码");
        assertEquals("新密码需 6 位以上且含小写字母", ShadowToast.getTextOfLatestToast());
        // abc123 now passes the rule, but the confirmation still reads ABC123, so the mismatch
        // check refuses it.
        input(d, "新密码").setText("abc123");
        TestSupport.click(d, "保存密码");
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(posts, logged("POST /api/ucenter.php"));

        // These values pass the local checks, so each refusal comes from the server's reply.
        input(d, "新用户名").setText("MeTaken");
        TestSupport.click(d, "保存用户名");
        TestSupport.waitFor(() -> "用户名已被占用".equals(ShadowToast.getTextOfLatestToast()));
        // The new password and its confirmation now both read abc123, leaving only the wrong
        // original password for the server to refuse.
        input(d, "原密码").setText("wrongpass1");
        input(d, "确认新密码").setText("abc123");
        TestSupport.click(d, "保存密码");
        TestSupport.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        File gone = new File(TestSupport.image().getParentFile(), "gone.png");
        avatar(root).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败"));
        assertEquals("", Api.ucenter().avatar);
        assertEquals("MeTwo", Api.ucenter().username);
        assertFalse(a.isFinishing());
    }

    private static void positive(AlertDialog dlg) {
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The hero's avatar: the first clickable ImageView. */
    private static ImageView avatar(View v) {
        // "Clickable" means a listener is attached, as tested by hasOnClickListeners. Returns null
        // if no ImageView has one.
        for (ImageView i : all(v, ImageView.class, new ArrayList<>())) if (i.hasOnClickListeners()) return i;
        return null;
    }
}
