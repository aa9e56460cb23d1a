package com.privelor.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.privelor.app.net.Api;
import com.privelor.app.net.Session;

import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static com.privelor.app.TestSupport.input;
import static com.privelor.app.TestSupport.answer;
import static com.privelor.app.TestSupport.code;
import static com.privelor.app.TestSupport.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    @Test
    public void registersThroughBotAndMailCodeThenLogsIn() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        TestSupport.click(root, "注 册");
        input(root, "邮箱").setText("acct1@example.com");
        TestSupport.click(root, "获取验证码");
        TestSupport.waitFor(() -> TestSupport.shows(root, "= ?"));
        // An empty answer is refused locally: the question stays valid for the real answer below.
        TestSupport.click(root, "检 查");
        assertTrue(TestSupport.shows(root, "请输入答案"));
        input(root, "答案").setText(answer(TestSupport.find(root, "= ?").getText().toString()));
        TestSupport.click(root, "检 查");
        TestSupport.waitFor(() -> "验证码已发送至邮箱，3 分钟内有效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.shows(root, "= ?"));
        input(root, "6 位").setText(code("acct1@example.com"));
        input(root, "用户名").setText("注册者_1");
        input(root, "密码").setText(TestSupport.PASSWORD);
        input(root, "确认密码").setText(TestSupport.PASSWORD);
        last(root, "注 册").performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("注册者_1", Api.ume().username);

        Api.ulogout();
        AccountActivity b = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View rb = b.getWindow().getDecorView();
        input(rb, "邮箱 / 用户名").setText("acct1@example.com");
        input(rb, "密码").setText(TestSupport.PASSWORD);
        last(rb, "登 录").performClick();
        TestSupport.waitFor(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("注册者_1", Api.ume().username);
    }

    @Test
    public void refusesEmptyOrMalformedInputWithoutARequest() throws Exception {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        last(root, "登 录").performClick();
        assertTrue(TestSupport.shows(root, "请输入账号和密码"));
        input(root, "邮箱 / 用户名").setText("someone");
        last(root, "登 录").performClick();
        assertTrue(TestSupport.shows(root, "请输入账号和密码"));

        TestSupport.click(root, "注 册");
        input(root, "邮箱").setText("not-an-email");
        TestSupport.click(root, "获取验证码");
        assertTrue(TestSupport.shows(root, "请先输入正确的邮箱"));
        assertNull(TestSupport.find(root, "出题中"));
        input(root, "邮箱").setText("rule@example.com");
        input(root, "6 位").setText("12a");
        last(root, "注 册").performClick();
        assertTrue(TestSupport.shows(root, "请输入 6 位数字验证码"));
        input(root, "6 位").setText("123456");
        input(root, "用户名").setText("a b");
        last(root, "注 册").performClick();
        assertTrue(TestSupport.shows(root, "用户名需 2 字以上"));
        input(root, "用户名").setText("规则者");
        input(root, "密码").setText("ABC123");
        last(root, "注 册").performClick();
        assertTrue(TestSupport.shows(root, "密码至少包含一个小写英文字母"));
        input(root, "密码").setText("abc123");
        input(root, "确认密码").setText("abc124");
        last(root, "注 册").performClick();
        assertTrue(TestSupport.shows(root, "两次输入的密码不一致"));
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        // Any request would have brought back a session cookie.
        assertEquals("", Session.cookie());
        assertFalse(a.isFinishing());
    }

    @Test
    public void serverRefusalsAreShownAndAdminNextIsFollowed() throws Exception {
        TestSupport.user("Acct2");
        Api.ulogout();
        Intent toAdmin = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("next", "admin");
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, toAdmin).setup().get();
        View root = a.getWindow().getDecorView();
        input(root, "邮箱 / 用户名").setText("Acct2");
        input(root, "密码").setText("wrong-pass1");
        last(root, "登 录").performClick();
        TestSupport.waitFor(() -> TestSupport.shows(root, "账号或密码错误"));
        assertFalse(a.isFinishing());
        input(root, "密码").setText(TestSupport.PASSWORD);
        last(root, "登 录").performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(AdminActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        AccountActivity r = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View rr = r.getWindow().getDecorView();
        TestSupport.click(rr, "注 册");
        input(rr, "邮箱").setText("acct3@example.com");
        TestSupport.click(rr, "获取验证码");
        TestSupport.waitFor(() -> TestSupport.shows(rr, "= ?"));
        TextView q = TestSupport.find(rr, "= ?");
        input(rr, "答案").setText(String.valueOf(Integer.parseInt(answer(q.getText().toString())) + 1));
        TestSupport.click(rr, "检 查");
        TestSupport.waitFor(() -> TestSupport.shows(rr, "答案错误，请重新作答"));
        TestSupport.waitFor(() -> input(rr, "答案").getText().length() == 0 && TestSupport.find(rr, "获取验证码").isEnabled());
        input(rr, "6 位").setText("000000");
        input(rr, "用户名").setText("Acct3");
        input(rr, "密码").setText(TestSupport.PASSWORD);
        input(rr, "确认密码").setText(TestSupport.PASSWORD);
        last(rr, "注 册").performClick();
        TestSupport.waitFor(() -> TestSupport.shows(rr, "验证码错误或已过期"));
        assertFalse(r.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }

    /** The last visible TextView whose text is exactly text (the panel button, not the tab). */
    private static TextView last(View v, String text) {
        TextView found = null;
        for (TextView t : all(v, TextView.class, new ArrayList<>())) if (t.getText().toString().equals(text)) found = t;
        return found;
    }
}
