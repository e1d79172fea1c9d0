/*
 * Lists every custom URL rule stored in the database, grouped by app package, in an expandable
 * list with swipe-to-refresh, an empty screen and a reset menu action. onViewCreated starts the
 * first load through getCustomURLSettingsList, which reads the rules on a background thread and,
 * back on the UI thread, publishes the grouped map to categorisedAppsWithCustomURL, builds a new
 * adapter and re-expands a group. A swipe, or an "urlSettingsUpdated" event received between
 * onResume and onStop, repeats that load. The reset action deletes each rule held in the published
 * map, removes the matching preference keys and then shows the empty screen.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedURLSettingsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomizedURLSettingsFragment extends Fragment implements FragmentLifeCycle {
    /**
     * Keyed by package name; TreeMap keeps keys in natural String order, so group positions follow
     * that order. Null until the first load finishes, replaced whole on each load, and read by the
     * reset action.
     */
    public TreeMap<String,List<AppConnectionsModel>> categorisedAppsWithCustomURL ;
    public ExpandableListView mAppsExpandableList;
    public CustomizedURLSettingsAdapter customizedURLSettingsAdapter ;
    public LoadingDots mLoadingDots;
    public SwipeRefreshLayout mCustomAppSwipeRefresh;
    public TextView mEmptyScreenTitleView,mEmptyScreenDescView;
    public RelativeLayout mEmptyScreenRelativeLayout;
    /**
     * Group position of the most recently expanded group: written by the expand listener and
     * re-expanded after a non-first reload if it is still within range.
     */
    public int         lastPosition = 0;

    public CustomizedURLSettingsFragment(){
        //Required empty public constructor
    }

    /**
     * Loads the rules asynchronously; isFirstTime true expands group 0 after loading, false
     * restores lastPosition instead. Several loads can overlap because they run on the thread
     * pool, and the one whose onPostExecute runs last sets the field and adapter.
     */
    @SuppressLint("StaticFieldLeak")
    private void getCustomURLSettingsList(Context mContext, boolean isFirstTime) {

        SecuredSharedPreferences mSecuredSharedPreference = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        final boolean isBlockInternet                     = mSecuredSharedPreference.getBoolean("GLOBAL_BLOCK_INTERNET",false);
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> getApplicationRulesAsync = new AsyncTask<Void, Void, Void>() {

            // Guards the posted runnable below: if the load finishes before that runnable runs,
            // this is already false and the spinner is not switched on after the fact.
            private boolean refreshing = true;
            private TreeMap<String,List<AppConnectionsModel>> loadedApps;
            @Override
            protected void onPreExecute() {
                mCustomAppSwipeRefresh.post(() -> {
                    if (refreshing) mCustomAppSwipeRefresh.setRefreshing(true);
                });
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Shadows the field on purpose: the map is filled off the UI thread and only
                // published in onPostExecute, so the list never sees a half-built map.
                TreeMap<String,List<AppConnectionsModel>> categorisedAppsWithCustomURL = new TreeMap<>();
                loadedApps = categorisedAppsWithCustomURL;
                Cursor accessCustomRecordsByUID = null;
                try {

                    accessCustomRecordsByUID = DatabaseHelper.getInstance(mContext).getAccessCustomRecordsByDescTime(true,0,0);

                    // Rewinds before the loop so the first moveToNext lands on row 0 even if the
                    // cursor was already positioned.
                    accessCustomRecordsByUID.moveToPosition(-1);
                    while (accessCustomRecordsByUID.moveToNext()) {

                        final String pkgName = accessCustomRecordsByUID.getString(accessCustomRecordsByUID.getColumnIndex("pkgname"));
                        final String daddr = accessCustomRecordsByUID.getString(accessCustomRecordsByUID.getColumnIndex("daddr"));
                        final int allowed = accessCustomRecordsByUID.getInt(accessCustomRecordsByUID.getColumnIndex("allowed"));
                        final String uid = accessCustomRecordsByUID.getString(accessCustomRecordsByUID.getColumnIndex("uid"));

                        AppConnectionsModel appConnectionsModelRef = new AppConnectionsModel();
                        appConnectionsModelRef.daddr = daddr;
                        appConnectionsModelRef.allowed = allowed;
                        appConnectionsModelRef.uid = uid;
                        // The first row for a package starts its list and later rows append,
                        // keeping the cursor's order: rows (a,x), (b,y), (a,z) give {a:[x,z],
                        // b:[y]}.
                        if(categorisedAppsWithCustomURL.get(pkgName)==null){
                            List<AppConnectionsModel> appConnectionsModelList = new ArrayList<>();
                            appConnectionsModelList.add(appConnectionsModelRef);
                            categorisedAppsWithCustomURL.put(pkgName,appConnectionsModelList);
                        }
                        else {
                            List<AppConnectionsModel> appConnectionsModelList = categorisedAppsWithCustomURL.get(pkgName);
                            appConnectionsModelList.add(appConnectionsModelRef);
                            categorisedAppsWithCustomURL.put(pkgName,appConnectionsModelList);
                        }
                    }

                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    if (accessCustomRecordsByUID != null) {
                        accessCustomRecordsByUID.close();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                categorisedAppsWithCustomURL = loadedApps;
                // A fresh adapter resets every group to collapsed, which is why one group is
                // expanded again below.
                customizedURLSettingsAdapter = new CustomizedURLSettingsAdapter(
                mContext,
                        categorisedAppsWithCustomURL);
                mAppsExpandableList.setAdapter(customizedURLSettingsAdapter);

                /**
                 * When First time launch update on Start, We need to expand the first LIST ITEM.
                 */
                if(isFirstTime){
                    mAppsExpandableList.expandGroup(0);
                }
                else{

                    // Skips expansion when the list has shrunk: with lastPosition 3 and only 3
                    // groups (positions 0 to 2), nothing is expanded.
                    if (lastPosition < customizedURLSettingsAdapter.getGroupCount()){
                        mAppsExpandableList.expandGroup(lastPosition);
                    }

                }
                // Cleared before stopping the spinner so a still-pending onPreExecute runnable
                // cannot turn it back on.
                refreshing=false;
                mCustomAppSwipeRefresh.setRefreshing(false);

                /**
                 * Check  for empty view
                 */

                if(categorisedAppsWithCustomURL != null && categorisedAppsWithCustomURL.size()<=0){
                    // An empty result swaps the swipe layout for the empty screen; any rows bring
                    // the swipe layout back.
                    showEmptyMessageIfNoData(true);
                }
                else{
                    showEmptyMessageIfNoData(false);
                }

                // The loading dots stay visible until the first load completes and are hidden
                // after every load.
                mLoadingDots.setVisibility(View.GONE);
            }
        };
        getApplicationRulesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The empty screen and the swipe layout are always shown one at a time, never together.
     */
    private void showEmptyMessageIfNoData(boolean showEmptyView){

        if(showEmptyView) {
            mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
            mCustomAppSwipeRefresh.setVisibility(View.GONE);
        }
        else {
            mEmptyScreenRelativeLayout.setVisibility(View.GONE);
            mCustomAppSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResumeFragment() {

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The reset item inflated here gets its click handler in onPrepareOptionsMenu.
        inflater.inflate(R.menu.menu_custom_settings, menu);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customized_url_settings, container, false);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mCustomAppSwipeRefresh   = rootView.findViewById(R.id.swipeRefresh_appsList);
        mAppsExpandableList = rootView.findViewById(R.id.applicationsLV);
        mEmptyScreenRelativeLayout = rootView.findViewById(R.id.relativeLayout_emptyScreen);
        mEmptyScreenTitleView = rootView.findViewById(R.id.text_emptyScreenTitle);
        mEmptyScreenDescView = rootView.findViewById(R.id.text_emptyScreenDesc);
        // Without this the host would not call onCreateOptionsMenu or onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * @param event OnEvent Triggers when User change Custom URl Settings.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {

        // Compared case-insensitively; any other message is ignored.
        if ("urlSettingsUpdated".equalsIgnoreCase(event.message)) {

            // The reload runs 100 ms later on the main thread's looper, since MAIN_ORDERED
            // delivers here on the main thread, and passes false so the group open before the
            // change is re-expanded.
            new Handler().postDelayed(() -> getCustomURLSettingsList(getContext(),false), 100);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The item may be absent from the menu, hence the null check below.
        MenuItem resetURLSetting = menu.findItem(R.id.menu_action_custom_reset);
        SecuredSharedPreferences mSecuredSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        if (resetURLSetting != null) {

            // A new listener replaces the old one each time the menu is prepared. It works from
            // the last published map, not a fresh query.
            resetURLSetting.setOnMenuItemClickListener(item -> {

                // With no loaded rules nothing is deleted, but the empty screen is still shown
                // below.
                if(categorisedAppsWithCustomURL!=null && categorisedAppsWithCustomURL.size()>0){

                    for (int i = 0; i < categorisedAppsWithCustomURL.size(); i++) {

                        // Position i in the key array follows the TreeMap's sorted key order.
                        String pkg_name = categorisedAppsWithCustomURL.keySet().toArray()[i].toString();
                        List<AppConnectionsModel> appConnectionsModelList = categorisedAppsWithCustomURL.get(pkg_name);

                        if(appConnectionsModelList != null && appConnectionsModelList.size()>0){

                            for (int f=0;f<appConnectionsModelList.size();f++){

                                AppConnectionsModel appConnectionsModelRef = appConnectionsModelList.get(f);

                                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
                                // uid is stored as text and must parse as an int, or parseInt
                                // throws and the reset stops partway.
                                databaseHelper.resetCustomUrlChangeIfPresent(Integer.parseInt(appConnectionsModelRef.uid),appConnectionsModelRef.daddr);

                                /**
                                 * if all the records are deleted for the UID then reset all the Settings
                                 * of Online Protection for the UID.
                                 */

                                if(databaseHelper.getAccessCustomRecordsForUID(appConnectionsModelRef.uid) == 0){
                                    mSecuredSharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + appConnectionsModelRef.uid).apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+ appConnectionsModelRef.daddr).apply();
                                    mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE"+ appConnectionsModelRef.uid).apply();
                                }

                                Cursor accessCustomRecordsByUID = null;
                                try {

                                    // After each deletion the whole table is queried again; once
                                    // no rows remain, the global CUSTOM_URL_AVAILABLE flag is
                                    // removed, so it goes with the last deleted rule.
                                    accessCustomRecordsByUID = databaseHelper.getAccessCustomRecordsByDescTime(true,0,0);

                                    if(accessCustomRecordsByUID != null) {

                                        boolean check = accessCustomRecordsByUID.moveToFirst();
                                        if (!check) {
                                            mSecuredSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                                        }
                                    }

                                } finally {
                                    if (accessCustomRecordsByUID != null) {
                                        accessCustomRecordsByUID.close();
                                    }
                                }
                            }
                        }
                    }

                    // The in-memory map is emptied rather than reloaded from the database, then
                    // the adapter is told to redraw.
                    categorisedAppsWithCustomURL.clear();
                    if(customizedURLSettingsAdapter!=null){
                        customizedURLSettingsAdapter.notifyDataSetChanged();
                    }
                }

                showEmptyMessageIfNoData(true);
                // Returning false leaves the click unconsumed, so the menu's normal item handling
                // still runs.
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // The guard avoids double registration; registering here and unregistering in onStop means
        // events also arrive while the fragment is paused but not yet stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context mContext = getContext();

        // The rubik_regular font is applied to both empty-screen texts.
        Typeface robotoBold      = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        mEmptyScreenDescView.setTypeface(robotoBold);
        mEmptyScreenTitleView.setTypeface(robotoBold);

        TypedValue mTypedValue = new TypedValue();
        // With resolveRefs true, mTypedValue.data holds the resolved primary colour, used as the
        // spinner background.
        mContext.getTheme().resolveAttribute(R.attr.colorPrimary, mTypedValue, true);
        int mPrimaryColor = mTypedValue.data;

        final int currentApiVersion = Build.VERSION.SDK_INT;
        // getColor(int, Theme) exists from API 23; older devices use the single-argument form.
        if(currentApiVersion >= android.os.Build.VERSION_CODES.M) {
            mCustomAppSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.rmThemeColor, null));
        }

        else
        {
            mCustomAppSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.rmThemeColor));
        }

        mCustomAppSwipeRefresh.setProgressBackgroundColorSchemeColor(mPrimaryColor);
        mCustomAppSwipeRefresh.setOnRefreshListener(() -> {
            // Clears the Rule cache before reloading; passing true makes a swipe expand group 0
            // rather than restore lastPosition.
            Rule.clearCache(mContext);
            getCustomURLSettingsList(mContext,true);
        });

        // Keeps at most one group open: expanding a group collapses the previously expanded one.
        mAppsExpandableList.setOnGroupExpandListener(groupPosition -> {
            if (lastPosition != -1 && groupPosition != lastPosition) {
                mAppsExpandableList.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });

        mAppsExpandableList.setGroupIndicator(null);
        // Initial load; it runs after all listeners above are attached, so its result is handled
        // by them.
        getCustomURLSettingsList(mContext,true);

    }

}
