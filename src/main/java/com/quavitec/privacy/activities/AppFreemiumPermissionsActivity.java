/*
 * Shows the permissions that one installed app has been granted, grouped into expandable
 * categories of plain-language descriptions. The target package name comes from the launching
 * intent's "packageName" extra. getPermissionsByPackageName turns the granted permissions into one
 * numbered text block. onCreate then runs substring checks over that text to fill
 * appPermissionsList, a map from category title to description lines, plus the flat
 * otherPermissions list, which is added as the final group. An adapter renders the map in an
 * ExpandableListView, and lastPosition keeps at most one group open at a time.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.SelectedAppPermissionsAdapter;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AppFreemiumPermissionsActivity extends AppCompatActivity {
    /**
     * Expandable list that shows one group per category key in appPermissionsList; it is bound
     * once in onCreate and only when that map has entries.
     */
    public ExpandableListView mAppConnectionsListView;
    /**
     * Package being inspected, read from the intent extras; it is used both for the permission
     * lookup and for the system settings link, and stays null when the intent carries no extras.
     */
    public String packageName;
    /**
     * Category title to description lines; a LinkedHashMap so groups appear in the order the
     * checks below insert them, and a repeated put of the same title replaces its lines but keeps
     * its original position.
     */
    public LinkedHashMap<String, List<String>> appPermissionsList = new LinkedHashMap<>();
    /**
     * Index of the group most recently expanded; it starts at 0 so the first group is the one
     * opened initially, and the expand listener updates it.
     */
    public int lastPosition = 0;
    /**
     * Flat description lines for permissions without their own category; the list itself, not a
     * copy, becomes the value of the last group.
     */
    public List<String> otherPermissions = new ArrayList<>();

    /**
     * Builds one line per granted permission, numbered from 1 in the order the package declares
     * them. Only permissions whose flag has REQUESTED_PERMISSION_GRANTED set are included.
     * Example: if INTERNET is granted and CAMERA is requested but not granted, the result is "1.
     * android.permission.INTERNET\n". The builder is empty when nothing is granted, when the app
     * requests nothing, or when the package is not found.
     */
    public StringBuilder getPermissionsByPackageName(String packageName) {
        StringBuilder permissionList = new StringBuilder();
        try {
            PackageManager pm = this.getPackageManager();
            // GET_PERMISSIONS asks for requestedPermissions and the parallel
            // requestedPermissionsFlags array, so index p in one array describes the same
            // permission in the other.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                // Counts only the granted entries, so numbering stays consecutive even when
                // ungranted requests are skipped.
                int permissionCount = 1;
                for (int p = 0; p < packageInfo.requestedPermissions.length; p++) {
                    if ((packageInfo.requestedPermissionsFlags[p] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        String permName = packageInfo.requestedPermissions[p];
                        permissionList.append(permissionCount++).append(". ").append(permName).append("\n");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged, so the caller receives the empty builder and takes
            // its no-permission branch.
            e.printStackTrace();
        }
        return permissionList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_freemium_permissions);

        // The StrictMode policies apply only when this comparison returns true. When active, the
        // thread policy logs disk reads, disk writes and network calls made on the calling (main)
        // thread. The VM policy logs leaked SQLite and closeable objects and then kills the
        // process through penaltyDeath.
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        mAppConnectionsListView = findViewById(R.id.listView_appConnections);
        LoadingDots appConnectionLoader = findViewById(R.id.loadingDots);
        // The loading dots are hidden from the start, because the whole list is computed
        // synchronously inside onCreate before the screen is shown.
        appConnectionLoader.setVisibility(View.GONE);

        ImageView backButton = findViewById(R.id.backButton);
        TextView headerTextTV = findViewById(R.id.headerTextTV);
        ImageView appSettings = findViewById(R.id.image_appSettings);
        TextView txtNoPermission = findViewById(R.id.txtNoPermission);
        RelativeLayout mNoPermissionTextRL = findViewById(R.id.noPermissionRL);
        // The no-permission panel starts hidden and becomes visible only in the empty-text branch
        // further down.
        mNoPermissionTextRL.setVisibility(View.GONE);

        headerTextTV.setText(getResources().getString(R.string.security_permission_text));

        // Fonts are loaded from app resources through the application context; the medium weight
        // is used for the header and the regular weight for the empty-state message.
        Typeface rubik_medium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubik_regular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        headerTextTV.setTypeface(rubik_medium);
        txtNoPermission.setTypeface(rubik_regular);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            packageName = bundle.getString("packageName");

        // Always returns a non-null builder, so the emptiness test below needs no null check.
        StringBuilder permissions = getPermissionsByPackageName(packageName);
        String perms = permissions.toString();

        if(!TextUtils.isEmpty(permissions)) {
            // Every check from here tests whether the entire numbered text contains a token, and
            // the match is case-sensitive. A check therefore fires when any granted permission
            // name contains the token anywhere, and one permission can trigger several checks.
            // Checks that add a group insert it in the order they run, which fixes the display
            // order of the groups.
            if (perms.contains("Location")) {
                List<String> trackLocationChild = new ArrayList<>();
                trackLocationChild.add(getString(R.string.course_location_text));
                trackLocationChild.add(getString(R.string.fine_location_text));
                appPermissionsList.put(getString(R.string.track_location_text), trackLocationChild);
            }

            if (perms.contains("android.permission.MANAGE_ACCOUNTS")) {
                List<String> trackAccountsChild = new ArrayList<>();
                trackAccountsChild.add(getString(R.string.account_authenticator_text));
                trackAccountsChild.add(getString(R.string.manage_accountlist_text));
                trackAccountsChild.add(getString(R.string.authentication_credentials_text));

                appPermissionsList.put(getString(R.string.access_accounts_text), trackAccountsChild);
            }

            if (perms.contains("NETWORK_STATE")) {
                List<String> trackAccountsChild = new ArrayList<>();
                trackAccountsChild.add("Access network");
                trackAccountsChild.add("Change network range");
                appPermissionsList.put("Network Access", trackAccountsChild);
            }

            // Matches any granted name containing "LOCATION"; for example, ACCESS_FINE_LOCATION
            // alone adds the whole six-line "Access Location" group.
            if (perms.contains("LOCATION")) {
                List<String> trackLocationChild = new ArrayList<>();
                trackLocationChild.add("Access coarse location");
                trackLocationChild.add("Access fine location");
                trackLocationChild.add("Access location extra commands");
                trackLocationChild.add("Control location updates");
                trackLocationChild.add("Location hardware");
                trackLocationChild.add("Install location provider");
                appPermissionsList.put("Access Location", trackLocationChild);
            }

            if (perms.contains("GET_ACCOUNTS")) {
                List<String> accessAccountChild = new ArrayList<>();
                accessAccountChild.add("Get account");
                accessAccountChild.add("Get accounts privileged");
                accessAccountChild.add("Get package size");
                accessAccountChild.add("Retrieve running applications");
                accessAccountChild.add("Read input state");
                accessAccountChild.add("Read phone state");
                accessAccountChild.add("Read sync settings");
                accessAccountChild.add("Read sync stats");
                accessAccountChild.add("Account manager");
                accessAccountChild.add("Modify  phone state");
                appPermissionsList.put("Access Account", accessAccountChild);
            }

            if (perms.contains("CALL_PHONE")) {
                List<String> accessCallLogChild = new ArrayList<>();
                accessCallLogChild.add("Make phone calls");
                accessCallLogChild.add("Call privileged");
                accessCallLogChild.add("Read sensitive logs");
                accessCallLogChild.add("Write call log");
                accessCallLogChild.add("Bind incall service");
                appPermissionsList.put("Access Call Logs", accessCallLogChild);
            }

            if (perms.contains("READ_CONTACTS")) {
                List<String> accessContactsChild = new ArrayList<>();
                accessContactsChild.add("Read contacts");
                accessContactsChild.add("Write contacts");
                accessContactsChild.add("Make phone calls");
                appPermissionsList.put("Access Contacts", accessContactsChild);
            }

            // ACCESS_WIFI_STATE, CHANGE_WIFI_STATE and CHANGE_WIFI_MULTICAST_STATE all contain
            // "WIFI", and any one of them adds the same single group.
            if (perms.contains("WIFI")) {
                List<String> accessWifiChild = new ArrayList<>();
                accessWifiChild.add("Access wifi state");
                accessWifiChild.add("Change wifi multicast state");
                accessWifiChild.add("Change wifi state");
                appPermissionsList.put("Access Wi-Fi", accessWifiChild);
            }

            if (perms.contains("BLUETOOTH")) {
                List<String> accessBluetoothChild = new ArrayList<>();
                accessBluetoothChild.add("Access to bluetooth");
                accessBluetoothChild.add("Bluetooth admin");
                accessBluetoothChild.add("Bluetooth privileged");
                appPermissionsList.put("Access Bluetooth", accessBluetoothChild);
            }

            if (perms.contains("READ_SMS")) {
                List<String> accessMessageChild = new ArrayList<>();
                accessMessageChild.add("Read SMS");
                accessMessageChild.add("Receive SMS");
                accessMessageChild.add("Receive wap push");
                accessMessageChild.add("Send respond via messageKey");
                accessMessageChild.add("Send SMS or MMS");
                accessMessageChild.add("Bind carrier messaging service");
                accessMessageChild.add("Broadcast SMS");
                accessMessageChild.add("Receive MMS");
                appPermissionsList.put("Access Message", accessMessageChild);
            }

            if (perms.contains("VOICEMAIL")) {
                List<String> accessVoicemailChild = new ArrayList<>();
                accessVoicemailChild.add("Read voicemail");
                accessVoicemailChild.add("Write voicemail");
                accessVoicemailChild.add("Add voicemail");
                accessVoicemailChild.add("Write voicemail");
                accessVoicemailChild.add("Add voicemail");
                appPermissionsList.put("Access Voicemail", accessVoicemailChild);
            }

            if (perms.contains("ACCESS_NOTIFICATION_POLICY")) {
                List<String> accessNotificationChild = new ArrayList<>();
                accessNotificationChild.add("Read voicemail");
                accessNotificationChild.add("Access notification policy");
                accessNotificationChild.add("Broadcast package removed");
                accessNotificationChild.add("Broadcast sticky (intents)");
                accessNotificationChild.add("Broadcast wap push");
                appPermissionsList.put("Access Notification", accessNotificationChild);
            }

            if (perms.contains("BATTERY")) {
                List<String> accessBatteryChild = new ArrayList<>();
                accessBatteryChild.add("Battery stats");
                accessBatteryChild.add("Request ignore battery optimaizations");
                appPermissionsList.put("Access Battery", accessBatteryChild);
            }

            if (perms.contains("EXTERNAL_STORAGE")) {
                List<String> accessStorageChild = new ArrayList<>();
                accessStorageChild.add("Read external storage");
                accessStorageChild.add("Write external storage");
                appPermissionsList.put("Access Storage", accessStorageChild);
            }

            // From here, checks either add a titled group to the map or append one line to
            // otherPermissions. The appended lines only appear later, inside the single "Other
            // Permissions" group.
            if (perms.contains("BIND_ACCESSIBILITY_SERVICE")) {
                otherPermissions.add("Allows to receives callbacks by the system");
            }

            // Unlike the surrounding checks, this comparison uses equalsIgnoreCase against the
            // whole numbered text instead of searching inside it; the check at 242 works the same
            // way.
            if (perms.equalsIgnoreCase("BIND_APPWIDGET")) {
                otherPermissions.add("Allows to tell which application can access app widget's data");
            }

            if (perms.equalsIgnoreCase("BIND_CARRIER_SERVICES")) {
                otherPermissions.add("Allowed to bind services in carrier apps");
            }

            if (perms.contains("AUTHENTICATE_ACCOUNTS")) {
                List<String> accountsAuthenticationChild = new ArrayList<>();
                accountsAuthenticationChild.add("Authenticator capabilities of the account manager");
                accountsAuthenticationChild.add("Creating accounts");
                accountsAuthenticationChild.add("Obtaining and setting their passwords");
                appPermissionsList.put("Authenticate Accounts", accountsAuthenticationChild);
            }

            if (perms.contains("CREDENTIALS")) {
                List<String> useCredentialsChild = new ArrayList<>();
                useCredentialsChild.add("Act as an account authenticator");
                useCredentialsChild.add("Stores login information to identify you");
                useCredentialsChild.add("Perform actions without having to enter password");
                appPermissionsList.put("Use Credentials", useCredentialsChild);
            }

            if (perms.contains("BIND_CHOOSER_TARGET_SERVICE")) {
                otherPermissions.add("Allows to choose a target for an intent explicitly by another app.");
            }

            if (perms.contains("MODIFY_AUDIO_SETTINGS")) {
                List<String> modifyAudioSettingsChild = new ArrayList<>();
                modifyAudioSettingsChild.add("Access to change audio settings");
                modifyAudioSettingsChild.add("Set volume");
                appPermissionsList.put("Modify Audio Settings", modifyAudioSettingsChild);
            }

            // The token also matches fully qualified names such as
            // com.google.android.c2dm.permission.RECEIVE, because only the tail is tested.
            if (perms.contains("c2dm.permission.RECEIVE")) {
                otherPermissions.add("Allows to receive broadcast from GCM server");
            }

            if (perms.contains("BIND_DREAM_SERVICE")) {
                List<String> dreamServiceChild = new ArrayList<>();
                dreamServiceChild.add("Allows accessed for interactive screensavers");
                appPermissionsList.put("Bind Dream Service", dreamServiceChild);
            }

            if (perms.contains("BIND_INPUT_METHOD")) {
                otherPermissions.add("Provides a standard implementation of an input method");
            }

            if (perms.contains("BIND_MIDI_DEVICE_SERVICE")) {
                otherPermissions.add("A service that implements a virtual MIDI device");
            }

            if (perms.contains("BIND_NOTIFICATION_LISTENER_SERVICE")) {
                otherPermissions.add("Allows app to read notifications when posted or removed");
            }

            if (perms.contains("BIND_PRINT_SERVICE")) {
                otherPermissions.add("Allows to discover, add and update printers");
            }

            if (perms.contains("VIBRATE")) {
                List<String> controlVibrationChild = new ArrayList<>();
                controlVibrationChild.add("Allows vibration access.");
                appPermissionsList.put("Control Vibration", controlVibrationChild);
            }

            if (perms.contains("SET_TIME")) {
                List<String> setTimeChild = new ArrayList<>();
                setTimeChild.add("Allows applications to set the system time.");
                setTimeChild.add("Allows applications to set the system time zone.");
                appPermissionsList.put("Set Time", setTimeChild);
            }

            // Granting either calendar permission adds both the read and write description lines,
            // under the single title "Read Calendar".
            if (perms.contains("READ_CALENDAR") || perms.contains("WRITE_CALENDAR")) {
                List<String> readCalendarChild = new ArrayList<>();
                readCalendarChild.add("Allows to read calendar data.");
                readCalendarChild.add("Allows to write calendar data.");
                appPermissionsList.put("Read Calendar", readCalendarChild);
            }

            if (perms.contains("vending.BILLING")) {
                List<String> inAppBillingChild = new ArrayList<>();
                inAppBillingChild.add("In-app billing requests");
                inAppBillingChild.add("Managing transactions using google play");
                appPermissionsList.put("In-App Billing", inAppBillingChild);
            }

            if (perms.contains("permission.INTERNET")) {
                List<String> permissionInternetChild = new ArrayList<>();
                permissionInternetChild.add("Access to connect to internet");
                appPermissionsList.put("Internet Connectivity", permissionInternetChild);
            }

            // BIND_NOTIFICATION_LISTENER_SERVICE also contains this token, so that one permission
            // appends lines from both this check and the earlier one at 291.
            if (perms.contains("NOTIFICATION_LISTENER_SERVICE")) {
                otherPermissions.add("Allows app to read notifications");
            }

            // BIND_WALLPAPER also triggers the check at 485, so it contributes two wallpaper lines
            // to Other Permissions.
            if (perms.contains("BIND_WALLPAPER") || perms.contains("SET_WALLPAPER")) {
                otherPermissions.add("Allows to apply wallpaper");
            }

            if (perms.contains("BODY_SENSORS")) {
                otherPermissions.add("Allows to access data from sensors.");
            }

            if (perms.contains("CAMERA") || perms.contains("VIDEO_OUTPUT")) {
                List<String> takePictureAndVideosChild = new ArrayList<>();
                takePictureAndVideosChild.add("Allows to click pictures");
                takePictureAndVideosChild.add("Allows an capture video.");
                appPermissionsList.put("Take Pictures And Videos", takePictureAndVideosChild);
            }

            if (perms.contains("CAPTURE_AUDIO_OUTPUT")) {
                List<String> takeAudioChild = new ArrayList<>();
                takeAudioChild.add("Allows an application to record audio.");
                appPermissionsList.put("Capture Audio", takeAudioChild);
            }

            if (perms.contains("CLEAR_APP_CACHE") || perms.contains("DELETE_APP_CACHE")) {
                List<String> clearAppCacheChild = new ArrayList<>();
                clearAppCacheChild.add("Allows to clear the caches");
                clearAppCacheChild.add("Allows to delete the caches");
                appPermissionsList.put("Clear App Cache", clearAppCacheChild);
            }

            // This check appends two separate lines, and the later EXPAND_STATUS_BAR check at 497
            // appends a third.
            if (perms.contains("EXPAND_STATUS_BAR")) {
                otherPermissions.add("Allows to expand status bar");
                otherPermissions.add("collapse the status bar");
            }

            if (perms.contains("INSTALL_PACKAGES")) {
                otherPermissions.add("Allows to install a package");
            }

            if (perms.contains("INSTALL_SHORTCUT")) {
                otherPermissions.add("Allows to install a shortcut");
            }

            if (perms.contains("NFC")) {
                List<String> nearFieldCommunicationChild = new ArrayList<>();
                nearFieldCommunicationChild.add("Allows to perform I/O operations over NFC.");
                nearFieldCommunicationChild.add("Allows to emulate NFC card on device");
                appPermissionsList.put("NFC (Near Field Communication)", nearFieldCommunicationChild);
            }

            if (perms.contains("PACKAGE_USAGE_STATS")) {
                List<String> packageUsageStatsChild = new ArrayList<>();
                packageUsageStatsChild.add("Allows to collect usage statistics");
                appPermissionsList.put("Package Usage Stats", packageUsageStatsChild);
            }

            if (perms.contains("REBOOT")) {
                List<String> rebootChild = new ArrayList<>();
                rebootChild.add("Allows to reboot the device.");
                rebootChild.add("Allows to know when BOOT is completed");
                appPermissionsList.put("Reboot", rebootChild);
            }

            if (perms.contains("READ_FRAME_BUFFER")) {
                otherPermissions.add("Allows to take screen shots");
            }

            if (perms.contains("RECORD_AUDIO")) {
                List<String> recordAudioChild = new ArrayList<>();
                recordAudioChild.add("Allows to record audio.");
                appPermissionsList.put("Record Audio", recordAudioChild);
            }

            if (perms.contains("SET_ALARM")) {
                otherPermissions.add("Allows to set an alarm");
            }

            // The "android.permission." prefix keeps names that only end in STATUS_BAR, such as
            // EXPAND_STATUS_BAR, from matching this check.
            if (perms.contains("android.permission.STATUS_BAR")) {
                otherPermissions.add("Allows to open/close status bar");
                otherPermissions.add("Allows to disable the status bar");
            }

            if (perms.contains("SYSTEM_ALERT_WINDOW")) {
                List<String> systemLevelAlertsChild = new ArrayList<>();
                systemLevelAlertsChild.add("Allows to create alert windows");
                appPermissionsList.put("System-Level Alerts", systemLevelAlertsChild);
            }

            if (perms.contains("TRANSMIT_IR")) {
                List<String> transmitIRChild = new ArrayList<>();
                transmitIRChild.add("Allows infraRed transmission");
                appPermissionsList.put("Transmit IR", transmitIRChild);
            }

            if (perms.contains("USE_FINGERPRINT")) {
                otherPermissions.add("Allows to use fingerprint hardware.");
            }

            if (perms.contains("WAKE_LOCK")) {
                otherPermissions.add("Allows processor not to sleep");
            }

            if (perms.contains("WRITE_GSERVICES")) {
                List<String> writeGoogleServices = new ArrayList<>();
                writeGoogleServices.add("Allows to modify the google service map.");
                appPermissionsList.put("Write Google Services", writeGoogleServices);
            }

            if (perms.contains("WRITE_SECURE_SETTINGS")) {
                List<String> secureSettingsChild = new ArrayList<>();
                secureSettingsChild.add("Allows to read secure system settings");
                secureSettingsChild.add("Allows to write secure system settings.");
                appPermissionsList.put("Secure Settings", secureSettingsChild);
            }

            // From here, a second run of single-line checks appends to otherPermissions. Several
            // tokens repeat earlier checks: BIND_DREAM_SERVICE, MODIFY_AUDIO_SETTINGS,
            // WRITE_GSERVICES and WRITE_SECURE_SETTINGS already created their own groups. Those
            // permissions therefore also get a line under Other Permissions.
            if (perms.contains("BIND_APPWIDGET"))
                otherPermissions.add("Allows access to app widget's data");

            if(perms.contains("BIND_CARRIER_SERVICES"))
                otherPermissions.add("Bind services in carrier apps");

            if(perms.contains("BIND_DREAM_SERVICE"))
                otherPermissions.add("Allows access for interactive screen savers");

            if(perms.contains("BIND_INPUT_METHOD"))
                otherPermissions.add("Provides standard implementation of input method");

            if(perms.contains("BIND_MIDI_DEVICE_SERVICE"))
               otherPermissions.add("Implements a virtual MIDI device");

            if(perms.contains("BIND_PRINT_SERVICE"))
                otherPermissions.add("Allows to add/update printers");

            if(perms.contains("BIND_REMOTEVIEWS"))
                otherPermissions.add("Allows remote adapter to request remote views");

            if(perms.contains("BIND_SCREENING_SERVICE"))
                otherPermissions.add("Allows/disallows incoming calls before they are shown.");

            if(perms.contains("BIND_TV_INPUT"))
                otherPermissions.add("TV input or source HDMI/built-in tuner");

            if(perms.contains("BIND_VOICE_INTERACTION"))
                otherPermissions.add("Allows global voice interactor");

            if(perms.contains("BIND_VPN_SERVICE"))
                otherPermissions.add("Allows to build their own VPN solutions");

            if(perms.contains("BIND_VR_LISTENER_SERVICE"))
                otherPermissions.add("Allows virtual reality (VR) mode.");

            if(perms.contains("BIND_WALLPAPER"))
                otherPermissions.add("Allows live wallpaper behind applications");

            if(perms.contains("CHANGE_CONFIGURATION"))
                otherPermissions.add("Allows to modify the current configuration");

            if(perms.contains("DELETE_PACKAGES"))
                otherPermissions.add("Allows application to delete packages.");

            if(perms.contains("DISABLE_KEYGUARD"))
                otherPermissions.add("Allows applications to disable the keyguard");

            if(perms.contains("EXPAND_STATUS_BAR"))
                otherPermissions.add("Allows to expand/collapse the status bar.");

            if(perms.contains("FACTORY_TEST"))
                otherPermissions.add("Allows running as the root user");

            if(perms.contains("KILL_BACKGROUND_PROCESSES"))
                otherPermissions.add("Allows to kill background processes");

            if(perms.contains("MANAGE_DOCUMENTS"))
                otherPermissions.add("Allows to manage access to documents");

            if(perms.contains("MASTER_CLEAR"))
                otherPermissions.add("Allows to clear contents of the device");

            if(perms.contains("MODIFY_AUDIO_SETTINGS"))
                otherPermissions.add("Allows to modify global audio settings");

            if(perms.contains("MOUNT_FORMAT_FILESYSTEMS"))
                otherPermissions.add("Allows formatting file systems");

            if(perms.contains("MOUNT_UNMOUNT_FILESYSTEMS"))
                otherPermissions.add("Allows mounting/unmounting file systems");

            if(perms.contains("WRITE_APN_SETTINGS"))
                otherPermissions.add("Allows applications to write the APN settings.");

            if(perms.contains("WRITE_GSERVICES"))
                otherPermissions.add("Allows to modify the google service map.");

            if(perms.contains("WRITE_SECURE_SETTINGS"))
                otherPermissions.add("Allows to read/write secure system settings.");

            // "WRITE_SECURE_SETTINGS" does not contain "WRITE_SETTINGS" as a substring, so this
            // line is added only for names that contain that exact sequence.
            if(perms.contains("WRITE_SETTINGS"))
                otherPermissions.add("Allows to read/write the system settings.");

            if(perms.contains("WRITE_SYNC_SETTINGS"))
                otherPermissions.add("Allows to write the sync settings.");

            if(perms.contains("ACCESS_CHECKIN_PROPERTIES"))
                otherPermissions.add("Allows read/write properties for checkin database.");

            // The group is added only when at least one line was collected. It is inserted after
            // every titled category, so it always displays last.
            if(otherPermissions != null && otherPermissions.size() > 0) {
                appPermissionsList.put("Other Permissions", otherPermissions);
            }
        } else {
            // Reached when no permission is granted or the package lookup failed. The panel's
            // message is shown, and the list is not bound because the map stays empty.
            mNoPermissionTextRL.setVisibility(View.VISIBLE);
        }

        // An adapter is created only when at least one category or other line was collected. If
        // the text is non-empty but no token matches, the list gets no adapter and the
        // no-permission panel stays hidden.
        if(appPermissionsList != null && appPermissionsList.size()> 0) {
            SelectedAppPermissionsAdapter selectedAppPermissionsAdapter = new SelectedAppPermissionsAdapter(AppFreemiumPermissionsActivity.this, appPermissionsList);
            mAppConnectionsListView.setAdapter(selectedAppPermissionsAdapter);
            // Opens group 0, the value lastPosition starts with. The expand listener is registered
            // afterwards, so this expansion does not run through it, but lastPosition already
            // records the open group.
            mAppConnectionsListView.expandGroup(lastPosition);
        }

        // keep only one group expanded at a time
        mAppConnectionsListView.setOnGroupExpandListener(groupPosition -> {
            // Example: group 0 is open and the user expands group 3, so group 0 is collapsed and
            // lastPosition becomes 3. Collapsing a group by hand does not change lastPosition, so
            // expanding that same group again collapses nothing.
            if (lastPosition != -1 && groupPosition != lastPosition) {
                mAppConnectionsListView.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });

        backButton.setOnClickListener(v -> {
            // Back arrow in the custom header behaves the same as the system back action.
            onBackPressed();
        });

        appSettings.setOnClickListener(v -> {
            Intent appPermissions;
            // Opens the system app-details screen for the inspected package, where the user can
            // change its permissions.
            appPermissions = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings screen identifies its target app from a "package:" URI that carries the
            // package name read in onCreate.
            appPermissions.setData(Uri.parse("package:" + packageName));
            // The flag starts the settings screen as a new task, separate from this activity's
            // task.
            appPermissions.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appPermissions);
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen on up navigation, then returns the superclass result.
        finish();
        return super.onSupportNavigateUp();
    }

}
