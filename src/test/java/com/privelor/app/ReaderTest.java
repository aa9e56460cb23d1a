/*
 * Robolectric tests, with native graphics so that text is laid out and drawn, of ReaderActivity's
 * paged reader. They cover edge taps that turn pages, jumps by page number, font size and
 * background theme kept in Session, and reading progress restored on reopen. They also cover
 * refusals for out-of-range pages, non-numeric input, a missing id and an unknown id. The helpers
 * find views by text and child position, and they read the current page from the "title · page /
 * total" label. They therefore rely on that layout staying as it is.
 */
package com.privelor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privelor.app.model.Novel;
import com.privelor.app.net.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    @Before public void setUp() throws Exception { TestSupport.begin(); }

    /**
     * Three chapters, each a "第c章 titlec" heading followed by six copies of one long sentence.
     * That is enough text for the first test's check of at least 4 pages.
     */
    private static String book(String title) {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 ").append(title).append(c).append('\n');
            for (int p = 0; p < 6; p++) sb.append("夜色渐深，旅人提着灯走过长街，风吹动檐下的铃铛，远处传来低低的歌声。\n");
        }
        return sb.toString();
    }

    /**
     * Kept so the first test can pause, stop and destroy the reader before reopening it.
     */
    private ActivityController<ReaderActivity> ctl;
    private View root;

    private ReaderActivity open(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        // An id of 0 leaves the extra out, which produces the missing-id error.
        if (id != 0) i.putExtra("id", id);
        ctl = Robolectric.buildActivity(ReaderActivity.class, i).setup();
        root = ctl.get().getWindow().getDecorView();
        return ctl.get();
    }

    /** Like TestSupport.waitFor, but lets the looper clock run so delayed reflows happen. */
    private static void until(BooleanSupplier cond) throws Exception {
        // Up to 100 rounds, each advancing looper time by 100 ms and sleeping 50 ms of real time.
        // That gives about 10 s of looper time before the test fails.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** {page, total} from the island's "title · page / total", or null while not paged. */
    private int[] page(String title) {
        TextView t = TestSupport.find(root, title + " · ");
        // For example, "长夜 · 3 / 7" gives {3, 7}. A total of 0 is treated as not yet paged.
        Matcher m = t == null ? null : Pattern.compile("(\\d+) / (\\d+)$").matcher(t.getText());
        if (m == null || !m.find() || m.group(2).equals("0")) return null;
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /**
     * The reader is the first child of the first child of the activity's content frame.
     */
    private View reader() { return ((ViewGroup) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); }

    /**
     * xr is a fraction of the reader's width, and the tap lands at mid-height with down and up 50
     * ms apart. In these tests 0.9 goes forward, 0.1 goes back, and 0.5 does not turn the page.
     */
    private void tap(float xr) {
        View v = reader();
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() * xr, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openNav(String title) { ((View) TestSupport.find(root, title + " · ").getParent()).performClick(); }

    private void jump(String title, String text) {
        // The navigation panel is opened only when the "跳转" button is not already on screen. The
        // page box is that button's first sibling.
        if (TestSupport.find(root, "跳转") == null) openNav(title);
        ((EditText) ((ViewGroup) TestSupport.find(root, "跳转").getParent()).getChildAt(0)).setText(text);
        TestSupport.click(root, "跳转");
    }

    /**
     * The font size value is the third child of the row that holds the "字号" label.
     */
    private String fs() { return ((TextView) ((ViewGroup) TestSupport.find(root, "字号").getParent()).getChildAt(2)).getText().toString(); }

    private int bg() { return ((ColorDrawable) reader().getBackground()).getColor(); }

    /** Whether the page as drawn now has a pixel of the given ink (the body text; the footer is faint). */
    private boolean inked(int ink) {
        // Draws the reader into a bitmap and looks for a pixel that exactly matches the given ARGB
        // value.
        Bitmap b = Bitmap.createBitmap(reader().getWidth(), reader().getHeight(), Bitmap.Config.ARGB_8888);
        reader().draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int c : px) if (c == ink) return true;
        return false;
    }

    @Test
    public void turnsPagesSetsThemeAndFontAndKeepsProgress() throws Exception {
        Novel n = TestSupport.novel("长夜", book("长夜"));
        open(n.id);
        until(() -> page("长夜") != null);
        int total = page("长夜")[1];
        assertEquals(1, page("长夜")[0]);
        assertTrue("pages: " + total, total >= 4);
        // The default theme's background colour.
        assertEquals(0xFFF5EEDD, bg());
        tap(0.9f);
        assertEquals(2, page("长夜")[0]);
        tap(0.1f);
        assertEquals(1, page("长夜")[0]);
        jump("长夜", "3");
        assertEquals(3, page("长夜")[0]);
        // Progress is saved zero-based, so showing page 3 stores 2.
        assertEquals(2, Session.progress(n.id));

        openNav("长夜");
        TestSupport.click(root, "设置");
        TestSupport.click(root, "＋");
        assertEquals("20", fs());
        assertEquals(20, Session.fontSize());
        ((ViewGroup) TestSupport.find(root, "背景").getParent()).getChildAt(3).performClick();
        assertEquals("night", Session.theme());
        assertEquals(0xFF0C0D12, bg());
        assertTrue(inked(0xFF9AA0B5));
        // Two back presses close the settings panel and then the navigation panel. Once paged
        // again after the font change, the page must still be past the first.
        ctl.get().onBackPressed();
        ctl.get().onBackPressed();
        until(() -> page("长夜") != null);
        int at = page("长夜")[0];
        assertTrue(at > 1);
        // A full teardown, so the new reader can only get its page, theme and font from saved
        // state.
        ctl.pause().stop().destroy();

        open(n.id);
        until(() -> page("长夜") != null);
        assertEquals(at, page("长夜")[0]);
        assertEquals(0xFF0C0D12, bg());
        openNav("长夜");
        TestSupport.click(root, "设置");
        assertEquals("20", fs());
    }

    @Test
    public void boundsAndBadInputAreRefused() throws Exception {
        Novel n = TestSupport.novel("短梦", book("短梦"));
        // Saved progress of 999 lies beyond the last page, so the reader starts at page 1.
        Session.setProgress(n.id, 999);
        open(n.id);
        until(() -> page("短梦") != null);
        int total = page("短梦")[1];
        assertEquals(1, page("短梦")[0]);
        // On page 1, a left tap and a centre tap both leave the page unchanged.
        tap(0.1f);
        tap(0.5f);
        assertEquals(1, page("短梦")[0]);
        jump("短梦", String.valueOf(total + 1));
        assertEquals("页码超出范围", ShadowToast.getTextOfLatestToast());
        // The toast is cleared so that a stale one cannot hide whether "abc" produced any message;
        // non-numeric input is dropped silently.
        ShadowToast.reset();
        jump("短梦", "abc");
        assertNull(ShadowToast.getLatestToast());
        jump("短梦", String.valueOf(total));
        // A right tap on the last page stays on the last page.
        tap(0.9f);
        assertEquals(total, page("短梦")[0]);

        openNav("短梦");
        TestSupport.click(root, "设置");
        // Twelve increases stop at 28, and twenty decreases stop at 14, so font size is clamped to
        // 14–28.
        for (int i = 0; i < 12; i++) TestSupport.click(root, "＋");
        assertEquals("28", fs());
        assertEquals(28, Session.fontSize());
        for (int i = 0; i < 20; i++) TestSupport.click(root, "−");
        assertEquals(14, Session.fontSize());

        open(0);
        assertTrue(TestSupport.shows(root, "参数错误：缺少小说 id"));
        // An id 1000 past the seeded novel is not found, and the load error is shown.
        open(n.id + 1000);
        until(() -> TestSupport.shows(root, "加载失败：作品不存在"));
    }
}
