/*
 * Lists the apps whose blocking rules the user has customized and lets the user reset all of them
 * from a menu item. onCreateView binds the views and enables the options menu. onViewCreated
 * styles them and starts the first load, and a swipe-to-refresh clears the Rule cache and reloads.
 * Each load filters the rules on a background AsyncTask, builds an adapter, then attaches it and
 * picks the empty screen or the list on the main thread. The reset listener walks
 * mCustomAppSettingsList, which the load task also writes, and clears prefs, rule fields and
 * database entries for each item.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedAppSettingsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomizedAppSettingsFragment extends Fragment implements FragmentLifeCycle {

	public LoadingDots mLoadingDots;
	public SwipeRefreshLayout mCustomAppSwipeRefresh;
	public RecyclerView mCustomAppSettingsRV;
	public RelativeLayout mEmptyScreenRelativeLayout;
	public TextView mEmptyScreenTitleView;
	public TextView mEmptyScreenDescView;
	public CustomizedAppSettingsAdapter mCustomizedAppSettingsAdapter;
	/**
	 * Rules the user changed; a fresh list is created on every load and emptied by the reset item.
	 */
	public List<Rule> mCustomAppSettingsList;

	@SuppressLint("StaticFieldLeak")
	private void getCustomAppSettingsList(final Context mContext) {
		// The new list is created before the task starts, filled on the worker thread, then
		// wrapped by the new adapter.
		mCustomAppSettingsList = new ArrayList<>();

		final SecuredSharedPreferences prefs = UltimatePrivacyApplication
				.getInstance().getSecurePreferences();
		// The global block flag is read once on the calling thread and passed into Rule.getRules.
		final boolean blockAllInternet = prefs.getBoolean(
				"GLOBAL_BLOCK_INTERNET", false);

		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> asyncTask;
		asyncTask = new AsyncTask<Void, Void, Void>() {

            // Guards the posted runnable: if onPostExecute runs before the post executes, the
            // spinner is not switched back on.
            public boolean refreshing = true;

			@Override
			public void onPreExecute() {
				mCustomAppSwipeRefresh.post(() -> {
                    if (refreshing)
                        mCustomAppSwipeRefresh.setRefreshing(true);
                });
			}

			@Override
			public Void doInBackground(Void... params) {
				final List<Rule> rules = Rule.getRules(false, mContext,
						blockAllInternet);
				// A rule is kept only if a protection-level or block-internet key exists for its
				// uid and ruleUpdatedByUser is true; e.g. "APP_BLOCK_INTERNET_10123" present but
				// the flag false means uid 10123 is skipped.
				for (Rule rule : rules) {
					if ((prefs
							.contains("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid) || prefs
							.contains("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid))
							&& rule.ruleUpdatedByUser) {
						mCustomAppSettingsList.add(rule);
					}
				}

				// The adapter is built off the main thread but attached to the RecyclerView only
				// in onPostExecute.
				mCustomizedAppSettingsAdapter = new CustomizedAppSettingsAdapter(
						mContext, mCustomAppSettingsList);
				return null;
			}

			@Override
			public void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Adapter, layout manager and animator are set again on every load, replacing the
				// previous adapter.
				mCustomAppSettingsRV
						.setAdapter(mCustomizedAppSettingsAdapter);
				final LinearLayoutManager layoutManagerColorWallpapers = new LinearLayoutManager(
						mContext);
				mCustomAppSettingsRV
						.setLayoutManager(layoutManagerColorWallpapers);
				mCustomAppSettingsRV.setItemAnimator(new DefaultItemAnimator());

                refreshing = false;

                //Hide loading
                mCustomAppSwipeRefresh.setRefreshing(false);

                //If array list is empty
                if (mCustomAppSettingsList != null && mCustomAppSettingsList.size() <= 0) {
                    showEmptyMessageIfNoData(true);
                } else {
                    showEmptyMessageIfNoData(false);
                }
                mLoadingDots.setVisibility(View.GONE);
            }
        };

		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Exactly one of the empty screen and the swipe-refresh layout is visible after each call.
	 */
	private void showEmptyMessageIfNoData(boolean isEmpty) {
		if (isEmpty) {
			mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
			mCustomAppSwipeRefresh.setVisibility(View.GONE);
		} else {
			mEmptyScreenRelativeLayout.setVisibility(View.GONE);
			mCustomAppSwipeRefresh.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_custom_settings, menu);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_customized_app_settings,
				container, false);

		mLoadingDots = root.findViewById(R.id.loadingDots);
		mCustomAppSwipeRefresh = root
				.findViewById(R.id.swipeRefresh_appsList);
		mCustomAppSettingsRV = root
				.findViewById(R.id.recyclerView_customAppSetting);
		mEmptyScreenRelativeLayout = root
				.findViewById(R.id.relativeLayout_emptyScreen);
		mEmptyScreenTitleView = root.findViewById(R.id.text_emptyScreenTitle);
		mEmptyScreenDescView = root.findViewById(R.id.text_emptyScreenDesc);

		// Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
		// called.
		setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The click listener is attached again each time the menu is prepared.
		MenuItem customAppReset = menu.findItem(R.id.menu_action_custom_reset);
		final SecuredSharedPreferences securePreferences = UltimatePrivacyApplication
				.getInstance().getSecurePreferences();

		if (customAppReset != null) {
			customAppReset.setOnMenuItemClickListener(item -> {
                if (mCustomAppSettingsList != null && mCustomAppSettingsList.size() > 0) {
                    for (int i = 0; i < mCustomAppSettingsList.size(); i++) {
                        Rule rule = mCustomAppSettingsList.get(i);

                        //Un-mark recent application protection level
                        if (securePreferences.contains("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid)) {
                            securePreferences.edit().remove("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid).apply();
                        }

                        //Un-mark App protection level
                        securePreferences.edit().remove("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid).apply();

                        //Un-mark App Block Internet by user
                        securePreferences.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();

                        //Reset Rule for every item
                        rule.wifi_blocked = false;
                        rule.screen_wifi = true;
                        rule.other_blocked = false;
                        rule.screen_other = true;
                        rule.block_internet = rule.wifi_blocked && rule.other_blocked;
                        rule.ruleUpdatedByUser = false;

                        // Hands the reset rule and the whole list to Rule.updateRule before the
                        // database cleanup starts.
                        Rule.updateRule(getContext(), rule, true, mCustomAppSettingsList);

						// One thread at background priority is started per rule, so 5 rules start
						// 5 threads, and the UI clearing below does not wait for them.
						new Thread(() -> {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            //Remove it from database
                            DatabaseHelper.getInstance(getContext()).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                        }).start();
                    }
                }
                // The list is cleared after the loop, and the adapter is told so the RecyclerView
                // empties; the empty screen is then shown regardless of the earlier size.
                mCustomAppSettingsList.clear();
                if (mCustomizedAppSettingsAdapter != null)
                    mCustomizedAppSettingsAdapter.notifyDataSetChanged();
                showEmptyMessageIfNoData(true);
                // Returning false leaves the click unconsumed, so the menu's normal item handling
                // still runs.
                return false;
            });
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = requireContext();
		Typeface typeface = ResourcesCompat.getFont(requireContext(),
				R.font.rubik_regular);
		mEmptyScreenDescView.setTypeface(typeface);
		mEmptyScreenTitleView.setTypeface(typeface);

		// colorPrimary from the theme becomes the spinner's background, while the spinner's arrow
		// uses the rmThemeColor resource.
		final TypedValue primaryColor = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, primaryColor,
				true);
		mCustomAppSwipeRefresh.setColorSchemeColors(getResources()
				.getColor(R.color.rmThemeColor, null));
		mCustomAppSwipeRefresh
				.setProgressBackgroundColorSchemeColor(primaryColor.data);

		// The Rule cache is cleared before reloading, so a refresh does not reuse results from the
		// previous load.
		mCustomAppSwipeRefresh.setOnRefreshListener(() -> {
            Rule.clearCache(context);
            getCustomAppSettingsList(context);
        });

		// The initial load starts only after the views are bound and styled, because the task
		// touches them in onPreExecute and onPostExecute.
		getCustomAppSettingsList(context);
	}

	/**
	 * The FragmentLifeCycle resume hook does nothing, so the list reloads only on view creation or
	 * a swipe.
	 */
	@Override
	public void onResumeFragment() {

	}
}
