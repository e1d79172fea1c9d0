/*
 * Extracts an identifier from the install referrer broadcast and stores it as UniqueReferralID in
 * the secured preferences.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavitec.privacy.application.UltimatePrivacyApplication;

public class InstallReferralReceiver extends BroadcastReceiver {

    public static final String TAG = "Install.Referrer";

    @Override
    public void onReceive(Context context, Intent intent) {

        if(null != intent) {
            Bundle extras = intent.getExtras();

            if(null != extras) {
                String referrerString = extras.getString("referrer");

                // A null, empty or uid-less referrer leaves the stored value unchanged.
                if(!TextUtils.isEmpty(referrerString) && referrerString.contains("uid=")) {
                    int startIndex = referrerString.indexOf("uid=") + "uid=".length();
                    // This takes everything after the first "uid=" to the end of the string, so
                    // "src=a&uid=abc" yields "abc" while "uid=abc&src=a" yields "abc&src=a".
                    String uniqueId = referrerString.substring(startIndex);

                    UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putString("UniqueReferralID", uniqueId).apply();
                }
            }
        }
    }
}
