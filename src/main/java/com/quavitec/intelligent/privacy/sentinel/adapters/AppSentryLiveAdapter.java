/*
 * Shows a RecyclerView list of offender/target events. Each row shows the offender app's label,
 * icon and event time, the target app's label and icon, and a status icon picked from the event's
 * status code. Tapping a row stores the event in IntentHelper under "selectedEvent" and then
 * starts SentryLiveViewElementActivity. The list and context come from the constructor or from
 * initRecycleViewAdapter. updateCursor only triggers a redraw, so the caller changes or replaces
 * the list before calling it.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.SentryLiveViewElementActivity;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One row per element of offenderUILoopEvents. Every bind looks app labels and icons up in
 * PackageManager again rather than caching them.
 */
public class AppSentryLiveAdapter extends RecyclerView.Adapter<AppSentryLiveAdapter.MyViewHolder> {

    public static final String TAG = "Live.Adapter";
    /**
     * Holds the caller's list reference rather than a copy. Changes the caller makes to that list
     * appear after the next updateCursor.
     */
    public List<OffenderUILoopEvents> offenderUILoopEvents;
    /**
     * Supplies resources and the PackageManager, and starts activities from row clicks.
     */
    public AtomicReference<Context> mContext = new AtomicReference<>();
    /**
     * Stays null if the font cannot be loaded, in which case onCreateViewHolder keeps the layout's
     * default typeface.
     */
    public Typeface mRubikRegular;

    /**
     * Looks up each row's views once when the row is inflated, so binding does not search the view
     * tree again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final View parentView;
        public final ImageView offenderImage;
        public final TextView offenderName;
        public final TextView offenderTime;
        public final TextView targetName;
        public final ImageView targetImage;
        public final ImageView offenderStatus;

        public MyViewHolder(View v) {
            super(v);
            parentView = v;
            offenderImage = parentView.findViewById(R.id.image_OffenderImage);
            offenderName = parentView.findViewById(R.id.text_OffenderName);
            offenderTime = parentView.findViewById(R.id.text_OffenderTime);
            targetName = parentView.findViewById(R.id.text_TargetName);
            targetImage = parentView.findViewById(R.id.image_targetImage);
            offenderStatus = parentView.findViewById(R.id.image_statusIcon);
        }
    }


    public AppSentryLiveAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        this.offenderUILoopEvents = offenderUILoopEvents;
        this.mContext.set(context);
        if (mContext != null && mContext.get() != null)
            this.mRubikRegular = ResourcesCompat.getFont(mContext.get(), R.font.rubik_regular);
    }

    @Override
    public int getItemCount() {
        return offenderUILoopEvents.size();
    }

    /**
     * Replaces the list and context and reloads the font without notifying. The font reaches only
     * rows created afterwards, because existing rows got their typeface in onCreateViewHolder.
     */
    public void initRecycleViewAdapter(Context context, List<OffenderUILoopEvents> offenderUILoopEvents) {
        this.offenderUILoopEvents = offenderUILoopEvents;
        this.mContext.set(context);
        if (mContext != null && mContext.get() != null)
            this.mRubikRegular = ResourcesCompat.getFont(mContext.get(), R.font.rubik_regular);
    }

    /**
     * Forces every visible row to rebind against the current list.
     */
    public void updateCursor() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final int itemPosition = holder.getAdapterPosition();
        // The click listener below captures this event object, so a tap opens the event that was
        // bound to this row.
        final OffenderUILoopEvents offenses = offenderUILoopEvents.get(itemPosition);

        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is stored before the activity starts because the Intent carries no
                // extras; it is handed over only through IntentHelper.
                IntentHelper.addObjectForKey(offenses, "selectedEvent");
                Intent sentryLiveViewElementActivity = new Intent(mContext.get(), SentryLiveViewElementActivity.class);
                mContext.get().startActivity(sentryLiveViewElementActivity);
            }

        });

        // Exactly three codes set an icon, each mapped to its own drawable.
        switch (offenses.getEventStatus().getEvent()) {
            case "AL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_trusted));
                break;
            case "QL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_quarantine));
                break;
            case "BL":
                holder.offenderStatus.setImageDrawable(mContext.get().getResources().getDrawable(R.drawable.ic_sentinel_isolate));
                break;
        }

        // Each lookup that fails with NameNotFoundException is printed and leaves its PackageInfo
        // null, so the matching name text is not set for this bind.
        PackageManager packageManager = mContext.get().getPackageManager();
        PackageInfo packageInfo = null;
        PackageInfo packageInfo2 = null;

        try {
            packageInfo = packageManager.getPackageInfo(offenses.getOffenderPackage(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            packageInfo2 = packageManager.getPackageInfo(offenses.getTargetPackage(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            String name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            // "hh:mm a" gives 12-hour time with a marker. For example, 14:05 formats as "02:05 PM"
            // in an English default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            holder.offenderName.setText(name);
            holder.offenderTime.setText(formatter.format(offenses.getTime()));
        }
        // The icon is fetched only when the package declares a non-zero icon resource. Otherwise
        // null goes to the helper for this image view.
        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
            try {
                Drawable drawable = mContext.get().getPackageManager().getApplicationIcon(offenses.getOffenderPackage());
                SentinelHelper.setImageDrawableUsingGlide(mContext.get(), drawable, holder.offenderImage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawableUsingGlide(mContext.get(), null, holder.offenderImage);
        }
        if (packageInfo2 != null) {
            String name = packageManager.getApplicationLabel(packageInfo2.applicationInfo).toString();
            holder.targetName.setText(name);
        }
        // Same rule as for the offender icon, applied to the target package.
        if (packageInfo2 != null && packageInfo2.applicationInfo != null && packageInfo2.applicationInfo.icon != 0) {
            try {
                Drawable drawable = mContext.get().getPackageManager().getApplicationIcon(offenses.getTargetPackage());
                SentinelHelper.setImageDrawableUsingGlide(mContext.get(), drawable, holder.targetImage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            SentinelHelper.setImageDrawableUsingGlide(mContext.get(), null, holder.targetImage);
        }
    }


    /**
     * The font is set here rather than in onBindViewHolder, so it is applied once per inflated row
     * instead of on every rebind.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_live_custom_row, parent, false);

        TextView offenderName = v.findViewById(R.id.text_OffenderName);
        TextView offenderTime = v.findViewById(R.id.text_OffenderTime);
        TextView targetName = v.findViewById(R.id.text_TargetName);

        if (mRubikRegular != null) {
            offenderName.setTypeface(mRubikRegular);
            offenderTime.setTypeface(mRubikRegular);
            targetName.setTypeface(mRubikRegular);
        }

        return new MyViewHolder(v);
    }

}
