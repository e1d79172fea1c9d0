/*
 * Backs an expandable list in which each group is an app, keyed by package name, and each child is
 * one of that app's custom URL entries, shown by its daddr with a delete button. Groups come out
 * in the TreeMap's sorted key order. Every position lookup turns the key set into an array and
 * indexes it, so positions map to keys in that order. Deleting a child resets that URL's custom
 * change in DatabaseHelper, removes secure-preference flags once no matching records remain, and
 * posts an AdapterToFragmentEvent; the map itself is never edited here.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Expandable list of apps with their customised url firewall entries, each of which can be deleted
 */

public class CustomizedURLSettingsAdapter extends BaseExpandableListAdapter {

  public static String TAG = CustomizedURLSettingsAdapter.class.getName();

  public final Context mContext;
  /**
   * Held by reference; the adapter reads it on every call and never modifies it.
   */
  public final TreeMap<String, List<AppConnectionsModel>> categorisedAppsWithCustomURL;
  public final Typeface rubikRegular;

  public CustomizedURLSettingsAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> developerToCategorisedAppsWithCustomURL) { // package name -> connections with custom urls of this app
    this.mContext = context;
    categorisedAppsWithCustomURL = developerToCategorisedAppsWithCustomURL;
    Util.dips2pixels(38, mContext);
    // Loaded once here and reused by every group view instead of on each bind.
    rubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
  }

  @Override
  public Object getChild(int groupPosition, int childPosititon) {
    // Positions index the sorted keys; for example, with keys a.app and b.app, group 1 is b.app.
    String groupName = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
    return categorisedAppsWithCustomURL.get(groupName).get(childPosititon);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 1L;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    SecuredSharedPreferences securePreferences =
        UltimatePrivacyApplication.getInstance().getSecurePreferences();
    // A non-null convertView is reused, and only its text and click listener are replaced below.
    if (convertView == null) {
      LayoutInflater inflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.item_child_customized_url_settings, null);
    }

    final String groupName = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
    TextView urlTextView = convertView.findViewById(R.id.text_url);
    ImageButton deleteIB = convertView.findViewById(R.id.imageButton_delete);

    final AppConnectionsModel lastConn = categorisedAppsWithCustomURL.get(groupName).get(childPosition);
    urlTextView.setText(lastConn.daddr);
    // The listener is replaced on every bind and captures this child's model, so a recycled row
    // deletes the entry it now shows.
    deleteIB.setOnClickListener(
        v -> {
          DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
          // uid is held as a String, and parseInt throws NumberFormatException if it is not a
          // plain integer.
          int uidValue = Integer.parseInt(lastConn.uid);
          databaseHelper.resetCustomUrlChangeIfPresent(uidValue, lastConn.daddr);
          long countOfRecords = databaseHelper.getAccessCustomRecordsForUID(lastConn.uid);

          // Only when the app has no custom records left are its protection level and both its
          // domain-keyed and uid-keyed availability flags removed.
          if(countOfRecords == 0){
            securePreferences.edit().remove("APP_PROTECTION_LEVEL_" + lastConn.uid).apply();
            securePreferences.edit().remove("CUSTOM_URL_AVAILABLE" + lastConn.daddr).apply();
            securePreferences.edit().remove("CUSTOM_URL_AVAILABLE" + lastConn.uid).apply();
          }

          Cursor logCursor = null;
          try {
            // Checks whether any custom record remains across all apps, and clears the global
            // CUSTOM_URL_AVAILABLE flag when the result is empty. The finally block closes the
            // cursor even if moveToFirst throws.
            logCursor = databaseHelper.getAccessCustomRecordsByDescTime(true, 0L, 0L);
            if (logCursor!= null){
              if(!logCursor.moveToFirst()){
                securePreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
              }

            }
          } finally {
            if (logCursor != null){
              logCursor.close();
            }
          }


          // The adapter's map is not updated here; this event is the only signal other code gets
          // that the entries changed.
          EventBus.getDefault().post(new AdapterToFragmentEvent("urlSettingsUpdated"));
        });


    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    int childCount = 0;
    // Guards the empty map, where indexing the empty key array would throw.
    if (categorisedAppsWithCustomURL.size() > 0){
      String groupName = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
      childCount = categorisedAppsWithCustomURL.get(groupName).size();
    }
    return childCount;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return categorisedAppsWithCustomURL.keySet().toArray()[groupPosition];
  }

  @Override
  public int getGroupCount() {
    return categorisedAppsWithCustomURL.size();
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                           ViewGroup parent) {

    String groupName = categorisedAppsWithCustomURL.keySet().toArray()[groupPosition].toString();
    if (convertView == null) {

      LayoutInflater inflater =
          (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.item_group_customized_url_settings, null);
    }

    ImageView iconIV = convertView.findViewById(R.id.image_appIcon);
    TextView domainGroupTV = convertView.findViewById(R.id.text_appName);
    ImageView expandGroupIV = convertView.findViewById(R.id.image_expandCollapse);
    // The chevron shows "less" when the group is expanded and "more" when it is collapsed.
    expandGroupIV.setImageResource(isExpanded?R.drawable.ic_expand_less_black_24dp:R.drawable.ic_expand_more_black_24dp);

    domainGroupTV.setTypeface(rubikRegular);
    // The group key is the package name, used both to look up the label and to load the icon
    // below.
    domainGroupTV.setText(RedmorphUtils.getAppName(groupName, mContext));

    if (groupName == null){
      RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, iconIV);
    }else {
      // A package that is no longer installed raises NameNotFoundException and falls back to a
      // null drawable.
      try {
        Drawable applicationIcon = mContext.getPackageManager().getApplicationIcon(groupName);
        RMHelper.setImageDrawableUsingGlide(mContext, applicationIcon, iconIV);
      } catch (PackageManager.NameNotFoundException nfe) {
        RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, iconIV);
        nfe.printStackTrace();
      }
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
}
