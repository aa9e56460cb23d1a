/*
 * Finds the activity that the manifest marks as launcher and builds it in Robolectric after
 * StubServer.ensure loads stubs/data. It gives the activity time to load, then dumps every visible
 * text in tree order and writes the drawn screen as a PNG. It makes no assertions, so it fails
 * only if a step throws.
 */
package com.privelor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in server of stubs/ (data in stubs/data), then the manifest's launcher
 * activity under Robolectric. Prints the first screen's texts and saves it to target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer.ensure("stubs/data");
        // The launcher query is limited to this app's package, and the first match is used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(cls, main).setup().get();
        // Thirty rounds of a 100 ms real sleep plus a looper idle, about 3 s for loads that post
        // back to the main thread.
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println(cls.getSimpleName() + ":\n" + sb);
        // A bitmap needs a width and height of at least 1, so an unmeasured root still gives a 1×1
        // image.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen saved to target/start.png");
    }

    private static void texts(View v, StringBuilder sb) {
        // INVISIBLE and GONE views are skipped along with their whole subtree. Each non-empty
        // TextView is written on its own line, indented two spaces, depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
