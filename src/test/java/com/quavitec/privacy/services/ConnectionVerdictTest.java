/*
 * Robolectric tests that judge single connections through the Tunnel helper. Each test installs
 * apps under fixed uids and seeds protection preferences before turnOn, because the service reads
 * them when it starts. Each then feeds DNS answers and connections and reads the resulting rows.
 * access returns the row's block, protection_flag and is_blockable values; log returns the allowed
 * value of the requested number of rows for an app and host. In the worked cases, a standard-level
 * tracker is recorded with protection_flag 10 and an advanced-level tracker with 8.
 */
package com.quavitec.privacy.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Connections read from the tunnel: the verdict BlockerService gives each (the log row's allowed)
 * and what it records for the app and host (access row: block, protection_flag, is_blockable).
 * Hosts are those of res/raw/tracker_list.json: ad.doubleclick.net is a standard-level tracker,
 * graph.facebook.com an advanced-level one.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionVerdictTest {
    /**
     * A uid, not a package; installApp links it to com.example.news in setUp.
     */
    private static final int NEWS = 10123;
    private static final String AD = "ad.doubleclick.net";
    private static final String AD_IP = "203.0.113.7";
    private static final String GRAPH = "graph.facebook.com";
    private static final String GRAPH_IP = "203.0.113.8";

    /**
     * A new Tunnel per test, closed in tearDown.
     */
    private final Tunnel tunnel = new Tunnel();
    private SecuredSharedPreferences prefs;

    @Before
    public void setUp() {
        Tunnel.installApp("com.example.news", NEWS);
        prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
    }

    @After
    public void tearDown() {
        tunnel.close();
    }

    @Test
    public void trackerIsRecordedBlockedAndLaterConnectionsAreRefused() throws Exception {
        tunnel.turnOn();
        tunnel.dnsAnswer(AD, AD_IP);

        tunnel.connect(NEWS, AD_IP);
        // The first connection is recorded as blocked with flag 10 and not blockable; the filter
        // then takes in the host before the second connection.
        assertArrayEquals(new int[]{1, 10, 0}, tunnel.access(NEWS, AD));
        tunnel.awaitFilter(AD);
        tunnel.connect(NEWS, AD_IP);

        // The two log rows read {1, 0}: the first connection passed, and the second, made after
        // the filter took in the host, was refused.
        assertArrayEquals(new int[]{1, 0}, tunnel.log(NEWS, AD, 2));
    }

    @Test
    public void standardLevelBlocksOnlyStandardTrackers() throws Exception {
        tunnel.turnOn();
        tunnel.dnsAnswer(AD, AD_IP);
        tunnel.dnsAnswer(GRAPH, GRAPH_IP);

        tunnel.connect(NEWS, AD_IP);
        tunnel.connect(NEWS, GRAPH_IP);

        assertArrayEquals(new int[]{1, 10, 0}, tunnel.access(NEWS, AD));
        // At the default level, the advanced-level tracker gets an all-zero row: not blocked, no
        // flag, not blockable.
        assertArrayEquals(new int[]{0, 0, 0}, tunnel.access(NEWS, GRAPH));
    }

    @Test
    public void advancedLevelBlocksAnalyticsButNotTheAppsOwnDomain() throws Exception {
        int facebook = 10200;
        Tunnel.installApp("com.facebook.katana", facebook);
        // Set before turnOn, so the service starts with the advanced level.
        prefs.edit().putString("PROTECTION_LEVEL", "ADVANCED").apply();
        tunnel.turnOn();
        tunnel.dnsAnswer(GRAPH, GRAPH_IP);

        tunnel.connect(NEWS, GRAPH_IP);
        tunnel.connect(facebook, GRAPH_IP);

        assertArrayEquals(new int[]{1, 8, 0}, tunnel.access(NEWS, GRAPH));
        // The same host is left all zero for the app whose own domain it is, while the news app
        // gets {1, 8, 0}.
        assertArrayEquals(new int[]{0, 0, 0}, tunnel.access(facebook, GRAPH));
    }

    @Test
    public void appLevelNoAllowsTrackersAndMarksThemBlockable() throws Exception {
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + NEWS, "NO").apply();
        tunnel.turnOn();
        tunnel.dnsAnswer(AD, AD_IP);

        tunnel.connect(NEWS, AD_IP);

        // With the app's level set to NO, the tracker is not blocked and is marked blockable with
        // is_blockable 1.
        assertArrayEquals(new int[]{0, 0, 1}, tunnel.access(NEWS, AD));
    }

    @Test
    public void recordedVerdictsApplyOnlyToTheirOwnApp() throws Exception {
        int game = 10127; // packed with the news app's uid into one key by int shifts
        Tunnel.installApp("com.example.game", game);
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + game, "NO").apply();
        tunnel.turnOn();
        tunnel.dnsAnswer(AD, AD_IP);
        tunnel.connect(NEWS, AD_IP);
        tunnel.access(NEWS, AD);
        tunnel.awaitFilter(AD);

        tunnel.connect(game, AD_IP);

        // The news app's block verdict on this host must not carry over: the game's single log row
        // is allowed.
        assertArrayEquals(new int[]{1}, tunnel.log(game, AD, 1));
    }

    @Test
    public void appBlockedFromTheInternetIsRefused() throws Exception {
        // The key is built from the uid, so only this app is cut off.
        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + NEWS, true).apply();
        tunnel.turnOn();

        tunnel.connect(NEWS, "198.51.100.1");

        assertArrayEquals(new int[]{0}, tunnel.log(NEWS, "198.51.100.1", 1));
        // The refusal is recorded as blocked with no tracker flag and not blockable, since the
        // host is on no list.
        assertArrayEquals(new int[]{1, 0, 0}, tunnel.access(NEWS, "198.51.100.1"));
    }

    @Test
    public void blockAllInternetRefusesAndRecordsEveryApp() throws Exception {
        // A single switch for every app, with no uid in the key.
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
        tunnel.turnOn();

        tunnel.connect(NEWS, "198.51.100.1");

        assertArrayEquals(new int[]{0}, tunnel.log(NEWS, "198.51.100.1", 1));
        assertArrayEquals(new int[]{1, 0, 0}, tunnel.access(NEWS, "198.51.100.1"));
    }

    @Test
    public void udpOfAnAppWhoseNetworksAreBlockedIsRefused() throws Exception {
        // blocked on every network, also while the screen is on
        Context app = RuntimeEnvironment.getApplication();
        // Per-network preference files named by network, with "screen_" files for the screen-on
        // state, each keyed by package name; true blocks the network and false withholds the
        // screen-on exception.
        for (String network : new String[]{"wifi", "other"}) {
            app.getSharedPreferences(network, Context.MODE_PRIVATE).edit().putBoolean("com.example.news", true).apply();
            app.getSharedPreferences("screen_" + network, Context.MODE_PRIVATE).edit().putBoolean("com.example.news", false).apply();
        }
        tunnel.turnOn();

        // send makes a UDP packet, unlike connect, so the block applies to UDP as well.
        tunnel.send(NEWS, "198.51.100.1");

        assertArrayEquals(new int[]{0}, tunnel.log(NEWS, "198.51.100.1", 1));
    }

    @Test
    public void hostIsJudgedByTheNameItsDnsAnswerGave() throws Exception {
        tunnel.turnOn();

        tunnel.connect(NEWS, AD_IP);
        // With no DNS answer yet, the row is keyed by the bare IP and gets no tracker verdict.
        assertArrayEquals(new int[]{0, 0, 0}, tunnel.access(NEWS, AD_IP));
        tunnel.dnsAnswer(AD, AD_IP);
        tunnel.connect(NEWS, AD_IP);

        // Once the answer names the host, the same IP is judged as ad.doubleclick.net.
        assertArrayEquals(new int[]{1, 10, 0}, tunnel.access(NEWS, AD));
    }

    @Test
    public void alwaysAllowedPackagePassesUnrecorded() throws Exception {
        int store = 10050;
        Tunnel.installApp("com.android.vending", store);
        tunnel.turnOn();
        tunnel.dnsAnswer(AD, AD_IP);

        tunnel.connect(store, AD_IP);
        tunnel.connect(NEWS, AD_IP);
        tunnel.access(NEWS, AD); // the later connection is recorded, so the store's has been judged

        // Both queries return null when no row exists, so the store's connection left nothing in
        // access or in log.
        assertNull(tunnel.query("SELECT block FROM access WHERE uid = ? AND daddr = ?", store, AD));
        assertNull(tunnel.query("SELECT allowed FROM log WHERE uid = ? AND dname = ?", store, AD));
    }
}
