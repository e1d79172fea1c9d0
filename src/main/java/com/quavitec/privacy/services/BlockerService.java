/*
 * Runs the device-wide packet filter as an Android VpnService: it builds a tun interface from the
 * user's rules, hands its file descriptor to native code, and answers the native callbacks that
 * ask whether a connection may pass, who owns it and what DNS resolved. Work is split over three
 * HandlerThreads: CommandHandler runs start, reload, stop, watchdog and hotspot handling one at a
 * time, LogHandler classifies and stores each reported packet, and DnsHandler stores DNS answers
 * and rebuilds the in-memory uid and host maps. Broadcast receivers, network callbacks, preference
 * changes and EventBus events all end in the static reload, start or stop helpers. These restart
 * this service with a Command extra that onStartCommand queues on the command thread. The maps
 * filled by the handler threads are read by isAddressAllowed on the native tunnel thread, and the
 * static jni_context must exist before the tunnel starts and is freed only after it stops.
 */
package com.quavitec.privacy.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Allowed;
import com.quavitec.privacy.models.blocker.Forward;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.BlockerServiceWatchDogReceiver;
import com.quavitec.privacy.receivers.NotificationButtonClickReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.IPUtil;
import com.quavitec.privacy.utils.blocker.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlockerService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2 {
    /**
     * Binding is not supported: onBind returns null, so other components reach the service only
     * through start intents, EventBus events and shared preferences.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final String TAG = "Blocker.Service";
    /**
     * Message codes for the three handlers: MSG_SERVICE_INTENT and MSG_LOAD_DEFINITION go to
     * CommandHandler, MSG_PACKET to LogHandler, and MSG_DNS, MSG_UPDATE_IN_MEMORY_DECISION_TREE,
     * MSG_PREPARE_LIST_ALLOWED and MSG_PREPARE_LIST_RULE to DnsHandler; each handler switches only
     * on its own codes.
     */
    public static final int MSG_SERVICE_INTENT = 0;
    public static final int MSG_PACKET = 4;
    public static final int MSG_DNS = 6;
    public static final int MSG_UPDATE_IN_MEMORY_DECISION_TREE = 8;
    public static final int MSG_PREPARE_LIST_ALLOWED = 9;
    public static final int MSG_PREPARE_LIST_RULE = 10;
    /**
     * Compared with the "wifi_state" extra of the hotspot-state broadcast in
     * handleWifiHotspotClientDetector: WIFI_HOTSPOT_ENABLED suspends protection and
     * WIFI_HOTSPOT_DISABLED restores it.
     */
    public static final int WIFI_HOTSPOT_DISABLED = 11;
    public static final int WIFI_HOTSPOT_ENABLED = 13;
    public static final int MSG_LOAD_DEFINITION = 1011;
    /**
     * Posted to the command thread by onSharedPreferenceChanged when GLOBAL_BLOCK_INTERNET
     * changes.
     */
    public static final int INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET = 8086;
    /**
     * Commands carried in EXTRA_COMMAND; handleIntent acts on start, reload, stop, watchdog and
     * householding, and the others go through its default branch after the screen-state receiver
     * has been synced.
     */
    public enum Command {
        start, reload, stop, uihidden, overlayNotificaion, watchdog, householding, load_definitions
    }
    /**
     * Intent extra keys: EXTRA_COMMAND holds a serialized Command and EXTRA_REASON a free-text
     * reason for the request.
     */
    public static final String EXTRA_COMMAND = "Command";
    public static final String EXTRA_REASON = "Reason";
    /**
     * Notification ids; NOTIFY_ENFORCING is also the id passed to startForeground, so
     * updateEnforcingNotification replaces the foreground notification in place.
     */
    public static final int NOTIFY_ENFORCING = 1;
    public static final int NOTIFY_WAITING = 2;
    public static final int NOTIFY_DISABLED = 3;

    /**
     * Tracker definitions in use; set by a successful download event or copied from the
     * application in loadTrackerDefinition, which builds highProtectionList and lowProtectionList
     * from it.
     */
    public TrackerLibrary trackerLibrary;
    public static final int NOTIFY_AUTOSTART = 4;
    public static final int NOTIFY_EXIT = 5;
    public static final int NOTIFY_ERROR = 6;

    /**
     * none means not in the foreground, enforcing means the enforcing notification is up, and
     * waiting means stop() kept the service in the foreground with the waiting notification
     * because show_stats is set.
     */
    public enum State { none, waiting, enforcing, stats }
    public State state = State.none;

    /**
     * Registration flags let onDestroy and handleIntent unregister only what was registered, since
     * unregistering a receiver that is not registered throws IllegalArgumentException; the last
     * two are set by listenConnectivityChanges.
     */
    public boolean registeredInteractiveState = false;
    public boolean registeredConnectivityChanged = false;
    public boolean phone_state = false;

    public static final int HOT_SPOT_MESSAGE_INTENT = 101;
    /**
     * Intent actions; onStartCommand maps the householding, overlay and watchdog actions to their
     * Command, and ACTION_SCREEN_OFF_DELAYED is the alarm broadcast that makes a delayed
     * screen-off take effect.
     */
    public static final String ACTION_SCHEDULE_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_HOUSE_HOLDING";
    public static final String ACTION_SCHEDULE_OVERLAY_NOTIFICATION = "com.quavitec.privacy.SCHEDULE_OVERLAY_NOTIFICATION";
    public static final String ACTION_SCREEN_OFF_DELAYED = "com.quavitec.privacy.SCREEN_OFF_DELAYED";
    public static final String ACTION_WIFI_HOTSPOT_CHANGED =
            "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String ACTION_WATCHDOG = "com.quavitec.privacy.WATCHDOG";
    /**
     * Last connected network seen by the hotspot handler; a reload is requested only when the
     * active network's type or extra info differs from it.
     */
    public NetworkInfo mPreviousNetworkInfo;
    /**
     * Exact-match sets built by loadTrackerDefinition: the high set holds analytics plus malware
     * and phishing links for advanced protection, the low set the standard-protection domains, and
     * packagesAllowedToAccessInternetAllTimes lists packages that bypass filtering in
     * isAddressAllowed.
     */
    public Set<String> highProtectionList;
    public Set<String> packagesAllowedToAccessInternetAllTimes;
    public Set<String> lowProtectionList;
    /**
     * Cached preference values, refreshed in onCreate, onSharedPreferenceChanged and start(), so
     * the per-packet code does not reread them for these flags.
     */
    public boolean blockAllInternet;
    public boolean markAllSystemAppsAsNonSystem;

    public boolean isCustomUrlAvailable;


    /**
     * volatile because they are created on the main thread in onCreate and read from native,
     * receiver and executor threads.
     */
    public volatile Looper commandLooper;
    public volatile Looper logLooper;
    public volatile Looper dnsLooper;
    public volatile CommandHandler commandHandler;
    public volatile LogHandler logHandler;
    public volatile DnsHandler dnsHandler;

    /**
     * Tun interface descriptor; non-null while an interface is established, which start() and
     * watchdog() check before starting anything.
     */
    public ParcelFileDescriptor vpn = null;
    /**
     * Native context handle; static, so it outlives a single service instance. 0 means none, and
     * onCreate frees a handle left by an earlier instance before creating a new one.
     */
    public static long jni_context = 0;
    /**
     * Thread running jni_run; the thread clears this field itself when jni_run returns, and
     * stopNative waits on it.
     */
    public Thread tunnelThread = null;
    /**
     * Held while freeing the native context and zeroing jni_context, so the two happen as one
     * step.
     */
    public static @NonNull
    Object jni_lock = new Object();
    /**
     * Network state computed by the last getAllowedRules call; logPacket encodes it into each
     * packet message and handleIntent broadcasts it with the rules-changed intent.
     */
    public boolean last_connected = false;
    public boolean last_metered = true;
    /**
     * Whether the screen was on at the last check; rules with a screen exception are allowed only
     * while it is true.
     */
    public boolean last_interactive = false;
    /**
     * Builder behind the current interface; reload compares a fresh builder with it to avoid
     * recreating an identical interface.
     */
    public Builder last_builder;

    /**
     * Lookup tables read by isAddressAllowed on the native thread: mapUidAllowed marks uids with
     * an allowing rule, mapUidIPFilters maps a packed version/protocol/port/uid key to host names
     * and their blocked flag, mapForward maps destination port to a forwarding rule, mapNoNotify
     * marks uids whose rule has notify set, and installedPackages caches uid to package name.
     */
    public Map<String, Boolean> mapHostsBlocked = new HashMap<>();
    public final Map<Integer, Boolean> mapUidAllowed = new HashMap<>();
    public final Map<Long, Map<String, Boolean>> mapUidIPFilters = new HashMap<>();
    public Map<Integer, Integer> mapUidKnown = new HashMap<>();
    public Map<Integer, Forward> mapForward = new HashMap<>();
    public Map<Integer, Boolean> mapNoNotify = new HashMap<>();
    public final Map<Integer, String> installedPackages = new HashMap<>();

    /**
     * This file calls them in the order jni_init, then jni_socks5 and jni_start, then jni_run on
     * the tunnel thread, then jni_stop, jni_clear and finally jni_done; jni_get_mtu is read while
     * building the interface.
     */
    private native void jni_socks5(String addr, int port, String username, String password);
    private native long jni_init(int sdk);
    private native void jni_start(long context, int loglevel);
    private native void jni_run(long context, int tun, boolean fwd53, int rcode);
    private native void jni_stop(long context);
    private native void jni_clear(long context);
    private native int jni_get_mtu();
    private native int[] jni_get_stats(long context);
    public static native void jni_pcap(String name, int record_size, int file_size);
    private native void jni_done(long context);

    // Called from native code
    private boolean isSupported(int protocol) {
        // Only ICMPv4, ICMPv6, TCP and UDP protocol numbers return true.
        return (protocol == 1 /* ICMPv4 */ ||
                protocol == 59 /* ICMPv6 */ ||
                protocol == 6 /* TCP */ ||
                protocol == 17 /* UDP */);
    }

    /**
     * VpnService.Builder that also records every address, route, DNS server, disallowed app and
     * the MTU it receives, plus the active network at creation, so two configurations can be
     * compared with equals; reload rebuilds the tun interface only when the new builder differs
     * from last_builder.
     */
    public class Builder extends VpnService.Builder {
        public int mtu;
        public List<String> listAddress = new ArrayList<>();
        public List<String> listRoute = new ArrayList<>();
        public List<InetAddress> listDns = new ArrayList<>();
        public List<String> listDisallowed = new ArrayList<>();
        /**
         * Captured once when the builder is created, so a change of active network makes a new
         * builder unequal to the previous one even when all settings match.
         */
        public NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        /**
         * Private, so builders are only made inside this service, by getBuilder.
         */
        private Builder() {
            super();
        }

        @Override
        @NonNull
        public VpnService.Builder setMtu(int mtu) {
            this.mtu = mtu;
            super.setMtu(mtu);
            return this;
        }

        @Override
        @NonNull
        public Builder addAddress(@NonNull String address, int prefixLength) {
            listAddress.add(address + "/" + prefixLength);
            super.addAddress(address, prefixLength);
            return this;
        }

        @Override
        @NonNull
        public Builder addRoute(@NonNull String address, int prefixLength) {
            listRoute.add(address + "/" + prefixLength);
            super.addRoute(address, prefixLength);
            return this;
        }

        @Override
        @NonNull
        public Builder addDnsServer(@NonNull InetAddress address) {
            listDns.add(address);
            super.addDnsServer(address);
            return this;
        }

        @Override
        @NonNull
        public Builder addDisallowedApplication(@NonNull String packageName) throws PackageManager.NameNotFoundException {
            listDisallowed.add(packageName);
            super.addDisallowedApplication(packageName);
            return this;
        }

        /**
         * Compares MTU, network info and the four recorded lists; lists compare element by element
         * in order, so the same entries added in a different order make builders unequal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof Builder)) {
                return false;
            }

            final Builder other = (Builder) obj;

            if (mtu != other.mtu) return false;
            if (!Objects.equals(networkInfo, other.networkInfo)) return false;
            if (!Objects.equals(listAddress, other.listAddress)) return false;
            if (!Objects.equals(listRoute, other.listRoute)) return false;
            if (!Objects.equals(listDns, other.listDns)) return false;
            if (!Objects.equals(listDisallowed, other.listDisallowed)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the usual 31 multiplier, so equal builders
            // give equal hashes.
            int hash = (networkInfo == null ? 0 : networkInfo.hashCode());

            hash = hash * 31 + mtu;
            hash = hash * 31 + (listAddress == null ? 0 : listAddress.hashCode());
            hash = hash * 31 + (listRoute == null ? 0 : listRoute.hashCode());
            hash = hash * 31 + (listDns == null ? 0 : listDns.hashCode());
            hash = hash * 31 + (listDisallowed == null ? 0 : listDisallowed.hashCode());

            return hash;
        }
    }

    /**
     * Receives Wi-Fi, connectivity and hotspot-state broadcasts and hands them to the command
     * thread, so hotspot handling and start/stop commands run one at a time; while commandHandler
     * is still null the broadcast is dropped.
     */
    public BroadcastReceiver wifiHotspotClientDetector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String msg = "wifiHotspotClientDetector action is  -> " + action;
            if (commandHandler != null) {
                commandHandler.queueWifiHotspotClientDetector(intent, action);
            }
        }
    };


    /**
     * Held as Object and cast back when unregistering; non-null only after listenNetworkChanges
     * created it.
     */
    public Object networkCallback = null;

    public BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string has the form "package:name"; the prefix is stripped, the package's
            // stored data removed, the rule cache cleared and a reload requested, and the new-app
            // risk notification cancelled by an id kept in a string resource.
            String packgeName = intent.getDataString();
            if (packgeName != null) {
                packgeName = packgeName.replace("package:", "");
                DatabaseHelper.getInstance(context).removeUninstalledAppData(packgeName);

                Rule.clearCache(BlockerService.this);
                reload("package removed", BlockerService.this, BlockerService.class.getSimpleName()+" 1933");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String nId = context.getString(R.string.risk_level_for_new_app_added_notification_id);
                    notificationManager.cancel(Integer.valueOf(nId));
                }
            }
        }
    };

    /**
     * Runs the interactive-state work off the main thread, where onReceive is called, because it
     * reads preferences and sets alarms.
     */
    public ExecutorService executor = Executors.newCachedThreadPool(); // reuse threads

    public BroadcastReceiver interactiveStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (StringUtils.equalsIgnoreCase("release", "developer")) {
                StrictMode.ThreadPolicy tp = StrictMode.getThreadPolicy();
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(tp).permitDiskWrites().build());
                StrictMode.setThreadPolicy(tp);
            }
            executor.submit(() -> {
                String action = intent.getAction();

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                Intent intentPending = new Intent(ACTION_SCREEN_OFF_DELAYED);

                // Same action and request code every time, so this PendingIntent matches an
                // earlier one and cancel removes any pending delayed screen-off alarm before the
                // new decision.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPending, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);

                String sDelay = UltimatePrivacyApplication.getInstance().getSecurePreferences().getString("screen_delay", "0");
                // An empty preference counts as 0, meaning the screen state is applied at once.
                int delay = Integer.valueOf(TextUtils.isEmpty(sDelay) ? "0" : sDelay);

                boolean interactive = Intent.ACTION_SCREEN_ON.equals(action);
                // Screen off with a delay: the first SCREEN_OFF only schedules an alarm, and the
                // later ACTION_SCREEN_OFF_DELAYED broadcast applies the off state and reloads;
                // SCREEN_ON, or any event when the delay is 0, applies immediately.
                if (!interactive && delay != 0) {
                    if (ACTION_SCREEN_OFF_DELAYED.equals(intent.getAction())) {
                        last_interactive = interactive;
                        reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName()+" 1981");
                    } else {
                        // Screen off
                        long alarm = new Date().getTime() + delay * 60 * 1000L;
                        // E.g. screen_delay "5" gives now + 5 * 60 * 1000 = now + 300000 ms; the
                        // alarm is only set from Android M on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm, pendingIntent);
                    }
                } else {
                    last_interactive = interactive;
                    reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName()+" 1977");
                }
            });

        }
    };

    public BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a switch to this user protection is restarted after a 3 s pause if blockerEnabled
            // is set; the only other action in the filter, ACTION_USER_BACKGROUND, stops it.
            if (Intent.ACTION_USER_FOREGROUND.equals(intent.getAction())) {
                boolean blockerEnabled = UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("blockerEnabled", false);
                if (blockerEnabled) {
                    // Allow service to settle
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }
                    start("foreground", BlockerService.this, BlockerService.class.getSimpleName() + "2012");
                }
            } else
                stop("background", BlockerService.this, BlockerService.class.getSimpleName() + " 2015");
        }
    };

    public BroadcastReceiver idleStateReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceive(final Context context, Intent intent) {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Reloads only when leaving device-idle mode, so the rules are rebuilt once the device
            // wakes; entering idle is ignored.
            if (!pm.isDeviceIdleMode())
                reload("idle state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2031");
        }
    };

    public BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore VPN connectivity changes
            if ((intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY)
                    == ConnectivityManager.TYPE_VPN))
                return;
            String msg = "Received " + intent;

            reload("connectivity changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2044");
        }
    };

    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = "Intent Details: " + intent.toString();
            // A new or replaced package invalidates the cached rule list before the reload, so the
            // new app gets a rule.
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction())
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, intent.getAction())) {
                if (intent.getDataString() != null) {
                    Rule.clearCache(BlockerService.this);
                    reload("package added", BlockerService.this, BlockerService.class.getSimpleName() + " 2110");
                }
            }
        }
    };

    /**
     * Registers a callback for validated internet networks: appearing and lost networks always
     * request a reload, link property changes only when reload_onconnectivity is set or from
     * Android O on, and capability changes only when the mobile generation differs from the last
     * one seen and an unmetered_2g/3g/4g option is on, since only then can the metered decision
     * change.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void listenNetworkChanges(final Context context) {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        NetworkRequest request = builder.build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            // Starts null so the first capability change always counts as a new generation.
            public String last_generation = null;

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                if (prefs.getBoolean("reload_onconnectivity", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    reload("link properties changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2336");
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                reload("network available", BlockerService.this, BlockerService.class.getSimpleName() + " 2326");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                String generation = Util.getNetworkGeneration(BlockerService.this);
                String msg = "Capabilities changed generation=" + generation;

                if (last_generation == null || !last_generation.equals(generation)) {
                    msg = "New network generation=" + generation;
                    last_generation = generation;

                    if (prefs.getBoolean("unmetered_2g", false) ||
                            prefs.getBoolean("unmetered_3g", false) ||
                            prefs.getBoolean("unmetered_4g", false))
                        reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2352");
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                reload("network lost", BlockerService.this, BlockerService.class.getSimpleName() + " 2358");
            }
        };

        if (cm != null)
            cm.registerNetworkCallback(request, callback);
        // Stored even when ConnectivityManager is null; onDestroy checks it to decide whether to
        // unregister.
        networkCallback = callback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterNetworkChanges() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null)
            cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
    }

    /**
     * Fallback for the broadcast path: on a data connection it compares the network generation
     * with the last one and reloads only when it changed and an unmetered_* option makes the
     * generation matter, e.g. moving from 3G to 4G with unmetered_4g set.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public String last_generation = null;
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                String generation = Util.getNetworkGeneration(getApplicationContext());

                String msg = "Data connected generation=" + generation;
                if (last_generation == null || !last_generation.equals(generation)) {
                    msg = "New network generation=" + generation;
                    last_generation = generation;

                    SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                    if (prefs.getBoolean("unmetered_2g", false) ||
                            prefs.getBoolean("unmetered_3g", false) ||
                            prefs.getBoolean("unmetered_4g", false))
                        reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2834");
                }
            }
        }
    };

    /**
     * startForeground comes first because the service is launched with startForegroundService,
     * which requires a foreground notification shortly after start; getEnforcingNotification also
     * checks VPN permission as a side effect.
     */
    @Override
    public void onCreate() {
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());

        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // jni_context is static, so a context left by an earlier instance is stopped and freed
        // here before a new one is created.
        if (jni_context != 0) {
            String msg = "Create with context=" + jni_context;
            jni_stop(jni_context);
            synchronized (jni_lock) {
                jni_done(jni_context);
                jni_context = 0;
            }
        }

        jni_context = jni_init(Build.VERSION.SDK_INT);

        prefs.registerOnSharedPreferenceChangeListener(this);

        super.onCreate();
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }


        // Three single-thread loopers: commands, packet logging and DNS/map updates each run in
        // order on their own thread, so a slow database write while logging never delays a start
        // or stop.
        HandlerThread commandThread = new HandlerThread(getString(R.string.app_name) + " command");
        HandlerThread logThread = new HandlerThread(getString(R.string.app_name) + " log");
        HandlerThread dnsResolvedThread = new HandlerThread(getString(R.string.app_name) + " dns");
        commandThread.start();
        logThread.start();
        dnsResolvedThread.start();

        commandLooper = commandThread.getLooper();
        logLooper = logThread.getLooper();
        dnsLooper = dnsResolvedThread.getLooper();
        commandHandler = new CommandHandler(commandLooper);
        logHandler = new LogHandler(logLooper);
        dnsHandler = new DnsHandler(dnsLooper);
        // Needs commandHandler to exist; it posts MSG_LOAD_DEFINITION, so the tracker sets are
        // built on the command thread.
        commandHandler.loadDefinitions();


        // Seeds the screen state before any rules are computed.
        last_interactive = Util.isInteractive(this);

        IntentFilter ifUser = new IntentFilter();
        ifUser.addAction(Intent.ACTION_USER_BACKGROUND);
        ifUser.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userReceiver, ifUser);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter ifIdle = new IntentFilter();
            ifIdle.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(idleStateReceiver, ifIdle);
        }

        IntentFilter ifConnectivity = new IntentFilter();
        ifConnectivity.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        ifConnectivity.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ifConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ifConnectivity.addAction(ACTION_WIFI_HOTSPOT_CHANGED);
        registerReceiver(wifiHotspotClientDetector, ifConnectivity);

        IntentFilter ifPackage = new IntentFilter();
        ifPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
        ifPackage.addAction(Intent.ACTION_PACKAGE_REPLACED);
        ifPackage.addDataScheme("package");
        registerReceiver(packageAddedReceiver, ifPackage);

        IntentFilter packageRemoved = new IntentFilter();
        packageRemoved.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageRemoved.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, packageRemoved);

        // Network callbacks are used from Lollipop on; if registering fails or the platform is
        // older, the connectivity broadcast and phone-state listener are used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            try {
                listenNetworkChanges(getApplicationContext());
            } catch (Throwable ex) {
                String msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                listenConnectivityChanges();
            }
        else
            listenConnectivityChanges();

        // A second, separate callback that probes unvalidated networks (see
        // networkMonitorCallback); onDestroy unregisters it.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkMonitorCallback);

        // Schedules one householding command 1000 * 10 = 10000 ms after creation through a
        // PendingIntent that restarts this service with ACTION_SCHEDULE_HOUSE_HOLDING, which
        // onStartCommand maps to Command.householding; from O the PendingIntent must target a
        // foreground service.
        Intent houseHoldingIntent = new Intent(this, BlockerService.class);
        houseHoldingIntent.setAction(ACTION_SCHEDULE_HOUSE_HOLDING);
        PendingIntent pendingHouseholdingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            pendingHouseholdingIntent = PendingIntent.getForegroundService(this, 0,
                    houseHoldingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingHouseholdingIntent = PendingIntent.getService(this, 0,
                    houseHoldingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME
                , SystemClock.elapsedRealtime() + (1000 * 10)
                , pendingHouseholdingIntent);

        // Repeating watchdog broadcast with interval ae = 1000 * 60 * 480 = 28,800,000 ms (8
        // hours) and a trigger value of elapsedRealtime plus 120,000 ms; request code 200025 keeps
        // this PendingIntent apart from the others.
        Intent watchDogIntent = new Intent(this, BlockerServiceWatchDogReceiver.class);
        watchDogIntent.setAction("BLOCKER_SERVICE_CHECK_BROADCAST");
        long ae = (long) 1000 * 60 * 480;
        int PI_SHARE_FLAG = 200025;

        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, PI_SHARE_FLAG, watchDogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                .setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                                + 1 * 120 * 1000
                        , ae, alarmIntent);

        // Guarded because EventBus throws when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Caches flags read on every packet.
        blockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET",false);
        markAllSystemAppsAsNonSystem = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM",false);
        isCustomUrlAvailable = prefs.contains("CUSTOM_URL_AVAILABLE");
        // Fills the uid-to-package cache so isAddressAllowed rarely has to query the
        // PackageManager.
        loadInstalledPackages();
    }

    /**
     * Quits the loopers first so no queued command restarts the tunnel, then unregisters
     * receivers, tears down the VPN and native loop, and finally frees the native context under
     * jni_lock.
     */
    @Override
    public void onDestroy() {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        commandLooper.quit();
        logLooper.quit();
        dnsLooper.quit();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (registeredInteractiveState) {
            unregisterReceiver(interactiveStateReceiver);
            registeredInteractiveState = false;
        }

        unregisterReceiver(userReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            unregisterReceiver(idleStateReceiver);

        unregisterReceiver(wifiHotspotClientDetector);

        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(packageRemovedReceiver);

        boolean clear = prefs.getBoolean("clear_onreload", true);
        // Same teardown as CommandHandler.stop: the native loop is stopped and joined before the
        // descriptor is closed, then the lookup maps are emptied.
        if (vpn != null) {
            stopNative(vpn);
            stopVPN(vpn);
            try {
                vpn.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            vpn = null;
            unprepare();
        }
        // Native cleanup
        String msg = "Destroy context=" + jni_context;

        synchronized (jni_lock) {
            jni_done(jni_context);
            jni_context = 0;
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);

        if (networkCallback != null) {
            unregisterNetworkChanges();
            networkCallback = null;
        }

        if (registeredConnectivityChanged) {
            unregisterReceiver(connectivityChangedReceiver);
            registeredConnectivityChanged = false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkMonitorCallback);

        if (phone_state) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phone_state = false;
        }

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ReleaseResourcesEvent event) {
        // Sends Command.uihidden when the UI reports it moved to the home tab; handleIntent only
        // syncs the screen-state receiver for it, since uihidden has no case of its own.
        if ("gotohometabtoreleaseuires".equals(event.message)) {
            uihidden("goforeground", BlockerService.this, BlockerService.class.getSimpleName() + " 2697");
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(TrackerLibrary trackerLibrary) {
        // A downloaded tracker library replaces the cached one, rebuilds the exact-match sets and
        // triggers a reload; other TrackerLibrary events are ignored.
        if("RemoteTrackerDownloadIsSuccessful".equals(trackerLibrary.message)) {
            this.trackerLibrary = trackerLibrary;
            commandHandler.loadDefinitions();
            reload("Tracker Definition Updated", getApplicationContext(), BlockerService.class.getSimpleName() + " 2706");
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(FragmentToServiceEvent event) {
        // The UI asks to refresh the per-uid filter entries for one host; the work is queued to
        // the DNS thread.
        if("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(event.message))
            prepareUidIPFilters(event.hostName);
    }

    @Override
    public void onRevoke() {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        prefs.edit().putBoolean("blockerEnabled", false).apply();

        showDisabledNotification();

        super.onRevoke();
    }

    private void showDisabledNotification() {
        // Auto-cancelling notification under NOTIFY_DISABLED that opens the home screen;
        // removeWarningNotifications cancels it once protection runs again.
        Intent main = new Intent(this, HomeScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tv, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "access")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_revoked))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        }else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }

        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(getString(R.string.rm_msg_revoked));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_DISABLED, bigTextStyle.build());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        SecuredSharedPreferences mSecuredSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        if("GLOBAL_BLOCK_INTERNET".equals(key)){
            blockAllInternet = mSecuredSharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET",false);
            commandHandler.sendEmptyMessage(INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET);
        } else if ("CUSTOM_URL_AVAILABLE".equals(key)){
            isCustomUrlAvailable = mSecuredSharedPreferences.contains("CUSTOM_URL_AVAILABLE");
        } else if ("blockerEnabled".equals(key)) {
            if (mSecuredSharedPreferences.getBoolean("blockerEnabled", false)) {
                reload("blocker state changed", getApplicationContext(), BlockerService.class.getSimpleName() + " 2566");
            }
        } else if ("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM".equals(key)) {
            markAllSystemAppsAsNonSystem = mSecuredSharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM",false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());

        boolean blockerEnabled = UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("blockerEnabled", false);


        // Marked enforcing because startForeground was just called with the enforcing
        // notification.
        state = State.enforcing;
        // A null intent comes from a sticky restart; the command is derived from blockerEnabled,
        // start when true and stop otherwise.
        if (intent == null) {
            intent = new Intent(this, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, blockerEnabled ? Command.start : Command.stop);
        } else {
            // A missing command in a real intent is filled the same way as for a null intent.
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            String msg = "State " + state + " Command: " + cmd;
            if (cmd == null)
                intent.putExtra(EXTRA_COMMAND, blockerEnabled ? Command.start : Command.stop);
        }

        // Actions from scheduled PendingIntents override the command derived above.
        if (ACTION_SCHEDULE_OVERLAY_NOTIFICATION.equals(intent.getAction()))
            intent.putExtra(EXTRA_COMMAND, Command.overlayNotificaion);

        if (ACTION_SCHEDULE_HOUSE_HOLDING.equals(intent.getAction()))
            intent.putExtra(EXTRA_COMMAND, Command.householding);

        if (ACTION_WATCHDOG.equals(intent.getAction()))
            intent.putExtra(EXTRA_COMMAND, Command.watchdog);

        if (commandHandler != null)
            commandHandler.queue(intent);

        // START_STICKY makes the system recreate the service after it is killed, with the null
        // intent handled above.
        return START_STICKY;
    }

    // Called from native code
    private void nativeExit(String reason) {
        // A non-null reason switches protection off and shows that reason in the exit
        // notification; a null reason only builds the local message.
        String msg = "Native exit reason=" + reason;
        if (reason != null) {
            UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putBoolean("blockerEnabled", false).apply();
            showExitNotification(reason);
        }
    }

    // Called from native code
    private void nativeError(int error, String message) {
        // Any native error shows the re-enable notification; the code and text only go into a
        // local string.
        String msg = "Native error " + error + ": " + message;

        showErrorNotification();
    }

    // Called from native code
    private void logPacket(Packet packet) {
        // Hands the packet to the log thread; arg1 encodes the network (2 connected and metered, 1
        // connected and unmetered, 0 not connected) and arg2 is 1 when the screen was on, e.g.
        // metered mobile data with the screen off gives arg1=2, arg2=0.
        if (logHandler != null) {
            Message msg = logHandler.obtainMessage();
            msg.obj = packet;
            msg.what = MSG_PACKET;
            msg.arg2 = (last_interactive ? 1 : 0);
            msg.arg1 = (last_connected ? (last_metered ? 2 : 1) : 0);
            logHandler.sendMessage(msg);
        }
    }

    // Called from native code
    private void dnsResolved(ResourceRecord rr) {
        String text = "dnsResolved() is called ResourceRecord=" + rr.toString() ;
        // Each DNS answer seen by native code is queued to the DNS thread for storage, so the
        // tunnel thread never waits on the database.
        if (logHandler != null) {
            Message msg = dnsHandler.obtainMessage();
            msg.obj = rr;
            msg.what = MSG_DNS;
            dnsHandler.sendMessage(msg);
        }
    }

    // Called from native code
    @TargetApi(Build.VERSION_CODES.Q)
    private int getUidQ(int version, int protocol, String saddr, int sport, String daddr, int dport) {
        // From Android Q the platform maps a connection to its owning uid; only TCP and UDP can be
        // looked up, and -1 marks an unknown owner, also returned when ConnectivityManager is
        // unavailable.
        if (protocol != 6 /* TCP */ && protocol != 17 /* UDP */)
            return -1;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null)
            return -1;

        InetSocketAddress local = new InetSocketAddress(saddr, sport);
        InetSocketAddress remote = new InetSocketAddress(daddr, dport);

        String msg = "Get uid local=" + local + " remote=" + remote;
        int uid = cm.getConnectionOwnerUid(protocol, local, remote);
        msg = "Get uid=" + uid;
        return uid;
    }

    private boolean isDomainBlocked(String name) {
        // True only for a host present in mapHostsBlocked with value true; an absent host counts
        // as not blocked.
        return (mapHostsBlocked.containsKey(name) && mapHostsBlocked.get(name));
    }

    // Called from native code
    private Allowed isAddressAllowed(Packet packet) {
        // Decides each new connection on the native thread: returns null to drop it, an empty
        // Allowed to pass it, or an Allowed with address and port to redirect it, and fills
        // packet.allowed, appBlocked, dname and packageName for the log thread.
        SecuredSharedPreferences secureSharedPrefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // Starts from allowed; the checks below overwrite it.
        packet.allowed = true;
        // Per-app block flag is read from APP_BLOCK_INTERNET_<uid>, e.g. uid 10123 reads
        // APP_BLOCK_INTERNET_10123.
        packet.appBlocked = (blockAllInternet || secureSharedPrefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false))
                || secureSharedPrefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false);

        boolean enableFilter = secureSharedPrefs.getBoolean("filter", false);
        // Filtering mode: the destination is resolved to a name from stored DNS answers and looked
        // up in the per-uid host filter built by updateInMemoryDecisionTree.
        if (enableFilter) {
            packet.dname = DatabaseHelper.getInstance(this).getQName(packet.daddr);
            if (packet.dname != null) {
                // Packs version, protocol, destination port (TCP and UDP only, 0 otherwise) and
                // uid with the same expression used in updateInMemoryDecisionTree, so both sides
                // produce matching keys.
                long key = ((long) packet.version << 40 | (long) packet.protocol << 32 | (long) (packet.protocol == 6 || packet.protocol == 17 ? packet.dport : 0) << 16) | packet.uid;
                if (mapUidIPFilters != null) {
                    // Locked because the DNS thread adds to this map while the native thread reads
                    // it.
                    synchronized (mapUidIPFilters) {
                        if (mapUidIPFilters.containsKey(key)) {
                            Map<String, Boolean> uidIPFilter = mapUidIPFilters.get(key);
                            if (uidIPFilter != null)
                                if (uidIPFilter.containsKey(packet.dname)) {
                                    packet.allowed = !uidIPFilter.get(packet.dname);
                                    String msg = "Filtering " + packet;
                                }
                        }
                    }
                }
            }
            // A uid without an entry in mapUidAllowed is blocked; uid -1, an unknown owner, skips
            // the uid checks.
            synchronized (mapUidAllowed) {
                if (packet.uid > -1 && !mapUidAllowed.containsKey(packet.uid))
                    packet.allowed = false;
            }

            // In filtering mode the global block or the per-app block denies any known uid.
            if (packet.uid > -1 && (blockAllInternet || secureSharedPrefs.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false))) {
                packet.allowed = false;
            }

            // Package name lookup: cache first, then a scan of installed applications whose hit is
            // cached, then getNameForUid, and finally the placeholder "system.system", so the name
            // is never null afterwards.
            if (packet.uid > -1) {
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    packet.packageName = installedPackages.get(packet.uid);
                    if (packet.packageName == null) {
                        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                        for (ApplicationInfo application : applications) {
                            if (application.uid == packet.uid) {
                                packet.packageName = application.packageName;
                                installedPackages.put(application.uid, application.packageName);
                                break;
                            }
                        }
                    }
                }
            }
            if (packet.packageName == null) {
                packet.packageName = getPackageManager().getNameForUid(packet.uid);

                if(packet.packageName == null)
                    packet.packageName = "system.system";
            }

            // Packages on the fixed always-allowed list pass at once, without forwarding or
            // logging.
            if (packagesAllowedToAccessInternetAllTimes.contains(packet.packageName)) {
                packet.allowed = true;
                return new Allowed();
            }
        }

        // A blocked app's packets pass only if they come from this app's own uid; this app's own
        // traffic, and other apps' UDP that no check above refused, pass immediately without being
        // logged.
        if(packet.appBlocked){
            packet.allowed = android.os.Process.myUid() == packet.uid;
        } else if (packet.uid == android.os.Process.myUid()) {
            packet.allowed = true;
            return new Allowed();
        } else if (packet.protocol == 17 /* UDP */ && packet.allowed) {
            // Allow unfiltered UDP
            packet.allowed = true;
            String msg = "Allowing UDP " + packet;
            return new Allowed();
        }

        // Check port forwarding
        Allowed allowed = null;
        // Forwarding applies only to allowed packets: a rule for the destination port redirects to
        // raddr/rport unless the sender is the uid named in the rule, which passes unchanged; with
        // no rule the packet passes. A blocked packet returns null.
        if (packet.allowed) {
            if (mapForward.containsKey(packet.dport)) {
                Forward fwd = mapForward.get(packet.dport);
                if (fwd != null) {
                    if (fwd.ruid == packet.uid) {
                        allowed = new Allowed();
                    } else {
                        allowed = new Allowed(fwd.raddr, fwd.rport);
                        packet.data = "> " + fwd.raddr + "/" + fwd.rport;
                    }
                }
            } else
                allowed = new Allowed();
        }

        // Every packet that reaches this point is logged, allowed or not; the returned value is
        // what native code acts on.
        logPacket(packet);

        return allowed;
    }

    public ConnectivityManager.NetworkCallback networkMonitorCallback = new ConnectivityManager.NetworkCallback() {
        public String TAG = "RMConn.Monitor";
        // Time in ms of the last successful probe per network; onLost drops the entry.
        public final Map<Network, Long> validated = new HashMap<>();

        @Override
        public void onAvailable(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ani = cm.getNetworkInfo(network);
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                String msg = "Available network " + network + " " + ani;
                msg = "Capabilities=" + capabilities;
                checkConnectivity(network, ani, capabilities);
            }
        }

        @Override
        public void onCapabilitiesChanged(
                @NonNull Network network,
                @NonNull NetworkCapabilities capabilities) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ani = cm.getNetworkInfo(network);
                String msg = "New capabilities network " + network + " " + ani;
                msg = "Capabilities=" + capabilities;
                checkConnectivity(network, ani, capabilities);
            }
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ani = cm.getNetworkInfo(network);
                String msg = "Losing network " + network + " within " + maxMsToLive + " ms " + ani;
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ani = cm.getNetworkInfo(network);
                String msg = "Lost network " + network + " " + ani;
            }

            synchronized (validated) {
                validated.remove(network);
            }
        }

        @Override
        public void onUnavailable() {
        }

        // Probes only when the network is not suspended, blocked or disconnected, is not a VPN and
        // lacks NET_CAPABILITY_VALIDATED. E.g. validated at t=100000 ms, a callback at t=115000
        // returns early because 100000 + 20000 > 115000, while one at t=121000 probes again.
        private void checkConnectivity(Network network, NetworkInfo ni, NetworkCapabilities capabilities) {
            if (ni != null && capabilities != null &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.SUSPENDED &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.BLOCKED &&
                    ni.getDetailedState() != NetworkInfo.DetailedState.DISCONNECTED &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                synchronized (validated) {
                    if (validated.containsKey(network) && validated.get(network) + 20 * 1000L > new Date().getTime()) {
                        String msg = "Already validated " + network + " " + ni;
                        return;
                    }
                }
                String msg = "Validating " + network + " " + ni;

                Socket socket = null;
                try {
                    // The socket comes from the network's own factory so the probe uses that
                    // network rather than the default route or the VPN.
                    socket = network.getSocketFactory().createSocket();
                    if (socket != null)
                        socket.connect(new InetSocketAddress("www.google.com", 443), 10 * 1000);
                    msg = "Validated " + network + " " + ni;
                    synchronized (validated) {
                        validated.put(network, new Date().getTime());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            cm.reportNetworkConnectivity(network, true);
                            msg = "Reported " + network + " " + ni;
                        }
                    }
                } catch (IOException ex) {
                    // A failed probe records nothing, so the next callback probes again.
                    msg = ex.toString();
                    msg = "No connectivity " + network + " " + ni;
                } finally {
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException e) {
                            msg = e.toString() + "\n" + Log.getStackTraceString(e);
                        }
                }
            }
        }
    };

    /**
     * Fallback registration; sets the flags onDestroy checks before unregistering the broadcast
     * receiver and the phone-state listener.
     */
    private void listenConnectivityChanges() {
        IntentFilter ifConnectivity = new IntentFilter();
        ifConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityChangedReceiver, ifConnectivity);

        registeredConnectivityChanged = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            phone_state = true;
        }
    }

    /**
     * Requests a rules rebuild by starting the service with Command.reload; does nothing while
     * blockerEnabled is false, so a reload never turns protection on. className only labels the
     * caller in a local string.
     */
    public static void reload(String reason, Context context, String className) {
        String methodCalled = "Reload was called at "+ className;

        boolean blockerEnabled = UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("blockerEnabled", false);
        if (blockerEnabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.reload);
            intent.putExtra(EXTRA_REASON, reason);
            methodCalled = "StartForeGround Caller: "+ BlockerService.class.getSimpleName() +" 3179 Callee: "+ BlockerService.class.getSimpleName();
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Unlike reload, always sends Command.start, even when blockerEnabled is false.
     */
    public static void start(String reason, Context context, String className) {
        String methodCalled = "Start was called at "+ className;

        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.start);
        intent.putExtra(EXTRA_REASON, reason);
        methodCalled = "StartForeGround Caller: "+ BlockerService.class.getSimpleName() +" 3165 Callee: "+ BlockerService.class.getSimpleName();
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Also goes through startForegroundService, so the service may be created only to stop;
     * onStartCommand calls startForeground first to meet that requirement.
     */
    public static void stop(String reason, Context context, String className) {
        String methodCalled = "Stop was called at "+ className;

        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.stop);
        intent.putExtra(EXTRA_REASON, reason);
        methodCalled = "StartForeGround Caller: "+ BlockerService.class.getSimpleName() +" 3183 Callee: "+ BlockerService.class.getSimpleName();
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sent only while blockerEnabled is true, like reload.
     */
    public static void uihidden(String reason, Context context, String className) {
        String methodCalled = "uihidden was called at "+ className;
        boolean blockerEnabled = UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("blockerEnabled", false);

        if (blockerEnabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.uihidden);
            intent.putExtra(EXTRA_REASON, reason);
            methodCalled = "StartForeGround Caller: "+ BlockerService.class.getSimpleName() +" 3209 Callee: "+ BlockerService.class.getSimpleName();
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Establishes the tun interface and sets the current active network as its underlying network;
     * returns null when establish fails or throws, e.g. without VPN permission, so callers must
     * handle a null descriptor.
     */
    private ParcelFileDescriptor startVPN(Builder builder) throws SecurityException {
        try {
            ParcelFileDescriptor pfd = builder.establish();

            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network active = (cm == null ? null : cm.getActiveNetwork());
            if (active != null) {
                String msg = "Setting underlying network=" + cm.getNetworkInfo(active);
                setUnderlyingNetworks(new Network[]{active});
            }

            return pfd;
        } catch (SecurityException ignored) {
        } catch (Throwable ex) {
            String msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
        }
        return null;
    }

    /**
     * No-op when no tunnel thread runs. Otherwise jni_stop asks the native loop to end and the
     * loop joins the thread, rereading tunnelThread each time because the thread clears that field
     * itself; native state is cleared with jni_clear only after the thread is gone.
     */
    private void stopNative(ParcelFileDescriptor vpn) {
        if (tunnelThread != null) {
            jni_stop(jni_context);
            Thread thread = tunnelThread;

            while (thread != null && thread.isAlive()) {
                String msg = "Joining tunnel thread context=" + jni_context;
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                }
                thread = tunnelThread;
            }
            tunnelThread = null;
            jni_clear(jni_context);
        }
    }

    /**
     * Closes the tun descriptor; a close failure only goes into a local string.
     */
    private void stopVPN(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException ex) {
            String msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
        }
    }

    /**
     * Builds the ongoing foreground notification. As side effects it cancels the VPN-off warning
     * and, when VpnService.prepare returns an intent, switches blockerEnabled off; this runs on
     * every startForeground call with it.
     */
    private Notification getEnforcingNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String nId = getString(R.string.msg_warn_user_vpn_off_notification_id);
            notificationManager.cancel(Integer.valueOf(nId));
        }

        Intent main = new Intent(this,  HomeScreenActivity.class);
        // Extra read by the home screen when the notification is tapped.
        main.putExtra("paywall","paywallCheckRequired");
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        tv.data = ContextCompat.getColor(this, R.color.white);


        Context context = getApplicationContext();
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        Intent prepare = VpnService.prepare(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(true)
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }

        // A non-null prepare intent means this app does not hold VPN permission yet.
        if (prepare != null) {
            builder.setContentText(getText(R.string.msg_prepare));

            // Disable
            prefs.edit().remove("blockerEnabled").apply();
            prefs.edit().putBoolean("blockerEnabled", false).apply();
        } else
            builder.setContentText(getString(R.string.msg_started));

        // Minimum priority and secret visibility keep the permanent notification unobtrusive and
        // off the lock screen.
        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET).setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }

    /**
     * Foreground notification used by stop() when show_stats is on, keeping the service in the
     * foreground without a VPN.
     */
    private Notification getWaitingNotification() {
        Intent main = new Intent(this, HomeScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_waiting))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(true)
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET).setPriority(Notification.PRIORITY_MIN);

        return builder.build();
    }

    /**
     * Shown when starting failed although VPN permission is granted and the device is connected;
     * tapping opens the home screen with the Approve extra, and request code NOTIFY_AUTOSTART
     * keeps its PendingIntent separate.
     */
    private void showAutoStartNotification() {
        Intent main = new Intent(this, HomeScreenActivity.class);
        main.putExtra("Approve", true);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFY_AUTOSTART, main, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tv, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_autostart))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(getString(R.string.rm_msg_autostart));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_AUTOSTART, bigTextStyle.build());
    }

    /**
     * High-priority warning that protection stopped, with an Enable action that broadcasts to
     * NotificationButtonClickReceiver; posted under NOTIFY_ERROR.
     */
    private void showErrorNotification() {

        Intent intent = new Intent(this, NotificationButtonClickReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(0, "Enable",
                pendingIntent).build();
        Intent main = new Intent(this, HomeScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFY_ERROR, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tv, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Warning: Shieldwell protection was turned off in the background. Please re-enable protection")
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis()).addAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText("Warning: Shieldwell protection was turned off in the background. Please re-enable protection");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_ERROR, bigTextStyle.build());
    }

    /**
     * Shows the native exit reason as the summary text under NOTIFY_EXIT.
     */
    private void showExitNotification(String message) {
        Intent main = new Intent(this, HomeScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tv, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_error))
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            builder.setSmallIcon(R.mipmap.rm_logo_flat);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(getString(R.string.rm_msg_error)).setSummaryText(message);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFY_EXIT, bigTextStyle.build());
    }

    /**
     * Called after a successful start or reload to clear the NOTIFY_DISABLED and NOTIFY_ERROR
     * notifications.
     */
    private void removeWarningNotifications() {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        nmc.cancel(NOTIFY_DISABLED);
        nmc.cancel(NOTIFY_ERROR);
    }

    /**
     * Re-posts the foreground notification under NOTIFY_ENFORCING so its text reflects the current
     * permission state.
     */
    private void updateEnforcingNotification() {
        Notification notification = getEnforcingNotification();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notification != null)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (nm != null)
            nm.notify(NOTIFY_ENFORCING, notification);
    }

    /**
     * Advanced-level test for a host: numeric addresses are never blocked; a stored record with
     * flag value 8 for this uid, package and host blocks; otherwise an exact match in
     * highProtectionList, or any custAnalytics entry contained in the host, blocks. E.g. with
     * "track" in custAnalytics, "cdn.track.example" is blocked by the substring check.
     */
    private boolean checkInAdvanceProtection(String domainName, String packageName, int uid) {
        TrackerLibrary mTrackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
        boolean domainBlocked = false;
        if(Util.isNumericAddress(domainName))
            return false;
        if(DatabaseHelper.getInstance(this).isRecordPresentForUidAndFlagValue(uid,packageName,domainName, 8)){
            domainBlocked = true;
        } else {
            // The sets are built lazily here when the command thread has not loaded them yet.
            if(highProtectionList == null) {
                loadTrackerDefinition();
            }
            if(highProtectionList == null) {
                return false;
            }
            if(highProtectionList.contains(domainName)){
                domainBlocked = true;
            } else if (domainName != null) {
                for (String spyDomainName : mTrackerLibrary.custAnalytics){
                    if (domainName.contains(spyDomainName)){
                        domainBlocked = true;
                        break;
                    }
                }
            }
        }
        return domainBlocked;
    }


    /**
     * Standard-level test with the same shape as the advanced one but flag value 10,
     * lowProtectionList and custBasicAnalytics; when nothing matched and AUTO_MODE is "AUTO", the
     * package's smart-fix entry can still block the host.
     */
    private boolean checkInStandardProtection(String domainName, String packageName, int uid, SecuredSharedPreferences secureSharedPrefs) {
        boolean domainBlocked = false;
        TrackerLibrary mTrackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
        if(Util.isNumericAddress(domainName))
            return false;
        if(DatabaseHelper.getInstance(this).isRecordPresentForUidAndFlagValue(uid,packageName,domainName, 10)){
            domainBlocked = true;
        } else {
            if (lowProtectionList == null) {
                loadTrackerDefinition();
            }
            if (lowProtectionList == null) {
                return false;
            }
            if(lowProtectionList.contains(domainName)) {
                domainBlocked = true;
            } else if (domainName != null) {
                for (String spyDomainName : mTrackerLibrary.custBasicAnalytics) {
                    if (domainName.contains(spyDomainName)) {
                        domainBlocked = true;
                        break;
                    }
                }
            }
        }
        if(!domainBlocked){
            String AUTO_MODE = secureSharedPrefs.getString("AUTO_MODE", "");
            if ("AUTO".equals(AUTO_MODE)) {
                // Only the first smart fix entry for this package is consulted
                for (int i = 0; i < mTrackerLibrary.basicSmartFix.length; i++) {
                    String fixPackageName = mTrackerLibrary.basicSmartFix[i].packageName;
                    if (fixPackageName != null && TextUtils.equals(packageName, fixPackageName)) {
                        // Exact match against the smart-fix URL list, unlike the substring checks
                        // above.
                        if (Arrays.asList(mTrackerLibrary.basicSmartFix[i].appBlockURLList).contains(domainName)) {
                            domainBlocked = true;
                        }
                        break;
                    }
                }
            }
        }
        return domainBlocked;
    }

    /**
     * Rebuilds the uid-to-package cache; for uids shared by several packages the last application
     * listed wins.
     */
    private void loadInstalledPackages() {
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        installedPackages.clear();
        for (ApplicationInfo application : applications) {
            installedPackages.put(application.uid,application.packageName);
        }
    }

    /**
     * Takes the application's tracker library, folds malware and phishing links into
     * analyticsLinks, and builds hash sets for constant-time exact lookups; the always-allowed
     * package set is built even when no library is available.
     */
    private void loadTrackerDefinition() {
        UltimatePrivacyApplication ultimatePrivacyApplication = ((UltimatePrivacyApplication) getApplication());
        TrackerLibrary mTrackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();
        if(mTrackerLibrary != null && trackerLibrary == null) {
            trackerLibrary = mTrackerLibrary;
        }
        if(trackerLibrary != null) {
            trackerLibrary = ((UltimatePrivacyApplication) getApplication()).getTrackerLibrary();
            trackerLibrary.analyticsLinks = StringUtils.addArray(trackerLibrary.analyticsLinks, trackerLibrary.malwarePhishingLinks);
            highProtectionList = new HashSet<>(Arrays.asList(trackerLibrary.analyticsLinks));
            lowProtectionList = new HashSet<>(Arrays.asList(trackerLibrary.lowProtection));
        }
        packagesAllowedToAccessInternetAllTimes = new HashSet<>(Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES));
    }

    /**
     * Defers the rebuild of filter entries for one host to the DNS thread, where all writes to
     * mapUidIPFilters happen.
     */
    private void prepareUidIPFilters(final String dname) {
        String text = "prepareUidIPFilters called on " + dname ;

        if (dnsHandler != null) {
            Message msg = dnsHandler.obtainMessage();
            msg.obj = dname;
            msg.what = MSG_UPDATE_IN_MEMORY_DECISION_TREE;
            dnsHandler.sendMessage(msg);
        }
    }

    /**
     * Posts two messages to the same looper, so mapUidAllowed is rebuilt from the allowed rules
     * before mapUidKnown is rebuilt from all rules.
     */
    private void prepareUidAllowed(List<Rule> listAllowed, List<Rule> listRule) {
        if (dnsHandler != null) {
            Message msgA = dnsHandler.obtainMessage();
            msgA.obj = listAllowed;
            msgA.what = MSG_PREPARE_LIST_ALLOWED;
            dnsHandler.sendMessage(msgA);

            Message msgR = dnsHandler.obtainMessage();
            msgR.obj = listRule;
            msgR.what = MSG_PREPARE_LIST_RULE;
            dnsHandler.sendMessage(msgR);
        }
    }

    /**
     * Empties every lookup map once the VPN is gone, so a later start never sees decisions from
     * the old rule set.
     */
    private void unprepare() {
        mapUidAllowed.clear();
        mapUidKnown.clear();
        mapHostsBlocked.clear();
        if (mapUidIPFilters != null)
            mapUidIPFilters.clear();
        mapForward.clear();
        mapNoNotify.clear();
    }

    /**
     * Runs on the command thread; every command that changes the VPN passes through here one at a
     * time, which keeps vpn, tunnelThread and last_builder consistent without locks.
     */
    public final class CommandHandler extends Handler {
        /**
         * Count of pending service intents, broadcast locally as ACTION_QUEUE_CHANGED; queue()
         * raises it and handleMessage lowers it after each message.
         */
        public int queue = 0;

        public CommandHandler(Looper looper) {
            super(looper);
        }

        private void reportQueueSize() {

            Intent ruleset = new Intent("com.quavitec.privacy.ACTION_QUEUE_CHANGED");
            ruleset.putExtra("Size", queue);
            LocalBroadcastManager.getInstance(BlockerService.this).sendBroadcast(ruleset);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case MSG_SERVICE_INTENT:
                        handleIntent((Intent) msg.obj);
                        break;

                    case MSG_LOAD_DEFINITION:
                        loadTrackerDefinition();
                        break;

                    case HOT_SPOT_MESSAGE_INTENT:
                        handleWifiHotspotClientDetector((Intent) msg.obj,msg.getData().getString("action"));
                        break;

                    default:
                        String text = "Unknown command messageKey=" + msg.what;
                        break;
                }
            } finally {
                // In finally, so the count is lowered and reported even when handling throws.
                synchronized (this) {
                    if (msg.what == MSG_SERVICE_INTENT)
                        queue--;
                    reportQueueSize();
                }
            }
        }

        /**
         * Syncs the screen-state receiver with the screen_on preference, re-arms the watchdog
         * alarm for start, reload and stop, runs the command, broadcasts the new network state to
         * the UI, and leaves the foreground when protection is off and no start or reload is
         * pending. Any exception becomes a notification.
         */
        private void handleIntent(Intent intent) {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            String reason = intent.getStringExtra(EXTRA_REASON);

            // screen_on enables per-screen rules, and only then are screen on/off broadcasts
            // needed.
            boolean interactive = prefs.getBoolean("screen_on", true);
            if (interactive) {
                last_interactive = Util.isInteractive(BlockerService.this);

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(ACTION_SCREEN_OFF_DELAYED);
                if (!registeredInteractiveState) {
                    registerReceiver(interactiveStateReceiver, intentFilter);
                    registeredInteractiveState = true;
                }
            } else {
                if (registeredInteractiveState) {
                    unregisterReceiver(interactiveStateReceiver);
                    registeredInteractiveState = false;
                }
            }
            // The watchdog PendingIntent uses request code 1 and ACTION_WATCHDOG, so cancel
            // removes the previous alarm before it is set again. E.g. watchdog "15" repeats every
            // 15 * 60 * 1000 = 900000 ms, "0" leaves it off, and stop always leaves it off.
            if (cmd == Command.start || cmd == Command.reload || cmd == Command.stop) {

                PendingIntent pendingIntent;
                Intent intent1 = new Intent(BlockerService.this, BlockerService.class);
                intent1.setAction(ACTION_WATCHDOG);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    pendingIntent = PendingIntent.getForegroundService(BlockerService.this, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pendingIntent = PendingIntent.getService(BlockerService.this, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                am.cancel(pendingIntent);

                if (cmd != Command.stop) {
                    String watchdog = prefs.getString("watchdog", "0");
                    int minutes = Integer.parseInt(watchdog != null?watchdog:"0");
                    if (minutes > 0) {
                        String msg = "Watchdog " + minutes + " minutes";
                        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minutes * 60 * 1000, minutes * 60 * 1000, pendingIntent);
                    }
                }
            }

            try {
                switch (cmd) {
                    case start:
                        start();
                        break;

                    case reload:
                        reload();
                        break;

                    case stop:
                        stop();
                        break;

                    case watchdog:
                        watchdog(prefs);
                        break;

                    case householding:
                        RMHelper.scheduleHouseHoldingService(BlockerService.this.getApplicationContext());
                        break;

                    default:
                        String msg = "Unknown command=" + cmd;
                        break;
                }

                // The UI receives the connected and metered state from getAllowedRules; after stop
                // both are reported false.
                if (cmd == Command.start || cmd == Command.reload || cmd == Command.stop) {
                    Intent ruleset = new Intent("com.quavitec.privacy.ACTION_RULES_CHANGED");
                    ruleset.putExtra("Connected", cmd == Command.stop ? false : last_connected);
                    ruleset.putExtra("Metered", cmd == Command.stop ? false : last_metered);
                    LocalBroadcastManager.getInstance(BlockerService.this).sendBroadcast(ruleset);
                }

                // Leave the foreground when protection is disabled and nothing is pending
                if (commandHandler != null)
                    if (!commandHandler.hasMessages(Command.start.ordinal()) &&
                            !commandHandler.hasMessages(Command.reload.ordinal()))
                        if (!prefs.getBoolean("blockerEnabled", false))
                            stopForeground(true);
            } catch (Throwable ex) {
                String msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);

                // When start or reload fails but VpnService.prepare returns null, meaning
                // permission is already granted, the autostart notification is shown if connected;
                // a missing permission, or a failure of any other command, shows the error
                // notification.
                if (cmd == Command.start || cmd == Command.reload) {
                    try {
                        Intent prepare = VpnService.prepare(BlockerService.this);
                        if (prepare == null) {
                            msg = "VPN not prepared" + " connected=" + last_connected;
                            if (last_connected)
                                showAutoStartNotification();
                        } else {
                            showErrorNotification();
                        }
                    } catch (NullPointerException exception) {
                    }
                } else {
                    showErrorNotification();
                }
            }
        }

        /**
         * Does nothing while an interface exists. Otherwise it re-enters the foreground, rereads
         * the global block flag, computes rules, builds and establishes the interface and starts
         * the native loop; if establishing fails, the UI is told with a rebootrequiredforvpn
         * event.
         */
        private void start() {
            if (vpn == null) {
                if (state != State.none) {
                    String msg = "Stop foreground state=" + state.toString() + " Stopping...";
                    stopForeground(true);
                }

                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;
                String msg = "Start foreground state=" + state.toString() + " Starting...";

                SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                blockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET",false);

                List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);
                List<Rule> listAllowed = getAllowedRules(listRule);
                last_builder = getBuilder(listAllowed, listRule);

                // Start native service
                vpn = startVPN(last_builder);

                if (vpn == null) {
                    EventBus.getDefault().post(new ServiceToFragmentEvent("rebootrequiredforvpn"));
                } else {
                    startNative(vpn, listAllowed, listRule);

                    removeWarningNotifications();
                    updateEnforcingNotification();
                }

            }
        }

        /**
         * Rebuilds rules and the interface configuration. When filtering and an interface exists
         * with an identical configuration, only the native loop is restarted on the same
         * descriptor; otherwise a new interface is established before the old one is closed.
         */
        private void reload() {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean clear = prefs.getBoolean("clear_onreload", true);

            if (state != State.enforcing) {
                if (state != State.none) {
                    stopForeground(true);
                }

                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;
            }

            List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);

            List<Rule> listAllowed = getAllowedRules(listRule);
            Builder builder = getBuilder(listAllowed, listRule);

            // Handle VPN configuration change
            if (vpn != null && prefs.getBoolean("filter", false) &&
                    builder.equals(last_builder)) {
                stopNative(vpn);

            } else {
                // Recreate interface
                last_builder = builder;
                ParcelFileDescriptor prev = vpn;
                vpn = startVPN(builder);

                // Attempt again with delay
                if (prev != null && vpn == null) {
                    // Establishing failed while the old interface was up, so the old one is
                    // stopped and closed first and the retry uses last_builder, which equals
                    // builder here.
                    stopNative(prev);
                    stopVPN(prev);
                    prev = null;

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignored) {
                    }

                    vpn = startVPN(last_builder);
                }

                // Normal case: the new interface is up, so the old one is torn down only now.
                if (prev != null) {
                    stopNative(prev);
                    stopVPN(prev);
                }
            }

            // Runs for both branches; stopNative left tunnelThread null, so startNative starts a
            // fresh loop on the current descriptor.
            startNative(vpn, listAllowed, listRule);

            removeWarningNotifications();
            updateEnforcingNotification();
        }

        /**
         * Tears the interface down and empties the maps, then leaves the foreground; with
         * show_stats the waiting notification keeps the service alive in state waiting, otherwise
         * the service stops itself.
         */
        private void stop() {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

            // Stop native service
            boolean clear = prefs.getBoolean("clear_onreload", true);
            if (vpn != null) {
                stopNative(vpn);
                stopVPN(vpn);

                try {
                    vpn.close();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
                vpn = null;
                unprepare();
            }

            if (state == State.enforcing) {
                stopForeground(true);

                if (prefs.getBoolean("show_stats", false)) {
                    startForeground(NOTIFY_WAITING, getWaitingNotification());
                    state = State.waiting;
                } else {
                    state = State.none;
                    stopSelf();
                }
            }
        }

        private void watchdog(SecuredSharedPreferences prefs) {
            // Restarts protection when it should be on but no interface exists, e.g. after the
            // native loop exited.
            if (vpn == null && prefs.getBoolean("blockerEnabled", false)) {
                start();
            }
        }

        /**
         * Prepares the lookup maps and starts the native loop. Filter and notify maps are filled
         * only when their preferences are on. The loop runs only when log, log_app or filter is
         * on; rcode defaults to "3", and a SOCKS5 proxy is set or cleared before jni_start.
         */
        private void startNative(final ParcelFileDescriptor vpn, List<Rule> listAllowed, List<Rule> listRule) {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean log = prefs.getBoolean("log", false);
            boolean log_app = prefs.getBoolean("log_app", false);
            boolean filter = prefs.getBoolean("filter", false);

            if (filter) {
                prepareUidAllowed(listAllowed, listRule);
                prepareForwarding();
            } else {
                mapUidKnown.clear();
                mapHostsBlocked.clear();
                mapForward.clear();
            }

            if (log_app) {
                prepareNotify(listRule);
            } else
                mapNoNotify.clear();

            if (log || log_app || filter) {
                final int rcode = Integer.parseInt(prefs.getString("rcode", "3"));

                // SOCKS5 proxy
                if (prefs.getBoolean("socks5_enabled", false)) {
                    jni_socks5(
                            prefs.getString("socks5_addr", ""),
                            Integer.parseInt(prefs.getString("socks5_port", "0")),
                            prefs.getString("socks5_username", ""),
                            prefs.getString("socks5_password", ""));
                } else {
                    jni_socks5("", 0, "", "");
                }

                // Start native service
                if (tunnelThread == null) {
                    String msg = "Starting tunnel thread context=" + jni_context;
                    jni_start(jni_context, 100);

                    if (vpn != null) {
                        tunnelThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = "Running tunnel context=" + jni_context;

                                msg = "jni_run(jni_context=" + jni_context + ", vpnDescriptor.getFd()=" + vpn.getFd() + ", mapForward.containsKey(53)=" + mapForward.containsKey(53) + ", rcode=" + rcode + "); ";
                                // Blocks until jni_stop; the flag tells native code whether a
                                // forwarding rule exists for port 53.
                                jni_run(jni_context, vpn.getFd(), mapForward.containsKey(53), rcode);

                                // Cleared by the thread itself so the join loop in stopNative
                                // ends.
                                tunnelThread = null;
                            }
                        });
                        tunnelThread.start();
                    }
                }
            }
        }

        /**
         * Decides which installed apps may use the current network: it determines whether the
         * network counts as metered, then keeps a rule unless it is blocked for that network type
         * without an active screen exception, or blocked while roaming on a metered network.
         * Nothing is allowed while disconnected.
         */
        private List<Rule> getAllowedRules(List<Rule> listInstalled) {
            List<Rule> listAllowed = new ArrayList<>();
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

            boolean wifi = Util.isWifiActive(BlockerService.this);
            boolean metered = Util.isMeteredNetwork(BlockerService.this);
            boolean useMetered = prefs.getBoolean("use_metered", false);

            Set<String> ssidHomes = prefs.getStringSet("wifi_homes", new HashSet<String>());
            String ssidNetwork = Util.getWifiSSID(BlockerService.this);
            String generation = Util.getNetworkGeneration(BlockerService.this);
            boolean unmetered_2g = prefs.getBoolean("unmetered_2g", false);
            boolean unmetered_3g = prefs.getBoolean("unmetered_3g", false);
            boolean unmetered_4g = prefs.getBoolean("unmetered_4g", false);
            boolean roaming = Util.isRoaming(BlockerService.this);
            boolean national_roaming = prefs.getBoolean("national_roaming", false);
            boolean eu_roaming = prefs.getBoolean("eu_roaming", false);
            boolean tethering = prefs.getBoolean("tethering", false);
            boolean filter = prefs.getBoolean("filter", false);

            last_connected = Util.isConnected(BlockerService.this);

            // From O_MR1 the home-network list is emptied, so the home SSID check below never
            // applies there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                ssidHomes.clear();

            // Wi-Fi counts as unmetered unless use_metered asks to honour the system's metered
            // flag.
            if (wifi && !useMetered)
                metered = false;

            // On Wi-Fi outside the listed home networks the network counts as metered; a network
            // named Cafe matches a home entry Cafe or "Cafe" in quotes.
            if (wifi && ssidHomes.size() > 0 && !ssidHomes.contains(ssidNetwork) && !ssidHomes.contains("\"" + ssidNetwork + "\"")) {
                String msg = "!@home=" + ssidNetwork + " homes=" + TextUtils.join(",", ssidHomes);
                metered = true;
            }

            // A mobile generation marked unmetered overrides, e.g. unmetered_4g with generation
            // "4G" gives metered false.
            if ((unmetered_2g && "2G".equals(generation)) ||
                    (unmetered_3g && "3G".equals(generation)) ||
                    (unmetered_4g && "4G".equals(generation)))
                metered = false;

            last_metered = metered;

            // Roaming inside the EU, or inside the home country, is not treated as roaming when
            // the matching option is on.
            if (roaming && eu_roaming)
                roaming = !Util.isEU(BlockerService.this);

            if (roaming && national_roaming)
                roaming = !Util.isNational(BlockerService.this);

            if (last_connected && listInstalled != null) {
                for (Rule rule : listInstalled) {
                    boolean blocked = (metered ? rule.other_blocked : rule.wifi_blocked);
                    boolean screen = (metered ? rule.screen_other : rule.screen_wifi);
                    // E.g. metered network, other_blocked true, screen_other true, screen on:
                    // blocked && (!screen || !last_interactive) is false, so the app is allowed
                    // until a reload after the screen turns off.
                    if (!(blocked && (!screen || !last_interactive)) &&
                            !(metered && rule.roaming && roaming))
                        listAllowed.add(rule);
                }
            }
            return listAllowed;
        }

        /**
         * Builds the tun configuration from preferences: local addresses, DNS servers when
         * filtering, IPv4 routes (everything, or everything except excluded ranges when subnet is
         * on), an IPv6 route, the MTU from native code, and the apps that bypass the tunnel.
         */
        private Builder getBuilder(List<Rule> listAllowed, List<Rule> listRule) {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

            boolean subnet = prefs.getBoolean("subnet", false);
            boolean tethering = prefs.getBoolean("tethering", false);
            boolean lan = prefs.getBoolean("lan", false);
            boolean ip6 = prefs.getBoolean("ip6", true);

            boolean filter = prefs.getBoolean("filter", false);
            boolean system = prefs.getBoolean("manage_system", false);

            // Build VPN service
            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));

            // VPN address
            String vpn4 = prefs.getString("vpn4", "10.1.10.1");
            String msg = "Using VPN4=" + vpn4;
            // Single-host prefixes, /32 for IPv4 and /128 for IPv6, give the interface one address
            // each.
            builder.addAddress(vpn4, 32);
            if (ip6) {
                String vpn6 = prefs.getString("vpn6", "fd00:1:fd00:1:fd00:1:fd00:1");
                msg = "Using VPN6=" + vpn6;
                builder.addAddress(vpn6, 128);
            }


            // DNS address
            if (filter)
                for (InetAddress dns : getDns(BlockerService.this)) {
                    // IPv6 DNS servers are used only when IPv6 is routed.
                    if (ip6 || dns instanceof Inet4Address) {
                        msg = "Using DNS=" + dns;
                        builder.addDnsServer(dns);
                    }
                }

            // Subnet mode routes IPv4 as CIDRs covering everything but the excluded ranges, so
            // traffic to excluded ranges does not enter the tunnel.
            if (subnet) {
                List<IPUtil.CIDR> listExclude = new ArrayList<>();
                listExclude.add(new IPUtil.CIDR("127.0.0.0", 8)); // localhost

                // Tethering subnets
                if (tethering && !lan) {
                    listExclude.add(new IPUtil.CIDR("192.168.42.0", 23));
                    listExclude.add(new IPUtil.CIDR("192.168.44.0", 24));
                    listExclude.add(new IPUtil.CIDR("192.168.49.0", 24));
                }

                // Private LAN ranges
                if (lan) {
                    listExclude.add(new IPUtil.CIDR("10.0.0.0", 8));
                    listExclude.add(new IPUtil.CIDR("172.16.0.0", 12));
                    listExclude.add(new IPUtil.CIDR("192.168.0.0", 16));
                }

                // Carrier specific exclusions
                Configuration config = getResources().getConfiguration();
                // Extra exclusions selected by the mcc and mnc of the device configuration.
                if (config.mcc == 310 &&
                        (config.mnc == 160 || config.mnc == 200 ||
                                config.mnc == 210 || config.mnc == 220 ||
                                config.mnc == 230 || config.mnc == 240 ||
                                config.mnc == 250 || config.mnc == 260 ||
                                config.mnc == 270 || config.mnc == 310 ||
                                config.mnc == 490 || config.mnc == 660 ||
                                config.mnc == 800)) {
                    listExclude.add(new IPUtil.CIDR("66.94.2.0", 24));
                    listExclude.add(new IPUtil.CIDR("66.94.6.0", 23));
                    listExclude.add(new IPUtil.CIDR("66.94.8.0", 22));
                    listExclude.add(new IPUtil.CIDR("208.54.0.0", 16));
                }

                if ((config.mcc == 310 &&
                        (config.mnc == 4 ||
                                config.mnc == 5 || config.mnc == 6 ||
                                config.mnc == 10 || config.mnc == 12 ||
                                config.mnc == 13 || config.mnc == 350 ||
                                config.mnc == 590 || config.mnc == 820 ||
                                config.mnc == 890 || config.mnc == 910)) ||
                        (config.mcc == 311 &&
                                (config.mnc == 12 || config.mnc == 110 ||
                                        (config.mnc >= 270 && config.mnc <= 289) ||
                                        config.mnc == 390 ||
                                        (config.mnc >= 480 && config.mnc <= 489) ||
                                        config.mnc == 590)) ||
                        (config.mcc == 312 && config.mnc == 770)) {
                    listExclude.add(new IPUtil.CIDR("66.174.0.0", 16));
                    listExclude.add(new IPUtil.CIDR("66.82.0.0", 15));
                    listExclude.add(new IPUtil.CIDR("69.96.0.0", 13));
                    listExclude.add(new IPUtil.CIDR("70.192.0.0", 11));
                    listExclude.add(new IPUtil.CIDR("97.128.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("174.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("72.96.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("75.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("97.0.0.0", 10));
                }

                // Multicast
                listExclude.add(new IPUtil.CIDR("224.0.0.0", 3));

                // The sweep below needs the exclusions in ascending start order, since each gap
                // runs from the end of one exclusion to the start of the next.
                Collections.sort(listExclude);

                try {
                    InetAddress start = InetAddress.getByName("0.0.0.0");
                    for (IPUtil.CIDR exclude : listExclude) {
                        msg = "Exclude " + exclude.getStart().getHostAddress() + "..." + exclude.getEnd().getHostAddress();
                        for (IPUtil.CIDR include : IPUtil.toCIDR(start, IPUtil.minus1(exclude.getStart())))
                            try {
                                builder.addRoute(include.address, include.prefix);
                            } catch (Throwable ex) {
                                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                            }
                        start = IPUtil.plus1(exclude.getEnd());
                    }
                    for (IPUtil.CIDR include : IPUtil.toCIDR("224.0.0.0",
                            lan ? "255.255.255.254" : "255.255.255.255"))
                        try {
                            builder.addRoute(include.address, include.prefix);
                        } catch (Throwable ex) {
                            msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                        }
                } catch (UnknownHostException ex) {
                    msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                }
            } else
                builder.addRoute("0.0.0.0", 0);

            msg = "IPv6=" + ip6;
            // 2000::/3 is the global unicast range, so only public IPv6 traffic enters the tunnel.
            if (ip6)
                builder.addRoute("2000::", 3);

            // MTU
            int mtu = jni_get_mtu();
            msg = "MTU=" + mtu;
            // The MTU comes from native code so interface and tunnel loop agree on packet size.
            builder.setMtu(mtu);

            try {
                // This app always bypasses its own VPN, which matches isAddressAllowed passing
                // traffic from its own uid.
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException ex) {
                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
            }

            // Exclude applications from the VPN
            if (last_connected && !filter) {
                // Without filtering, allowed apps bypass the tunnel and only the remaining apps'
                // traffic enters it; with filtering, every app is routed except those whose rule
                // has apply off, and system apps unless manage_system is on.
                for (Rule rule : listAllowed) {
                    try {
                        builder.addDisallowedApplication(rule.info.packageName);
                    } catch (PackageManager.NameNotFoundException ex) {
                        msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                    }
                }
            } else if (filter) {
                for (Rule rule : listRule)
                    if (!rule.apply || (!system && rule.system))
                        try {
                            msg = "Not routing " + rule.info.packageName;
                            builder.addDisallowedApplication(rule.info.packageName);
                        } catch (PackageManager.NameNotFoundException ex) {
                            msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
                        }
            }

            // Build configure intent
            Intent configure = new Intent(BlockerService.this, HomeScreenActivity.class);
            // Lets the system VPN settings open the home screen.
            PendingIntent pi = PendingIntent.getActivity(BlockerService.this, 0, configure, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(pi);

            return builder;
        }

        /**
         * Rebuilds mapNoNotify with the uids of rules whose notify flag is set, limited to
         * non-system apps unless manage_system is on; left empty when notify_access is off.
         */
        private void prepareNotify(List<Rule> listRule) {
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

            // Get settings
            boolean notify = prefs.getBoolean("notify_access", false);
            boolean system = prefs.getBoolean("manage_system", false);

            mapNoNotify.clear();
            if (notify)
                for (Rule rule : listRule)
                    if (rule.notify && (system || !rule.system))
                        mapNoNotify.put(rule.info.applicationInfo.uid, true);
        }

        /**
         * Loads forwarding rows into mapForward keyed by destination port; a later row for the
         * same port replaces an earlier one, and the protocol column is stored in the Forward but
         * not used as key.
         */
        private void prepareForwarding() {
            mapForward.clear();
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean filter = prefs.getBoolean("filter", false);
            if (filter) {
                Cursor cursor = null;
                try {
                    cursor = DatabaseHelper.getInstance(BlockerService.this).getForwarding();
                    // Column indexes are read only after the first moveToNext succeeds, so an
                    // empty result leaves the map empty.
                    if (cursor != null && cursor.moveToNext()) {

                        int colProtocol = cursor.getColumnIndex("protocol");
                        int colDPort = cursor.getColumnIndex("dport");
                        int colRAddr = cursor.getColumnIndex("raddr");
                        int colRPort = cursor.getColumnIndex("rport");
                        int colRUid = cursor.getColumnIndex("ruid");
                        do {
                            Forward fwd = new Forward();
                            fwd.protocol = cursor.getInt(colProtocol);
                            fwd.dport = cursor.getInt(colDPort);
                            fwd.raddr = cursor.getString(colRAddr);
                            fwd.rport = cursor.getInt(colRPort);
                            fwd.ruid = cursor.getInt(colRUid);

                            mapForward.put(fwd.dport, fwd);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Packs the broadcast and its action into a message for the command thread.
         */
        public void queueWifiHotspotClientDetector(Intent intent, String action) {

            if (commandHandler != null) {
                Message msg = commandHandler.obtainMessage();
                msg.obj = intent;
                Bundle bundle = new Bundle();
                bundle.putString("action",action);
                msg.setData(bundle);
                msg.what = HOT_SPOT_MESSAGE_INTENT;
                commandHandler.sendMessage(msg);
            }
        }

        /**
         * Runs on the command thread for Wi-Fi, connectivity and hotspot broadcasts: it starts
         * pending householding once online, suspends protection while this device shares its
         * connection, restores it afterwards, and reloads when the active network changes.
         */
        private void handleWifiHotspotClientDetector(Intent intentMessage, String action) {
            Context context = BlockerService.this;
            SecuredSharedPreferences secureSharedPrefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean theNetworkIsUp = Util.isConnected(context);
            // Sent to the householding receiver whenever the network is up and an update is
            // waiting.
            if (theNetworkIsUp && secureSharedPrefs.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE")) {

                Intent houseHoldingProcess = new Intent(BlockerService.this, RMHouseHoldingReceiver.class);
                houseHoldingProcess.setAction("com.quavitec.privacy.HOUSE_HOLDING");
                BlockerService.this.sendBroadcast(houseHoldingProcess);
            }

            if (ACTION_WIFI_HOTSPOT_CHANGED.equals(action)) {
                // getIntExtra defaults to 0, which matches neither hotspot state.
                int state = intentMessage.getIntExtra("wifi_state", 0);
                if (state == WIFI_HOTSPOT_ENABLED) {
                    // previousBlockerValue doubles as a marker: it is written only if absent, so
                    // repeated hotspot-on events keep the state saved by the first one, and
                    // removing it on hotspot-off restores that state exactly once.
                    if (!secureSharedPrefs.contains("previousBlockerValue")) {
                        secureSharedPrefs.edit().putBoolean("previousBlockerValue", secureSharedPrefs.getBoolean("blockerEnabled", false)).apply();
                        secureSharedPrefs.edit().putBoolean("blockerEnabled", false).apply();

                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1084");
                    }

                } else if (state == WIFI_HOTSPOT_DISABLED) {
                    if (secureSharedPrefs.contains("previousBlockerValue")) {
                        secureSharedPrefs.edit().putBoolean("blockerEnabled", secureSharedPrefs.getBoolean("previousBlockerValue", false)).apply();
                        secureSharedPrefs.edit().remove("previousBlockerValue").apply();
                        BlockerService.start("start after hotspot off", context, BlockerService.class.getSimpleName() + " 1091");
                    }
                }
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                String ipAddress = getLocalIpAddress(true);

                String msg = "IP Address is " + ipAddress;
                // An IPv4 address containing 192.168.43 is taken as this device hosting a hotspot
                // and handled like the hotspot-on event; any other address restores protection.
                if (ipAddress.contains("192.168.43")) {
                    if (!secureSharedPrefs.contains("previousBlockerValue")) {
                        secureSharedPrefs.edit().putBoolean("previousBlockerValue", secureSharedPrefs.getBoolean("blockerEnabled", false)).apply();
                        secureSharedPrefs.edit().putBoolean("blockerEnabled", false).apply();

                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1105");
                    }

                } else {
                    if (secureSharedPrefs.contains("previousBlockerValue")) {
                        secureSharedPrefs.edit().putBoolean("blockerEnabled", secureSharedPrefs.getBoolean("previousBlockerValue", false)).apply();
                        secureSharedPrefs.edit().remove("previousBlockerValue").apply();
                        BlockerService.start("start after hotspot off", context, BlockerService.class.getSimpleName() + " 1112");
                    }
                }


                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // Reloads only when connected and the network type or extra info differs from the
                // last seen, e.g. moving from Wi-Fi to mobile data; a disconnect forgets the
                // previous network, so the next connection always reloads.
                if ((currentNetworkInfo != null) && (currentNetworkInfo.getExtraInfo() != null) && (NetworkInfo.DetailedState.CONNECTED == currentNetworkInfo.getDetailedState())) {
                    //connected
                    if (mPreviousNetworkInfo == null) {
                        mPreviousNetworkInfo = currentNetworkInfo;
                        BlockerService.reload("connectivity changed", context, BlockerService.class.getSimpleName() + " 1127");
                    } else {
                        msg = "Previous Network connection is " + mPreviousNetworkInfo.toString();
                        if ((currentNetworkInfo.getType() != mPreviousNetworkInfo.getType()) || (!currentNetworkInfo.getExtraInfo().equals(mPreviousNetworkInfo.getExtraInfo()))) {
                            mPreviousNetworkInfo = currentNetworkInfo;
                            BlockerService.reload("connectivity changed", context, BlockerService.class.getSimpleName() + " 1135");
                        }
                    }
                } else {
                    mPreviousNetworkInfo = null;
                }
            }
        }

        /**
         * Returns the first non-loopback address of the requested family across all interfaces, or
         * "" when there is none or interfaces cannot be listed. IPv6 results lose the zone suffix
         * and are upper-cased, e.g. fe80::1%wlan0 becomes FE80::1.
         */
        public String getLocalIpAddress(boolean useIPv4) {
            List<NetworkInterface> interfaces;
            try {
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                if (interfaces == null) {
                    return "";
                }
            } catch (SocketException e) {
                return "";
            }
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = null;
                if (intf != null) {
                    addrs = Collections.list(intf.getInetAddresses());
                }

                if (addrs != null) {
                    for (InetAddress addr : addrs) {
                        if (addr != null && !addr.isLoopbackAddress()) {
                            String curIPAddress = addr.getHostAddress();
                            boolean isIPv4 = !TextUtils.isEmpty(curIPAddress) && curIPAddress.indexOf(':') < 0;
                            if (useIPv4) {
                                if (isIPv4) {
                                    return curIPAddress;
                                }
                            } else if (!isIPv4) {
                                int delim = curIPAddress.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? curIPAddress.toUpperCase() : curIPAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
            return "";
        }


        /**
         * Called from onStartCommand; counts the intent and posts it as MSG_SERVICE_INTENT to this
         * same handler.
         */
        public void queue(Intent intent) {
            synchronized (this) {
                queue++;
                reportQueueSize();
            }

            if (commandHandler != null) {
                Message msg = commandHandler.obtainMessage();
                msg.obj = intent;
                msg.what = MSG_SERVICE_INTENT;
                commandHandler.sendMessage(msg);
            }
        }


        public void loadDefinitions() {
            // Posts MSG_LOAD_DEFINITION so loadTrackerDefinition runs on the command thread.
            if (commandHandler != null) {
                commandHandler.sendEmptyMessage(MSG_LOAD_DEFINITION);
            }
        }

    }

    /**
     * Runs on the log thread fed by logPacket; it sets isBlockable and protectionFlagValue and may
     * overwrite packet.allowed before storing, after isAddressAllowed has already answered native
     * code.
     */
    public final class LogHandler extends Handler {

        public LogHandler(Looper looper) {
            super(looper);
        }

        /**
         * Stores the raw packet when log is on, classifies the host against the effective
         * protection level, and when log_app is on records per-app access and refreshes the host's
         * filter entries.
         */
        private void log(Packet packet, int mask, boolean interactive) {
            // Get settings
            SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean log = prefs.getBoolean("log", false);
            boolean log_app = prefs.getBoolean("log_app", false);

            // Traffic log
            DatabaseHelper dh = DatabaseHelper.getInstance(BlockerService.this);
            if (log) {
                dh.insertLog(packet, packet.dname,mask, interactive);
            }


            // The resolved name is preferred over the raw address.
            String host = packet.dname == null ? packet.daddr : packet.dname;
            if (host != null) {
                host = host.trim();
            }

            packet.isBlockable = 0;
            packet.protectionFlagValue = 0;

            // Global level, default "STANDARD"; APP_PROTECTION_LEVEL_<uid> overrides it and falls
            // back to the global level when missing or blank.
            String protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                protectionLevel = "STANDARD";
            }
            String appProtectionLevel = prefs.getString("APP_PROTECTION_LEVEL_" + packet.uid,protectionLevel);
            if (appProtectionLevel == null || appProtectionLevel.trim().length() == 0) {
                appProtectionLevel = protectionLevel;
            }

            boolean blockerEnabled = prefs.getBoolean("blockerEnabled", false);
            // App-blocked packets keep the decision made in isAddressAllowed.
            if (!packet.appBlocked) {
                // Protection off (blocker disabled or level NO): traffic is allowed, but hosts the
                // advanced check would block are marked blockable.
                if (!blockerEnabled || TextUtils.equals(appProtectionLevel, "NO") || (TextUtils.equals(protectionLevel, "NO") && TextUtils.isEmpty(appProtectionLevel))) {
                    packet.allowed = true;
                    if (checkInAdvanceProtection(host, packet.packageName, packet.uid)) {
                        packet.isBlockable = 1;
                    }
                } else {
                    boolean isRecordPresent = false;
                    // Custom URL records (flag value 12) take precedence and only the first row is
                    // used: a null block column means allowed, and protectionFlagValue takes the
                    // row's value or -1.
                    if(isCustomUrlAvailable) {
                        Cursor redmorphCursor = null;
                        try {
                            redmorphCursor = DatabaseHelper.getInstance(BlockerService.this).getRecordsForUidUrlAndFlagValue(packet.uid, packet.packageName, host, 12);
                            if (redmorphCursor != null) {
                                while (redmorphCursor.moveToNext()) {
                                    isRecordPresent = true;
                                    int protectionFlagColumn = redmorphCursor.getColumnIndex("protection_flag");
                                    int blockFlagColumn = redmorphCursor.getColumnIndex("block");
                                    int isBlocked = -1;
                                    if (!redmorphCursor.isNull(blockFlagColumn)) {
                                        isBlocked = redmorphCursor.getInt(blockFlagColumn);
                                    }
                                    packet.protectionFlagValue = -1;
                                    if (!redmorphCursor.isNull(protectionFlagColumn)) {
                                        packet.protectionFlagValue = redmorphCursor.getInt(protectionFlagColumn);
                                    }
                                    packet.allowed = (isBlocked == -1) ? true : false;
                                    break;
                                }
                            }
                        } finally {
                            if (redmorphCursor != null)
                                redmorphCursor.close();
                        }
                    }
                    // Without a custom record the level decides: ADVANCED for both app and global
                    // passes hosts whose domain appears in the package name, CUSTOM with a recent
                    // level uses that level, and otherwise the app level or, when empty, the
                    // global level selects the standard (flag 10) or advanced (flag 8) check.
                    if (!isRecordPresent && packet.packageName != null) {
                        if(appProtectionLevel.equalsIgnoreCase("ADVANCED") && protectionLevel.equalsIgnoreCase("ADVANCED")
                                && packet.packageName.contains(RedmorphUtils.getDomain(host))) {
                            packet.allowed = true;
                        } else if(appProtectionLevel.equalsIgnoreCase("CUSTOM") && prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid)) {
                                String recentAppLevel = prefs.getString("RECENT_APP_LEVEL_PROTECTION" + packet.uid, prefs.getString("PROTECTION_LEVEL", "STANDARD"));
                                if ("STANDARD".equalsIgnoreCase(recentAppLevel)) {
                                    packet.allowed = !checkInStandardProtection(host, packet.packageName, packet.uid, prefs);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 10;
                                    }
                                } else if ("ADVANCED".equalsIgnoreCase(recentAppLevel)) {
                                    packet.allowed = !checkInAdvanceProtection(host, packet.packageName, packet.uid);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 8;
                                    }
                                } else if ("NO".equalsIgnoreCase(recentAppLevel)) {
                                    packet.allowed = true;
                                    if (checkInAdvanceProtection(host, packet.packageName, packet.uid)) {
                                        packet.isBlockable = 1;
                                    }
                                }
                            } else if (!TextUtils.isEmpty(appProtectionLevel)) {
                                // && binds tighter than ||, so this reads: app level STANDARD, or
                                // CUSTOM without a recent level while the global level is
                                // STANDARD.
                                if (appProtectionLevel.equalsIgnoreCase("STANDARD") || (appProtectionLevel.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid)) && protectionLevel.equalsIgnoreCase("STANDARD")) {
                                    packet.allowed = !checkInStandardProtection(host, packet.packageName, packet.uid, prefs);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 10;
                                    }
                                } else if (appProtectionLevel.equalsIgnoreCase("ADVANCED") || (appProtectionLevel.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid)) && protectionLevel.equalsIgnoreCase("ADVANCED")) {
                                    packet.allowed = !checkInAdvanceProtection(host, packet.packageName, packet.uid);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 8;
                                    }
                                } else if (appProtectionLevel.equalsIgnoreCase("CUSTOM") && !prefs.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && protectionLevel.equalsIgnoreCase("NO")) {
                                    packet.allowed = true;
                                    if (checkInAdvanceProtection(host, packet.packageName, packet.uid)) {
                                        packet.isBlockable = 1;
                                    }
                                }
                            } else {
                                if (protectionLevel.equalsIgnoreCase("STANDARD")) {
                                    packet.allowed = !checkInStandardProtection(host, packet.packageName, packet.uid, prefs);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 10;
                                    }
                                } else if (protectionLevel.equalsIgnoreCase("ADVANCED")) {
                                    packet.allowed = !checkInAdvanceProtection(host, packet.packageName, packet.uid);
                                    if (!packet.allowed) {
                                        packet.protectionFlagValue = 8;
                                    }
                                }
                            }
                    }
                }
            }

            // Application log
            if (log_app && packet.uid >= 0 && !(packet.uid == 0 && packet.protocol == 17 && packet.dport == 53)) {

                // DNS queries from uid 0 (UDP port 53) are skipped by the condition above; for
                // protocols without ports the port is stored as 0.
                if (packet.protocol != 6 /* TCP */ && packet.protocol != 17 /* UDP */)
                    packet.dport = 0;

                // From Q, traffic to dns.google is always recorded as allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (TextUtils.equals(host, "dns.google"))
                        packet.allowed = true;
                }

                dh.updateAccess(packet, host,packet.packageName);
                // Refreshes mapUidIPFilters for this host so later connections see the access just
                // recorded.
                prepareUidIPFilters(host);
            }

        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_PACKET:
                    // arg1 is the network mask and arg2 the screen flag set by logPacket.
                    log((Packet) msg.obj, msg.arg1, msg.arg2 > 0);
                    break;

                default:
                    String text = "Unknown log messageKey=" + msg.what;
            }
        }
    }

    /**
     * Runs on the DNS thread; all rebuilds of mapUidAllowed, mapUidKnown and mapUidIPFilters
     * happen here one message at a time.
     */
    public final class DnsHandler extends Handler {

        public DnsHandler(Looper looper) {
            super(looper);
        }

        private void insertDns(ResourceRecord rr) {
            DatabaseHelper dh = DatabaseHelper.getInstance(BlockerService.this);
            dh.insertDns(rr);
        }

        private void updateMapUIDAllowed(List<Rule> listRule) {
            // Every uid with an allowed rule maps to true; isAddressAllowed treats a missing uid
            // as blocked.
            synchronized (mapUidAllowed) {
                mapUidAllowed.clear();
                for (Rule rule : listRule) {
                    mapUidAllowed.put(rule.info.applicationInfo.uid, true);
                }
            }
        }

        private void updateMapUIDKnown(List<Rule> listRule) {
            mapUidKnown.clear();
            for (Rule rule : listRule)
                mapUidKnown.put(rule.info.applicationInfo.uid, rule.info.applicationInfo.uid);
        }

        /**
         * Reads stored access rows for one host and records, per packed key, whether each named
         * destination is blocked (block == 1); numeric addresses are skipped because
         * isAddressAllowed looks entries up by resolved name.
         */
        private void updateInMemoryDecisionTree(String sAddress) {

            Cursor cursor = null;
            try {
                DatabaseHelper accessHelper = DatabaseHelper.getInstance(BlockerService.this);
                cursor = accessHelper.getAccessDns(sAddress);

                if (cursor != null && cursor.moveToNext()) {
                    int colUid = cursor.getColumnIndex("uid");
                    int colVersion = cursor.getColumnIndex("version");
                    int colProtocol = cursor.getColumnIndex("protocol");
                    int colDAddr = cursor.getColumnIndex("daddr");
                    int colResource = cursor.getColumnIndex("resource");
                    int colDPort = cursor.getColumnIndex("dport");
                    int colBlock = cursor.getColumnIndex("block");

                    do {
                        int uid = cursor.getInt(colUid);
                        int version = cursor.getInt(colVersion);
                        int protocol = cursor.getInt(colProtocol);
                        String daddr = cursor.getString(colDAddr);
                        String resource = cursor.getString(colResource);
                        int dport = cursor.getInt(colDPort);
                        int block = cursor.getInt(colBlock);

                        boolean blocked = block == 1;

                        // Same packing as in isAddressAllowed; both must stay identical or lookups
                        // miss.
                        long key = ((long) version << 40 | (long) protocol << 32 | (long) (protocol == 6 || protocol == 17 ? dport : 0) << 16) | uid;
                        if (daddr != null && !Util.isNumericAddress(daddr) && mapUidIPFilters != null) {
                            synchronized (mapUidIPFilters) {
                                if (!mapUidIPFilters.containsKey(key))
                                    mapUidIPFilters.put(key, new HashMap<String, Boolean>());

                                mapUidIPFilters.get(key).put(daddr, blocked);
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {

                case MSG_DNS:
                    insertDns((ResourceRecord) msg.obj);
                    break;

                case MSG_PREPARE_LIST_ALLOWED:
                    updateMapUIDAllowed((List<Rule>) msg.obj);
                    break;

                case MSG_PREPARE_LIST_RULE:
                    updateMapUIDKnown((List<Rule>) msg.obj);
                    break;

                case MSG_UPDATE_IN_MEMORY_DECISION_TREE:
                    updateInMemoryDecisionTree(((String) msg.obj));
                    break;

                default:

            }
        }
    }

    /**
     * Chooses DNS servers for the tunnel: up to two configured servers, then system servers
     * without duplicates, loopback or any-local addresses, with IPv6 servers only when ip6 is on;
     * optionally drops servers in private ranges and then falls back to public servers.
     */
    public static List<InetAddress> getDns(Context context) {
        List<InetAddress> listDns = new ArrayList<>();
        List<String> sysDns = Util.getDefaultDNS(context);

        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        boolean ip6 = prefs.getBoolean("ip6", true);
        boolean filter = prefs.getBoolean("filter", false);
        String vpnDns1 = prefs.getString("dns", null);
        String vpnDns2 = prefs.getString("dns2", null);
        String msg = "DNS system=" + TextUtils.join(",", sysDns) + " config=" + vpnDns1 + "," + vpnDns2;

        // Use configured DNS servers
        if (vpnDns1 != null) {
            try {
                InetAddress dns = InetAddress.getByName(vpnDns1);
                if (!dns.isLoopbackAddress() &&
                        !dns.isAnyLocalAddress() &&
                        (ip6 || dns instanceof Inet4Address))
                    listDns.add(dns);
            } catch (Throwable ignored) {
            }
        }

        if (vpnDns2 != null) {
            try {
                InetAddress dns = InetAddress.getByName(vpnDns2);
                if (!dns.isLoopbackAddress() &&
                        !dns.isAnyLocalAddress() &&
                        (ip6 || dns instanceof Inet4Address))
                    listDns.add(dns);
            } catch (Throwable ex) {
                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
            }
        }

        // Use system DNS servers (and prevent loop)
        if (listDns.size() == 2)
            return listDns;

        // Reached with zero or one configured server; system servers fill up the list.
        for (String def_dns : sysDns)
            try {
                InetAddress ddns = InetAddress.getByName(def_dns);
                if (!listDns.contains(ddns) && !ddns.isLoopbackAddress() && !ddns.isAnyLocalAddress() &&
                        (ip6 || ddns instanceof Inet4Address)) {
                    listDns.add(ddns);
                }
            } catch (Throwable ex) {
                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
            }

        // Size before private servers are removed, used below to detect removals.
        int count = listDns.size();

        boolean lan = prefs.getBoolean("lan", false);
        // Private-range removal needs lan, use_hosts and filter all on.
        boolean tethering = prefs.getBoolean("use_hosts", false);

        // Remove DNS servers in private LAN ranges
        if (lan && tethering && filter) {
            try {

                List<Pair<InetAddress, Integer>> network = new ArrayList<>();
                network.add(new Pair<>(InetAddress.getByName("10.0.0.0"), 8));
                network.add(new Pair<>(InetAddress.getByName("172.16.0.0"), 12));
                network.add(new Pair<>(InetAddress.getByName("192.168.0.0"), 16));

                for (Pair<InetAddress, Integer> ipnet : network) {
                    BigInteger start = new BigInteger(1, ipnet.first.getAddress());
                    BigInteger mask = BigInteger.valueOf(-1).shiftLeft(ipnet.first.getAddress().length * 8 - ipnet.second);
                    start = start.and(mask);
                    // Iterates over a copy so removing from listDns does not disturb the loop.
                    List<InetAddress> listFilter = new ArrayList<>(listDns);
                    for (InetAddress dns : listFilter) {
                        // Only same-length addresses are compared, so IPv6 servers never match
                        // these IPv4 ranges.
                        if (ipnet.first.getAddress().length == dns.getAddress().length) {
                            BigInteger host = new BigInteger(1, dns.getAddress());
                            host = host.and(mask);
                            if (start.equals(host)) {
                                msg = "Local DNS server host=" + ipnet.first + "/" + ipnet.second + " dns=" + dns;
                                listDns.remove(dns);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
            }
        }

        // Fall back to Google public DNS servers when none are left or some were removed
        if (listDns.size() == 0 || listDns.size() < count)
            try {
                listDns.add(InetAddress.getByName("8.8.8.8"));
                listDns.add(InetAddress.getByName("8.8.4.4"));
                if (ip6) {
                    listDns.add(InetAddress.getByName("2001:4860:4860::8888"));
                    listDns.add(InetAddress.getByName("2001:4860:4860::8844"));
                }
            } catch (Throwable ex) {
                msg = ex.toString() +"\n"+ Log.getStackTraceString(ex);
            }

        msg = "Get DNS=" + TextUtils.join(",", listDns);

        return listDns;
    }
}
