package com.lorrotec.d2h;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (not run by the normal test run):
 *   java stubs/server/Backend.java 8089
 *   mvn -q test -Dtest=StartApp -Dd2h.base.url=http://127.0.0.1:8089/ -Dd2h.admin.url=http://127.0.0.1:8089/
 * Without -Dd2h.base.url it starts its own backend. Robolectric creates the manifest's application;
 * this starts the launcher activity, follows the activities the app starts, and for each screen prints
 * its visible texts and saves target/screens/<n>-<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final int MAX_SCREENS = 8;

    @BeforeClass
    public static void backend() {
        System.out.println("Backend: " + TestBackend.url());
    }

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Let delays run and network replies arrive, until the screen starts another or 3 s pass.
            for (int i = 0; i < 300 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            }
            View decor = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(decor, texts);
            File png = new File(dir, n + "-" + type.getSimpleName() + ".png");
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (OutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screen " + n + ": " + type.getSimpleName() + " (" + png.getPath() + ")" + texts);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** Visible TextViews' text, and an empty EditText's hint in [brackets]. */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                texts.append("\n  ").append(text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                texts.append("\n  [").append(text.getHint()).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
