package com.privelor.app;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privelor.app.model.Novel;
import com.privelor.app.model.User;
import com.privelor.app.net.Api;
import com.privelor.app.net.Session;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the stand-in server, waiting on background work, test data. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the server (once) and the app's session, as the app's screens do. */
    public static void begin() throws Exception {
        StubServer.ensure(null);
        Session.init(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until cond holds, since the screens load on background threads. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static boolean shows(View v, String text) {
        return find(v, text) != null;
    }

    /** The visible TextView (or Button) under root whose text contains text, or null. */
    static TextView find(View root, String text) {
        for (TextView t : all(root, TextView.class, new ArrayList<>()))
            if (t.getText().toString().contains(text)) return t;
        return null;
    }

    static void click(View root, String text) {
        press(find(root, text), "no view shows " + text);
    }

    /** The visible views of type c under v, in layout order. */
    static <T extends View> List<T> all(View v, Class<T> c, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /** The visible TextView (not an input) whose text is exactly text, or null. */
    static TextView exact(View root, String text) {
        for (TextView t : all(root, TextView.class, new ArrayList<>()))
            if (!(t instanceof EditText) && t.getText().toString().equals(text)) return t;
        return null;
    }

    static void tap(View root, String text) {
        press(exact(root, text), "no view shows exactly " + text);
    }

    private static void press(TextView t, String missing) {
        if (t == null) throw new AssertionError(missing);
        t.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible input whose hint contains hint, or null. */
    static EditText input(View root, String hint) {
        for (EditText e : all(root, EditText.class, new ArrayList<>()))
            if (String.valueOf(e.getHint()).contains(hint)) return e;
        return null;
    }

    /** Registers and logs in a new user (password PASSWORD) the way AccountActivity does: bot, e-mail code, register. */
    static User user(String name) throws Exception {
        Api.botAnswer(answer(Api.botQuestion()));
        String email = name.toLowerCase() + "@example.com";
        Api.sendCode(email);
        return Api.register(email, code(email), name, PASSWORD, PASSWORD);
    }

    /** The answer to a bot question such as "3 × 4 = ?". */
    static String answer(String question) {
        String[] q = question.split(" ");
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]);
        return String.valueOf(q[1].equals("+") ? a + b : q[1].equals("-") ? a - b : a * b);
    }

    /** The newest e-mail code that the stand-in server logged for email. */
    static String code(String email) throws Exception {
        Matcher m = Pattern.compile("code for " + Pattern.quote(email) + ": (\\d+)").matcher(log());
        String c = null;
        while (m.find()) c = m.group(1);
        if (c == null) throw new AssertionError("no code for " + email);
        return c;
    }

    /** How many times the stand-in server's log holds what, e.g. "POST /api/comments.php". */
    static int logged(String what) throws Exception {
        return log().split(Pattern.quote(what), -1).length - 1;
    }

    private static String log() throws Exception {
        return new String(Files.readAllBytes(new File("target/stub-server.log").toPath()), StandardCharsets.UTF_8);
    }

    static final String PASSWORD = "secret1";

    static File file(String name, String text) throws Exception {
        File f = new File(Files.createTempDirectory("t").toFile(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static File image() throws Exception {
        File f = File.createTempFile("img", ".png");
        Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** Publishes a novel as the admin (then logs the admin out) and returns it from the shelf's list. */
    static Novel novel(String title, String text) throws Exception {
        Api.adminLogin(StubServer.ADMIN_PASSWORD);
        Api.upload(title, "作者" + title, "", file(title + ".txt", text), image(), null);
        Api.adminLogout();
        for (Novel n : Api.novels()) if (n.title.equals(title)) return n;
        throw new AssertionError("not listed: " + title);
    }
}
