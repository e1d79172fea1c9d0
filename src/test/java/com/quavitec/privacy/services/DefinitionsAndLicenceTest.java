/*
 * Robolectric tests of two background jobs: downloading new tracker definitions, and a licence
 * sync that fails. The definitions test serves the shipped tracker list from a local HttpServer,
 * removes one host from the in-memory list, and turns protection on. It then sends the definitions
 * broadcast and runs the resulting service by hand. It waits for the application to swap in a new
 * library and checks that the running blocker reloads and refuses the restored host. The licence
 * test swaps the default ProxySelector to see when the licence host is asked for, waits for
 * FirewallWorker to finish, and checks that secure preferences are unchanged.
 */
package com.quavitec.privacy.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.privacy.AppHost;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.receivers.RemoteTrackerDefinitionReceiver;
import com.quavitec.privacy.utils.blanket.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsAndLicenceTest {

    private static final String MOPUB = "ads.mopub.com";
    private static final int NEWS = 10123;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadedDefinitionsAreStoredAndSwappedIn() throws Exception {
        // Serving the shipped list means the downloaded library holds every host the shipped one
        // held, including the one dropped below.
        byte[] served = Files.readAllBytes(Paths.get("src/main/res/raw/tracker_list.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracker_list.json", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        Tunnel tunnel = new Tunnel();
        try {
            UltimatePrivacyApplication application = UltimatePrivacyApplication.getInstance();
            TrackerLibrary shipped = application.getTrackerLibrary();
            // protection runs with an older list that lacks one exact host of the served one
            String[] servedLow = shipped.lowProtection;
            // Only the in-memory shipped library loses the host; servedLow keeps the full array to
            // compare with after the download.
            shipped.lowProtection = Arrays.stream(servedLow).filter(host -> !MOPUB.equals(host)).toArray(String[]::new);
            Tunnel.installApp("com.example.news", NEWS);
            BlockerService service = tunnel.turnOn();
            // Captured so the reload check below can require a different, live thread.
            Thread engine = service.tunnelThread;
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracker_list.json";

            // setPackage limits delivery of the implicit action to this app's receiver.
            app.sendBroadcast(new Intent(RemoteTrackerDefinitionReceiver.ACTION).setPackage(app.getPackageName()).putExtra("trackerUrl", url));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RemoteTrackerDefinitionService.class.getName(), started.getComponent().getClassName());
            // The receiver only queues the service, so the test builds it and runs onHandleIntent
            // itself on the test thread.
            Robolectric.buildService(RemoteTrackerDefinitionService.class, started).create().get().onHandleIntent(started);

            File stored = new File(app.getFilesDir(), "tracker_list.json");
            // Compared by reference: the loop ends once the application holds a different library
            // object, within 200 rounds of 25 ms.
            for (int i = 0; i < 200 && application.getTrackerLibrary() == shipped; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertArrayEquals(served, Files.readAllBytes(stored.toPath()));
            TrackerLibrary loaded = application.getTrackerLibrary();
            assertNotSame(shipped, loaded);
            assertEquals("RemoteTrackerDownloadIsSuccessful", loaded.message);
            assertArrayEquals(servedLow, loaded.lowProtection);
            // The stored TrackerDefinitionVersion must match the version read from the new list.
            assertEquals(loaded.subscription.rmSettingVersion,
                    application.getSecurePreferences().getString("TrackerDefinitionVersion", null));

            // the running service reloads with the new list and refuses the new host
            Tunnel.await("reload asked", () -> shadowOf(app).peekNextStartedService() != null);
            tunnel.runStartedServices();
            // The reload must replace the engine thread with a new one that is running.
            Tunnel.await("reloaded", () -> service.tunnelThread != engine && service.tunnelThread != null && service.tunnelThread.isAlive());
            tunnel.dnsAnswer(MOPUB, "203.0.113.9");
            tunnel.connect(NEWS, "203.0.113.9");
            // Only the block column is checked; 1 means the restored host is now refused.
            assertEquals(1, tunnel.access(NEWS, MOPUB)[0]);
        } finally {
            tunnel.close();
            server.stop(0);
        }
    }

    @Test
    public void refusedLicenceSyncLeavesTheStoredStateAsItWas() throws Exception {
        AppHost.start();
        // the request's way out: remembers the thread that asks for the licence server
        final Thread[] asking = new Thread[1];
        ProxySelector system = ProxySelector.getDefault();
        // HttpURLConnection consults the default ProxySelector before it connects, so this sees
        // every request. Returning NO_PROXY leaves each connection direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("accounts.example".equals(uri.getHost())) {
                    asking[0] = Thread.currentThread();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            UltimatePrivacyApplication.getInstance().getSecurePreferences().edit()
                    .putBoolean("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE", true).apply();
            // Explicit component and action, as the householding alarm delivers it; the receiver
            // is expected to consume the update flag.
            app.sendBroadcast(new Intent(app, RMHouseHoldingReceiver.class).setAction("com.quavitec.privacy.HOUSE_HOLDING"));
            shadowOf(Looper.getMainLooper()).idle();
            // Copied after the receiver has run, so this snapshot, without the flag, is the state
            // that must survive the failed sync.
            Map<String, ?> before = new HashMap<>(UltimatePrivacyApplication.getInstance().getSecurePreferences().getAll());
            assertFalse(before.containsKey("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE"));

            // the worker runs and asks the licence server, which can't be reached: its refusal
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(FirewallWorker.class.getName()).get();
            // Up to 400 rounds of 25 ms, about 10 seconds, waiting until the work exists and has
            // finished and a thread asking for the licence host has been recorded whose name does
            // not contain that host.
            for (int i = 0; i < 400 && (work.isEmpty() || !work.get(0).getState().isFinished()
                    || asking[0] == null || asking[0].getName().contains("accounts.example")); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                work = WorkManager.getInstance(app).getWorkInfosByTag(FirewallWorker.class.getName()).get();
            }
            // The worker must end as SUCCEEDED even though the licence server was unreachable.
            assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
            assertTrue(asking[0] != null && !asking[0].getName().contains("accounts.example"));
            // One more idle, so that anything the finished worker posted to the main thread runs
            // before the comparison.
            shadowOf(Looper.getMainLooper()).idle();

            // Every stored preference must equal the snapshot, and no phase or subscription must
            // have been set.
            assertEquals(before, new HashMap<>(UltimatePrivacyApplication.getInstance().getSecurePreferences().getAll()));
            assertNull(UltimatePrivacyApplication.getInstance().getSecurePreferences().getString("devicePhase", null));
            assertFalse(Utils.isDeviceSubscribed());
        } finally {
            // The JVM-wide default is restored in finally, so later tests in the same JVM connect
            // as before.
            ProxySelector.setDefault(system);
        }
    }
}
