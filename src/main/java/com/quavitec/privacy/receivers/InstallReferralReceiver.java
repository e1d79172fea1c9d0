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
        String receivedMessage = "Install Referral  " + intent;

        if(null != intent) {
            Bundle extras = intent.getExtras();

            if(null != extras) {
                String referrerString = extras.getString("referrer");
                String referrerMessage = "String referrer is " + referrerString;

                if(!TextUtils.isEmpty(referrerString) && referrerString.contains("uid=")) {
                    int startIndex = referrerString.indexOf("uid=") + "uid=".length();
                    String uniqueId = referrerString.substring(startIndex);
                    String parsedMessage = "Parsed Unique Id is : " + uniqueId;

                    UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putString("UniqueReferralID", uniqueId).apply();
                }
            }
        }
    }
}
