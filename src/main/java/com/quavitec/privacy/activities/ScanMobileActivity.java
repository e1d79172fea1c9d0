package com.quavitec.privacy.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.ScanningAppsFragment;

/**
 * Onboarding scan of the installed apps. Its pages are fragments in frame_container: scanning
 * apps, permissions and risk, blocking internet for apps, applying protection (each page replaces
 * the previous one).
 */
public class ScanMobileActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, new ScanningAppsFragment())
                    .commit();
        }
    }
}
