package com.quavitec.privacy.services;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.quavitec.privacy.AppHost;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.MainActivity;
import com.quavitec.privacy.activities.RequestVpnPermissionOnBoardingActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.shadows.ShadowOwnerUidConnectivityManager;
import com.quavitec.privacy.shadows.ShadowVpnServiceBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Test side of the VPN tunnel: hands the services the app started to BlockerService as the system
 * would, writes IPv4 packets into the tunnel (the FIFO of ShadowVpnServiceBuilder) and reads what
 * the service stored.
 */
final class Tunnel {
    static final String VPN4 = "10.1.10.1";

    private ServiceController<BlockerService> controller;
    private int startId;
    private int sport = 40000;
    BlockerService service;

    static void installApp(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Rule.clearCache(RuntimeEnvironment.getApplication()); // as a package-added broadcast does
    }

    /**
     * The user turns protection on from the onboarding: the splash seeds the tunnel settings, the
     * user consents to the VPN and taps Proceed; then the tunnel runs.
     */
    BlockerService turnOn() {
        ShadowVpnService.setPrepareResult(null);
        AppHost.open(MainActivity.class);
        AppHost.open(RequestVpnPermissionOnBoardingActivity.class).findViewById(R.id.button_proceed).performClick();
        runStartedServices();
        awaitRunning();
        return service;
    }

    /** Starts (or commands) BlockerService with each intent the app sent it. */
    BlockerService runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!BlockerService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (controller == null) {
                controller = Robolectric.buildService(BlockerService.class, intent).create();
                service = controller.get();
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return service;
    }

    /** Waits until the tunnel is established, the native engine reads it and the rules are in place. */
    void awaitRunning() {
        await("tunnel running", () -> {
            Thread engine = (service == null ? null : service.tunnelThread);
            return engine != null && engine.isAlive() && service.vpn != null && !service.mapUidAllowed.isEmpty();
        });
    }

    /**
     * Stops and destroys the service, so that no native thread outlives the test, and ends the
     * screens the test opened.
     */
    void close() {
        if (controller != null) {
            Thread engine = service.tunnelThread;
            controller.destroy();
            if (engine != null)
                await("native engine stopped", () -> !engine.isAlive());
        }
        AppHost.closeAll();
    }

    /** A DNS server's answer, name resolved to address, seen on the tunnel. */
    void dnsAnswer(String name, String address) throws IOException {
        ByteBuffer dns = ByteBuffer.allocate(512);
        dns.putShort((short) 0x1234).putShort((short) 0x8180).putShort((short) 1).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0);
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes("US-ASCII"));
        }
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        dns.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(300).putShort((short) 4)
                .put(InetAddress.getByName(address).getAddress());
        byte[] payload = new byte[dns.position()];
        dns.flip();
        dns.get(payload);

        ByteBuffer udp = ByteBuffer.allocate(8 + payload.length);
        udp.putShort((short) 53).putShort((short) 35000).putShort((short) (8 + payload.length)).putShort((short) 0)
                .put(payload);
        write(ipv4(17, "8.8.8.8", VPN4, udp.array()));
        await("DNS answer stored", () -> name.equals(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getQName(address)));
    }

    /** A new TCP connection (SYN) of the app with the uid to the address, port 443. */
    void connect(int uid, String address) throws IOException {
        ByteBuffer tcp = ByteBuffer.allocate(20);
        tcp.putShort((short) sport++).putShort((short) 443).putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02)
                .putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        open(uid, ipv4(6, VPN4, address, tcp.array()));
    }

    /** A new UDP flow of the app with the uid to the address, port 443. */
    void send(int uid, String address) throws IOException {
        ByteBuffer udp = ByteBuffer.allocate(8);
        udp.putShort((short) sport++).putShort((short) 443).putShort((short) 8).putShort((short) 0);
        open(uid, ipv4(17, VPN4, address, udp.array()));
    }

    private static void open(int uid, byte[] packet) throws IOException {
        ShadowOwnerUidConnectivityManager.setOwnerUid(uid);
        int before = ShadowOwnerUidConnectivityManager.lookups();
        write(packet);
        await("connection read from the tunnel", () -> ShadowOwnerUidConnectivityManager.lookups() > before);
    }

    /** Waits for the row the log thread keeps for the app and host: block, protection_flag, is_blockable. */
    int[] access(int uid, String host) {
        int[][] row = new int[1][];
        await("access row of " + uid + " " + host, () -> (row[0] = query(
                "SELECT block, protection_flag, is_blockable FROM access WHERE uid = ? AND daddr = ?", uid, host)) != null);
        return row[0];
    }

    /** Waits for the log rows of the app's connections to the host (name, else address): allowed of each, oldest first. */
    int[] log(int uid, String host, int count) {
        int[][] rows = new int[1][];
        await(count + " log rows of " + uid + " " + host, () -> {
            try (Cursor cursor = db().rawQuery("SELECT allowed FROM log WHERE uid = ? AND IFNULL(dname, daddr) = ? ORDER BY ID",
                    new String[]{Integer.toString(uid), host})) {
                if (cursor.getCount() < count)
                    return false;
                rows[0] = new int[cursor.getCount()];
                while (cursor.moveToNext())
                    rows[0][cursor.getPosition()] = cursor.getInt(0);
                return true;
            }
        });
        return rows[0];
    }

    /** Waits until the service's in-memory verdicts know the host. */
    void awaitFilter(String host) {
        await("in-memory verdict for " + host, () -> {
            synchronized (service.mapUidIPFilters) {
                for (java.util.Map<String, Boolean> hosts : service.mapUidIPFilters.values())
                    if (hosts.containsKey(host))
                        return true;
                return false;
            }
        });
    }

    int[] query(String sql, int uid, String host) {
        try (Cursor cursor = db().rawQuery(sql, new String[]{Integer.toString(uid), host})) {
            if (!cursor.moveToFirst())
                return null;
            int[] row = new int[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = cursor.getInt(i);
            return row;
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    private static android.database.sqlite.SQLiteDatabase db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static byte[] ipv4(int protocol, String saddr, String daddr, byte[] l4) throws IOException {
        ByteBuffer ip = ByteBuffer.allocate(20 + l4.length);
        ip.put((byte) 0x45).put((byte) 0).putShort((short) (20 + l4.length)).putShort((short) 0)
                .putShort((short) 0x4000).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(InetAddress.getByName(saddr).getAddress()).put(InetAddress.getByName(daddr).getAddress()).put(l4);
        return ip.array();
    }

    private static void write(byte[] packet) throws IOException {
        try (FileOutputStream out = new FileOutputStream(ShadowVpnServiceBuilder.tunnel())) {
            out.write(packet);
        }
    }
}
