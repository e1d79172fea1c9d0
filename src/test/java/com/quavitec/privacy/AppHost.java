package com.quavitec.privacy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of an app start that Robolectric leaves out (not a test itself): what the
 * manifest's WorkManagerInitializer provider does on a device (Robolectric starts no providers),
 * and one touch of the native graphics' NIO buffer classes on the main thread, since the first
 * touch from a background thread (Glide decoding an app icon) aborts the JVM here. Also the end of
 * the process: the host is one JVM, so the screens a test opened are destroyed after it, else they
 * stay registered on the app-wide EventBus and hear the next tests' events.
 */
public final class AppHost {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private AppHost() {
    }

    public static void start() {
        start(new Configuration.Builder().build());
    }

    public static void start(Configuration configuration) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4));
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Starts the screen as the system would; {@link #closeAll()} ends it after the test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /** The user leaves the screen for another app and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : OPEN) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
    }

    /** Ends the screens opened since the last call and runs what their ending posted to the main thread. */
    public static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself is gone already
            }
        }
        OPEN.clear();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
