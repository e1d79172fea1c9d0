/*
 * Follows the app from its start screen as a person watching would. It picks the first activity,
 * then loops through up to three screens. For each one it builds the activity, lets the main
 * looper settle, prints the texts and renders the window to a PNG. It then advances five simulated
 * seconds, reports any showing dialog and takes the next explicitly started activity.
 */
package com.quavitec.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric as the host would: the manifest's launcher activity (or the one
 * named by -Dactivity=class), then each screen it goes on to, printing the texts each screen shows
 * and writing it as a PNG under target/. Run: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity");
        // An empty -Dactivity counts as not given.
        if (name == null || name.isEmpty()) {
            name = launcher();
        }
        AppHost.start();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Class.forName(name));
        // At most three screens; the walk also stops when a screen starts nothing that names its
        // class.
        for (int screen = 0; screen < 3 && intent != null; screen++) {
            // Each activity is built with the intent that started it, so the extras reach it.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
            // Five simulated seconds let splash timers and delayed starts fire before the next
            // start is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The latest dialog may belong to an earlier screen, so only one still showing is
            // printed.
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                texts(dialog.getWindow().getDecorView());
            }
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be built as an activity here, so it is printed
            // and skipped.
            while (intent != null && intent.getComponent() == null) {
                System.out.println("(starts " + intent + ")");
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static String launcher() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        // DOTALL lets the match span lines, and the negative lookahead keeps it inside one
        // activity element, so the LAUNCHER category must sit in the same element whose name is
        // captured; the first such element wins.
        Matcher m = Pattern.compile("<activity[^>]*android:name=\"([^\"]+)\"[^>]*>(?:(?!</activity>).)*android.intent.category.LAUNCHER", Pattern.DOTALL).matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return m.group(1);
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        texts(root);
        // Before a layout pass the decor view measures 0, so a 480 by 800 canvas is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if target/ is missing; the file is named by the activity's simple
        // name, so a repeated screen overwrites its PNG.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screen written to " + png + ")");
    }

    private static void texts(View view) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
