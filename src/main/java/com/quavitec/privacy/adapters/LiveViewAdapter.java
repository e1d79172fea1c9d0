/*
 * Shows a live list of network connections, one row per connection, each with the owning app's
 * name and icon, the remote address, the time and an allowed-or-blocked icon. Tapping a row opens
 * a dialog that adds or removes a per-address allow/block override for that app. The override is
 * kept in secured preferences and the database, then pushed to the blocker service. The tap is
 * honoured only when Utils reports a subscription; otherwise the trial-ended screen opens. The row
 * list is shared by reference with the caller and swapped through updateLiveViewObjects.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * RecyclerView adapter that binds each LiveViewModel to a row and owns the tap-to-override dialog
 * flow.
 */
public class LiveViewAdapter extends RecyclerView.Adapter<LiveViewAdapter.MyViewHolder> {

    public static final String TAG = "LiveViewAdapter";

    public Context context;
    /**
     * Size passed to RMHelper when drawing the allowed/blocked status icon; it is public and never
     * set here, so it stays 0 unless a caller assigns it.
     */
    public int mStatusIconSize;
    /**
     * Backing rows, held by reference and not copied; may be null, which getItemCount treats as an
     * empty list.
     */
    public List<LiveViewModel> mLiveViewModelList;

    /**
     * Loaded once in the constructor and reused for every row view and dialog text, so the font is
     * not resolved again on each bind.
     */
    public Typeface mRubikRegular;

    public LiveViewAdapter(Context context, List<LiveViewModel> mLiveViewModelList) {
        this.context = context;
        this.mLiveViewModelList = mLiveViewModelList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * Reports zero rows while the list is null, so the adapter can be created before any data
     * arrives.
     */
    @Override
    public int getItemCount() {
        if (mLiveViewModelList != null)
            return mLiveViewModelList.size();
        else
            return 0;
    }

    /**
     * Replaces the whole list and redraws every row; there is no per-item diff, so each visible
     * row is rebound.
     */
    public void updateLiveViewObjects(List<LiveViewModel> mLiveViewModels) {
        this.mLiveViewModelList = mLiveViewModels;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        // Reads the row by position, so the list must not shrink between getItemCount and this
        // call.
        final LiveViewModel lViewModel = mLiveViewModelList.get(position);
        // The numeric UID as a string, used to build preference keys and database queries; parsing
        // it back with Integer.parseInt later always succeeds because it came from an int.
        final String appUID = lViewModel.getUid() + "";
        PackageManager pm = context.getPackageManager();
        // A UID can be shared by several packages; only the first is used for name and icon. A
        // null or empty result sends the row to the "(System)" branch.
        String[] packageNames = pm.getPackagesForUid(lViewModel.getUid());
        ApplicationInfo applicationInfo = null;
        if (packageNames != null && packageNames.length > 0) {
            try {
                // A package that vanishes between the two lookups throws NameNotFoundException;
                // applicationInfo then stays null and the row is shown as a system entry.
                applicationInfo = pm.getApplicationInfo(packageNames[0], PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        final String packageName = applicationInfo != null ? applicationInfo.packageName : null;
        if (applicationInfo != null) {
            holder.appName.setText(RedmorphUtils.getAppName(packageName, context));
            // An icon resource id of 0 means the app declares no icon, so the bundled system
            // drawable is shown instead of querying the package manager.
            if (applicationInfo.icon == 0)
                Glide.with(context).load(Integer.valueOf(R.drawable.ic_system_def))
                        .apply(new RequestOptions().placeholder(R.drawable.ic_system_def).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(holder.appIcon);

            else {
                try {
                    Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
                    // The already-loaded drawable is also the placeholder, so the icon appears at
                    // once even before Glide delivers it.
                    Glide.with(context).load(icon)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                            Target<Drawable> target,
                                                            boolean isFirstResource) {
                                    // Returning false in both callbacks lets Glide carry on with
                                    // its normal handling; the listener only observes.
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                               DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .apply(new RequestOptions().placeholder(icon).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(holder.appIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package disappears after the earlier lookup, the icon view keeps
                    // whatever a recycled row last showed.
                    e.printStackTrace();
                }
            }
        } else {
            // UIDs with no resolvable package are labelled "(System)" with the default icon; the
            // dialog title for them comes from getAppName with a null package name.
            holder.appName.setText("(System)");
            Glide.with(context)
                    .load(Integer.valueOf(R.drawable.ic_system_def))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_system_def).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(holder.appIcon);
        }

        // Zero means the connection was blocked; any other value is shown as allowed. The status
        // drawable goes onto the URL text view through RMHelper.
        if (lViewModel.getAllowed() == 0) {
                RMHelper.setImageDrawableUsingGlide(context, R.drawable.ic_liveview_url_blocked, holder.urlValue, mStatusIconSize);
        }
        else {
                RMHelper.setImageDrawableUsingGlide(context, R.drawable.ic_liveview_url_allowed, holder.urlValue, mStatusIconSize);
        }

        // A formatter is made on each bind; "hh:mm a" gives a 12-hour clock, so a 14:05 timestamp
        // shows as "02:05 PM" with the locale's AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String dateString = sdf.format(lViewModel.getTime());
        holder.urlTime.setText(dateString);
        holder.urlValue.setText(lViewModel.getDaddr());

        // The tap handler captures this row's model, UID and package name, so the dialog always
        // acts on the row that was tapped even after the holder is recycled.
        holder.itemView.setOnClickListener(view -> {
            if (lViewModel == null)
                return;
            // Without a subscription, no dialog is shown and the trial-ended screen opens instead.
            boolean result = Utils.isDeviceSubscribed();

            if (result) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                // The second argument wraps the custom layout in a scroll view; the views below
                // are looked up in that inflated layout after show().
                builder.customView(R.layout.partial_live_view_url_selection, true);
                MaterialDialog dialog = builder.show();
                View dView  = dialog.getCustomView();
                TextView text_appTitle = dView.findViewById(R.id.text_appTitle);
                TextView text_appURL = dView.findViewById(R.id.text_appURL);
                TextView text_status = dView.findViewById(R.id.text_status);
                RadioRealButtonGroup segmentedButton = dView.findViewById(R.id.segmentedButton_urlStatus);
                ImageButton imgButton_info = dView.findViewById(R.id.imageButton_info);
                RadioRealButton rb_allow = dView.findViewById(R.id.rb_allow);
                RadioRealButton rb_block = dView.findViewById(R.id.rb_block);
                text_appTitle.setTypeface(mRubikRegular);
                text_appURL.setTypeface(mRubikRegular);
                text_status.setTypeface(mRubikRegular);
                rb_allow.setTypeface(mRubikRegular);
                rb_block.setTypeface(mRubikRegular);
                text_appTitle.setText(RedmorphUtils.getAppName(packageName, context));
                text_appURL.setText("URL:\n" + lViewModel.getDaddr());
                // The listener is cleared and only attached after setPosition, so preselecting the
                // current state is not taken as a user choice.
                segmentedButton.setOnClickedButtonListener(null);
                segmentedButton.setSelectorColor(context.getResources().getColor(R.color.no_protection_color));
                // Preselects the opposite button from index 0: a blocked row (0) highlights
                // "block" at index 1, an allowed row highlights "allow" at index 0. Text colours
                // are set only on API 23+, where the theme-aware getColor exists.
                if (lViewModel.getAllowed() == 0) {
                    segmentedButton.setPosition(1, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        segmentedButton.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                        segmentedButton.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.white, null));
                        segmentedButton.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
                    }
                } else {
                    segmentedButton.setPosition(0, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        segmentedButton.getButtons().get(0).setTextColor(context.getResources().getColor(R.color.white, null));
                        segmentedButton.getButtons().get(1).setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                        segmentedButton.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
                    }
                }
                // Index 0 is allow and index 1 is block. Both branches run the same toggle: if no
                // override exists for the address, one is written with the chosen state; if one
                // exists, it is removed whichever button was pressed.
                segmentedButton.setOnClickedButtonListener((button, position1) -> {
                    // Preference and database work happens on a new thread so the UI is not
                    // blocked; the dialog is dismissed at once and does not wait for it.
                    final SecuredSharedPreferences mSecuredSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                    switch (position1) {
                        case 0:
                            new Thread(() -> {
                                String daddr = lViewModel.getDaddr();
                                // The per-address key "CUSTOM_URL_AVAILABLE"+address marks an
                                // override; it is not scoped by UID, so an override on one app's
                                // address also counts as present when another app's row with that
                                // address is tapped.
                                if (!mSecuredSharedPreferences.contains("CUSTOM_URL_AVAILABLE" + lViewModel.getDaddr())) {
                                    // If there was no custom URL then we will add the URL
                                    mSecuredSharedPreferences.edit().putString("CUSTOM_URL_AVAILABLE" + lViewModel.getDaddr(), "CUSTOM").apply();
                                    // Stores the override as allowed (1) for this UID and address.
                                    DatabaseHelper.getInstance(context).updateAccessReq(appUID, lViewModel.getDaddr(), 1);
                                    mSecuredSharedPreferences.edit().putBoolean("CUSTOM_URL_AVAILABLE" , true).apply();
                                    // Before switching the app to CUSTOM, its current level is
                                    // saved as the recent level so it can be restored. Example:
                                    // UID 10123 has no per-app level and the global
                                    // PROTECTION_LEVEL is "STRICT", so
                                    // RECENT_APP_LEVEL_PROTECTION10123 becomes "STRICT" and
                                    // APP_PROTECTION_LEVEL_10123 becomes "CUSTOM".
                                    String previousLevel = mSecuredSharedPreferences.getString("APP_PROTECTION_LEVEL_" + appUID, "");
                                    if (!"CUSTOM".equals(previousLevel)) {
                                        mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + appUID, TextUtils.isEmpty(previousLevel) ? mSecuredSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD") : previousLevel).apply();
                                        mSecuredSharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + appUID, "CUSTOM").apply();
                                    }
                                } else {
                                    // If there was already a Custom URL added for this app then, we will remove the record
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+lViewModel.getDaddr()).apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+lViewModel.getUid()).apply();
                                    // Clears the database override for this UID and address; the
                                    // per-app CUSTOM level is dropped only once no custom records
                                    // remain for the UID.
                                    DatabaseHelper.getInstance(context).resetCustomUrlChangeIfPresent(Integer.parseInt(appUID), lViewModel.getDaddr());
                                    if (DatabaseHelper.getInstance(context).getAccessCustomRecordsForUID(appUID) == 0) {
                                        mSecuredSharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + appUID).apply();
                                    }
                                    // Tells listening screens to refresh after an override is
                                    // removed; the add path posts no such event.
                                    EventBus.getDefault().post(new AdapterToFragmentEvent("updateDialogActivity"));
                                }
                                // After either branch, the recent level is refreshed: a non-CUSTOM
                                // per-app level is copied into it, a missing per-app level copies
                                // the global level with "STANDARD" as default, and a CUSTOM level
                                // leaves it unchanged.
                                if (mSecuredSharedPreferences.contains("APP_PROTECTION_LEVEL_" + lViewModel.getUid())) {
                                    String level = mSecuredSharedPreferences.getString("APP_PROTECTION_LEVEL_" + lViewModel.getUid(), "");
                                    if (!TextUtils.isEmpty(level)) {
                                        if (!"CUSTOM".equals(level))
                                            mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + lViewModel.getUid(), level).apply();
                                    }
                                } else {
                                    mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + lViewModel.getUid(), mSecuredSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD")).apply();
                                }
                                // The service reload and the filter-update event run only after
                                // all preference and database writes, so the service reads the new
                                // state. The third argument is a tag string.
                                BlockerService.reload("allow host", context, LiveViewAdapter.class.getSimpleName() + " 252");
                                EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", lViewModel.getDaddr()));
                            }).start();
                            break;
                        case 1:
                            new Thread(() -> {
                                final String daddr = lViewModel.getDaddr();
                                if (!mSecuredSharedPreferences.contains("CUSTOM_URL_AVAILABLE" + lViewModel.getDaddr())) {
                                    // If there was no custom URL then we will add the URL
                                    mSecuredSharedPreferences.edit().putString("CUSTOM_URL_AVAILABLE" + lViewModel.getDaddr(), "CUSTOM").apply();
                                    // Same toggle as the allow branch, but a new override is
                                    // stored as blocked (0).
                                    DatabaseHelper.getInstance(context).updateAccessReq(appUID, lViewModel.getDaddr(), 0);
                                    mSecuredSharedPreferences.edit().putBoolean("CUSTOM_URL_AVAILABLE" , true).apply();
                                    String previousLevel = mSecuredSharedPreferences.getString("APP_PROTECTION_LEVEL_" + appUID, "");
                                    if (!"CUSTOM".equals(previousLevel)) {
                                        mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + appUID, TextUtils.isEmpty(previousLevel) ? mSecuredSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD") : previousLevel).apply();
                                        mSecuredSharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + appUID, "CUSTOM").apply();
                                    }
                                } else {
                                    // If there was already a Custom URL added for this app then, we will remove the record
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+lViewModel.getDaddr()).apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+lViewModel.getUid()).apply();
                                    DatabaseHelper.getInstance(context).resetCustomUrlChangeIfPresent(Integer.parseInt(appUID), lViewModel.getDaddr());
                                    if (DatabaseHelper.getInstance(context).getAccessCustomRecordsForUID(appUID) == 0) {
                                        mSecuredSharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + appUID).apply();
                                    }
                                    EventBus.getDefault().post(new AdapterToFragmentEvent("updateDialogActivity"));
                                }

                                // Same recent-level refresh as in the allow branch, run after the
                                // toggle.
                                if (mSecuredSharedPreferences.contains("APP_PROTECTION_LEVEL_" + lViewModel.getUid())) {
                                    String level = mSecuredSharedPreferences.getString("APP_PROTECTION_LEVEL_" + lViewModel.getUid(), "");
                                    if (!TextUtils.isEmpty(level)) {
                                        if (!"CUSTOM".equals(level))
                                            mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + lViewModel.getUid(), level).apply();
                                    }
                                } else {
                                    mSecuredSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + lViewModel.getUid(), mSecuredSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD")).apply();
                                }
                                // Reloads the blocker service with the "block host" reason, then
                                // posts the address for the filter map update.
                                BlockerService.reload("block host", context, LiveViewAdapter.class.getSimpleName() + " 293");
                                EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", lViewModel.getDaddr()));
                            }).start();
                            break;
                        default:
                            break;
                    }
                    // Runs for every index, including the default case, so any button press closes
                    // the dialog.
                    dialog.dismiss();
                });
                imgButton_info.setOnClickListener(view1 -> {
                    // Opens a whois lookup page for the row's address in a browser, then closes
                    // the dialog without changing any override.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tcpiputils.com/whois-lookup/" + lViewModel.getDaddr()));
                    context.startActivity(browserIntent);
                    dialog.dismiss();
                });
            } else {
                Intent intent = new Intent(context, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from a non-Activity context requires it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with parent for layout params but does not attach; RecyclerView attaches the
        // row itself.
        View itemView = LayoutInflater.from(context).
                inflate(R.layout.item_live_view_custom_row, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * An inner class, not static, so it can read the adapter's font when the holder is built; the
     * font is applied once per holder, not on each bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView appName, urlTime, urlValue;
        public final ImageView appIcon;
        public MyViewHolder(View view) {
            super(view);
            appIcon = view.findViewById(R.id.imageView_appIcon);
            appName = view.findViewById(R.id.text_appName);
            urlTime = view.findViewById(R.id.text_urlTime);
            urlValue = view.findViewById(R.id.text_liveViewURL);
            appName.setTypeface(mRubikRegular);
            urlTime.setTypeface(mRubikRegular);
            urlValue.setTypeface(mRubikRegular);
        }
    }

}
