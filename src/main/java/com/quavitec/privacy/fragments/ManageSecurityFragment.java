/*
 * Lists the device's apps with per-app internet controls and offers global controls for protection
 * level, blocking all internet, a risk legend and a guided coach-mark tour. GetApplicationsList
 * loads rules through Rule.getRules on a pool thread and binds them to ManageSecurityAdapter. A
 * reload starts on resume, on package broadcasts, on EventBus messages and on preference changes.
 * Global choices are written to the secured preferences; this fragment listens to them and reacts
 * to its own writes by syncing fields, rewriting per-app keys and recoloring icons. Per-app
 * toggles go through updateRule, which writes plain preference files keyed by package name and
 * copies the flags to related packages.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eyalbira.loadingdots.LoadingDots;
import com.swiftkey.touchtype.PunchHoleCoachMark;
import com.swiftkey.touchtype.PunchHoleCoachMarkBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CustomizedSettingsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.ManageSecurityAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.listeners.ManageSecurityAppInternetClickListener;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment to manage global and per-app protection settings
 */
public class ManageSecurityFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2, ManageSecurityAppInternetClickListener {

    /**
     * Apps list; it gets its layout manager and adapter only when the first GetApplicationsList
     * finishes, and stays empty until then.
     */
    public RecyclerView recyclerView;
    /**
     * Created lazily by the first completed load and reused afterwards via updateCursor; it is
     * null until then, which is why every use checks it.
     */
    public ManageSecurityAdapter mManageSecurityAdapter;
    /**
     * Rules from the most recent completed load; setMenuVisibility edits them in place and
     * onAppInternetImageClicked passes them to updateRule as the active list for related-package
     * propagation.
     */
    public List<Rule> mApplications;
    /**
     * Global protection-level icon, global block-internet icon and risk-legend icon; click
     * listeners for all three are attached in the deferred block of onViewCreated.
     */
    public ImageView mProtectionLvlImageView, mGlobalBlockInternetImage, mPermissionAndRiskLvlImage;
    /**
     * Progress indicator shown while a load runs, and also started right away when global blocking
     * is switched off in the dialog; it is hidden at the end of GetApplicationsList.onPostExecute.
     */
    public LoadingDots mLoadingDots;
    public View mProtectionLvlDividerView;
    public RelativeLayout coachMarkAnchor;
    /**
     * Step index of the coach-mark tour: 0 is the first target, each NEXT increments it before the
     * target is chosen, and reaching 7 ends the tour and resets it to 0.
     */
    public int coachMarkScreenCounter = 0;
    /**
     * Last search query; GetApplicationsList reapplies it after a reload only when it is
     * non-empty, so clearing it means fresh data is shown unfiltered.
     */
    public String mSearchText = "";
    public SearchView mSearchView;
    public ImageView searchIcon;
    /**
     * True while GetApplicationsList is loading; the settings menu item ignores clicks while it is
     * set.
     */
    public boolean disableMenuTouch = false;
    public Typeface mRubikRegular;
    /**
     * Mirrors of secured preferences: mBlockAllInternet is GLOBAL_BLOCK_INTERNET,
     * mIsGlobalBlockAllInternetOnToOff is whether blockInternetOnToOffState exists at all, and
     * mBlockAllInternetOnToOff is its value. They are filled in onViewCreated and refreshed in
     * onSharedPreferenceChanged, and updateInternetSettings uses them to decide whether per-app
     * block keys are written, removed or left alone.
     */
    public boolean mBlockAllInternetOnToOff, mBlockAllInternet, mIsGlobalBlockAllInternetOnToOff;

    /**
     * Reads GLOBAL_BLOCK_INTERNET straight from the secured preferences rather than from
     * mBlockAllInternet, so the icon matches the stored value even before the field is synced.
     * True shows the crossed-out internet icon tinted with the not-allowed color; false shows the
     * normal icon with the allowed color.
     */
    private void applyGlobalBlockInternetImageColor(Context context) {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        boolean mGlobalBlockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        if (mGlobalBlockAllInternet) {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
            // Below API 23 only the deprecated single-argument getColor exists; from API 23 the
            // overload taking a theme is used, with null meaning no theme. The same split recurs
            // throughout the class.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mGlobalBlockInternetImage.setColorFilter(context.getResources().getColor(R.color.internet_not_allowed));
            } else {
                mGlobalBlockInternetImage.setColorFilter(context.getResources().getColor(R.color.internet_not_allowed, null));
            }
        } else {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mGlobalBlockInternetImage.setColorFilter(context.getResources().getColor(R.color.internet_allowed));
            } else {
                mGlobalBlockInternetImage.setColorFilter(context.getResources().getColor(R.color.internet_allowed, null));
            }
        }
    }

    /**
     * Shows a protection level on the three-segment group, whose button order matches
     * changeProtectionLevel: NO is 0, STANDARD is 1, ADVANCED is 2. The selector takes the level's
     * color, the selected button's text turns white and the other two take the theme color. A
     * string matching none of the three cases leaves the group untouched, and the group must hold
     * at least three buttons or get() throws.
     */
    private void applyProtectionLevelColors(Context context, String protectionLvl, RadioRealButtonGroup protectionLvlRealButtonGroup) {
        switch (protectionLvl) {
            case "NO":
                protectionLvlRealButtonGroup.setPosition(0, false);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color));
                } else {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.no_protection_color, null));
                }
                // Button indexes here are fixed positions in the layout's group, not derived from
                // the level string.
                RadioRealButton radioRealButton1 = protectionLvlRealButtonGroup.getButtons().get(0);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton1.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    radioRealButton1.setTextColor(context.getResources().getColor(R.color.white, null));
                }
                RadioRealButton radioRealButton2 = protectionLvlRealButtonGroup.getButtons().get(1);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton2.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton2.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                RadioRealButton radioRealButton3 = protectionLvlRealButtonGroup.getButtons().get(2);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton3.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton3.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                break;
            case "STANDARD":
                protectionLvlRealButtonGroup.setPosition(1, false);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.standard_protection_color));
                } else {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.standard_protection_color, null));
                }
                RadioRealButton radioRealButton4 = protectionLvlRealButtonGroup.getButtons().get(0);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton4.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton4.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                RadioRealButton radioRealButton5 = protectionLvlRealButtonGroup.getButtons().get(1);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton5.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    radioRealButton5.setTextColor(context.getResources().getColor(R.color.white, null));
                }
                RadioRealButton radioRealButton6 = protectionLvlRealButtonGroup.getButtons().get(2);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton6.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton6.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                break;
            case "ADVANCED":
                protectionLvlRealButtonGroup.setPosition(2, false);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.advanced_protection_color));
                } else {
                    protectionLvlRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.advanced_protection_color, null));
                }
                RadioRealButton radioRealButton7 = protectionLvlRealButtonGroup.getButtons().get(0);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton7.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton7.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                RadioRealButton radioRealButton8 = protectionLvlRealButtonGroup.getButtons().get(1);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton8.setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                } else {
                    radioRealButton8.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
                RadioRealButton radioRealButton9 = protectionLvlRealButtonGroup.getButtons().get(2);
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioRealButton9.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    radioRealButton9.setTextColor(context.getResources().getColor(R.color.white, null));
                }
                break;
        }
    }

    /**
     * Persists a global protection level chosen by segment position: 0 stores NO, 1 STANDARD, 2
     * ADVANCED, and any other position does nothing. Writing PROTECTION_LEVEL triggers
     * onSharedPreferenceChanged, which reloads the list and recolors the global icon. The database
     * update runs on a separate background-priority thread, so the caller on the main thread does
     * not wait for it.
     */
    private void changeProtectionLevel(int position) {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        switch (position) {
            case 0:
                prefs.edit().putString("PROTECTION_LEVEL", "NO").apply();
                // getContext() is evaluated inside the thread when it runs, so it reflects the
                // fragment's attachment at that moment.
                new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    DatabaseHelper.getInstance(getContext()).setNoProtectionGlobal(false);
                }).start();
                break;
            case 1:
                prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    DatabaseHelper.getInstance(getContext()).setStandardProtectionGlobal(false);
                }).start();
                break;
            case 2:
                prefs.edit().putString("PROTECTION_LEVEL", "ADVANCED").apply();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(getContext()).setAdvancedProtectionGlobal(true, false);
                    }
                }).start();
                break;
        }
    }

    /**
     * Opens the two-segment block-all-internet dialog, where segment 0 means allow and segment 1
     * means block, pre-selected from GLOBAL_BLOCK_INTERNET. Returns without doing anything if the
     * fragment has no activity or the dialog has no custom view.
     */
    private void onGlobalBlockInternetClicked(Context mContext) {
        if (getActivity() == null) {
            return;
        }
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.customView(R.layout.partial_block_all_internet_layout, true);
        MaterialDialog dialog = dialogBuilder.show();
        View view = dialog.getCustomView();
        if (view == null) {
            return;
        }
        RadioRealButtonGroup blockAllInternetRealButtonGroup = view.findViewById(R.id.segmentedButton_blockAllInternet);
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The click listener is detached while the stored state is applied with setPosition and
        // attached again only after the colors are set, so any callback from that programmatic
        // selection cannot reach the handler below.
        blockAllInternetRealButtonGroup.setOnClickedButtonListener(null);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color));
        else
            blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color));

        // Stored block on: segment 1 is selected, its text turns white and segment 0 takes the
        // theme color; the else branch is the mirror image for segment 0.
        if (prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            blockAllInternetRealButtonGroup.setPosition(1, true);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                RadioRealButton radioRealButton1 = blockAllInternetRealButtonGroup.getButtons().get(0);
                radioRealButton1.setTextColor(mContext.getResources().getColor(R.color.rmThemeColor));
                RadioRealButton radioRealButton2 = blockAllInternetRealButtonGroup.getButtons().get(1);
                radioRealButton2.setTextColor(mContext.getResources().getColor(R.color.white));
                blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color));
            } else {
                RadioRealButton radioRealButton1 = blockAllInternetRealButtonGroup.getButtons().get(0);
                radioRealButton1.setTextColor(mContext.getResources().getColor(R.color.rmThemeColor, null));
                RadioRealButton radioRealButton2 = blockAllInternetRealButtonGroup.getButtons().get(1);
                radioRealButton2.setTextColor(mContext.getResources().getColor(R.color.white, null));
                blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color, null));
            }
        } else {
            blockAllInternetRealButtonGroup.setPosition(0, true);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                RadioRealButton radioRealButton1 = blockAllInternetRealButtonGroup.getButtons().get(0);
                radioRealButton1.setTextColor(mContext.getResources().getColor(R.color.white));
                RadioRealButton radioRealButton2 = blockAllInternetRealButtonGroup.getButtons().get(1);
                radioRealButton2.setTextColor(mContext.getResources().getColor(R.color.rmThemeColor));
                blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color));
            } else {
                RadioRealButton radioRealButton1 = blockAllInternetRealButtonGroup.getButtons().get(0);
                radioRealButton1.setTextColor(mContext.getResources().getColor(R.color.white, null));
                RadioRealButton radioRealButton2 = blockAllInternetRealButtonGroup.getButtons().get(1);
                radioRealButton2.setTextColor(mContext.getResources().getColor(R.color.rmThemeColor, null));
                blockAllInternetRealButtonGroup.setSelectorColor(mContext.getResources().getColor(R.color.no_protection_color, null));
            }

        }
        // Applies the user's choice and closes the dialog in both cases; the preference writes
        // drive the rest through onSharedPreferenceChanged.
        blockAllInternetRealButtonGroup.setOnClickedButtonListener((button, position) -> {
            switch (position) {
                case 0:
                    // Allow: blockInternetOnToOffState is set to true before GLOBAL_BLOCK_INTERNET
                    // goes false. The change callback for GLOBAL_BLOCK_INTERNET calls
                    // updateInternetSettings, which removes every APP_BLOCK_INTERNET_<uid> key
                    // only when this marker exists and is true, so switching off here unblocks all
                    // apps.
                    prefs.edit().putBoolean("blockInternetOnToOffState", true).apply();
                    prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                    mLoadingDots.setVisibility(View.VISIBLE);
                    mLoadingDots.startAnimation();
                    // Deferred to the main-thread queue, this removes every key in the wifi,
                    // other, screen_wifi and screen_other preference files. updateRule stores a
                    // package there only when its value differs from the rule's default, so
                    // emptying these files returns every package to its defaults in them.
                    new Handler().post(() -> {
                        SharedPreferences wifi = mContext.getSharedPreferences("wifi", Context.MODE_PRIVATE);
                        for (Map.Entry<String, ?> entry : wifi.getAll().entrySet()) {
                            final SharedPreferences.Editor edit = wifi.edit();
                            edit.remove(entry.getKey()).apply();
                        }
                        SharedPreferences other = mContext.getSharedPreferences("other", Context.MODE_PRIVATE);
                        for (Map.Entry<String, ?> entry : other.getAll().entrySet()) {
                            final SharedPreferences.Editor edit = other.edit();
                            edit.remove(entry.getKey()).apply();
                        }
                        SharedPreferences screenWifi = mContext.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
                        for (Map.Entry<String, ?> entry : screenWifi.getAll().entrySet()) {
                            final SharedPreferences.Editor edit = screenWifi.edit();
                            edit.remove(entry.getKey()).apply();
                        }
                        SharedPreferences screenOther = mContext.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
                        for (Map.Entry<String, ?> entry : screenOther.getAll().entrySet()) {
                            final SharedPreferences.Editor edit = screenOther.edit();
                            edit.remove(entry.getKey()).apply();
                        }
                        // mBlockAllInternet is read when the posted block runs, after the
                        // GLOBAL_BLOCK_INTERNET change callback may already have updated it and
                        // started its own updateInternetSettings.
                        if (!mBlockAllInternet) {
                            updateInternetSettings(mContext);
                        }
                    });
                    // Called directly in the click handler, so this reload request is made before
                    // the posted clearing above runs; the string arguments are a reason and a
                    // caller label.
                    BlockerService.reload("rule changed", mContext, ManageSecurityFragment.class.getSimpleName() + " 271");
                    break;
                // Block (segment 1): the on-to-off marker is removed first, so
                // mIsGlobalBlockAllInternetOnToOff becomes false. Setting GLOBAL_BLOCK_INTERNET to
                // true then makes updateInternetSettings write APP_BLOCK_INTERNET_<uid>=true for
                // every loaded rule.
                default:
                    prefs.edit().remove("blockInternetOnToOffState").apply();
                    prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
                    break;
            }
            // Reached after either segment's handling, so every choice closes the dialog.
            dialog.dismiss();
        });
    }

    /**
     * Colors the global protection icon and its divider. Global blocking takes precedence and
     * shows the not-allowed color whatever the level is; otherwise the color follows
     * PROTECTION_LEVEL. A null context or preference object returns early.
     */
    private void setDefaultProtectionLevels(Context mContext) {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (mContext == null || prefs == null) {
            return;
        }
        if (prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed));
                mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_not_allowed));
            } else {
                mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed, null));
                mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.internet_not_allowed, null));
            }
        } else {
            // show respective icon colors of protection levels
            String protectionLevel = prefs.getString("PROTECTION_LEVEL", "");
            // A missing or blank level counts as STANDARD, e.g. "" or "  " gives the standard
            // color; a non-blank value other than NO, STANDARD or ADVANCED matches no case and
            // leaves the current colors.
            if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                protectionLevel = "STANDARD";
            }
            switch (protectionLevel) {
                case "NO":
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.no_protection_color));
                    } else {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color, null));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.no_protection_color, null));
                    }
                    break;
                case "STANDARD":
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.standard_protection_color));
                    } else {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color, null));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.standard_protection_color, null));
                    }
                    break;
                case "ADVANCED":
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.advanced_protection_color));
                    } else {
                        mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color, null));
                        mProtectionLvlDividerView.setBackgroundColor(mContext.getResources().getColor(R.color.advanced_protection_color, null));
                    }
                    break;
            }
        }
    }

    /**
     * Only inflates the layout, looks up views and applies the font and the grey tint on the risk
     * icon; click listeners and stored state come later in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_security, container, false);
        recyclerView = v.findViewById(R.id.recyclerView_appsList);
        TextView mGlobalProtectionText = v.findViewById(R.id.text_globalProtection);
        mProtectionLvlImageView = v.findViewById(R.id.image_globalProtection);
        mProtectionLvlDividerView = v.findViewById(R.id.view_protectionLvlDivider);
        mGlobalBlockInternetImage = v.findViewById(R.id.image_globalBlockInternet);
        mPermissionAndRiskLvlImage = v.findViewById(R.id.image_riskLevel);
        mLoadingDots = v.findViewById(R.id.loadingDots);
        // The font is loaded once and kept in mRubikRegular, which the risk dialog and the coach
        // mark reuse.
        mRubikRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        mGlobalProtectionText.setTypeface(mRubikRegular);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mPermissionAndRiskLvlImage.setColorFilter(getResources().getColor(R.color.grey));
        } else {
            mPermissionAndRiskLvlImage.setColorFilter(getResources().getColor(R.color.grey, null));
        }
        return v;
    }

    /**
     * Enables this fragment's options menu, colors the global protection icon from stored state,
     * starts listening to the secured preferences and finds the coach-mark anchor in the
     * activity's layout rather than in the fragment's.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        final Context mContext = getContext();
        setDefaultProtectionLevels(mContext);
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // Paired with the unregister in onDestroy; from here on every write to these preferences,
        // including this class's own, reaches onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
        coachMarkAnchor = requireActivity().findViewById(R.id.coachMarkAnchor);
        // Posted to run after the current main-thread work; it then reads the mirror flags and
        // attaches the three icon click listeners.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // contains() is needed because absent and false mean different things. The key is
                // absent after global blocking was turned on, false after a single app was
                // unblocked while global blocking was on, and true after blocking was turned off
                // in the dialog.
                mIsGlobalBlockAllInternetOnToOff = prefs.contains("blockInternetOnToOffState");
                mBlockAllInternetOnToOff = prefs.getBoolean("blockInternetOnToOffState", false);
                mBlockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                applyGlobalBlockInternetImageColor(mContext);
                // Subscribed devices get the dialog; others are sent to TrialEndedActivity with
                // isTrialPeriodEnded=true. The protection-level icon below uses the same gate.
                mGlobalBlockInternetImage.setOnClickListener(v1 -> {
                    if (Utils.isDeviceSubscribed()) {
                        onGlobalBlockInternetClicked(mContext);
                    } else {
                        Intent intent = new Intent(mContext, TrialEndedActivity.class);
                        intent.putExtra("isTrialPeriodEnded", true);
                        startActivity(intent);
                    }
                });
                // Read-only legend dialog with five risk levels; nothing is persisted, and OK just
                // dismisses it.
                mPermissionAndRiskLvlImage.setOnClickListener(v12 -> {
                    if (getActivity() == null) {
                        return;
                    }
                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
                    dialogBuilder.customView(R.layout.partial_permissions_and_risk_levels_layout, true);
                    MaterialDialog dialog = dialogBuilder.show();
                    View view = dialog.getCustomView();
                    if (view == null) {
                        return;
                    }
                    TextView mSuperSafeText = view.findViewById(R.id.text_superSafe);
                    TextView mLowRiskText = view.findViewById(R.id.text_lowRisk);
                    TextView mMediumRiskText = view.findViewById(R.id.text_mediumRisk);
                    TextView mHighRiskText = view.findViewById(R.id.text_highRisk);
                    TextView mHighestRiskText = view.findViewById(R.id.text_highestRisk);
                    TextView mColorsDescText = view.findViewById(R.id.text_colorsDesc);
                    Button mOkButton = view.findViewById(R.id.button_ok);
                    AppCompatImageView mSuperSafeIcon = view.findViewById(R.id.image_superSafeIcon);
                    AppCompatImageView mMediumRiskIcon = view.findViewById(R.id.image_mediumRiskIcon);
                    AppCompatImageView mLowRiskIcon = view.findViewById(R.id.image_lowRiskIcon);
                    AppCompatImageView mHighRiskIcon = view.findViewById(R.id.image_highRiskIcon);
                    AppCompatImageView mHighestRiskIcon = view.findViewById(R.id.image_highestRiskIcon);
                    // mContext was captured when the view was created; if it was null, the icons
                    // keep the colors from the layout.
                    if (mContext != null) {
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            mSuperSafeIcon.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color));
                            mMediumRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color));
                            mLowRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color));
                            mHighRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color));
                            mHighestRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color));
                        } else {
                            mSuperSafeIcon.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color, null));
                            mMediumRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color, null));
                            mLowRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color, null));
                            mHighRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color, null));
                            mHighestRiskIcon.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color, null));
                        }
                    }

                    mSuperSafeText.setTypeface(mRubikRegular);
                    mLowRiskText.setTypeface(mRubikRegular);
                    mMediumRiskText.setTypeface(mRubikRegular);
                    mHighRiskText.setTypeface(mRubikRegular);
                    mHighestRiskText.setTypeface(mRubikRegular);
                    mColorsDescText.setTypeface(mRubikRegular);
                    // Linkify turns web addresses in the description into link spans, and
                    // LinkMovementMethod is needed for taps on those spans to be handled.
                    Linkify.addLinks(mColorsDescText, Linkify.WEB_URLS);
                    mColorsDescText.setMovementMethod(LinkMovementMethod.getInstance());
                    mOkButton.setOnClickListener(v13 -> dialog.dismiss());
                });
                mProtectionLvlImageView.setOnClickListener(v14 -> {
                    if (Utils.isDeviceSubscribed()) {
                        showGlobalProtectionDialog(mContext);
                    } else {
                        Intent intent = new Intent(mContext, TrialEndedActivity.class);
                        intent.putExtra("isTrialPeriodEnded", true);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Rewrites per-app block keys on a pool thread to match the global block state, then reloads
     * the list. With mBlockAllInternet true, every rule gets APP_BLOCK_INTERNET_<uid>=true; with
     * it false, keys are removed only when the on-to-off marker exists and is true. Example:
     * turning blocking off in the dialog stores the marker as true, so all keys go; unblocking one
     * app stores it as false, so the other apps keep their keys.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateInternetSettings(final Context mContext) {
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                // The fields are read on the worker thread at the moment it runs, so later changes
                // from onSharedPreferenceChanged can be seen partway through the loop.
                List<Rule> rules = Rule.getRules(false, mContext, mBlockAllInternet);
                int size = rules.size();
                for (int i = 0; i < size; i++) {
                    if (mBlockAllInternet) {
                        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rules.get(i).info.applicationInfo.uid, true).apply();
                    } else if (!mBlockAllInternet && mIsGlobalBlockAllInternetOnToOff && mBlockAllInternetOnToOff) {
                        prefs.edit().remove("APP_BLOCK_INTERNET_" + rules.get(i).info.applicationInfo.uid).apply();
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the main thread, where a new task can be started.
                new GetApplicationsList(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the global protection dialog preset to the stored level. Tapping a segment only
     * recolors the preview; nothing is written until Apply is pressed, and Close discards the
     * choice. Returns without a dialog when the fragment has no activity.
     */
    private void showGlobalProtectionDialog(Context mContext) {

        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        if (getActivity() == null) {
            return;
        }
        //show the alert to set protection levels
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                .show();
        // The dialog is shown first and its content replaced with the custom layout, after which
        // the views are found on it; any of them may be null, so each use is guarded.
        alertDialog.setContentView(R.layout.partial_change_global_protection);
        final TextView mProtectionLvlTitleText = alertDialog.findViewById(R.id.text_globalProtectionLvlTitle);
        final RadioRealButtonGroup mProtectionLvlSB = alertDialog.findViewById(R.id.segmentedButton_protectionLvl);
        final CheckBox mApplyToCustomAppsCB = alertDialog.findViewById(R.id.checkbox_applyCustomProtection);
        final Button mApplyProtectionButton = alertDialog.findViewById(R.id.button_applyProtection);
        final Button mCloseDialogButton = alertDialog.findViewById(R.id.button_closeDialog);
        final Typeface mRubikRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        if (mProtectionLvlTitleText != null) {
            mProtectionLvlTitleText.setTypeface(mRubikRegular);
        }
        if (mApplyToCustomAppsCB != null) {
            mApplyToCustomAppsCB.setTypeface(mRubikRegular);
            // The initial selection comes from PROTECTION_LEVEL, with a missing or blank value
            // treated as STANDARD as elsewhere.
            String protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                protectionLevel = "STANDARD";
            }
            applyProtectionLevelColors(mContext, protectionLevel, mProtectionLvlSB);
            mApplyToCustomAppsCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            });
        }


        if (mProtectionLvlSB != null) {
            // Only the preview changes here; the chosen segment is read back with getPosition()
            // when Apply is pressed.
            mProtectionLvlSB.setOnClickedButtonListener((button, position) -> {
                switch (position) {
                    case 0:
                        //no protection
                        applyProtectionLevelColors(mContext, "NO", mProtectionLvlSB);
                        break;
                    case 1:
                        //standard protection
                        applyProtectionLevelColors(mContext, "STANDARD", mProtectionLvlSB);
                        break;
                    case 2:
                        //advanced protection
                        applyProtectionLevelColors(mContext, "ADVANCED", mProtectionLvlSB);
                        break;
                }
            });
        }

        if (mCloseDialogButton != null) {
            mCloseDialogButton.setOnClickListener(v -> alertDialog.dismiss());
        }

        if (mApplyProtectionButton != null) {
            // With the blocker enabled, the checkbox decides whether per-app levels are reset.
            // Checked removes every APP_PROTECTION_LEVEL_<uid> in the background and applies the
            // global level once that is done; unchecked applies the level at once and keeps
            // per-app overrides. With the blocker disabled, the blocker is switched on and the
            // level applied.
            mApplyProtectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("StaticFieldLeak")
                public void onClick(View v) {
                    boolean mBlockerEnabled = prefs.getBoolean("blockerEnabled", false);
                    if (mBlockerEnabled) {
                        if (mApplyToCustomAppsCB != null) {
                            if (mApplyToCustomAppsCB.isChecked()) {
                                //apply protections levels to all user apps including custom protection levels
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    public Void doInBackground(Void... voids) {
                                        List<Rule> rules = Rule.getRules(false, mContext, mBlockAllInternet);
                                        for (Rule rule : rules) {
                                            if (prefs.contains("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid)) {
                                                prefs.edit().remove("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid).apply();
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        //set global protection level now
                                        if (mProtectionLvlSB != null) {
                                            changeProtectionLevel(mProtectionLvlSB.getPosition());
                                            setDefaultProtectionLevels(mContext);
                                            alertDialog.cancel();
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                //only change global protection levels excluding customized protection level settings.
                                if (mProtectionLvlSB != null) {
                                    changeProtectionLevel(mProtectionLvlSB.getPosition());
                                    setDefaultProtectionLevels(mContext);
                                    alertDialog.dismiss();
                                }
                            }
                        }
                        // Records the chosen level, mapped by position as in
                        // changeProtectionLevel, so the BlockerEnabledFromAlertActivity handler
                        // can restore it. This runs right away, before the background removal in
                        // the checked case completes.
                        if (mProtectionLvlSB != null) {
                            switch (mProtectionLvlSB.getPosition()) {
                                case 0:
                                    prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "NO").apply();
                                    break;
                                case 1:
                                    prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "STANDARD").apply();
                                    break;
                                case 2:
                                    prefs.edit().putString("LAST_GLOBAL_PROTECTION_LEVEL", "ADVANCED").apply();
                                    break;
                            }
                        }
                    } else {
                        //re-enable blocker and apply the selected global protection level
                        if (mProtectionLvlSB != null) {
                            // blockerEnabled is written before the level; per-app overrides are
                            // kept and LAST_GLOBAL_PROTECTION_LEVEL is not updated on this path.
                            prefs.edit().putBoolean("blockerEnabled", true).apply();
                            changeProtectionLevel(mProtectionLvlSB.getPosition());
                            setDefaultProtectionLevels(mContext);
                            alertDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the guided tour as a punch-hole overlay over seven targets in turn: global protection,
     * global block internet, the risk legend, a row's protection, internet and permission icons,
     * and then the settings menu item. It starts after a 400 ms delay and returns early if by then
     * the fragment is detached or not visible to the user.
     */
    private void showCoachMarkScreen(Context mContext) {

        if (!isAdded()) {
            return;
        }
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                if (!getUserVisibleHint()) {
                    return;
                }
                // When POPUP_VISIBLE is set, the anchor is hidden; otherwise the anchor is shown
                // and the flag set. The end of the tour, a skip, and setMenuVisibility(false)
                // reset the flag to false.
                if (prefs.getBoolean("POPUP_VISIBLE", false)) {
                    coachMarkAnchor.setVisibility(View.GONE);
                } else {
                    coachMarkAnchor.setVisibility(View.VISIBLE);
                    prefs.edit().putBoolean("POPUP_VISIBLE", true).apply();
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // One text view serves every step; each step replaces its text instead of
                // inflating a new one.
                final TextView customView = (TextView) inflater.inflate(R.layout.sample_customised_punchhole_content, null);
                customView.setText(mContext.getResources().getString(R.string.coachMark_security_global_protection));
                if (mRubikRegular != null) {
                    customView.setTypeface(mRubikRegular);
                }
                final PunchHoleCoachMark punchHoleCoachMark;
                final PunchHoleCoachMarkBuilder builder = new PunchHoleCoachMarkBuilder(getActivity(), coachMarkAnchor, customView);
                // The target is looked up in the whole activity; if the first target is absent, no
                // overlay is built and the tour does not start.
                View targetView = getActivity().findViewById(R.id.image_globalProtection);
                if (targetView != null) {
                    builder.targetView = targetView;
                    // Builder settings shared by all steps; later steps change only targetView and
                    // reuse this builder.
                    builder.timeout = 0L;
                    builder.punchHolePadding = 5;
                    builder.animationStyle = R.style.CoachMarkAnimation;
                    punchHoleCoachMark = new PunchHoleCoachMark(builder);
                } else {
                    punchHoleCoachMark = null;
                }

                if (punchHoleCoachMark != null) {
                    punchHoleCoachMark.nextButton.setText("NEXT");
                    // The clicked button's tag is parsed as an integer: 0 advances to the next
                    // step and 1 skips the rest of the tour.
                    punchHoleCoachMark.testClickListener = v12 -> {
                        int buttonActionClicked = Integer.parseInt((v12.getTag()).toString());
                        switch (buttonActionClicked) {
                            case 0:
                                // The counter is incremented before the target is chosen, so the
                                // first NEXT gives 1 and moves to the block-internet icon. If a
                                // step's target is missing, nothing new is shown for it, but the
                                // counter has still advanced.
                                coachMarkScreenCounter++;
                                if (!isAdded()) {
                                    return;
                                }
                                switch (coachMarkScreenCounter) {
                                    case 1:
                                        // findViewById on the activity returns the first match, so
                                        // the row-level targets in later steps point at whichever
                                        // list row is found first.
                                        View targetView1 = getActivity().findViewById(R.id.image_globalBlockInternet);
                                        if (targetView1 != null) {
                                            builder.targetView = targetView1;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_global_block_internet));
                                            punchHoleCoachMark.show();
                                        }
                                        break;
                                    case 2:
                                        View targetView2 = getActivity().findViewById(R.id.image_riskLevel);
                                        if (targetView2 != null) {
                                            builder.targetView = targetView2;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_global_permissions_info));
                                            punchHoleCoachMark.show();
                                        }
                                        break;
                                    case 3:
                                        View targetView3 = getActivity().findViewById(R.id.image_appProtectionLvl);
                                        if (targetView3 != null) {
                                            builder.targetView = targetView3;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_app_protection));
                                            punchHoleCoachMark.show();
                                        }
                                        break;
                                    case 4:
                                        View targetView4 = getActivity().findViewById(R.id.image_appInternet);
                                        if (targetView4 != null) {
                                            builder.targetView = targetView4;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_app_block_internet));
                                            punchHoleCoachMark.show();
                                        }
                                        break;
                                    case 5:
                                        View targetView5 = getActivity().findViewById(R.id.image_appPermission);
                                        if (targetView5 != null) {
                                            builder.targetView = targetView5;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_app_permissions_info));
                                            punchHoleCoachMark.show();
                                        }
                                        break;
                                    case 6:
                                        View targetView6 = getActivity().findViewById(R.id.menu_action_settings);
                                        if (targetView6 != null) {
                                            builder.targetView = targetView6;
                                            punchHoleCoachMark.builder = builder;
                                            punchHoleCoachMark.initBuilder();
                                            customView.setText(mContext.getResources().getString(R.string.coachMark_security_customised_settings));
                                            punchHoleCoachMark.show();
                                            punchHoleCoachMark.nextButton.setText("DONE");
                                        }
                                        break;
                                    // Counter 7 is reached by pressing DONE on the settings step:
                                    // the tour resets, is marked completed, and the anchor is
                                    // hidden.
                                    default:
                                        coachMarkScreenCounter = 0;
                                        prefs.edit().remove("COACH_MARK_MANAGE_SECURITY_COMPLETED").apply();
                                        prefs.edit().putBoolean("COACH_MARK_MANAGE_SECURITY_COMPLETED", true).apply();
                                        coachMarkAnchor.setVisibility(View.GONE);
                                        prefs.edit().putBoolean("POPUP_VISIBLE", false).apply();
                                        break;
                                }
                                break;
                            case 1:
                                // Skip dismisses the overlay and records completion the same way
                                // as finishing all the steps.
                                punchHoleCoachMark.dismiss();
                                coachMarkScreenCounter = 0;
                                prefs.edit().remove("COACH_MARK_MANAGE_SECURITY_COMPLETED").apply();
                                prefs.edit().putBoolean("COACH_MARK_MANAGE_SECURITY_COMPLETED", true).apply();
                                coachMarkAnchor.setVisibility(View.GONE);
                                prefs.edit().putBoolean("POPUP_VISIBLE", false).apply();
                                break;
                        }
                    };
                    punchHoleCoachMark.show();
                }
            }
        }, 400);
    }

    /**
     * On becoming visible, waits 300 ms and then, if removeCustomURL is set, resets every loaded
     * rule to its defaults and clears its per-app keys and custom database changes before
     * refreshing the adapter. On becoming hidden, it clears POPUP_VISIBLE and hides the coach-mark
     * anchor.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (visible) {
            new Handler().postDelayed(() -> {
                if (getContext() == null) {
                    return;
                }
                // Nothing happens before the first load completes, since mApplications is null or
                // empty then.
                List<Rule> applications = mApplications;
                if (applications != null && applications.size() > 0) {
                    if (prefs.getBoolean("removeCustomURL", false)) {
                        for (Rule application : applications) {
                            application.app_level_protection = "STANDARD";
                            if (prefs.contains("RECENT_APP_LEVEL_PROTECTION" + application.info.applicationInfo.uid)) {
                                prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION" + application.info.applicationInfo.uid).apply();
                            }
                            // Removes the per-app level and block keys so the app follows the
                            // global settings again.
                            prefs.edit().remove("APP_PROTECTION_LEVEL_" + application.info.applicationInfo.uid).apply();
                            prefs.edit().remove("APP_BLOCK_INTERNET_" + application.info.applicationInfo.uid).apply();
                            application.wifi_blocked = false;
                            application.screen_wifi = true;
                            application.other_blocked = false;
                            application.screen_other = true;
                            // Derived from the two flags set just above, so it is false here
                            // (false && false); it must change together with them.
                            application.block_internet = (application.wifi_blocked && application.other_blocked);
                            application.ruleUpdatedByUser = false;
                            Rule.updateRule(getActivity(), application, true, applications);
                            // Each app gets its own thread for the database reset; for example, 30
                            // loaded apps start 30 threads.
                            new Thread(() -> {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                DatabaseHelper.getInstance(getActivity()).resetCustomChangeIfPresent(application.info.applicationInfo.uid);
                            }).start();
                        }
                        // Cleared after the loop, so the reset runs once each time the flag is
                        // set.
                        prefs.edit().putBoolean("removeCustomURL", false).apply();
                    }
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.updateCursor(applications);
                        mManageSecurityAdapter.notifyDataSetChanged();
                    }
                    // The list was edited in place, so this reassigns the same reference.
                    mApplications = applications;
                }
            }, 300);
        } else {
            //on menu invisible
            prefs.edit().putBoolean("POPUP_VISIBLE", false).apply();
            if (coachMarkAnchor != null) {
                coachMarkAnchor.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only forgets the query; the adapter's current filter is not touched here, but the next
     * reload will not reapply it.
     */
    @Override
    public void onResumeFragment() {
        mSearchText = "";
    }

    /**
     * Reloads the application list when a package is added or removed
     */
    public final BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The reload is posted so it starts on the main thread after the broadcast dispatch;
            // the receiver is registered in onResume and unregistered in onPause.
            new Handler().post(() -> new GetApplicationsList(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        }
    };

    /**
     * The items are wired up in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_manage_security, menu);
    }

    /**
     * Rewires the search view and the settings item each time the menu is prepared. Typing filters
     * the adapter and remembers the query, and clearing the field drops focus and hides the
     * keyboard. Submitting filters, hides the keyboard and moves focus to the list; closing
     * filters with null and forgets the query. Returning false lets the default SearchView
     * handling continue.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final Context context = getContext();
        MenuItem searchMenuItem = menu.findItem(R.id.menu_action_search);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
            mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // search_src_text is the text field inside the AppCompat SearchView; it is tinted
            // white here.
            final SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                searchAutoComplete.setTextColor(getResources().getColor(R.color.white));
            else
                searchAutoComplete.setTextColor(getResources().getColor(R.color.white, null));
            searchIcon = mSearchView.findViewById(R.id.search_button);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // User types text
                    mSearchText = newText;
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.getFilter().filter(newText);
                    }
                    // An empty string means the user cleared the field, so focus and the keyboard
                    // go away while the filter shows all items.
                    if (newText.equals("")) {
                        // Search has been cleared.
                        mSearchView.clearFocus();
                        if (getActivity() != null) {
                            RedmorphUtils.hideKeyboard(getActivity());
                        }
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // User presses enter
                    if (mManageSecurityAdapter != null) {
                        // The query is stored only when an adapter exists, unlike
                        // onQueryTextChange, which always stores it.
                        mSearchText = query;
                        mManageSecurityAdapter.getFilter().filter(query);
                    }
                    if (getActivity() != null) {
                        RedmorphUtils.hideKeyboard(getActivity());
                    }
                    recyclerView.requestFocus();
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
            mSearchView.setOnCloseListener(() -> {
                // On close search bar
                if (mManageSecurityAdapter != null) {
                    // Clearing with null undoes any filter when the search bar closes.
                    mManageSecurityAdapter.getFilter().filter(null);
                }
                if (getActivity() != null) {
                    RedmorphUtils.hideKeyboard(getActivity());
                }
                recyclerView.requestFocus();
                mSearchText = "";
                return false;
            });
        }
        MenuItem settingsMenuItem = menu.findItem(R.id.menu_action_settings);
        if (settingsMenuItem != null) {
            settingsMenuItem.setOnMenuItemClickListener(item -> {
                // Clicks are dropped while a load is running.
                if (disableMenuTouch) {
                    return false;
                }
                // The intent is built from getActivity() but started with the context captured
                // when the menu was prepared; nothing starts if that context is null.
                Intent intent = new Intent(getActivity(), CustomizedSettingsActivity.class);
                if (context != null) {
                    context.startActivity(intent);
                }
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the application rules in the background and shows them in the list
     */
    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {
        /**
         * The context is captured at construction and used both for Rule.getRules and for building
         * the adapter. Before the load, the task disables the list, the menu and the search icon
         * and shows the loading dots. It loads the rules on a pool thread, then binds the result
         * and re-enables everything. Several instances may run at once on the thread pool, and the
         * last one to finish sets mApplications. If the fragment is no longer added at the start
         * or the end, the task cancels itself and touches no views.
         */
        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }

        /**
         * cancel(true) also asks for the running background work to be interrupted; when it is
         * called from onPostExecute, that work has already finished.
         */
        private boolean isTaskCancelled() {
            if (!isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (isTaskCancelled()) {
                return;
            }
            // Clicks and the settings menu stay disabled until onPostExecute, so no toggle acts on
            // a list that is being replaced.
            if (recyclerView != null) {
                recyclerView.setClickable(false);
                recyclerView.setEnabled(false);
            }
            disableMenuTouch = true;
            if (searchIcon != null) {
                searchIcon.setEnabled(false);
            }
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... param) {
            // Passes false for both flags, unlike updateInternetSettings, which passes
            // mBlockAllInternet as the last argument.
            boolean black = false;
            return Rule.getRules(black, mContext, false);
        }

        @Override
        public void onPostExecute(List<Rule> result) {
            super.onPostExecute(result);
            if (isTaskCancelled()) {
                return;
            }
            // The first load creates the adapter, with this fragment as its internet-click
            // listener, and installs the layout manager; later loads only swap the data.
            mApplications = result;
            if (mManageSecurityAdapter == null) {
                mManageSecurityAdapter = new ManageSecurityAdapter(mContext, result, ManageSecurityFragment.this);
                RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(mContext);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(mManageSecurityAdapter);
            } else {
                mManageSecurityAdapter.updateCursor(result);
                // A non-empty query is reapplied so the filtered view survives the reload; an
                // empty one leaves the list unfiltered.
                if (mSearchText != null && mSearchText.length() != 0) {
                    mManageSecurityAdapter.getFilter().filter(mSearchText);
                }
            }
            mLoadingDots.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Tells subscribers, with the message updateDialogActivity, that the list has been
            // refreshed.
            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));
            if (recyclerView != null) {
                recyclerView.setClickable(true);
                recyclerView.setEnabled(true);
            }
            disableMenuTouch = false;
            if (searchIcon != null) {
                searchIcon.setEnabled(true);
            }
        }
    }

    /**
     * Each resume starts a fresh load and registers the package receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            new GetApplicationsList(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            IntentFilter intentFilter = new IntentFilter();
            // Package add/remove actions
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package added and removed intents carry a package: data URI, and an IntentFilter
            // with no data scheme matches only intents without data, so the scheme is required for
            // these actions to match.
            intentFilter.addDataScheme("package");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(packageChangedReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receiver registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(packageChangedReceiver);
            // When Util.isInteractive reports false, a ReleaseResourcesEvent is posted so
            // subscribers can free UI resources.
            if (!Util.isInteractive(getContext())) {
                EventBus.getDefault().post(new ReleaseResourcesEvent("gotohometabtoreleaseuires"));
            }
        }
    }

    /**
     * Levels from TRIM_MEMORY_UI_HIDDEN (20) upward, such as BACKGROUND (40) or COMPLETE (80),
     * post the release message, while the running levels 5, 10 and 15 are ignored. This posts a
     * FragmentToActivityEvent, whereas onPause posts a ReleaseResourcesEvent with the same text.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    /**
     * EventBus subscriptions are active only between onStart and onStop; registering twice without
     * unregistering throws, so this pairing must be kept.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart, so the three subscriber methods stop receiving
        // events once the fragment is stopped.
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN_ORDERED delivers on the main thread through its queue, even when the event is posted
     * from the main thread. Messages are compared ignoring case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent fragmentToActivityEvent) {
        // Rules were changed elsewhere, so the list is reloaded and the global icon recolored.
        if ("rulesUpdatedForManageSecurityTab".equalsIgnoreCase(fragmentToActivityEvent.message)) {
            final Context mContext = getContext();
            if (mContext == null) {
                return;
            }
            new Handler().post(() -> {
                // update Applications list adapter
                new GetApplicationsList(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                setDefaultProtectionLevels(mContext);
            });
        } else if ("BlockerEnabledFromAlertActivity".equalsIgnoreCase(fragmentToActivityEvent.message)) {
            // The blocker was re-enabled elsewhere; if the blocker flag is now set, the global
            // level is restored and pushed to the database again.
            final Context mContext = getContext();
            if (mContext == null) {
                return;
            }
            final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            boolean mBlockerEnabled = prefs.getBoolean("blockerEnabled", false);
            if (mBlockerEnabled) {
                String protectionLevelGlobal = prefs.getString("PROTECTION_LEVEL", "STANDARD");
                String lastGlobalProtectionLevel = prefs.getString("LAST_GLOBAL_PROTECTION_LEVEL", "");
                // With no recorded last level and a current level of NO, the level becomes
                // STANDARD; with a recorded level, that level wins, e.g. last "ADVANCED" and
                // current "NO" gives ADVANCED. With no recorded level and a current level other
                // than NO, the level is left as it is.
                if (TextUtils.isEmpty(lastGlobalProtectionLevel) && TextUtils.equals(protectionLevelGlobal, "NO")) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                } else if (!TextUtils.isEmpty(lastGlobalProtectionLevel)) {
                    prefs.edit().putString("PROTECTION_LEVEL", lastGlobalProtectionLevel).apply();
                }
                String protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
                if (protectionLevel == null) {
                    protectionLevel = "STANDARD";
                }
                // Re-applying the stored level through changeProtectionLevel rewrites it and
                // updates the database; an unknown string skips the database update.
                switch (protectionLevel) {
                    case "NO":
                        changeProtectionLevel(0);
                        break;
                    case "STANDARD":
                        changeProtectionLevel(1);
                        break;
                    case "ADVANCED":
                        changeProtectionLevel(2);
                        break;
                }
                // Recolors right away from the stored values, since the database update started
                // above runs on its own thread.
                setDefaultProtectionLevels(mContext);
            }
        }
    }

    /**
     * Paired with the register in onViewCreated.
     */
    @Override
    public void onDestroy() {
        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Clears the filter when the menu goes away so the list shows all items; mSearchText is not
     * reset here.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mManageSecurityAdapter != null) {
            mManageSecurityAdapter.getFilter().filter("");
        }
    }

    /**
     * Linear layout manager whose layout pass catches IndexOutOfBoundsException, prints it and
     * returns instead of rethrowing.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reacts to writes on the secured preferences, including those made by this class. The
     * preferences object passed in is not used; values are read from the application's instance.
     * Nothing runs without a context or when the fragment is not added.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        switch (key) {
            // A new global level changes both the list data and the icon color, so both are
            // refreshed; the work is posted to start after the current callback.
            case "PROTECTION_LEVEL":
                new Handler().post(() -> {
                    new GetApplicationsList(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    setDefaultProtectionLevels(context);
                });
                break;
            // The field is updated before updateInternetSettings so its worker sees the new value.
            // The icon and protection colors are updated afterwards, with blocking overriding the
            // level color.
            case "GLOBAL_BLOCK_INTERNET":
                mBlockAllInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                updateInternetSettings(context);
                applyGlobalBlockInternetImageColor(context);
                setDefaultProtectionLevels(context);
                break;
            // Only the mirrors are refreshed; the GLOBAL_BLOCK_INTERNET case uses them later.
            case "blockInternetOnToOffState":
                mIsGlobalBlockAllInternetOnToOff = prefs.contains("blockInternetOnToOffState");
                mBlockAllInternetOnToOff = prefs.getBoolean("blockInternetOnToOffState", false);
                break;
            // Handled like a level change: the list is reloaded and the icon recolored.
            case "clearCacheIsCompleted":
                new Handler().post(() -> {
                    new GetApplicationsList(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    setDefaultProtectionLevels(context);
                });
                break;
        }
    }

    /***
     * Event Bus Listeners
     */

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent adapterToFragmentEvent) {
        // PageInfo from the adapter starts the coach-mark tour when the fragment is attached.
        if ("PageInfo".equalsIgnoreCase(adapterToFragmentEvent.message)) {
            if (isAdded() && getActivity() != null) {
                showCoachMarkScreen(getActivity());
            }
        }
    }

    /**
     * Callback for update map ip filters
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToServiceEvent fragmentToServiceEvent) {
        // IP filter changes only reload the list; the context is read when the posted block runs.
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(fragmentToServiceEvent.message)) {
            new Handler().post(() -> {
                final Context mContext = getContext();
                if (mContext != null) {
                    new GetApplicationsList(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Toggles internet blocking for one app. The new state is the inverse of the stored
     * APP_BLOCK_INTERNET_<uid>, or of rule.block_internet when no key is stored. For example, no
     * key and false gives true, which stores the key and USER_UPDATED_RULE_<uid>; the next click
     * reads true and gives false, which removes the key.
     */
    @Override
    public void onAppInternetImageClicked(Rule rule) {
        if (!isAdded()) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // Reading the stored key rather than only the rule keeps the toggle in step with the keys
        // that updateInternetSettings writes for global blocking.
        rule.block_internet = !prefs.getBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, rule.block_internet);
        if (rule.block_internet) {
            rule.wifi_blocked = true;
            rule.other_blocked = true;
            prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, rule.block_internet).apply();
            rule.ruleUpdatedByUser = true;
            prefs.edit().putBoolean("USER_UPDATED_RULE_" + rule.info.applicationInfo.uid, true).apply();
        } else {
            rule.wifi_blocked = false;
            rule.other_blocked = false;
            prefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
        }

        // if app is unblocked
        if (!rule.block_internet && mBlockAllInternet) {
            // Unblocking one app while global blocking is on turns global blocking off with the
            // marker set to false, so updateInternetSettings keeps the other apps' block keys and
            // only this app regains access.
            prefs.edit().putBoolean("blockInternetOnToOffState", false).apply();
            //disable global block internet
            prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        }
        // Persists and propagates the rule, then reloads the list so the row reflects the new
        // state.
        updateRule(rule, true, mApplications, context);
        new Handler().post(() -> new GetApplicationsList(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * Applies a rule and updates the UI if notify == true
     */
    private void updateRule(final Rule rule, boolean notify, List<Rule> active, final Context context) {

        // Get shared preferences
        SharedPreferences prefWifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        // updateRule stores each rule flag in its own preference file keyed by package name. For
        // wifi, other, screen_wifi, screen_other and roaming, the key is removed when the value
        // equals the rule's default and stored only when it differs, so an absent key means the
        // default. For apply and notify, only false is stored.
        SharedPreferences prefOther = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefApply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefScreenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefScreenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefRoaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        // Seven files are written for every call, including the recursive calls for related
        // packages.
        SharedPreferences prefNotify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Wi-Fi
        if (rule.wifi_blocked == rule.wifi_default)
            prefWifi.edit().remove(rule.info.packageName).apply();
        else
            prefWifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        // Mobile
        if (rule.other_blocked == rule.other_default)
            prefOther.edit().remove(rule.info.packageName).apply();
        else
            prefOther.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // Apply
        if (rule.apply)
            prefApply.edit().remove(rule.info.packageName).apply();
        else
            prefApply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        // Screen Wi-Fi
        if (rule.screen_wifi == rule.screen_wifi_default)
            prefScreenWifi.edit().remove(rule.info.packageName).apply();
        else
            prefScreenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        // Screen Other
        if (rule.screen_other == rule.screen_other_default)
            prefScreenOther.edit().remove(rule.info.packageName).apply();
        else
            prefScreenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        // Roaming
        if (rule.roaming == rule.roaming_default)
            prefRoaming.edit().remove(rule.info.packageName).apply();
        else
            prefRoaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        // Notify
        if (rule.notify)
            prefNotify.edit().remove(rule.info.packageName).apply();
        else
            prefNotify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // Called after all the files are written, so it sees the rule's final values.
        rule.updateChanged(context);

        // Update related
        List<Rule> listRelated = new ArrayList<>();
        // Every active rule whose package is listed in rule.related receives all seven flags of
        // this rule; for example, blocking A with related package B also blocks B.
        for (String pkg : rule.related)
            for (Rule rel : active)
                if (rel.info.packageName.equals(pkg)) {
                    rel.wifi_blocked = rule.wifi_blocked;
                    rel.other_blocked = rule.other_blocked;
                    rel.apply = rule.apply;
                    rel.screen_wifi = rule.screen_wifi;
                    rel.screen_other = rule.screen_other;
                    rel.roaming = rule.roaming;
                    rel.notify = rule.notify;
                    listRelated.add(rel);
                }

        // Only the top-level call copies the list, so removals never touch the caller's list, such
        // as mApplications; recursive calls share and shrink this copy.
        if (notify)
            active = new ArrayList<>(active);
        // Removing the rule and its related rules before recursing stops a related rule that lists
        // this one from updating it again, so the recursion ends.
        active.remove(rule);
        for (Rule rel : listRelated)
            active.remove(rel);

        // Recursive calls pass notify as false, so the adapter refresh, the notification cancel
        // and the reload happen once, for the top-level rule.
        for (Rule rel : listRelated)
            updateRule(rel, false, active, context);

        if (notify) {
            if (mManageSecurityAdapter != null) {
                mManageSecurityAdapter.notifyDataSetChanged();
            }
            // Clear notification for uid
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Cancels the notification whose id equals the app's uid.
            notificationManagerCompat.cancel(rule.info.applicationInfo.uid);

            // Apply rules
            BlockerService.reload("rule changed", context, ManageSecurityFragment.class.getSimpleName() + " 760");
        }
    }
}
