/*
 * Backs an expandable list from a map of category name to its connection entries. The constructor
 * snapshots the map's keys into a list in sorted order, and group positions index that snapshot.
 * Children are the entries of the category's list. Group rows show the entry count and the sum of
 * blocked attempts, and child rows show each entry's address, count and blocked attempts.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Blocked trackers of the categorised summary: one group per tracker category (tracker count and
 * blocked attempts), one child per domain (times seen and blocked attempts).
 */
public class CategorizedSummaryAdapter extends BaseExpandableListAdapter {

    public final Context mContext;
    public final TreeMap<String, List<AppConnectionsModel>> mCategorisedConnections;
    /**
     * Group positions index this snapshot, so the map's keys must stay as they were when the
     * adapter was built for get to find each category's list.
     */
    public final List<String> mSectionHeaders;
    public final Typeface mRubikRegular;

    public CategorizedSummaryAdapter(Context context, TreeMap<String, List<AppConnectionsModel>> categorisedConnections) {
        mContext = context;
        mCategorisedConnections = categorisedConnections;
        // TreeMap gives keys in ascending natural String order, which is case-sensitive, so
        // uppercase initials sort before lowercase ones.
        mSectionHeaders = new ArrayList<>(mCategorisedConnections.keySet());
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String sectionHeader = mSectionHeaders.get(groupPosition);
        // Finds the category name at the group position, then the entry at the child position
        // within that category's list.
        return mCategorisedConnections.get(sectionHeader).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AppConnectionsModel connection = (AppConnectionsModel) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child_categorized_summary, null);
        }

        TextView urlView = convertView.findViewById(R.id.text_url);
        TextView urlCountView = convertView.findViewById(R.id.text_urlCount);
        TextView attemptsView = convertView.findViewById(R.id.text_urlAttempts);
        urlView.setTypeface(mRubikRegular);
        urlCountView.setTypeface(mRubikRegular);
        attemptsView.setTypeface(mRubikRegular);

        // Every field is refilled on each bind, since convertView may be a recycled row that
        // showed another domain.
        urlView.setText(connection.daddr);
        urlCountView.setText(String.valueOf(connection.urlCount));
        attemptsView.setText(String.valueOf(connection.attemptsBlocked));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String sectionHeader = mSectionHeaders.get(groupPosition);
        // The child count is the size of the category's list, which is also the tracker count
        // shown on the group row.
        return mCategorisedConnections.get(sectionHeader).size();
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
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String categoryName = (String) getGroup(groupPosition);
        List<AppConnectionsModel> connections = mCategorisedConnections.get(categoryName);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_categorized_summary, null);
        }

        TextView categoryView = convertView.findViewById(R.id.text_categoryName);
        TextView trackersView = convertView.findViewById(R.id.text_categoryTrackers);
        TextView attemptsView = convertView.findViewById(R.id.text_categoryAttempts);
        ImageView upDownImage = convertView.findViewById(R.id.image_upDownImage);
        categoryView.setTypeface(mRubikRegular);
        trackersView.setTypeface(mRubikRegular);
        attemptsView.setTypeface(mRubikRegular);

        // Blocked attempts are summed afresh on each bind. For example, entries with 3, 0 and 5
        // blocked attempts show 3 trackers and 8 attempts.
        int attempts = 0;
        for (AppConnectionsModel connection : connections) {
            attempts += connection.attemptsBlocked;
        }
        categoryView.setText(categoryName);
        trackersView.setText(String.valueOf(connections.size()));
        attemptsView.setText(String.valueOf(attempts));

        // Expanded groups show the down arrow and collapsed ones the right arrow.
        if (isExpanded) {
            upDownImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        } else {
            upDownImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
