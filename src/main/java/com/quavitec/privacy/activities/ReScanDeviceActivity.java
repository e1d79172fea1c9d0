package com.quavitec.privacy.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.ScanningAppsFragment;

/**
 * "Scan now" from the home screen's drawer: the same pages as the onboarding scan in
 * frame_container. Once onboarding is done, the last page closes this screen.
 */
public class ReScanDeviceActivity extends AppCompatActivity {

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
