/*
 * Shows installed apps as rows of Rule data, each with the app name, icon, a protection shield, a
 * permission key tinted by risk level and an internet on/off icon, and narrows the rows with a
 * case-insensitive name search. Two list references are kept: mOriginalAppsList is the full source
 * and mApplicationsList is what the rows show. The filter always searches the full list and
 * replaces only the displayed one. Tapping a row hands the chosen rule and the displayed list to a
 * detail screen through IntentHelper, the internet icon goes to the listener or to a trial-ended
 * screen, and the key icon opens a permissions screen.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.ManageSecurityAppInternetClickListener;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Manage Secuity Screen. Shows the application list with their
 * protection level, risk level and internet status. Also handles Filter feature.
 */
public class ManageSecurityAdapter extends RecyclerView.Adapter<ManageSecurityAdapter.MyViewHolder> implements Filterable {

  public final ManageSecurityAppInternetClickListener manageSecurityAppInternetClickListener;
  public final Typeface mRubikRegular;
  /**
   * Displayed rows; replaced by publishResults and updateCursor and read by getItemCount, binding
   * and row clicks, so a click always refers to the currently filtered list.
   */
  public List<Rule> mApplicationsList;
  /**
   * Full, unfiltered list that every filtering pass searches; the constructor and updateCursor
   * point both list fields at the same object, so nothing is filtered at first.
   */
  public List<Rule> mOriginalAppsList;
  /**
   * Created lazily by getFilter and then reused for every search.
   */
  public ApplicationsFilter mApplicationsFilter;
  public final Context mContext;
  /**
   * Public Constructor for ManageSecurityAdapter
   *
   * @param context     application context
   * @param sceneAppsList rules list of the applications
   * @param listener    manage sceurity click listener
   */
  public ManageSecurityAdapter(Context context,
      List<Rule> sceneAppsList,
      ManageSecurityAppInternetClickListener listener) {

    mContext = context;
    mApplicationsList = sceneAppsList;
    manageSecurityAppInternetClickListener = listener;
    mOriginalAppsList = sceneAppsList;
    mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);

  }

  @NonNull
  @Override
  public Filter getFilter() {
    // Only on the first call is the displayed list reset to the full list before the filter is
    // made; later calls return the same instance and leave both lists as they are.
    if (mApplicationsFilter == null) {
      mApplicationsList = mOriginalAppsList;
      mApplicationsFilter = new ApplicationsFilter();
    }
    return mApplicationsFilter;
  }

  @Override
  public int getItemCount() {
    return mApplicationsList.size();
  }

  /**
   * Replaces the rules list and refreshes the view.
   *
   * @param sceneAppsList rules list
   */
  public void updateCursor(List<Rule> sceneAppsList) {
    // Both references move to the new list, so any earlier filter result is dropped and the next
    // search runs over the new data.
    mApplicationsList = sceneAppsList;
    mOriginalAppsList = sceneAppsList;
    notifyDataSetChanged();
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

    // Fetched on each bind, but read only when the protection level is CUSTOM.
    SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
    Rule rule = mApplicationsList.get(position);
    holder.appNameView.setText(rule.name);

    // The icon is looked up by package name only when application info exists and declares a
    // nonzero icon resource; in every other case, and when the package is no longer installed, a
    // null drawable is passed to the helper instead.
    if (rule.info.applicationInfo != null && rule.info.applicationInfo.icon != 0) {
      try {
        Drawable icon = mContext.getPackageManager().getApplicationIcon(rule.info.packageName);
        RMHelper.setImageDrawableUsingGlide(mContext,icon,holder.applicationImageView);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        RMHelper.setImageDrawableUsingGlide(mContext,(Drawable) null,holder.applicationImageView);
      }
    }else{
      RMHelper.setImageDrawableUsingGlide(mContext,(Drawable) null,holder.applicationImageView);
    }

    // A block on either wifi or other networks takes precedence over the stored protection level:
    // the shield is tinted with the not-allowed colour and the level switch is skipped.
    if(rule.wifi_blocked || rule.other_blocked) {
      holder.appProtectionLevelImageView.setImageDrawable(
           AppCompatResources.getDrawable(mContext,R.drawable.ic_protection_shield));
      holder.appProtectionLevelImageView
          .setColorFilter(
              ContextCompat.getColor(mContext, R.color.internet_not_allowed), PorterDuff.Mode.SRC_IN);
    }else if (rule.app_level_protection != null) {
      // NO, ADVANCED and STANDARD all use the same shield drawable and differ only in the tint
      // colour.
      switch (rule.app_level_protection) {
        case "NO":
          holder.appProtectionLevelImageView.setImageDrawable(
              AppCompatResources.getDrawable(mContext, R.drawable.ic_protection_shield));
          holder.appProtectionLevelImageView
              .setColorFilter(
                  ContextCompat.getColor(mContext, R.color.no_protection_color),
                  PorterDuff.Mode.SRC_IN);
          break;
        case "ADVANCED":
          holder.appProtectionLevelImageView.setImageDrawable(
              AppCompatResources.getDrawable(mContext, R.drawable.ic_protection_shield));
          holder.appProtectionLevelImageView
              .setColorFilter(
                  ContextCompat.getColor(mContext, R.color.advanced_protection_color),
                  PorterDuff.Mode.SRC_IN);
          break;
        case "STANDARD":
          holder.appProtectionLevelImageView.setImageDrawable(
              AppCompatResources.getDrawable(mContext, R.drawable.ic_protection_shield));
          holder.appProtectionLevelImageView
              .setColorFilter(
                  ContextCompat.getColor(mContext, R.color.standard_protection_color),
                  PorterDuff.Mode.SRC_IN);
          break;
        case "CUSTOM":
          // CUSTOM resolves the app's own level from a key made of the prefix plus the uid, e.g.
          // uid 10123 reads RECENT_APP_LEVEL_PROTECTION10123. A blank or whitespace-only value
          // falls back to the global PROTECTION_LEVEL, which defaults to STANDARD, and a null
          // result is forced to STANDARD.
          String appLevelProtection = rule.info.applicationInfo == null ? ""
              : securedSharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid,"");
          if(appLevelProtection == null || appLevelProtection.trim().length() == 0) {
            appLevelProtection = securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
          }

          if(appLevelProtection == null) {
            appLevelProtection = "STANDARD";
          }

          // The custom drawables carry their own colours, so any tint left on this recycled holder
          // by an earlier non-custom row is removed first.
          holder.appProtectionLevelImageView.clearColorFilter();
          switch (appLevelProtection){
            case "NO":
              holder.appProtectionLevelImageView.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable.ic_custom_none));
              break;
            case "STANDARD":
              holder.appProtectionLevelImageView.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable.ic_custom_standard));
              break;
            case "ADVANCED":
              holder.appProtectionLevelImageView.setImageDrawable(AppCompatResources.getDrawable(mContext,R.drawable.ic_custom_advance));
              break;
          }
          break;
      }
    }

    // Risk levels 0 to 4 map to colours from super safe to highest; any other value, such as -1 or
    // 7, gets the super-safe colour.
    switch (rule.app_risk_level) {
      case 0:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.super_safe_risk_color), PorterDuff.Mode.SRC_IN);
        break;
      case 1:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.low_risk_color), PorterDuff.Mode.SRC_IN);
        break;
      case 2:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.medium_risk_color), PorterDuff.Mode.SRC_IN);
        break;
      case 3:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.high_risk_color), PorterDuff.Mode.SRC_IN);
        break;
      case 4:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.highest_risk_color), PorterDuff.Mode.SRC_IN);
        break;
      default:
        holder.appPermissionKeyImageView.setColorFilter
            (ContextCompat.getColor(mContext, R.color.super_safe_risk_color), PorterDuff.Mode.SRC_IN);
        break;
    }

    // Uses the same either-network-blocked test as the shield, so a block on only one network
    // still shows the internet as off.
    if (rule.wifi_blocked || rule.other_blocked) {
      holder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet_off);
      holder.appInternetStatusImageView
          .setColorFilter(ContextCompat.getColor(mContext, R.color.internet_not_allowed),
              PorterDuff.Mode.SRC_IN);
    } else {
      holder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet);
      holder.appInternetStatusImageView
          .setColorFilter(ContextCompat.getColor(mContext, R.color.internet_allowed),
              PorterDuff.Mode.SRC_IN);
    }

    // The listener is bound to the Rule captured at bind time, and the subscription is checked
    // when the icon is tapped rather than when the row is bound.
    holder.appInternetStatusImageView.setOnClickListener(v -> {

      if(Utils.isDeviceSubscribed()) {
        manageSecurityAppInternetClickListener.onAppInternetImageClicked(rule);
      } else {
        Intent intent = new Intent(mContext, TrialEndedActivity.class);
        intent.putExtra("isTrialPeriodEnded", true);
        // Needed because mContext may be an application context, and starting an activity from a
        // context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
      }
    });

    holder.appPermissionKeyImageView.setOnClickListener(v -> {
      // The permissions screen receives only the package name, passed under the packageName extra.
      Intent intent = new Intent(mContext, AppPermissionsActivity.class);
      intent.putExtra("packageName",rule.info.packageName);
      mContext.startActivity(intent);
    });
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // The row is inflated against the parent for its layout params but not attached, since
    // RecyclerView attaches rows itself.
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_manage_settings_custom_row, parent, false);
    TextView mAppNameTextView = itemView.findViewById(R.id.text_appName);
    // The font is applied once when the holder is created, not on every bind.
    mAppNameTextView.setTypeface(mRubikRegular);
    return new MyViewHolder(itemView);
  }

  /**
   * ViewHolder for Manage Security Adapter.
   */
  public class MyViewHolder extends RecyclerView.ViewHolder {

    public final TextView appNameView;
    public final ImageView applicationImageView;
    public final ImageView appProtectionLevelImageView;
    public final ImageView appPermissionKeyImageView;
    public final ImageView appInternetStatusImageView;

    public MyViewHolder(View view) {
      super(view);
      appNameView = view.findViewById(R.id.text_appName);
      applicationImageView = view.findViewById(R.id.image_appIcon);
      appProtectionLevelImageView = view.findViewById(R.id.image_appProtectionLvl);
      appPermissionKeyImageView = view.findViewById(R.id.image_appPermission);
      appInternetStatusImageView = view.findViewById(R.id.image_appInternet);

      // A position of -1 means the holder has no adapter position, for example while it is being
      // removed, and the size check covers a list swapped by the filter before layout catches up.
      // The selected rule goes under selectedRule and the whole displayed, possibly filtered, list
      // goes under rulesList before the detail screen starts.
      view.setOnClickListener(view1 -> {
        if (mApplicationsList != null && mApplicationsList.size() > 0
            && getAdapterPosition() < mApplicationsList.size() && getAdapterPosition() != -1) {
          IntentHelper.addObjectForKey(mApplicationsList.get(getAdapterPosition()),"selectedRule");
          IntentHelper.addObjectForKey(mApplicationsList,"rulesList");
          Intent intent = new Intent(mContext, SecurityDetailActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
        }
      });
    }
  }

  /**
   * Applications Filter class extended from Filter.
   * Description : Class with functions to apply filters on result
   */
  public class ApplicationsFilter extends Filter {
    /**
     * Private, so instances come only from getFilter.
     */
    private ApplicationsFilter() {}

    /**
     * Keeps rules whose upper-cased name contains the upper-cased query, e.g. the query "mAp"
     * matches "Maps" and "Roadmap". A null or empty query returns the full list object itself, not
     * a copy.
     */
    @Override
    public FilterResults performFiltering(CharSequence constraint) {
      FilterResults filterResults = new FilterResults();
      if (constraint != null && constraint.length() > 0) {

        List<Rule> filterList = new ArrayList<>();

        for (int i = 0; i < mOriginalAppsList.size(); i++) {
          Rule rule = mOriginalAppsList.get(i);
          String appName = rule.name;
          if (appName.toUpperCase().contains(constraint.toString().toUpperCase())) {
            filterList.add(rule);
          }
        }

        filterResults.count = filterList.size();
        filterResults.values = filterList;
      } else {
        filterResults.count = mOriginalAppsList.size();
        filterResults.values = mOriginalAppsList;
      }
      return filterResults;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
      // Zero matches installs a fresh empty list, not the result object, so getItemCount returns
      // 0.
      if (results.count > 0) {
        mApplicationsList = (ArrayList<Rule>) results.values;
      } else {
        mApplicationsList = new ArrayList<>();
      }
      notifyDataSetChanged();
    }
  }
}
