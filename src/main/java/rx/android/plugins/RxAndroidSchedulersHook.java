package rx.android.plugins;

import rx.Scheduler;
import rx.functions.Action0;

/**
 * A hook to override to configure Schedulers.
 */
public class RxAndroidSchedulersHook {

    public static final RxAndroidSchedulersHook DEFAULT_INSTANCE =
            new RxAndroidSchedulersHook();

    /**
     * Hook to modify scheduled actions. Used by 'main' schedulers.
     *
     * @param action
     *            action to schedule
     * @return wrapped action, or the original action
     */
    public Action0 onSchedule(Action0 action) {
        return action;
    }

    /**
     * General purpose method for lazy instantiation of {@link Scheduler}s, of any type.
     *
     * @return Scheduler instantiated lazily per subclasses.
     */
    public Scheduler getMainThreadScheduler() {
        return null;
    }
}
