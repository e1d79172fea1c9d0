/*
 * Shows the details of one live-view event. It reads the event stored under the "selectedEvent"
 * key in IntentHelper, looks up the offender and target packages through PackageManager, and fills
 * in their labels and icons, the event outcome and the event type. When no event is stored, only
 * the fonts, arrow tint and close button are set, and the detail fields keep their layout
 * defaults.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

public class SentryLiveViewElementActivity extends Activity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.partial_sentry_element_details);
        Context mContext = getApplicationContext();
        // The event arrives through IntentHelper by key, not as an intent extra. A null result
        // skips all the detail filling below.
        OffenderUILoopEvents selectedEvent = (OffenderUILoopEvents) IntentHelper.getObjectForKey("selectedEvent");

        TextView tvOffenderStatic = findViewById(R.id.text_offenderAppLabel);
        TextView tvOffender = findViewById(R.id.text_offenderAppName);
        TextView tvTargetStatic = findViewById(R.id.text_targetAppLabel);
        TextView tvTarget = findViewById(R.id.text_targetAppName);
        TextView tvOutcomeStatic = findViewById(R.id.text_outcomeLabel);
        TextView tvOutcome = findViewById(R.id.text_outcomeValue);
        TextView tvEventTypeStatic = findViewById(R.id.text_eventTypeLabel);
        TextView tvEventType = findViewById(R.id.text_eventTypeDesc);

        ImageView greenArrow = findViewById(R.id.imageView_arrow);

        int currentApiVersion = Build.VERSION.SDK_INT;
        // Tints the arrow between the two app icons with the theme color.
        greenArrow.setColorFilter(mContext.getResources().getColor(R.color.rmThemeColor, null));


        Typeface mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mRubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        // Label views get the medium font and value views the regular one.
        tvOffenderStatic.setTypeface(mRubikMedium);
        tvOffender.setTypeface(mRubikRegular);
        tvTargetStatic.setTypeface(mRubikMedium);
        tvTarget.setTypeface(mRubikRegular);
        tvOutcomeStatic.setTypeface(mRubikMedium);
        tvOutcome.setTypeface(mRubikRegular);
        tvEventTypeStatic.setTypeface(mRubikMedium);
        tvEventType.setTypeface(mRubikRegular);

        ImageView offenderDrawable = findViewById(R.id.image_offenderIcon);
        ImageView targetDrawable = findViewById(R.id.image_targetIcon);

        PackageInfo offenderInfo = null;
        PackageInfo targetInfo = null;
        PackageManager mPackageManager = this.getPackageManager();
        if (selectedEvent != null) {
            // Each lookup has its own try block. If a package is missing, only its info stays
            // null, so that app alone falls back to the
            // null icon below.
            try {
                offenderInfo = mPackageManager.getPackageInfo(selectedEvent.getOffenderPackage(),
                        PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                targetInfo = mPackageManager.getPackageInfo(selectedEvent.getTargetPackage(),
                        PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (offenderInfo != null) {
                tvOffender.setText(mPackageManager.getApplicationLabel(offenderInfo.applicationInfo).toString());
            }
            // An icon resource id of 0 means the application declares no icon, so null is handed
            // to the Glide helper instead of loading one.
            if (offenderInfo != null && offenderInfo.applicationInfo != null && offenderInfo.applicationInfo.icon != 0) {
                try {
                    // The icon is fetched again by package name. If the package is gone by now,
                    // the catch runs and the image view is left unset.
                    Drawable offenderIcon = getPackageManager().getApplicationIcon(selectedEvent.getOffenderPackage());
                    SentinelHelper.setImageDrawableUsingGlide(mContext, offenderIcon, offenderDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SentinelHelper.setImageDrawableUsingGlide(mContext, null, offenderDrawable);
            }

            // Same label and icon steps as above, for the target package.
            if (targetInfo != null) {
                tvTarget.setText(mPackageManager.getApplicationLabel(targetInfo.applicationInfo).toString());
            }
            if (targetInfo != null && targetInfo.applicationInfo != null && targetInfo.applicationInfo.icon != 0) {
                try {
                    Drawable targetIcon = getPackageManager().getApplicationIcon(selectedEvent.getTargetPackage());
                    SentinelHelper.setImageDrawableUsingGlide(mContext, targetIcon, targetDrawable);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SentinelHelper.setImageDrawableUsingGlide(mContext, null, targetDrawable);
            }

            // Outcome shows the status's toString. The type line joins the type's toString and its
            // getEvent() value with a colon, so a type printing A with event B shows "A: B".
            tvOutcome.setText(selectedEvent.getEventStatus().toString());
            tvEventType.setText(selectedEvent.getEventType().toString() + ": " + selectedEvent.getEventType().getEvent());
        }

        ImageView cancelButton = findViewById(R.id.imageView_close);
        // The close icon only finishes this screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SentryLiveViewElementActivity.this.finish();
            }
        });
    }
}
