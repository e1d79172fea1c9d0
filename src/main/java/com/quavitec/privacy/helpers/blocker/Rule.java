/*
 * Builds one Rule per installed package by combining cached PackageManager data, per-package
 * preference files, a JSON rules file and secured preferences, and writes rule changes back.
 * getRules and getSystemRules both go through the private getRules, which creates each Rule,
 * applies markings and defaults, collects related packages and sorts by label. updateRule persists
 * a rule, copies it to its related rules recursively and, on the top-level call, reloads
 * BlockerService. The static caches are guarded by one lock and shared by every call until
 * clearCache empties them.
 */
package com.quavitec.privacy.helpers.blocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.MarkedAsNonSystem;
import com.quavitec.privacy.models.containers.PackageBlockDefinition;
import com.quavitec.privacy.models.containers.PackageRelation;
import com.quavitec.privacy.models.containers.PackageRulesContainer;
import com.quavitec.privacy.services.BlockerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Per-app rule of the blocker. Built for every installed package from:
 * - the plain preference files "wifi", "other", "screen_wifi", "screen_other", "roaming" (a
 *   value is stored only when it differs from the rule's default), "apply" and "notify" (stored
 *   only when false), all keyed by package name;
 * - filesDir/user_defined_rules.json (seeded from R.raw.predefined_rules): "blockerSettings" gives
 *   a package's default blocking, "markedAsNonSystem" overrides whether it counts as a system app,
 *   "relations" names packages (comma separated) that share its settings;
 * - the secured preferences APP_BLOCK_INTERNET_<uid>, USER_UPDATED_RULE_<uid>,
 *   APP_PROTECTION_LEVEL_<uid> (default PROTECTION_LEVEL).
 * The installed packages, labels and risk levels are cached until clearCache.
 */
public class Rule {
    /**
     * Comes from the cached installed-packages list. applicationInfo may be null, which the
     * constructor and getRules allow for.
     */
    public PackageInfo info;
    public String name;
    /**
     * Launch intent, which is null when the package has no launcher entry.
     */
    public Intent intent;
    /**
     * Starts from the install flags; getRules may replace it with the markedAsNonSystem value.
     */
    public boolean system;
    public boolean userModified;

    /**
     * Defaults for the five network settings. wifi, other and roaming are taken from
     * blockerSettings in getRules and otherwise stay false. The screen defaults start true, and
     * getRules leaves them as they are.
     */
    public boolean wifi_default;
    public boolean other_default;
    public boolean screen_wifi_default = true;
    public boolean screen_other_default = true;
    public boolean roaming_default;

    /**
     * Effective settings, read from the preference files with the defaults above as the fallback.
     */
    public boolean wifi_blocked;
    public boolean other_blocked;
    public boolean screen_wifi;
    public boolean screen_other;
    public boolean roaming;
    public boolean apply = true;
    public boolean notify = true;
    /**
     * Package names that share settings with this one; updateRule copies settings to whichever of
     * them are in the rule list it is given.
     */
    public String[] related = new String[0];
    /**
     * True when any setting differs from its default, or when apply or notify is false;
     * updateChanged keeps it current.
     */
    public boolean changed;

    /**
     * These are read from the secured preferences by uid, so packages sharing a uid get the same
     * values.
     */
    public boolean block_internet;
    public boolean ruleUpdatedByUser;
    public String app_level_protection;
    public int app_risk_level;

    /**
     * One lock guards the three static caches. The package list is handed out only as a copy taken
     * under the lock.
     */
    private static final Object lock = new Object();
    private static List<PackageInfo> cachePackageInfo = null;
    private static final Map<String, String> cacheLabel = new HashMap<>();
    private static final Map<String, Integer> cacheRiskLevel = new HashMap<>();

    /**
     * Label and risk are computed at most once per package name while the cache lives, so a second
     * getRules call reuses both without asking PackageManager again.
     */
    private Rule(PackageInfo info, Context context) {
        PackageManager pm = context.getPackageManager();
        this.info = info;
        synchronized (lock) {
            this.name = cacheLabel.get(info.packageName);
            if (this.name == null) {
                // Without applicationInfo, the package name serves as the label.
                this.name = (info.applicationInfo == null ? info.packageName
                        : pm.getApplicationLabel(info.applicationInfo).toString());
                cacheLabel.put(info.packageName, this.name);
            }
            Integer risk = cacheRiskLevel.get(info.packageName);
            if (risk == null) {
                risk = RMHelper.calculateRiskLevelForApp(context, info);
                cacheRiskLevel.put(info.packageName, risk);
            }
            this.app_risk_level = risk;
        }
        this.intent = pm.getLaunchIntentForPackage(info.packageName);
        this.system = isSystem(info);
    }

    // Apps that are not (or no longer count as) system apps; with all, every installed app
    public static List<Rule> getRules(boolean all, Context context, boolean blockAllInternet) {
        return getRules(context, all, false, blockAllInternet);
    }

    // Apps installed as system apps, whether or not the user marked them as non-system
    public static List<Rule> getSystemRules(Context context) {
        return getRules(context, true, true, false);
    }

    public static void clearCache(Context context) {
        synchronized (lock) {
            cachePackageInfo = null;
            cacheLabel.clear();
            cacheRiskLevel.clear();
        }
    }

    /**
     * With onlySystem, packages are filtered by install flags before markings apply, so a system
     * app marked non-system still appears. Without all, rules whose final system flag is true are
     * skipped. getSystemRules therefore gets every flagged system app, while getRules with all
     * false gets non-system apps plus those marked non-system.
     */
    private static List<Rule> getRules(Context context, boolean all, boolean onlySystem, boolean blockAllInternet) {
        SharedPreferences prefWifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefOther = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefScreenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefScreenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefRoaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefApply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefNotify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        SecuredSharedPreferences securePrefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The global level, STANDARD when unset, is the fallback for each app's own protection
        // level.
        String protectionLevel = securePrefs.getString("PROTECTION_LEVEL", "STANDARD");

        // User defined rules, keyed by package name
        Map<String, PackageBlockDefinition> mapBlocked = new HashMap<>();
        Map<String, MarkedAsNonSystem> mapMarked = new HashMap<>();
        Map<String, String> mapRelated = new HashMap<>();
        PackageRulesContainer container = getUserDefinedRules(context);
        // A missing or unparsable rules file gives null and no overrides, and each list may be
        // absent on its own. When a package name appears twice, the later entry wins.
        if (container != null) {
            if (container.blockerSettings != null)
                for (PackageBlockDefinition def : container.blockerSettings)
                    mapBlocked.put(def.packageName, def);
            if (container.markedAsNonSystem != null)
                for (MarkedAsNonSystem marked : container.markedAsNonSystem)
                    mapMarked.put(marked.packageName, marked);
            if (container.relations != null)
                for (PackageRelation relation : container.relations)
                    mapRelated.put(relation.packageName, relation.related);
        }

        PackageManager pm = context.getPackageManager();
        List<Rule> listRules = new ArrayList<>();
        for (PackageInfo info : getPackages(context)) {
            if (onlySystem && !isSystem(info))
                continue;

            Rule rule = new Rule(info, context);
            // The marking replaces the system flag before the all filter, so the rule has to be
            // constructed before that filter runs.
            MarkedAsNonSystem marked = mapMarked.get(info.packageName);
            if (marked != null) {
                rule.system = marked.system;
                rule.userModified = marked.userModified;
            }
            if (!all && rule.system)
                continue;

            PackageBlockDefinition def = mapBlocked.get(info.packageName);
            // Without a blockerSettings entry, the wifi, other and roaming defaults stay false,
            // meaning not blocked.
            if (def != null) {
                rule.wifi_default = def.wifiBlocked;
                rule.other_default = def.otherBlocked;
                rule.roaming_default = def.roamingBlocked;
            }

            // A stored value wins. updateRule removes values equal to the default, so a changed
            // default reaches every app whose setting the user never changed.
            rule.wifi_blocked = prefWifi.getBoolean(info.packageName, rule.wifi_default);
            rule.other_blocked = prefOther.getBoolean(info.packageName, rule.other_default);
            rule.screen_wifi = prefScreenWifi.getBoolean(info.packageName, rule.screen_wifi_default);
            rule.screen_other = prefScreenOther.getBoolean(info.packageName, rule.screen_other_default);
            rule.roaming = prefRoaming.getBoolean(info.packageName, rule.roaming_default);
            rule.apply = prefApply.getBoolean(info.packageName, true);
            rule.notify = prefNotify.getBoolean(info.packageName, true);

            // Packages sharing the uid, and those related in the user defined rules
            List<String> listRelated = new ArrayList<>();
            // Without applicationInfo the uid is -1, so the secured keys below end in _-1.
            int uid = (info.applicationInfo == null ? -1 : info.applicationInfo.uid);
            // Other packages sharing the uid are listed first. getPackagesForUid gives null for an
            // unknown uid, and then no packages are added.
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs != null)
                for (String pkg : pkgs)
                    if (!pkg.equals(info.packageName))
                        listRelated.add(pkg);
            // Names from relations are trimmed, empty parts are skipped, and names already listed
            // are dropped. For example, the text a, ,b,a adds a and b once each.
            String related = mapRelated.get(info.packageName);
            if (related != null)
                for (String pkg : related.split(","))
                    if (pkg.trim().length() > 0 && !listRelated.contains(pkg.trim()))
                        listRelated.add(pkg.trim());
            rule.related = listRelated.toArray(new String[0]);

            // APP_BLOCK_INTERNET falls back to the blockAllInternet argument, so apps with no
            // stored value follow the caller's block-all choice.
            rule.block_internet = securePrefs.getBoolean("APP_BLOCK_INTERNET_" + uid, blockAllInternet);
            rule.ruleUpdatedByUser = securePrefs.getBoolean("USER_UPDATED_RULE_" + uid, false);
            rule.app_level_protection = securePrefs.getString("APP_PROTECTION_LEVEL_" + uid, protectionLevel);

            // changed is computed from the values just read.
            rule.updateChanged(context);
            listRules.add(rule);
        }

        // Sorted by label ignoring case, so alpha comes before Beta.
        Collections.sort(listRules, (rule, other) -> rule.name.compareToIgnoreCase(other.name));
        return listRules;
    }

    private static List<PackageInfo> getPackages(Context context) {
        synchronized (lock) {
            if (cachePackageInfo == null)
                cachePackageInfo = context.getPackageManager().getInstalledPackages(0);
            // A copy is returned so the caller never holds the cached list itself.
            return new ArrayList<>(cachePackageInfo);
        }
    }

    /**
     * Updated system apps count as system too. A package without applicationInfo counts as
     * non-system.
     */
    private static boolean isSystem(PackageInfo info) {
        return (info.applicationInfo != null &&
                (info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
    }

    private static PackageRulesContainer getUserDefinedRules(Context context) {
        File file = new File(context.getFilesDir(), "user_defined_rules.json");
        // A rules file in filesDir takes precedence over the bundled predefined rules.
        String json = (file.exists()
                ? new JSONResourceReader(file).getJson()
                : new JSONResourceReader(context.getResources(), R.raw.predefined_rules).getJson());
        try {
            // A parse failure returns null, which getRules treats as having no user rules.
            return new Gson().fromJson(json, PackageRulesContainer.class);
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Stores the rule's settings, copies them to its related packages and reloads the blocker
    public static void updateRule(Context context, Rule rule, boolean root, List<Rule> listRules) {
        SharedPreferences prefWifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefOther = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefApply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefScreenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefScreenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefRoaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefNotify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Each setting is stored only when it differs from its default, and its key is removed
        // otherwise. apply and notify default to true, so they are stored only when false.
        if (rule.wifi_blocked == rule.wifi_default)
            prefWifi.edit().remove(rule.info.packageName).apply();
        else
            prefWifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        if (rule.other_blocked == rule.other_default)
            prefOther.edit().remove(rule.info.packageName).apply();
        else
            prefOther.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        if (rule.apply)
            prefApply.edit().remove(rule.info.packageName).apply();
        else
            prefApply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        if (rule.screen_wifi == rule.screen_wifi_default)
            prefScreenWifi.edit().remove(rule.info.packageName).apply();
        else
            prefScreenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        if (rule.screen_other == rule.screen_other_default)
            prefScreenOther.edit().remove(rule.info.packageName).apply();
        else
            prefScreenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        if (rule.roaming == rule.roaming_default)
            prefRoaming.edit().remove(rule.info.packageName).apply();
        else
            prefRoaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        if (rule.notify)
            prefNotify.edit().remove(rule.info.packageName).apply();
        else
            prefNotify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // changed is recomputed after the settings are written.
        rule.updateChanged(context);

        // Related packages get the same settings
        List<Rule> listRelated = new ArrayList<>();
        // Related rules are matched by package name within listRules; names not found there are
        // skipped.
        for (String pkg : rule.related)
            for (Rule related : listRules)
                if (related.info.packageName.equals(pkg)) {
                    related.wifi_blocked = rule.wifi_blocked;
                    related.other_blocked = rule.other_blocked;
                    related.apply = rule.apply;
                    related.screen_wifi = rule.screen_wifi;
                    related.screen_other = rule.screen_other;
                    related.roaming = rule.roaming;
                    related.notify = rule.notify;
                    listRelated.add(related);
                }

        // Only the top-level call copies the list, so the caller's list is left as it was.
        // Recursive calls share and shrink that copy.
        if (root)
            listRules = new ArrayList<>(listRules);
        // Removing this rule and its related rules before recursing stops cycles. With A related
        // to B and B related to A, B's call no longer finds A in the list.
        listRules.remove(rule);
        for (Rule related : listRelated)
            listRules.remove(related);
        // Related rules are written with root false, so the notification cancel and the reload
        // happen once, for the top-level rule.
        for (Rule related : listRelated)
            updateRule(context, related, false, listRules);

        if (root) {
            // Cancels the notification whose ID is the app's uid, then reloads the blocker with
            // the reason and the caller's class name.
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", context, Rule.class.getSimpleName());
        }
    }

    // Whether the rule differs from its defaults
    public void updateChanged(Context context) {
        // apply and notify default to true, so false counts as a change. For example, wifi_blocked
        // true with wifi_default false sets changed.
        this.changed = !(wifi_blocked == wifi_default &&
                other_blocked == other_default &&
                screen_wifi == screen_wifi_default &&
                screen_other == screen_other_default &&
                roaming == roaming_default &&
                apply && notify);
    }
}
