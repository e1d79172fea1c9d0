package com.quavitec.privacy.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

/**
 * "About" from the home screen's drawer: the app's name, version and what it does.
 */
public class AboutAppActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.about_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView appNameView = findViewById(R.id.text_aboutAppName);
        TextView versionView = findViewById(R.id.text_aboutVersion);
        TextView descView = findViewById(R.id.text_aboutDesc);

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        appNameView.setTypeface(mediumFont);
        versionView.setTypeface(regularFont);
        descView.setTypeface(regularFont);

        versionView.setText(getString(R.string.about_version, "1.1.2"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
