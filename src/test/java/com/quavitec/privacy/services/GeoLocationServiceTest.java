/*
 * Checks that GeoLocationService fills in countries for logged hosts from its bundled database.
 * Four blocked accesses go into the shared DatabaseHelper singleton, then the service handles an
 * intent naming the "access" table. The test reads the countries back and checks that three hosts
 * are mapped and one unknown address stays pending. It also checks that a last-updated time is
 * saved in the secure preferences and that the running flag is cleared again.
 */
package com.quavitec.privacy.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationServiceTest {

    /**
     * Robolectric's application, shared by the database singleton and the service built below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Hosts are address literals of the documentation ranges (RFC 5737), so nothing is looked up outside
    @Test
    public void countriesOfLoggedHostsComeFromTheBundledDatabase() {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        String[] hosts = {"192.0.2.10", "198.51.100.7", "203.0.113.5", "10.1.2.3"};
        for (String host : hosts) {
            Packet packet = new Packet();
            packet.time = System.currentTimeMillis();
            packet.version = 4;
            packet.protocol = 6;
            packet.dport = 443;
            packet.uid = 10123;
            // With allowed false each row counts as blocked, which is what the block-flag queries
            // below select when passed true.
            packet.allowed = false;
            db.updateAccess(packet, host, "com.example.tracked");
        }

        Intent intent = new Intent(app, GeoLocationService.class).putExtra("table", "access");
        // The service is created first so it has a context, then onHandleIntent is called
        // directly, so all the lookup work has finished on the test thread before the assertions
        // run.
        Robolectric.buildService(GeoLocationService.class, intent).create().get().onHandleIntent(intent);

        Map<String, String> countries = new HashMap<>();
        try (Cursor cursor = db.getAccessGeoByBlockFlag("access", "", true, 0)) {
            while (cursor.moveToNext()) {
                // Keyed by destination address, so each host appears at most once in the map.
                countries.put(cursor.getString(cursor.getColumnIndex("daddr")), cursor.getString(cursor.getColumnIndex("country")));
            }
        }
        assertEquals("Germany", countries.get("192.0.2.10"));
        assertEquals("Japan", countries.get("198.51.100.7"));
        assertEquals("Brazil", countries.get("203.0.113.5"));
        // an address the database doesn't know keeps waiting for a country
        assertFalse(countries.containsKey("10.1.2.3"));
        // Exactly one blocked row still has no country: the one for 10.1.2.3.
        assertEquals(1, db.getAccessByBlockFlagAndEmptyCountry("access", true, 0).size());
        assertNotNull(UltimatePrivacyApplication.getInstance().getSecurePreferences().getString("geolocation_last_updated_time", null));
        // The flag must be back to false once the run ends, or a later run could be taken as
        // already in progress.
        assertFalse(GeoLocationService.isServiceRunning);
    }
}
