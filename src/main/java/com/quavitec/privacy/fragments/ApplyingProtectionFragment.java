/*
 * Onboarding screen that lists nine protection labels, reveals them one by one with a check icon,
 * then finishes. onViewCreated fills mApplyingProtectionsList, which the inner adapter reads for
 * both row count and text, and schedules a completion callback timed to land after the last row's
 * icon. Each row's reveal is scheduled from its position, so both timers share the 1200 ms step.
 * On completion the FIRST_LAUNCH preference picks the path: true shows a dialog whose button
 * clears the flag and opens the home activity, false just closes the host activity.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

public class ApplyingProtectionFragment extends OnBoardingFragment {

    public TextView mApplyingProtectionTitleView;
    public RecyclerView mProtectionsTypeRV;
    /**
     * Shared with the adapter: its size sets the item count and the completion delay, and its
     * order sets the reveal order.
     */
    public List<String> mApplyingProtectionsList;

    public ApplyingProtectionFragment() {
    }

    /**
     * Starts HomeScreenActivity with CLEAR_TOP and NEW_TASK, then finishes the inherited host
     * activity when one is set, so onboarding does not stay on the back stack.
     */
    private void goToHomeScreenFragment() {
        Intent mHomeScreenActivity = new Intent(getContext(), HomeScreenActivity.class);
        mHomeScreenActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mHomeScreenActivity);
        if (activity != null)
            activity.finish();
    }

    /**
     * Path for a run after onboarding is done: closes the host activity without starting another
     * screen.
     */
    private void reScanningCompleted() {
        if (activity != null)
            activity.finish();
    }

    /**
     * Show a dialog if APP sentinel protections has been scanned and applied successfully
     *
     * @param mContext Activity context
     */
    private void showDialogToGoToHomeScreen(Context mContext) {

        // The dialog is shown first and its content then replaced by the custom layout; an
        // AlertDialog installs its default content when it is created, which would override a
        // layout set earlier.
        final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle).show();
        mAlertDialog.setContentView(R.layout.dialog_onboarding_completed);
        // Not cancelable, so the button below is the only way to close it and record completion.
        mAlertDialog.setCancelable(false);
        if (mAlertDialog.getWindow() != null) {
            ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
            mAlertDialog.getWindow().setBackgroundDrawable(back);
        }

        TextView mTitle;
        TextView mDescription;
        Button mButtonLetsGetStart;

        mTitle = mAlertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        mDescription = mAlertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        mButtonLetsGetStart = mAlertDialog.findViewById(R.id.button_proceed);

        Typeface mTextTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        // Uses requireContext rather than mContext, so it throws IllegalStateException if the
        // fragment has detached.
        Typeface mTextRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_light);

        mTitle.setTypeface(mTextTypeface);
        mDescription.setTypeface(mTextRegular);
        mButtonLetsGetStart.setTypeface(mTextTypeface);

        final SecuredSharedPreferences mSecuredSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        mButtonLetsGetStart.setOnClickListener(view -> {
            // Clearing FIRST_LAUNCH sends later completion callbacks down the reScanningCompleted
            // path instead of this dialog.
            mSecuredSharedPreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();

            Calendar calendar = Calendar.getInstance();
            // Stores the completion time as local date-time text in this pattern and the default
            // locale, under RemoteTrackerLastUpdateDate.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentTime = sdf.format(calendar.getTime());
            mSecuredSharedPreferences.edit().putString("RemoteTrackerLastUpdateDate", currentTime).apply();

            mAlertDialog.cancel();

            goToHomeScreenFragment();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_applying_protection, container, false);

        mApplyingProtectionTitleView = root.findViewById(R.id.text_applyingProtectionTitle);
        mProtectionsTypeRV = root.findViewById(R.id.recyclerView_protectionsList);
        return  root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured once so the delayed callback can still hand it to the dialog.
        final Context mContext = getContext();

        Typeface mTextTypeface = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        mApplyingProtectionTitleView.setTypeface(mTextTypeface);

        // Rebuilt on each view creation with nine labels; it must be complete before the adapter
        // is attached below.
        mApplyingProtectionsList = new ArrayList<>();
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_site_trackers_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_social_media_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_email_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_data_brokers_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_collabration_tracker_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_audio_video_tracker_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_site_analytics_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_adult_site_tracker_protection));
        mApplyingProtectionsList.add(mContext.getResources().getString(R.string.applying_fake_malicious_trackers_protection));
        ApplyingProtectionAdapter mApplyingProtectionAdapter = new ApplyingProtectionAdapter(mContext);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mContext);
        mProtectionsTypeRV.setHasFixedSize(true);
        mProtectionsTypeRV.setLayoutManager(mLinearLayoutManager);
        mProtectionsTypeRV.setAdapter(mApplyingProtectionAdapter);
        mProtectionsTypeRV.setVisibility(View.VISIBLE);

        // Complete once the last item has been marked as applied
        new Handler().postDelayed(() -> {
            // Fires after (size - 1) * 1200 + 1000 ms: with nine labels that is 8 * 1200 + 1000 =
            // 10600 ms, the moment the last row, revealed at 9600 ms, gets its icon. A null
            // context means the fragment has detached, so nothing runs.
            if (getContext() != null) {
                final SecuredSharedPreferences mSecuredSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // Defaults to true when the key was never written, so a first run shows the
                // dialog; once its button stores false, later runs only close the host.
                boolean isFirstLaunch = mSecuredSharedPreferences.getBoolean("FIRST_LAUNCH", true);
                if(!isFirstLaunch) {
                    reScanningCompleted();
                } else {
                    showDialogToGoToHomeScreen(mContext);
                }
            }
        }, (mApplyingProtectionsList.size() - 1) * 1200L + 1000);
    }

    public class ApplyingProtectionAdapter extends RecyclerView.Adapter<ViewHolder> {

        public final Context mContext;

        public ApplyingProtectionAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getItemCount() {
            // Reads the enclosing fragment's list, so the count is always the number of labels
            // built in onViewCreated.
            return mApplyingProtectionsList.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_applying_protection, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            // requireContext throws if the fragment is detached when a row binds.
            Typeface mTextRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
            holder.mProtectionTextView.setTypeface(mTextRegular);

            holder.mProtectionTextView.setText(mApplyingProtectionsList.get(position));
            // Each bind starts with the icon hidden, so a row shows nothing until its timer fires.
            holder.mApplyingProtectionImage.setVisibility(View.INVISIBLE);

            // Reveal each item one after another, then mark it as applied
            new Handler().postDelayed(() -> {
                // Shown after position * 1200 ms and swapped to the allowed icon 1000 ms later;
                // for position 3 that is 3600 ms and then 4600 ms, and the layout's own image
                // shows during that gap.
                holder.mApplyingProtectionImage.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> {

                    // Skips the icon swap if the fragment has detached by then; the drawable is
                    // loaded with no theme.
                    if (getContext() != null) {
                        holder.mApplyingProtectionImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_liveview_url_allowed, null));
                    }
                    }, 1000);
            }, position * 1200L);
        }
    }

    /**
     * Static holder keeping a row's root view, label text and animated image, looked up once when
     * the row is created.
     */
    @SuppressWarnings("unused")
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView mProtectionTextView;
        public final GifImageView mApplyingProtectionImage;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            mProtectionTextView = this.view.findViewById(R.id.text_applyingProtection);
            mApplyingProtectionImage = this.view.findViewById(R.id.image_applyingProtection);
        }

    }
}
