/*
 * Shared preference keys, intent extras, worker input keys, file names, handler message IDs and
 * broadcast action strings. As interface fields they are implicitly public, static and final.
 */
package com.quavitec.intelligent.privacy.sentinel.utils;

public interface SentinelConstants {
    String SENTINEL_APPS_DEFINITIONS_IDENTIFIER = "com.sentinel.apps.definition.identifier";
    String ACTIVATION_PORTAL_BASE_URL = "https://accounts.activation-portal.example/prod_api/";
    int SENTINEL_FOREGROUND_NOTIFICATION_ID = 934442;
    int UPDATE_HOME_SCREEN_STATS = 8;
    int UPDATE_SENTRY_TERRAIN = 9;
    int UPDATE_SENTRY_LIVE_VIEW = 10;
    int DETERMINE_FOREGROUND_APP_MESSAGE_ID = 10;
    int SENTINEL_KILL_BACKGROUND_PROCESSES_MESSAGE_ID = 9;
    int SENTINEL_HOUSE_HOLDING_MESSAGE_ID = 11;
    int SENTINEL_CURB_BACKGROUND_ACTIVITY_FOR_MALICIOUS_APP_MESSAGE_ID = 12;
    String GET_TASKS_PERMISSION = "android.permission.GET_TASKS";
    String PACKAGE_USAGE_STATS_PERMISSION = "android.permission.PACKAGE_USAGE_STATS";
    String SYSTEM_ALERT_WINDOW_PERMISSION = "android.permission.SYSTEM_ALERT_WINDOW";
    /**
     * Preference key where the download service stores the formatted time of the last successful
     * definitions update.
     */
    String SENTINEL_APPS_DEFINITION_LAST_UPDATED_DATE = "SentinelTrackerLastUpdateDate";
    /**
     * Intent extra that carries the definitions URL into DownloadSentinelAppsDefinitionService.
     */
    String SENTINEL_APPS_DEFINITION_URL_KEY = "sentinelDefinitionUrl";
    /**
     * File in the app files directory that the download service writes; the loader prefers it over
     * the bundled raw resource.
     */
    String SENTINEL_APP_DEFINITIONS_FILE_NAME = "sentinel_apps_definition.json";
    /**
     * Placed after an opening brace in place of the decrypted payload's prefix, giving a JSON
     * object whose maliciousApps field holds the rest.
     */
    String JSON_MALICIOUS_APPS_DEFINITION_KEY = "\"maliciousApps\":";
    /**
     * Used both inside a regex character class for splitting and as the end of the prefix, so it
     * must stay a single character.
     */
    String JSON_COLON = ":";
    /**
     * Input data key from which SentinelWorker reads its command label.
     */
    String BACKGROUND_WORKER_COMMAND_KEY = "commandKey";
    /**
     * Removed after each successful definitions update so the suspicious-app bootstrap does not
     * skip.
     */
    String KEY_SETTINGS = "settings";
    String MSG_SETTINGS_UPDATED = "OP_UPDATE_SETTINGS";
    String PAY_WALL_ENABLED_STATUS = "Enabled";
    String PAYWALL_INTENT_EXTRA_KEY = "paywall";
    String PAYWALL_INTENT_EXTRA_VALUE = "paywallCheckRequired";
    String SENTINEL_ENABLED = "sentinelEnabled";
    String IS_TRIAL_PERIOD_ACTIVATED = "isTrialPeriodActivated";
    String BLOCKER_ENABLED = "blockerEnabled";
    String DEVICE_PHASE_KEY = "devicePhase";
    String RESET_SENTINEL_LIVE_VIEW = "ResetSentinelLiveView";
    String ACTION_SCHEDULE_SENTINEL_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING";
    String ACTION_HOUSE_HOLDING = "com.quavitec.privacy.HOUSE_HOLDING";
    String APP_SENTINEL_STOP_SERVICE = "stopService";

    String APP_SENTINEL_UPDATE_STATS = "updateSentinelStats";

    String APP_SENTINEL_REMOVE_FOREGROUND = "removeForeground";

    String APP_SENTINEL_RESET_OVERLAY_STATES = "resetOverlayStates";

    String APP_HOUSEHOLDING_NOTIFICATION = "HouseHoldingNotification";

    String NOTIFICATION_CHANNEL_NOTIFY = "notify";

    String APP_SENTRY_STOP_KILLING_BACKGROUND_PROCESSES_EVENT = "csStopPrecludingOffenderProcesses";

    String APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT = "csAppPackageAddedOrRemovedEvent";

    String APP_SENTRY_UNINSTALL_OFFENDER_INITIATED_EVENT = "csAppUninstallEvent";
}
