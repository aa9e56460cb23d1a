/*
 * Drives the chat screen under Robolectric against the stub server, which TestSupport.begin starts
 * before each test. Each test registers and logs in users through TestSupport.user and ends a
 * session with Api.ulogout, so several users can post in turn. The screens load on background
 * threads, so every check runs through TestSupport.waitFor, which idles the main looper until the
 * condition holds. The helpers count exact, non-input text matches and read the server's newest
 * message through Api.talkPoll.
 */
package com.privelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.privelor.app.model.ChatMsg;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;
import com.privelor.app.net.Img;
import com.privelor.app.ui.Views;

import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.privelor.app.TestSupport.tap;
import static com.privelor.app.TestSupport.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void chatsFromShelfEntry() throws Exception {
        TestSupport.user("TalkerA");
        // TalkerA posts before logging out, so the chat already holds another user's message when
        // TalkerB opens it.
        Api.talkSend("大家早上好");
        Api.ulogout();
        TestSupport.user("TalkerB");
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        View sroot = shelf.getWindow().getDecorView();
        ((View) TestSupport.find(sroot, "AURA").getParent()).performClick();
        tap(sroot, "聊天");
        // Robolectric records the intent without launching it, so the test builds TalkActivity
        // from that intent itself.
        Intent go = shadowOf(shelf).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), go.getComponent().getClassName());

        TalkActivity t = Robolectric.buildActivity(TalkActivity.class, go).setup().get();
        View root = t.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.shows(root, "大家早上好"));
        assertTrue(TestSupport.shows(root, "TalkerA"));
        // In layout order the first visible EditText is taken as the message box.
        EditText input = all(root, EditText.class, new ArrayList<>()).get(0);
        input.setText("你好呀");
        tap(root, "发送");
        // A count of exactly one shows the sent message appears once and is not doubled by the
        // send and a later refresh.
        TestSupport.waitFor(() -> count(root, "你好呀") == 1);
        assertEquals("", input.getText().toString());
        // The server's newest message must be the one just sent, credited to the logged-in
        // TalkerB.
        ChatMsg last = last();
        assertEquals("你好呀", last.content);
        assertEquals("TalkerB", last.username);

        Api.ulogout();
        TestSupport.user("TalkerC");
        Api.talkSend("新来的问好");
        // Advancing the looper clock three seconds runs any task the screen posted with a delay up
        // to that time, so TalkerC's message can reach the open screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> TestSupport.shows(root, "新来的问好"));
        // After that refresh, TalkerB's earlier message still shows only once.
        assertEquals(1, count(root, "你好呀"));

        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // MeActivity loads the current user in the background, so the test waits until TalkerC's
        // name shows.
        TestSupport.waitFor(() -> TestSupport.shows(me.getWindow().getDecorView(), "TalkerC"));
        tap(me.getWindow().getDecorView(), "聊天室");
        assertEquals(TalkActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSendsAndLoggedOut() throws Exception {
        User u = TestSupport.user("Quiet");
        TalkActivity t = Robolectric.buildActivity(TalkActivity.class).setup().get();
        View root = t.getWindow().getDecorView();
        // Whitespace-only text is refused locally with a toast, before any request.
        all(root, EditText.class, new ArrayList<>()).get(0).setText("   ");
        tap(root, "发送");
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

        // The admin mutes user u for one hour and then logs out, so the next send comes from the
        // muted user's session.
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        Api.ban(u.id, "mute", "1h", "");
        Api.adminLogout();
        all(root, EditText.class, new ArrayList<>()).get(0).setText("能说话吗");
        tap(root, "发送");
        // The refusal arrives from a background request, so the test waits for its toast.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("你已被禁言"));
        // A muted send keeps the screen open, adds no message and leaves the typed text in the
        // box.
        assertFalse(t.isFinishing());
        assertEquals(0, count(root, "能说话吗"));
        assertEquals("能说话吗", all(root, EditText.class, new ArrayList<>()).get(0).getText().toString());

        Api.ulogout();
        all(root, EditText.class, new ArrayList<>()).get(0).setText("还在吗");
        tap(root, "发送");
        // With no session the send closes the screen, and assertLogin checks it opened the login
        // screen.
        TestSupport.waitFor(t::isFinishing);
        assertLogin(t);

        // Opening the chat while logged out also closes it at once.
        TalkActivity out = Robolectric.buildActivity(TalkActivity.class).setup().get();
        TestSupport.waitFor(out::isFinishing);
        assertLogin(out);
    }

    @Test
    public void aRowReboundToNoAvatarKeepsItsInitials() throws Exception {
        TestSupport.user("Pictured");
        String rel = Api.uploadAvatar(TestSupport.image());
        // Fetching the upload succeeds first, so a late load of the first avatar would really
        // deliver an image.
        assertNotNull(Img.fetchSync(Api.avatar(rel)));
        TalkActivity t = Robolectric.buildActivity(TalkActivity.class).setup().get();
        ImageView ava = new ImageView(t);
        t.addContentView(ava, new ViewGroup.LayoutParams(40, 40));
        Views.bindAvatar(ava, rel, "Pictured");
        // Rebinding the same view to an empty path must draw initials at once and must not be
        // overwritten by the first bind's load.
        Views.bindAvatar(ava, "", "Plain");
        Bitmap initials = ((BitmapDrawable) ava.getDrawable()).getBitmap();
        // The sleep and idle give the first bind's load time to finish and post its result;
        // assertSame then proves the initials bitmap is still shown.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(initials, ((BitmapDrawable) ava.getDrawable()).getBitmap());
    }

    private static void assertLogin(Activity a) {
        assertEquals(AccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    private static ChatMsg last() throws Exception {
        // An empty list would make the index below throw, so callers use this only after a message
        // exists.
        List<ChatMsg> all = Api.talkPoll(0);
        return all.get(all.size() - 1);
    }

    private static long count(View root, String text) {
        // EditText is excluded, so text still typed in the input is not counted as a shown
        // message.
        return all(root, TextView.class, new ArrayList<>()).stream().filter(t -> !(t instanceof EditText) && t.getText().toString().equals(text)).count();
    }
}
