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
        // the hook is queried, but the main thread scheduler is always looper based
        RxAndroidPlugins.INSTANCE.getSchedulersHook().getMainThreadScheduler();
        mainThreadScheduler = new LooperScheduler(Looper.getMainLooper());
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
