/*
 * Backs an expandable list with one group per entry of a permission list, and exactly one child
 * per group holding that permission's description. Group rows show the icon, the name, a risk
 * label coloured from the protection level, and an arrow that follows the expanded state. Row
 * views passed back by the list are reused, and the typeface is loaded once in the constructor and
 * applied on each bind.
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
import com.quavitec.privacy.models.containers.AppPermissionsModel;

import java.util.List;

/**
 * Permissions of one app: one group per permission (icon, name, risk), its description as the
 * only child.
 */
public class AppPermissionsExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The list is kept by reference, and group positions are its indices. Changes to it show only
     * after the list view is told its data changed.
     */
    public final Context mContext;
    public final List<AppPermissionsModel> mPermissionsList;
    public final Typeface mRubikRegular;

    public AppPermissionsExpandableListAdapter(Context context, List<AppPermissionsModel> permissionsList) {
        mContext = context;
        mPermissionsList = permissionsList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is always the group's description string, whatever childPosition is, since
        // each group has exactly one child.
        return mPermissionsList.get(groupPosition).permissionDescription;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so the layout parameters on its XML root are
            // not applied.
            convertView = inflater.inflate(R.layout.item_child_app_permission, null);
        }

        TextView descriptionView = convertView.findViewById(R.id.text_permissionDescription);
        descriptionView.setTypeface(mRubikRegular);
        // The cast matches getChild. Font and text are set on every bind, because a reused view
        // may still show another permission's description.
        descriptionView.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mPermissionsList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mPermissionsList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        AppPermissionsModel permission = (AppPermissionsModel) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group_app_permission, null);
        }

        ImageView iconView = convertView.findViewById(R.id.image_permissionIcon);
        TextView nameView = convertView.findViewById(R.id.text_permissionName);
        TextView riskView = convertView.findViewById(R.id.text_permissionRisk);
        ImageView upDownImage = convertView.findViewById(R.id.image_upDownImage);
        nameView.setTypeface(mRubikRegular);
        riskView.setTypeface(mRubikRegular);

        iconView.setImageDrawable(permission.permissionIcon);
        nameView.setText(permission.permissionName);

        // AppPermissionsActivity gives dangerous permissions Integer.MAX_VALUE, normal ones 0
        if (permission.permissionProtectionLvl == Integer.MAX_VALUE) {
            riskView.setText(R.string.home_risk_high);
            riskView.setTextColor(mContext.getResources().getColor(R.color.high_risk_color, null));
        } else if (permission.permissionProtectionLvl == 0) {
            riskView.setText(R.string.home_risk_low);
            riskView.setTextColor(mContext.getResources().getColor(R.color.low_risk_color, null));
        } else {
            // Any level other than MAX_VALUE or 0 falls to medium; a level of 1, for example,
            // shows medium in the medium colour.
            riskView.setText(R.string.home_risk_medium);
            riskView.setTextColor(mContext.getResources().getColor(R.color.medium_risk_color, null));
        }

        // The arrow points up when expanded and down when collapsed. It is set on every bind so a
        // reused row does not keep the previous state.
        if (isExpanded) {
            upDownImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, null));
        } else {
            upDownImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are plain positions, so they do not follow items when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Description rows only display text and cannot be selected.
        return false;
    }
}
