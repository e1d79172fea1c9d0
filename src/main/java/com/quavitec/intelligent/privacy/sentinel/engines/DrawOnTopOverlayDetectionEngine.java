/*
 * Watches accessibility events for windows that suspicious packages draw over the app in the
 * foreground. handleEvent takes the class name of the event's source node and the event's package
 * name, and passes both to checkForOverlay along with the stored foreground package. It does this
 * only for four event types, and only when the inherited settings switch on detection for that
 * type. checkForOverlay runs under one write lock, picks out an offender, logs it to the offender
 * event table, keeps its latest OverlayState in memory and hands that state to the notify service.
 * setCurrentForegroundApp has to have been called first, because a check with no foreground
 * package does nothing.
 */
package com.quavitec.intelligent.privacy.sentinel.engines;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.UIEventType;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DrawOnTopOverlayDetectionEngine generates overlay map across offender and offended packages
 * <p>
 * In case of TYPE_WINDOWS_CHANGED, TYPE_WINDOW_CONTENT_CHANGED, TYPE_WINDOW_STATE_CHANGED and TYPES_ALL_MASK, it checks
 * the class name and package name of the event against the current foreground application
 * A package which is not the foreground application, not trusted and listed as suspicious is the offender
 * <p>
 * Whenever overlay is detected it records the event for offenders present in overlay control center
 * Then updates overlay state locally that is in memory
 * Then passes the state to the notify service
 */
public class DrawOnTopOverlayDetectionEngine extends AbstractDetectionEngine {

    /**
     * Log tag for this engine, declared static, so it hides rather than replaces the inherited
     * instance TAG.
     */
    public static final String TAG = "AppSentry.Engine";

    /**
     * Latest OverlayState for each offender, keyed by offender package name; checkForOverlay
     * writes a new entry for every reported overlay and clear and destroy empty it.
     */
    public final ConcurrentHashMap<String, OverlayState> overlayStates = new ConcurrentHashMap<>();

    /**
     * Foreground package set from outside through setCurrentForegroundApp and read once per
     * handled event; it stays null until first set, and in that case checkForOverlay returns
     * without doing anything.
     */
    public AtomicReference<String> currentForegroundApp = new AtomicReference<>();

    /**
     * Fair read-write lock (the true argument), whose write side serialises every run of
     * checkForOverlay, including its database work and the notify call.
     */
    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    public DrawOnTopOverlayDetectionEngine(Context context, AppSentryDatabaseHelper databaseHelper, IOverlayNotifyService StateUpdateNotifier) {
        super(context, databaseHelper, StateUpdateNotifier);
    }

    /**
     * Drops every cached overlay state; the foreground package and the settings are kept.
     */
    @Override
    public void clear() {
        if (overlayStates != null) {
            overlayStates.clear();
        }
    }

    /**
     * Same effect as clear: the engine keeps nothing else that needs releasing.
     */
    @Override
    public void destroy() {
        if (overlayStates != null) {
            overlayStates.clear();
        }
    }

    @Override
    public void handleEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent != null) {
            AccessibilityNodeInfo source = null;
            String className = "";
            String packageName = "";
            // A NullPointerException from getSource is swallowed and only leaves source null; the
            // event is still handled using its package name alone.
            try {
                source = accessibilityEvent.getSource();
            } catch (NullPointerException ex) {
            }
            if (source != null && source.getClassName() != null)
                className = source.getClassName().toString();
            if (accessibilityEvent.getPackageName() != null)
                packageName = accessibilityEvent.getPackageName().toString();
            // Each branch compares the event type for exact equality, so an event whose type
            // matches none of the four constants is ignored.
            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                if (settings.isDetectOnTypeWindowsChanged()) {
                    int sdkMasInt = Build.VERSION.SDK_INT;
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOWS_CHANGED, className, packageName);
                }
            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                if (settings.isDetectOnTypeWindowContentChanged()) {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, className, packageName);
                }
            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (settings.isDetectOnTypeWindowStateChanged()) {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, className, packageName);
                }
            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPES_ALL_MASK) {
                if (settings.isDetectOnWindowTypeAllMask()) {
                    checkForOverlay(currentForegroundApp.get(), AccessibilityEvent.TYPES_ALL_MASK, className, packageName);
                }
            }
            // The source node is recycled only after checkForOverlay has returned, because its
            // class name was read from it before that call.
            if (source != null) {
                source.recycle();
            }
        }
    }

    /**
     * Any value, null included, is stored as is; null or empty makes later checks return at once.
     */
    @Override
    public void setCurrentForegroundApp(String packageName) {
        currentForegroundApp.set(packageName);
    }

    /**
     * Checks for the presence of the overlay.
     * <p>
     * It iterates through the composition of the event
     * Matches each one with foreground app and belongs to trusted and suspicious set
     * Then update the tables
     * <p>
     * After it detects the overlay, it then updates the memory cache and calls service to process
     * the overlay state.
     *
     * @param systemUIPackage package name of the top application
     * @param eventType       accessibility event type code of the event
     * @param composition     composition from which overlay detection and offender identification is made
     */
    private void checkForOverlay(final String systemUIPackage, final int eventType, final String... composition) {
        // The lock is taken before the empty check so that the early return still goes through the
        // finally block and releases it.
        lock.writeLock().lock();
        try {
            if (TextUtils.isEmpty(systemUIPackage)) {
                return;
            }
            boolean overlayDetected = false;
            // A fresh state per call; it is reported only if the loop fills in an offender.
            final OverlayState state = new OverlayState();
            // composition is the class name followed by the package name, so a class name that
            // passes the tests can be reported as the offender before the package name is looked
            // at.
            for (final String packageName : composition) {
                // Empty names, names starting with this app's own package name and names with an
                // allowed row in the overlay control center are passed over; the loop then
                // continues to the next name.
                if (TextUtils.isEmpty(packageName) || packageName.startsWith(this.mContext.get().getApplicationContext().getPackageName()) || belongsToTrustedApps(packageName)) {
                    overlayDetected = true; //as for these no action needs to be taken
                } else {
                    // The match is by prefix: if the foreground is com.example.bank, then
                    // com.example.bank.helper counts as the foreground and com.other.popup does
                    // not.
                    overlayDetected = !packageName.startsWith(systemUIPackage);
                    // Only a name that is off the foreground and also listed in the suspicious app
                    // table becomes the offender, with the foreground package as the target.
                    if (overlayDetected && belongsToSuspiciousApps(packageName)) {
                        state.setOverlayDetectedForOffender(true);
                        state.setOffender(packageName);
                        state.setTarget(systemUIPackage);
                        state.setEventType(UIEventType.findByCode(eventType));
                        if (!TextUtils.isEmpty(packageName)
                                && !TextUtils.isEmpty(systemUIPackage)) {
                            try {
                                final Dao<OverlayControlCenter, Integer> overlayControlCenterDao = this.mDatabaseHelper.getOverlayControlCenterDao();
                                final Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = this.mDatabaseHelper.getOffenderUILoopEventsDao();
                                // The first control center row for this package with overlay type
                                // SYSTEM_ALERT_WINDOW decides whether the event is logged at all,
                                // and its outcome becomes the logged event status.
                                final OverlayControlCenter entry = overlayControlCenterDao
                                        .queryBuilder()
                                        .where().eq("packageName", packageName)
                                        .and()
                                        .eq("overlayType", AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW)
                                        .queryForFirst();
                                if (entry != null) {
                                    // There is at most one log row for each offender and target
                                    // pair as far as this code goes: it is created on the first
                                    // hit and then has its status and time overwritten on later
                                    // hits.
                                    final OffenderUILoopEvents offenderUIEvents = offenderUILoopEventsDao
                                            .queryBuilder()
                                            .where()
                                            .eq("offenderPackage", packageName)
                                            .and()
                                            .eq("targetPackage", systemUIPackage)
                                            .queryForFirst();
                                    final Calendar now = Calendar.getInstance();
                                    if (offenderUIEvents == null) {
                                        final OffenderUILoopEvents newEntry = new OffenderUILoopEvents();
                                        newEntry.setOffenderPackage(packageName);
                                        newEntry.setTargetPackage(systemUIPackage);
                                        newEntry.setEventType(UIEventType.findByCode(eventType));
                                        newEntry.setEventStatus(entry.getOutcome());
                                        newEntry.setTime(now.getTime());
                                        offenderUILoopEventsDao.create(newEntry);
                                    } else {
                                        offenderUIEvents.setEventStatus(entry.getOutcome());
                                        offenderUIEvents.setTime(now.getTime());
                                        offenderUILoopEventsDao.update(offenderUIEvents);
                                    }
                                }
                            } catch (final SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        overlayDetected = true;
                        // Stops at the first offender, so at most one offender is reported per
                        // event.
                        break;
                    }
                }
            }
            // The offender is set only in the suspicious branch, so an empty offender means
            // nothing is cached or reported, whatever overlayDetected ends up as.
            if (overlayDetected && !TextUtils.isEmpty(state.getOffender())) {
                final OverlayState existingOverlayState = overlayStates.get(state.getOffender());
                // An older state for the same offender is updated from the new one and passed
                // together with it to OverlayState.copyProperties before the new state replaces it
                // in the map.
                if (existingOverlayState != null) {
                    existingOverlayState.setOffender(state.getOffender());
                    existingOverlayState.setTarget(state.getTarget());
                    existingOverlayState.setOverlayDetectedForOffender(state.isOverlayDetectedForOffender());
                    OverlayState.copyProperties(existingOverlayState, state);
                }
                if (!TextUtils.isEmpty(state.getOffender())) {
                    state.setTypeOfOverlay(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                    // The map entry is replaced and the notify service is called while the write
                    // lock is still held, so processOverlayState runs serialised with other
                    // checks.
                    overlayStates.put(state.getOffender(), state);
                    this.notifyService.processOverlayState(state);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
