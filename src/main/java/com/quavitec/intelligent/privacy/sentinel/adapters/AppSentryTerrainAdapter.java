/*
 * Lists OverlayControlCenter rules, one row per package. Each row shows the app's label and icon
 * and a status icon chosen from the Outcome groups. Non-system apps get an uninstall button that
 * posts an EventBus event. On API 23 and up, apps requesting SYSTEM_ALERT_WINDOW get a shortcut to
 * the overlay-permission settings. Tapping the status icon stores the rule under
 * "SelectedSentryRules", records the row index and opens AppSentryCitizenshipActivity, so
 * notifyRuleChanged can refresh that one row later. Search works on two lists: originalSentryRules
 * is the full set, sentryRules is what is displayed, and ApplicationsFilter replaces the latter.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

public class AppSentryTerrainAdapter extends RecyclerView.Adapter<AppSentryTerrainAdapter.MyViewHolder> implements Filterable {

    /**
     * Created lazily by getFilter and reused for every later search.
     */
    public ApplicationsFilter mApplicationsFilter;
    /**
     * The displayed rows. This can be a filtered list produced by ApplicationsFilter.
     */
    public List<OverlayControlCenter> sentryRules;
    /**
     * The full, unfiltered set that every search scans. The constructor and updateCursor point it
     * at the same list as sentryRules.
     */
    public List<OverlayControlCenter> originalSentryRules;
    public AtomicReference<Context> mContext = new AtomicReference<>();
    public Typeface mRubikRegular;
    /**
     * Index of the row whose status icon was last tapped, or -1 when none is pending.
     */
    public int selectedItemPosition = -1;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final ImageView applicationImage;
        public final TextView applicationName;
        public final ImageView appCitizenShipStatus;
        public final ImageView appModifyDOTPermission;
        public final ImageView appUninstall;

        public MyViewHolder(View v) {
            super(v);
            applicationImage = v.findViewById(R.id.image_applicationImage);
            applicationName = v.findViewById(R.id.text_applicationName);
            appCitizenShipStatus = v.findViewById(R.id.image_appCitizenshipStatus);
            appModifyDOTPermission = v.findViewById(R.id.image_appModifyDOTPermission);
            appUninstall = v.findViewById(R.id.image_appUninstall);
        }
    }


    public AppSentryTerrainAdapter(Context context, List<OverlayControlCenter> sentryRules) {
        this.sentryRules = sentryRules;
        this.originalSentryRules = sentryRules;
        this.mContext.set(context);
        // Unlike the live adapter, the font is loaded from the argument directly, and
        // onCreateViewHolder applies it without a null check.
        this.mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Only on the first call, the displayed list is reset to the full list before the filter
        // exists.
        if (mApplicationsFilter == null) {
            sentryRules = originalSentryRules;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    @Override
    public int getItemCount() {
        return sentryRules.size();
    }

    /**
     * Rebinds just the remembered row and then clears the index, so a second call does nothing
     * until another status icon is tapped.
     */
    public void notifyRuleChanged() {
        if (selectedItemPosition != -1) {
            notifyItemChanged(selectedItemPosition);
            selectedItemPosition = -1;
        }
    }

    /**
     * Resets both lists to the new data, which drops any current filter result until the filter
     * runs again.
     */
    public void updateCursor(List<OverlayControlCenter> sentryRules) {
        this.sentryRules = sentryRules;
        this.originalSentryRules = sentryRules;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final int itemPosition = holder.getAdapterPosition();
        // Indexes the displayed list, so positions refer to filtered rows when a search is active.
        final OverlayControlCenter sentryRule = sentryRules.get(itemPosition);
        PackageManager packageManager = mContext.get().getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // A missing package leaves packageInfo null. The name is then not set, a null icon is
            // passed to the helper and the overlay button is hidden.
            packageInfo = packageManager.getPackageInfo(sentryRule.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            String name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            holder.applicationName.setText(name);
        }

        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
            try {
                Drawable drawable = mContext.get().getPackageManager().getApplicationIcon(sentryRule.getPackageName());
                SentinelHelper.setImageDrawableUsingGlide(mContext.get(), drawable, holder.applicationImage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawableUsingGlide(mContext.get(), null, holder.applicationImage);
        }

        // Allowed outcomes are checked first, then quarantined ones, and anything else gets the
        // isolate icon. Below API 21 no status icon is set, because Context.getDrawable needs that
        // level.
        if (Outcome.allowedOutcomes().contains(sentryRule.getOutcome())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_trusted));
            }
        } else if (Outcome.quarantinedOutcomes().contains(sentryRule.getOutcome())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_quarantine));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_isolate));
            }
        }

        // Visibility is set on both branches because recycled rows keep the visibility of their
        // previous bind.
        if (SentinelUtils.isSystem(sentryRule.getPackageName(), mContext.get())) {
            holder.appUninstall.setVisibility(View.GONE);
        } else {
            holder.appUninstall.setVisibility(View.VISIBLE);
            holder.appUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The package name travels with the "csAppUninstallEvent" tag to whichever
                    // EventBus subscriber handles it.
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppUninstallEvent", sentryRule.getPackageName()));
                }
            });
        }

        // The shortcut shows only when all three hold: API 23 or higher, package info with
        // requested permissions, and SYSTEM_ALERT_WINDOW among them. Every other path sets GONE
        // for the recycled view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                if (Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                    holder.appModifyDOTPermission.setVisibility(View.VISIBLE);
                    holder.appModifyDOTPermission.setOnClickListener(new View.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            // The "package:" URI opens the overlay setting for this one app rather
                            // than the general list.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + sentryRule.getPackageName()));
                            mContext.get().startActivity(intent);
                        }
                    });
                } else {
                    holder.appModifyDOTPermission.setVisibility(View.GONE);
                }
            } else {
                holder.appModifyDOTPermission.setVisibility(View.GONE);
            }
        } else {
            holder.appModifyDOTPermission.setVisibility(View.GONE);
        }

        holder.appCitizenShipStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itemPosition is fixed at bind time and refers to the displayed list, so
                // notifyRuleChanged refreshes the row at that index.
                selectedItemPosition = itemPosition;
                IntentHelper.addObjectForKey(sentryRule, "SelectedSentryRules");
                Intent appControlCitizenshipActivity = new Intent(mContext.get(), AppSentryCitizenshipActivity.class);
                mContext.get().startActivity(appControlCitizenshipActivity);
            }
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_terrain_custom_row, parent, false);

        TextView applicationName = v.findViewById(R.id.text_applicationName);
        applicationName.setTypeface(mRubikRegular);

        return new MyViewHolder(v);
    }

    /**
     * Searches by application name over the full list and swaps the displayed list for the
     * matches.
     */
    public class ApplicationsFilter extends Filter {

        private ApplicationsFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // An empty or null query returns the full original list, restoring every row.
            if (!TextUtils.isEmpty(charSequence)) {
                ArrayList<OverlayControlCenter> filteredArrList = new ArrayList<>();
                for (int i = 0; i < originalSentryRules.size(); i++) {
                    OverlayControlCenter sentryControlRules = originalSentryRules.get(i);
                    String applicationName = sentryControlRules.getApplicationName();
                    // Searching for the item in the list that matches the current pattern
                    if (applicationName.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                        filteredArrList.add(sentryControlRules);
                    }
                }
                results.count = filteredArrList.size();
                results.values = filteredArrList;
            } else {
                results.count = originalSentryRules.size();
                results.values = originalSentryRules;
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // Zero matches install a fresh empty list, so getItemCount returns 0 and no rows are
            // shown.
            if (results.count > 0) {
                sentryRules = (ArrayList<OverlayControlCenter>) results.values;
            } else {
                sentryRules = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }

}
