/*
 * Covers Api rules that need no screen. Api.ensure turns an Http.Result into either success or an
 * ApiException carrying the status and a message, and Api.avatar joins relative avatar paths onto
 * the server address. The last test alone starts the stub server and checks that live refusals
 * keep their status.
 */
package com.privelor.app.net;

import com.privelor.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private static Http.Result result(int code, String body) {
        Http.Result r = new Http.Result(); r.code = code; r.body = body; return r;
    }

    /**
     * fail throws an AssertionError, which the catch for ApiException does not trap, so a result
     * that raises no error still fails the test.
     */
    private static String error(Http.Result r) {
        try { Api.ensure(r); fail("no error for " + r.code); return null; }
        catch (Api.ApiException e) { assertEquals(r.code, e.code); return e.getMessage(); }
    }

    @Test
    public void errorAnswersBecomeMessages() throws Exception {
        Api.ensure(result(200, "{}"));
        // The body's error field becomes the message, a JSON body without one gives a generic
        // message, and a body that is not JSON gives a message holding the status.
        assertEquals("密码错误", error(result(400, "{\"error\":\"密码错误\"}")));
        assertEquals("服务器错误", error(result(403, "{}")));
        assertEquals("请求失败(502)", error(result(502, "<html>bad gateway</html>")));
    }

    @Test
    public void avatarPathsJoinTheServer() {
        String server = System.getProperty("app.server");
        // Null and the text "null" both give an empty path, and an absolute URL is kept as is.
        assertEquals("", Api.avatar(null));
        assertEquals("", Api.avatar("null"));
        assertEquals("https://cdn.example/a.png", Api.avatar("https://cdn.example/a.png"));
        // Relative paths are put under /api/, whether or not they already start with api/.
        assertEquals(server + "/api/up/a.jpg", Api.avatar("up/a.jpg"));
        assertEquals(server + "/api/up/a.jpg", Api.avatar("api/up/a.jpg"));
    }

    @Test
    public void serverRefusalsCarryItsStatus() throws Exception {
        TestSupport.begin();
        // Without a login, the user center answers with status 401.
        try { Api.ucenter(); fail(); } catch (Api.ApiException e) { assertEquals(401, e.code); }
        try { Api.ulogin("nobody@example.org", "wrong"); fail(); } catch (Api.ApiException e) { assertEquals(false, e.getMessage().isEmpty()); }
        try { Api.adminLogin("not-the-password"); fail(); } catch (Api.ApiException e) { assertEquals(false, Api.adminLoggedIn()); }
    }
}
