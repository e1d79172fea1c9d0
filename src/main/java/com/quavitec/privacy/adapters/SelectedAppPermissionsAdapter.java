/*
 * Backs an expandable list of plain text entries, grouped under the keys of an insertion-ordered
 * map. Each child row shows one string. Headers are copied from the map's keys at construction, so
 * group positions follow the order in which the caller filled the map, and children are reached
 * through the header string. Rows have no click handling; group headers only change colours and
 * arrow icon with their expansion state.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectedAppPermissionsAdapter extends BaseExpandableListAdapter {

    public final Context mContext;
    /**
     * A LinkedHashMap, so headers appear in insertion order rather than sorted order.
     */
    public final LinkedHashMap<String, List<String>> mCategorisedAppPermissions;
    public final List<String> mSectionHeaders;
    public final Typeface mRubikReuglar;

    public SelectedAppPermissionsAdapter(Context context, LinkedHashMap<String, List<String>> categorisedAppVpnNotesAndPermissions) {
        mCategorisedAppPermissions = categorisedAppVpnNotesAndPermissions;
        mContext = context;
        // Snapshot of the keys; changes to the map's key set after construction are not reflected
        // in the group positions.
        mSectionHeaders = new ArrayList<>(mCategorisedAppPermissions.keySet());
        mRubikReuglar = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        String sectionHeader = mSectionHeaders.get(groupPosition);
        // Group position selects a header, and the header selects the list; out-of-range positions
        // throw IndexOutOfBoundsException.
        return mCategorisedAppPermissions.get(sectionHeader).get(childPosititon);
    }

    @Override
    public long getChildId( int groupPosition, int childPosition ) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // Rows are recycled; inflation happens only without a view to reuse, and the text is set
        // on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_child_app_freemium_permission, null);
        }

        TextView txtListChild =  convertView.findViewById(R.id.text_url);
        txtListChild.setTypeface(mRubikReuglar);
        txtListChild.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String sectionHeader = mSectionHeaders.get(groupPosition);
        // Count comes from the list stored under this header, so an empty list gives a group with
        // no children.
        return mCategorisedAppPermissions.get(sectionHeader).size();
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
        // Positions double as IDs; with hasStableIds false the list does not depend on them across
        // data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.
                    getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_app_freemium_permission, null);
        }

        TextView lblListHeader =  convertView.findViewById(R.id.text_categoryName);
        ImageView imageView = convertView.findViewById(R.id.image_upDownImage);
        RelativeLayout rootView = convertView.findViewById(R.id.rootConnectionsBg);
        RelativeLayout bgView = convertView.findViewById(R.id.appConnectionsbgRL);

        lblListHeader.setTypeface(mRubikReuglar);
        lblListHeader.setText(headerTitle);

        // Both branches set every colour and the arrow, so a reused header view never keeps the
        // styling of another group.
        if(isExpanded) {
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
    public boolean isChildSelectable( int groupPosition, int childPosition ) {
        return true;
    }
}
