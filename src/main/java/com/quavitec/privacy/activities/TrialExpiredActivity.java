/*
 * Screen shown when the trial has expired, offering an upgrade or a free path. Upgrade replaces
 * this screen with TrialEndedActivity. Continue Free opens a dialog that either leads to
 * FreemiumMySettingsActivity or closes the screen.
 */
package com.quavitec.privacy.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

public class TrialExpiredActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trial_expired);

        Button button_upgrade = findViewById(R.id.button_upgrade);

        Button button_ContinueFree = findViewById(R.id.button_ContinueFree);

        TextView text_or = findViewById(R.id.text_or);

        TextView text_premium = findViewById(R.id.text_premium);

        TextView text_trialExpired = findViewById(R.id.text_trialExpired);

        // finish() removes this screen, so pressing back from TrialEndedActivity does not return
        // here.
        button_upgrade.setOnClickListener(v -> {
                final Intent intent = new Intent(getApplicationContext(), TrialEndedActivity.class);
                startActivity(intent);
                finish();
        });

        button_ContinueFree.setOnClickListener(view -> setupTrialExpiredDialog());

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        button_upgrade.setTypeface(regularFont);

        button_ContinueFree.setTypeface(regularFont);

        text_or.setTypeface(regularFont);

        text_premium.setTypeface(regularFont);

        text_trialExpired.setTypeface(regularFont);



    }

    /**
     * The dialog is cancelable, so back presses and outside taps close only the dialog and leave
     * the user on this screen. Both buttons finish the activity.
     */
    private void setupTrialExpiredDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(TrialExpiredActivity.this);

        builder.setTitle(getText(R.string.trial_expired_title));

        builder.setCancelable(true);
        // Set the alert dialog message
        builder.setMessage(getText(R.string.trial_expired_desc));

        // The positive button is labelled with the Settings string and opens
        // FreemiumMySettingsActivity before closing this screen.
        builder.setPositiveButton(R.string.nav_Settings, (DialogInterface.OnClickListener) (dialog, which) -> {
            startActivity(new Intent(getApplicationContext(),FreemiumMySettingsActivity.class));
            TrialExpiredActivity.this.finish();
            dialog.dismiss();
        });

        // Cancel ends the whole activity, not just the dialog.
        builder.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) (dialog, which) -> {
            finish();
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();

        dialog.show();

    }
}
