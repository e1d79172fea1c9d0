/*
 * Clickable text span for a PrivacyProtectedActivity. Tapping it opens a support email through
 * RMHelper, using the activity as context.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class PrivacyProtectedActivityClosure3x3 extends ClickableSpan {
    public final PrivacyProtectedActivity outer;

    public PrivacyProtectedActivityClosure3x3(PrivacyProtectedActivity outer) {
        this.outer = outer;
    }

    /**
     * The subject is the device-blocked string resolved from the activity's resources.
     */
    @Override
    public void onClick(@NonNull View view) {
        Activity activity = outer;
        RMHelper.sendSupportEmail(activity, activity.getString(R.string.mail_subject_text_device_blocked));
    }
}
