package com.quavitec.intelligent.privacy.sentinel.engines;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract Class for all detection engines
 * Provides the context of the application
 * Provides ORMLite database access and AppSentry.Settings
 * Provides service notifier
 * Provides handleEvent
 * Also provides helper methods like belongsToTrustedApps, belongsToSuspiciousApps which are used by other subclasses
 */
abstract public class AbstractDetectionEngine {

    final public AtomicReference<Context> mContext = new AtomicReference<>();

    public final String TAG = AbstractDetectionEngine.class.getSimpleName();

    final public AppSentryDatabaseHelper mDatabaseHelper;

    public final IOverlayNotifyService notifyService;

    public AppSentrySettings settings = new AppSentrySettings();

    public Context classContext;

    /**
     * Constructor
     *
     * @param context        Context object
     * @param databaseHelper ORMLite database helper object
     * @param notifyService  This is the service object implementing IOverlayNotifyService
     */
    public AbstractDetectionEngine(Context context, AppSentryDatabaseHelper databaseHelper, IOverlayNotifyService notifyService) {
        mContext.set(context);
        this.classContext = context;
        mDatabaseHelper = databaseHelper;
        this.notifyService = notifyService;

        refreshSettings();
    }

    /**
     * Checks if package is present in SuspiciousApp table.
     *
     * @param packageName Package name of the app
     * @return true if package is present and false if it cannot find the package or there is an SQLException
     */
    public boolean belongsToSuspiciousApps(String packageName) {
        try {
            return mDatabaseHelper.getSuspiciousAppDao().queryForEq("packageName", packageName).size() != 0;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Checks if package is present in OverlayControlCenter table and is allowed.
     *
     * @param packageName Package name of the app
     * @return true only if package is present in OverlayControlCenter and has allow as the outcome
     */
    public boolean belongsToTrustedApps(String packageName) {
        try {
            List<OverlayControlCenter> whiteList = mDatabaseHelper.getOverlayControlCenterDao()
                    .queryBuilder()
                    .where().eq("packageName", packageName)
                    .and().in("outcome", Outcome.allowedOutcomes()).query();
            if (whiteList != null && whiteList.size() > 0) {
                return true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * It reloads the AppSentrySettings locally from SharedPreferences.
     */
    public void refreshSettings() {

        final String json = SentinelDefinitions.getInstance().getSecurePreferences(classContext).getString("settings", "");
        if (json != null && json.trim().length() > 0) {
            final GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            final Gson gson = gsonBuilder.create();
            settings = gson.fromJson(json, AppSentrySettings.class);
        }
    }

    /**
     * Handle event is the method that is accessibility event aware and handles the event by applying heuristics.
     *
     * @param event the Accessibility even that is received
     */
    abstract public void handleEvent(AccessibilityEvent event);

    /**
     * This is needed in case all variables should be cleared.
     */
    abstract public void clear();

    /**
     * This is called when the detection engine is being shut down. Subclasses can use it to persist data or release
     * resources, if any.
     */
    abstract public void destroy();

    /**
     * Special event can be be used to set the package name that is in the foreground.
     * This can set from outside the class if the detection engines are interested in it
     *
     * @param packageName Sets the package that is in the foreground
     */
    abstract public void setCurrentForegroundApp(String packageName);
}
