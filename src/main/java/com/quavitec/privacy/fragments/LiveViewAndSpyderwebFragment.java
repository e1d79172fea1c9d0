/*
 * Shows recorded network access entries either as a scrolling list or as a graph drawn by a
 * bundled HTML page in a WebView, switched by a two-button toggle. The list is rebuilt by reading
 * access rows on an RxJava io thread and delivering them to the main thread, and reloads are
 * started by database change callbacks, EventBus messages, a preference key, resume and the
 * toggle. The graph page reaches Java through a JavaScript interface named "Android", whose data
 * call runs getAccessRecordsForGraph with the filter fields set from a slide-in filter menu (by
 * app choice or by hour window). onViewCreated creates the sync handler and registers the
 * listeners that onDestroy later removes, so it must run first. Coach-mark overlays walk the user
 * through the toggle and the filter menu, with their progress kept in secured preferences.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.swiftkey.touchtype.PunchHoleCoachMark;
import com.swiftkey.touchtype.PunchHoleCoachMarkBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.adapters.LiveViewAdapter;
import com.quavitec.privacy.adapters.RMAppBasedGraphFilterAdapter;
import com.quavitec.privacy.adapters.RMTimeBasedGraphFilterAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.operators.OnSubscribeFromCallable;
import rx.schedulers.Schedulers;

public class LiveViewAndSpyderwebFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener,
        ComponentCallbacks2, OnGraphViewItemClickListener {

    public static final String TAG = LiveViewAndSpyderwebFragment.class.getSimpleName();

    public RecyclerView mLiveViewRecyclerView;
    public LoadingDots mLoadingDots;
    public RelativeLayout mRootRelativeLayout;
    /**
     * Graph WebView; its visibility is what the options menu, the coach-mark steps and the toggle
     * logic test to decide whether graph mode is on screen.
     */
    public WebView mSpyderwebWebView;

    /**
     * Hour window used by the time query; onItemClick(int) sets it to the tapped value and
     * onItemClick(RMAppBasedGraphFilter) sets it to -1. It is read only when
     * mIsGraphFilteredByApps is false.
     */
    public int mFilterGraphBasedOnTime = FILTER_1_HOUR;

    private static final int FILTER_1_HOUR = 1;

    /**
     * Chooses which query getAccessRecordsForGraph runs: true uses mShowSpyderWebForPackage, false
     * uses mFilterGraphBasedOnTime.
     */
    public boolean mIsGraphFilteredByApps = true;
    /**
     * Holds either one of the three label strings (recent 5, top 5, all apps) or a package name;
     * onViewCreated sets it to the recent-5 label, and the graph query compares it to the labels
     * case-insensitively before treating it as a package.
     */
    public String mShowSpyderWebForPackage = "";

    public RecyclerView mGraphFilterRecyclerView;
    /**
     * Replaced with a new instance on every app-list load, and set to null on a data reset or when
     * the view is created.
     */
    public RMAppBasedGraphFilterAdapter graphFilterAdapter = null;
    /**
     * Created on the first duration-heading tap and reused after that; onViewCreated clears it so
     * a new view gets a new adapter.
     */
    public RMTimeBasedGraphFilterAdapter rmTimeBasedGraphFilterAdapter = null;
    public TextView mGraphFilterTitleView, mFilterByAppsTitleView, mFilterByDurationTitleView;
    public ImageButton mBackImageButton;
    public ScrollView mGraphFilterScrollView, mGraphFilterSettingsScrollView;
    /**
     * Filter menu item captured in onPrepareOptionsMenu; it stays null until the menu has been
     * prepared, which is why every use checks for null first.
     */
    public MenuItem mFilter;
    public TextView mResetDataTitleView, mRefreshDataTitleView;
    public RelativeLayout mNoLiveViewDataLayout, mNoSpyderwebDataLayout;
    public LiveViewAdapter mLiveViewAdapter;
    public RelativeLayout coachMarkAnchor;
    /**
     * Main-looper handler created in onViewCreated; accessChangedListener, onResumeFragment and
     * onDestroy dereference it, so they rely on onViewCreated having run.
     */
    public volatile LiveViewSyncHandler liveViewSyncHandler;
    public RadioRealButtonGroup mToggleLiveViewRadioBtnGrp;

    /**
     * Registered with DatabaseHelper in onViewCreated and removed in onDestroy. On each data
     * change it queues a refresh message, so the list reload starts from the main looper whatever
     * thread reported the change.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            // Changes that arrive while the fragment is hidden are dropped here; onResumeFragment
            // queues a refresh when the page comes back.
            if (isVisible()) liveViewSyncHandler.queue(LiveViewSyncHandler.SYNC_ADAPTER_WAIT);
        }
    };

    /**
     * Step counter for the toggle tour in showCoachMarkScreen: each NEXT tap increments it, and it
     * goes back to 0 whenever the tour ends or is skipped.
     */
    public int coachMarkScreenCounter = 0;
    /**
     * Written by getAccessRecordsForGraph on the bridge thread and read in onPageFinished on the
     * main thread, so the empty-graph overlay reflects whatever the last data call found.
     */
    public boolean mAreSpyderwebNodesEmpty = false;

    /**
     * Sets the toggle tints for list mode: the graphics icon in the theme colour and the text icon
     * in white. API 23 and later use the getColor overload that takes a theme (passed null); older
     * versions use the single-argument form.
     */
    private void applyToggleBtnColorFilters(final Context context, final View view) {
        RadioRealButton textBtn = view.findViewById(R.id.radioBtn_textualRep);
        RadioRealButton graphicsBtn = view.findViewById(R.id.radioBtn_graphicalRep);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor, null));
            textBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
        } else {
            graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor));
            textBtn.setDrawableTint(context.getResources().getColor(R.color.white));
        }
    }

    /**
     * Switches the screen to graph mode: shows the filter item and the WebView, hides the list and
     * its empty layout, reloads the template page, swaps the toggle tints, and shows the filter
     * coach mark until its completion flag has been stored.
     */
    private void changeLiveViewToggle(final Context context, final SecuredSharedPreferences securedEditor) {

        if (mFilter != null) mFilter.setVisible(true);

        mSpyderwebWebView.setVisibility(View.VISIBLE);
        mLiveViewRecyclerView.setVisibility(View.INVISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);
        // Reloading the bundled template restarts the page, and the WebViewClient in
        // setupSpyderwebProperties shows the loading dots on start and hides them on finish.
        mSpyderwebWebView.loadUrl("file:///android_asset/content/templates/spyderWeb.html");

        if (getView() != null) {
            final RadioRealButton textBtn = getView().findViewById(R.id.radioBtn_textualRep);
            final RadioRealButton graphicsBtn = getView().findViewById(R.id.radioBtn_graphicalRep);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
                textBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor, null));
            } else {
                graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.white));
                textBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor));
            }
        }

        // A missing key and a stored false both count as not completed, so the filter tour appears
        // on every switch to graph mode until its Done button writes true.
        boolean coachMarkCompleted = securedEditor.contains("COACH_MARK_FILTER_MENU_COMPLETED") && securedEditor.getBoolean("COACH_MARK_FILTER_MENU_COMPLETED", false);
        if (isAdded()) {
            if (getActivity() != null) {
                if (!coachMarkCompleted) {
                    showCoachMarkScreenForFilter(getActivity());
                }
            }
        }
    }

    /**
     * Deletes the stored access records through DatabaseHelper on the calling thread; both callers
     * are dialog OK handlers on the main thread, and each reloads the graph afterwards.
     */
    private void clearAccessRecords(final Context context) {
        DatabaseHelper.getInstance(context).clearAccess(false);
    }

    /**
     * Builds the graph JSON. It reads up to 50 ordered access rows for the current filter and
     * groups consecutive rows by package. It emits "domainList", one app name per group, and
     * "totalThirdPartyDomainList", a parallel array holding each group's destination list. Rows
     * for one package must come back together; if a package reappears later it starts a second
     * group. Example: rows A:x, A:y(blocked), B:z give [name(A), name(B)] and [[x, Blocked-y],
     * [z]]. Called from the JavaScript bridge thread.
     */
    private JSONObject getAccessRecordsForGraph(final Context context) {
        List<String> domainNameList = new ArrayList<>();
        List<String> appNameList = new ArrayList<>();
        List<String> thirdPartyDomainNameList = new ArrayList<>();
        List<List<String>> allThirdPartyDomainNamesList = new ArrayList<>();
        List<String> uniqueDomainNamesList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        Cursor cursor = null;

        String currentPkgName = null;
        String previousPkgName = null;
        String appName = null;

        // Passed as the row limit to every query and also used as the bound for the per-group
        // entry check below.
        final int MAX_DATA_FED_TO_GRAPH = 50;

        try {
            if (mIsGraphFilteredByApps) {
                // The three labels are matched case-insensitively against string resources; any
                // other value falls through to the per-package query.
                if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.top_5_apps))) {
                    cursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForTop5Apps(MAX_DATA_FED_TO_GRAPH);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.recent_5_apps))) {
                    cursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForRecent5Apps(MAX_DATA_FED_TO_GRAPH);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources().getString(R.string.all_apps))) {
                    cursor = DatabaseHelper.getInstance(context).getAccessOrderedRecords(MAX_DATA_FED_TO_GRAPH);
                } else {
                    cursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForPackage(MAX_DATA_FED_TO_GRAPH, mShowSpyderWebForPackage);
                }
            } else {
                // Time branch; it only runs after a duration tap has set both
                // mIsGraphFilteredByApps to false and the hour value.
                cursor = DatabaseHelper.getInstance(context).getAccessOrderedRecordsForTimeInterval(MAX_DATA_FED_TO_GRAPH, mFilterGraphBasedOnTime);
            }

            // Column indexes are looked up once and reused for every row of the loop.
            int pkgNameColumnIndex = cursor.getColumnIndex("pkgname");
            int daddrColumnIndex = cursor.getColumnIndex("daddr");
            int isBlockColumnIndex = cursor.getColumnIndex("block");

            // Rows whose package equals this value are skipped before grouping, so they never
            // open, close or extend a group.
            final String systemApp = "system.system";

            // Rewinds to before the first row so the moveToNext loop starts from row 0 whatever
            // position the cursor was left at.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {

                // previousPkgName holds the package of the row just read, while currentPkgName
                // holds the package of the group being collected.
                previousPkgName = cursor.getString(pkgNameColumnIndex);

                if (systemApp.equalsIgnoreCase(previousPkgName)) {
                    continue;
                }

                // The first non-skipped row opens the first group without emitting anything.
                if (currentPkgName == null) {
                    currentPkgName = previousPkgName;
                } else if (!currentPkgName.equals(previousPkgName)) {

                    // On a package change the finished group's destination list is added here and
                    // its app name just below, at the same index, which keeps the two JSON arrays
                    // parallel; then the per-group lists start over for the new package.
                    allThirdPartyDomainNamesList.add(thirdPartyDomainNameList);
                    thirdPartyDomainNameList = new ArrayList<>();

                    // This list is cleared per group, so the size check below limits each group
                    // rather than the whole result.
                    uniqueDomainNamesList.clear();

                    appName = RedmorphUtils.getAppName(currentPkgName, context);
                    appNameList.add(appName);

                    domainNameList.clear();

                    currentPkgName = previousPkgName;
                }

                // Per-group guard comparing the number of entries already added to this group with
                // the same 50 used as the query limit.
                if (uniqueDomainNamesList.size() <= MAX_DATA_FED_TO_GRAPH) {

                    // A block column value of 1 marks the row as blocked; the "Blocked-" prefix is
                    // the only blocked marker carried into the JSON.
                    boolean isBlocked = cursor.getInt(isBlockColumnIndex) == 1;

                    String daddr;

                    if (isBlocked) {
                        daddr = "Blocked-" + cursor.getString(daddrColumnIndex);
                    } else {
                        daddr = cursor.getString(daddrColumnIndex);
                    }

                    // Duplicate destinations are kept in the group list; only domainNameList below
                    // removes duplicates.
                    thirdPartyDomainNameList.add(daddr);

                    uniqueDomainNamesList.add(daddr);
                    // domainNameList collects the distinct domains of the current group; after the
                    // loop only its emptiness is used, to decide whether the final group is
                    // emitted.
                    String domainName = RedmorphUtils.getDomain(daddr);

                    if (!domainNameList.contains(domainName)) {
                        domainNameList.add(domainName);
                    }
                }
            }
        } finally {
            // Closing in finally frees the cursor even when a column read throws part-way through
            // the loop.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Add the last application group that was still being collected when the cursor ended
        if (currentPkgName != null &&
                domainNameList.size() > 0) {

            // domainNameList is non-empty whenever the final group received at least one entry, so
            // that group is emitted here; when every row was skipped both arrays stay empty.
            appName = RedmorphUtils.getAppName(currentPkgName, context);
            appNameList.add(appName);
            allThirdPartyDomainNamesList.add(thirdPartyDomainNameList);
        }

        try {
            JSONArray jArray = new JSONArray(appNameList);
            jsonObject.put("domainList", jArray);

            // The list of lists becomes an array of arrays, one inner array per app, in the same
            // order as domainList.
            JSONArray jArr = new JSONArray(allThirdPartyDomainNamesList);
            jsonObject.put("totalThirdPartyDomainList", jArr);

            // True when no app group was produced; onPageFinished uses it to show the empty-graph
            // layout.
            mAreSpyderwebNodesEmpty = appNameList.size() == 0 || allThirdPartyDomainNamesList.size() == 0;

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when a put throws JSONException; the bridge then hands null to the page.
        return null;
    }

    /**
     * Loads the filter-by-apps list on an io thread and passes it to updateAppsListUi on the main
     * thread; errors are only printed, so the list keeps its previous contents.
     */
    private void getAppsListToFilterByApps(final Context mContext) {
        Callable<List<RMAppBasedGraphFilter>> fileImportCallable = () -> loadAppsListInBackground(mContext);

        // OnSubscribeFromCallable runs the callable once on subscription, emits its single result
        // and then completes.
        Observable.unsafeCreate(new OnSubscribeFromCallable<>(fileImportCallable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<RMAppBasedGraphFilter>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<RMAppBasedGraphFilter> appBasedGraphFilterList) {
                        updateAppsListUi(mContext, appBasedGraphFilterList);
                    }
                });
    }

    /**
     * Turns each row of getAccessByDescTime into a LiveViewModel in cursor order. A null cursor
     * gives an empty list, which updateLiveViewEvents shows as the empty state. Column indexes are
     * looked up again for every row.
     */
    private List<LiveViewModel> getLiveViewEventsObject(final Context context) {
        List<LiveViewModel> loggedEvents = new ArrayList<>();

        Cursor accessCursor = null;
        try {
            accessCursor = DatabaseHelper.getInstance(context).getAccessByDescTime();
            if (accessCursor != null) {
                while (accessCursor.moveToNext()) {
                    LiveViewModel liveViewModel = new LiveViewModel();
                    liveViewModel.setAllowed(accessCursor.getInt(accessCursor.getColumnIndex("allowed")));
                    liveViewModel.setDaddr(accessCursor.getString(accessCursor.getColumnIndex("daddr")));
                    liveViewModel.setTime(accessCursor.getLong(accessCursor.getColumnIndex("time")));
                    liveViewModel.setUid(accessCursor.getInt(accessCursor.getColumnIndex("uid")));
                    loggedEvents.add(liveViewModel);
                }
            }
        } finally {
            if (accessCursor != null) {
                accessCursor.close();
            }
        }

        return loggedEvents;
    }

    /**
     * Returns the initial WebView scale as a percentage of a 600-pixel width, truncated: a 1080 px
     * wide display gives 1.8 × 100 = 180, and a 1000 px display gives 166.66…, which becomes 166.
     */
    private int getScale(final Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = width / 600.0;
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Closes the filter menu. It does nothing when the views are not bound yet or the menu is
     * already hidden; otherwise it restores full opacity and slides the menu out. getView() must
     * be non-null whenever the scroll view is visible.
     */
    private void hideGraphSettings(final Context context) {

        if (mGraphFilterSettingsScrollView == null) return;

        if (mGraphFilterSettingsScrollView.getVisibility() == View.VISIBLE) {

            mRootRelativeLayout.setAlpha(1f);

            final RelativeLayout graphFilterMenuRelativeLayout = getView().findViewById(R.id.relativeLayout_filterMenu);
            final Animation hideFilterSettingsMenuAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);

            mGraphFilterSettingsScrollView.setVisibility(View.INVISIBLE);
            graphFilterMenuRelativeLayout.startAnimation(hideFilterSettingsMenuAnimation);
            graphFilterMenuRelativeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * List-mode empty state: hides the list and shows the empty-screen layout; showViewState below
     * does the reverse.
     */
    private void hideViewState() {
        mLiveViewRecyclerView.setVisibility(View.GONE);
        mNoLiveViewDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a list reload: the rows are read on an io thread and applied by updateLiveViewEvents
     * on the main thread. Every trigger starts its own independent load, so overlapping calls each
     * update the list, and the last result to arrive is what stays shown.
     */
    private void liveViewEventsCall(final Context mContext) {
        Callable<List<LiveViewModel>> fileImportCallable = () -> {
            return getLiveViewEventsObject(mContext);
        };

        Observable.unsafeCreate(new OnSubscribeFromCallable<>(fileImportCallable))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<LiveViewModel>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<LiveViewModel> liveViewModelList) {
                        updateLiveViewEvents(mContext, liveViewModelList);
                    }
                });
    }

    /**
     * Runs on the io thread. The list begins with three fixed entries (recent 5, top 5, all apps)
     * whose package and display fields are both the label string, which is what
     * getAccessRecordsForGraph matches when one is tapped. Packages found in the access table
     * follow, except those named "(System)", one hard-coded package and disabled apps.
     * getResources() throws if the fragment has detached, and that error goes to onError.
     */
    private List<RMAppBasedGraphFilter> loadAppsListInBackground(final Context context) {
        List<RMAppBasedGraphFilter> appList = new ArrayList<>();

        RMAppBasedGraphFilter recent5Apps = new RMAppBasedGraphFilter(getResources().getString(R.string.recent_5_apps),
                getResources().getString(R.string.recent_5_apps));

        RMAppBasedGraphFilter top5Apps = new RMAppBasedGraphFilter(getResources().getString(R.string.top_5_apps),
                getResources().getString(R.string.top_5_apps));

        RMAppBasedGraphFilter allApps = new RMAppBasedGraphFilter(getResources().getString(R.string.all_apps),
                getResources().getString(R.string.all_apps));

        appList.add(recent5Apps);
        appList.add(top5Apps);
        appList.add(allApps);

        List<RMAppBasedGraphFilter> list = new ArrayList<>();

        Cursor filterAppsCursor = null;
        try {
            filterAppsCursor = DatabaseHelper
                    .getInstance(context).getApplicationListFromAccessRecords("access");
            final int pkgNameColumnIndex = filterAppsCursor.getColumnIndex("pkgname");

            filterAppsCursor.moveToPosition(-1);
            while (filterAppsCursor.moveToNext()) {
                String packageName = filterAppsCursor.getString(pkgNameColumnIndex);
                String applicationNamePerPackage = RedmorphUtils.getAppName(packageName, context);
                // Each package's display name is looked up before filtering, and that name is also
                // what the list is sorted by below.
                if (!applicationNamePerPackage.equalsIgnoreCase("(System)") &&
                        !packageName.equalsIgnoreCase("com.quavitec.intelligent.privacy.quantum.flare") &&
                        !RedmorphUtils.isDisabledApplication(packageName, context)) {
                    RMAppBasedGraphFilter item = new RMAppBasedGraphFilter(packageName, applicationNamePerPackage);
                    list.add(item);
                }
            }
        } finally {
            if (filterAppsCursor != null) {
                filterAppsCursor.close();
            }
        }

        // Only the app entries are sorted, case-insensitively by display name, so the three fixed
        // entries always stay at the top.
        Collections.sort(list, (rmAppBasedGraphFilter, t1) ->
                rmAppBasedGraphFilter.applicationName.compareToIgnoreCase(t1.applicationName));

        appList.addAll(list);
        return appList;
    }

    /**
     * Reloads the graph page and closes the filter menu; both filter-tap handlers and the refresh
     * and reset actions go through here.
     */
    private void refreshSpyderWeb() {
        if (mSpyderwebWebView != null) {
            mSpyderwebWebView.loadUrl("file:///android_asset/content/templates/spyderWeb.html");
            hideGraphSettings(getContext());
        }
    }

    /**
     * Enables JavaScript, attaches the page-load and alert handlers, and exposes WebAppInterface
     * to the page as "Android". It runs in onViewCreated before any loadUrl, since an added
     * interface only becomes visible to pages loaded after it is added.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupSpyderwebProperties(final Context mContext) {

        final WebSettings settings = mSpyderwebWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        mSpyderwebWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Shows or hides the empty-graph overlay from the flag left by the last
                // getAccessRecordsForGraph call.
                if (mAreSpyderwebNodesEmpty) {
                    mNoSpyderwebDataLayout.setVisibility(View.VISIBLE);
                } else {
                    mNoSpyderwebDataLayout.setVisibility(View.GONE);
                }

                mLoadingDots.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start closes the filter menu and shows the loading dots, which stay
                // visible until onPageFinished.
                hideGraphSettings(mContext);
                mLoadingDots.setVisibility(View.VISIBLE);
                mLoadingDots.startAnimation();
            }
        });
        mSpyderwebWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                new AlertDialog.Builder(mContext)
                        .setTitle("Do you want to reset your data?")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            result.confirm();
                            clearAccessRecords(mContext);
                            mSpyderwebWebView.reload();
                        })
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .create()
                        .show();

                return true;
            }
        });

        mSpyderwebWebView.setPadding(0, 0, 0, 0);
        // Applies the percentage computed by getScale so that page content sized for a width of
        // 600 fills the screen width.
        mSpyderwebWebView.setInitialScale(getScale(mContext));
        // Page script reaches the bridge methods as Android.getSpiderGraphDataModel(),
        // Android.resize(h) and Android.showToast(s).
        mSpyderwebWebView.addJavascriptInterface(new WebAppInterface(mContext), "Android");
    }

    /**
     * Three-step tour on an activity-level anchor: the graph toggle button, then the text toggle
     * button, then the filter menu item, which appears only if the graph is showing. The work is
     * posted 400 ms later and checks attachment again, because the fragment may detach in between.
     * Finishing or skipping stores COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED as true and clears
     * POPUP_VISIBLE.
     */
    private void showCoachMarkScreen(final Context context) {
        final Typeface font = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        if (!isAdded()) return;
        final SecuredSharedPreferences securedEditor = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        new Handler().postDelayed(() -> {
            if (getActivity() != null && isAdded()) {

                // Runs only while the fragment is flagged as visible to the user; otherwise
                // nothing is shown and no flags change.
                if (getUserVisibleHint()) {
                    // POPUP_VISIBLE is a shared flag: if it is already set the anchor is hidden,
                    // and if not this tour sets it; the tour is built in both cases.
                    if (securedEditor.getBoolean("POPUP_VISIBLE", false)) {
                        coachMarkAnchor.setVisibility(View.GONE);
                    } else {
                        coachMarkAnchor.setVisibility(View.VISIBLE);
                        securedEditor.edit().putBoolean("POPUP_VISIBLE", true).apply();
                    }

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    PunchHoleCoachMark coachMark = null;
                    TextView textView = (TextView) inflater.inflate(R.layout.sample_customised_punchhole_content, null);

                    textView.setText(context.getResources().getString(R.string.coachMark_live_view_toggle_spyderweb));

                    if (null != font) {
                        textView.setTypeface(font);
                    }

                    PunchHoleCoachMarkBuilder builder = new PunchHoleCoachMarkBuilder(getActivity(), coachMarkAnchor, textView);
                    View graphicsBtnView = getActivity().findViewById(R.id.radioBtn_graphicalRep);

                    // The tour starts only if the graph toggle button is found in the activity;
                    // otherwise coachMark stays null and nothing is shown.
                    if (graphicsBtnView != null) {
                        builder.targetView = graphicsBtnView;
                        builder.timeout = 0;
                        builder.punchHolePadding = 5;
                        builder.animationStyle = R.style.CoachMarkAnimation;
                        coachMark = new PunchHoleCoachMark(builder);
                    }

                    if (coachMark != null) {
                        coachMark.nextButton.setText("NEXT");
                        PunchHoleCoachMark coachMark1 = coachMark;
                        coachMark.testClickListener = view1 -> {
                            // The clicked view's tag is parsed as an int: 0 advances the tour and
                            // 1 ends it at once.
                            int position = Integer.parseInt(view1.getTag().toString());
                            switch (position) {
                                case 0: {
                                    // Walkthrough: the first NEXT makes the counter 1 and moves to
                                    // the text button; the second makes it 2 and either shows the
                                    // filter step or finishes; a third tap reaches default and
                                    // finishes.
                                    coachMarkScreenCounter++;
                                    if (isAdded()) {
                                        View toggleBtnView;
                                        switch (coachMarkScreenCounter) {
                                            case 1:
                                                toggleBtnView = getActivity().findViewById(R.id.radioBtn_textualRep);
                                                if (toggleBtnView != null) {
                                                    builder.targetView = toggleBtnView;
                                                    coachMark1.builder = builder;
                                                    coachMark1.initBuilder();
                                                    textView.setText(context.getResources().getString(R.string.coachMark_live_view_toggle_liveView));

                                                    // With the graph hidden, step 2 ends the tour
                                                    // instead of showing the filter item, so this step
                                                    // is labelled DONE.
                                                    if (mSpyderwebWebView != null && mSpyderwebWebView.getVisibility() == View.VISIBLE) {
                                                        coachMark1.nextButton.setText("NEXT");
                                                    } else {
                                                        coachMark1.nextButton.setText("DONE");
                                                    }
                                                    coachMark1.show();
                                                }
                                                break;
                                            case 2:
                                                toggleBtnView = getActivity().findViewById(R.id.menu_action_filter);
                                                if (toggleBtnView != null) {
                                                    if (mSpyderwebWebView != null && mSpyderwebWebView.getVisibility() == View.VISIBLE) {
                                                        builder.targetView = toggleBtnView;
                                                        coachMark1.builder = builder;
                                                        coachMark1.initBuilder();
                                                        textView.setText(context.getResources().getString(R.string.coachMark_live_view_menu_filter));
                                                        coachMark1.show();
                                                        coachMark1.nextButton.setText("DONE");
                                                    } else {
                                                        // Remove followed by put on the same key leaves it
                                                        // stored as true.
                                                        securedEditor.edit().remove("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED").apply();
                                                        securedEditor.edit().putBoolean("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED", true).apply();
                                                        coachMarkScreenCounter = 0;
                                                        coachMarkAnchor.setVisibility(View.GONE);
                                                        securedEditor.edit().putBoolean("POPUP_VISIBLE", false).apply();
                                                    }
                                                }
                                                break;
                                            default:
                                                coachMarkScreenCounter = 0;
                                                securedEditor.edit().remove("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED").apply();
                                                securedEditor.edit().putBoolean("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED", true).apply();
                                                coachMarkAnchor.setVisibility(View.GONE);
                                                securedEditor.edit().putBoolean("POPUP_VISIBLE", false).apply();
                                                break;
                                        }
                                    }
                                }
                                break;
                                case 1:
                                    coachMark1.dismiss();
                                    coachMarkScreenCounter = 0;
                                    securedEditor.edit().remove("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED").apply();
                                    securedEditor.edit().putBoolean("COACH_MARK_LIVE_VIEW_TOGGLE_COMPLETED", true).apply();
                                    coachMarkAnchor.setVisibility(View.GONE);
                                    securedEditor.edit().putBoolean("POPUP_VISIBLE", false).apply();
                                    break;
                            }
                        };
                        coachMark.show();
                    }
                }
            }
        }, 400);
    }

    /**
     * One-step tour pointing at the filter menu item, shown from changeLiveViewToggle. Any tap on
     * its buttons dismisses it, stores COACH_MARK_FILTER_MENU_COMPLETED as true so it is not
     * offered again, hides the anchor and clears POPUP_VISIBLE.
     */
    private void showCoachMarkScreenForFilter(final Context context) {
        final Typeface font = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        if (!isAdded()) return;

        final SecuredSharedPreferences securedEditor = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        new Handler().postDelayed(() -> {
            if (getActivity() != null && isAdded()) {

                if (getUserVisibleHint()) {
                    if (securedEditor.getBoolean("POPUP_VISIBLE", false)) {
                        coachMarkAnchor.setVisibility(View.GONE);
                    } else {
                        coachMarkAnchor.setVisibility(View.VISIBLE);
                        securedEditor.edit().putBoolean("POPUP_VISIBLE", true).apply();
                    }

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    PunchHoleCoachMark coachMark = null;
                    TextView textView = (TextView) inflater.inflate(R.layout.sample_customised_punchhole_content, null);

                    textView.setText(context.getResources().getString(R.string.coachMark_live_view_menu_filter));
                    textView.setTypeface(font);

                    PunchHoleCoachMarkBuilder builder = new PunchHoleCoachMarkBuilder(getActivity(), coachMarkAnchor, textView);
                    View graphicsBtnView = getActivity().findViewById(R.id.menu_action_filter);

                    if (graphicsBtnView != null) {
                        builder.targetView = graphicsBtnView;
                        builder.timeout = 0;
                        builder.punchHolePadding = 5;
                        builder.animationStyle = R.style.CoachMarkAnimation;
                        coachMark = new PunchHoleCoachMark(builder);
                    }

                    if (coachMark != null) {
                        coachMark.nextButton.setText("Done");
                        PunchHoleCoachMark coachMark1 = coachMark;
                        coachMark.testClickListener = view1 -> {
                            coachMark1.dismiss();
                            securedEditor.edit().remove("COACH_MARK_FILTER_MENU_COMPLETED").apply();
                            securedEditor.edit().putBoolean("COACH_MARK_FILTER_MENU_COMPLETED", true).apply();
                            coachMarkAnchor.setVisibility(View.GONE);
                            securedEditor.edit().putBoolean("POPUP_VISIBLE", false).apply();
                        };
                        coachMark.show();
                    }
                }
            }
        }, 400);
    }

    /**
     * Opens the filter menu only if it is hidden. It dims the root layout to 0.8, slides the menu
     * in and scrolls it to the top, then wires the two headings: "by apps" loads the app list in
     * the background, and "by duration" shows the hour options through the time adapter. The back
     * button is wired on every call, even when the menu was already open.
     */
    private void showGraphSettings(final Context context) {

        if (mGraphFilterSettingsScrollView != null) {

            if (mGraphFilterSettingsScrollView.getVisibility() != View.VISIBLE) {

                mRootRelativeLayout.setAlpha(0.8f);
                mGraphFilterSettingsScrollView.setVisibility(View.VISIBLE);

                // The scroll is posted 50 ms later so that it runs after the newly visible view
                // has been laid out.
                mGraphFilterSettingsScrollView
                        .postDelayed(() -> mGraphFilterSettingsScrollView.smoothScrollTo(0, 0), 50);

                final RelativeLayout graphFilterMenuRelativeLayout = getView().findViewById(R.id.relativeLayout_filterMenu);
                final Animation showFilterSettingsMenuAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);

                graphFilterMenuRelativeLayout.startAnimation(showFilterSettingsMenuAnimation);
                graphFilterMenuRelativeLayout.setVisibility(View.VISIBLE);

                mFilterByAppsTitleView.setOnClickListener(view -> {
                    mGraphFilterTitleView.setText(context.getResources().getString(R.string.graph_filter_title_byApps));

                    final Animation showGraphFilterScrollViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                    mGraphFilterScrollView.startAnimation(showGraphFilterScrollViewAnimation);
                    mGraphFilterScrollView.setVisibility(View.VISIBLE);

                    getAppsListToFilterByApps(context);
                });

                mFilterByDurationTitleView.setOnClickListener(view -> {
                    mGraphFilterTitleView.setText(context.getResources().getString(R.string.graph_filter_title_byDuration));

                    final Animation showGraphFilterScrollViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                    mGraphFilterScrollView.startAnimation(showGraphFilterScrollViewAnimation);
                    mGraphFilterScrollView.setVisibility(View.VISIBLE);

                    List<String> timeFilterOptionsList = new ArrayList<>();
                    timeFilterOptionsList.add(getResources().getString(R.string.filter_1_hour));
                    timeFilterOptionsList.add(getResources().getString(R.string.filter_2_hours));

                    mGraphFilterRecyclerView.setHasFixedSize(true);
                    WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
                    mGraphFilterRecyclerView.setLayoutManager(layoutManager);

                    if (rmTimeBasedGraphFilterAdapter == null) {
                        // Created on the first duration tap and reused afterwards; the fragment is
                        // passed as listener, so a tap on an option comes back through
                        // onItemClick(int).
                        rmTimeBasedGraphFilterAdapter = new RMTimeBasedGraphFilterAdapter(context, timeFilterOptionsList, this);
                    }

                    mGraphFilterRecyclerView.setAdapter(rmTimeBasedGraphFilterAdapter);
                });
            }
        }

        // Back closes the sub-list and starts another background load of the app list.
        mBackImageButton.setOnClickListener(view -> {
            final Animation hideGraphFilterScrollViewAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mGraphFilterScrollView.startAnimation(hideGraphFilterScrollViewAnimation);
            mGraphFilterScrollView.setVisibility(View.GONE);

            getAppsListToFilterByApps(context);
        });
    }

    /**
     * Toggles the filter menu from the menu item; it requires the views to be bound, because the
     * scroll view is dereferenced without a check.
     */
    private void showStatsAndSettings() {
        if (mGraphFilterSettingsScrollView.getVisibility() == View.VISIBLE) {
            hideGraphSettings(getContext());
        } else {
            showGraphSettings(getContext());
        }
    }

    private void showViewState() {
        mLiveViewRecyclerView.setVisibility(View.VISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces the filter list's layout manager and adapter on every load; the fragment is the
     * click listener, so app taps arrive in onItemClick(RMAppBasedGraphFilter).
     */
    private void updateAppsListUi(final Context context, List<RMAppBasedGraphFilter> appBasedGraphFilterList) {
        mGraphFilterRecyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
        mGraphFilterRecyclerView.setLayoutManager(layoutManager);

        graphFilterAdapter = new RMAppBasedGraphFilterAdapter(context, appBasedGraphFilterList, this);

        mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);
    }

    /**
     * Hides the loading dots and then applies the rows. An empty list switches to the empty state
     * and leaves any existing adapter as it was. The first non-empty list creates the adapter and
     * layout manager, and later lists are handed to the same adapter through
     * updateLiveViewObjects.
     */
    private void updateLiveViewEvents(final Context context, final List<LiveViewModel> loggedEvents) {
        mLoadingDots.setVisibility(View.GONE);

        if (loggedEvents.size() == 0) {
            hideViewState();
        } else {
            if (mLiveViewAdapter == null) {
                mLiveViewAdapter = new LiveViewAdapter(context, loggedEvents);
                WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(context);
                mLiveViewRecyclerView.setLayoutManager(linearLayoutManager);
                mLiveViewRecyclerView.setAdapter(mLiveViewAdapter);
            } else {
                mLiveViewAdapter.updateLiveViewObjects(loggedEvents);
            }

            if (loggedEvents.size() > 0) {
                showViewState();
            } else {
                hideViewState();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_liveview, menu);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_liveview, container, false);

        mLiveViewRecyclerView = rootView.findViewById(R.id.customList_liveView);
        TextView liveViewTextBtn = rootView.findViewById(R.id.text_liveView_selection_title);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mRootRelativeLayout = rootView.findViewById(R.id.relativeLayout_rootLayout);

        mToggleLiveViewRadioBtnGrp = rootView.findViewById(R.id.radioButtonGrp_toggleLiveView);
        mSpyderwebWebView = rootView.findViewById(R.id.webView_Spyderweb);
        mNoSpyderwebDataLayout = rootView.findViewById(R.id.relativeLayout_SpyderwebEmptyState);

        mNoLiveViewDataLayout = rootView.findViewById(R.id.relativeLayout_emptyScreen);
        TextView graphFiltersTitle = rootView.findViewById(R.id.text_graphFilters);
        mFilterByAppsTitleView = rootView.findViewById(R.id.text_filterByAppsTitle);
        mFilterByDurationTitleView = rootView.findViewById(R.id.text_filterByDurationTitle);

        TextView generalSection = rootView.findViewById(R.id.text_graphDisplaySection);
        mResetDataTitleView = rootView.findViewById(R.id.text_resetData);
        mRefreshDataTitleView = rootView.findViewById(R.id.text_refreshData);
        mGraphFilterRecyclerView = rootView.findViewById(R.id.recyclerView_graphFilter);
        mGraphFilterTitleView = rootView.findViewById(R.id.text_graphFilterTitle);
        mBackImageButton = rootView.findViewById(R.id.imageButton_back);
        mGraphFilterScrollView = rootView.findViewById(R.id.scrollView_graph_filter);
        mGraphFilterSettingsScrollView = rootView.findViewById(R.id.scrollView_filterMenu);

        TextView emptyScreenTitle = rootView.findViewById(R.id.text_emptyScreenTitle);
        TextView emptyScreenDesc = rootView.findViewById(R.id.text_emptyScreenDesc);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        final Typeface fontBold = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        final Typeface fontLight = ResourcesCompat.getFont(requireContext(), R.font.rubik_light);

        liveViewTextBtn.setTypeface(fontBold);
        emptyScreenTitle.setTypeface(fontBold);
        emptyScreenDesc.setTypeface(fontLight);
        graphFiltersTitle.setTypeface(fontBold);
        mFilterByAppsTitleView.setTypeface(fontBold);
        mFilterByDurationTitleView.setTypeface(fontBold);
        generalSection.setTypeface(fontBold);
        mResetDataTitleView.setTypeface(fontBold);
        mRefreshDataTitleView.setTypeface(fontBold);
        mGraphFilterTitleView.setTypeface(fontBold);

        return rootView;
    }

    @Override
    public void onDestroy() {

        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);

        // Dropping pending refresh messages keeps the handler from starting a load once the
        // fragment is gone; updateAdapter also checks isAdded.
        if (liveViewSyncHandler.hasMessages(LiveViewSyncHandler.SYNC_ADAPTER_WAIT)) {
            liveViewSyncHandler.removeMessages(LiveViewSyncHandler.SYNC_ADAPTER_WAIT);
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(RMAppBasedGraphFilter item) {
        String logMessage = "Filter graph by the application " + item.packageName;
        mIsGraphFilteredByApps = true;
        mFilterGraphBasedOnTime = -1;
        mShowSpyderWebForPackage = item.packageName;

        final Animation hideGraphFilterScrollViewAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(hideGraphFilterScrollViewAnimation);
        mGraphFilterScrollView.setVisibility(View.GONE);

        hideGraphSettings(getContext());
        refreshSpyderWeb();
    }

    @Override
    public void onItemClick(int hour) {
        String logMessage = "Filter graph by the duration " + hour;
        mIsGraphFilteredByApps = false;
        mFilterGraphBasedOnTime = hour;

        final Animation hideGraphFilterScrollViewAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(hideGraphFilterScrollViewAnimation);
        mGraphFilterScrollView.setVisibility(View.GONE);

        hideGraphSettings(getContext());
        refreshSpyderWeb();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final AdapterToFragmentEvent event) {
        if ("PageInfo".equalsIgnoreCase(event.message)) {
            if (isVisible() && getContext() != null) {
                hideGraphSettings(getContext());
                if (isAdded()) {
                    if (getActivity() != null) {
                        showCoachMarkScreen(getActivity());
                    }
                }
            }
        } else if ("urlSettingsUpdated".equalsIgnoreCase(event.message) || "AdapterUpdatedEvent".equalsIgnoreCase(event.message)) {
            final Context context = getContext();
            if (context != null) {
                liveViewEventsCall(context);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        mFilter = menu.findItem(R.id.menu_action_filter);
        if (mFilter != null) {

            if (mSpyderwebWebView != null && mSpyderwebWebView.getVisibility() == View.VISIBLE) {
                mFilter.setVisible(true);
            } else {
                mFilter.setVisible(false);
            }

            mFilter.setOnMenuItemClickListener(menuItem -> {
                showStatsAndSettings();
                return false;
            });
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        //Always load live view only
        new Handler().postDelayed(() -> {
            mToggleLiveViewRadioBtnGrp.setPosition(0, false);
        }, 100);

        super.onResume();
    }

    @Override
    public void onResumeFragment() {
        new Handler().postDelayed(() -> {
            Context context = getContext();
            if (context != null && isAdded()) {
                hideGraphSettings(context);
                liveViewSyncHandler.queue(LiveViewSyncHandler.SYNC_ADAPTER_WAIT);
            }
        }, 200);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only this key triggers a refresh; changes to every other preference are ignored.
        if ("clearCacheIsCompleted".equals(key)) {
            onResumeFragment();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mFilter != null && mFilter.isVisible()) {
            if (getContext() != null) {
                hideGraphSettings(getContext());
            }
        }
    }

    @Override
    public void onTrimMemory(final int memoryLevel) {
        if (memoryLevel >= TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        final Context context = requireContext();
        liveViewSyncHandler = new LiveViewSyncHandler(Looper.getMainLooper());
        Activity activity = requireActivity();

        final SecuredSharedPreferences securedEditor = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        securedEditor.registerOnSharedPreferenceChangeListener(this);

        // The registration check avoids EventBus's error on double registration when the view is
        // created again during the fragment's life.
        if (!EventBus.getDefault().isRegistered(LiveViewAndSpyderwebFragment.this)) {
            EventBus.getDefault().register(LiveViewAndSpyderwebFragment.this);
        }

        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);

        applyToggleBtnColorFilters(context, view);
        coachMarkAnchor = activity.findViewById(R.id.coachMarkAnchor);

        // Default graph filter is the recent-5 label, the same string the fixed list entry
        // carries.
        mShowSpyderWebForPackage = getResources().getString(R.string.recent_5_apps);

        setupSpyderwebProperties(context);

        // The reset dialog's OK clears the records, drops the app adapter, reloads the graph and
        // removes the CUSTOM_URL_AVAILABLE key if it is present.
        mResetDataTitleView.setOnClickListener(view2 -> new AlertDialog.Builder(requireActivity())
                .setTitle("Are you sure?")
                .setMessage("Clicking OK will reset the statistics")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    graphFilterAdapter = null;
                    clearAccessRecords(context);
                    dialog.dismiss();
                    refreshSpyderWeb();

                    if (securedEditor.contains("CUSTOM_URL_AVAILABLE")) {
                        securedEditor.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }

                })
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show());

        // Touching the graph closes the filter menu; returning false lets the WebView still
        // receive the touch.
        mSpyderwebWebView.setOnTouchListener((view1, motionEvent) -> {
            hideGraphSettings(context);
            return false;
        });

        mRefreshDataTitleView.setOnClickListener(view2 -> refreshSpyderWeb());

        mToggleLiveViewRadioBtnGrp.setOnClickedButtonListener((button, position) -> {
            switch (position) {
                // List mode: hides the filter item and the empty-graph overlay, shows the list,
                // starts a reload and sets the toggle tints to match applyToggleBtnColorFilters.
                case 0: //Textual
                    if (mFilter != null) mFilter.setVisible(false);

                    //Always load live view only
                    mLiveViewRecyclerView.setVisibility(View.VISIBLE);
                    mSpyderwebWebView.setVisibility(View.INVISIBLE);
                    mNoSpyderwebDataLayout.setVisibility(View.GONE);
                    liveViewEventsCall(context);

                    if (getView() != null) {
                        final RadioRealButton textBtn = getView().findViewById(R.id.radioBtn_textualRep);
                        final RadioRealButton graphicsBtn = getView().findViewById(R.id.radioBtn_graphicalRep);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor, null));
                            textBtn.setDrawableTint(context.getResources().getColor(R.color.white, null));
                        } else {
                            graphicsBtn.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor));
                            textBtn.setDrawableTint(context.getResources().getColor(R.color.white));
                        }
                    }

                    break;
                case 1:
                // Graph mode opens only when Utils.isDeviceSubscribed returns true; otherwise
                // TrialEndedActivity is started with isTrialPeriodEnded set to true.
                if (Utils.isDeviceSubscribed()) {
                    changeLiveViewToggle(context, securedEditor);
                } else {
                    Intent trialIntent = new Intent(context, TrialEndedActivity.class);
                    trialIntent.putExtra("isTrialPeriodEnded", true);
                    startActivity(trialIntent);
                }


                    break;
            }
        });

        // Initial state is list mode: the dots stay visible until updateLiveViewEvents hides them,
        // and the WebView is kept invisible, not gone.
        mLoadingDots.setVisibility(View.VISIBLE);
        liveViewEventsCall(context);
        mLiveViewRecyclerView.setVisibility(View.VISIBLE);
        mSpyderwebWebView.setVisibility(View.INVISIBLE);

        // Clearing both adapters makes the filter menu build fresh ones for this view on first
        // use.
        graphFilterAdapter = null;
        rmTimeBasedGraphFilterAdapter = null;

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        if (!visible) {
            UltimatePrivacyApplication.getInstance().getSecurePreferences().edit().putBoolean("POPUP_VISIBLE", false).apply();
            if (coachMarkAnchor != null) {
                coachMarkAnchor.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Bridge object exposed to the page as "Android". Its annotated methods run on a WebView
     * background thread rather than the main thread, which is why resize switches to the UI thread
     * while the data call reads the database directly.
     */
    public class WebAppInterface {
        public final Context mContext;

        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getSpiderGraphDataModel() {
            // Uses the fragment's current context, not mContext, and returns the JSON text to the
            // page, or null when building it failed.
            JSONObject jsonObject = getAccessRecordsForGraph(getContext());
            if (jsonObject != null) {
                return jsonObject.toString();
            }
            return null;
        }

        @JavascriptInterface
        public void resize(final float height) {

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (isAdded()) {
                        mSpyderwebWebView.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
                                (int) (height * getResources().getDisplayMetrics().density)));
                    }
                });
            }
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, "Message from JS ==> " + toast, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Linear layout manager used for all three lists; it catches IndexOutOfBoundsException during
     * child layout and prints it instead of letting it propagate.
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
     * Handler on the main looper that turns a message with what equal to SYNC_ADAPTER_WAIT into a
     * list reload when the fragment is attached. Each queued message starts its own load, and
     * other what values are ignored.
     */
    public final class LiveViewSyncHandler extends Handler {
        private static final int SYNC_ADAPTER_WAIT = 7;

        public LiveViewSyncHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case SYNC_ADAPTER_WAIT:
                    updateAdapter();
                    break;
            }
        }

        private void updateAdapter() {
            final Context context = getContext();
            if (context != null && isAdded())
                liveViewEventsCall(context);
        }

        /**
         * Sends an empty message whose what is the given value, with no delay, through the
         * fragment's current handler field; every caller passes SYNC_ADAPTER_WAIT.
         */
        public void queue(final int seconds) {
            liveViewSyncHandler.sendEmptyMessage(seconds);
        }
    }
}
