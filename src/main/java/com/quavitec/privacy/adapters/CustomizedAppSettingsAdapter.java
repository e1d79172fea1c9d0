/*
 * Shows one row per Rule that carries a per-app custom setting, with the app's name and icon, an
 * internet-status icon and a protection-level icon, plus a delete button. Each bind reads the
 * secure preferences to choose the icons, and three click handlers undo stored per-uid settings.
 * They do this by removing the keys "RECENT_APP_LEVEL_PROTECTION"+uid, "APP_PROTECTION_LEVEL_"+uid
 * and "APP_BLOCK_INTERNET_"+uid, then pushing the changed Rule through Rule.updateRule. On a
 * background thread they also call DatabaseHelper.resetCustomChangeIfPresent. The list given to
 * the constructor is held by reference and shrunk in place by these handlers, so getItemCount
 * follows its current size.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;

import java.util.List;

public class CustomizedAppSettingsAdapter extends RecyclerView.Adapter<CustomizedAppSettingsAdapter.MyViewHolder> {

    public final Context mContext;
    /**
     * Held by reference, not copied, so rows removed by the click handlers also vanish from the
     * caller's list; it is also passed to Rule.updateRule.
     */
    public final List<Rule> mCustomAppSettingsList;
    /**
     * Loaded once here and applied to the name view on every bind, instead of resolving the font
     * per row.
     */
    public final Typeface mRubikRegular;

    public CustomizedAppSettingsAdapter(Context context, List<Rule> customAppSettingsList) {
        this.mContext = context;
        this.mCustomAppSettingsList = customAppSettingsList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customized_app_settings, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Fetched on every bind; the click listeners below capture this instance together with the
        // bound rule.
        SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        final Rule rule = mCustomAppSettingsList.get(position);
        holder.mAppNameView.setTypeface(mRubikRegular);
        holder.mAppNameView.setText(rule.name);

        // The package icon is looked up only when the rule has an applicationInfo with a nonzero
        // icon resource. In both fallback paths null is handed to RMHelper, so the icon view is
        // set on every bind.
        if (null != rule.info.applicationInfo && rule.info.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.getPackageManager()
                        .getApplicationIcon(rule.info.packageName);
                RMHelper.setImageDrawableUsingGlide(mContext, icon, holder.mApplicationIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, holder.mApplicationIcon);
            }
        } else {
            RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, holder.mApplicationIcon);
        }

        // The internet icon shows "allowed" only when neither wifi nor other traffic is blocked.
        // For example, wifi_blocked=true with other_blocked=false gives ic_internet_off. The tint
        // is applied only on API 23 and above.
        if (!rule.wifi_blocked && !rule.other_blocked) {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(
                        mContext.getResources(), R.color.internet_allowed, null
                ));
            }
        } else {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet_off);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(
                        mContext.getResources(), R.color.internet_not_allowed, null
                ));
            }
        }

        // A row whose internet is blocked in either mode ignores its protection level and shows
        // the shield tinted with internet_not_allowed. Otherwise the shield's tint depends on the
        // rule's level, and "CUSTOM" switches to dedicated icons.
        if (!(rule.wifi_blocked || rule.other_blocked)) {
            switch (rule.app_level_protection) {
                case "NO":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.mProtectionLevelImage.setImageResource(
                                R.drawable.ic_protection_shield);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                mContext.getResources(), R.color.no_protection_color, null
                        ));
                    }
                    break;

                case "STANDARD":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.mProtectionLevelImage.setImageResource(
                                R.drawable.ic_protection_shield);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                mContext.getResources(), R.color.standard_protection_color, null
                        ));
                    }
                    break;

                case "ADVANCED":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.mProtectionLevelImage.setImageResource(
                                R.drawable.ic_protection_shield);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                mContext.getResources(), R.color.advanced_protection_color, null
                        ));
                    }
                    break;

                case "CUSTOM":
                    // Last per-app level, falling back to the global protection level
                    String customProtection = securePreferences.getString("RECENT_APP_LEVEL_PROTECTION" +
                            rule.info.applicationInfo.uid,
                            "");
                    // An empty default means both a missing key and an empty stored value fall
                    // back to the global PROTECTION_LEVEL. If that is unset too, the result is
                    // "STANDARD".
                    if (TextUtils.isEmpty(customProtection)) {
                        customProtection = securePreferences.getString("PROTECTION_LEVEL", "STANDARD");
                    }

                    // The custom icons are shown untinted, and a recycled holder may still carry a
                    // tint from an earlier bind, so the filter is cleared first.
                    holder.mProtectionLevelImage.clearColorFilter();
                    switch (customProtection) {
                        case "NO":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.mProtectionLevelImage.setImageResource(
                                        R.drawable.ic_custom_none);
                            }
                            break;

                        case "STANDARD":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.mProtectionLevelImage.setImageResource(
                                        R.drawable.ic_custom_standard);
                            }
                            break;

                        case "ADVANCED":
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.mProtectionLevelImage.setImageResource(
                                        R.drawable.ic_custom_advance);
                            }
                            break;
                    }

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mProtectionLevelImage.setImageResource(
                        R.drawable.ic_protection_shield);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                        mContext.getResources(), R.color.internet_not_allowed, null
                ));
            }
        }

        // The position is read when the button is tapped rather than at bind time, because earlier
        // removals shift rows. A negative value such as RecyclerView.NO_POSITION (-1) or an empty
        // list skips the whole reset. The snackbar below is outside that check.
        holder.mDeleteRowImageButton.setOnClickListener(view -> {
            int adapterPosition = holder.getAdapterPosition();
            int size = mCustomAppSettingsList.size();
            if (adapterPosition >= 0 && size > 0) {
                if (securePreferences.contains("RECENT_APP_LEVEL_PROTECTION" +
                        rule.info.applicationInfo.uid)) {
                    securePreferences.edit().remove("RECENT_APP_LEVEL_PROTECTION" +
                            rule.info.applicationInfo.uid).apply();
                }
                securePreferences.edit().remove("APP_PROTECTION_LEVEL_" +
                        rule.info.applicationInfo.uid).apply();
                securePreferences.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
                rule.wifi_blocked = false;
                rule.screen_wifi = true;
                rule.other_blocked = false;
                rule.screen_other = true;
                // Both flags were just cleared, so this evaluates to false.
                rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                // The rule is updated while still in the list, and is removed from the list only
                // after updateRule has received it.
                rule.ruleUpdatedByUser = false;
                Rule.updateRule(mContext, rule, true, mCustomAppSettingsList);
                mCustomAppSettingsList.remove(adapterPosition);
                // The database reset runs off the UI thread at background priority. The row
                // removal and notifyDataSetChanged below do not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(mContext).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                    }
                }).start();
                // A full refresh rebinds every remaining row, so their captured positions and
                // listeners are rebuilt after the removal.
                notifyDataSetChanged();
            }
            Snackbar.make(holder.mCustomAppSettingsRL, "All preference removed for: " + rule.name, Snackbar.LENGTH_LONG).show();
        });

        // The tap does anything only when a stored internet block exists for this uid. It clears
        // both block flags, screens both modes and sends the rule through updateRule, but leaves
        // ruleUpdatedByUser untouched.
        holder.mAppInternetStatus.setOnClickListener(view -> {
            if (securePreferences.contains("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid)) {
                securePreferences.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
                rule.wifi_blocked = false;
                rule.screen_wifi = true;
                rule.other_blocked = false;
                rule.screen_other = true;
                rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                Rule.updateRule(mContext, rule, true, mCustomAppSettingsList);
                // If no per-app protection level is stored either, the app has no custom setting
                // left, so its row is dropped by object rather than by index. Otherwise the row
                // stays and only its icon is switched back to allowed.
                if (!securePreferences.contains("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid)) {
                    mCustomAppSettingsList.remove(rule);
                    notifyDataSetChanged();
                }
                holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(
                            mContext.getResources(), R.color.internet_allowed, null
                    ));
                }
                Snackbar.make(holder.mCustomAppSettingsRL, "Internet preference removed for: " + rule.name, Snackbar.LENGTH_LONG).show();
            }
        });

        // The tap does anything only when a per-app protection level is stored. Removing it starts
        // the same background database reset as the delete button, and the icon then shows the
        // global PROTECTION_LEVEL (default "STANDARD").
        holder.mProtectionLevelImage.setOnClickListener(view -> {
            if (securePreferences.contains("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid)) {
                securePreferences.edit().remove("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid).apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(mContext).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                    }
                }).start();
                // Unlike the bind path, this reads only the global level and ignores
                // "RECENT_APP_LEVEL_PROTECTION"+uid. Values other than the three cases leave the
                // icon as it was.
                String protectionLevel = securePreferences.getString("PROTECTION_LEVEL", "STANDARD");
                switch (protectionLevel) {
                    case "NO":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_protection_shield);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                    mContext.getResources(), R.color.no_protection_color, null));
                        }
                        break;
                    case "STANDARD":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_protection_shield);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                    mContext.getResources(), R.color.standard_protection_color, null));
                        }
                        break;
                    case "ADVANCED":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_protection_shield);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(
                                    mContext.getResources(), R.color.advanced_protection_color, null));
                        }
                        break;
                }

                // This mirrors the internet handler: the row is removed only once neither per-app
                // key remains for this uid.
                if (!securePreferences.contains("APP_BLOCK_INTERNET_"
                        + rule.info.applicationInfo.uid)) {
                    mCustomAppSettingsList.remove(rule);
                    notifyDataSetChanged();
                }
                Snackbar.make(holder.mCustomAppSettingsRL, "Protection preference removed for: " + rule.name, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCustomAppSettingsList.size();
    }

    /**
     * Looks up each child view once per inflated row, so binds reuse the references. It is an
     * inner class, so every holder keeps a reference to its adapter.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView mAppNameView;
        public final ImageView mApplicationIcon;
        public final ImageView mAppInternetStatus;
        public final ImageView mProtectionLevelImage;
        public final ImageButton mDeleteRowImageButton;
        public final RelativeLayout mCustomAppSettingsRL;

        public MyViewHolder(View itemView) {
            super(itemView);
            mAppNameView = itemView.findViewById(R.id.text_appName);
            mApplicationIcon = itemView.findViewById(R.id.roundedImage_appIcon);
            mAppInternetStatus = itemView.findViewById(R.id.image_appInternetStatus);
            mProtectionLevelImage = itemView.findViewById(R.id.image_appProtectionLvl);
            mDeleteRowImageButton = itemView.findViewById(R.id.imageButton_delete);
            // This layout is the anchor view for every snackbar the click handlers show.
            mCustomAppSettingsRL = itemView.findViewById(R.id.relativeLayout_customAppSettings);
        }
    }
}
