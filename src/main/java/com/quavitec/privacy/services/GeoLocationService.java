/*
 * Fills in the country of blocked domains that have none yet in the chosen table, using the
 * country database bundled in the app assets. onHandleIntent picks the table from the intent and
 * then chooses a lookup path by API level. On N and later each domain name is resolved and looked
 * up through the GeoIP2 DatabaseReader. Below N, the IP address stored for each domain is looked
 * up through the lower-level Reader, and the English name is read from the raw record. Both paths
 * end in the same finally block, which records a last-updated time, posts a SUCCESS event and
 * clears the static isServiceRunning flag.
 */
package com.quavitec.privacy.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.fasterxml.jackson.databind.JsonNode;
import com.maxmind.db.NoCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.Country;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

// THIS IS AN INTENTSERVICE, SO IT WILL END AUTOMATICALLY AFTER FINISHING THE LAST REQUEST
public class GeoLocationService extends IntentService {

    /**
     * Static, so it is shared by all instances in the process; onHandleIntent sets it true and the
     * finally block of whichever path ran sets it back to false.
     */
    public static boolean isServiceRunning = false;
    /**
     * Kept between intents handled by the same instance: an intent without a "table" extra reuses
     * the last table set, or "access" if none was ever given.
     */
    public String tableName = "access";

    public GeoLocationService() {
        super("Geo Location Service");
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void fetchDomainCountryDetails(Context applicationContext) {
        Set<String> domains = DatabaseHelper.getInstance(applicationContext).getAccessByBlockFlagAndEmptyCountry(tableName, true, 1);
        try (InputStream database = getAssets().open("GeoLite2-Country.mmdb");
             DatabaseReader reader = new DatabaseReader.Builder(database).build()) {
            for (String domain : domains) {
                try {
                    // For a host name this performs a DNS lookup; a name that does not resolve
                    // throws UnknownHostException, which the catch below swallows so the loop
                    // moves on to the next domain.
                    InetAddress ip = InetAddress.getByName(domain);
                    CountryResponse response = reader.country(ip);

                    Country country = response.getCountry();
                    // isEmpty is true for both a null and an empty name, so a record without a
                    // country leaves the domain's country untouched.
                    if (!TextUtils.isEmpty(country.getName())) {
                        DatabaseHelper.getInstance(applicationContext).updateDomainCountryInAccess(tableName, domain, country.getName());
                    }
                } catch (AddressNotFoundException | UnknownHostException e) {
                    // unresolvable or unknown address, skip it
                }
            }
            reader.close();
        } catch (IOException | GeoIp2Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so listeners always get SUCCESS and the flag
            // is always cleared. The 12-hour pattern with an AM/PM marker turns a run at 14:05
            // into "02:05 PM".
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            String currentTime = formatter.format(new Date());
            prefs.edit().putString("geolocation_last_updated_time", currentTime).apply();
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
            isServiceRunning = false;
        }
    }

    /**
     * Pre-N path: it uses the IP address already stored for each domain instead of resolving
     * names, groups the domains by that address, and reads the country from the raw database
     * record.
     */
    @SuppressWarnings("unchecked")
    private void fetchDomainCountryDetailsM(Context applicationContext) {

        Set<String> domains = DatabaseHelper.getInstance(applicationContext).getAccessByBlockFlagAndEmptyCountry(tableName, true, 1);
        ArrayList<String> IPAddresses = new ArrayList<>();
        Map<String,List<String>> domainsByIP = new HashMap<>();

        for(String domain : domains) {
            // A domain with no stored address (null) is left out and gets no country on this run.
            String IPAddress = DatabaseHelper.getInstance(applicationContext).getIPAddressFromQName(domain);
            if(IPAddress != null) {
                IPAddresses.add(IPAddress);
                if(domainsByIP.get(IPAddress) == null) {
                    List<String> listDomain = new ArrayList<>();
                    listDomain.add(domain);
                    domainsByIP.put(IPAddress, listDomain);
                } else {
                    List<String> listDomain = domainsByIP.get(IPAddress);
                    if(listDomain != null) {
                        listDomain.add(domain);
                        domainsByIP.put(IPAddress, listDomain);
                    }
                }
            }
        }

        AssetManager assetManager = getAssets();

        try (InputStream database = assetManager.open("GeoLite2-Country.mmdb");
             Reader geoIpReader = new Reader(database, NoCache.getInstance())) {

            for(String IPAddress : IPAddresses) {
                try {
                    // The value is an address literal, so getByName only parses it and makes no
                    // DNS query; a malformed string throws UnknownHostException, an IOException,
                    // and is skipped.
                    InetAddress ip = InetAddress.getByName(IPAddress);
                    JsonNode response = geoIpReader.getRecord(ip).getData();

                    // Resolve countryName
                    if (response != null && response.get("country") != null && response.get("country").get("names") != null) {
                        // Only the "en" entry of the names map is used; a record without it leaves
                        // the domains of that address unchanged.
                        JsonNode countryNameNode = response.get("country").get("names").get("en");
                        if (countryNameNode != null) {
                            String countryName = countryNameNode.textValue();

                            // Domains by IP
                            List<String> listDomains = domainsByIP.get(IPAddress);
                            if(listDomains != null) {
                                for(String domainValue : listDomains) {
                                    DatabaseHelper.getInstance(applicationContext).updateDomainCountryInAccess(tableName, domainValue, countryName);
                                }
                            }
                        }
                    }
                } catch (IOException | SecurityException e) {
                    // lookup failed for this address, skip it
                }
            }
            geoIpReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            String currentTime = formatter.format(new Date());
            prefs.edit().putString("geolocation_last_updated_time", currentTime).apply();
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
            isServiceRunning = false;
        }
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            isServiceRunning = true;
            Context applicationContext = getApplicationContext();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Object obj = extras.get("table");
                if (obj != null) {
                    tableName = obj.toString();
                }
            }

            // N and later take the name-resolving path; earlier versions use the stored-address
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fetchDomainCountryDetails(applicationContext);
            } else {
                fetchDomainCountryDetailsM(applicationContext);
            }
        }
    }
}
