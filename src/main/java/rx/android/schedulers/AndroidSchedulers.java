package rx.android.schedulers;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;

/**
 * Android-specific {@link Scheduler}s.
 */
public final class AndroidSchedulers {


    public static final AtomicReference<AndroidSchedulers> INSTANCE = new AtomicReference<AndroidSchedulers>();

    public final Scheduler mainThreadScheduler;

    public AndroidSchedulers() {
        // the hook's main thread scheduler is used when provided, otherwise a looper based one
        Scheduler main = RxAndroidPlugins.INSTANCE.getSchedulersHook().getMainThreadScheduler();
        if (main != null) {
            mainThreadScheduler = main;
        } else {
            mainThreadScheduler = new LooperScheduler(Looper.getMainLooper());
        }
    }

    /**
     * {@link Scheduler} which executes actions on the Android UI thread.
     */
    public static Scheduler mainThread() {
        AndroidSchedulers instance;
        while (true) {
            instance = INSTANCE.get();
            if (instance == null) {
                instance = new AndroidSchedulers();
                if (INSTANCE.compareAndSet(null, instance)) {
                    break;
                }
            } else {
                break;
            }
        }

        return instance.mainThreadScheduler;
    }

}
