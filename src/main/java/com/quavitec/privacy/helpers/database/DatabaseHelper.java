/*
 * Stores and queries the blocker's SQLite data through one helper per application context:
 * connection logs, resolved DNS names, forwarding rules, access rows with per-day counters, a copy
 * of the previous day and daily totals. Network code records traffic through insertLog, insertDns
 * and updateAccess, while most read methods return cursors that skip rows whose received_count is
 * 0, which hides rows kept from an earlier day. The access writes that go through updateAccess,
 * updateAccessReq, clearAccess, removeUninstalledAppData and resetVerdicts end by calling every
 * registered listener, after any transaction has closed. Copying with replicateAccessForPDSummary
 * has to come before clearAccess(false), because clearAccess zeroes received_count and the copy
 * takes only rows where it is above 0.
 */
package com.quavitec.privacy.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * The blocker's database, one instance per application.
 * - log: every connection reported while "log" is on.
 * - access: one row per uid, version, protocol, host (daddr) and port while "log_app" is on, with
 *   the last verdict (allowed; block 1 = blocked), the protection level that decided it
 *   (protection_flag 8 advanced, 10 standard, 12 the user's own rule for the host, where a NULL
 *   block means allowed), the day's counters (received_count, block_count, is_blockable) and the
 *   host's country. access_previous_day holds a copy of yesterday's rows.
 * - dns: names resolved to addresses; forward: port forwarding rules.
 * - access_history: the daily totals (summary_for_date, trackers_count, attacks_count).
 * Listeners hear of every change to the access table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper calls onUpgrade when this number grows and onCreate on a fresh file, so the
     * tables below are created once per install.
     */
    private static final String DB_NAME = "blocker.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_LOG = "log";
    private static final String TABLE_ACCESS = "access";
    private static final String TABLE_ACCESS_PD = "access_previous_day";
    private static final String TABLE_DNS = "dns";
    private static final String TABLE_FORWARD = "forward";
    private static final String TABLE_HISTORY = "access_history";

    /**
     * Values stored in protection_flag; resetVerdicts writes 0, which matches none of them, so a
     * reset row counts under no level until its next connection writes the packet's flag again.
     */
    private static final int FLAG_ADVANCED = 8;
    private static final int FLAG_STANDARD = 10;
    private static final int FLAG_CUSTOM = 12;

    /**
     * Every access column except ID, used as both the INSERT list and the SELECT list in
     * replicateAccessForPDSummary, so a column added to createAccessTable is copied only once it
     * is also listed here.
     */
    private static final String ACCESS_COLUMNS = "uid, version, protocol, daddr, dport, time, allowed, block, pkgname," +
            " protection_flag, is_blockable, received_count, block_count, country";

    /**
     * Called on the thread that made the change, after the write; it carries no detail, so a
     * listener has to query again for what changed.
     */
    public interface AccessChangedListener {
        void onChanged();
    }

    /**
     * Shared helper, swapped for a new one when getInstance sees a different application context;
     * guarded by getInstance being static synchronized.
     */
    private static DatabaseHelper dh = null;
    private final Context context;
    /**
     * Guarded by its own monitor; notifyAccessChanged iterates over a copy, so a listener may add
     * or remove listeners from inside onChanged.
     */
    private final List<AccessChangedListener> accessChangedListeners = new ArrayList<>();

    /**
     * Compares the stored context by identity with the application context, so every Activity or
     * Service of one running app gets the same helper and the same open database.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new application (as between Robolectric tests) gets a helper of its own
        if (dh == null || dh.context != context.getApplicationContext())
            dh = new DatabaseHelper(context.getApplicationContext());
        return dh;
    }

    private DatabaseHelper(Context context) {
        // No CursorFactory; the file is opened by the first getReadableDatabase or
        // getWritableDatabase call, which is where onCreate runs.
        super(context, DB_NAME, null, DB_VERSION);
        // Holds the application context that getInstance compares against.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The log has no unique index, so each insertLog adds a row; the time index serves the
        // range delete in cleanupLog.
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (" +
                " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " time INTEGER NOT NULL, version INTEGER, protocol INTEGER, flags TEXT," +
                " saddr TEXT, sport INTEGER, daddr TEXT, dport INTEGER, dname TEXT," +
                " uid INTEGER, data TEXT, allowed INTEGER, connection INTEGER, interactive INTEGER)");
        db.execSQL("CREATE INDEX idx_log_time ON " + TABLE_LOG + "(time)");

        createAccessTable(db, TABLE_ACCESS);
        // With this index there can be at most one row per uid, version, protocol, host and port,
        // which is what lets updateAccess read a single row with moveToFirst.
        db.execSQL("CREATE UNIQUE INDEX idx_access ON " + TABLE_ACCESS + "(uid, version, protocol, daddr, dport)");
        // Serves the lookups by host in getAccessDns and updateDomainCountryInAccess.
        db.execSQL("CREATE INDEX idx_access_daddr ON " + TABLE_ACCESS + "(daddr)");
        // The previous-day copy gets no unique index, so it holds exactly the rows copied in.
        createAccessTable(db, TABLE_ACCESS_PD);

        db.execSQL("CREATE TABLE " + TABLE_DNS + " (" +
                " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " time INTEGER NOT NULL, qname TEXT NOT NULL, aname TEXT," +
                " resource TEXT NOT NULL, ttl INTEGER)");
        // Lets insertDns replace an earlier row of the same name, alias and address, refreshing
        // its time and ttl instead of adding a duplicate.
        db.execSQL("CREATE UNIQUE INDEX idx_dns ON " + TABLE_DNS + "(qname, aname, resource)");
        db.execSQL("CREATE INDEX idx_dns_resource ON " + TABLE_DNS + "(resource)");

        db.execSQL("CREATE TABLE " + TABLE_FORWARD + " (" +
                " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " protocol INTEGER NOT NULL, dport INTEGER NOT NULL, raddr TEXT NOT NULL," +
                " rport INTEGER NOT NULL, ruid INTEGER NOT NULL)");
        // One forwarding rule per protocol and local port.
        db.execSQL("CREATE UNIQUE INDEX idx_forward ON " + TABLE_FORWARD + "(protocol, dport)");

        // Nothing makes summary_for_date unique, so one date can be inserted more than once; the
        // history queries break ties by ID.
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (" +
                " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " summary_for_date INTEGER NOT NULL, trackers_count INTEGER NOT NULL," +
                " attacks_count INTEGER NOT NULL)");
    }

    /**
     * Shared by both access tables so their columns stay identical, which the INSERT ... SELECT
     * copy relies on; the three counters default to 0, while allowed, block, pkgname,
     * protection_flag and country may be NULL.
     */
    private void createAccessTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE " + table + " (" +
                " ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                " uid INTEGER NOT NULL, version INTEGER NOT NULL, protocol INTEGER NOT NULL," +
                " daddr TEXT NOT NULL, dport INTEGER NOT NULL, time INTEGER NOT NULL," +
                " allowed INTEGER, block INTEGER, pkgname TEXT, protection_flag INTEGER," +
                " is_blockable INTEGER NOT NULL DEFAULT 0, received_count INTEGER NOT NULL DEFAULT 0," +
                " block_count INTEGER NOT NULL DEFAULT 0, country TEXT)");
    }

    /**
     * Empty, so a higher version number leaves the existing tables exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Only the two access tables may be named by callers
    private static String accessTable(String table) {
        // Any other name, null included, falls back to the access table, so a caller's string is
        // never put into the SQL text; accessTable("x") gives "access".
        return (TABLE_ACCESS_PD.equals(table) ? TABLE_ACCESS_PD : TABLE_ACCESS);
    }

    // "column = ?" or "column IS NULL", so that a null value can be matched too
    private static String equalsOrNull(String column, String value, List<String> args) {
        // SQL "column = NULL" never matches, hence IS NULL; nothing is added to args then. Callers
        // must build their clauses in placeholder order, e.g. ("pkgname", null) adds no argument
        // while ("pkgname", "a") appends "a".
        if (value == null)
            return column + " IS NULL";
        args.add(value);
        return column + " = ?";
    }

    // Listeners

    public void addAccessChangedListener(AccessChangedListener listener) {
        synchronized (accessChangedListeners) {
            accessChangedListeners.add(listener);
        }
    }

    public void removeAccessChangedListener(AccessChangedListener listener) {
        synchronized (accessChangedListeners) {
            accessChangedListeners.remove(listener);
        }
    }

    /**
     * The copy is taken under the lock and the listeners are called outside it, so a slow listener
     * does not block add or remove on other threads.
     */
    private void notifyAccessChanged() {
        List<AccessChangedListener> listeners;
        synchronized (accessChangedListeners) {
            listeners = new ArrayList<>(accessChangedListeners);
        }
        for (AccessChangedListener listener : listeners)
            listener.onChanged();
    }

    // Log

    public void insertLog(Packet packet, String dname, int connection, boolean interactive) {
        ContentValues cv = new ContentValues();
        cv.put("time", packet.time);
        cv.put("version", packet.version);
        cv.put("protocol", packet.protocol);
        cv.put("flags", packet.flags);
        cv.put("saddr", packet.saddr);
        cv.put("sport", packet.sport);
        cv.put("daddr", packet.daddr);
        cv.put("dport", packet.dport);
        cv.put("dname", dname);
        cv.put("uid", packet.uid);
        cv.put("data", packet.data);
        // SQLite has no boolean type, so the flags are stored as 1 or 0.
        cv.put("allowed", packet.allowed ? 1 : 0);
        cv.put("connection", connection);
        cv.put("interactive", interactive ? 1 : 0);
        getWritableDatabase().insert(TABLE_LOG, null, cv);
    }

    public void cleanupLog(long time) {
        // The text argument is converted to a number against the INTEGER column; the bound is
        // exclusive, so cleanupLog(1000) drops time 999 and keeps 1000.
        getWritableDatabase().delete(TABLE_LOG, "time < ?", new String[]{Long.toString(time)});
    }

    // DNS

    public void insertDns(ResourceRecord rr) {
        ContentValues cv = new ContentValues();
        cv.put("time", rr.Time);
        cv.put("qname", rr.QName);
        cv.put("aname", rr.AName);
        cv.put("resource", rr.Resource);
        cv.put("ttl", rr.TTL);
        // SQLite treats NULLs as distinct in a unique index, so a record with a null AName never
        // conflicts and is added as a new row.
        getWritableDatabase().insertWithOnConflict(TABLE_DNS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void cleanupDns(long time) {
        getWritableDatabase().delete(TABLE_DNS, "time < ?", new String[]{Long.toString(time)});
    }

    // Name last resolved to the address, or null
    public String getQName(String daddr) {
        // Reverse lookup by address; when several names resolved to the same address, the one with
        // the newest time wins.
        return getFirstString("SELECT qname FROM " + TABLE_DNS + " WHERE resource = ? ORDER BY time DESC LIMIT 1", daddr);
    }

    // Address the name last resolved to, or null
    public String getIPAddressFromQName(String qname) {
        return getFirstString("SELECT resource FROM " + TABLE_DNS + " WHERE qname = ? ORDER BY time DESC LIMIT 1", qname);
    }

    private String getFirstString(String sql, String arg) {
        // Returns before querying because Android refuses a null bind argument.
        if (arg == null)
            return null;
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
            // An empty result gives null, the same as a row whose column is NULL.
            return (cursor.moveToFirst() ? cursor.getString(0) : null);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // Access rows of the host, with the addresses it resolved to
    public Cursor getAccessDns(String dname) {
        // Callers get null instead of a cursor for a null host and must check for it.
        if (dname == null)
            return null;
        // The LEFT JOIN matches DNS names against daddr and keeps access rows with no match,
        // giving a NULL resource; a host with several addresses yields one row per address. The
        // caller closes the cursor.
        return getReadableDatabase().rawQuery(
                "SELECT a.uid AS uid, a.version AS version, a.protocol AS protocol, a.daddr AS daddr," +
                        " d.resource AS resource, a.dport AS dport, a.block AS block" +
                        " FROM " + TABLE_ACCESS + " a LEFT JOIN " + TABLE_DNS + " d ON d.qname = a.daddr" +
                        " WHERE a.daddr = ?", new String[]{dname});
    }

    // Forwarding

    public Cursor getForwarding() {
        // Returns every rule unfiltered; the caller closes the cursor.
        return getReadableDatabase().rawQuery("SELECT protocol, dport, raddr, rport, ruid FROM " + TABLE_FORWARD, null);
    }

    // Access

    /*
     * Records one connection of the app to the host: a new row, or the row's verdict and counters
     * updated. A row holding the user's own rule for the host (protection_flag 12) keeps its
     * verdict; only its time and counters change.
     */
    public void updateAccess(Packet packet, String daddr, String packageName) {
        // Nothing is written and no listener is called for a null host.
        if (daddr == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        // The same five columns as the unique index idx_access, so at most one row matches.
        String where = "uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?";
        String[] whereArgs = new String[]{Integer.toString(packet.uid), Integer.toString(packet.version),
                Integer.toString(packet.protocol), daddr, Integer.toString(packet.dport)};
        // Used twice: as the stored block value and as the amount added to block_count.
        int blocked = (packet.allowed ? 0 : 1);

        // The lookup and the insert or update share one transaction, so another writer cannot add
        // the same key in between and break the unique index.
        db.beginTransaction();
        try {
            boolean exists;
            // custom selects between the two updates: the custom one leaves allowed, block,
            // protection_flag and is_blockable as the user set them, and both add 1 to
            // received_count and this packet's 0 or 1 to block_count. Example: a custom row at 3
            // received and 1 blocked, hit by a blocked packet, becomes 4 and 2 while its own
            // verdict stays.
            boolean custom = false;
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_ACCESS, new String[]{"protection_flag"}, where, whereArgs, null, null, null);
                exists = cursor.moveToFirst();
                // A NULL flag counts as not custom rather than being read as 0.
                if (exists && !cursor.isNull(0))
                    custom = (cursor.getInt(0) == FLAG_CUSTOM);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // A first connection starts the counters at 1 received and 1 or 0 blocked.
            if (!exists) {
                ContentValues cv = new ContentValues();
                cv.put("uid", packet.uid);
                cv.put("version", packet.version);
                cv.put("protocol", packet.protocol);
                cv.put("daddr", daddr);
                cv.put("dport", packet.dport);
                cv.put("time", packet.time);
                cv.put("allowed", packet.allowed ? 1 : 0);
                cv.put("block", blocked);
                cv.put("pkgname", packageName);
                cv.put("protection_flag", packet.protectionFlagValue);
                cv.put("is_blockable", packet.isBlockable);
                cv.put("received_count", 1);
                cv.put("block_count", blocked);
                db.insert(TABLE_ACCESS, null, cv);
            } else if (custom)
                db.execSQL("UPDATE " + TABLE_ACCESS + " SET time = ?, pkgname = ?," +
                                " received_count = received_count + 1, block_count = block_count + ?" +
                                " WHERE " + where,
                        new Object[]{packet.time, packageName, blocked,
                                whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3], whereArgs[4]});
            else
                db.execSQL("UPDATE " + TABLE_ACCESS + " SET time = ?, allowed = ?, block = ?, pkgname = ?," +
                                " protection_flag = ?, is_blockable = ?," +
                                " received_count = received_count + 1, block_count = block_count + ?" +
                                " WHERE " + where,
                        new Object[]{packet.time, packet.allowed ? 1 : 0, blocked, packageName,
                                packet.protectionFlagValue, packet.isBlockable, blocked,
                                whereArgs[0], whereArgs[1], whereArgs[2], whereArgs[3], whereArgs[4]});
            // Without this mark endTransaction rolls the write back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listeners are called after the commit, so a listener that queries sees the new row.
        notifyAccessChanged();
    }

    // The user's own verdict for the host: allowed 1 allows it, 0 blocks it
    public void updateAccessReq(String uid, String daddr, int allowed) {
        // Changes every existing row of the app and host, across all versions, protocols and
        // ports, and creates none; any allowed other than 1 blocks.
        ContentValues cv = new ContentValues();
        cv.put("allowed", allowed);
        if (allowed == 1)
            cv.putNull("block");
        else
            cv.put("block", 1);
        cv.put("protection_flag", FLAG_CUSTOM);
        getWritableDatabase().update(TABLE_ACCESS, cv, "uid = ? AND daddr = ?", new String[]{uid, daddr});
        notifyAccessChanged();
    }

    public void resetCustomChangeIfPresent(int uid) {
        // Returns the app's user rules to allowed with flag 0; listeners are called even when no
        // row matched.
        resetVerdicts("uid = ? AND protection_flag = ?", new String[]{Integer.toString(uid), Integer.toString(FLAG_CUSTOM)});
    }

    public void resetCustomUrlChangeIfPresent(int uid, String daddr) {
        resetVerdicts("uid = ? AND daddr = ? AND protection_flag = ?",
                new String[]{Integer.toString(uid), daddr, Integer.toString(FLAG_CUSTOM)});
    }

    /**
     * Counts rows, not hosts: one host seen on two ports counts twice.
     */
    public long getAccessCustomRecordsForUID(String uid) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ACCESS,
                "uid = ? AND protection_flag = ?", new String[]{uid, Integer.toString(FLAG_CUSTOM)});
    }

    // The user's own rules, one row per app and host, newest first; unless all, only those of the time range
    public Cursor getAccessCustomRecordsByDescTime(boolean all, long from, long to) {
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(FLAG_CUSTOM));
        String where = "protection_flag = ?";
        if (!all) {
            where += " AND time >= ? AND time <= ?";
            args.add(Long.toString(from));
            args.add(Long.toString(to));
        }
        // MIN(allowed) makes a host read as blocked if any of its rows is blocked, e.g. allowed 1
        // and 0 give 0; ORDER BY time sorts by the MAX(time) alias. The range is inclusive at both
        // ends.
        return getReadableDatabase().rawQuery(
                "SELECT uid, pkgname, daddr, MIN(allowed) AS allowed, MAX(time) AS time FROM " + TABLE_ACCESS +
                        " WHERE " + where + " GROUP BY uid, pkgname, daddr ORDER BY time DESC", args.toArray(new String[0]));
    }

    // Whether the level with the flag already blocked the host for the app
    public boolean isRecordPresentForUidAndFlagValue(int uid, String packageName, String daddr, int flag) {
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(uid));
        // Java evaluates the concatenation left to right, so args receive uid, pkgname and daddr
        // in placeholder order before the flag is appended last.
        String where = "uid = ? AND " + equalsOrNull("pkgname", packageName, args) +
                " AND " + equalsOrNull("daddr", daddr, args) + " AND protection_flag = ?";
        args.add(Integer.toString(flag));
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ACCESS, where, args.toArray(new String[0])) > 0;
    }

    public Cursor getRecordsForUidUrlAndFlagValue(int uid, String packageName, String daddr, int flag) {
        List<String> args = new ArrayList<>();
        args.add(Integer.toString(uid));
        String where = "uid = ? AND " + equalsOrNull("pkgname", packageName, args) +
                " AND " + equalsOrNull("daddr", daddr, args) + " AND protection_flag = ?";
        args.add(Integer.toString(flag));
        // Same filter as isRecordPresentForUidAndFlagValue, returning the flag and verdict of each
        // matching row, newest first.
        return getReadableDatabase().rawQuery("SELECT protection_flag, block FROM " + TABLE_ACCESS +
                " WHERE " + where + " ORDER BY time DESC", args.toArray(new String[0]));
    }

    public void removeUninstalledAppData(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        // Both the current and the previous-day rows of the package go; the daily history totals
        // are kept.
        db.delete(TABLE_ACCESS, "pkgname = ?", new String[]{packageName});
        db.delete(TABLE_ACCESS_PD, "pkgname = ?", new String[]{packageName});
        notifyAccessChanged();
    }

    /*
     * Starts a new day of access records: all rows go, except (unless all) the user's own rules
     * for hosts, whose counters restart.
     */
    public void clearAccess(boolean all) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (all)
                db.delete(TABLE_ACCESS, null, null);
            else {
                // "protection_flag != ?" alone would keep rows with a NULL flag, since NULL != 12
                // is not true, hence the IS NULL test.
                db.delete(TABLE_ACCESS, "protection_flag IS NULL OR protection_flag != ?",
                        new String[]{Integer.toString(FLAG_CUSTOM)});
                ContentValues cv = new ContentValues();
                cv.put("received_count", 0);
                cv.put("block_count", 0);
                cv.put("is_blockable", 0);
                // With no where clause this touches every row left, which after the delete are the
                // custom ones; e.g. a row at 5 received and 2 blocked becomes 0 and 0, so the
                // today queries hide it while its verdict and time stay.
                db.update(TABLE_ACCESS, cv, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The listener call comes after the transaction ends, whether the change committed or not.
        notifyAccessChanged();
    }

    // Rows of today's activity, oldest first
    public Cursor getAccessCompleteRecords() {
        // The received_count filter leaves out custom rows carried over by clearAccess until they
        // see traffic again.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ACCESS +
                " WHERE received_count > ? ORDER BY time ASC", new String[]{"0"});
    }

    // Rows of today's activity with their counters, newest first
    public Cursor getAccessCompleteRecordsWithReceivedCount() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ACCESS +
                " WHERE received_count > ? ORDER BY time DESC", new String[]{"0"});
    }

    public Cursor getAccessByDescTime() {
        // Same query and order as getAccessCompleteRecordsWithReceivedCount.
        return getAccessCompleteRecordsWithReceivedCount();
    }

    public Cursor getAccessRecordsForUID(int uid) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ACCESS +
                " WHERE uid = ? AND received_count > ? ORDER BY time DESC", new String[]{Integer.toString(uid), "0"});
    }

    // Counters of today: "trackers" (hosts blocked at least once) and "attacks" (blocked attempts)
    public Map<String, Integer> getDashboardCounter() {
        Map<String, Integer> map = new HashMap<>();
        Cursor cursor = null;
        try {
            // IFNULL gives 0 instead of NULL when no row qualifies. trackers counts rows, so a
            // host blocked on two ports counts twice; e.g. block counts 3, 0 and 1 give trackers 2
            // and attacks 4.
            cursor = getReadableDatabase().rawQuery(
                    "SELECT IFNULL(SUM(CASE WHEN block_count > 0 THEN 1 ELSE 0 END), 0) AS trackers," +
                            " IFNULL(SUM(block_count), 0) AS attacks FROM " + TABLE_ACCESS +
                            " WHERE received_count > ?", new String[]{"0"});
            // An aggregate without GROUP BY returns one row, so both keys are filled even for an
            // empty table.
            if (cursor.moveToFirst()) {
                map.put("trackers", cursor.getInt(cursor.getColumnIndex("trackers")));
                map.put("attacks", cursor.getInt(cursor.getColumnIndex("attacks")));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return map;
    }

    // The five apps with the most blocked attempts today
    public Cursor getTop5AppsForDashboard() {
        // The bound arguments are text; SQLite ranks any number below any text when neither side
        // has affinity, so without CAST the HAVING would compare SUM against '0' and match
        // nothing. Apps with no blocked attempt drop out.
        return getReadableDatabase().rawQuery(
                "SELECT uid, pkgname, SUM(block_count) AS Total_Block_Count," +
                        " SUM(CASE WHEN block_count > 0 THEN 1 ELSE 0 END) AS Total_Trackers_Count" +
                        " FROM " + TABLE_ACCESS + " WHERE received_count > ?" +
                        " GROUP BY uid, pkgname HAVING Total_Block_Count > CAST(? AS INTEGER)" +
                        " ORDER BY Total_Block_Count DESC LIMIT 5", new String[]{"0", "0"});
    }

    // Rows for the graph: the newest rows (at most limit), grouped by app

    public Cursor getAccessOrderedRecords(int limit) {
        // No extra filter, so the newest rows of all apps are taken.
        return getAccessOrdered("", new ArrayList<String>(), limit);
    }

    public Cursor getAccessOrderedRecordsForPackage(int limit, String packageName) {
        List<String> args = new ArrayList<>();
        args.add(packageName);
        return getAccessOrdered(" AND pkgname = ?", args, limit);
    }

    public Cursor getAccessOrderedRecordsForRecent5Apps(int limit) {
        // The five packages whose latest active row is newest; their rows still pass the outer
        // limit.
        return getAccessOrdered(" AND pkgname IN (SELECT pkgname FROM " + TABLE_ACCESS +
                " WHERE received_count > 0 GROUP BY pkgname ORDER BY MAX(time) DESC LIMIT 5)", new ArrayList<String>(), limit);
    }

    public Cursor getAccessOrderedRecordsForTop5Apps(int limit) {
        // The five packages with the most blocked attempts, ties broken by the most connections.
        return getAccessOrdered(" AND pkgname IN (SELECT pkgname FROM " + TABLE_ACCESS +
                " WHERE received_count > 0 GROUP BY pkgname ORDER BY SUM(block_count) DESC, SUM(received_count) DESC LIMIT 5)",
                new ArrayList<String>(), limit);
    }

    // Rows of the last hours (all rows when hours is not positive)
    public Cursor getAccessOrderedRecordsForTimeInterval(int limit, int hours) {
        List<String> args = new ArrayList<>();
        String where = "";
        if (hours > 0) {
            where = " AND time >= ?";
            // 3600L makes the product long before it can overflow int; e.g. hours 24 gives a
            // cutoff 86,400,000 ms before now.
            args.add(Long.toString(System.currentTimeMillis() - hours * 3600L * 1000L));
        }
        return getAccessOrdered(where, args, limit);
    }

    private Cursor getAccessOrdered(String where, List<String> args, int limit) {
        // Adds to the caller's list: "0" goes first for the received_count placeholder and the
        // limit last for LIMIT, so each caller passes a fresh list holding its own arguments in
        // between.
        args.add(0, "0");
        args.add(Integer.toString(limit));
        // The inner query keeps the newest limit rows; the outer one regroups them by package,
        // newest first within each, so with limit 3 only three rows come back in total.
        return getReadableDatabase().rawQuery(
                "SELECT * FROM (SELECT * FROM " + TABLE_ACCESS + " WHERE received_count > ?" + where +
                        " ORDER BY time DESC LIMIT CAST(? AS INTEGER)) ORDER BY pkgname, time DESC",
                args.toArray(new String[0]));
    }

    public Cursor getApplicationListFromAccessRecords(String table) {
        // Rows with no package name are left out; each name appears once, sorted.
        return getReadableDatabase().rawQuery("SELECT DISTINCT pkgname FROM " + accessTable(table) +
                " WHERE pkgname IS NOT NULL AND received_count > ? ORDER BY pkgname", new String[]{"0"});
    }

    // Protection levels: verdicts a level no longer makes are cleared, so the next connection decides again

    public void setNoProtectionGlobal(boolean includeCustom) {
        // Clears the verdicts of the standard and advanced levels, and of the user's rules when
        // includeCustom is set.
        resetLevels(flags(includeCustom, FLAG_ADVANCED, FLAG_STANDARD));
    }

    public void setStandardProtectionGlobal(boolean includeCustom) {
        // Clears only the advanced level's verdicts; the standard level's stay.
        resetLevels(flags(includeCustom, FLAG_ADVANCED));
    }

    // With includeStandard the hosts blocked by the standard level stay blocked
    public void setAdvancedProtectionGlobal(boolean includeStandard, boolean includeCustom) {
        // With includeStandard and without includeCustom the list is empty and nothing changes,
        // not even a listener call.
        if (includeStandard)
            resetLevels(flags(includeCustom));
        else
            resetLevels(flags(includeCustom, FLAG_STANDARD));
    }

    /**
     * The user's own rules for the app stay untouched.
     */
    public void setNoProtection(int uid) {
        resetVerdicts("uid = ? AND protection_flag IN (?, ?)",
                new String[]{Integer.toString(uid), Integer.toString(FLAG_ADVANCED), Integer.toString(FLAG_STANDARD)});
    }

    public void setStandardProtection(int uid) {
        resetVerdicts("uid = ? AND protection_flag = ?",
                new String[]{Integer.toString(uid), Integer.toString(FLAG_ADVANCED)});
    }

    public void setAdvancedProtection(int uid, boolean includeStandard) {
        // With includeStandard nothing is cleared and no listener is called.
        if (!includeStandard)
            resetVerdicts("uid = ? AND protection_flag = ?",
                    new String[]{Integer.toString(uid), Integer.toString(FLAG_STANDARD)});
    }

    /**
     * Levels first, then the custom flag, as text bind arguments; e.g. (true, 8) gives {"8",
     * "12"}.
     */
    private static String[] flags(boolean includeCustom, int... levels) {
        List<String> args = new ArrayList<>();
        for (int level : levels)
            args.add(Integer.toString(level));
        if (includeCustom)
            args.add(Integer.toString(FLAG_CUSTOM));
        return args.toArray(new String[0]);
    }

    private void resetLevels(String[] flags) {
        // An empty list would give "IN (?)" with no argument to bind, so it returns without
        // writing or calling listeners.
        if (flags.length == 0)
            return;
        // e.g. three flags build "protection_flag IN (?, ?, ?)".
        StringBuilder where = new StringBuilder("protection_flag IN (?");
        for (int i = 1; i < flags.length; i++)
            where.append(", ?");
        where.append(")");
        resetVerdicts(where.toString(), flags);
    }

    /**
     * Sets allowed 1, block 0 and flag 0 but leaves time and counters, so the next updateAccess,
     * no longer seeing flag 12, writes the packet's own verdict again. Listeners are called even
     * when no row matched.
     */
    private void resetVerdicts(String where, String[] whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put("allowed", 1);
        cv.put("block", 0);
        cv.put("protection_flag", 0);
        getWritableDatabase().update(TABLE_ACCESS, cv, where, whereArgs);
        notifyAccessChanged();
    }

    // Previous day

    public void replicateAccessForPDSummary() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Delete and insert share one transaction, so the copy is either replaced whole or
            // left as it was.
            db.delete(TABLE_ACCESS_PD, null, null);
            // Only rows with traffic are copied, and they get new IDs in the copy; no listener is
            // called.
            db.execSQL("INSERT INTO " + TABLE_ACCESS_PD + " (" + ACCESS_COLUMNS + ") SELECT " + ACCESS_COLUMNS +
                    " FROM " + TABLE_ACCESS + " WHERE received_count > ?", new Object[]{0});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getAccessPDCompleteRecords() {
        // Same filter and order as today's records, over the copy.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_ACCESS_PD +
                " WHERE received_count > ? ORDER BY time DESC", new String[]{"0"});
    }

    // Whether yesterday's records are there
    public boolean isPreviousDayTableExists() {
        // Counts rows: the table exists from onCreate onward, so this is false only while it is
        // empty.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_ACCESS_PD) > 0;
    }

    public void removePreviousDayTableData() {
        // Leaves the current access table untouched.
        getWritableDatabase().delete(TABLE_ACCESS_PD, null, null);
    }

    // Geolocation

    // Hosts without a country yet; unless all, only those with the block flag
    public Set<String> getAccessByBlockFlagAndEmptyCountry(String table, boolean all, int blockFlag) {
        // LinkedHashSet drops duplicate hosts while keeping the query order.
        Set<String> hosts = new LinkedHashSet<>();
        List<String> args = new ArrayList<>();
        String where = "(country IS NULL OR country = '')";
        if (!all) {
            where += " AND IFNULL(block, 0) = CAST(? AS INTEGER)";
            args.add(Integer.toString(blockFlag));
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT DISTINCT daddr FROM " + accessTable(table) +
                    " WHERE " + where, args.toArray(new String[0]));
            while (cursor.moveToNext())
                hosts.add(cursor.getString(0));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hosts;
    }

    public void updateDomainCountryInAccess(String table, String daddr, String country) {
        ContentValues cv = new ContentValues();
        cv.put("country", country);
        // Sets the country on every row of the host in that table, for all apps and ports.
        getWritableDatabase().update(accessTable(table), cv, "daddr = ?", new String[]{daddr});
    }

    // Rows with a country, of one app (or all when packageName is empty); unless all, only those with the block flag
    public Cursor getAccessGeoByBlockFlag(String table, String packageName, boolean all, int blockFlag) {
        List<String> args = new ArrayList<>();
        // Rows come grouped by country, newest first within each.
        return getReadableDatabase().rawQuery(
                "SELECT country, IFNULL(block, 0) AS block_flag, pkgname, daddr, time, uid FROM " + accessTable(table) +
                        " WHERE " + geoWhere(packageName, all, blockFlag, args) + " ORDER BY country, time DESC",
                args.toArray(new String[0]));
    }

    public long getAccessGeoByBlockFlagCount(String table, String packageName, boolean all, int blockFlag) {
        List<String> args = new ArrayList<>();
        // Built from the same geoWhere as getAccessGeoByBlockFlag, so the count matches that
        // cursor's rows when nothing changes between the calls.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), accessTable(table),
                geoWhere(packageName, all, blockFlag, args), args.toArray(new String[0]));
    }

    private static String geoWhere(String packageName, boolean all, int blockFlag, List<String> args) {
        String where = "country IS NOT NULL AND country != ''";
        // A null or empty package name applies no package filter.
        if (packageName != null && packageName.length() > 0) {
            where += " AND pkgname = ?";
            args.add(packageName);
        }
        if (!all) {
            where += " AND IFNULL(block, 0) = CAST(? AS INTEGER)";
            args.add(Integer.toString(blockFlag));
        }
        return where;
    }

    // Daily history

    public void updateAccessTableHistory(int trackers, int attacks, long summaryForDate) {
        ContentValues cv = new ContentValues();
        cv.put("summary_for_date", summaryForDate);
        cv.put("trackers_count", trackers);
        cv.put("attacks_count", attacks);
        // Adds a row on every call, so calling twice for one date stores two rows.
        getWritableDatabase().insert(TABLE_HISTORY, null, cv);
    }

    // Keeps the newest days only
    public void clearAccessTableHistory(int keep) {
        // Keeps the newest keep rows, later IDs first on equal dates; keep 30 with 32 rows removes
        // the two oldest, keep 0 removes all and a negative keep, which SQLite reads as no limit,
        // removes none.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_HISTORY + " WHERE ID NOT IN (SELECT ID FROM " + TABLE_HISTORY +
                " ORDER BY summary_for_date DESC, ID DESC LIMIT ?)", new Object[]{keep});
    }

    // Days oldest first
    public Cursor getCompleteAccessTableHistory() {
        // ID puts rows of one date in insertion order.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY summary_for_date ASC, ID ASC", null);
    }

    public long getCompleteAccessTableHistoryCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_HISTORY);
    }
}
