/*
 * Manages one SQLite database through ORMLite that holds three tables: overlay-control,
 * suspicious-app and UI-loop event records. Callers get the shared instance from getHelper and
 * then use the DAO getters, which create each DAO lazily. close clears those cached DAOs, so the
 * next getter call builds a new one. When the database file is first created, onCreate builds all
 * three tables and then enqueues a background bootstrap job, using the context captured at
 * construction. Schema upgrades change nothing.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class AppSentryDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Only getHelper assigns this, under the class lock, and nothing resets it, not even close.
     */
    public static AppSentryDatabaseHelper instance;
    public final String TAG = AppSentryDatabaseHelper.class.getSimpleName();

    /**
     * Keeps the constructor's context for onCreate, which the framework calls later when the
     * database is first opened; through getHelper this is the application context.
     */
    public AtomicReference<Context> contextReference;

    public static final String DATABASE_NAME = "AppSentry";
    /**
     * Raising this number makes the framework call onUpgrade for databases that already exist.
     */
    public static final int DATABASE_VERSION = 2;

    public Dao<OverlayControlCenter, Integer> overlayControlCenterDao = null;
    public Dao<SuspiciousApp, Integer> suspiciousAppDao = null;
    public Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = null;

    public AppSentryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextReference = new AtomicReference<>();
        contextReference.set(context);
    }
    /**
     * Synchronized so two concurrent first calls cannot build two helpers; passing the application
     * context means the long-lived instance holds no reference to the caller's activity or
     * service.
     */
    public static synchronized AppSentryDatabaseHelper getHelper(Context context) {
        if (instance == null)
            instance = new AppSentryDatabaseHelper(context.getApplicationContext());

        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cached DAOs after the connection closes makes each getter request a new DAO
        // from getDao on its next call.
        overlayControlCenterDao = null;
        suspiciousAppDao = null;
        offenderUILoopEventsDao = null;
    }

    /**
     * All three getters work the same way: the first call asks getDao for the DAO and stores it,
     * and later calls return the stored one until close clears it. A SQLException from getDao
     * reaches the caller.
     */
    public Dao<OffenderUILoopEvents, Integer> getOffenderUILoopEventsDao() throws SQLException {
        if (offenderUILoopEventsDao == null) {
            offenderUILoopEventsDao = getDao(OffenderUILoopEvents.class);
        }
        return offenderUILoopEventsDao;
    }

    public Dao<OverlayControlCenter, Integer> getOverlayControlCenterDao() throws SQLException {
        if (overlayControlCenterDao == null) {
            overlayControlCenterDao = getDao(OverlayControlCenter.class);
        }
        return overlayControlCenterDao;
    }

    public Dao<SuspiciousApp, Integer> getSuspiciousAppDao() throws SQLException {
        if (suspiciousAppDao == null) {
            suspiciousAppDao = getDao(SuspiciousApp.class);
        }
        return suspiciousAppDao;
    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, OverlayControlCenter.class);
            TableUtils.createTable(connectionSource, SuspiciousApp.class);
            TableUtils.createTable(connectionSource, OffenderUILoopEvents.class);
            // This is reached only after all three createTable calls succeed, so if one of them
            // throws, no job is scheduled; the job is enqueued rather than run, so onCreate does
            // not wait for it.
            SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, contextReference.get());
        } catch (SQLException exception) {
            // Wrapping lets the failure leave onCreate, whose signature cannot declare
            // SQLException.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Empty, so a version bump keeps the existing tables and rows exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

}
