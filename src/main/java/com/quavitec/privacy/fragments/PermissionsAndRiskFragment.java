/*
 * Shows three risk counts passed in the fragment arguments, plus a proceed button that swaps this
 * page for BlockInternetForAppsFragment in the host's frame_container. Views are found in
 * onCreateView and styled and filled in onViewCreated, so the fields are set before they are used.
 * The inherited activity field is checked before the transaction runs.
 */
package com.quavitec.privacy.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;

/**
 * Scan page that shows how many apps ScanningAppsFragment found at high, medium and low risk
 * (arguments highRiskCount, mediumRiskCount, lowRiskCount). Proceed moves on to
 * BlockInternetForAppsFragment.
 */
public class PermissionsAndRiskFragment extends OnBoardingFragment {

    public TextView mPermissionsTitleView, mPermissionsDescView;
    public TextView mHighRiskCountView, mMediumRiskCountView, mLowRiskCountView;
    public Button mProceedButton;

    /**
     * The page is replaced only while the host exists and is not finishing. The transaction goes
     * on the back stack so back returns to this page. commitAllowingStateLoss lets it run even
     * after the state was saved, at the cost that it may be lost if the activity is restored.
     */
    void goToNextFragment() {
        if (activity != null && !activity.isFinishing()) {
            BlockInternetForAppsFragment blockInternetForAppsFragment = new BlockInternetForAppsFragment();
            activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, blockInternetForAppsFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated against the parent without attaching, because the fragment manager attaches the
        // returned root itself.
        View root = inflater.inflate(R.layout.fragment_permissions_and_risk, parent, false);

        mPermissionsTitleView = root.findViewById(R.id.text_permissionsAndRiskTitle);
        mPermissionsDescView = root.findViewById(R.id.text_permissionsAndRiskDesc);
        mHighRiskCountView = root.findViewById(R.id.text_highRiskCount);
        mMediumRiskCountView = root.findViewById(R.id.text_mediumRiskCount);
        mLowRiskCountView = root.findViewById(R.id.text_lowRiskCount);
        mProceedButton = root.findViewById(R.id.button_proceed);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireContext throws when the fragment is detached, but in onViewCreated it is
        // attached.
        Typeface mRegularFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        Typeface mMediumFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_medium);

        mPermissionsTitleView.setTypeface(mMediumFont);
        mPermissionsDescView.setTypeface(mRegularFont);
        mHighRiskCountView.setTypeface(mMediumFont);
        mMediumRiskCountView.setTypeface(mMediumFont);
        mLowRiskCountView.setTypeface(mMediumFont);
        mProceedButton.setTypeface(mRegularFont);

        // Without arguments, the counts keep the layout's text. With arguments, a missing key
        // shows 0.
        Bundle data = getArguments();
        if (data != null) {
            mHighRiskCountView.setText(String.valueOf(data.getInt("highRiskCount", 0)));
            mMediumRiskCountView.setText(String.valueOf(data.getInt("mediumRiskCount", 0)));
            mLowRiskCountView.setText(String.valueOf(data.getInt("lowRiskCount", 0)));
        }

        // The only way forward from this page is the proceed button.
        mProceedButton.setOnClickListener(v -> goToNextFragment());
    }
}
