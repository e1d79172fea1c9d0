package com.quavitec.privacy;

import android.graphics.Bitmap;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/**
 * The host's part of an app start that Robolectric leaves out (not a test itself): what the
 * manifest's WorkManagerInitializer provider does on a device (Robolectric starts no providers),
 * and one touch of the native graphics' NIO buffer classes on the main thread, since the first
 * touch from a background thread (Glide decoding an app icon) aborts the JVM here.
 */
public final class AppHost {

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
}
