/*
 * Clickable text span that, when tapped, asks RMHelper to send a support email about a blocked
 * device.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class TrialEndedActivity$3$2
extends ClickableSpan {
    public final TrialEndedActivity$3 this$1;

    public TrialEndedActivity$3$2(TrialEndedActivity$3 outer) {
        super();
        this$1 = outer;
    }

    @Override
    public void onClick(@NonNull View view) {
        // this$0 of the enclosing TrialEndedActivity$3 is the activity, used both as the context
        // and to look up the subject string.
        Activity activity = this$1.this$0;
        RMHelper.sendSupportEmail(activity, activity.getString(R.string.mail_subject_text_device_blocked));
    }
}
