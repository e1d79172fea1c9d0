/*
 * Holds the host activity while attached, but only when the host is one of the three scan or
 * onboarding activities, and drops it on detach.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavitec.privacy.activities.ReScanDeviceActivity;
import com.quavitec.privacy.activities.ScanMobileActivity;
import com.quavitec.privacy.activities.SecureAndProtectOnBoardingActivity;

public class OnBoardingFragment extends Fragment {

    public FragmentActivity activity;
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Any other host leaves activity null, so code reading it must check for null even while
        // attached.
        if(context instanceof ScanMobileActivity) {
            activity = (ScanMobileActivity) context;
        }else if(context instanceof ReScanDeviceActivity){
            activity =  (ReScanDeviceActivity) context;
        }else if(context instanceof SecureAndProtectOnBoardingActivity){
            activity =  (SecureAndProtectOnBoardingActivity) context;
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        activity = null;
    }
}
