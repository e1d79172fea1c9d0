/*
 * Answers one-off questions about the device: the active network's type, generation, metering and
 * roaming, the Wi-Fi name, DNS servers and private DNS, whether any VPN network exists, the SIM
 * and network countries, screen state, and installed packages. The network, telephony and power
 * queries look up their system service from the given Context on every call and keep no state
 * between calls. A missing service or network yields false, null, an empty string or an empty list
 * rather than an exception.
 */
package com.quavitec.privacy.utils.blocker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Network, screen and package queries used by the blocker service and the screens.
 */
public class Util {
    /**
     * Lower-case two-letter country codes, matched by isEU against the network's country code
     * after it is lower-cased.
     */
    private static final List<String> EU_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "cy", "cz", "de", "dk", "ee", "es", "fi", "fr", "gr", "hr", "hu",
            "ie", "it", "lt", "lu", "lv", "mt", "nl", "pl", "pt", "ro", "se", "si", "sk");

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null both when the connectivity service is unavailable and when no network is active,
        // which the callers below treat as not connected.
        return (cm == null ? null : cm.getActiveNetworkInfo());
    }

    public static boolean isConnected(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return (ni != null && ni.isConnected());
    }

    public static boolean isWifiActive(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        // Decides by network type alone, so an active Wi-Fi network that is not yet connected
        // still counts.
        return (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null && cm.isActiveNetworkMetered());
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return (ni != null && ni.isRoaming());
    }

    // Generation of the active mobile network ("2G", "3G", "4G", "5G", "?"), null when not on mobile data
    public static String getNetworkGeneration(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE)
            return null;

        // Maps the radio subtype to a generation; IWLAN is counted as 4G, and any subtype not
        // listed here, including unknown ones, gives "?".
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";

            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";

            default:
                return "?";
        }
    }

    public static String getWifiSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wm == null ? null : wm.getConnectionInfo());
        // An empty string rather than null when there is no Wi-Fi service, no connection info or
        // no SSID, so callers can compare it without a null check.
        return (info == null || info.getSSID() == null ? "" : info.getSSID());
    }

    public static boolean isEU(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the country of the network the device is registered on, not that of the SIM, so a
        // foreign SIM on an EU network counts as EU.
        return (tm != null && tm.getNetworkCountryIso() != null &&
                EU_COUNTRIES.contains(tm.getNetworkCountryIso().toLowerCase()));
    }

    // True when roaming inside the country of the SIM
    public static boolean isNational(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Compares the SIM's country with the network's country, ignoring case; an empty or
        // missing SIM country gives false, e.g. "de" and "DE" are national, "de" and "fr" are not.
        return (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso()) &&
                tm.getSimCountryIso().equalsIgnoreCase(tm.getNetworkCountryIso()));
    }

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return (pm != null && pm.isInteractive());
    }

    // True while a VPN network exists, e.g. the tunnel of BlockerService
    public static boolean isVpnRunning(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at every network, not only the active one, so a VPN that is up but not carrying
        // default traffic is still found.
        if (cm != null)
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true;
            }
        return false;
    }

    public static boolean isPrivateDns(Context context) {
        // Private DNS status is only read from Android 9 (P) on; earlier versions report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = (cm == null ? null : cm.getActiveNetwork());
        LinkProperties lp = (network == null ? null : cm.getLinkProperties(network));
        return (lp != null && lp.isPrivateDnsActive());
    }

    // DNS servers of the active network, as text
    public static List<String> getDefaultDNS(Context context) {
        List<String> listDns = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = (cm == null ? null : cm.getActiveNetwork());
        LinkProperties lp = (network == null ? null : cm.getLinkProperties(network));
        // An empty list when there is no active network or it has no link properties.
        if (lp != null)
            for (InetAddress dns : lp.getDnsServers())
                listDns.add(dns.getHostAddress());
        return listDns;
    }

    // A literal IPv4 or IPv6 address rather than a host name
    public static boolean isNumericAddress(String address) {
        if (TextUtils.isEmpty(address))
            return false;
        if (address.contains(":"))
            return address.matches("[0-9a-fA-F:.]+");
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    public static int dips2pixels(int dips, Context context) {
        // Rounds to the nearest pixel, e.g. 10 dips at density 2.75 gives 27.5 and becomes 28.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    // Labels of the packages running under a uid, or the uid's name when it has none
    public static List<String> getApplicationNames(int uid, Context context) {
        List<String> listResult = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Null when no package is registered under the uid.
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs != null)
            for (String pkg : pkgs)
                try {
                    // A package removed between the two lookups is skipped rather than failing the
                    // whole list.
                    ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                    listResult.add(pm.getApplicationLabel(info).toString());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
        // The list is never empty: with no labels it falls back to the uid's shared name and then
        // to the uid as a number, e.g. "10123".
        if (listResult.size() == 0) {
            String name = pm.getNameForUid(uid);
            listResult.add(name == null ? Integer.toString(uid) : name);
        }
        return listResult;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Any installed package counts, including a disabled one, since only the success of
            // the lookup is checked.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
