/*
 * Runs an accessibility service, kept in the foreground, that watches for apps drawing over other
 * apps and acts on per-package rules stored in a database. Each rule pairs a package and an
 * overlay type with an outcome such as allowed, quarantined or blocked. Accessibility events go to
 * a detection engine and to a handler on a background thread, which kills background processes of
 * blocked packages and tracks the foreground app. A package broadcast receiver classifies new
 * installs by requested permissions and a malicious list, and deletes rules for removed apps.
 * processOverlayState, the IOverlayNotifyService callback, shows a full-screen alert letting the
 * user allow or block the offender. onCreate must build the handler and receiver before events
 * arrive, and onServiceConnected loads the helper and settings before the engine is built.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.IOverlayNotifyService;
import com.quavitec.intelligent.privacy.sentinel.engines.AbstractDetectionEngine;
import com.quavitec.intelligent.privacy.sentinel.engines.DrawOnTopOverlayDetectionEngine;
import com.quavitec.intelligent.privacy.sentinel.enums.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SentinelAppDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.views.CustomTypefaceSpan;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fields are touched from the main thread, the handler thread and EventBus background threads,
 * which is why the looper, handler, context and spared-package fields are volatile or atomic.
 */
@SuppressWarnings("JavaDoc")
public class SentinelService extends AccessibilityService implements IOverlayNotifyService {
	/**
	 * Intent extra key under which a Command value travels; onStartCommand and handler case 11
	 * read it back with getSerializableExtra.
	 */
	public static final  String EXTRA_COMMAND   = "Command";
	public static final  String TAG             = "Detection.Service";
	/**
	 * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int.
	 */
	public static final  int    ONE_DAY         = 1000 * 60 * 60 * 24;
	/**
	 * Shared by all instances and the static helpers. forceStopSentinelService and
	 * removeForeground set it true; initSentinelService and the init command set it false. It is
	 * checked before killing processes and before adding the overlay alert.
	 */
	public static        boolean serviceStopped;
	/**
	 * Assigned in onServiceConnected or lazily in onStartCommand; processOverlayState and handler
	 * case 9 read it, so one of those two must have run first.
	 */
	public AppSentryDatabaseHelper helper;
	public AppSentrySystemHelper   appSentrySystemHelper;
	/**
	 * Stays null until initSystemAlertWindowEngine runs, so onAccessibilityEvent, onMessageEvent
	 * and handler case 10 skip it while null.
	 */
	public AbstractDetectionEngine systemAlertWindowEngine;
	/**
	 * Starts as a default object so reads before refreshSettings do not fail; refreshSettings
	 * replaces it only when stored JSON is present.
	 */
	public AppSentrySettings settings = new AppSentrySettings();
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Written in onCreate and read from accessibility, start-command and EventBus callbacks, so
	 * volatile makes the assignment visible across threads.
	 */
	public volatile Looper                    looper;
	public volatile ProcessControlHandler     processControlHandler;
	/**
	 * Application context shared with the handler thread, which reads it in cases 11 and 12; it is
	 * set on each accessibility event, on connect and on each start command.
	 */
	public          AtomicReference<Context>  context    = new AtomicReference<>();
	/**
	 * Package the user chose to let run; every kill path compares against it with TextUtils.equals
	 * and skips a match. It is null until onServiceConnected clears it, and while null or empty no
	 * installed package is spared.
	 */
	public          AtomicReference<String>   allowOffender = new AtomicReference<>();
	/**
	 * Receives the package added and removed broadcasts selected by the filter built in onCreate,
	 * and keeps the suspicious-app and control-center tables in step with what is installed.
	 */
	public          BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getData() != null) {
				// Broadcast data is a URI such as package:com.example.app, so stripping the scheme
				// prefix leaves the bare package name used in every lookup below.
				String pkgName = intent.getData().toString().replace("package:", "");
				SentinelAppDefinitions sentinelAppDefinitions = SentinelDefinitions.getInstance().getSentinelAppDefinitions(context);
				try {
					// DAOs come from the shared helper for the broadcast's context, so this path
					// does not depend on the helper field, which is only set once the service
					// connects.
					Dao<SuspiciousApp, Integer> suspiciousAppDao = AppSentryDatabaseHelper.getHelper(context).getSuspiciousAppDao();
					Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
					if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
						PackageManager packageManager = context.getPackageManager();

						// GET_PERMISSIONS fills requestedPermissions, which stays null for an app
						// requesting none and then skips classification. A package already gone
						// throws NameNotFoundException, caught at the bottom, which also skips the
						// settings timestamp update.
						PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
						if (packageInfo != null && packageInfo.requestedPermissions != null) {
							List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
							// Two permission pairs mark an app as able to watch and cover others:
							// drawing over apps plus GET_TASKS, or drawing over apps plus usage
							// statistics.
							boolean hasSysAlertPermission = permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW);
							boolean hasLegacyPermissions = hasSysAlertPermission && permissions.contains(Manifest.permission.GET_TASKS);
							boolean hasUsageStatisticsPermissions = permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) && permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS);
							// Being on the malicious list outranks both permission pairs; with no
							// definitions loaded nothing counts as malicious.
							boolean isMarkedMalicious = sentinelAppDefinitions != null && sentinelAppDefinitions.getMaliciousApps().contains(packageInfo.packageName);
							SuspiciousApp suspiciousApp = new SuspiciousApp();
							suspiciousApp.setPackageName(packageInfo.packageName);
							String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
							suspiciousApp.setAppName(appName);
							// Counts existing rules for this package with any outcome, so a
							// package that already has a rule does not get a second one.
							List<OverlayControlCenter> entry = overlayControlCenterDao.queryBuilder().where().eq("packageName", pkgName).and().in("outcome", Outcome.allOutcomes()).query();
							long entries = entry.size();
							boolean isSystem = SentinelUtils.isSystem(packageInfo.packageName, context);
							// A listed package gets a suspicious record and a MARKED_MALICIOUS
							// rule with outcome BLOCKED, created by "system"; handler case 12 then
							// kills it whenever an accessibility event comes from it.
							if (isMarkedMalicious) {
								suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.FOUND_IN_MALICIOUS_LIST);
								if (entries <= 0) {
									suspiciousAppDao.createIfNotExists(suspiciousApp);
									OverlayControlCenter controlCenter = new OverlayControlCenter();
									controlCenter.setApplicationName(appName);
									controlCenter.setPackageName(pkgName);
									controlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
									controlCenter.setOutcome(Outcome.BLOCKED);
									controlCenter.setCreatedBy("system");
									controlCenter.setCreatedDate(Calendar.getInstance().getTime());
									controlCenter.setAppCategory(isSystem ? AppCategory.SYSTEM : AppCategory.NON_SYSTEM);
									overlayControlCenterDao.create(controlCenter);
									EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
								}
							} else if (hasUsageStatisticsPermissions || hasLegacyPermissions) {
								if (hasUsageStatisticsPermissions) {
									suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
								} else if (hasLegacyPermissions) {
									suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
								}
								if (entries <= 0) {
									suspiciousAppDao.createIfNotExists(suspiciousApp);
									OverlayControlCenter controlCenter = new OverlayControlCenter();
									controlCenter.setApplicationName(appName);
									controlCenter.setPackageName(packageInfo.packageName);
									controlCenter.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
									// Outcome traced: blacklisted → BLOCKED, system or not; system
									// app not blacklisted → ALLOWED; non-system app not
									// blacklisted → QUARANTINED; no definitions loaded →
									// QUARANTINED. Only a QUARANTINED rule lets
									// processOverlayState show its alert later.
									if (sentinelAppDefinitions != null) {
										if (isSystem) {
											if (sentinelAppDefinitions.getBlacklistApps().contains(packageInfo.packageName)) {
												controlCenter.setOutcome(Outcome.BLOCKED);
											} else {
												controlCenter.setOutcome(Outcome.ALLOWED);
											}
										} else {
											if (sentinelAppDefinitions.getBlacklistApps().contains(packageInfo.packageName)) {
												controlCenter.setOutcome(Outcome.BLOCKED);
											} else {
												controlCenter.setOutcome(Outcome.QUARANTINED);
											}
										}
									} else {
										controlCenter.setOutcome(Outcome.QUARANTINED);
									}
									controlCenter.setCreatedBy("system");
									controlCenter.setCreatedDate(Calendar.getInstance().getTime());
									controlCenter.setAppCategory(isSystem ? AppCategory.SYSTEM : AppCategory.NON_SYSTEM);
									overlayControlCenterDao.create(controlCenter);
								}
							}
						}
						// Runs for every added package, including ones that matched no rule, so
						// listeners refresh and the uninstall check runs on each install.
						EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
						// Starts the service with the uninstall command, which prompts for every
						// non-system app holding a blocked malicious rule, not only the package
						// just added.
						showUninstallForMaliciousApps(context);
					} else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED)) {
						// Removal deletes the package's suspicious-behaviour rows and its
						// control-center rules, so a later reinstall is classified afresh.
						SentinelBootstrapUtils.deleteSuspiciousBehavior(suspiciousAppDao, pkgName);
						SentinelBootstrapUtils.deleteSentryRuleFromControlCenter(overlayControlCenterDao, pkgName);
						EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
					}
					// After either branch the stored settings get a new suspected-app timestamp;
					// reading and writing through the same @Expose-only Gson keeps the stored JSON
					// limited to exposed fields.
					SecuredSharedPreferences securedStorage = SentinelDefinitions.getInstance().getSecurePreferences(getApplicationContext());
					String settingsAsExpose = securedStorage.getString("settings", "");
					GsonBuilder builder = new GsonBuilder();
					builder.excludeFieldsWithoutExposeAnnotation();
					Gson gson = builder.create();
					// With no stored settings, parsing yields null and the write-back is skipped.
					AppSentrySettings newSettings = gson.fromJson(settingsAsExpose, AppSentrySettings.class);
					if (newSettings != null) {
						// Record the time the set of suspected apps last changed.
						newSettings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
						securedStorage.edit().putString("settings", gson.toJson(newSettings)).apply();
					}
				} catch (SQLException | PackageManager.NameNotFoundException e) {
					// Either failure prints the trace and abandons the remaining steps for this
					// broadcast, including the timestamp update.
					e.printStackTrace();
					e.getMessage();
				}
			}
		}
	};

	public SentinelService() {
	}

	/**
	 * Marks the service stopped at once, so kill loops and alert checks that read the flag back
	 * off, then asks the running service through EventBus to leave the foreground and stop itself.
	 */
	public static void forceStopSentinelService(Context context, String tag) {
		serviceStopped = true;
		EventBus.getDefault().post(new AdapterToServiceEvent("stopService", ""));
	}

	/**
	 * Clears the stopped flag and starts the service with the init command and the
	 * OP_UPDATE_SETTINGS action, the exact pair onStartCommand needs before reloading settings. On
	 * Android O and later startForegroundService is used, and the service must then call
	 * startForeground promptly, which onStartCommand does first.
	 */
	public static void initSentinelService(Context context) {
		serviceStopped = false;
		Intent intent = new Intent(context, SentinelService.class);
		intent.putExtra(SentinelService.EXTRA_COMMAND, SentinelService.Command.init);
		intent.setAction("OP_UPDATE_SETTINGS");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Builds the engine only when none exists or the current one is not an instance of the class
	 * named in settings, so repeated calls keep a live engine and its state. The engine gets the
	 * database helper and this service as its IOverlayNotifyService, so helper must be set first.
	 * It also creates the system helper that handler case 10 falls back on.
	 */
	private void initSystemAlertWindowEngine() {
		Class type = settings.getSystemAlertWindowEngine()
		                     .getDetectionClass();
		if (systemAlertWindowEngine == null || !type.isInstance(systemAlertWindowEngine)) {
			ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			appSentrySystemHelper = new AppSentrySystemHelper(activityManager);
			systemAlertWindowEngine = new DrawOnTopOverlayDetectionEngine(getApplicationContext(), helper, this);
		}
	}

	/**
	 * Builds but does not post the notification; callers hand it to startForeground. Its text
	 * reflects the sentinelEnabled preference at build time, and it uses the "notify" channel id.
	 */
	private void initializeNotification() {
		boolean blockerEnabled = SentinelDefinitions.getInstance().getSecurePreferences(getApplicationContext()).getBoolean("sentinelEnabled", false);
		CharSequence notificationString = getText(blockerEnabled ? R.string.blocker_on_title : R.string.blocker_off_title);
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify");
		notificationBuilder.setSmallIcon(R.mipmap.rm_logo_flat)
		                   .setContentTitle(getText(R.string.sentinel_protection_title))
		                   .setContentText(notificationString);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.rm_logo_flat);
		notificationBuilder.setLargeIcon(bitmap);
		Intent notificationIntent = new Intent();
		// Opens the dashboard activity by component name and action. NEW_TASK is needed when
		// starting an activity from a service context, and CLEAR_TOP drops activities above an
		// existing instance. Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any
		// earlier matching PendingIntent.
		ComponentName name = new ComponentName(getApplicationContext().getPackageName(), "com.quavitec.privacy.activities.HomeScreenActivity");
		notificationIntent.setComponent(name);
		notificationIntent.setAction("GoToSentinelDashboard");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setShowWhen(false);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setOnlyAlertOnce(true);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Refreshed on every event so the handler thread has a context even before other entry
		// points run.
		context.set(getApplicationContext());
		// Handle accessibility events
		if (event != null) {
			// Every event's package is checked against the malicious rules on the handler thread
			// (case 12), and only view clicks queue a foreground-app lookup (case 10).
			if (processControlHandler != null) {
				processControlHandler.curbBackgroundActivityForMaliciousApp(event.getPackageName());
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
					processControlHandler.determineForegroundApp(1);
				}
			}
			// The engine handles the event right away on this thread, while the handler's queued
			// work runs later on its own thread.
			if (systemAlertWindowEngine != null) {
				systemAlertWindowEngine.handleEvent(event);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initializeNotification();
		// Keep the service in the foreground
		if (notificationBuilder != null) {
			// The same id is used in onStartCommand, so both calls update one notification rather
			// than posting two.
			startForeground(934442, notificationBuilder.build());
		}
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// A dedicated thread runs the handler so database queries and process killing stay off the
		// main thread that delivers accessibility events; onDestroy quits its looper.
		final HandlerThread handlerThread = new HandlerThread("killBackgroundProcesses");
		handlerThread.start();
		this.looper = handlerThread.getLooper();
		this.processControlHandler = new ProcessControlHandler(this.looper);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, and a filter without that data scheme would not
		// receive them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		// About one minute after creation the alarm delivers this action to onStartCommand, which
		// forwards it to handler case 11 to schedule housekeeping. On O and later a
		// foreground-service PendingIntent is used so the start is allowed from the background.
		Intent scheduledService = new Intent(this, SentinelService.class);
		scheduledService.setAction("com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING");
		PendingIntent scheduledIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			scheduledIntent = PendingIntent.getForegroundService(this, 0, scheduledService, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			scheduledIntent = PendingIntent.getService(this, 0, scheduledService, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (mgr != null) {
			// ELAPSED_REALTIME does not wake the device; the trigger is 1000L × 60 = 60,000 ms
			// after the current uptime.
			mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000L * 60, scheduledIntent);
		}
		// With protection switched off the service still finishes setting up, then stops itself
		// through the EventBus stop message.
		boolean blockerEnabled = SentinelDefinitions.getInstance().getSecurePreferences(getApplicationContext()).getBoolean("sentinelEnabled", false);
		if (!blockerEnabled) {
			forceStopSentinelService(getApplicationContext(), "AppSentry 166");
		}
	}

	@Override
	public void onDestroy() {
		// Teardown order: leave the foreground, release the engine, stop EventBus delivery, quit
		// the handler thread (Looper.quit discards pending messages), then unregister the receiver
		// registered in onCreate.
		stopForeground(true);
		if (systemAlertWindowEngine != null) {
			systemAlertWindowEngine.destroy();
		}
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		looper.quit();
		unregisterReceiver(packageReceiver);
		super.onDestroy();
	}

	@Override
	public void onInterrupt() {
	}

	/**
	 * BACKGROUND mode runs this off the main thread when posted from it, otherwise on the posting
	 * thread. csStopPrecludingOffenderProcesses carries the package to spare in data;
	 * removeForeground only leaves the foreground, while stopService also stops the service.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onMessageEvent(AdapterToServiceEvent event) {
		if (event != null) {
			if ("csStopPrecludingOffenderProcesses".equals(event.message)) {
				allowOffender.set(event.data);
			} else if ("resetOverlayStates".equals(event.message)) {
				if (systemAlertWindowEngine != null) {
					systemAlertWindowEngine.clear();
				}
			} else if ("removeForeground".equals(event.message)) {
				stopForeground(true);
			} else if ("stopService".equals(event.message)) {
				stopForeground(true);
				stopSelf();
			}
		}
	}

	@Override
	public void onServiceConnected() {
		// Order matters: helper and settings must exist before initSystemAlertWindowEngine reads
		// them. initSentinelService then starts the service with the init command, so
		// onStartCommand reloads settings and refreshes the engine once more. Clearing
		// allowOffender means a new connection spares no package.
		helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
		refreshSettings();
		initSystemAlertWindowEngine();
		context.set(getApplicationContext());
		initSentinelService(getApplicationContext());
		allowOffender.set("");
		super.onServiceConnected();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start re-posts the foreground notification, which meets the startForeground
		// requirement after startForegroundService and refreshes the on/off text.
		initializeNotification();
		// Keep the service in the foreground
		if (notificationBuilder != null) {
			startForeground(934442, notificationBuilder.build());
		}
		// Fetched lazily because a start command can arrive before onServiceConnected.
		if (helper == null) {
			helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
		}
		context.set(getApplicationContext());
		// Init needs both the command extra and the OP_UPDATE_SETTINGS action, so only
		// initSentinelService triggers a reload; the uninstall command needs only the extra.
		if (intent != null && intent.hasExtra(SentinelService.EXTRA_COMMAND) && Command.init.equals(intent.getSerializableExtra(SentinelService.EXTRA_COMMAND)) && TextUtils.equals("OP_UPDATE_SETTINGS", intent.getAction())) {
			serviceStopped = false;
			refreshSettings();
			initSystemAlertWindowEngine();
			if (systemAlertWindowEngine != null) {
				systemAlertWindowEngine.refreshSettings();
			}
		} else if (intent != null && intent.hasExtra(SentinelService.EXTRA_COMMAND) && Command.prompt_uninstall_for_malicious.equals(intent.getSerializableExtra(SentinelService.EXTRA_COMMAND))) {
			showUninstallPromptsForMaliciousApps(getApplicationContext());
		}
		// The alarm intent carries no command, so house_holding is added before it goes to handler
		// case 11, which ignores any other command. This check is separate from the branches above
		// and runs after them.
		if (intent != null && "com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING".equals(intent.getAction())) {
			intent.putExtra(SentinelService.EXTRA_COMMAND, Command.house_holding);
			processControlHandler.household(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void processOverlayState(final OverlayState overlayState) {
		// Only a state with a detected offender is handled; the kill request is queued before any
		// alert check, and case 9 decides there whether to kill.
		if (overlayState.isOverlayDetectedForOffender()) {
			// Kill the offender's background processes when it is blocked for this overlay type.
			processControlHandler.killBackgroundProcesses(overlayState);
			// Abort when the alert has already been shown for this state
			if (overlayState.isSentryWindowAlertShown()) {
				return;
			}
			// A query failure in either check below is printed and treated as no match, so the
			// flow continues toward the alert.
			try {
				// We do not bring up alert if the overlay is allowed for the app
				if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName", overlayState.getOffender()).and().eq("overlayType", overlayState.getTypeOfOverlay()).and().in("outcome", Outcome.allowedOutcomes()).query().size() > 0) {
					return;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				// We do not bring up alert if the app is already blocked as malicious
				if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName", overlayState.getOffender()).and().eq("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS).and().in("outcome", Outcome.blockedOutcomes()).query().size() > 0) {
					return;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Full-screen overlay parameters; prepareAlertWindowMetaData picks the window type by
			// Android version.
			WindowManager.LayoutParams mParams = prepareAlertWindowMetaData();
			final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			@SuppressLint("InflateParams") final View alertView = View.inflate(getApplicationContext(), R.layout.overlay_detected_alert_layout, null);
			if (alertView != null) {
				final Typeface rubicRegular = ResourcesCompat.getFont(context.get(), R.font.rubik_regular);
				final Typeface rubicMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
				final Typeface rubikLight = ResourcesCompat.getFont(context.get(), R.font.rubik_light);
				TextView offenderAppName = alertView.findViewById(R.id.text_offenderAppName);
				TextView permissionTitle = alertView.findViewById(R.id.text_offenderPermissionTitle);
				TextView permissionDescription = alertView.findViewById(R.id.text_offenderPermissionDesc);
				TextView warning = alertView.findViewById(R.id.textView_warning);
				final String offender = overlayState.getOffender();
				String targetVar = overlayState.getTarget();
				final String target = targetVar;
				final PackageManager pm = getApplicationContext().getPackageManager();
				offenderAppName.setTypeface(rubicMedium);
				permissionTitle.setTypeface(rubicRegular);
				permissionDescription.setTypeface(rubikLight);
				warning.setTypeface(rubicMedium);
				// Set text colors
				String spanString = warning.getText()
				                           .toString();
				SpannableString span = new SpannableString(spanString);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.rmThemeColor));
				// Colours the first eight characters of the warning text; the layout text must be
				// at least eight characters long, since setSpan throws for an end past the text
				// length.
				span.setSpan(colorSpan, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				warning.setText(span);
				// ai is reused for the offender and then the target; a package that is not found
				// leaves it null, and the raw package name is shown instead of a label.
				ApplicationInfo ai = null;
				try {
					ai = pm.getApplicationInfo(offender, 0);
				} catch (final PackageManager.NameNotFoundException ignored) {
				}
				final String offenderAppNameVar = (String) (ai != null ? pm.getApplicationLabel(ai) : offender);
				offenderAppName.setText(offenderAppNameVar);
				final ImageView offenderLogo = alertView.findViewById(R.id.image_offenderApp);
				Drawable appIcon;
				try {
					appIcon = getPackageManager().getApplicationIcon(offender);
				} catch (PackageManager.NameNotFoundException e) {
					appIcon = getResources().getDrawable(R.drawable.ic_question_icon);
				}
				offenderLogo.setImageDrawable(appIcon);
				ai = null;
				try {
					ai = pm.getApplicationInfo(target, 0);
				} catch (final PackageManager.NameNotFoundException ignored) {
				}
				final String targetAppName = (String) (ai != null ? pm.getApplicationLabel(ai) : target);
				// The title is a formatted string resource filled with the label of the app being
				// overlaid.
				permissionTitle.setText(String.format(Locale.getDefault(), getString(R.string.spying_alert_for_target), targetAppName));
				Button trusted = alertView.findViewById(R.id.button_trusted);
				Button isolated = alertView.findViewById(R.id.button_isloated);
				// Trusted sets the rule for this offender and overlay type to ALLOWED, marks the
				// first matching quarantined UI-loop event ALLOWED, then closes the alert. The
				// allowed rule makes the first gate in processOverlayState return early for this
				// pair from then on.
				trusted.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Dao<OverlayControlCenter, Integer> overlayControlCenterDao = helper.getOverlayControlCenterDao();
							List<OverlayControlCenter> controlCenterList = overlayControlCenterDao.queryBuilder().where().eq("packageName", offender).and().eq("overlayType", overlayState.getTypeOfOverlay()).query();
							Calendar calendar = Calendar.getInstance();
							long entries = controlCenterList.size();
							// With no rule a new one is created by "user"; with one or more, only
							// the first returned is updated.
							if (entries == 0) {
								OverlayControlCenter controlCenter = new OverlayControlCenter();
								controlCenter.setApplicationName(offenderAppNameVar);
								controlCenter.setPackageName(offender);
								controlCenter.setOverlayType(overlayState.getTypeOfOverlay());
								controlCenter.setCreatedBy("user");
								controlCenter.setCreatedDate(calendar.getTime());
								controlCenter.setOutcome(Outcome.ALLOWED);
								overlayControlCenterDao.create(controlCenter);
							} else if (entries > 0) {
								OverlayControlCenter controlCenter = controlCenterList.get(0);
								controlCenter.setUpdatedBy("user");
								controlCenter.setUpdatedDate(calendar.getTime());
								controlCenter.setOutcome(Outcome.ALLOWED);
								overlayControlCenterDao.update(controlCenter);
							}
							Dao<OffenderUILoopEvents, Integer> uILoopEventsDao = helper.getOffenderUILoopEventsDao();
							// Matches by offender, target, event type and QUARANTINED status; only
							// the first match changes, and any others stay quarantined.
							List<OffenderUILoopEvents> eventList = uILoopEventsDao.queryBuilder().where().eq("offenderPackage", overlayState.getOffender()).and().eq("targetPackage", overlayState.getTarget()).and().eq("eventType", overlayState.getEventType()).and().eq("eventStatus", Outcome.QUARANTINED).query();
							if (eventList.size() > 0) {
								OffenderUILoopEvents d = eventList.get(0);
								d.setTime(calendar.getTime());
								d.setEventStatus(Outcome.ALLOWED);
								uILoopEventsDao.update(d);
							}
						} catch (SQLException e) {
							Log.e(TAG, String.format("Failed to update white list entry for %s", offender), e);
						}
						if (windowManager != null) {
							windowManager.removeViewImmediate(alertView);
						}
						// onMessageEvent in this class has no branch for updateSentinelStats, so
						// the message only reaches other EventBus subscribers.
						overlayState.resetState();
						EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
					}
				});
				// Isolated repeats the trusted steps with BLOCKED, so later detections of this
				// offender and overlay type make case 9 kill its processes, and the quarantine
				// gate no longer shows the alert.
				isolated.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Dao<OverlayControlCenter, Integer> overlayControlCenterDao = helper.getOverlayControlCenterDao();
							List<OverlayControlCenter> controlCenterList = overlayControlCenterDao.queryBuilder().where().eq("packageName", offender).and().eq("overlayType", overlayState.getTypeOfOverlay()).query();
							Calendar calendar = Calendar.getInstance();
							long entries = controlCenterList.size();
							if (entries == 0) {
								OverlayControlCenter controlCenter = new OverlayControlCenter();
								controlCenter.setApplicationName(offenderAppNameVar);
								controlCenter.setPackageName(offender);
								controlCenter.setOverlayType(overlayState.getTypeOfOverlay());
								controlCenter.setCreatedBy("user");
								controlCenter.setCreatedDate(calendar.getTime());
								controlCenter.setOutcome(Outcome.BLOCKED);
								overlayControlCenterDao.create(controlCenter);
							} else if (entries > 0) {
								OverlayControlCenter controlCenter = controlCenterList.get(0);
								controlCenter.setUpdatedBy("user");
								controlCenter.setUpdatedDate(calendar.getTime());
								controlCenter.setOutcome(Outcome.BLOCKED);
								overlayControlCenterDao.update(controlCenter);
							}
							Dao<OffenderUILoopEvents, Integer> uILoopEventsDao = helper.getOffenderUILoopEventsDao();
							List<OffenderUILoopEvents> entry = uILoopEventsDao.queryBuilder().where().eq("offenderPackage", overlayState.getOffender()).and().eq("targetPackage", overlayState.getTarget()).and().eq("eventType", overlayState.getEventType()).and().eq("eventStatus", Outcome.QUARANTINED).query();
							if (entry.size() > 0) {
								OffenderUILoopEvents d = entry.get(0);
								d.setEventStatus(Outcome.BLOCKED);
								d.setTime(calendar.getTime());
								uILoopEventsDao.update(d);
							}
						} catch (SQLException e) {
							Log.e(TAG, String.format("Failed to update white list entry for %s", offender), e);
						}
						if (windowManager != null) {
							windowManager.removeViewImmediate(alertView);
						}
						overlayState.resetState();
						EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
					}
				});
				try {
					// The window is added only while a quarantined rule exists and the service is
					// not stopped. The shown flag is set before addView, so repeated callbacks for
					// the same state return at the early check.
					if (helper.getOverlayControlCenterDao().queryBuilder().where().eq("packageName", overlayState.getOffender()).and().eq("overlayType", overlayState.getTypeOfOverlay()).and().in("outcome", Outcome.quarantinedOutcomes()).query().size() > 0) {
						if (windowManager != null && !serviceStopped) {
							overlayState.setSentryWindowAlertShown(true);
							windowManager.addView(alertView, mParams);
						}
					}
				} catch (BadTokenException | SecurityException e) {
					Toast.makeText(this, "Please enable draw over other apps permission for Quantum Flare App", Toast.LENGTH_SHORT).show();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void refreshSettings() {
		String settingsAsExpose = SentinelDefinitions.getInstance().getSecurePreferences(getApplicationContext()).getString("settings", "");
		if (settingsAsExpose != null && settingsAsExpose.trim()
		                                                .length() > 0) {
			GsonBuilder builder = new GsonBuilder();
			builder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = builder.create();
			settings = gson.fromJson(settingsAsExpose, AppSentrySettings.class);
		}
	}

	/**
	 * Android O and later reject TYPE_SYSTEM_ALERT for ordinary apps and require
	 * TYPE_APPLICATION_OVERLAY. With neither FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCH_MODAL set, the
	 * full-screen window takes input focus.
	 */
	private WindowManager.LayoutParams prepareAlertWindowMetaData() {
		int alertWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			alertWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		return new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				alertWindowType,
				WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
	}

	/**
	 * Acts only when this service's accessibility setting is off: marks the service stopped and
	 * asks it through EventBus to leave the foreground without stopping.
	 */
	public static void removeForeground(Context mContext, String tag) {
		if (!AppSentrySystemHelper.isAccessibilitySettingsOn(mContext)) {
			serviceStopped = true;
			EventBus.getDefault().post(new AdapterToServiceEvent("removeForeground", ""));
		}
	}

	/**
	 * Starts the service with the uninstall command and no action, so onStartCommand takes the
	 * uninstall branch rather than init.
	 */
	public static void showUninstallForMaliciousApps(Context context) {
		Intent intent = new Intent(context, SentinelService.class);
		intent.putExtra(SentinelService.EXTRA_COMMAND, Command.prompt_uninstall_for_malicious);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Adds one full-screen uninstall window per non-system app holding a blocked MARKED_MALICIOUS
	 * rule, so several such apps stack several windows. in with a single value acts as an equality
	 * test here.
	 */
	private void showUninstallPromptsForMaliciousApps(Context context) {
		try {
			Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
			List<OverlayControlCenter> entries = overlayControlCenterDao.queryBuilder().where().in("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS).and().in("outcome", Outcome.BLOCKED).query();
			for (int i = 0; i < entries.size(); i++) {
				boolean isSystem = SentinelUtils.isSystem(entries.get(i)
				                                                 .getPackageName(), context);
				if (!isSystem) {
					WindowManager.LayoutParams mParams = prepareAlertWindowMetaData();
					final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					@SuppressLint("InflateParams") final View alertView = View.inflate(getApplicationContext(), R.layout.sentinel_malicious_app_uninstall_layout, null);
					if (alertView != null) {
						final Typeface rubicRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
						final Typeface rubicMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
						final Typeface rubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);
						TextView offenderAppName = alertView.findViewById(R.id.text_offenderAppName);
						TextView permissionTitle = alertView.findViewById(R.id.text_offenderPermissionTitle);
						TextView permissionDescription = alertView.findViewById(R.id.text_offenderPermissionDesc);
						TextView warning = alertView.findViewById(R.id.textView_warning);
						final String offender = entries.get(i)
						                               .getPackageName();
						final PackageManager pm = getApplicationContext().getPackageManager();
						offenderAppName.setTypeface(rubicMedium);
						permissionTitle.setTypeface(rubicRegular);
						permissionDescription.setTypeface(rubikLight);
						warning.setTypeface(rubicMedium);
						// Set text colors
						String spanString = warning.getText()
						                           .toString();
						SpannableString span = new SpannableString(spanString);
						ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.rmThemeColor));
						span.setSpan(colorSpan, 0, 8, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						warning.setText(span);
						spanString = permissionTitle.getText()
						                            .toString();
						span = new SpannableString(spanString);
						// Sets the first ten characters of the title in the medium font; the title
						// text must be at least ten characters long.
						span.setSpan(new CustomTypefaceSpan("", rubicMedium), 0, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						permissionTitle.setText(span);
						ApplicationInfo ai = null;
						try {
							ai = pm.getApplicationInfo(offender, 0);
						} catch (final PackageManager.NameNotFoundException ignored) {
						}
						final String offenderAppNameVar = (String) (ai != null ? pm.getApplicationLabel(ai) : offender);
						offenderAppName.setText(offenderAppNameVar);
						final ImageView offenderLogo = alertView.findViewById(R.id.image_offenderApp);
						Drawable appIcon;
						try {
							appIcon = getPackageManager().getApplicationIcon(offender);
						} catch (PackageManager.NameNotFoundException e) {
							appIcon = getResources().getDrawable(R.drawable.ic_question_icon, null);
						}
						offenderLogo.setImageDrawable(appIcon);
						Button uninstall = alertView.findViewById(R.id.button_uninstall);
						// Starts the system uninstall flow for the offender as a new task and
						// removes this window at once, without waiting for the user's answer.
						uninstall.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setData(Uri.parse("package:" + offender));
								startActivity(intent);
								if (windowManager != null) {
									windowManager.removeViewImmediate(alertView);
								}
							}
						});
						if (windowManager != null) {
							windowManager.addView(alertView, mParams);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Values carried in EXTRA_COMMAND: init reloads settings in onStartCommand, house_holding is
	 * attached to alarm intents and read by case 11, and prompt_uninstall_for_malicious shows the
	 * uninstall windows.
	 */
	public enum Command {
		init, house_holding, prompt_uninstall_for_malicious;
	}
	
	/**
	 * Runs on the handler thread created in onCreate; the public methods only post messages, and
	 * handleMessage does the work. Codes: 9 kills after an overlay detection, 10 looks up the
	 * foreground app, 11 schedules housekeeping, 12 curbs a malicious-listed package.
	 */
	public class ProcessControlHandler extends Handler {
		/**
		 * Creates a handler that processes messages on the given looper.
		 *
		 * @param looper The looper of the background thread.
		 */
		public ProcessControlHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Null names are dropped; otherwise each accessibility event queues one case 12 message,
		 * so the malicious-rule query runs once per event.
		 */
		public void curbBackgroundActivityForMaliciousApp(CharSequence packageName) {
			if (packageName != null) {
				Message msg = this.obtainMessage();
				msg.what = 12;
				msg.obj = packageName;
				this.sendMessage(msg);
			}
		}
		
		/**
		 * Case 10 acts only when the flag is 1.
		 */
		public void determineForegroundApp(int flag) {
			Message msg = this.obtainMessage();
			msg.what = 10;
			msg.arg1 = flag;
			this.sendMessage(msg);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Context context = SentinelService.this.getApplicationContext();
			switch (msg.what) {
				case 9: {
					// Lowers this handler thread's own priority, and it stays lowered for every
					// later message too.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					final OverlayState overlayState = (OverlayState) msg.obj;
					final ActivityManager activityManager = (ActivityManager) SentinelService.this.getSystemService(Context.ACTIVITY_SERVICE);
					try {
						if ((SentinelService.this.helper.getOverlayControlCenterDao()
						                               .queryBuilder()
						                               .where()
						                               .eq("packageName", overlayState.getOffender())
						                               .and()
						                               .eq("overlayType", overlayState.getTypeOfOverlay())
						                               .and()
						                               .in("outcome", Outcome.blockedOutcomes())
						                               .query()
						                               .size() > 0) && activityManager != null) {
							// allowOffender is read once here, so a change while the timer below
							// runs does not affect this run.
							final String offenderToBeFreed = SentinelService.this.allowOffender.get();
							// Kill the offender unless the user chose to let it run.
							if (!TextUtils.equals(offenderToBeFreed, overlayState.getOffender()) && !serviceStopped) {
								activityManager.killBackgroundProcesses(overlayState.getOffender());
							}
							final List<String> offenderProcesses = new ArrayList<>();
							offenderProcesses.add(overlayState.getOffender());
							RunningServiceInfo info;
							// At most 2000 running services are listed, and the loop ends early
							// once the service is marked stopped.
							List<RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(2000);
							for (int i = 0, runningServiceInfoSize = runningServiceInfos.size(); i < runningServiceInfoSize; i++) {
								info = runningServiceInfos.get(i);
								if (serviceStopped) {
									break;
								}
								// Collect the offender's services, except the one that is the overlay target.
								if (info.process.equals(overlayState.getOffender()) && !TextUtils.equals(info.service.getClassName(), overlayState.getTarget())) {
									offenderProcesses.add(info.service.getPackageName());
								}
							}
							// Keeps killing the collected packages every 100 ms for five times the
							// configured timeout. With killProcessesTimeoutSeconds = 3 it runs 3 ×
							// 5 × 1000 = 15,000 ms, about 150 rounds, so a process restarted in
							// that window is killed again. The timer is created on this thread, so
							// its callbacks run on this thread's looper.
							CountDownTimer timer = new CountDownTimer((settings.getKillProcessesTimeoutSeconds() * 5) * 1000, 100) {
								public void onTick(long millisUntilFinished) {
									for (String service : offenderProcesses) {
										if (serviceStopped) {
											break;
										}
										if (!TextUtils.equals(offenderToBeFreed, service)) {
											activityManager.killBackgroundProcesses(service);
										}
									}
								}
								
								public void onFinish() {
								}
							};
							timer.start();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 10:
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					if (msg.arg1 == 1) {
						// Usage statistics come first; an empty result falls back to the
						// activity-manager helper built in initSystemAlertWindowEngine, and the
						// engine gets the result even if it is still empty.
						String foregroundPackage = SentinelHelper.getForegroundAppFromUsageStats(context);
						if (TextUtils.isEmpty(foregroundPackage)) {
							foregroundPackage = SentinelService.this.appSentrySystemHelper.determineForegroundApp();
						}
						if (SentinelService.this.systemAlertWindowEngine != null) {
							SentinelService.this.systemAlertWindowEngine.setCurrentForegroundApp(foregroundPackage);
						}
					}
					break;
				case 11:
					// The intent comes from onStartCommand, which has already put house_holding in
					// it; any other command does nothing.
					Intent inte = (Intent) msg.obj;
					Command command = (Command) inte.getSerializableExtra(SentinelService.EXTRA_COMMAND);
					if (Command.house_holding.equals(command)) {
						SentinelHelper.scheduleSentinelHouseHolding(SentinelService.this.context.get());
					}
					break;
				case 12:
					// Converts the CharSequence posted by curbBackgroundActivityForMaliciousApp
					// into a String for the query.
					final String packageName = String.valueOf((CharSequence) msg.obj);
					try {
						// Acts only on packages with a blocked MARKED_MALICIOUS rule. Unlike case
						// 9 it makes one pass with no timer: the package and any services in its
						// process are killed once per accessibility event from it.
						if ((AppSentryDatabaseHelper.getHelper(SentinelService.this.context.get())
						                            .getOverlayControlCenterDao()
						                            .queryBuilder()
						                            .where()
						                            .eq("packageName", packageName)
						                            .and()
						                            .in("overlayType", AppSentryDetectionEngines.MARKED_MALICIOUS)
						                            .and()
						                            .in("outcome", Outcome.BLOCKED)
						                            .query()
						                            .size() > 0)) {
							final ActivityManager activityManager = (ActivityManager) SentinelService.this.getSystemService(Context.ACTIVITY_SERVICE);
							final String offenderToBeFreed = SentinelService.this.allowOffender.get();
							// Kill the malicious app unless the user chose to let it run.
							if (!TextUtils.equals(offenderToBeFreed, packageName) && activityManager != null) {
								activityManager.killBackgroundProcesses(packageName);
							}
							final List<String> offenderProcesses = new ArrayList<>();
							offenderProcesses.add(packageName);
							if (activityManager != null) {
								RunningServiceInfo info;
								List<RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(2000);
								for (int i = 0, runningServiceInfoSize = runningServiceInfos.size(); i < runningServiceInfoSize; i++) {
									info = runningServiceInfos.get(i);
									if (info.process.equals(packageName)) {
										offenderProcesses.add(info.service.getPackageName());
									}
								}
								for (String service : offenderProcesses) {
									if (!TextUtils.equals(offenderToBeFreed, service)) {
										activityManager.killBackgroundProcesses(service);
									}
								}
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				
			}
		}
		
		/**
		 * Posts the intent as case 11; scheduling happens on the handler thread.
		 */
		public void household(Intent intent) {
			Message msg = this.obtainMessage();
			msg.what = 11;
			msg.obj = intent;
			this.sendMessage(msg);
		}
		
		/**
		 * Posts the overlay state as case 9; whether to kill is decided there against the blocked
		 * rules.
		 */
		public void killBackgroundProcesses(OverlayState overlayState) {
			Message msg = this.obtainMessage();
			msg.obj = overlayState;
			msg.what = 9;
			this.sendMessage(msg);
		}
		
		
	}
}
