/*
 * Shows each Rule as a row with its name, app icon and a checkbox that is ticked when the app is
 * treated as non-system. On a subscribed device, toggling the box first records the choice in
 * user_defined_rules.json through saveUserDefinedRule. It then hands the rule to updateRule, which
 * writes the per-package settings to SharedPreferences, copies them onto related packages and
 * reloads BlockerService. Without a subscription the box is reset and TrialEndedActivity is
 * opened. The list passed to the constructor is shared with the caller, and updateRule copies it
 * before removing anything from it.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizedSystemAppsAdapter
extends RecyclerView.Adapter<CustomizedSystemAppsAdapter.MyViewHolder> {
    public final Context mContext;
    /**
     * Held by reference, not copied; getItemCount and binding read it directly.
     */
    public final List<Rule> systemAppsList;

    public CustomizedSystemAppsAdapter(Context context, List<Rule> list) {
        this.mContext = context;
        this.systemAppsList = list;
    }

    /**
     * Updates or adds one entry in the markedAsNonSystem array of user_defined_rules.json, then
     * writes the whole document back over the file. The entry whose packageName matches gets its
     * system and userModified flags overwritten; otherwise a new entry is appended. Example: if
     * the file holds [{packageName:a, system:true}] and the call is for a with false, the file
     * ends with one entry for a whose system is false, not two.
     */
    private void saveUserDefinedRule(String packageName, boolean system, boolean userModified) {
        File file = new File(this.mContext.getFilesDir(), "user_defined_rules.json");
        JSONResourceReader jsonResourceReader = new JSONResourceReader(file);
        String json = jsonResourceReader.getJson();
        try {
            JSONObject rootObject = new JSONObject(json);
            // A missing array or unparsable text throws JSONException, which the catch below only
            // prints, so nothing is written in that case.
            JSONArray jsonArray = rootObject.getJSONArray("markedAsNonSystem");
            boolean found = false;
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (!jsonObject.getString("packageName").equals(packageName)) continue;
                jsonObject.put("system", system);
                jsonObject.put("userModified", userModified);
                found = true;
                // Stops at the first match, so if the file already holds duplicates only the
                // earliest one is updated.
                break;
            }
            if (!found) {
                JSONObject newObject = new JSONObject();
                newObject.put("packageName", packageName);
                newObject.put("system", system);
                newObject.put("userModified", userModified);
                jsonArray.put(newObject);
            }
            // Opening without append truncates the file, so the serialised root replaces the old
            // content entirely.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);
            writer.write(rootObject.toString());
            writer.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (JSONException | IOException exception) {
            exception.printStackTrace();
        }
        // Runs whether or not the save succeeded, so the rows are redrawn from the in-memory rules
        // either way.
        this.notifyDataSetChanged();
    }

    /**
     * Persists rule's settings and propagates them to every rule in list whose package is named in
     * rule.related, recursing on each of those. Only the outer call passes root as true. That call
     * copies list so the adapter's own list is not shrunk, and only it redraws, clears the app's
     * notification and reloads the blocker.
     */
    private void updateRule(Rule rule, boolean root, List<Rule> list) {
        SharedPreferences wifiPreferences = this.mContext.getSharedPreferences("wifi", 0);
        SharedPreferences otherPreferences = this.mContext.getSharedPreferences("other", 0);
        SharedPreferences applyPreferences = this.mContext.getSharedPreferences("apply", 0);
        SharedPreferences screenWifiPreferences = this.mContext.getSharedPreferences("screen_wifi", 0);
        SharedPreferences screenOtherPreferences = this.mContext.getSharedPreferences("screen_other", 0);
        SharedPreferences roamingPreferences = this.mContext.getSharedPreferences("roaming", 0);
        SharedPreferences notifyPreferences = this.mContext.getSharedPreferences("notify", 0);
        // A setting is stored only when it differs from its default and is removed otherwise, so
        // an absent key means the default applies. apply and notify have no default field: their
        // key is removed when true and stored as false, so an absent key reads as true.
        if (rule.wifi_blocked == rule.wifi_default) {
            wifiPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            wifiPreferences.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        }
        if (rule.other_blocked == rule.other_default) {
            otherPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            otherPreferences.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
        }
        if (rule.apply) {
            applyPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            applyPreferences.edit().putBoolean(rule.info.packageName, rule.apply).apply();
        }
        if (rule.screen_wifi == rule.screen_wifi_default) {
            screenWifiPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            screenWifiPreferences.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();
        }
        if (rule.screen_other == rule.screen_other_default) {
            screenOtherPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            screenOtherPreferences.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();
        }
        if (rule.roaming == rule.roaming_default) {
            roamingPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            roamingPreferences.edit().putBoolean(rule.info.packageName, rule.roaming).apply();
        }
        if (rule.notify) {
            notifyPreferences.edit().remove(rule.info.packageName).apply();
        } else {
            notifyPreferences.edit().putBoolean(rule.info.packageName, rule.notify).apply();
        }
        rule.updateChanged(this.mContext);
        // Copy the settings to the rules of related packages
        List<Rule> relatedRules = new ArrayList<Rule>();
        // Matches by package name across the whole list, so a package that appears twice has both
        // rules updated and queued for recursion.
        for (String packageName : rule.related) {
            for (Rule relatedRule : list) {
                if (!relatedRule.info.packageName.equals(packageName)) continue;
                relatedRule.wifi_blocked = rule.wifi_blocked;
                relatedRule.other_blocked = rule.other_blocked;
                relatedRule.apply = rule.apply;
                relatedRule.screen_wifi = rule.screen_wifi;
                relatedRule.screen_other = rule.screen_other;
                relatedRule.roaming = rule.roaming;
                relatedRule.notify = rule.notify;
                relatedRules.add(relatedRule);
            }
        }
        if (root) {
            // Copying here keeps the removals below off systemAppsList, which backs the visible
            // rows.
            list = new ArrayList<Rule>(list);
        }
        // Removing the rule and all its related rules before recursing keeps any package from
        // being visited twice. Example: if A lists B and B lists A, the root call removes both.
        // The nested call for B then cannot find A in list, so the recursion stops.
        list.remove(rule);
        for (Rule relatedRule : relatedRules) {
            list.remove(relatedRule);
        }
        for (Rule relatedRule : relatedRules) {
            this.updateRule(relatedRule, false, list);
        }
        // Nested calls share the root's copied list and skip this block, so the redraw,
        // notification cancel and reload happen once per toggle.
        if (root) {
            this.notifyDataSetChanged();
            // The notification id cancelled here is the app's uid.
            NotificationManagerCompat.from(this.mContext).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", this.mContext,
                    CustomizedSystemAppsAdapter.class.getSimpleName() + " 196");
        }
    }

    @Override
    public int getItemCount() {
        return this.systemAppsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int n) {
        // Rows are recycled, so every view and the listener of the holder are set again for this
        // position.
        final Rule rule = this.systemAppsList.get(n);
        Typeface font = ResourcesCompat.getFont(this.mContext, R.font.rubik_regular);
        myViewHolder.mAppNameView.setTypeface(font);
        myViewHolder.mAppNameView.setText(rule.name);
        ApplicationInfo applicationInfo = rule.info.applicationInfo;
        // An icon id of 0 means the app declares no icon. Both that case and a package the
        // PackageManager no longer knows pass a null drawable to RMHelper.
        if (applicationInfo != null && applicationInfo.icon != 0) {
            try {
                PackageManager packageManager = this.mContext.getPackageManager();
                Drawable applicationIcon = packageManager.getApplicationIcon(rule.info.packageName);
                RMHelper.setImageDrawableUsingGlide(this.mContext, applicationIcon, myViewHolder.mApplicationIcon);
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
                RMHelper.setImageDrawableUsingGlide(this.mContext, (Drawable) null, myViewHolder.mApplicationIcon);
            }
        } else {
            RMHelper.setImageDrawableUsingGlide(this.mContext, (Drawable) null, myViewHolder.mApplicationIcon);
        }
        // Clearing the listener first keeps the setChecked call below from firing the previous
        // row's listener on a recycled holder.
        myViewHolder.mSystemAppCheckBox.setOnCheckedChangeListener(null);
        // Ticked means non-system, so the box shows the inverse of rule.system.
        myViewHolder.mSystemAppCheckBox.setChecked(!rule.system);
        myViewHolder.mSystemAppCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
            if (Utils.isDeviceSubscribed()) {
                // The rule object is changed in place before saving, so the file, the preferences
                // and the list all see the same system flag.
                rule.system = !isChecked;
                rule.userModified = true;
                saveUserDefinedRule(rule.info.packageName, rule.system, rule.userModified);
                updateRule(rule, true, this.systemAppsList);
            } else {
                // Puts the box back to the stored value and leaves the rule unchanged.
                // FLAG_ACTIVITY_NEW_TASK lets the start work when mContext is not an Activity.
                myViewHolder.mSystemAppCheckBox.setChecked(!rule.system);
                Intent intent = new Intent(this.mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mContext.startActivity(intent);
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_system_apps_custom_row, viewGroup, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    public class MyViewHolder
    extends RecyclerView.ViewHolder {
        public final TextView mAppNameView;
        public final ImageView mApplicationIcon;
        public final CheckBox mSystemAppCheckBox;

        /**
         * Looks up the three child views once, so binding a recycled row does not search the
         * layout again.
         */
        public MyViewHolder(View view) {
            super(view);
            this.mAppNameView = (TextView) view.findViewById(R.id.text_SystemAppName);
            this.mApplicationIcon = (ImageView) view.findViewById(R.id.image_appIcon);
            this.mSystemAppCheckBox = (CheckBox) view.findViewById(R.id.checkBox_systemApp);
        }
    }
}
