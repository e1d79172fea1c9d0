/*
 * Shows recorded OffenderUILoopEvents rows newest first (descending "time"), with loading dots
 * while a reload runs and an empty-state text when there are no rows. onViewCreated does a first
 * query on the main thread and then queues a reload. Every later reload goes through LiveHandler
 * message 10, which shows the loading dots, queries on a new background thread, and posts the
 * result back to the main looper to rebuild the adapter. Reloads are queued from onStart, onResume
 * and onViewCreated, and from EventBus messages "updateSentinelStats" and "ResetSentinelLiveView".
 * The fragment is registered with EventBus only between onStart and onStop, and onPause drops any
 * queued reload.
 */
package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryLiveAdapter;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class for Sentinel Live Screen
 */
public class AppSentryLiveFragment extends Fragment implements FragmentLifeCycle {

    public static final String TAG = "Live.Fragment";

    public RecyclerView recyclerView;

    public LoadingDots mLoadingDots;
    /**
     * Set in onCreateView so that the first query in onViewCreated can use it; background reloads
     * fetch their own helper instead.
     */
    public AppSentryDatabaseHelper mDatabaseHelper;
    /**
     * Created by onViewCreated when rows exist, otherwise by the first reload that finds rows;
     * later reloads reuse it through initRecycleViewAdapter.
     */
    public AppSentryLiveAdapter mAppSentryLiveAdapter;
    public TextView mEmptyTextView;
    /**
     * Null until onViewCreated creates it, which is why every caller checks it before queueing a
     * reload.
     */
    public LiveHandler liveHandler;

    public AppSentryLiveFragment() {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Assumes the host menu already contains menu_action_search, since findItem returns null
        // when the item is absent; the Terrain screen makes the same item visible again.
        menu.findItem(R.id.menu_action_search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_sentry_live, container, false);
        recyclerView = v.findViewById(R.id.recyclerView_liveEvents);
        mLoadingDots = v.findViewById(R.id.loadingDots);
        mEmptyTextView = v.findViewById(R.id.text_emptyView);
        mDatabaseHelper = AppSentryDatabaseHelper.getHelper(getContext());
        // Without this call the fragment's onCreateOptionsMenu would not be invoked, so the search
        // item would stay visible here.
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the poster is never blocked by the
     * reload that this queues.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if ("updateSentinelStats".equals(event.message)) {
            if (liveHandler != null) {
                liveHandler.queue(10);
            }
        }
    }

    @Override
    public void onPause() {
        // Drops only reloads that have not been handled yet; a background query that is already
        // running still posts its result afterwards.
        if (liveHandler != null) {
            if (liveHandler.hasMessages(10)) {
                liveHandler.removeMessages(10);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (liveHandler != null) {
            liveHandler.queue(10);
        }

        // Refreshes the existing adapter right away, while the queued reload still has to finish
        // its background query.
        if (mAppSentryLiveAdapter != null) {
            mAppSentryLiveAdapter.updateCursor();
        }
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (liveHandler != null) {
            liveHandler.queue(10);
        }
        // Registering here and unregistering in onStop means events posted while the fragment is
        // stopped are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the main looper so that handleMessage and every posted Runnable touch views on
        // the UI thread.
        liveHandler = new LiveHandler(Looper.getMainLooper());

        TextView mTextOffenderTitle, mTextTargetTitle, mTextStatus;

        Typeface tf = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        mTextOffenderTitle = view.findViewById(R.id.text_OffenderTitle);
        mTextTargetTitle = view.findViewById(R.id.text_TargetTitle);
        mTextStatus = view.findViewById(R.id.text_Status);

        mTextOffenderTitle.setTypeface(tf);
        mTextTargetTitle.setTypeface(tf);
        mTextStatus.setTypeface(tf);
        mEmptyTextView.setTypeface(tf);

        List<OffenderUILoopEvents> offenderUILoopEvents;

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The first load runs synchronously. INVISIBLE keeps the list's layout space while the
        // empty text shows. On SQLException only a stack trace is printed and both views keep
        // their layout defaults.
        try {
            Dao<OffenderUILoopEvents, Integer> mOffenderUILoopEventsDao = mDatabaseHelper.getOffenderUILoopEventsDao();
            offenderUILoopEvents = null;
            if (mOffenderUILoopEventsDao != null) {
                offenderUILoopEvents = mOffenderUILoopEventsDao.queryBuilder().orderBy("time", false).query();
            }
            if (offenderUILoopEvents != null && offenderUILoopEvents.size() > 0) {
                mEmptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), offenderUILoopEvents);
                recyclerView.setAdapter(mAppSentryLiveAdapter);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Queues a reload right after the synchronous load; that reload installs
        // WrapContentLinearLayoutManager in place of the plain manager set above.
        if (liveHandler != null) {
            liveHandler.queue(10);
        }
    }


    /**
     * Handles only message 10; any other what value is ignored.
     */
    public class LiveHandler extends Handler {

        public LiveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 10) {
                if (liveHandler != null) {
                    // Posts the "loading" UI state, disabling the list and starting the dots,
                    // before the background query starts.
                    liveHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView != null) {
                                recyclerView.setClickable(false);
                                recyclerView.setEnabled(false);
                            }
                            mLoadingDots.setVisibility(View.VISIBLE);
                            mLoadingDots.startAnimation();
                        }
                    });
                }

                // The query runs on a fresh thread so the main looper stays free. Each reload
                // starts its own thread, so overlapping reloads can each post a result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                AppSentryDatabaseHelper databaseHelper = AppSentryDatabaseHelper.getHelper(getContext());
                // Starts empty, so a null helper, a null DAO or an SQLException all lead to the
                // empty-state branch below.
                List<OffenderUILoopEvents> uiLoopEvents = new ArrayList<>();
                try {
                    Dao<OffenderUILoopEvents, Integer> mOffenderUILoopEventsDao = null;
                    if (databaseHelper != null) {
                        mOffenderUILoopEventsDao = databaseHelper.getOffenderUILoopEventsDao();
                    }
                    if (mOffenderUILoopEventsDao != null) {
                        uiLoopEvents.addAll(mOffenderUILoopEventsDao.queryBuilder().orderBy("time", false).query());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (liveHandler != null) {
                    // Moves the result back to the main thread, because views and the adapter may
                    // only be changed there.
                    liveHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uiLoopEvents != null && uiLoopEvents.size() > 0) {
                                mEmptyTextView.setVisibility(View.GONE);
                                // The adapter is kept across reloads and only its data is
                                // replaced; a new adapter is made only when none exists yet.
                                if (mAppSentryLiveAdapter == null) {
                                    mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), uiLoopEvents);
                                } else {
                                    mAppSentryLiveAdapter.initRecycleViewAdapter(getContext(), uiLoopEvents);
                                }

                                // A new manager is installed on every reload before the adapter is
                                // set again.
                                WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(getContext());

                                if (recyclerView != null) {
                                    recyclerView.setLayoutManager(wrapContentLinearLayoutManager);
                                    recyclerView.setAdapter(mAppSentryLiveAdapter);

                                    // Called after setAdapter so that the reused adapter redraws
                                    // with the rows it just received.
                                    mAppSentryLiveAdapter.notifyDataSetChanged();
                                    mLoadingDots.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);

                                    recyclerView.setClickable(true);
                                    recyclerView.setEnabled(true);
                                }
                            } else {
                                if (recyclerView != null) {
                                    // When there are no rows the list is hidden and the dots stop,
                                    // but the list is not re-enabled here.
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                mEmptyTextView.setVisibility(View.VISIBLE);
                                mLoadingDots.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                    }
                }).start();
            }
        }

        /**
         * Sends through the fragment's liveHandler field, which is this same instance once
         * onViewCreated has run.
         */
        public void queue(int what) {
            if (liveHandler != null) {
                liveHandler.sendEmptyMessage(what);
            }
        }
    }


    /**
     * "ResetSentinelLiveView" triggers the same full reload as a stats update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        if ("ResetSentinelLiveView".equals(event.message)) {
            if (liveHandler != null) {
                liveHandler.queue(10);
            }
        }
    }


    /**
     * Replaces the list's layout manager on every reload.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }


        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Index errors during layout are logged instead of crashing
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
