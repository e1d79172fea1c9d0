/*
 * Clickable text span that calls RMHelper.sendSupportEmail with the device-blocked subject string.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class SupportEmailSpan extends ClickableSpan {
    public final FreemiumMySettingsActivity owner;

    public SupportEmailSpan(FreemiumMySettingsActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(@NonNull View textView) {
        // The owning activity supplies both the subject string and the context for sending.
        Activity activity = this.owner;
        RMHelper.sendSupportEmail(activity, activity.getString(R.string.mail_subject_text_device_blocked));
    }
}
