/*
 * Lists OverlayControlCenter rules sorted case-insensitively by application name, with a search
 * filter in the options menu, and launches the system uninstall flow when the adapter asks for it.
 * Reloads go through TerrainHandler message 9: it hides the keyboard and disables the list and
 * search icon, queries and sorts on a background thread, then posts back to rebuild the adapter
 * and reapply mSearchText. Reloads are queued from onViewCreated, onResume (when no adapter
 * exists), search close, package add/remove events and "updateSentinelStats". Unlike the Live
 * screen, terrainHandler is used without null checks, so these paths rely on onViewCreated having
 * created it. EventBus delivery happens only between onStart and onStop.
 */
package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryTerrainAdapter;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppSentryTerrainFragment extends Fragment implements FragmentLifeCycle {
    //Tag Identifier
    public static final String TAG = "Terrain.Fragment";
    public AppSentryDatabaseHelper mDatabaseHelper;
    public AppSentryTerrainAdapter mAppSentryAdapter;
    /**
     * Holds the last query typed or submitted so that each reload can reapply it to fresh data; it
     * is cleared by the search close listener and by onResumeFragment.
     */
    public String mSearchText = "";
    public SearchView mSearchView;
    public RecyclerView recyclerView;
    public LoadingDots mLoadingDots;
    public TerrainHandler terrainHandler;
    /**
     * Null until onPrepareOptionsMenu finds it; each reload disables it while loading so that
     * search cannot start mid-update.
     */
    public ImageView searchIcon;

    public AppSentryTerrainFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_app_sentry_security, container, false);

        recyclerView = view.findViewById(R.id.recyclerView_appsList);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        setHasOptionsMenu(true);
        mDatabaseHelper = AppSentryDatabaseHelper.getHelper(getContext());
        return view;
    }

    /**
     * Clears the adapter filter when the menu is torn down so that the full list shows;
     * mSearchText itself is left as is.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mAppSentryAdapter != null) {
            mAppSentryAdapter.getFilter().filter("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        // event.data is the package name; for example "com.example.app" becomes the URI
        // "package:com.example.app", which ACTION_UNINSTALL_PACKAGE hands to the system uninstall
        // prompt.
        if ("csAppUninstallEvent".equals(event.message)) {
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                String packageURI = "package:" + event.data;

                Uri packageUri;
                packageUri = Uri.parse(packageURI);

                intent.setData(packageUri);

                startActivity(intent);
        } else if ("csAppPackageAddedOrRemovedEvent".equals(event.message)) {
            terrainHandler.queue(9);
        }
    }

    @Override
    public void onPause() {
        // Drops only queued reloads; a background query that is already running will still post
        // its update.
        if (terrainHandler.hasMessages(9)) {
            terrainHandler.removeMessages(9);
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes the menu contains menu_action_search and that its action view is an appcompat
        // SearchView; the cast fails otherwise.
        MenuItem searchItem = menu.findItem(R.id.menu_action_search);
        searchItem.setVisible(true);
        mSearchView = (SearchView) searchItem.getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);

        // getColor(int, Theme) exists from API 23; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            searchAutoComplete.setTextColor(getResources().getColor(R.color.white, null));
        } else {
            searchAutoComplete.setTextColor(getResources().getColor(R.color.white));
        }

        // Kept so that reloads can disable the search button while the list is rebuilt.
        searchIcon = mSearchView.findViewById(androidx.appcompat.R.id.search_button);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. Returning false leaves SearchView's default handling
                // in place. An empty query also drops focus and hides the keyboard.
                mSearchText = newText;
                if (mAppSentryAdapter != null) {
                    mAppSentryAdapter.getFilter().filter(newText);
                }

                if (newText.equals("")) {
                    mSearchView.clearFocus();
                    if (getActivity() != null) {
                        SentinelUtils.hideKeyboard(getActivity());
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is stored only when an adapter exists to filter.
                if (mAppSentryAdapter != null) {
                    mSearchText = query;
                    mAppSentryAdapter.getFilter().filter(query);
                }

                if (getActivity() != null) {
                    SentinelUtils.hideKeyboard(getActivity());
                }

                recyclerView.requestFocus();
                mAppSentryAdapter.notifyDataSetChanged();
                return false;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                terrainHandler.queue(9);
                mSearchText = "";
                return false;
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An existing adapter is only told that rules changed; a full reload happens only when no
        // adapter was built yet.
        if (mAppSentryAdapter != null) {
            mAppSentryAdapter.notifyRuleChanged();
        } else {
            terrainHandler.queue(9);
        }
    }

    @Override
    public void onResumeFragment() {
        // Only clears the stored query; the current filter stays until the next reload or query
        // change.
        mSearchText = "";
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be created before the queue call at the end of this method and before any event
        // handler or onResume uses it.
        terrainHandler = new TerrainHandler(Looper.getMainLooper());

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        List<OverlayControlCenter> overlayAlertingCenter;

        // The first list comes from queryForAll in database order, unsorted; the reload queued
        // below replaces it with the sorted list.
        try {
            overlayAlertingCenter = mDatabaseHelper.getOverlayControlCenterDao().queryForAll();
            mAppSentryAdapter = new AppSentryTerrainAdapter(getContext(), overlayAlertingCenter);
            recyclerView.setAdapter(mAppSentryAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        terrainHandler.queue(9);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        // Stats updates reload the rule list through the same handler path.
        if ("updateSentinelStats".equals(event.message)) {
            terrainHandler.queue(9);
        }
    }

    /**
     * Installed by every reload in place of the plain LinearLayoutManager from onViewCreated.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Index errors during layout are silently ignored
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public class TerrainHandler extends Handler {
        public TerrainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 9 is handled; the posted Runnable sets the loading state before the
            // background query starts.
            if (msg.what == 9) {
                terrainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            SentinelUtils.hideKeyboard(getActivity());
                        }
                        if (recyclerView != null) {
                            recyclerView.setClickable(false);
                            recyclerView.setEnabled(false);
                        }
                        if (searchIcon != null) {
                            searchIcon.setEnabled(false);
                        }
                        mLoadingDots.setVisibility(View.VISIBLE);
                        mLoadingDots.startAnimation();
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                // Starts empty, so an SQLException leaves the adapter updated with no rows instead
                // of failing.
                List<OverlayControlCenter> sentryRules = new ArrayList<>();
                try {
                    sentryRules.addAll(mDatabaseHelper.getOverlayControlCenterDao().queryBuilder().query());

                    // Names are compared lowercased, so "alpha" sorts before "Beta"; a plain
                    // compareTo would put "Beta" first because uppercase code points are smaller.
                    Collections.sort(sentryRules, new Comparator<OverlayControlCenter>() {
                        @Override
                        public int compare(OverlayControlCenter o1, OverlayControlCenter o2) {
                            return o1.getApplicationName().toLowerCase().compareTo(o2.getApplicationName().toLowerCase());
                        }
                    });
                } catch (SQLException ignored) {
                }

                // Results are applied on the main looper because the adapter and views must only
                // be touched on the UI thread.
                terrainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAppSentryAdapter == null) {
                            mAppSentryAdapter = new AppSentryTerrainAdapter(getContext(), sentryRules);
                        } else {
                            // The existing adapter keeps its identity and gets the new list, so
                            // the filter and state it holds are reused.
                            mAppSentryAdapter.updateCursor(sentryRules);
                        }

                        WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getContext());
                        recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
                        recyclerView.setAdapter(mAppSentryAdapter);

                        // Reapplies the stored query to the new data, so an active search survives
                        // reloads triggered by events or onResume.
                        if (mSearchText != null && mSearchText.length() != 0) {
                            mAppSentryAdapter.getFilter().filter(mSearchText);
                        }

                        mAppSentryAdapter.notifyDataSetChanged();
                        mLoadingDots.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        if (recyclerView != null) {
                            recyclerView.setClickable(true);
                            recyclerView.setEnabled(true);
                        }
                        if (searchIcon != null) {
                            searchIcon.setEnabled(true);
                        }
                    }
                });
                    }
                }).start();
            }
        }

        /**
         * Uses the terrainHandler field without a null check, so calling this before onViewCreated
         * would throw.
         */
        public void queue(int what) {
            terrainHandler.sendEmptyMessage(what);
        }
    }
}
