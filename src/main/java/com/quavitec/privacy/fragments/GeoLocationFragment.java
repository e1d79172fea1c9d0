/*
 * Shows where recorded network connections went, grouped by the "country" column, either as a pie
 * chart of per-country shares or as an expandable list of connections per country. The data comes
 * from today's "access" table or the "access_previous_day" table and can be narrowed to one app. A
 * handful of fields (showTodaysData, showGraphicalView, fragmentPosition, selectedPkgName,
 * selectedAppName) hold the current selection. Changes to the day, view type, subset or app filter
 * each update those fields and then call reloadUIComponents, which picks the chart or the list
 * path. EventBus events, received only between onResume and onPause, set the subset and trigger a
 * reload once GeoLocationService work is reported as "SUCCESS".
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.adapters.GeoLocationListAdapter;
import com.quavitec.privacy.adapters.RMAppBasedGraphFilterAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.GeoLocationListData;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;
import com.quavitec.privacy.services.GeoLocationService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifTextView;

/**
 * Implements OnGraphViewItemClickListener so the app filter adapter can call onItemClick with the
 * app the user picked. Every view field is bound in onCreateView and only used after that, so the
 * view must be created before any other method runs.
 */
public class GeoLocationFragment extends Fragment implements OnGraphViewItemClickListener {

    public final String TAG = "GeoLocationFragment";

    public PieChart mConnectionsPieChart;
    public ExpandableListView mConnectionsExpandableList;
    public TextView mSelectionTitle, mGeneratingReportView, mPercentageText, mCountryText;
    public TextView mAllowedConnectionsTitleView, mAllowedConnectionsValueView;
    public TextView mBlockedConnectionTitleView, mBlockedConnectionsValueView;

    public ImageView mFilterImageView;
    /**
     * mGeneratingReportLayout holds the "generate report" prompt shown when there is nothing to
     * chart or list; mRegenerateGraphLayout holds the last-updated time and the regenerate button
     * shown under a rendered chart.
     */
    public RelativeLayout mGeolocationRootLayout, mGeneratingReportLayout, mRegenerateGraphLayout;
    /**
     * The visibility of mFilterMenuLayout is the only record of whether the app filter menu is
     * open; the filter icon, the root touch listener and onItemClick all test it.
     */
    public RelativeLayout mListViewLayout, mFilterMenuLayout;
    /**
     * Spinner made visible at the start of each chart or list build and hidden again when the
     * build finishes or falls back to the empty layout.
     */
    public LoadingDots mLoadingView;
    public RecyclerView mGraphFilterRecyclerView;
    public Button mGenerateReport, mTodaysDataButton, mYesterdayDataButton;
    public Button mReGenerateReportButton;
    public RadioRealButtonGroup mToggleViewTypeRadioGroup;

    public Typeface mRubikMedium, mRubikRegular;
    public LinearLayout mStatsLinearLayout;
    public TextView mEmptyTextView;
    public TextView mLastUpdatedTextTitle, mLastUpdatedTextValue;
    public GifTextView mGeneratingGraphGif;
    public LoadingDots mPleaseWaitLoadingDots;
    public TextView mPleaseWaitGeneratingText;

    /**
     * Which subset of connections to show: 0 is all rows, 1 is rows whose block_flag is 0, 2 is
     * rows whose block_flag is 1. It is set from ActivityToFragmentEvent; any other value gives a
     * zero total in the chart and an unfilled list.
     */
    public int fragmentPosition = 0;
    /**
     * Drawn as the pie chart's centre text; reset to the "all apps" string whenever the day
     * changes or the filter is cleared.
     */
    public String selectedAppName;
    /**
     * Chooses the table for every query here: true reads "access", false reads
     * "access_previous_day". It is set only by updateToggleTypeButtonsUI.
     */
    public boolean showTodaysData = true;
    /**
     * True renders the pie chart, false builds the expandable list; flipped by the view type radio
     * group before it reloads.
     */
    public boolean showGraphicalView = true;
    /**
     * Cached filter list adapter. getAppsListToFilterByApps reuses it while it is non-null, so it
     * is set back to null whenever the day changes, because its app list was built from the other
     * table.
     */
    public RMAppBasedGraphFilterAdapter graphFilterAdapter = null;

    /**
     * Package passed unchanged to every DatabaseHelper query here. It becomes empty whenever "all
     * apps" is chosen or the day changes.
     */
    public String selectedPkgName = "";

    /**
     * Inflates the layout and binds all view fields and both fonts. It attaches no listeners and
     * loads no data; onViewCreated does that once these references exist.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // Inflate the Layout
        View layoutToReturn = layoutInflater.inflate(R.layout.fragment_geo_location, viewGroup, false);
        // Get All Objects Reference
        mToggleViewTypeRadioGroup = layoutToReturn.findViewById(R.id.radioButtonGrp_toggleView);
        mFilterImageView = layoutToReturn.findViewById(R.id.imageView_filter);
        mYesterdayDataButton = layoutToReturn.findViewById(R.id.button_yesterdayData);
        mTodaysDataButton = layoutToReturn.findViewById(R.id.button_todayData);
        mAllowedConnectionsTitleView = layoutToReturn.findViewById(R.id.text_allowedTitle);
        mAllowedConnectionsValueView = layoutToReturn.findViewById(R.id.text_allowedValue);
        mBlockedConnectionTitleView = layoutToReturn.findViewById(R.id.text_blockedTitle);
        mBlockedConnectionsValueView = layoutToReturn.findViewById(R.id.text_blockedValue);
        mConnectionsPieChart = layoutToReturn.findViewById(R.id.piechart_connections);
        mSelectionTitle = layoutToReturn.findViewById(R.id.text_view_selection_title);
        // Setup Fonts
        mRubikMedium = ResourcesCompat.getFont(requireContext(), R.font.rubik_medium);
        mRubikRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        mSelectionTitle.setTypeface(mRubikRegular);
        mStatsLinearLayout = layoutToReturn.findViewById(R.id.linearLayout_stats);
        mGeneratingReportLayout = layoutToReturn.findViewById(R.id.relativeLayout_fetchingData);
        mGeneratingReportView = layoutToReturn.findViewById(R.id.text_generatingReport);
        mListViewLayout = layoutToReturn.findViewById(R.id.relativeLayout_listView);
        mCountryText = layoutToReturn.findViewById(R.id.text_country);
        mPercentageText = layoutToReturn.findViewById(R.id.text_percentage);
        mConnectionsExpandableList = layoutToReturn.findViewById(R.id.expandableLV_connections);
        mGraphFilterRecyclerView = layoutToReturn.findViewById(R.id.recyclerView_graphFilter);
        mFilterMenuLayout = layoutToReturn.findViewById(R.id.relativeLayout_filterMenu);
        mGeolocationRootLayout = layoutToReturn.findViewById(R.id.relativeLayout_geoRootLayout);
        mLoadingView = layoutToReturn.findViewById(R.id.loadingDots);
        mGenerateReport = layoutToReturn.findViewById(R.id.button_generateReport);
        mRegenerateGraphLayout = layoutToReturn.findViewById(R.id.relativeLayout_lastUpdated);
        mLastUpdatedTextTitle = layoutToReturn.findViewById(R.id.text_updateTrackerDefinitionDesc);
        mLastUpdatedTextValue = layoutToReturn.findViewById(R.id.text_lastUpdatedTimeValue);
        mReGenerateReportButton = layoutToReturn.findViewById(R.id.button_regenerateGraph);
        mPleaseWaitGeneratingText = layoutToReturn.findViewById(R.id.text_updating);
        mPleaseWaitLoadingDots = layoutToReturn.findViewById(R.id.mUpdating);
        mEmptyTextView = layoutToReturn.findViewById(R.id.text_emptyView);
        mGeneratingGraphGif= layoutToReturn.findViewById(R.id.image_generatingReport);


        // Return the View
        return layoutToReturn;
    }

    /**
     * Wiring order matters. applyDefaultValuesToUI clicks the today button, which already runs a
     * first reload with the default graphical view. The chart is then hidden and set up again with
     * the current fields, and the listeners for filter, touch, generate and regenerate are
     * attached last.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Save Context
        final Context context = getContext();

        // Get Secured Preferences
        final SecuredSharedPreferences preferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // Set Default UI
        applyDefaultValuesToUI(context);

        // Same value the today click inside applyDefaultValuesToUI has just set; it keeps the
        // centre text correct for the chart set up below.
        selectedAppName = context.getResources().getString(R.string.all_apps);

        mEmptyTextView.setTypeface(mRubikRegular);
        // Hidden here; the render that follows makes the chart visible again only when the query
        // returns rows, and otherwise showEmptyDataLayout keeps it gone.
        mConnectionsPieChart.setVisibility(View.GONE);

        // Setup Graph
        setDefaultPieChartProperties(getContext(), fragmentPosition);


        //Apply Color Filter
        mFilterImageView.setColorFilter(
                new PorterDuffColorFilter(
                        context.getResources().getColor(R.color.rmThemeColor, null),
                        PorterDuff.Mode.SRC_IN));
        mCountryText.setTypeface(mRubikRegular);
        mPercentageText.setTypeface(mRubikRegular);

        // Add Listener for Filter ImageView
        mFilterImageView.setOnClickListener(v -> {
            if (mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() != View.VISIBLE) {
                showFilterMenu(context);
            } else {
                hideFilterMenu(context);
            }
        });

        // Forces the first menu opening to build a new adapter from a fresh query.
        graphFilterAdapter = null;

        // Handle the touch events on parent layout
        mGeolocationRootLayout.setOnTouchListener((v, event) -> {
            hideFilterMenu(getContext());
            return false;
        });
        mConnectionsPieChart.setOnClickListener(v -> hideFilterMenu(getContext()));

        // Starts the geolocation work and greys out the button at half alpha. hideUpdatingLayout
        // re-enables it on the "SUCCESS" event. Because that subscriber is MAIN_ORDERED, a SUCCESS
        // posted synchronously inside startGeolocationService is still handled after this
        // disabling.
        mGenerateReport.setOnClickListener(v -> {
            startGeolocationService(context);
            mGeneratingGraphGif.setBackgroundResource(R.drawable.ic_generate_graph);
            mGenerateReport.setEnabled(false);
            mGenerateReport.setClickable(false);
            mGenerateReport.setAlpha(0.5f);
        });
        mLastUpdatedTextTitle.setTypeface(mRubikRegular);
        mLastUpdatedTextValue.setTypeface(mRubikMedium);
        mReGenerateReportButton.setTypeface(mRubikRegular);


        // Shows the time stored under "geolocation_last_updated_time"; it stays blank until
        // something writes that key.
        mLastUpdatedTextValue.setText(preferences.getString("geolocation_last_updated_time", ""));
        // Unlike the generate button, this one also swaps the last-updated text for the "please
        // wait" indicator until the SUCCESS event arrives.
        mReGenerateReportButton.setOnClickListener(v -> {
            startGeolocationService(context);
            showUpdatingGraphLayout();
        });
    }

    /**
     * Index 0 selects today and 1 selects yesterday. Each swaps the selected and unselected
     * backgrounds and text colours and sets showTodaysData. Callers must run this before
     * reloadUIComponents so the reload reads the new table. Any other index changes nothing.
     */
    private void updateToggleTypeButtonsUI(int viewIndex) {
        switch (viewIndex) {
            case 0:
                showTodaysData = true;
                mTodaysDataButton.setBackgroundResource(R.drawable.background_geolocation_selected_button);
                mTodaysDataButton.setTextColor(getResources().getColor(R.color.white));
                mYesterdayDataButton.setBackgroundResource(R.drawable.background_geolocation_unselected_button);
                mYesterdayDataButton.setTextColor(getResources().getColor(R.color.rmThemeColor));
                break;
            case 1:
                showTodaysData = false;
                mTodaysDataButton.setBackgroundResource(R.drawable.background_geolocation_unselected_button);
                mTodaysDataButton.setTextColor(getResources().getColor(R.color.rmThemeColor));
                mYesterdayDataButton.setBackgroundResource(R.drawable.background_geolocation_selected_button);
                mYesterdayDataButton.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Registration is paired with unregister in onPause, so events reach this fragment only while
     * it is resumed. EventBus throws if the same subscriber is registered twice, which this
     * pairing avoids.
     */
    @Override
    public void onResume() {

        // Register Event Bus
        EventBus.getDefault().register(this);

        super.onResume();
    }

    /**
     * Handles only the message "ShoFragmentWithPosition", compared ignoring case. The position
     * from the event picks the subset, and the allowed/blocked stats row is meant only for
     * position 0. For position 0 a reload that finds no rows hides that row again through
     * showEmptyDataLayout.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        // Check for SubTab Selection
        if ("ShoFragmentWithPosition".equalsIgnoreCase(event.message)) {
            fragmentPosition = event.position;

            if (fragmentPosition == 0) {
                // Show All Connections Stats Layout
                mStatsLinearLayout.setVisibility(View.VISIBLE);
            } else {
                // Hide All Connections Stats Layout
                mStatsLinearLayout.setVisibility(View.GONE);
            }


            // Reload Data
            reloadUIComponents(getContext());
        }
    }

    /**
     * Attaches the view type and day listeners and triggers the initial load. Radio position 0 is
     * the textual list (showGraphicalView false) and position 1 is the chart; the icon tint
     * follows the choice. Each selection ends in a reload.
     */
    private void applyDefaultValuesToUI(Context context) {
        Typeface rubikFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        mToggleViewTypeRadioGroup.setOnClickedButtonListener((button, position) -> {
            switch (position) {
                case 0:
                    showGraphicalView = false;
                    updateViewTypeToggleUI(context, true);
                    break;
                case 1:
                    showGraphicalView = true;
                    updateViewTypeToggleUI(context, false);
                    break;
            }
            reloadUIComponents(context);
        });

        // After 100 ms on the main thread's handler, tints the toggle icons as if the graphical
        // view is selected, matching showGraphicalView's default of true. updateViewTypeToggleUI
        // does nothing if the view is gone by then.
        new Handler().postDelayed(() -> updateViewTypeToggleUI(context, false), 100);

        // Both day buttons clear the app filter and the cached adapter before switching tables,
        // because an app chosen for one day may have no rows in the other.
        mTodaysDataButton.setOnClickListener(v -> {
            graphFilterAdapter = null;
            selectedPkgName = "";
            selectedAppName = context.getResources().getString(R.string.all_apps);
            updateToggleTypeButtonsUI(0);
            reloadUIComponents(context);
        });
        mYesterdayDataButton.setOnClickListener(v -> {
            graphFilterAdapter = null;
            selectedPkgName = "";
            selectedAppName = context.getResources().getString(R.string.all_apps);
            updateToggleTypeButtonsUI(1);
            // If the helper returns any rows for the previous-day table and the service's static
            // isServiceRunning flag is false, starts the service for that table. The reload below
            // runs either way, so the current data shows while the service works.
            if (DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry("access_previous_day", true, 0).size() > 0 && !GeoLocationService.isServiceRunning) {
                startGeolocationService(context);
            }
            reloadUIComponents(context);
        });
        mTodaysDataButton.setTypeface(rubikFont);
        mYesterdayDataButton.setTypeface(rubikFont);

        // By default Simulate Todays Data
        mTodaysDataButton.performClick();

        // If There is no data in the previous day table then disable the button
        if (!DatabaseHelper.getInstance(context).isPreviousDayTableExists()) {
            mYesterdayDataButton.setClickable(false);
            mYesterdayDataButton.setEnabled(false);
            mYesterdayDataButton.setAlpha(0.5f);
        }

        mAllowedConnectionsTitleView.setTypeface(rubikFont);
        mBlockedConnectionTitleView.setTypeface(rubikFont);
        mAllowedConnectionsValueView.setTypeface(mRubikMedium);
        mBlockedConnectionsValueView.setTypeface(mRubikMedium);
        mGeneratingReportView.setTypeface(mRubikMedium);
    }

    /**
     * The selected type's icon is tinted white and the other gets the theme colour. Tinting is
     * skipped below API 23, and nothing happens while the fragment has no view.
     */
    private void updateViewTypeToggleUI(Context context, boolean showTextualView) {
        View fragmentView = getView();
        if (fragmentView != null) {
            RadioRealButton textualButton = fragmentView.findViewById(R.id.radioBtn_textualRep);
            RadioRealButton graphicalButton = fragmentView.findViewById(R.id.radioBtn_graphicalRep);
            if (showTextualView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    graphicalButton.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor, null));
                    textualButton.setDrawableTint(context.getResources().getColor(R.color.white, null));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    graphicalButton.setDrawableTint(context.getResources().getColor(R.color.white, null));
                    textualButton.setDrawableTint(context.getResources().getColor(R.color.rmThemeColor, null));
                }
            }
        }
    }

    /**
     * Applies the fixed chart styling, renders the data, then runs the 1400 ms vertical grow
     * animation on every call. reloadUIComponents calls this and then renderPieChartForConnections
     * again, so the query also runs a second time per graphical reload.
     */
    private void setDefaultPieChartProperties(Context context, int fragmentPosition) {

        // configure pie chart
        mConnectionsPieChart.setUsePercentValues(true);
        mConnectionsPieChart.getDescription().setEnabled(false);
        mConnectionsPieChart.setExtraOffsets(5, 5, 5, 5);
        // Deceleration after a rotation fling: 0 stops at once, and values nearer 1 let the chart
        // spin longer.
        mConnectionsPieChart.setDragDecelerationFrictionCoef(0.55f);
        // enable hole and configure
        mConnectionsPieChart.setDrawHoleEnabled(true);
        // Below API 23 the hole keeps the library's default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectionsPieChart.setHoleColor(context.getResources().getColor(R.color.geo_location_piechart_circle_bg, null));
        }
        // set a transparent circle
        mConnectionsPieChart.setTransparentCircleColor(Color.WHITE);
        // enable rotation of the chart by touch
        mConnectionsPieChart.setRotationAngle(0);
        mConnectionsPieChart.setRotationEnabled(true);
        mConnectionsPieChart.setHighlightPerTapEnabled(true);

        //Render the Grpah
        renderPieChartForConnections(context, fragmentPosition);

        mConnectionsPieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend legend = mConnectionsPieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);
        // The legend is disabled, so the alignment settings above have no visible effect unless it
        // is enabled again.
        legend.setEnabled(false);
    }

    /**
     * Runs the queries synchronously on the caller's thread. It counts cursor rows per "country"
     * value and the rows with block_flag 1, and divides by a separate count query. Countries above
     * 2% become slices; the rest, "Unknown" and rounding leftovers go into "Others". Example:
     * total 200 with A=150, B=46, C=4 gives 75.0 and 23.0 as slices, C at exactly 2.0 is dropped,
     * and Others gets 2.0.
     */
    private void renderPieChartForConnections(Context context, int fragmentPosition) {
        //Show Loading & Hide Other Layouts
        mListViewLayout.setVisibility(View.GONE);
        mGeneratingReportLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        Cursor cursor = null;
        // Only blockCount starts at 0. totalCount gets its value in every branch of the switch
        // below.
        float totalCount, blockCount = 0;

        DatabaseHelper helper = DatabaseHelper.getInstance(getContext());
        Map<String, Integer> geoStatsMap = new HashMap<>();
        try {
            String tableToAccess;
            if (showTodaysData) {
                tableToAccess = "access";
            } else {
                tableToAccess = "access_previous_day";
            }
            // Each position passes a different boolean and int to both the row query and the count
            // query. The total used for the percentages comes from the count query, not from the
            // rows walked below.
            switch (fragmentPosition) {
                case 0:
                    cursor = helper.getAccessGeoByBlockFlag(tableToAccess, selectedPkgName, true, 0);
                    totalCount = helper.getAccessGeoByBlockFlagCount(tableToAccess, selectedPkgName, true, 0);
                    break;
                case 1:
                    cursor = helper.getAccessGeoByBlockFlag(tableToAccess, selectedPkgName, false, 0);
                    totalCount = helper.getAccessGeoByBlockFlagCount(tableToAccess, selectedPkgName, false, 0);
                    break;
                case 2:
                    cursor = helper.getAccessGeoByBlockFlag(tableToAccess, selectedPkgName, false, 1);
                    totalCount = helper.getAccessGeoByBlockFlagCount(tableToAccess, selectedPkgName, false, 1);
                    break;
                default:
                    totalCount = 0;
                    break;
            }
            // With no cursor or no rows, shows the empty layout and returns. The finally block
            // still closes the cursor on that return.
            if (cursor != null && cursor.moveToFirst()) {

                int countryIndex = cursor.getColumnIndex("country");
                int blockFlagIndex = cursor.getColumnIndex("block_flag");

                do {
                    String countryOrSource = cursor.getString(countryIndex);
                    // Repeated countries add one to their count. Every value put in the map is
                    // non-null, so the fallback to 0 is never taken. A SQL NULL country becomes a
                    // null key, which HashMap allows.
                    if (geoStatsMap.keySet().contains(countryOrSource)) {
                        Integer count = geoStatsMap.get(countryOrSource);
                        geoStatsMap.put(countryOrSource, count != null ? count + 1 : 0);
                    } else {
                        geoStatsMap.put(countryOrSource, 1);
                    }

                    // Counts rows flagged 1 in the queried subset; the result feeds only the stats
                    // row shown for position 0.
                    int blockFlag = cursor.getInt(blockFlagIndex);
                    if (blockFlag == 1) {
                        blockCount++;
                    }
                } while (cursor.moveToNext());
            } else {
                showEmptyDataLayout(context);
                return;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        String msg = "totalCount: " + totalCount + ", geoStatsMap: " + geoStatsMap.size();


        mConnectionsPieChart.setUsePercentValues(true);
        // CREATE PIE ENTRIES
        List<PieEntry> pieEntries = new ArrayList<>();
        // HashMap key order is unspecified, so slice order, and with it which colour each country
        // gets, does not follow the counts.
        Set<String> tempHs = geoStatsMap.keySet();

        // Forces '.' as the decimal separator so that Float.valueOf can parse df2's output in
        // locales that use a comma.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');

        DecimalFormat df2 = new DecimalFormat("##.##");
        df2.setDecimalFormatSymbols(symbols);

        float dataPercentage = 0;
        for (String str : tempHs) {
            int countryCount = 0;
            float perc;
            Integer val = geoStatsMap.get(str);
            if (val != null) {
                countryCount = val;
            }
            perc = (((float) countryCount) * 100) / (float) totalCount;
            // Rounds to at most two decimals through a format-and-parse round trip, for example
            // 33.3333 becomes "33.33" and then 33.33f.
            perc = Float.valueOf(df2.format(perc));
            // The test is strictly greater than 2, so a country at exactly 2.00% goes into Others.
            // "Unknown" always goes into Others, compared ignoring case.
            if (perc > 2 && !"Unknown".equalsIgnoreCase(str)) {
                dataPercentage += perc;
                pieEntries.add(new PieEntry(perc, str));
            } else {
                continue;
            }
        }

        // Others is 100 minus the sum of the kept slices, so it also absorbs rounding. If every
        // country falls under the threshold, Others is the only slice at 100. If the kept slices
        // add up to 100 or more, no Others slice is added.
        if (dataPercentage < 100) {
            float percRemaining = 100 - dataPercentage;
            pieEntries.add(new PieEntry(percRemaining, "Others"));
        }

        // CREATE PIE DATA SET
        PieDataSet dataSet = new PieDataSet(pieEntries, "Geolocation");
        dataSet.setSliceSpace(0.5f);
        dataSet.setSelectionShift(10f);
        // MPAndroidChart picks slice colours by index modulo the colour array length, so colours
        // repeat when there are more slices than colours.
        dataSet.setColors(FirewallConstants.GEO_LOCATION_GRAPH_COLORS);
        dataSet.setValueTextColor(Color.BLACK);
        dataSet.setValueLinePart1OffsetPercentage(80.f);
        dataSet.setValueLinePart1Length(0.2f);
        dataSet.setValueLinePart2Length(0.4f);
        // Country labels go outside the slices on leader lines and the percentages go inside,
        // drawn in white by the data-level colour set below.
        dataSet.setXValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData data = new PieData(dataSet);

        // With setUsePercentValues(true) the chart shows each entry as a share of the entries'
        // sum. The entries already add up to about 100, so the shown values match the computed
        // percentages, and PercentFormatter appends "%".
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        mConnectionsPieChart.setData(data);
        mConnectionsPieChart.setEntryLabelColor(Color.BLACK);

        // undo all highlights
        mConnectionsPieChart.highlightValues(null);
        mConnectionsPieChart.setDrawCenterText(true);
        mConnectionsPieChart.setCenterTextColor(Color.WHITE);
        mConnectionsPieChart.setCenterText(selectedAppName);
        mConnectionsPieChart.setCenterTextSize(15);
        mConnectionsPieChart.setCenterTextTypeface(mRubikMedium);
        mConnectionsPieChart.invalidate();
        // Example: total 200 with 50 blocked rows gives a blockPerc of 25, shown as " 25%" blocked
        // and " 75%" allowed. The row stays untouched for other positions or a zero total.
        if (fragmentPosition == 0 && totalCount > 0) {
            mStatsLinearLayout.setVisibility(View.VISIBLE);
            float blockPerc = ((float) blockCount * 100 / totalCount);
            mAllowedConnectionsValueView.setText(" " + df2.format((100f - blockPerc)) + "%");
            mBlockedConnectionsValueView.setText(" " + df2.format(blockPerc) + "%");
        }
        //Show Graph Layout
        mLoadingView.setVisibility(View.GONE);
        mConnectionsPieChart.setVisibility(View.VISIBLE);
        // The regenerate bar appears only after a successful render; showEmptyDataLayout sets it
        // to INVISIBLE.
        mRegenerateGraphLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Builds per-country lists of GeoLocationListData off the main thread, then attaches a
     * GeoLocationListAdapter on the main thread. It issues one query for every position and
     * filters by block_flag in Java. The background step reads showTodaysData, selectedPkgName and
     * fragmentPosition when it runs, not when it is started.
     */
    @SuppressLint("StaticFieldLeak")
    private void showAllowedAndBlockedList(Context context) {
        //Show Loading & Hide Other Layouts
        mConnectionsPieChart.setVisibility(View.GONE);
        mGeneratingReportLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Void, Void>() {

            // Only the map for the current fragmentPosition is filled; the other two stay empty.
            public Map<String, List<GeoLocationListData>> mAllowedConnectionsDataMap, mBlockedConnectsionDataMap, mAllConnectionsDataMap;

            @Override
            public void onPreExecute() {
                // The maps are created on the main thread before doInBackground starts, so the
                // background loop always has non-null maps to fill.
                mAllConnectionsDataMap = new HashMap<>();
                mAllowedConnectionsDataMap = new HashMap<>();
                mBlockedConnectsionDataMap = new HashMap<>();
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... params) {
                Cursor cursor = null;
                try {
                    String tableToAccess;
                    if (showTodaysData) {
                        tableToAccess = "access";
                    } else {
                        tableToAccess = "access_previous_day";
                    }
                    // Always uses the position-0 arguments. Positions 1 and 2 are narrowed below
                    // by block_flag 0 or 1.
                    cursor = DatabaseHelper.getInstance(context).getAccessGeoByBlockFlag(tableToAccess, selectedPkgName, true, 0);
                    if (cursor != null && cursor.moveToFirst()) {

                        int countryIndex = cursor.getColumnIndex("country");
                        int blockFlagIndex = cursor.getColumnIndex("block_flag");
                        int pkgNameIndex = cursor.getColumnIndex("pkgname");
                        int domainIndex = cursor.getColumnIndex("daddr");
                        do {
                            String countryOrSource = cursor.getString(countryIndex);
                            String packageNmae = cursor.getString(pkgNameIndex);
                            String domain = cursor.getString(domainIndex);
                            int blockFlag = cursor.getInt(blockFlagIndex);
                            // The "time" and "uid" column indexes are looked up again on every
                            // row; the other indexes are read once before the loop.
                            long time = cursor.getLong(cursor.getColumnIndex("time"));
                            int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                            // Position 0 keeps every row, 1 keeps block_flag 0, 2 keeps block_flag
                            // 1, and any other position keeps nothing. In each branch an existing
                            // country list is appended to, otherwise a new list is created. Every
                            // kept row also makes one getIPAddressFromQName lookup for its domain.
                            switch (fragmentPosition) {
                                case 0:
                                    if (mAllConnectionsDataMap.containsKey(countryOrSource)) {
                                        List<GeoLocationListData> packageNamesList = mAllConnectionsDataMap.get(countryOrSource);
                                        GeoLocationListData data = new GeoLocationListData();
                                        data.packageName = packageNmae;
                                        data.domain = domain ;
                                        data.blockFlag = blockFlag;
                                        data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                        data.time = time;
                                        data.uid = uid;
                                        if (packageNamesList != null) {
                                            packageNamesList.add(data);
                                            mAllConnectionsDataMap.put(countryOrSource, packageNamesList);
                                        }
                                    } else {
                                        List<GeoLocationListData> packageNamesList = new ArrayList<>();
                                        GeoLocationListData data = new GeoLocationListData();
                                        data.packageName = packageNmae;
                                        data.domain = domain ;
                                        data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                        data.blockFlag = blockFlag;
                                        packageNamesList.add(data);
                                        data.time = time;
                                        data.uid = uid;
                                        mAllConnectionsDataMap.put(countryOrSource, packageNamesList);
                                    }
                                    break;
                                case 1:
                                    if (blockFlag == 0) {
                                        if (mAllowedConnectionsDataMap.containsKey(countryOrSource)) {
                                            List<GeoLocationListData> packageNamesList = mAllowedConnectionsDataMap.get(countryOrSource);
                                            GeoLocationListData data = new GeoLocationListData();
                                            data.packageName = packageNmae ;
                                            data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                            data.domain = domain;
                                            data.blockFlag = blockFlag;
                                            data.time = time;
                                            data.uid = uid;
                                            if (packageNamesList != null) {
                                                packageNamesList.add(data);
                                                mAllowedConnectionsDataMap.put(countryOrSource, packageNamesList);
                                            }
                                        } else {
                                            List<GeoLocationListData> packageNamesList = new ArrayList<>();
                                            GeoLocationListData data = new GeoLocationListData();
                                            data.packageName = packageNmae;
                                            data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                            data.domain = domain ;
                                            data.blockFlag = blockFlag;
                                            packageNamesList.add(data);
                                            data.time = time;
                                            data.uid = uid;
                                            mAllowedConnectionsDataMap.put(countryOrSource, packageNamesList);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (blockFlag == 1) {
                                        if (mBlockedConnectsionDataMap.containsKey(countryOrSource)) {
                                            List<GeoLocationListData> packageNamesList = mBlockedConnectsionDataMap.get(countryOrSource);
                                            GeoLocationListData data = new GeoLocationListData();
                                            data.packageName = packageNmae;
                                            data.domain = domain;
                                            data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                            data.blockFlag = blockFlag;
                                            data.time = time;
                                            data.uid = uid;
                                            if (packageNamesList != null) {
                                                packageNamesList.add(data);
                                                mBlockedConnectsionDataMap.put(countryOrSource, packageNamesList);
                                            }
                                        } else {
                                            List<GeoLocationListData> packageNamesList = new ArrayList<>();
                                            GeoLocationListData data = new GeoLocationListData();
                                            data.packageName = packageNmae;
                                            data.domain = domain;
                                            data.ipAddress = DatabaseHelper.getInstance(context).getIPAddressFromQName(domain);
                                            data.blockFlag = blockFlag;
                                            packageNamesList.add(data);
                                            data.time = time;
                                            data.uid = uid;
                                            mBlockedConnectsionDataMap.put(countryOrSource, packageNamesList);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // An empty map for the current position falls back to the empty state. That state
                // shows the generate prompt when the helper's query for the chosen day returns a
                // row, and the empty text otherwise. Unlike showEmptyDataLayout, it leaves the
                // stats row and the regenerate bar as they were.
                if (((fragmentPosition == 0 && mAllConnectionsDataMap.size() == 0) || (fragmentPosition == 1 && mAllowedConnectionsDataMap.size() == 0) || (fragmentPosition == 2 && mBlockedConnectsionDataMap.size() == 0))) {
                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mConnectionsPieChart.setVisibility(View.GONE);
                    mListViewLayout.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    Cursor cursor = null;
                    if (showTodaysData) {
                        try {
                            cursor = DatabaseHelper.getInstance(context).getAccessCompleteRecordsWithReceivedCount();
                            if (cursor != null && cursor.moveToFirst()) {
                                mGeneratingReportLayout.setVisibility(View.VISIBLE);
                                mEmptyTextView.setVisibility(View.GONE);
                            } else {
                                mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    } else {
                        try {
                            cursor = DatabaseHelper.getInstance(context).getAccessPDCompleteRecords();
                            if (cursor != null && cursor.moveToFirst()) {
                                mGeneratingReportLayout.setVisibility(View.VISIBLE);
                                mEmptyTextView.setVisibility(View.GONE);
                            } else {
                                mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                                mEmptyTextView.setVisibility(View.VISIBLE);
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                    }
                } else {
                    // For a position outside 0 to 2 no map check above matches, so no adapter is
                    // set here, yet the list layout is still shown.
                    if (fragmentPosition == 0) {
                        GeoLocationListAdapter listAdapter = new GeoLocationListAdapter(context, mAllConnectionsDataMap);
                        mConnectionsExpandableList.setAdapter(listAdapter);
                    } else if (fragmentPosition == 1) {
                        GeoLocationListAdapter listAdapter = new GeoLocationListAdapter(context, mAllowedConnectionsDataMap);
                        mConnectionsExpandableList.setAdapter(listAdapter);
                    } else if (fragmentPosition == 2) {
                        GeoLocationListAdapter listAdapter = new GeoLocationListAdapter(context, mBlockedConnectsionDataMap);
                        mConnectionsExpandableList.setAdapter(listAdapter);
                    }
                    mGeneratingReportLayout.setVisibility(View.GONE);
                    mListViewLayout.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                }
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The single reload path for every selection change. The empty text is hidden first because
     * both paths only ever make it visible.
     */
    private void reloadUIComponents(Context context) {
        mEmptyTextView.setVisibility(View.GONE);
        if (showGraphicalView) {
            setDefaultPieChartProperties(context, fragmentPosition);
            renderPieChartForConnections(context, fragmentPosition);
        } else {
            showAllowedAndBlockedList(context);
        }
    }

    /**
     * Loads the filter list in the background: an "all apps" entry first, then the apps that have
     * rows in the current day's table, sorted by name ignoring case. Apps named "(System)", one
     * fixed package and apps RedmorphUtils reports as disabled are left out. The query runs on
     * every menu opening, but a cached adapter keeps its old list.
     */
    @SuppressLint("StaticFieldLeak")
    private void getAppsListToFilterByApps(Context context) {
        new AsyncTask<Void, Void, List<RMAppBasedGraphFilter>>() {

            @Override
            public void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public List<RMAppBasedGraphFilter> doInBackground(Void... params) {
                List<RMAppBasedGraphFilter> appNamesListWithPkgNames = new ArrayList<>();
                // The "all apps" entry uses the same string for package and name; onItemClick
                // recognises it by that name.
                appNamesListWithPkgNames.add(new RMAppBasedGraphFilter(context.getResources().getString(R.string.all_apps), getResources().getString(R.string.all_apps)));
                List<RMAppBasedGraphFilter> appNamesList = new ArrayList<>();
                //To Display the Applications only which are having the record in DB and currently it should be available
                String table = (showTodaysData ? "access" : "access_previous_day");
                Cursor cursor = null;

                try {
                    cursor = DatabaseHelper.getInstance(context).getApplicationListFromAccessRecords(table);

                    if (cursor != null && cursor.moveToFirst()) {

                        int pkgIndex = cursor.getColumnIndex("pkgname");

                        do {
                            String pkgName = cursor.getString(pkgIndex);
                            String value = RedmorphUtils.getAppName(pkgName, context);
                            // value must be non-null here, because equalsIgnoreCase is called on
                            // it.
                            if (!value.equalsIgnoreCase("(System)") && !pkgName.equalsIgnoreCase("com.quavitec.intelligent.privacy.quantum.flare") && !RedmorphUtils.isDisabledApplication(pkgName, context)) {
                                appNamesList.add(new RMAppBasedGraphFilter(pkgName, value));
                            }
                        } while (cursor.moveToNext());

                        //Sort the list based on Application Name
                        Collections.sort(appNamesList, new Comparator<RMAppBasedGraphFilter>() {
                            @Override
                            public int compare(RMAppBasedGraphFilter app1, RMAppBasedGraphFilter app2) {
                                return app1.applicationName.compareToIgnoreCase(app2.applicationName);
                            }
                        });
                        appNamesListWithPkgNames.addAll(appNamesList);

                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
                return appNamesListWithPkgNames;

            }

            @Override
            public void onPostExecute(List<RMAppBasedGraphFilter> appNamesListWithPkgNames) {
                super.onPostExecute(appNamesListWithPkgNames);
                mGraphFilterRecyclerView.setHasFixedSize(true);
                // Uses the layout manager below, which catches IndexOutOfBoundsException during
                // layout.
                WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
                mGraphFilterRecyclerView.setLayoutManager(layoutManager);
                if (graphFilterAdapter == null) {
                    graphFilterAdapter = new RMAppBasedGraphFilterAdapter(context, appNamesListWithPkgNames, GeoLocationFragment.this);
                }
                mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing unless the menu is visible, so it can run on every root touch. It enables the
     * yesterday button again only if the previous-day table exists, enables the today button and
     * slides the menu out. It then re-enables whichever of the list or chart is showing.
     */
    private void hideFilterMenu(Context context) {
        // Hide the Filter Menu only if its visible
        if (mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() == View.VISIBLE) {
            if (DatabaseHelper.getInstance(context).isPreviousDayTableExists()) {
                mYesterdayDataButton.setClickable(true);
                mYesterdayDataButton.setEnabled(true);
                mYesterdayDataButton.setAlpha(1.0f);
            } else {
                mYesterdayDataButton.setClickable(false);
                mYesterdayDataButton.setEnabled(false);
                mYesterdayDataButton.setAlpha(0.5f);
            }
            mTodaysDataButton.setClickable(true);
            mTodaysDataButton.setEnabled(true);
            Animation slideToRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mFilterMenuLayout.startAnimation(slideToRight);

            //Enable connections ExpandableList or GRaph if its Open
            if (mListViewLayout.getVisibility() == View.VISIBLE) {
                mConnectionsExpandableList.setClickable(true);
                mConnectionsExpandableList.setEnabled(true);
            } else if (mConnectionsPieChart.getVisibility() == View.VISIBLE) {
                mConnectionsPieChart.setClickable(true);
                mConnectionsPieChart.setEnabled(true);
                mConnectionsPieChart.setHighlightPerTapEnabled(true);
                mConnectionsPieChart.setFocusable(true);
            }

            mFilterMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * While the menu is open both day buttons and the visible chart or list are disabled, so the
     * day cannot change under the filter list. The app list is then reloaded for the current day.
     */
    private void showFilterMenu(Context context) {
        // Show the Filter Menu only if its not visible
        if (mFilterMenuLayout != null && mFilterMenuLayout.getVisibility() != View.VISIBLE) {
            mYesterdayDataButton.setEnabled(false);
            mYesterdayDataButton.setClickable(false);
            mTodaysDataButton.setClickable(false);
            mTodaysDataButton.setEnabled(false);
            Animation slideFromLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            mFilterMenuLayout.startAnimation(slideFromLeft);
            mFilterMenuLayout.setVisibility(View.VISIBLE);
            //Disable connections ExpandableList or Graph to avoid Clicks etc
            if (mListViewLayout.getVisibility() == View.VISIBLE) {
                mConnectionsExpandableList.setClickable(false);
                mConnectionsExpandableList.setEnabled(false);
            } else if (mConnectionsPieChart.getVisibility() == View.VISIBLE) {
                mConnectionsPieChart.setClickable(false);
                mConnectionsPieChart.setEnabled(false);
                mConnectionsPieChart.setHighlightPerTapEnabled(false);
                mConnectionsPieChart.setFocusable(false);
            }
            getAppsListToFilterByApps(context);
        }
    }

    /**
     * The position-based callback does nothing here; only the RMAppBasedGraphFilter overload below
     * changes the filter.
     */
    @Override
    public void onItemClick(int position) { }

    /**
     * Any entry whose name equals the "all apps" string, ignoring case, clears the filter; any
     * other entry sets both the package and the centre-text name. Nothing happens while the
     * fragment is detached.
     */
    @Override
    public void onItemClick(RMAppBasedGraphFilter app) {
        Context context = getContext();
        // Save the Package Name Locally and Filter the Graph accordingly
        if (context != null) {
            if (context.getResources().getString(R.string.all_apps).equalsIgnoreCase(app.applicationName)) {
                selectedPkgName = "";
                selectedAppName = context.getResources().getString(R.string.all_apps);
            } else {
                selectedPkgName = app.packageName;
                selectedAppName = app.applicationName;
            }
            // The menu is closed before the reload so that the day buttons and the current content
            // are enabled again first.
            hideFilterMenu(context);
            reloadUIComponents(context);
        }

    }

    /**
     * Events posted while paused are not delivered to this fragment, so a SUCCESS arriving then
     * leaves the "please wait" state until another reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A LinearLayoutManager for the filter list. It catches IndexOutOfBoundsException thrown
     * during child layout and prints it instead of crashing.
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
     * Handles only "SUCCESS", compared ignoring case, and only while a context exists. It reloads
     * the data, then restores the generate and regenerate controls and the last-updated time.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        // Check for Service Completion
        if ("SUCCESS".equalsIgnoreCase(event.message) && getContext() != null) {
            // Reload Data
            reloadUIComponents(getContext());
            hideUpdatingLayout(getContext());

        }
    }

    /**
     * Undoes showUpdatingGraphLayout and the generate button's disabling. It re-reads
     * "geolocation_last_updated_time" so the text shows the value saved most recently.
     */
    private void hideUpdatingLayout(Context context) {
        mPleaseWaitGeneratingText.setVisibility(View.GONE);
        mPleaseWaitLoadingDots.setVisibility(View.GONE);
        mReGenerateReportButton.setEnabled(true);
        mReGenerateReportButton.setClickable(true);
        SecuredSharedPreferences preferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        mLastUpdatedTextValue.setText(preferences.getString("geolocation_last_updated_time", ""));
        mLastUpdatedTextTitle.setVisibility(View.VISIBLE);
        mLastUpdatedTextValue.setVisibility(View.VISIBLE);
        mReGenerateReportButton.setAlpha(1.0f);
        mGenerateReport.setEnabled(true);
        mGenerateReport.setClickable(true);
        mGenerateReport.setAlpha(1.0f);
    }

    /**
     * Hides the last-updated text behind animated "please wait" dots and disables the regenerate
     * button at half alpha; only hideUpdatingLayout reverses this.
     */
    private void showUpdatingGraphLayout() {
        mPleaseWaitGeneratingText.setVisibility(View.VISIBLE);
        mPleaseWaitLoadingDots.setVisibility(View.VISIBLE);
        mPleaseWaitLoadingDots.startAnimation();
        mLastUpdatedTextTitle.setVisibility(View.GONE);
        mLastUpdatedTextValue.setVisibility(View.GONE);
        mReGenerateReportButton.setEnabled(false);
        mReGenerateReportButton.setClickable(false);
        mReGenerateReportButton.setAlpha(0.5f);
    }

    /**
     * Hides the chart, list, stats, spinner and regenerate bar. It shows the generate prompt if
     * the helper's query for the chosen day returns at least one row, and the empty text
     * otherwise.
     */
    private void showEmptyDataLayout(Context context) {
        mGeneratingReportLayout.setVisibility(View.VISIBLE);
        mRegenerateGraphLayout.setVisibility(View.INVISIBLE);
        mConnectionsPieChart.setVisibility(View.GONE);
        mListViewLayout.setVisibility(View.GONE);
        mStatsLinearLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        Cursor cursor = null;
        if (showTodaysData) {
            try {
                cursor = DatabaseHelper.getInstance(context).getAccessCompleteRecordsWithReceivedCount();
                if (cursor != null && cursor.moveToFirst()) {
                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                } else {
                    mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            try {
                cursor = DatabaseHelper.getInstance(context).getAccessPDCompleteRecords();
                if (cursor != null && cursor.moveToFirst()) {
                    mGeneratingReportLayout.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                } else {
                    mGeneratingReportLayout.setVisibility(View.INVISIBLE);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * Starts GeoLocationService with the chosen table in the "table" extra if the helper returns
     * any rows for that table. Otherwise it stores the current time as 12-hour "hh:mm a" in the
     * default locale and posts SUCCESS itself. Because the subscriber is MAIN_ORDERED, that event
     * is handled after the current click handler returns, and the UI finishes the same way it does
     * when the service reports.
     */
    private void startGeolocationService(Context context) {
        String tableToAccess;
        if (showTodaysData) {
            tableToAccess = "access";
        } else {
            tableToAccess = "access_previous_day";
        }
        if (DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(tableToAccess, true, 0).size() > 0) {
            Intent startGeolocationService = new Intent(context, GeoLocationService.class);
            startGeolocationService.putExtra("table", tableToAccess);
            context.startService(startGeolocationService);
        } else {
            SecuredSharedPreferences preferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            String timeToSet = dateFormat.format(new Date());
            preferences.edit().putString("geolocation_last_updated_time", timeToSet).apply();
            //Post Event to Update UI
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
        }
    }
}
