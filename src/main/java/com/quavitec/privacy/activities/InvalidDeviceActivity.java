/*
 * Shows a blocked-device notice with two buttons. Contact support opens a support email with the
 * device-blocked subject through RMHelper.sendSupportEmail, and close finishes the activity. The
 * layout is set before the views are looked up, and a font is applied to each view found.
 */
package com.quavitec.privacy.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;

/**
 * Shown by TrialEndedActivity when the backend refuses a purchase because its subscription has
 * reached the maximum number of installations. The user can write to support or close.
 */
public class InvalidDeviceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_device);

        TextView titleView = findViewById(R.id.text_invalidDeviceTitle);
        TextView descView = findViewById(R.id.text_invalidDeviceDesc);
        Button contactSupportButton = findViewById(R.id.button_contactSupport);
        Button closeButton = findViewById(R.id.button_close);

        // Both fonts are loaded through the application context. The title gets the medium weight
        // and the other views get regular.
        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        titleView.setTypeface(mediumFont);
        descView.setTypeface(regularFont);
        contactSupportButton.setTypeface(regularFont);
        closeButton.setTypeface(regularFont);

        // The subject string is looked up only when the button is clicked. The activity itself is
        // passed to the mail helper as the context.
        contactSupportButton.setOnClickListener(v -> RMHelper.sendSupportEmail(this, getString(R.string.mail_subject_text_device_blocked)));
        closeButton.setOnClickListener(v -> finish());
    }
}
