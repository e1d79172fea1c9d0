/*
 * Backs an expandable list in which each group is a category key of a sorted map and each child is
 * one connection record, shown as its destination address with a blocked or allowed icon. Group
 * headers are copied once from the map's keys, so a group position indexes that list and children
 * are reached through the header string. Tapping a child's status icon on a subscribed device
 * starts a background thread. That thread toggles a per-host override in secured preferences and
 * the database, updates the app's protection-level keys, reloads the blocker service and posts
 * refresh events. On an unsubscribed device the tap opens the trial-ended screen instead.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class SelectedAppConnectionsAdapter extends BaseExpandableListAdapter {

    public final Typeface mRubikReuglar;
    public final Context mContext;
    /**
     * A TreeMap, so headers come out in ascending key order and group positions follow that order.
     */
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedAppConnections;
    /**
     * Snapshot of the map's keys taken in the constructor; keys added to or removed from the map
     * later are not seen here, so group positions and map contents must stay in step.
     */
    public final List<String> mSectionHeaders;
    /**
     * Position of the most recently expanded group, starting at 0; it is sent with the refresh
     * event after each toggle and is not reset when a group collapses.
     */
    public int mExpandedGroup;

    public SelectedAppConnectionsAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections) {
        mExpandedGroup = 0;
        mCategorisedAppConnections = categorisedAppConnections;
        mContext = context;
        mSectionHeaders = new ArrayList<>(mCategorisedAppConnections.keySet());
        mRubikReuglar = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves position to header to list; an out-of-range group or child position throws
        // IndexOutOfBoundsException from the list lookup.
        String sectionHeader = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(sectionHeader).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final AppConnectionsModel appConnectionsChildModel = (AppConnectionsModel) getChild(groupPosition, childPosition);
        final String childText = appConnectionsChildModel.daddr;

        // Rows are recycled, so inflation happens only when no view is passed in; the text, icon
        // and listener below are set on every bind so a reused row never keeps a previous record's
        // state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child_app_connections, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.text_url);
        txtListChild.setTypeface(mRubikReuglar);
        ImageButton statusSymbol = convertView.findViewById(R.id.imageButton_urlStatus);
        // Only allowed == 0 shows the blocked icon; any other value, such as 1 or 2, shows the
        // allowed icon.
        if (appConnectionsChildModel.allowed == 0) {
            statusSymbol.setBackgroundResource(R.drawable.ic_do_not_disturb_alt_red_24dp);
        } else {
            statusSymbol.setBackgroundResource(R.drawable.ic_liveview_url_allowed);
        }

        txtListChild.setText(childText);

        // The listener is replaced on each bind, so it always captures the record currently shown
        // in this row.
        statusSymbol.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed()) {
                // Status, host and uid are read when the tap happens, before the background thread
                // starts, so the thread works from the state the user saw.
                final int status = appConnectionsChildModel.allowed;
                final String url = appConnectionsChildModel.daddr;
                final String uid = appConnectionsChildModel.uid;
                final SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // Preference and database writes run off the UI thread at background priority;
                // nothing waits for the thread, and each tap starts a new one.
                Thread thread = new Thread(() -> {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // First toggle stores a custom override for this host; toggling again reverts it
                    if (!securedSharedPreferences.contains("CUSTOM_URL_AVAILABLE" + url)) {
                        securedSharedPreferences.edit().putString("CUSTOM_URL_AVAILABLE" + url, "CUSTOM").apply();
                        // Stores the opposite of the current status: 1 becomes 0, and any other
                        // value, such as 0, becomes 1.
                        DatabaseHelper.getInstance(mContext).updateAccessReq(uid, url, status == 1 ? 0 : 1);

                        securedSharedPreferences.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();
                        // The app's level before it becomes CUSTOM is saved as its recent level so
                        // it can be restored later. For example, with no app level and a global
                        // PROTECTION_LEVEL of "STRICT", the recent level becomes "STRICT" and the
                        // app level becomes "CUSTOM". If the global level is also absent,
                        // "STANDARD" is used.
                        String previousLevel = securedSharedPreferences.getString("APP_PROTECTION_LEVEL_" + uid, "");
                        if (!"CUSTOM".equals(previousLevel)) {
                            securedSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, TextUtils.isEmpty(previousLevel) ? securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD") : previousLevel).apply();
                            securedSharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + uid, "CUSTOM").apply();
                        }
                    } else {
                        // Revert path: it clears the global flag, this host's key and a per-uid
                        // key, then undoes the database override for this uid and host.
                        securedSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                        securedSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE" + url).apply();
                        securedSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE" + uid).apply();
                        // uid is stored as a string; a non-numeric value makes parseInt throw,
                        // which ends the thread before the reload and the refresh events run.
                        DatabaseHelper.getInstance(mContext).resetCustomUrlChangeIfPresent(Integer.parseInt(uid), url);
                        long availableCustomRecods = DatabaseHelper.getInstance(mContext).getAccessCustomRecordsForUID(uid);
                        // Only when no custom records remain for this uid is the app's level
                        // removed, so the block below then records the global level as recent.
                        if (availableCustomRecods == 0) {
                            securedSharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + uid).apply();
                        }
                        EventBus.getDefault().post(new AdapterToFragmentEvent("updateDialogActivity"));
                    }

                    // Runs after either branch. A real non-CUSTOM app level is kept as the recent
                    // level, and a missing app level records the global level instead. An app
                    // level of CUSTOM or empty leaves the recent level unchanged.
                    if (securedSharedPreferences.contains("APP_PROTECTION_LEVEL_" + uid)) {
                        String appLevel = securedSharedPreferences.getString("APP_PROTECTION_LEVEL_" + uid, "");
                        if (!TextUtils.isEmpty(appLevel) && !"CUSTOM".equals(appLevel)) {
                            securedSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, appLevel).apply();
                        }
                    } else {
                        securedSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD")).apply();
                    }

                    // The reload reason comes from the status before the toggle: status 1 gives
                    // "block host", and any other value gives "allow host".
                    BlockerService.reload(status == 1 ? "block host" : "allow host", mContext, SelectedAppConnectionsAdapter.class.getSimpleName() + " 175");
                    EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", url));
                    EventBus.getDefault().post(new AdapterToFragmentEvent("AdapterUpdatedEvent", mExpandedGroup));
                });

                thread.start();
            } else {
                // FLAG_ACTIVITY_NEW_TASK lets this start work when mContext is not an Activity.
                Intent intent = new Intent(mContext, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String sectionHeader = mSectionHeaders.get(groupPosition);
        return mCategorisedAppConnections.get(sectionHeader).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mSectionHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are plain positions; hasStableIds returns false, so the list does not rely on them
        // to track rows across data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_app_connections, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.text_categoryName);
        ImageView imageView = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout rootView = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout bgView = convertView.findViewById(R.id.appConnectionsbgRL);
        lblListHeader.setTypeface(mRubikReuglar);
        lblListHeader.setText(headerTitle);

        // Both branches set the background colours and the arrow icon, so a recycled header always
        // reflects its own expansion state.
        if (isExpanded) {
            rootView.setBackgroundColor(mContext.getResources().getColor(R.color.app_connections_bg));
            bgView.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        } else {
            rootView.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color));
            bgView.setBackgroundColor(mContext.getResources().getColor(R.color.security_bg_color));
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Calls through to the base class first, then remembers this position for the refresh
        // event posted after a toggle.
        mExpandedGroup = groupPosition;
    }
}
