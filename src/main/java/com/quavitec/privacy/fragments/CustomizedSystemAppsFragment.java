/*
 * Shows a switch that marks all system apps as non-system, above a pull-to-refresh list of
 * system-app rules. The switch state is stored in the secure preferences under
 * MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM. A user toggle opens a confirmation dialog when this fragment
 * is the visible one and the device is subscribed; the dialog's button writes the key and applies
 * or resets the marks through SystemAppsHelper. The preference listener registered in onResume
 * copies the key back onto the switch and reloads the list. fetchApplicationsList builds the
 * adapter on a worker thread and attaches it on the main thread.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.CustomizedSystemAppsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.SystemAppsHelper;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blanket.WordUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The fragment itself is the preference listener and the switch listener. Every code path that
 * sets the switch itself detaches the switch listener first, so a restored state does not reopen a
 * dialog.
 */
public class CustomizedSystemAppsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2, CompoundButton.OnCheckedChangeListener, FragmentLifeCycle {

    public TextView mMonitorSystemAppsView;

    public SwitchCompat mMonitorSystemSwitch;

    public SwipeRefreshLayout mSystemAppsSwipeRefresh;

    public CustomizedSystemAppsAdapter mCustomizedSystemAppsAdapter;

    public RecyclerView mSystemAppsRecyclerView;

    /**
     * Cached copy of the preference key. It is re-read in onCreateView (unsubscribed devices
     * only), onResume, onSharedPreferenceChanged and onViewCreated.
     */
    public boolean isMarkAllAsNonSystemEnabled = false;

    /**
     * Mirrors the last setMenuVisibility value. onCheckedChanged does nothing while it is false,
     * so a flip that happens while the fragment is not marked visible opens neither the dialog nor
     * the trial screen.
     */
    public boolean currentFragment = false;

    /**
     * Registered only through LocalBroadcastManager in onResume, so it sees package-added and
     * package-removed intents only when they are sent through that local manager. The Handler
     * binds to the receiving thread's looper and defers the reload to a later loop pass.
     */
    public final BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().post(() ->
                    fetchApplicationsList(context));
        }
    };

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        if (isVisible)
            currentFragment = true;
        else
            currentFragment = false;
    }

    @Override
    public void onResumeFragment() {
    }

    // Apply Monitor Switch Colors
    private void applyMonitorSwitchColors() {
        // The track colour follows isChecked(), so it is only correct if this runs after the
        // switch state changes. The dialog handlers and onViewCreated call it for that reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMonitorSystemSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
            mMonitorSystemSwitch.setTrackTintList(mMonitorSystemSwitch.isChecked() ? getResources().getColorStateList(R.color.rmThemeColor, null) : getResources().getColorStateList(R.color.liveview_text_warm_grey, null));
        }
    }

    // Fetch Application List
    @SuppressLint("StaticFieldLeak")
    private void fetchApplicationsList(Context mContext) {
        // Every call creates a new task, and each task replaces the adapter field in
        // doInBackground. The null-checked notifyDataSetChanged calls elsewhere therefore reach
        // the newest adapter, or are skipped when no fetch has completed.
        new AsyncTask<Object, Object, List<Rule>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Posting lets the spinner start even when the layout has not yet attached the
                // SwipeRefreshLayout.
                mSystemAppsSwipeRefresh.post(() -> mSystemAppsSwipeRefresh.setRefreshing(true));
            }

            @Override
            protected List<Rule> doInBackground(Object... objects) {
                List<Rule> rules = Rule.getSystemRules(mContext);
                // The adapter is built on the worker thread but only attached in onPostExecute,
                // which runs on the main thread.
                mCustomizedSystemAppsAdapter = new CustomizedSystemAppsAdapter(mContext, rules);
                return rules;
            }

            @Override
            protected void onPostExecute(List<Rule> rules) {
                super.onPostExecute(rules);
                if (mSystemAppsSwipeRefresh != null && mSystemAppsSwipeRefresh.isRefreshing()) {
                    mSystemAppsSwipeRefresh.setRefreshing(false);
                }
                mSystemAppsRecyclerView.setAdapter(mCustomizedSystemAppsAdapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * pointer is the new switch value: true means the user turned marking on, false means the user
     * turned it off.
     */
    private void showAlertDialog(boolean pointer) {
        if (!isAdded()) {
            return;
        }
        Context mContext = getContext();
        if (mContext == null) {
            return;
        }

        // Both button handlers capture pref, so the write happens only after the user confirms.
        SecuredSharedPreferences pref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        int colour;
        if (pointer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(WordUtils.capitalizeFully(getString(R.string.mark_all_non_system_title)));
            builder.setMessage(R.string.mark_all_non_system_message);
            builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The key is written before the marks are applied. The write triggers
                    // onSharedPreferenceChanged, which re-syncs the switch and posts a list
                    // reload.
                    pref.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                    SystemAppsHelper.markAllAsNonSystem(mContext,true);
                    if (mCustomizedSystemAppsAdapter != null) {
                        mCustomizedSystemAppsAdapter.notifyDataSetChanged();
                    }
                    applyMonitorSwitchColors();
                    dialog.dismiss();
                }
            });

            // Cancel returns the switch to off with the listener detached; otherwise
            // setChecked(false) would re-enter onCheckedChanged and open the turn-off dialog.
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                mMonitorSystemSwitch.setOnCheckedChangeListener(null);
                mMonitorSystemSwitch.setChecked(false);
                mMonitorSystemSwitch.setOnCheckedChangeListener(this);
                dialog.dismiss();
            });
            // Not cancelable, so the dialog can only close through Proceed (key written) or Cancel
            // (switch reverted).
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            // AlertDialog only returns its buttons once the dialog has been shown, so tinting must
            // follow show().
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colour = mContext.getResources().getColor(R.color.rmThemeColor,null);
                negative.setTextColor(colour);
                positive.setTextColor(colour);

            }
        } else {
            // The turn-off path has only an OK button and cannot be cancelled, so switching off
            // always ends with the key false and SystemAppsHelper.resetToDefault applied.
            new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getText(R.string.mark_all_non_system_title))
                    .setMessage(getResources().getText(R.string.system_app_monitor_off))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        pref.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                        SystemAppsHelper.resetToDefault(mContext);
                        applyMonitorSwitchColors();
                        if (mCustomizedSystemAppsAdapter != null) {
                            mCustomizedSystemAppsAdapter.notifyDataSetChanged();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Example: on a subscribed device, turning the switch on calls showAlertDialog(true).
        // Without a subscription the switch is forced off and TrialEndedActivity starts with
        // isTrialPeriodEnded set.
        if (currentFragment) {
            if (Utils.isDeviceSubscribed()) {
                showAlertDialog(b);
            } else {
                mMonitorSystemSwitch.setChecked(false);
                Intent intent = new Intent(getContext(), TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_customized_system_apps, viewGroup, false);
        mMonitorSystemAppsView = view.findViewById(R.id.text_monitorSystemApps);
        mMonitorSystemSwitch = view.findViewById(R.id.switch_monitorSystemApps);
        mSystemAppsRecyclerView = view.findViewById(R.id.recyclerView_systemApps);
        mSystemAppsSwipeRefresh = view.findViewById(R.id.swipeRefresh_systemApps);
        // On unsubscribed devices, a stored true is cleared and the marks are reset before the
        // list loads. The switch listener is attached later in onViewCreated, so setChecked here
        // opens no dialog. onViewCreated then re-reads the key and sets the switch from it.
        if (getActivity() != null && !Utils.isDeviceSubscribed()) {
            SecuredSharedPreferences pref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            isMarkAllAsNonSystemEnabled = pref.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
            if (isMarkAllAsNonSystemEnabled) {
                pref.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                SystemAppsHelper.resetToDefault(getActivity());
                applyMonitorSwitchColors();
                if (mCustomizedSystemAppsAdapter != null) {
                    mCustomizedSystemAppsAdapter.notifyDataSetChanged();
                }
            }
            mMonitorSystemSwitch.setChecked(isMarkAllAsNonSystemEnabled);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Pairs with the registration in onResume, so package broadcasts reach the receiver only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(packageChangedReceiver);
        // When Util.isInteractive reports false, a ReleaseResourcesEvent with the same tag that
        // onTrimMemory uses is posted on the default EventBus.
        if (!Util.isInteractive(requireContext())) {
            EventBus.getDefault().post(new ReleaseResourcesEvent("gotohometabtoreleaseuires"));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        prefs.registerOnSharedPreferenceChangeListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        // Registered on every resume and removed on every pause, so the receiver is never
        // registered twice.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(packageChangedReceiver,
                intentFilter);
        // Re-syncs the switch from storage on each resume, because the key may have changed while
        // the fragment was paused and its listener was removed.
        isMarkAllAsNonSystemEnabled = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        mMonitorSystemSwitch.setOnCheckedChangeListener(null);
        mMonitorSystemSwitch.setChecked(isMarkAllAsNonSystemEnabled);
        mMonitorSystemSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // The isAdded check comes before any view access, since change callbacks can arrive after
        // the fragment has been detached.
        SecuredSharedPreferences pref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (!isAdded()) {
            return;
        }
        // Other keys are ignored; only this key drives the switch and a reload.
        if ("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM".equals(str)) {
            isMarkAllAsNonSystemEnabled = pref.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
            if (isMarkAllAsNonSystemEnabled) {
                mMonitorSystemSwitch.setOnCheckedChangeListener(null);
                mMonitorSystemSwitch.setChecked(true);
                mMonitorSystemSwitch.setOnCheckedChangeListener(this);
            } else {
                mMonitorSystemSwitch.setOnCheckedChangeListener(null);
                mMonitorSystemSwitch.setChecked(false);
                mMonitorSystemSwitch.setOnCheckedChangeListener(this);
            }
            // The reload is deferred and rechecks getContext, because the fragment may detach
            // before the posted task runs.
            new Handler().post(() -> {
                if (getContext() != null) {
                    fetchApplicationsList(getContext());
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Also removed in onStop, matching the removal in onPause.
        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onTrimMemory(int i) {
        // 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN. That level and every higher trim level
        // post a FragmentToActivityEvent, unlike onPause, which posts a ReleaseResourcesEvent.
        if (i >= 20) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        Context mContext = getContext();
        Typeface typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        mMonitorSystemAppsView.setTypeface(typeface);

        SecuredSharedPreferences pref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The listener is detached around setChecked so that restoring the stored value does not
        // count as a user toggle.
        isMarkAllAsNonSystemEnabled = pref.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        mMonitorSystemSwitch.setOnCheckedChangeListener(null);
        mMonitorSystemSwitch.setChecked(isMarkAllAsNonSystemEnabled);
        mMonitorSystemSwitch.setOnCheckedChangeListener(this);
        applyMonitorSwitchColors();

        mSystemAppsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mSystemAppsRecyclerView.setLayoutManager(layoutManager);

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with resolveRefs true places the final colorPrimary value in
        // typedValue.data, which becomes the spinner's background colour.
        mContext.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        mSystemAppsSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.rmThemeColor));
        mSystemAppsSwipeRefresh.setProgressBackgroundColorSchemeColor(typedValue.data);

        // A pull-to-refresh first clears the cache kept by Rule, then posts a full fetch. The
        // fetch shows the spinner again and replaces the adapter.
        mSystemAppsSwipeRefresh.setOnRefreshListener(() ->
                {
                    Rule.clearCache(mContext);
                    mSystemAppsSwipeRefresh.post(() -> fetchApplicationsList(mContext));
                }
        );

        // Initial load. Later loads come from pull-to-refresh, package broadcasts and changes to
        // the preference key.
        fetchApplicationsList(mContext);
    }
}
