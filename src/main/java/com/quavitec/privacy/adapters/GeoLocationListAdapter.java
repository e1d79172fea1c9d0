/*
 * Feeds an Android expandable list with rows of GeoLocationListData grouped under string keys that
 * are shown as country names. The constructor copies the map's keys into a list that fixes the
 * group order, and it sums every group's size into one total. Group views show each group's share
 * of that total as a percentage. Child views resolve the row's uid to an installed app to show its
 * name and icon, along with the domain, a blocked or allowed status icon and a time of day. A
 * group position first indexes the key list, and a child position then indexes the map's list for
 * that key.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.GeoLocationListData;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class GeoLocationListAdapter extends BaseExpandableListAdapter {
    public static final String TAG = "Country.Percentage";
    public final Context mContext;
    public final List<String> mSectionHeaders;
    /**
     * Every key must map to a non-null list, because the constructor, getChild and
     * getChildrenCount all throw a NullPointerException through requireNonNull otherwise.
     */
    public final Map<String, List<GeoLocationListData>> mGeoLocationDataMap;
    public final Typeface mRubikRegular;
    /**
     * This is 14 dp converted to pixels once, and it is used as the drawn size of the status icon
     * in each child row.
     */
    public final int mStatusIconSize;
    /**
     * It is a float so that the division in getGroupView yields fractional percentages rather than
     * truncated integers.
     */
    public float totalUrlCount = 0;

    public GeoLocationListAdapter(Context mContext, Map<String, List<GeoLocationListData>> geoLocationDataMap) {
        this.mContext = mContext;
        mStatusIconSize = Util.dips2pixels(14, mContext);
        mGeoLocationDataMap = geoLocationDataMap;
        // The keys keep the map's iteration order, and that order decides which group sits at each
        // position.
        mSectionHeaders = new ArrayList<>(mGeoLocationDataMap.keySet());

        mRubikRegular = ResourcesCompat.getFont(mContext, R.font.rubik_regular);

        // For example, groups holding 3 rows and 1 row give a total of 4.
        for (String item : geoLocationDataMap.keySet()) {
            totalUrlCount += Objects.requireNonNull(geoLocationDataMap.get(item)).size();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String sectionName = mSectionHeaders.get(groupPosition);
        return Objects.requireNonNull(mGeoLocationDataMap.get(sectionName)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final GeoLocationListData urlListData = (GeoLocationListData) getChild(groupPosition, childPosition);
        String domain = urlListData.domain;
        String packageName = urlListData.packageName;
        long urlTime = urlListData.time;
        int blockFlag = urlListData.blockFlag;
        // A new row is inflated only when there is no recycled view to reuse, and it is inflated
        // without a parent.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_child_geolocation_list, null);
        }
        ImageView appIcon = convertView.findViewById(R.id.imageView_appIcon);
        TextView appName = convertView.findViewById(R.id.text_appName);
        TextView timeStamp = convertView.findViewById(R.id.text_urlTime);
        TextView geolocationViewFlag = convertView.findViewById(R.id.text_liveViewURL);

        appName.setTypeface(mRubikRegular);
        timeStamp.setTypeface(mRubikRegular);
        geolocationViewFlag.setTypeface(mRubikRegular);

        int uid = urlListData.uid;
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo appinfo = null;
        // A uid can be shared by several packages, and only the first one is checked. A uid with
        // no packages, or one whose lookup fails, is shown as "(System)".
        String[] packages = pm.getPackagesForUid(uid);

        if (packages != null && packages.length > 0) {
            try {
                appinfo = pm.getApplicationInfo(packages[0], PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                appinfo = null;
            }
        }

        if (appinfo != null) {
            // The label comes from the row's own packageName, not from packages[0].
            appName.setText(RedmorphUtils.getAppName(packageName, mContext));
            // An icon value of 0 means the app declares no icon resource, so a null drawable is
            // passed instead.
            if (appinfo.icon == 0) {
                RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, appIcon);
            } else {
                try {
                    Drawable appIconId = mContext.getPackageManager().getApplicationIcon(appinfo.packageName);
                    RMHelper.setImageDrawableUsingGlide(mContext, appIconId, appIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            appName.setText("(System)");
            RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, appIcon);
        }

        // Only the value 1 shows the blocked icon, and any other value, including 0, shows the
        // allowed icon. The icon is drawn on the domain text view.
        if (blockFlag == 1) {
            RMHelper.setImageDrawableUsingGlide(mContext, R.drawable.ic_liveview_url_blocked, geolocationViewFlag, mStatusIconSize);
        } else {
            RMHelper.setImageDrawableUsingGlide(mContext, R.drawable.ic_liveview_url_allowed, geolocationViewFlag, mStatusIconSize);
        }
        // The time is treated as epoch milliseconds and printed on a 12-hour clock with a marker,
        // such as "09:05 PM".
        timeStamp.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(urlTime));
        geolocationViewFlag.setText(domain);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String sectionName = mSectionHeaders.get(groupPosition);
        return Objects.requireNonNull(mGeoLocationDataMap.get(sectionName)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mSectionHeaders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // This count comes from the map itself, while positions index the key list built in the
        // constructor.
        return mGeoLocationDataMap.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are simply positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String countryName = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_group_geolocation_list, null);
        }
        TextView headerTitle = convertView.findViewById(R.id.text_countryName);
        TextView percentage = convertView.findViewById(R.id.text_percentage);
        ImageView dropDownIcon = convertView.findViewById(R.id.image_upDownImage);

        // The arrow is reset on every bind because a recycled header may carry the other state.
        if (isExpanded) {
            dropDownIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, null));
        } else {
            dropDownIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        }

        headerTitle.setTypeface(mRubikRegular);
        percentage.setTypeface(mRubikRegular);

        headerTitle.setText(countryName);
        // The pattern keeps at most two fraction digits and drops trailing zeros, so 1 of 3 prints
        // as 33.33 and 1 of 4 prints as 25.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");

        List<GeoLocationListData> urlDataList = mGeoLocationDataMap.get(countryName);
        if (urlDataList != null) {
            try {
                float countryUrlListSize = urlDataList.size();
                // The percentage text is only updated when there is at least one URL overall
                if (totalUrlCount != 0) {
                    // For example, a group with 1 row out of a total of 4 gives 100 * 1 / 4 =
                    // 25.0, which is shown as "25%".
                    String getPercentage = decimalFormat.format(100 * countryUrlListSize / totalUrlCount);
                    percentage.setText(getPercentage + "%");
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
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
        // Rows only display data, so taps on them are not treated as selections.
        return false;
    }
}
