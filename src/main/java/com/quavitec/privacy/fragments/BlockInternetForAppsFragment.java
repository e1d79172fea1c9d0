/*
 * Builds an onboarding step that finds installed apps the tracker library marks for internet
 * blocking, lists them with a per-app toggle that starts as blocked, and then persists the choices
 * before moving to ApplyingProtectionFragment. A background task loads the system rules and the
 * filtered rules. It matches their package names against the library's exact package list and its
 * custom substring list. It fills mBlockInternetAppsList and the shared choice map
 * mAppsListToBlockInternet, which the adapter's toggles then flip. Pressing the block button
 * starts a Timer that applies one rule per tick through applyInternetSettingsForRule and
 * updateRule, advancing mCurrentPosition until every listed app is done.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding page that shows the matched apps, lets the user flip each one between blocked and
 * allowed, and either applies the choices or skips ahead.
 */
public class BlockInternetForAppsFragment extends OnBoardingFragment {
    public String TAG = BlockInternetForAppAdapter.class.getName();
    /**
     * Choice per listed app: true means block. The background load fills it with a true entry for
     * every rule it adds to mBlockInternetAppsList, so the adapter's unboxing get(app) finds a
     * value for each row. Lookups rely on Rule's equals and hashCode.
     */
    public Map<Rule, Boolean> mAppsListToBlockInternet;
    /**
     * Filtered rule list assigned by the background load. updateRule removes each applied rule and
     * its related rules from it, so later rules no longer see them.
     */
    public List<Rule> mAppsList;
    /**
     * Apps shown in the list and applied in order by the Timer. It is assigned only by the
     * background load, and the block button reads its size.
     */
    public List<Rule> mBlockInternetAppsList;
    /**
     * Index of the next rule in mBlockInternetAppsList to apply. It starts at 0 and is only
     * incremented, once per applyInternetSettingsForRule call.
     */
    public int mCurrentPosition = 0;

    //UI
    public TextView mBlockInternetAppPageTitle, mBlockInternetAppPageDesc, mNoAppsToBlockText;
    public RecyclerView mAppsListRV;
    public Button mSkipButton, mBlockAndProceedButton;
    public LoadingDots mLoadingDots;

    /**
     * Method to apply the selected internet setting to a rule and move to the next one
     *
     * @param mContext  the context for the operation
     * @param BlockRule the rule to update with the selected internet setting
     */
    void applyInternetSettingsForRule(Context mContext, Rule BlockRule) {

        // The per-uid block flag goes into the secured preferences, while the detailed network
        // flags are written to plain preferences by updateRule.
        SecuredSharedPreferences spRecommendedRules = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // Blocking sets both wifi and other networks to blocked and clears the screen-on
        // exceptions. Allowing does the reverse, so a toggled-off app is fully opened even when
        // the screen is on.
        if (mAppsListToBlockInternet.get(BlockRule)) {
            BlockRule.wifi_blocked = true;
            BlockRule.other_blocked = true;
            BlockRule.screen_other = false;
            BlockRule.screen_wifi = false;

            // Keyed by uid, so apps sharing a uid share this flag. Removing the key rather than
            // storing false keeps only blocked apps present.
            spRecommendedRules
                    .edit()
                    .putBoolean("APP_BLOCK_INTERNET_" + BlockRule.info.applicationInfo.uid, true)
                    .apply();
        } else {
            BlockRule.wifi_blocked = false;
            BlockRule.other_blocked = false;
            BlockRule.screen_other = true;
            BlockRule.screen_wifi = true;

            spRecommendedRules
                    .edit()
                    .remove("APP_BLOCK_INTERNET_" + BlockRule.info.applicationInfo.uid)
                    .apply();
        }

        // Passes system=false, so updateRule edits mAppsList in place and drops this rule and its
        // related rules from it.
        updateRule(mContext, BlockRule, false, mAppsList);

        // The Timer reads this index on its next tick, so the increment must come after the rule
        // is fully written.
        mCurrentPosition++;
    }

    @SuppressLint("StaticFieldLeak")
    private void getApplicationList(Context mContext) {
        // Runs the package matching off the UI thread on the thread-pool executor. It then builds
        // the list or the empty-state view on the UI thread.
        new AsyncTask<Void, Void, List<Rule>>() {
            @Override
            protected void onPreExecute() {
                // Created on the UI thread before the background step fills it, so a fresh map
                // replaces choices from any earlier load.
                mAppsListToBlockInternet = new HashMap<>();
                super.onPreExecute();
            }

            @Override
            protected List<Rule> doInBackground(Void... voids) {
                // If the fragment is detached, nothing is computed and whatever
                // mBlockInternetAppsList already holds is returned, possibly null, which
                // onPostExecute checks.
                if (isAdded()) {
                    List<Rule> mAllAppsList, mFilteredAppsList;
                    mAllAppsList = Rule.getSystemRules(mContext);
                    mFilteredAppsList = Rule.getRules(false, mContext, false);

                    mBlockInternetAppsList = new ArrayList<>();

                    // Package names already added. An app whose package matches several custom
                    // entries, or appears in both source lists, is listed and mapped only once.
                    List<String> mDuplicatePackageChecker = new ArrayList<>();
                    TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) mContext.getApplicationContext()).getTrackerLibrary();
                    String[] blockInternetPackages = trackerLibrary.blockInternetPackages;
                    String[] customBlockInternetPackeges = trackerLibrary.customBlockInternetPackeges;
                    List<String> mBlockInternetPackagesList = Arrays.asList(blockInternetPackages);
                    List<String> mCustomBlockInternetPackages = Arrays.asList(customBlockInternetPackeges);
                    // The custom substring list is consulted only inside this block, so an empty
                    // exact-package list yields no apps even when custom entries exist.
                    if (blockInternetPackages.length > 0) {
                        //Read all the apps from the system apps list
                        for (Rule app : mAllAppsList) {
                            //Check if the pkg of the app is in the tracker library's package list
                            if (mBlockInternetPackagesList.contains(app.info.packageName)) {
                                mBlockInternetAppsList.add(app);
                                mDuplicatePackageChecker.add(app.info.packageName);

                                // Every matched app starts as blocked, so the user opts apps out
                                // rather than in.
                                mAppsListToBlockInternet.put(app, true);
                            } else {
                                //If pkg of the app is not found in the tracker library's package list,
                                //Check if the pkg of the apps contains a particular part from the custom package list
                                for (String pkgName : mCustomBlockInternetPackages) {
                                    // Only the app's package name is lowercased. For example,
                                    // custom entry "ads" matches "com.example.AdsSdk" because
                                    // "com.example.adssdk" contains it.
                                    if (app
                                            .info
                                            .packageName
                                            .toLowerCase()
                                            .contains(pkgName) && !mDuplicatePackageChecker.contains(app.info.packageName)) {
                                        mBlockInternetAppsList.add(app);
                                        mDuplicatePackageChecker.add(app.info.packageName);
                                        mAppsListToBlockInternet.put(app, true);
                                    }
                                }
                            }
                        }

                        // Second pass over the filtered user rules. System apps matched above are
                        // skipped here through the duplicate checker, so the system entries come
                        // first in display and apply order.
                        for (Rule app : mFilteredAppsList) {
                            // An exact match already seen falls through to the custom loop, whose
                            // duplicate check also rejects it, so nothing is added twice.
                            if (mBlockInternetPackagesList.contains(app.info.packageName) && !mDuplicatePackageChecker.contains(app.info.packageName)) {
                                mBlockInternetAppsList.add(app);
                                mDuplicatePackageChecker.add(app.info.packageName);
                                mAppsListToBlockInternet.put(app, true);
                            } else {
                                //If pkg of the app is not found in the tracker library's package list,
                                //Check if the pkg of the apps contains a particular part from the custom package list
                                for (String pkgName : mCustomBlockInternetPackages) {
                                    if (app
                                            .info
                                            .packageName
                                            .toLowerCase()
                                            .contains(pkgName) && !mDuplicatePackageChecker.contains(app.info.packageName)) {
                                        mBlockInternetAppsList.add(app);
                                        mDuplicatePackageChecker.add(app.info.packageName);
                                        mAppsListToBlockInternet.put(app, true);
                                    }
                                }
                            }
                        }
                    }

                    // Kept for updateRule, which searches it for related packages and shrinks it
                    // as rules are applied.
                    mAppsList = mFilteredAppsList;
                }
                return mBlockInternetAppsList;
            }

            @Override
            protected void onPostExecute(List<Rule> mApplicationsList) {
                if (isAdded()) {
                    // An empty result switches to the no-apps view. The block button then acts as
                    // a plain proceed button, because its click handler sees size 0 and navigates
                    // at once.
                    if (mApplicationsList != null && mApplicationsList.size() > 0) {
                        BlockInternetForAppAdapter mAdapter = new BlockInternetForAppAdapter(mContext, mApplicationsList);
                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);

                        mAppsListRV.setHasFixedSize(true);
                        mAppsListRV.setLayoutManager(mLayoutManager);
                        mAppsListRV.setAdapter(mAdapter);

                        mAppsListRV.setVisibility(View.VISIBLE);
                        mLoadingDots.setVisibility(View.GONE);

                        Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                        fadeIn.setDuration(250);
                        mSkipButton.startAnimation(fadeIn);
                        mSkipButton.setVisibility(View.VISIBLE);
                        mBlockAndProceedButton.setAnimation(fadeIn);
                        mBlockAndProceedButton.setVisibility(View.VISIBLE);
                    } else {
                        // The skip button is not shown in this branch, leaving only the proceed
                        // button.
                        mBlockAndProceedButton.setText(getResources().getString(R.string.proceed_btn));
                        mNoAppsToBlockText.setVisibility(View.VISIBLE);
                        mAppsListRV.setVisibility(View.GONE);
                        mLoadingDots.setVisibility(View.GONE);
                        Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                        fadeIn.setDuration(250);
                        mBlockAndProceedButton.setAnimation(fadeIn);
                        mBlockAndProceedButton.setVisibility(View.VISIBLE);
                    }
                }
                super.onPostExecute(mApplicationsList);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Replaces this page with the applying-protection page and adds the transaction to the back
     * stack. The state-loss commit avoids an exception when this runs after the activity has saved
     * its state.
     */
    void goToNextFragment() {
        // The inherited activity may be null or finishing once the page is torn down. Navigation
        // is silently dropped then.
        if (activity != null && !activity.isFinishing()) {
            ApplyingProtectionFragment applyingProtectionFragment = new ApplyingProtectionFragment();
            activity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, applyingProtectionFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Store the system and user-modified flags of a rule.
     *
     * @param context        the context for the operation
     * @param packageName    the pkg to check for
     * @param system         the system flag of the rule
     * @param userModifiedIt whether the rule has been modified by the user
     */
    private void saveUserDefinedRule(Context context, String packageName, boolean system, boolean userModifiedIt) {
        // Reads a JSON file in app storage whose root object must hold a "markedAsNonSystem"
        // array. If the root or array is missing, a JSONException is caught before any write and
        // the file stays as it was.
        File rulesFile = new File(context.getFilesDir(), "user_defined_rules.json");

        JSONResourceReader jsonResourceReader = new JSONResourceReader(rulesFile);
        String jsonString = jsonResourceReader.getJson();

        try {
            boolean foundTheApp = false;
            // Entries look like {"packageName": p, "system": false, "userModified": true}. The
            // first entry with a matching packageName is updated in place, and otherwise a new
            // entry is appended.
            JSONObject rootObj = new JSONObject(jsonString);
            JSONArray mArrRules = rootObj.getJSONArray("markedAsNonSystem");

            for (int index = 0; index < mArrRules.length(); index++) {
                JSONObject rule = mArrRules.getJSONObject(index);

                String appPkg = rule.getString("packageName");
                if (appPkg.equals(packageName)) {
                    rule.put("system", system);
                    rule.put("userModified", userModifiedIt);

                    foundTheApp = true;
                    break;
                }
            }
            if (!foundTheApp) {
                JSONObject ruleObj = new JSONObject();
                ruleObj.put("packageName", packageName);
                ruleObj.put("system", system);
                ruleObj.put("userModified", userModifiedIt);
                mArrRules.put(ruleObj);
            }

            // The whole root object is rewritten, replacing the previous file contents.
            FileOutputStream outputStream = new FileOutputStream(rulesFile);
            OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);

            outputWriter.write(rootObj.toString());

            outputWriter.close();
            outputStream.flush();
            outputStream.close();
        } catch (JSONException | IOException e) {
            // JSON and I/O failures are only logged, so the caller continues as though the flags
            // were stored.
            e.printStackTrace();
        }
    }

    /**
     * Method to store the modified rule preferences to the storage.
     *
     * @param context      the context for the operation
     * @param modifiedRule the rule to store in the storage
     * @param system       whether to work on a copy of the rules list instead of the list itself
     * @param mRules       the rules to search for related packages
     */
    private void updateRule(Context context, Rule modifiedRule, boolean system, List<Rule> mRules) {
        // Each preference file is keyed by package name. A key is removed when the rule's value
        // equals its default and stored only when it differs, so absent keys mean default.
        SharedPreferences prefWifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences prefOther = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences prefApply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences prefScreenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences prefScreenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences prefRoaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences prefNotify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // A system rule being changed is recorded in the JSON file and flipped to non-system and
        // user-modified in memory, before its flags are written.
        if (modifiedRule.system) {
            saveUserDefinedRule(context, modifiedRule.info.packageName, false, true);
            modifiedRule.system = false;
            modifiedRule.userModified = true;
        }

        // Example: a rule with wifi_default false that is blocked gets wifi=true stored, and when
        // it is unblocked the key is removed again.
        if (modifiedRule.wifi_blocked == modifiedRule.wifi_default)
            prefWifi.edit().remove(modifiedRule.info.packageName).apply();
        else
            prefWifi.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.wifi_blocked).apply();

        if (modifiedRule.other_blocked == modifiedRule.other_default)
            prefOther.edit().remove(modifiedRule.info.packageName).apply();
        else
            prefOther.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.other_blocked).apply();
        // For apply and notify the default is taken as true: true removes the key, and false is
        // stored explicitly.
        if (modifiedRule.apply) {
            prefApply.edit().remove(modifiedRule.info.packageName).apply();
        } else
            prefApply.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.apply).apply();

        if (modifiedRule.screen_wifi == modifiedRule.screen_wifi_default)
            prefScreenWifi.edit().remove(modifiedRule.info.packageName).apply();
        else
            prefScreenWifi.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.screen_wifi).apply();

        if (modifiedRule.screen_other == modifiedRule.screen_other_default)
            prefScreenOther.edit().remove(modifiedRule.info.packageName).apply();
        else
            prefScreenOther.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.screen_other).apply();

        if (modifiedRule.roaming == modifiedRule.roaming_default)
            prefRoaming.edit().remove(modifiedRule.info.packageName).apply();
        else
            prefRoaming.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.roaming).apply();

        if (modifiedRule.notify) {
            prefNotify.edit().remove(modifiedRule.info.packageName).apply();
        } else
            prefNotify.edit().putBoolean(modifiedRule.info.packageName, modifiedRule.notify).apply();

        // Refreshes the rule's own derived state from the values just written, before they are
        // copied to related packages.
        modifiedRule.updateChanged(context);

        // Copies this rule's flags onto every rule in mRules whose package is listed in related.
        // Those rules are then written by the recursive calls below.
        List<Rule> changedRules = new ArrayList<Rule>();
        for (String pkg : modifiedRule.related) {
            for (Rule aRule : mRules)
                if (aRule.info.packageName.equals(pkg)) {
                    aRule.wifi_blocked = modifiedRule.wifi_blocked;
                    aRule.other_blocked = modifiedRule.other_blocked;
                    aRule.apply = modifiedRule.apply;
                    aRule.screen_wifi = modifiedRule.screen_wifi;
                    aRule.screen_other = modifiedRule.screen_other;
                    aRule.roaming = modifiedRule.roaming;
                    aRule.notify = modifiedRule.notify;
                    changedRules.add(aRule);
                }
        }
        // With system=true the removals below work on a copy, so the caller's list stays intact.
        // Recursive calls pass false, so they all shrink the same list.
        if (system)
            mRules = new ArrayList<Rule>(mRules);

        // Removing the rule and its related rules before recursing stops cycles. If A relates to B
        // and B to A, updating A writes B with A and B both gone, so B's search finds nothing
        // more.
        mRules.remove(modifiedRule);
        for (Rule aRule : changedRules)
            mRules.remove(aRule);

        for (Rule aRule : changedRules)
            updateRule(context, aRule, false, mRules);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout and binds the views. Fonts, visibility and listeners are set in
        // onViewCreated once the view exists.
        View root = inflater.inflate(R.layout.fragment_block_internet_for_app, parent, false);

        mBlockInternetAppPageTitle = root.findViewById(R.id.text_internetSettingsTitle);
        mBlockInternetAppPageDesc = root.findViewById(R.id.text_internetSettingsDesc);
        mAppsListRV = root.findViewById(R.id.recyclerView_appsList);
        mSkipButton = root.findViewById(R.id.button_skip);
        mBlockAndProceedButton = root.findViewById(R.id.button_blockInternet);
        mLoadingDots = root.findViewById(R.id.loadingDots);
        mNoAppsToBlockText = root.findViewById(R.id.text_noAppsToBlock);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context mContext = requireContext();
        // Both fonts are loaded from app resources through ResourcesCompat, which also works on
        // older API levels.
        Typeface mLightFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        Typeface mMediumFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_medium);

        mBlockInternetAppPageTitle.setTypeface(mMediumFont);
        mBlockInternetAppPageDesc.setTypeface(mLightFont);
        mSkipButton.setTypeface(mLightFont);
        mBlockAndProceedButton.setTypeface(mLightFont);

        mAppsListRV.setVisibility(View.GONE);
        mLoadingDots.setVisibility(View.VISIBLE);

        // SRC_IN keeps the background's shape and alpha but paints it entirely in the theme color.
        mBlockAndProceedButton
                .getBackground()
                .setColorFilter(new PorterDuffColorFilter(
                        mContext
                                .getResources()
                                .getColor(R.color.rmThemeColor, null),
                        PorterDuff.Mode.SRC_IN));

        // The list stays hidden behind the loading dots until the background load finishes.
        getApplicationList(mContext);

        // Applies the current choices. It locks both buttons and the list first, because a second
        // press or a toggle during application would start another Timer or change the map
        // mid-run.
        mBlockAndProceedButton.setOnClickListener(v -> {
            mSkipButton.setClickable(false);
            mBlockAndProceedButton.setClickable(false);
            // Swallow all touches on the list while the settings are being applied
            mAppsListRV.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Returning true intercepts every gesture, so the row toggle icons no longer
                    // receive clicks.
                    return true;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            });
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
            // Size is captured once at click time. The Timer compares mCurrentPosition against
            // this value, not the live list.
            int mAppListSize = mBlockInternetAppsList.size();
            if (mAppListSize > 0) {
                Timer timer = new Timer();
                // Fires first after 100 ms and then every 1000 ms on the Timer's own thread. With
                // 3 apps, ticks at 100, 1100 and 2100 ms apply rules, and the tick at 3100 ms sees
                // index 3, cancels and navigates.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // While the fragment is attached but not marked visible, ticks pass
                        // without applying or advancing, so the run pauses instead of skipping
                        // apps.
                        if (isAdded() && getUserVisibleHint()) {
                            if (mCurrentPosition >= mAppListSize) {
                                timer.cancel();
                                goToNextFragment();
                            } else {
                                // Applies one app per tick in list order. The map value at that
                                // moment decides block or allow.
                                applyInternetSettingsForRule(mContext, mBlockInternetAppsList.get(mCurrentPosition));
                            }
                        } else if (!isAdded()) {
                            // Once detached, the Timer stops for good, and rules not yet applied
                            // stay unwritten.
                            timer.cancel();
                        }
                    }
                }, 100, 1000);

            } else {
                // No apps were matched, so nothing needs persisting.
                goToNextFragment();
            }

        });

        // Skipping navigates without applying anything, so the map's choices are never written.
        mSkipButton.setOnClickListener(v -> goToNextFragment());
    }

    /**
     * Caches the row's name, app icon and internet-state icon so binding does not repeat view
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView mAppNameText;
        public final ImageView mAppIcon, mAppInternetIcon;

        public ViewHolder(View mAdapterView) {
            super(mAdapterView);
            view = mAdapterView;
            mAppNameText = view.findViewById(R.id.text_appName);
            mAppIcon = view.findViewById(R.id.image_appIcon);
            mAppInternetIcon = view.findViewById(R.id.image_appInternet);
        }
    }


    /***************************
     * Adapter for displaying the app list
     ***************************/

    public class BlockInternetForAppAdapter extends RecyclerView.Adapter<BlockInternetForAppsFragment.ViewHolder> {
        public final Context mContext;
        public final List<Rule> mApplicationsList;

        /**
         * Holds the given list reference itself. Rows index into the same list that the Timer
         * later walks.
         */
        public BlockInternetForAppAdapter(Context callingContext, List<Rule> applicationList) {
            mContext = callingContext;
            mApplicationsList = applicationList;
        }

        @Override
        public int getItemCount() {
            // A null list shows as zero rows instead of failing.
            return mApplicationsList != null ? mApplicationsList.size() : 0;
        }

        @Override
        public void onBindViewHolder(BlockInternetForAppsFragment.ViewHolder holder, int position) {
            Rule app = mApplicationsList.get(position);

            // Uses the fragment's context via requireContext, so binding while the fragment is
            // detached throws.
            Typeface mLightFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

            holder.mAppNameText.setTypeface(mLightFont);
            holder.mAppNameText.setText(app.name);

            // The package manager is asked for the icon only when the app declares a nonzero icon
            // resource. A missing package or icon falls back to passing a null drawable.
            if (app.info.applicationInfo != null && app.info.applicationInfo.icon != 0) {
                try {
                    Drawable appIcon = mContext
                            .getPackageManager()
                            .getApplicationIcon(app.info.packageName);

                    RMHelper.setImageDrawableUsingGlide(mContext, appIcon, holder.mAppIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, holder.mAppIcon);
                }
            } else
                RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, holder.mAppIcon);

            // Reads the current choice so a recycled row shows this app's state and not the
            // previous occupant's.
            boolean blocked = mAppsListToBlockInternet.get(app);
            holder.mAppInternetIcon.setImageResource(blocked ? R.drawable.ic_internet_off : R.drawable.ic_internet);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(blocked ? R.color.internet_not_allowed : R.color.internet_allowed, null));
            } else
                holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(blocked ? R.color.internet_not_allowed : R.color.internet_allowed));

            // Flips only the in-memory choice and the icon. Nothing is persisted until the block
            // button's Timer applies it. On API 23 and above the color is read with the overload
            // that takes a theme.
            holder.mAppInternetIcon.setOnClickListener(v -> {
                if (mAppsListToBlockInternet.get(app)) {
                    mAppsListToBlockInternet.put(app, false);
                    holder.mAppInternetIcon.setImageResource(R.drawable.ic_internet);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed, null));
                    } else
                        holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed));
                } else {
                    mAppsListToBlockInternet.put(app, true);
                    holder.mAppInternetIcon.setImageResource(R.drawable.ic_internet_off);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed, null));
                    } else
                        holder.mAppInternetIcon.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed));
                }
            });
        }

        /**
         * Method to generate a new view to display a list item
         *
         * @return A new view to display a list item
         */
        @Override
        public BlockInternetForAppsFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Rows are inflated with attachToRoot false because the RecyclerView attaches them
            // itself.
            View mAdapterView = LayoutInflater.from(mContext).inflate(R.layout.item_block_internet_for_app_row, parent, false);
            return new BlockInternetForAppsFragment.ViewHolder(mAdapterView);
        }

    }
}
