/*
 * Drives a dashboard screen with five parts: tracker and attack counters, a bar chart that
 * switches between the apps with the most tracker activity and a per-day summary, a trial banner,
 * a device-setup card for battery optimization, background data and private DNS, and a coach-mark
 * tour. Two handlers on the main looper do the loading. StatsDataSyncHandler handles message 8 for
 * the counters, and ChartDataSyncHandler handles 5 (top apps), 6 (daily history) and
 * UPDATE_ALERT_CENTER_VIEW (setup card). Lifecycle callbacks, a preference listener, a database
 * change listener, an EventBus subscriber and click handlers mostly just queue those messages.
 * Views are bound in onCreateView and the handlers are created in onViewCreated, and both must
 * exist before onResume queues work. The two model lists, the graph-mode flag and the
 * user-interaction flag are the state shared between callbacks.
 */
package com.quavitec.privacy.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.swiftkey.touchtype.PunchHoleCoachMark;
import com.swiftkey.touchtype.PunchHoleCoachMarkBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.GeoLocationActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.ProtectionSummaryModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.views.BarChartCustomRenderer;
import com.varunest.sparkbutton.SparkButton;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own chart selection listener, secure-preference listener and click listener for the
 * setup rows. setDefaultGraphProperties registers the chart role and onViewCreated registers the
 * other two.
 */
public class DashboardFragment extends Fragment implements FragmentLifeCycle, OnChartValueSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult by onClick and the private DNS dialog, then
     * matched again in onActivityResult, so each value must stay distinct.
     */
    public static final int REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 2019;
    public static final int REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS = 2020;
    public static final int PRIVATE_DNS_REQUEST = 4598;
    /**
     * Used as a Message.what on ChartDataSyncHandler rather than as a request code, so it must not
     * collide with the chart messages 5 and 6.
     */
    public static final int UPDATE_ALERT_CENTER_VIEW = 4590;
    public BarChart mProtectionSummaryChart;
    public TextView mProtectionSummaryTitleView;
    public ImageView mFlipGraphImageView;
    public ImageButton mRefreshGraphImageButton;
    public ImageView mGeoLocationImageButton;
    public ImageView mSentinelImageButton;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public LoadingDots mLoadingDots;
    public TextView mTrackersCountView;
    public TextView mAttacksCountView;
    public TextView mTrialDaysLeftValue;
    public TextView textTrialVersionExpiry;
    public TextView mTextDaysLeft;
    public LinearLayout mTrialPeriodLayout;
    public Button mBuyFullVersion;
    /**
     * Rows of the top-apps graph in chart order. Message 5 replaces the whole list, and the axis
     * formatter, the icon loader and onValueSelected index into it by x position.
     */
    public List<ProtectionSummaryModel> top5AppsList = new ArrayList<>();
    //new Last 7 days history graph
    public List<ProtectionSummaryModel> last7DaysHistory = new ArrayList<>();
    /**
     * Every reload path picks message 5 or 6 from this flag: onResume, onResumeFragment, the
     * refresh button and the clear-cache preference change.
     */
    public boolean isTop5AppsGraphShown = true;//checks whether is the graph is containing Top applications likely trackers and attempts or a grouped summary of trackers and attempts
    /**
     * Both handlers are created on the main looper in onViewCreated, so queued messages and posted
     * runnables run on the UI thread. Queuing before onViewCreated would dereference null.
     */
    public volatile ChartDataSyncHandler chartDataSyncHandler;//handler that loads the graph data from db
    public volatile StatsDataSyncHandler statsDataSyncHandler;//trackers and attempt stats data loader
    /**
     * Last selected bar and its highlight, kept so onNothingSelected can replay that selection.
     */
    public Entry entry;
    public Highlight highlight;
    public ProgressBar progressBar;
    public TextView statusPercentage;
    /**
     * onSetupChanged writes this once per row, and updateSecureDeviceUI then recomputes it across
     * every applicable step. It is set back to false after the completion animation plays.
     */
    public boolean allPermissionsAcceptedByUser;//flag which is set to true if all the exclusive perimission is set by user
    public ImageView iconDisableBatteryOptimization;
    public ImageView iconDisableDataOptimization;
    public ImageView iconPrivateDns;
    public RelativeLayout coachMarkAnchor;//Anchor for coach mark feature
    public RelativeLayout cardViewRoot, batteryOptimizeRL, dataOptimizeRL, privateDnsRL;//cardViewRoot => Security warning message root layout
    public LinearLayout allStepsCompleteLL;
    public NestedScrollView nestedScrollView;
    public TextView textHeaderBatteryOptimize, textDescriptionBatteryOptimize, textHeaderDataOptimize, textDescriptionDataOptimize, textHeaderPrivateDns, textDescriptionPrivateDns;//TextView to display permission description
    public TextView takeActionBatteryOptimizeButton, takeActionDataOptimizeButton, takeActionPrivateDnsButton;
    public SparkButton spark_button;
    public MenuItem progressMenuItem;
    /**
     * Step reached in the coach-mark tour. It goes up by one on each Next press, may jump forward
     * when steps are skipped, and returns to 0 when the tour ends.
     */
    public int coachMarkScreenCounter = 0;
    /**
     * Set when the user taps a setup row or comes back from a setup screen. updateSecureDeviceUI
     * plays the completion animation only while this is true, hides a 100% card silently while it
     * is false, and clears it after the animation.
     */
    public AtomicReference<Boolean> userInteractedWithAlertCenter = new AtomicReference<>(false);


    /**
     * Requeues the counters, rebuilds the trial banner, reloads whichever graph mode is active and
     * queues a setup-card refresh. All loading goes through main-looper handlers, so it runs in
     * the order queued, after this method returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        //queue the task which loads the trackers and attempts counts
        statsDataSyncHandler.queue();

        Context context = requireContext();

        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // The 3-day trial applies only when "trialDays" is stored and equals 3. A missing key or
        // any other stored value gives 14 days.
        boolean isThreeDaysTrial = securedSharedPreferences.contains("trialDays") && (Long.valueOf(3).equals(securedSharedPreferences.getLong("trialDays", 14L)));
        if (securedSharedPreferences.getBoolean("isTrialPeriodActivated", false)) {
            mTrialPeriodLayout.setVisibility(View.VISIBLE);
            Long totalDays = isThreeDaysTrial ? 3L : 14L, usedDays = 0L;
            if (securedSharedPreferences.contains("trialDaysUsed")) {
                usedDays = securedSharedPreferences.getLong("trialDaysUsed", 0L);
            }
            // Example: a 14-day trial with 12 days used shows 2, which also switches the unit text
            // to the singular form below. A missing trialDaysUsed counts as 0 days used.
            Long daysLeft = totalDays - usedDays;
            mTrialDaysLeftValue.setText(String.valueOf(daysLeft));

            if (daysLeft <= 2) {
                mTextDaysLeft.setText("day\nleft");
            }

        } else if (TrialStatus.EXPIRED.name().equalsIgnoreCase(securedSharedPreferences.getString("trialStatus", ""))) {
            // An expired trial hides the banner here just like any other status.
            // onSharedPreferenceChanged is the path that shows the banner for an expired trial.
            mTrialPeriodLayout.setVisibility(View.GONE);
        } else {
            mTrialPeriodLayout.setVisibility(View.GONE);
        }

        if (isTop5AppsGraphShown) {//show the top 5 applications likely trackers and attempts if the variable is set to true
            // A fresh empty list is set first, so the axis formatter and chart taps see no rows
            // until message 5 swaps in the loaded list.
            top5AppsList = new ArrayList<>();
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(5);//call the handler to fetch the top 5 apps trackers and attempts from db and display it to user
        } else {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            //call the handler to fetch the history of protection summary data from db and show the Protection summary of last 7 days
            chartDataSyncHandler.queue(6);
        }

        // The listener is attached again on every resume. It opens the purchase screen with the
        // TrialPeriodActive extra set to true.
        mBuyFullVersion.setOnClickListener(v -> {
            Intent intent = new Intent(context, TrialEndedActivity.class);
            intent.putExtra("TrialPeriodActive", true);
            startActivity(intent);
        });

        //update the alert center view
        chartDataSyncHandler.queue(UPDATE_ALERT_CENTER_VIEW);
    }

    //On Resume Fragment
    @Override
    public void onResumeFragment() {
        // Waits 200 ms on a handler bound to the calling thread's looper, then checks that the
        // fragment is still attached before touching views. Unlike onViewCreated, which leaves the
        // chart hidden, this makes the chart visible before reloading it.
        new Handler().postDelayed(() -> {
            if (getContext() != null && isAdded()) {
                mProtectionSummaryChart.setVisibility(View.VISIBLE);
                mLoadingDots.startAnimation();
                mLoadingDots.setVisibility(View.VISIBLE);
                if (isTop5AppsGraphShown) {//show the top 5 applications likely trackers and attempts if the variable is set to true
                    chartDataSyncHandler.queue(5);//call the handler to fetch the top 5 apps trackers and attempts from db and display it to user
                } else {//show the last 7 days history of protection summary data
                    chartDataSyncHandler.queue(6);//call the handler to fetch the history of protection summary data from db and show the Protection summary of last 7 days
                }
                statsDataSyncHandler.queue();//get the trackers and attempts counts
            }
        }, 200);
    }

    //Shared preference change listener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for every key change in the secure preferences. Only the clear-cache flag and the
        // trial activation flag lead to any work.
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if ("clearCacheIsCompleted".equalsIgnoreCase(key)) {//for top5appsGraph only
            //reload the top 5 apps graph after clear cache is completed
            if (isTop5AppsGraphShown) {
                // Skips the reload when the fragment has lost its context; the handler would
                // return early in that case anyway.
                if (getContext() == null) return;
                chartDataSyncHandler.queue(5);
            }
        }

        // Rebuilds the trial banner when the activation flag changes. Unlike onResume, an expired
        // trial keeps the banner visible with the expiry text and still shows total minus used
        // days.
        if ("isTrialPeriodActivated".equals(key)) {
            boolean isThreeDaysTrial = securedSharedPreferences.contains("trialDays") && (Long.valueOf(3).equals(securedSharedPreferences.getLong("trialDays", 14L)));
            if (securedSharedPreferences.getBoolean("isTrialPeriodActivated", false)) {
                mTrialPeriodLayout.setVisibility(View.VISIBLE);
                Long totalDays = isThreeDaysTrial ? 3L : 14L, usedDays = 0L;
                if (securedSharedPreferences.contains("trialDaysUsed")) {
                    usedDays = securedSharedPreferences.getLong("trialDaysUsed", 0L);
                }
                Long daysLeft = totalDays - usedDays;
                mTrialDaysLeftValue.setText(String.valueOf(daysLeft));

                if (daysLeft <= 2) {
                    mTextDaysLeft.setText("day\nleft");
                }


            } else if (TrialStatus.EXPIRED.name().equalsIgnoreCase(securedSharedPreferences.getString("trialStatus", ""))) {
                mTrialPeriodLayout.setVisibility(View.VISIBLE);
                Long totalDays = isThreeDaysTrial ? 3L : 14L, usedDays = 0L;
                if (securedSharedPreferences.contains("trialDaysUsed")) {
                    usedDays = securedSharedPreferences.getLong("trialDaysUsed", 0L);
                }
                // Example: an expired 3-day trial with all 3 days used shows 0 here.
                Long daysLeft = totalDays - usedDays;
                mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                textTrialVersionExpiry.setText(getText(R.string.your_trial_version_expired)); //sets the trial expired text in the ui.
                if (daysLeft <= 2) {
                    mTextDaysLeft.setText("days\nleft");
                }
            } else {
                mTrialPeriodLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dashboard, menu);
    }

    /**
     * Keeps the progress item so showProgressBar and hideProgressBar can toggle it later. The item
     * starts hidden each time the menu is prepared, and a menu without it leaves the field null.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        progressMenuItem = menu.findItem(R.id.menu_item_progress);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);//At first make it invisible until required
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * When this fragment's menu is hidden, clears POPUP_VISIBLE and hides the coach-mark anchor,
     * so the next showCoachMarkScreen call shows the anchor again instead of hiding it.
     */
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
     * Applies the chart settings both graph modes share. It is called once from onViewCreated
     * before the first load; axis, renderer and data settings specific to a mode are applied on
     * every data load.
     */
    private void setDefaultGraphProperties(Context context) {
        // listen for bar selection
        mProtectionSummaryChart.setOnChartValueSelectedListener(this);
        // values are drawn only if the chart has fewer entries than this
        mProtectionSummaryChart.setMaxVisibleValueCount(16);
        // scaling can now only be done on x- and y-axis separately
        mProtectionSummaryChart.setPinchZoom(false);
        //Disables drawing the background
        mProtectionSummaryChart.setDrawGridBackground(false);
        //Disables the value shown at top of bar
        mProtectionSummaryChart.setDrawValueAboveBar(false);
        //Disables zoom on double tap
        mProtectionSummaryChart.setDoubleTapToZoomEnabled(false);
        //Enables highlight of the whole stack group for trackers and attempts in single touch and disables highlight of each entry in the stacked group
        mProtectionSummaryChart.setHighlightFullBarEnabled(true);
        //Disables highlight on drag
        mProtectionSummaryChart.setHighlightPerDragEnabled(false);
        //Disables dragging to know about the previous and succeeding bar data
        mProtectionSummaryChart.setDragEnabled(false);
        //To remove chart description
        Description description = new Description();
        description.setText("");
        mProtectionSummaryChart.setDescription(description);

        //Disable the y-axis on left and right of chart
        YAxis leftAxis = mProtectionSummaryChart.getAxisLeft();
        leftAxis.setEnabled(false);
        mProtectionSummaryChart.getAxisRight().setEnabled(false);
        //disable fit bars
        mProtectionSummaryChart.setFitBars(false);

        // The legend shows the stack labels as squares in a single horizontal row below the chart,
        // aligned to the left.
        Legend chartLegend = mProtectionSummaryChart.getLegend();
        chartLegend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        chartLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        chartLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        chartLegend.setDrawInside(false);
        chartLegend.setForm(Legend.LegendForm.SQUARE);
        chartLegend.setFormSize(16f);
        chartLegend.setTextSize(10f);
        chartLegend.setTextColor(context.getResources().getColor(R.color.black, null));
        chartLegend.setXEntrySpace(12f);
    }

    //to get the colors of the trackers and attempts stacks in the top 5 apps graph
    private int[] getTop5AppsGraphColors() {
        // have as many colors as stack-values per entry
        final int[] MY_COLORS = {
                Color.parseColor("#ffa726"), Color.parseColor("#90a4ae")
        };
        // Color order matches the stack order in each BarEntry: the first color is for trackers
        // and the second for attempts.
        return MY_COLORS;
    }

    //to get the colors for last 7 days graph
    //trackers and attempts stacked graph. There are only 2 stacks. So, 2 colors
    private int[] getLast7DaysGraphColors() {
        // Used for the main daily dataset. The last-two-days dataset takes getTop5AppsGraphColors,
        // which holds the same two values.
        final int[] MY_COLORS = {
                Color.parseColor("#ffa726"), Color.parseColor("#90a4ae")
        };
        return MY_COLORS;
    }

    //Add data to top 5 apps graph
    private void addDataToTop5AppsGraph(final Context context) {
        // Builds one stacked bar per listed app and always fills five x positions. The chart work
        // is posted to the main-looper handler, so it runs after the current message and reads
        // top5AppsList as it is at that point.
        if (context == null) return;

        final Typeface boldFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        chartDataSyncHandler.post(() -> {
            //Trackers and attempt count
            ArrayList<BarEntry> yVals = new ArrayList<>();
            // Example: three listed apps give bars at x 0, 1 and 2 with stacks of {trackers,
            // attacks}, and the padding loop below adds zero bars at x 3 and 4.
            int size = top5AppsList.size();
            //trackers and attempts count of 5 apps
            for (int i = 0; i < size; i++) {
                ProtectionSummaryModel model = top5AppsList.get(i);
                //fill the graph with the count
                yVals.add(new BarEntry(i, new float[]{model.totalTrackersCount, model.totalAttacksCount}));
            }

            //in case user has installed less than 5 apps, then fill the remaining columns with blank column
            if (size < 5) {
                for (int index = size; index < 5; index++) {
                    yVals.add(new BarEntry(index, new float[]{0, 0}));
                }
            }
            BarDataSet set1;
            // create a dataset and give it a type
            set1 = new BarDataSet(yVals, "");

            //if there is icon set it to true else false
            set1.setDrawIcons(false);

            //Assign colors to the entries
            int[] appsColors = getTop5AppsGraphColors();
            set1.setColors(appsColors);

            //add stack label => Happens to be trackers and attempts
            set1.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});

            if (boldFont != null) {
                set1.setValueTypeface(boldFont);
            }

            //Animation of x and y axis
            mProtectionSummaryChart.animateXY(750, 750, Easing.EasingOption.Linear, Easing.EasingOption.Linear);

            List<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);

            BarData data = new BarData(dataSets);
            // Guarded at API 23 because Resources.getColor with a theme argument exists only from
            // that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                data.setValueTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
            }
            data.setValueTextSize(12f);
            //add icons to x-axis below the bar graph
            setAppIconsToGraphXAxis(context, size);

            // setData replaces whatever the previous mode showed, and invalidate redraws with the
            // icon renderer that setAppIconsToGraphXAxis just installed.
            mProtectionSummaryChart.setData(data);
            mProtectionSummaryChart.invalidate();

            mProtectionSummaryChart.setScaleEnabled(false);

            YAxis leftAxis = mProtectionSummaryChart.getAxisLeft();
            //To add horizontal lines inside grid
            leftAxis.setDrawGridLines(true);
            mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
        });
    }

    //Custom valueformatter for the Graph
    public class MyBarValueFormatter implements IValueFormatter {
        /**
         * Keeps state across calls. toggle counts the calls and totalVal holds the running pair.
         * An even-numbered call stores its value and prints nothing; an odd-numbered call adds its
         * value to the stored one and prints that value alone when it is positive. Example: calls
         * with 4 then 7 return "" and "7" and leave totalVal at 11.
         */
        public final Context mContext;
        public float totalVal;
        public int toggle;

        /**
         * Each new instance counts from zero, so the first value it formats is treated as the
         * start of a pair.
         */
        public MyBarValueFormatter(Context context) {
            mContext = context;
            toggle = 0;
            totalVal = 0;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if (toggle % 2 == 0) {
                toggle++;
                totalVal = value;
                return "";
            } else {
                toggle++;
                totalVal += value;
                // A zero or negative second value prints nothing, so an empty attempts stack has
                // no label.
                if (value > 0)
                    return "" + (int) value;
                else return "";
            }

        }
    }


    /**
     * Turns an axis value into the matching app's total count from top5AppsList, truncating the
     * value to an index. Indexes past the list, such as padded columns, get an empty label.
     * Example: value 1.0 with three apps returns the second app's getTotalCount.
     * setDateToSummaryGraphXAxis also installs it on both y axes, where the value is read as an
     * index in the same way.
     */
    public class MyAxisValueFormatter implements IAxisValueFormatter {

        public MyAxisValueFormatter() {

        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            int xVal = (int) value;
            if (xVal < top5AppsList.size()) {
                ProtectionSummaryModel model = top5AppsList.get(xVal);
                //get total count of the app
                return "" + model.getTotalCount();
            } else {
                return "";
            }
        }
    }

    //add app icons below the bars of the top 5 apps graph
    private void setAppIconsToGraphXAxis(final Context context, final int size) {
        // Loads one icon per listed app in chart order and installs a renderer that receives that
        // icon list. top5AppsList must already hold at least size entries.
        if (context == null) return;
        ArrayList<Bitmap> appIcon = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            ProtectionSummaryModel model = top5AppsList.get(i);
            // A package that can't be found, or an icon that converts to a null bitmap, falls back
            // to the bundled default icon, so the icon list stays aligned with the bar indexes.
            try {
                Bitmap bitmap = RoundedDrawable.drawableToBitmap(context.getPackageManager().getApplicationIcon(model.packageName));
                if (bitmap != null) {
                    appIcon.add(bitmap);
                } else throw new NameNotFoundException("bitmap not found. get default icon");
            } catch (NameNotFoundException ex) {
                appIcon.add(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_system_def));
            }
        }
        //X-AXIS customisations
        XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);


        // getXAxis returns the chart's single x axis, so this block overrides the position and
        // label count set just above. Labels end up drawn inside at the top in white, each showing
        // that app's total from MyAxisValueFormatter.
        XAxis topxAxis = mProtectionSummaryChart.getXAxis();
        topxAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        topxAxis.setDrawAxisLine(false);
        topxAxis.setLabelCount(10);
        topxAxis.setGranularity(1f);
        topxAxis.setDrawAxisLine(false);
        topxAxis.setCenterAxisLabels(false);
        topxAxis.setDrawGridLines(false);
        topxAxis.setTextColor(context.getResources().getColor(R.color.white, null));
        topxAxis.setValueFormatter(new MyAxisValueFormatter());
        //Disable the zoom in and zoom out of the bar graph
        mProtectionSummaryChart.setScaleEnabled(false);

        // Installing this renderer means the daily mode has to install its own, which
        // setDateToSummaryGraphXAxis does.
        mProtectionSummaryChart.setRenderer(new BarChartCustomRenderer(context, mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(), mProtectionSummaryChart.getViewPortHandler(), appIcon));

        // extra bottom offset for the app icons
        mProtectionSummaryChart.setExtraOffsets(0f, 0, 0f, 20f);
    }

    /**
     * Adds no behaviour to the library's BarChartRenderer. Installing it replaces the icon-drawing
     * renderer that the top-apps graph used.
     */
    public class Last7DaysSummaryChartRenderer extends BarChartRenderer {

        public Last7DaysSummaryChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

    }

    //adds the day of the month to the x-axis in graph for summary of attacks and trackers history for last 7 days
    private void setDateToSummaryGraphXAxis(final Context context, final int size) {
        // Labels each x position with the day of month from last7DaysHistory plus an English
        // ordinal suffix. Positions past the history or past size stay blank, which covers the
        // white padding bars.
        if (context == null) return;
        IAxisValueFormatter axisValueFormatter = (value, axis) -> {
            int index = (int) value;
            if ((last7DaysHistory.size() > 0) && (index < last7DaysHistory.size() && index < size)) {
                String suffix = "th";
                int date = last7DaysHistory.get(index).date;
                // The suffix comes from the last digit, with 11, 12 and 13 forced to "th".
                // Examples: 1 gives 1st, 22 gives 22nd, 13 gives 13th, and 30 keeps the default,
                // 30th.
                switch (date % 10) {
                    case 1:
                        suffix = (11 == date) ? "th" : "st"; //21st, 31st
                        break;
                    case 2:
                        suffix = (12 == date) ? "th" : "nd";    //22nd, 12th
                        break;
                    case 3:
                        suffix = (13 == date) ? "th" : "rd";    //23rd, 13th
                        break;
                }
                return "" + date + suffix;
            } else return "";
        };

        //X-AXIS customisations
        XAxis xAxis = mProtectionSummaryChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(7);
        xAxis.setValueFormatter(axisValueFormatter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            xAxis.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
        }

        MyAxisValueFormatter defaultAxisValueFormatter = new MyAxisValueFormatter();
        YAxis leftYAxis = mProtectionSummaryChart.getAxisLeft();

        // The label count of 8 is not forced. Both y axes start at zero, with 25% and 15% headroom
        // above the tallest bar.
        leftYAxis.setLabelCount(8, false);
        leftYAxis.setValueFormatter(defaultAxisValueFormatter);
        leftYAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftYAxis.setSpaceTop(25f);
        leftYAxis.setAxisMinimum(0f);

        YAxis rightYAxis = mProtectionSummaryChart.getAxisRight();
        //Disable right y-axis grid lines
        rightYAxis.setDrawGridLines(false);
        rightYAxis.setLabelCount(8, false);
        rightYAxis.setValueFormatter(defaultAxisValueFormatter);
        rightYAxis.setSpaceTop(15f);
        rightYAxis.setAxisMinimum(0f);

        mProtectionSummaryChart.setRenderer(new Last7DaysSummaryChartRenderer(mProtectionSummaryChart, mProtectionSummaryChart.getAnimator(), mProtectionSummaryChart.getViewPortHandler()));
    }


    //adds trackers and attempts last 7 days history summary to the bar graph
    private void addDataToLast7DaysGraph(final Context context, final boolean initialLoad) {
        // Builds the daily graph from last7DaysHistory. The chart work is posted to the
        // main-looper handler and runs after the current message.
        if (context == null) return;

        final Typeface boldFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);

        chartDataSyncHandler.post(() -> {
            //Trackers and attempt count
            ArrayList<BarEntry> yVals = new ArrayList<>();
            ArrayList<BarEntry> yValsOtherTodayTheDay = new ArrayList<>();
            List<IBarDataSet> dataSets = new ArrayList<>();
            int size = last7DaysHistory.size();
            //trackers and attempts summary
            for (int i = 0; i < size; i++) {
                ProtectionSummaryModel model = last7DaysHistory.get(i);
                //fill the graph with the count
                BarEntry entry = new BarEntry(i, new float[]{model.totalTrackersCount, model.totalAttacksCount});
                // The final two entries go into a separate dataset and the rest into the main one.
                // Example: six entries put x 0 to 3 in the main set and x 4 and 5 in the second.
                // With two or fewer entries the main set is empty and is not added.
                if (i < (size - 2))
                    yVals.add(entry);
                else yValsOtherTodayTheDay.add(entry);
            }
            BarDataSet mainDataSet;
            // create a dataset and give it a type
            if (yVals.size() > 0) {
                mainDataSet = new BarDataSet(yVals, "");

                //if there is icon set it to true else false
                mainDataSet.setDrawIcons(false);

                //Assign colors to the entries
                int[] appsColors = getLast7DaysGraphColors();
                mainDataSet.setColors(appsColors);

                //add stack label => Happens to be trackers and attempts
                mainDataSet.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});

                mainDataSet.setValueTypeface(boldFont);

                mainDataSet.setValueFormatter(new MyBarValueFormatter(context));
                dataSets.add(mainDataSet);
            }

            //Last two days (yesterday and today)
            BarDataSet todaySet = new BarDataSet(yValsOtherTodayTheDay, "");

            //if there is icon set it to true else false
            todaySet.setDrawIcons(false);

            //Assign colors to the entries
            int[] appsColors = getTop5AppsGraphColors();
            todaySet.setColors(appsColors);

            //add stack label => Happens to be trackers and attempts
            todaySet.setStackLabels(new String[]{"TRACKERS", "ATTEMPTS"});

            todaySet.setValueTypeface(boldFont);
            todaySet.setValueFormatter(new MyBarValueFormatter(context));
            // The second dataset is added even when it has no entries, so the chart data always
            // holds at least one set.
            dataSets.add(todaySet);

            //In case user has less than 7 days graph history, then fill the remaining 7 days history
            if (size < 7) {//7 days history
                // Example: four history entries leave x 4, 5 and 6 open, so three one-entry white
                // datasets are added and the graph keeps seven evenly spaced slots.
                for (int index = size; index < 7; index++) {
                    BarEntry entry = new BarEntry(index, new float[]{0, 0});
                    BarDataSet set1 = new BarDataSet(Collections.singletonList(entry), "");
                    set1.setColors(Color.WHITE);//white will hide that bar from view. Just fills the space
                    set1.setValueTextColor(Color.WHITE);
                    set1.setStackLabels(new String[]{""});
                    dataSets.add(set1);
                    yVals.add(entry);
                }
            }

            if (initialLoad)//shows animation only if requested
            {
                //Animation of x and y axis
                mProtectionSummaryChart.animateXY(500, 500, Easing.EasingOption.Linear, Easing.EasingOption.Linear);
            }

            //Add data to the bar graph
            BarData data = new BarData(dataSets);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                data.setValueTextColor(context.getResources().getColor(R.color.black, null));
            }
            // BarData.setValueFormatter applies this one instance to every dataset, replacing the
            // per-dataset instances set above, so its call counter runs across all the sets,
            // padding included.
            data.setValueFormatter(new MyBarValueFormatter(context));
            data.setValueTextSize(12f);
            //add dates to x-axis below the bar graph
            setDateToSummaryGraphXAxis(context, size);

            mProtectionSummaryChart.setData(data);
            mProtectionSummaryChart.setScaleEnabled(false);


            YAxis leftAxis = mProtectionSummaryChart.getAxisLeft();
            //To add horizontal lines inside grid
            leftAxis.setDrawGridLines(true);
            mProtectionSummaryChart.getAxisRight().setDrawGridLines(true);
        });
    }

    /**
     * Dispatches chart and setup-card work by Message.what: 5 loads the top apps, 6 loads the
     * daily history and UPDATE_ALERT_CENTER_VIEW refreshes the setup card. It runs on the main
     * looper, so views can be changed directly here.
     */
    public final class ChartDataSyncHandler extends Handler {
        public ChartDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment has detached just returns, because
            // getContext is checked here rather than requireContext used.
            final Context context = getContext();
            if (context == null) return;

            if (msg.what == 5) {//wanted to display top 5 apps trackers and attempts
                startLoadingDots();

                List<ProtectionSummaryModel> tmp;
                Cursor sum_cur = null;
                try {
                    // Expects the columns uid, pkgname, Total_Block_Count and
                    // Total_Trackers_Count. A null cursor leaves the list empty and does not
                    // change the empty-screen state.
                    sum_cur = DatabaseHelper.getInstance(context).getTop5AppsForDashboard();

                    tmp = new ArrayList<>();
                    if (sum_cur != null) {
                        // The empty screen is hidden before any row is read and shown again below
                        // only when the cursor has no rows. Rows that are all filtered out still
                        // count as data.
                        showEmptyMessageIfNoData(false);//There is data to display thus hide the empty screen message
                        int uidIdx = sum_cur.getColumnIndex("uid");
                        int pkgnameIdx = sum_cur.getColumnIndex("pkgname");
                        int trackerBlockIdx = sum_cur.getColumnIndex("Total_Block_Count");
                        int trackersCountIdx = sum_cur.getColumnIndex("Total_Trackers_Count");
                        boolean empty = true;
                        while (sum_cur.moveToNext()) {
                            empty = false;
                            int uid;
                            String pkgname;
                            int trackersCount;
                            int trackerAttempts;
                            ProtectionSummaryModel model = new ProtectionSummaryModel();
                            uid = sum_cur.getInt(uidIdx);
                            pkgname = sum_cur.getString(pkgnameIdx);
                            String appName = RedmorphUtils.getAppName(pkgname, context);
                            // Total_Trackers_Count feeds the trackers stack and Total_Block_Count
                            // feeds the attempts stack.
                            trackersCount = sum_cur.getInt(trackersCountIdx);
                            trackerAttempts = sum_cur.getInt(trackerBlockIdx);
                            model.appUID = uid;
                            model.packageName = pkgname;
                            model.applicationName = appName;
                            model.totalTrackersCount = trackersCount;
                            model.totalAttacksCount = trackerAttempts;


                            //Skip hidden packages from Dashboard fragment
                            List<String> excludedPackagesList = Arrays.asList(FirewallConstants.EXCLUDED_PACKAGES_HIDDEN_FROM_DASHBOARD);
                            // Packages are filtered after the query, so the list can hold fewer
                            // rows than the cursor, and the graph pads the gap with zero bars.
                            if (!excludedPackagesList.contains(pkgname)) {
                                tmp.add(model);
                            }


                        }
                        if (empty)
                            showEmptyMessageIfNoData(true);
                    }
                } finally {
                    // Closes the cursor on every path, including an exception thrown while reading
                    // rows.
                    if (sum_cur != null)
                        sum_cur.close();
                }
                // The new list replaces the old one only after reading has finished, so readers
                // never see it half filled.
                top5AppsList = tmp;
                addDataToTop5AppsGraph(context);
                stopLoadingDots();
            } else if (msg.what == 6) {//wants to display the summary of last 7 days trackers and attempts
                startLoadingDots();

                // Only the day of month is kept, so rows are grouped by that number alone. A row
                // dated the 5th of one month and one dated the 5th of the next month share one
                // bar.
                DateFormat df1 = new SimpleDateFormat("d", Locale.getDefault());//date of the month
                List<ProtectionSummaryModel> tmp;
                List<Integer> tmpDate;
                Cursor sum_cur = null;
                try {
                    sum_cur = DatabaseHelper.getInstance(context).getCompleteAccessTableHistory();
                    tmp = new ArrayList<>();
                    tmpDate = new ArrayList<>();
                    // moveToFirst followed by the do/while reads every row. A null or empty cursor
                    // skips straight to today's entry.
                    if (sum_cur != null && sum_cur.moveToFirst()) {
                        int trackersCountIdx = sum_cur.getColumnIndex("trackers_count");
                        int trackerAttemptsIDX = sum_cur.getColumnIndex("attacks_count");
                        int summaryDateIdx = sum_cur.getColumnIndex("summary_for_date");
                        do {
                            int date;
                            int trackersCount;
                            int trackerAttempts;
                            ProtectionSummaryModel protectionSummaryModel = new ProtectionSummaryModel();
                            trackersCount = sum_cur.getInt(trackersCountIdx);
                            trackerAttempts = sum_cur.getInt(trackerAttemptsIDX);
                            String dateFormat = df1.format(new Date(sum_cur.getLong(summaryDateIdx)));
                            int numDate = Integer.parseInt(dateFormat);
                            protectionSummaryModel.totalTrackersCount = trackersCount;
                            protectionSummaryModel.totalAttacksCount = trackerAttempts;
                            protectionSummaryModel.date = numDate;

                            date = numDate;
                            //if the day is not in the list yet, add it, else merge the summary data into the existing day
                            if (!tmpDate.contains(date)) {
                                tmp.add(protectionSummaryModel);
                                tmpDate.add(date);
                            } else {
                                // Merging sums the incoming row and the stored one into the new
                                // model and puts it at the stored position, so entries keep the
                                // order in which each day first appeared. Example: rows for day 5
                                // with (3 trackers, 1 attack) and then (2, 4) leave one day-5
                                // entry of (5, 5).
                                int size = tmp.size();
                                for (int i = 0; i < size; i++) {
                                    ProtectionSummaryModel model = tmp.get(i);
                                    if (date == model.date) {
                                        protectionSummaryModel.totalAttacksCount += model.totalAttacksCount;
                                        protectionSummaryModel.totalTrackersCount += model.totalTrackersCount;
                                        tmp.set(i, protectionSummaryModel);
                                    }
                                }
                            }
                        } while (sum_cur.moveToNext());
                    }

                    //add today record to the graph data
                    Map<String, String> todayStatsMap = new HashMap<>();
                    ProtectionSummaryModel protectionSummaryModel = new ProtectionSummaryModel();
                    // Today's counts come from RMHelper.fetchStats under the trackersCount and
                    // attacksCount keys, and a missing key counts as 0.
                    RMHelper.fetchStats(todayStatsMap, context);
                    String trackersCountStr = todayStatsMap.get("trackersCount");
                    String attacksCountStr = todayStatsMap.get("attacksCount");
                    protectionSummaryModel.totalTrackersCount = trackersCountStr == null ? 0 : Integer.valueOf(trackersCountStr);
                    protectionSummaryModel.totalAttacksCount = attacksCountStr == null ? 0 : Integer.valueOf(attacksCountStr);

                    Calendar calendar = Calendar.getInstance();
                    String dateFormat = df1.format(new Date(calendar.getTimeInMillis()));
                    int numDate = Integer.parseInt(dateFormat);
                    protectionSummaryModel.date = numDate;

                    //if the day is not in the list yet, add it, else merge the summary data into the existing day
                    if (!tmpDate.contains(numDate)) {
                        tmp.add(protectionSummaryModel);
                        tmpDate.add(numDate);
                    } else {
                        int size = tmp.size();
                        for (int i = 0; i < size; i++) {
                            ProtectionSummaryModel model = tmp.get(i);
                            if (numDate == model.date) {
                                protectionSummaryModel.totalAttacksCount += model.totalAttacksCount;
                                protectionSummaryModel.totalTrackersCount += model.totalTrackersCount;
                                tmp.set(i, protectionSummaryModel);
                            }
                        }

                    }


                } finally {
                    if (sum_cur != null)
                        sum_cur.close();
                }
                // The list is published only after both the stored rows and today's entry are in
                // it.
                last7DaysHistory = tmp;

                if (last7DaysHistory.size() > 0) {
                    // msg.obj carries the initialLoad flag. queue always sets it to true, so every
                    // daily load sent through queue animates.
                    addDataToLast7DaysGraph(context, (boolean) msg.obj);

                    showEmptyMessageIfNoData(false);//There is data to display thus hide the empty screen message
                } else showEmptyMessageIfNoData(true);
                stopLoadingDots();
            } else if (msg.what == UPDATE_ALERT_CENTER_VIEW) {
                // Runs on the main looper alongside the views it changes.
                updateSecureDeviceUI(context);
            }
        }

        /**
         * Sends through the chartDataSyncHandler field rather than this instance. obj is always
         * true, and message 6 reads it as its animate flag.
         */
        public void queue(int msg) {
            Message m = chartDataSyncHandler.obtainMessage();
            m.what = msg;
            m.obj = true;
            chartDataSyncHandler.sendMessage(m);
        }
    }

    //Show the message for first time no data available until user installs some applications
    private void showEmptyMessageIfNoData(final boolean check) {
        // Posted rather than applied at once, so the change takes effect after any chart runnable
        // already queued. The empty layout and the chart always get opposite visibilities.
        chartDataSyncHandler.post(() -> {
            if (check) {
                mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
                mProtectionSummaryChart.setVisibility(View.GONE);
            } else {
                mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                mProtectionSummaryChart.setVisibility(View.VISIBLE);
            }
        });
    }

    private void startLoadingDots() {
        mLoadingDots.startAnimation();
        mLoadingDots.setVisibility(View.VISIBLE);
    }

    private void stopLoadingDots() {
        mLoadingDots.stopAnimation();
        // INVISIBLE keeps the dots' layout space; updateSecureDeviceUI hides them with GONE
        // instead.
        mLoadingDots.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the categorized summary for the tapped bar. In top-apps mode the extra is that app's
     * UID. In daily mode only the last two bars open it, with -1 for the last index and -2 for the
     * one before; earlier days do nothing. Padded columns lie past the list and are ignored.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        int index = (int) e.getX();
        entry = e;
        highlight = h;
        if (isTop5AppsGraphShown) {//if app specific
            if (top5AppsList == null) return;
            if (index >= top5AppsList.size()) return;
            Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
            intent.putExtra("selectedAppUID", top5AppsList.get(index).appUID);
            startActivity(intent);
        } else {//for last 7 days summary
            if (last7DaysHistory == null) return;
            if (index >= last7DaysHistory.size()) return;
            int lastIndex = last7DaysHistory.size() - 1;
            if (index == lastIndex) {//if last index i.e. today
                Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
                intent.putExtra("selectedAppUID", -1);
                startActivity(intent);
            } else if (index == lastIndex - 1) {
                Intent intent = new Intent(getContext(), CategorizedSummaryActivity.class);
                intent.putExtra("selectedAppUID", -2);
                startActivity(intent);
            }
        }
        // Clears the chart's highlight once the tap has been handled.
        mProtectionSummaryChart.highlightValues(null);

    }

    /**
     * The chart library calls this when a tap clears a selection. Replaying the stored entry and
     * highlight makes that tap behave like the earlier selection. Before the first selection,
     * entry is null and nothing happens.
     */
    @Override
    public void onNothingSelected() {
        //nothing was selected before, so there is no bar to reopen
        if (entry != null) {
            onValueSelected(entry, highlight);
        }
    }

    /**
     * Shows a row for each setup step the OS level supports (private DNS from API 28, background
     * data from API 24, battery from API 23) and hides rows already satisfied. It then marks each
     * row done or pending, computes a completion percentage, and decides whether to show the card,
     * celebrate, or hide it.
     */
    private void updateSecureDeviceUI(Context context) {
        mLoadingDots.startAnimation();
        mLoadingDots.setVisibility(View.VISIBLE);
        boolean checkStepPrivateDns = false;
        boolean isPrivateDnsEnabled = Util.isPrivateDns(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {//for private dns
            checkStepPrivateDns = true;
            if (!isPrivateDnsEnabled) {
                privateDnsRL.setVisibility(View.VISIBLE);
            } else {//private dns successfully setup by user hence hide the private dns sub-alert
                privateDnsRL.setVisibility(View.GONE);
            }
        } else {
            privateDnsRL.setVisibility(View.GONE);
        }
        boolean checkStepDataOpt = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//for data opt
            checkStepDataOpt = true;
            if (!checkDataOptimization()) {
                dataOptimizeRL.setVisibility(View.VISIBLE);
            } else {//data optimization successfully setup by user hence hide the data optimization sub-alert
                dataOptimizeRL.setVisibility(View.GONE);
            }
        } else {
            dataOptimizeRL.setVisibility(View.GONE);
        }
        boolean checkStepBattery = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//for battery opt
            checkStepBattery = true;
            if (!checkBatteryOptimization()) {
                batteryOptimizeRL.setVisibility(View.VISIBLE);
            } else {//battery optimization successfully setup by user hence hide the battery optimization sub-alert
                batteryOptimizeRL.setVisibility(View.GONE);
            }
        } else {
            batteryOptimizeRL.setVisibility(View.GONE);
        }

        // Reset before the three onSetupChanged calls, each of which writes its own row's state
        // here; the combined value is computed after them.
        allPermissionsAcceptedByUser = false;

        if (checkBatteryOptimization()) {
            onSetupChanged(textHeaderBatteryOptimize, textDescriptionBatteryOptimize, takeActionBatteryOptimizeButton, true, iconDisableBatteryOptimization);
        } else {
            onSetupChanged(textHeaderBatteryOptimize, textDescriptionBatteryOptimize, takeActionBatteryOptimizeButton, false, iconDisableBatteryOptimization);
        }

        if (checkDataOptimization()) {
            onSetupChanged(textHeaderDataOptimize, textDescriptionDataOptimize, takeActionDataOptimizeButton, true, iconDisableDataOptimization);
        } else {
            onSetupChanged(textHeaderDataOptimize, textDescriptionDataOptimize, takeActionDataOptimizeButton, false, iconDisableDataOptimization);
        }

        if (Util.isPrivateDns(context)) {
            onSetupChanged(textHeaderPrivateDns, textDescriptionPrivateDns, takeActionPrivateDnsButton, true, iconPrivateDns);
        } else {
            onSetupChanged(textHeaderPrivateDns, textDescriptionPrivateDns, takeActionPrivateDnsButton, false, iconPrivateDns);
        }

        // A step the OS level doesn't support counts as done. Below API 23 all three steps are
        // skipped, so this is true while progress stays 0.
        allPermissionsAcceptedByUser = (!checkStepBattery || checkBatteryOptimization())
                && (!checkStepDataOpt || checkDataOptimization())
                && (!checkStepPrivateDns || Util.isPrivateDns(context));

        //share of each applicable step in the total progress
        int progress = (checkStepBattery && checkBatteryOptimization()) ? 100 : 0;
        int dataOptProgress = 50;
        if (checkStepDataOpt) {
            progress = checkBatteryOptimization() ? 50 : 0;
            if (!checkDataOptimization())
                dataOptProgress = 0;
        } else {
            dataOptProgress = 0;
        }
        int privateDnsProgress = 35;
        if (checkStepPrivateDns) {
            progress = checkBatteryOptimization() ? 30 : 0;
            dataOptProgress = checkDataOptimization() ? 35 : 0;
            if (!Util.isPrivateDns(context))
                privateDnsProgress = 0;
        } else {
            privateDnsProgress = 0;
        }

        // Below API 24 progress is already final after the battery check.
        if (checkStepPrivateDns) {
            progress = progress + dataOptProgress + privateDnsProgress;
        } else if (checkStepDataOpt) {
            progress = progress + dataOptProgress;
        }

        progressBar.setProgress(progress);
        statusPercentage.setText(progress + "% Completed.");
        // There are three outcomes. At 100% after the user acted in the card, the success layout
        // and animation show and the card closes after three seconds. At 100% without that
        // interaction, the card is hidden at once. Below 100%, every row this OS level supports is
        // shown again along with the card.
        if ((progress == 100) && allPermissionsAcceptedByUser && userInteractedWithAlertCenter.get()) {
            hideOrShowBasedOnOsVersion();
            allPermissionsAcceptedByUser = false;//reset the value
            allStepsCompleteLL.setVisibility(View.VISIBLE);
            batteryOptimizeRL.setVisibility(View.GONE);
            dataOptimizeRL.setVisibility(View.GONE);
            privateDnsRL.setVisibility(View.GONE);
            spark_button.playAnimation();
            hideProgressLayout();
            // Clearing the flag means the animation plays once per interaction; the next refresh
            // at 100% takes the silent-hide branch.
            userInteractedWithAlertCenter.set(false);
        } else if ((progress == 100) && !userInteractedWithAlertCenter.get()) {
            cardViewRoot.setVisibility(View.GONE);
        } else if (progress < 100) {
            hideOrShowBasedOnOsVersion();
            cardViewRoot.setVisibility(View.VISIBLE);
        }
        mLoadingDots.stopAnimation();
        mLoadingDots.setVisibility(View.GONE);
    }

    /**
     * Makes every row this OS level supports visible, whether or not its step is done. Below API
     * 23 the battery row keeps its current visibility, because there is no else branch.
     */
    private void hideOrShowBasedOnOsVersion() {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.P) {
            privateDnsRL.setVisibility(View.VISIBLE);
        } else {
            privateDnsRL.setVisibility(View.GONE);
        }

        if (version >= Build.VERSION_CODES.M) {
            batteryOptimizeRL.setVisibility(View.VISIBLE);
        }

        if (version >= Build.VERSION_CODES.N) {

            dataOptimizeRL.setVisibility(View.VISIBLE);
        } else {
            dataOptimizeRL.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through runOnUiThread, so callers need not be on the UI thread. It returns early when
     * the fragment has no activity, and changes nothing before onPrepareOptionsMenu has stored the
     * menu item.
     */
    public void hideProgressBar() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressMenuItem != null) progressMenuItem.setEnabled(false).setVisible(false);
            }
        });
    }

    /**
     * Each row and its icon share one handler. Each branch shows the menu spinner, opens the
     * matching system screen only while the step is still pending, and marks the user as having
     * interacted, which lets a later card refresh at 100% play the success animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.batteryOptimizeRL:
            case R.id.iconDisableBatteryOptimization: {
                int baseOS = Build.VERSION.SDK_INT;
                if (baseOS >= Build.VERSION_CODES.M) {
                    showProgressBar();
                    try {
                        if (!checkBatteryOptimization()) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // This fixed package string must match the one
                            // checkBatteryOptimization queries and the one in the background-data
                            // request; otherwise the check and the request refer to different
                            // apps.
                            intent.setData(Uri.parse("package:com.quavitec.intelligent.privacy.quantum.flare"));
                            startActivityForResult(intent, REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        } else {//battery optimization successfully setup by user
                            hideProgressBar();
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        hideProgressBar();
                    }
                    userInteractedWithAlertCenter.set(true);
                }
                break;
            }
            case R.id.dataOptimizeRL:
            case R.id.iconDisableDataOptimization:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    showProgressBar();
                    if (!checkDataOptimization()) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:com.quavitec.intelligent.privacy.quantum.flare")), REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS);
                    } else {//data optimization successfully setup by user
                        hideProgressBar();
                    }
                    userInteractedWithAlertCenter.set(true);
                }
                break;
            case R.id.iconPrivateDns:
            case R.id.privateDnsRL:
                // Offered only while the fragment is visible and attached, because the dialog is
                // built on the activity.
                if (!isVisible()) return;
                if (getActivity() == null) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    boolean privateDnsOn = Util.isPrivateDns(getActivity());
                    if (!privateDnsOn) {
                        requestPrivateDnsHostName(getActivity());
                    } else {//private dns
                        hideProgressBar();
                    }
                    userInteractedWithAlertCenter.set(true);
                }
                break;
        }
    }

    /**
     * Marks one setup row. A done row gets strike-through text, the complete icon and an INVISIBLE
     * action button that keeps its space. A pending row clears the strike flag by ANDing with its
     * complement, which leaves the other paint flags unchanged.
     */
    private void onSetupChanged(final TextView headerTextView, final TextView descriptionTextView, final TextView takeActionButton, final boolean allPermissionsAcceptedByUser, final ImageView icon) {
        this.allPermissionsAcceptedByUser = allPermissionsAcceptedByUser;
        if (allPermissionsAcceptedByUser) {
            headerTextView.setPaintFlags(headerTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            icon.setImageResource(R.drawable.ic_setup_complete);
            takeActionButton.setVisibility(View.INVISIBLE);
        } else {
            headerTextView.setPaintFlags(headerTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            descriptionTextView.setPaintFlags(descriptionTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            icon.setImageResource(R.drawable.ic_setup_incomplete);
            takeActionButton.setVisibility(View.VISIBLE);
        }
    }

    //Is app data optimization disabled?
    private boolean checkDataOptimization() {
        // Background data counts as allowed when the active network is unmetered, when there is no
        // ConnectivityManager, or when restriction is disabled or the app is whitelisted. It
        // returns false only for a metered network with restriction on, and always below API 24.
        // requireNonNull throws NullPointerException when the fragment has no activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean whiteListed = false;
            if (cm != null && cm.isActiveNetworkMetered()) {
                int state = cm.getRestrictBackgroundStatus();
                whiteListed = (state == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED ||
                        state == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
            } else whiteListed = true;
            return whiteListed;
        } else return false;
    }

    //Is app optimized for battery?
    private boolean checkBatteryOptimization() {
        // Returns false below API 23 or when detached; otherwise returns whether the system
        // exempts the fixed package from battery optimization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity() != null) {
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                boolean isWhiteListed = pm.isIgnoringBatteryOptimizations("com.quavitec.intelligent.privacy.quantum.flare");

                return isWhiteListed;
            }
        }
        return false;
    }

    /**
     * The battery screen counts as interaction only with RESULT_OK, the background-data screen
     * only with RESULT_CANCELED, and the private DNS flow with either. Only the private DNS path
     * queues a card refresh itself; the other two are picked up by the refresh that onResume
     * queues. The spinner is hidden in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            //update and display alert center view
            userInteractedWithAlertCenter.set(true);
        } else if ((resultCode == Activity.RESULT_CANCELED) && (requestCode == REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS)) {
            //update and display alert center view
            userInteractedWithAlertCenter.set(true);
        } else if (((resultCode == Activity.RESULT_OK)  || (resultCode == Activity.RESULT_CANCELED)) && (requestCode == PRIVATE_DNS_REQUEST)) {
            userInteractedWithAlertCenter.set(true);
            chartDataSyncHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        }
        hideProgressBar();
    }

    /**
     * Counterpart of hideProgressBar: enables and shows the menu spinner on the UI thread.
     */
    private void showProgressBar() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressMenuItem != null) progressMenuItem.setEnabled(true).setVisible(true);
            }
        });
    }

    /**
     * Keeps the spinner up for three seconds while the success layout is on screen, then hides the
     * whole card and the spinner.
     */
    private void hideProgressLayout() {
        showProgressBar();
        new Handler().postDelayed(() -> {
            cardViewRoot.setVisibility(View.GONE);
            hideProgressBar();
        }, 3000);
    }

    /**
     * Handles only message 8 and loads the counters synchronously on the main looper. Each queued
     * 8 runs a full reload, because nothing merges duplicate messages.
     */
    public final class StatsDataSyncHandler extends Handler {
        public StatsDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // requireContext throws IllegalStateException when the fragment is not attached, which
            // is why onDestroy removes pending 8 messages.
            final Context context = requireContext();
            if (msg.what == 8) {
                triggerUpdateCountersTask(context);
            }
        }

        public void queue() {
            statsDataSyncHandler.sendEmptyMessage(8);
        }
    }


    //trackers and attempts trigger task
    private void triggerUpdateCountersTask(Context context) {
        updateBlockedAndAttemptCounters(statsDataSyncInBackground(context));//the parameter has key as trackers and attempts count and value as trackers and attempts value. To check the pattern look at  statsDAtaSycnInBackground()method.
    }

    //Trackers and Attempts logic on dashboard
    private Map<String, Integer> statsDataSyncInBackground(final Context context) {
        // The returned map is read by updateBlockedAndAttemptCounters under the keys trackers and
        // attacks.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        return dbHelper.getDashboardCounter();
    }


    //Set the attempts and trackers value on dashboard texts fields
    private void updateBlockedAndAttemptCounters(final Map<String, Integer> statsValues) {
        // A map missing either key resets both counters to 0, even when the other key is present.
        // A key mapped to null shows 0 for that counter only. Example: {trackers=12, attacks=null}
        // shows 12 and 0.
        int trackers, attempts;
        if ((!statsValues.containsKey("trackers")) || (!statsValues.containsKey("attacks"))) {//in case invalid keys of trackers and attempts, then reset the trackers and attempt count
            setViewState(0, 0);//for trackers=0 and attempts=0
        } else {
            Integer trackersTmp = statsValues.get("trackers");
            Integer attemptsTmp = statsValues.get("attacks");
            trackers = (null != trackersTmp) ? trackersTmp : 0;//if trackersTmp is not null, then trackers = trackersTmp else trackers = 0 as default
            attempts = (null != attemptsTmp) ? attemptsTmp : 0;//if attemptsTmp is not null, then attempts = attemptsTmp else attempts = 0 as default
            setViewState(trackers, attempts);
        }
    }

    //set the trackers and attempt value on the dashboard views
    private void setViewState(final int trackers, final int attempts) {
        // Zero and negative counts both display as 0. Example: -3 trackers shows 0.
        if (trackers > 0)
            mTrackersCountView.setText(String.valueOf(trackers));
        else mTrackersCountView.setText(String.valueOf(0));

        if (attempts > 0)
            mAttacksCountView.setText(String.valueOf(attempts));
        else mAttacksCountView.setText(String.valueOf(0));
    }

    //Show the coach mark screen to the user
    private void showCoachMarkScreen(final Context context) {
        // Starts the dashboard tour. The first target is the battery icon for an unsubscribed user
        // whose battery row is visible; otherwise it is the flip-graph icon, but only when the
        // setup card is not visible. If neither condition holds, no tour is shown. While
        // POPUP_VISIBLE is set, a call hides the anchor instead of showing it, but the tour below
        // is still built.
        if (!isAdded()) return;
        if (getActivity() == null) return;
        if (coachMarkAnchor == null) return;//anchor not found, thus can't show coach mark view
        final Typeface boldFont = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        final SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (getActivity() == null) return;
        if (!isAdded()) return;
        if (securedSharedPreferences.getBoolean("POPUP_VISIBLE", false))
            coachMarkAnchor.setVisibility(View.GONE);
        else {
            coachMarkAnchor.setVisibility(View.VISIBLE);
            securedSharedPreferences.edit().putBoolean("POPUP_VISIBLE", true).apply();//set the coach mark is visible to user
        }

        // Inflated without a parent and handed to the coach-mark builder. The same TextView is
        // reused for every step, with new text each time.
        final TextView coachMarkContentView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.sample_customised_punchhole_content, null);
        if (boldFont != null) coachMarkContentView.setTypeface(boldFont);
        PunchHoleCoachMarkBuilder builder = new PunchHoleCoachMarkBuilder(getActivity(), coachMarkAnchor, coachMarkContentView);
        PunchHoleCoachMark coachMark = null;//this will either be updated with battery opt or flip image coach mark item
        if (!Utils.isDeviceSubscribed() && iconDisableBatteryOptimization != null && batteryOptimizeRL != null && batteryOptimizeRL.getVisibility() == View.VISIBLE) {//Not a paid user and battery optimization needs to be optimised
            builder.targetView(iconDisableBatteryOptimization)
                    .timeout(0)//long press to hide the punch hole from view
                    .punchHolePadding(5)//padding between target view and hole
                    .animationStyle(R.style.CoachMarkAnimation);//exit and enter animation
            coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_battery));
            coachMark = new PunchHoleCoachMark(builder);
        } else if ((cardViewRoot != null) && (cardViewRoot.getVisibility() != View.VISIBLE)) {
            //if optimisations is completed, the cardView is written with a success message
            if (mFlipGraphImageView != null) {
                builder.targetView(mFlipGraphImageView)
                        .timeout(0)//long press to hide the punch hole from view
                        .punchHolePadding(5)//padding between target view and hole
                        .animationStyle(R.style.CoachMarkAnimation);//exit and enter animation
                coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_flip_image));
                coachMark = new PunchHoleCoachMark(builder);
            }
        }
        if (coachMark != null) {
            final PunchHoleCoachMark finalCoachMark = coachMark;
            // The clicked view's tag is parsed as an int: 0 is Next and 1 is Done, and any other
            // number does nothing.
            coachMark.testClickListener = v -> {
                int targetViewIndex = Integer.parseInt(v.getTag().toString());
                switch (targetViewIndex) {
                    case 0: {//next button
                        coachMarkScreenCounter++;
                        if (!isAdded()) return;
                        // Cases have no break, so a step whose target is unavailable falls into
                        // the next case; every step that is shown returns. If no case shows
                        // anything, including counter values above 5, control reaches the reset
                        // code after the switch and the tour ends. Example: Next raises the
                        // counter to 1, the battery row is hidden, so step 2 is tried next.
                        switch (coachMarkScreenCounter) {
                            case 1: {//battery optimize to be coached
                                if ((iconDisableBatteryOptimization != null) && (batteryOptimizeRL.getVisibility() == View.VISIBLE) && Utils.isDeviceSubscribed() && (cardViewRoot.getVisibility() == View.VISIBLE)) {
                                    builder.targetView(iconDisableBatteryOptimization);
                                    finalCoachMark.setBuilder(builder);
                                    finalCoachMark.initBuilder();
                                    coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_battery));
                                    finalCoachMark.show();
                                    return;
                                }
                            }
                            case 2: {//data optimize to be coached
                                if ((iconDisableDataOptimization != null) && (dataOptimizeRL.getVisibility() == View.VISIBLE) && (cardViewRoot.getVisibility() == View.VISIBLE)) {
                                    builder.targetView(iconDisableDataOptimization);
                                    finalCoachMark.setBuilder(builder);
                                    finalCoachMark.initBuilder();
                                    coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_data));
                                    finalCoachMark.show();
                                    finalCoachMark.nextButton.setText("NEXT");
                                    return;
                                }
                            }
                            case 3: {//flip image to be coached
                                if (mFlipGraphImageView != null && cardViewRoot != null && cardViewRoot.getVisibility() == View.VISIBLE) {
                                    nestedScrollView.fullScroll(View.FOCUS_DOWN);
                                    // When the tour falls through to here starting from step 1,
                                    // the counter jumps to 3, so the next press moves on to step 4
                                    // instead of repeating this one.
                                    if (coachMarkScreenCounter < 2) coachMarkScreenCounter = 3;
                                    builder.targetView(mFlipGraphImageView);
                                    finalCoachMark.setBuilder(builder);
                                    finalCoachMark.initBuilder();
                                    coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_flip_image));
                                    finalCoachMark.show();
                                    finalCoachMark.nextButton.setText("NEXT");
                                    return;
                                }
                            }
                            case 4: {//geo location to be coached
                                if (mGeoLocationImageButton != null) {
                                    // Likewise, a fall-through from step 1 sets the counter to 4,
                                    // so the following press reaches step 5.
                                    if (coachMarkScreenCounter < 2) coachMarkScreenCounter = 4;
                                    builder.targetView(mGeoLocationImageButton);
                                    finalCoachMark.setBuilder(builder);
                                    finalCoachMark.initBuilder();
                                    coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_geolocation));
                                    finalCoachMark.show();
                                    finalCoachMark.nextButton.setText("NEXT");
                                    return;
                                }
                            }
                            case 5: {//sentinel to be coached
                                if (mSentinelImageButton != null) {
                                    builder.targetView(mSentinelImageButton);
                                    finalCoachMark.setBuilder(builder);
                                    finalCoachMark.initBuilder();
                                    coachMarkContentView.setText(context.getResources().getString(R.string.coachMark_dashboard_sentinel));
                                    finalCoachMark.show();
                                    // The final step relabels the button. The next press raises
                                    // the counter to 6, matches no case, and reaches the reset
                                    // code below.
                                    finalCoachMark.nextButton.setText("DONE");
                                    return;
                                }
                            }
                        }
                        // Ending through Next resets the counter, scrolls back to the top, stores
                        // COACH_MARK_DASHBOARD_COMPLETED as true and clears POPUP_VISIBLE. The
                        // Done button does the same, except that it dismisses the coach mark and
                        // leaves the counter and scroll position as they are.
                        coachMarkScreenCounter = 0;
                        nestedScrollView.fullScroll(View.FOCUS_UP);
                        securedSharedPreferences.edit().remove("COACH_MARK_DASHBOARD_COMPLETED").apply();
                        securedSharedPreferences.edit().putBoolean("COACH_MARK_DASHBOARD_COMPLETED", true).apply();
                        coachMarkAnchor.setVisibility(View.GONE);
                        securedSharedPreferences.edit().putBoolean("POPUP_VISIBLE", false).apply();
                        break;
                    }
                    case 1://Done button
                        finalCoachMark.dismiss();
                        securedSharedPreferences.edit().remove("COACH_MARK_DASHBOARD_COMPLETED").apply();
                        securedSharedPreferences.edit().putBoolean("COACH_MARK_DASHBOARD_COMPLETED", true).apply();
                        coachMarkAnchor.setVisibility(View.GONE);
                        securedSharedPreferences.edit().putBoolean("POPUP_VISIBLE", false).apply();
                        break;
                }
            };
            coachMark.show();
        }
    }

    /**
     * Shows the error text when private DNS is not in effect and hides it otherwise. On API 28 and
     * later it asks LinkProperties whether private DNS is active and dismisses the dialog only
     * when destroyDialog is true. On API 26 and 27 it treats any configured DNS server address as
     * success and dismisses in both cases. With no active network it returns without touching the
     * dialog.
     */
    private void checkPrivateDnsSetting(final FragmentActivity activity, final TextView errorDescription, final MaterialDialog materialDialog, boolean destroyDialog) {
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Network network = cm.getActiveNetwork();
            if (network == null) return;
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp.isPrivateDnsActive()) {
                errorDescription.setVisibility(View.GONE);
                if (destroyDialog)
                    materialDialog.dismiss();
            } else {
                errorDescription.setVisibility(View.VISIBLE);
                if (destroyDialog)
                    materialDialog.dismiss();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Network network = cm.getActiveNetwork();
            if (network == null) return;
            LinkProperties lp = cm.getLinkProperties(network);
            String dns1 = null, dns2 = null;
            List<InetAddress> list;
            // Only the first two DNS servers are examined; the error shows when both are missing
            // or empty.
            if (lp != null && (list = lp.getDnsServers()) != null) {
                if (list.size() > 0)
                    dns1 = list.get(0).getHostAddress();
                if (list.size() > 1)
                    dns2 = list.get(1).getHostAddress();
            }
            if (TextUtils.isEmpty(dns1) && TextUtils.isEmpty(dns2)) {
                errorDescription.setVisibility(View.VISIBLE);
                materialDialog.dismiss();
            } else {
                errorDescription.setVisibility(View.GONE);
                materialDialog.dismiss();
            }
        }
    }

    /**
     * Builds and shows a dialog about private DNS setup. Its views are wired in a runnable posted
     * to a handler on the calling thread's looper, so that code runs after materialDialog.show()
     * below has been called.
     */
    private void requestPrivateDnsHostName(final FragmentActivity activity) {
        if (getActivity() == null) return;
        final Context tmpContext = getActivity();
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.customView(R.layout.partial_set_private_dns_on_pie_and_plus, true);
        final MaterialDialog materialDialog = builder.build();
        final View alertView = materialDialog.getCustomView();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (alertView == null) return;
                final TextView errorDescription = (TextView) alertView.findViewById(R.id.text_set_private_dns_error);

                // From API 29 the title and the error text are replaced with variants for that
                // level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    TextView title = alertView.findViewById(R.id.text_set_private_dns_title);
                    title.setText(R.string.set_private_dns_title_q);
                    errorDescription.setText(R.string.set_private_dns_title_error_q);
                }

                // This first check only updates the error text and leaves the dialog open.
                checkPrivateDnsSetting(activity, errorDescription, materialDialog, false);

                Button okButton = alertView.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rechecks and closes the dialog, then opens the wireless settings screen
                        // for a result under PRIVATE_DNS_REQUEST. If no activity resolves that
                        // intent, nothing is launched and no result reaches onActivityResult.
                        checkPrivateDnsSetting(activity, errorDescription, materialDialog, true);
                        hideProgressBar();
                        PackageManager packageManager = tmpContext.getPackageManager();
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivityForResult(intent, PRIVATE_DNS_REQUEST);
                        }
                    }
                });
            }
        });
        materialDialog.show();

    }

    /**
     * Wires everything that needs the bound views. It creates both handlers, registers the
     * preference, database and EventBus listeners (onDestroy removes them), styles the text, sizes
     * the chart, sets the click handlers and queues the first top-apps load.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);//has options menu for loading progressbar
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final Context context = requireContext();
        if (getActivity() != null) {
            // The anchor is looked up in the activity's layout, not in this fragment's view, and
            // may be null; showCoachMarkScreen checks for that.
            coachMarkAnchor = (RelativeLayout) getActivity().findViewById(R.id.coachMarkAnchor);
        }
        //handler 1: trackers and attacks count on dashboard, handler 2: fill the graph with tracker and attempt values from db (top five apps or summary of last 7 days) and update the alert center view
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());//attacks and trackers count
        chartDataSyncHandler = new ChartDataSyncHandler(Looper.getMainLooper());//bar graph values

        final SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        securedSharedPreferences.registerOnSharedPreferenceChangeListener(this);//change listener for clear cache
        // The listener is a final field so that onDestroy can remove the same object it registers
        // here.
        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);

        // EventBus throws when the same subscriber is registered twice, so the check lets
        // onViewCreated run again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        TextView textTrackersBlocked = view.findViewById(R.id.text_trackersBlocked);
        TextView textEmptyScreenTitle = view.findViewById(R.id.text_emptyScreenTitle);
        TextView textEmptyScreenDesc = view.findViewById(R.id.text_emptyScreenDesc);
        TextView secureDeviceTitle = view.findViewById(R.id.secureDeviceTitle);
        TextView textWarningMessage = view.findViewById(R.id.text_warningMsg);
        TextView textTrackersTitle = (TextView) view.findViewById(R.id.text_trackersTitle);
        TextView textAttacksTitle = (TextView) view.findViewById(R.id.text_attacksTitle);
        TextView textWellDoneTitle = (TextView) view.findViewById(R.id.awesomeWellDoneText);

        textWarningMessage.setText(getString(R.string.dashboard_header_title));

        Typeface boldFont = ResourcesCompat.getFont(context, R.font.rubik_regular);
        textWarningMessage.setTypeface(boldFont);
        mTrackersCountView.setTypeface(boldFont);
        textTrackersTitle.setTypeface(boldFont);
        textAttacksTitle.setTypeface(boldFont);
        mAttacksCountView.setTypeface(boldFont);
        statusPercentage.setTypeface(boldFont);
        secureDeviceTitle.setTypeface(boldFont);
        textHeaderBatteryOptimize.setTypeface(boldFont);
        textDescriptionBatteryOptimize.setTypeface(boldFont);
        textHeaderDataOptimize.setTypeface(boldFont);
        textDescriptionDataOptimize.setTypeface(boldFont);
        takeActionBatteryOptimizeButton.setTypeface(boldFont);
        takeActionDataOptimizeButton.setTypeface(boldFont);
        textHeaderPrivateDns.setTypeface(boldFont);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textHeaderPrivateDns.setText(R.string.set_private_dns_title_q);
        }
        textDescriptionPrivateDns.setTypeface(boldFont);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textDescriptionPrivateDns.setText(R.string.private_dns_description_q);
        }
        takeActionPrivateDnsButton.setTypeface(boldFont);
        textTrialVersionExpiry.setTypeface(boldFont);
        textEmptyScreenDesc.setTypeface(boldFont);
        textEmptyScreenTitle.setTypeface(boldFont);
        textWellDoneTitle.setTypeface(boldFont);

        //Protection Summary Graph text
        mProtectionSummaryTitleView.setTypeface(boldFont);

        //trackers blocked alert item text
        textTrackersBlocked.setTypeface(boldFont);

        mTextDaysLeft.setTypeface(boldFont);

        mTrialDaysLeftValue.setTypeface(boldFont);

        mBuyFullVersion.setTypeface(boldFont);

        // The chart has a single x axis. Typeface and size set here carry over to both modes,
        // while text color is set again by each mode's axis setup.
        XAxis xAxisTop = mProtectionSummaryChart.getXAxis();

        xAxisTop.setTypeface(boldFont);

        xAxisTop.setTextSize(12f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            xAxisTop.setTextColor(context.getResources().getColor(R.color.white, null));
        }

        // reset the counts until they are loaded from the database
        mTrialPeriodLayout.setVisibility(View.GONE);
        mTrackersCountView.setText(String.valueOf(0));
        mAttacksCountView.setText(String.valueOf(0));

        //for first time hide the all steps completed linear layout
        allStepsCompleteLL.setVisibility(View.GONE);
        //for battery optimization
        iconDisableBatteryOptimization.setOnClickListener(this);
        iconDisableDataOptimization.setOnClickListener(this);
        iconPrivateDns.setOnClickListener(this);
        batteryOptimizeRL.setOnClickListener(this);
        dataOptimizeRL.setOnClickListener(this);
        privateDnsRL.setOnClickListener(this);
        spark_button.pressOnTouch(false);

        //size the chart based on the measured size of the root layout
        final RelativeLayout dashboardRootLayout = (RelativeLayout) view.findViewById(R.id.rootRelativeLayout);
        // Removes itself on the first callback, so the chart is sized only once. Example: a root
        // measured at 1080 by 1800 pixels gives a chart of 1080 by 1200, that is 1800 minus 1800/3
        // with integer division.
        dashboardRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dashboardRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = dashboardRootLayout.getMeasuredWidth();
                int height = dashboardRootLayout.getMeasuredHeight();
                //reduce the chart height so the user is prompted to scroll down
                mProtectionSummaryChart.setLayoutParams(new LinearLayout.LayoutParams(width, (height - (height / 3))));
            }
        });

        // Always starts in top-apps mode, whatever mode was showing before the view was recreated.
        isTop5AppsGraphShown = true;
        setDefaultGraphProperties(context);
        if (isTop5AppsGraphShown) {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            chartDataSyncHandler.queue(5);//call the handler to fetch the top 5 apps trackers and attempts from db and display it to user
        }

        // Toggles the mode and queues the matching load. The dots stop at the end of this click,
        // before the queued message runs, and that message starts them again itself.
        mFlipGraphImageView.setOnClickListener(v -> {
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            isTop5AppsGraphShown = !isTop5AppsGraphShown;
            if (isTop5AppsGraphShown) {//Show the Top 5 application
                //flip the graph view and change the graph label to show Top applications
                mProtectionSummaryTitleView.setText(context.getResources().getText(R.string.dashboard_top5Apps_title));
                //disable the value shown above individual bar(trackers and attempts bar) as data values are getting split
                mProtectionSummaryChart.setDrawValueAboveBar(false);

                chartDataSyncHandler.queue(5);//call the handler to fetch the top 5 apps trackers and attempts from db and display it to user
            } else {
                //Show the last 7 days history Protection Summary
                //flip the graph view and change the graph label to show Protection Summary Graph (summary of protection of last 7 days)
                mProtectionSummaryTitleView.setText(context.getResources().getText(R.string.dashboard_protection_summary));

                //enable the value shown above individual bar(trackers and attempts bar) as data values are getting split
                mProtectionSummaryChart.setDrawValueAboveBar(true);

                //call the handler to fetch the history of protection summary data from db and show the Protection summary of last 7 days
                chartDataSyncHandler.queue(6);
            }
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.INVISIBLE);
        });

        // Reloads the current mode without the title and value-placement changes that the flip
        // button makes.
        mRefreshGraphImageButton.setOnClickListener(v -> {
            //reload the graph which is currently shown
            if (isTop5AppsGraphShown)
                chartDataSyncHandler.queue(5);
            else chartDataSyncHandler.queue(6);
        });


        //GeoLocation button action listener
        mGeoLocationImageButton.setOnClickListener(v -> {
            // Non-subscribers get the trial-ended screen with isTrialPeriodEnded set instead of
            // the location screen.
            if (Utils.isDeviceSubscribed()) {
                Intent geoLocationIntent = new Intent(getActivity(), GeoLocationActivity.class);
                startActivity(geoLocationIntent);
            } else {//Free user
                Intent trialEnded = new Intent(context, TrialEndedActivity.class);
                trialEnded.putExtra("isTrialPeriodEnded", true);
                startActivity(trialEnded);
            }
        });
        mSentinelImageButton.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed()) {
                // The status task reports three conditions, and all of them must hold to reach the
                // sentinel screens. The sentinelEnabled preference then decides between opening
                // the sentinel screen and prompting to enable it. Any failed condition leads to
                // the sentinel home screen.
                new AppSentryServiceStatusTask(context, (accessibilityServiceEnabled, devicePrepared, payDone) -> {
                    if (accessibilityServiceEnabled && devicePrepared && payDone) {
                        if (securedSharedPreferences.getBoolean("sentinelEnabled", false)) {//sentinel enabled
                            startActivity(new Intent(context, AppSentryTerrainActivity.class));
                            if (getActivity() != null)
                                getActivity().overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                        } else {
                            RMHelper.showDialogToEnableSentinel(context, getActivity());
                        }
                    } else {//sentinel not implemented
                        Intent intent = new Intent(context, AppSentryHomeActivity.class);
                        startActivity(intent);
                        if (getActivity() != null)
                            getActivity().overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }
                }).execute();
            } else {//Free user
                Intent trialEnded = new Intent(context, TrialEndedActivity.class);
                trialEnded.putExtra("isTrialPeriodEnded", true);
                startActivity(trialEnded);
            }
        });

        // This runs before the queued message 5, because that message is handled only after this
        // method returns. The chart stays hidden until showEmptyMessageIfNoData reveals it.
        mProtectionSummaryChart.setVisibility(View.GONE);

        // Below API 29 the setup card takes the full screen size: screenHeightDp times density
        // converts the height to pixels. Example: 800 dp at density 2.75 gives 2200 pixels, and
        // the width is the display width in pixels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            int deviceHeight = getResources().getConfiguration().screenHeightDp;//set the height of the security warning message as full screen
            cardViewRoot.setLayoutParams(new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (deviceHeight * getResources().getDisplayMetrics().density)));
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread after the posting code has returned. Only the
     * PageInfo message, compared ignoring case, starts the tour, and only while the fragment is
     * attached and its user-visible hint is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        if ("PageInfo".equalsIgnoreCase(event.message)) {
            if (!isAdded()) return;
            if (getActivity() == null) return;
            if (!getUserVisibleHint()) return;
            showCoachMarkScreen(getActivity());
        }
    }

    /**
     * Refreshes the counters when database access data changes, but only while the fragment is
     * visible; a hidden fragment picks up the new counts on its next onResume.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            if (isVisible()) {
                statsDataSyncHandler.queue();
            }
        }
    };

    /**
     * Undoes the registrations made in onViewCreated and removes pending loads for messages 5, 6
     * and 8, so those loads don't run after destruction, then empties both model lists.
     */
    @Override
    public void onDestroy() {
        final SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        securedSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);//remove change listener for clear cache

        if (statsDataSyncHandler.hasMessages(8))
            statsDataSyncHandler.removeMessages(8);
        if (chartDataSyncHandler.hasMessages(5))
            chartDataSyncHandler.removeMessages(5);
        if (chartDataSyncHandler.hasMessages(6))
            chartDataSyncHandler.removeMessages(6);
        top5AppsList.clear();
        last7DaysHistory.clear();
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Only binds views to fields. Everything that configures them happens in onViewCreated, which
     * relies on all of these lookups being non-null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashborad, container, false);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        mProtectionSummaryChart = view.findViewById(R.id.barChart_summary);
        mProtectionSummaryTitleView = view.findViewById(R.id.text_protectionSummary);
        mFlipGraphImageView = view.findViewById(R.id.image_changeGraphView);
        mRefreshGraphImageButton = view.findViewById(R.id.imageButton_refresh);
        mEmptyScreenRelativeLayout = view.findViewById(R.id.relativeLayout_emptyScreen);
        mGeoLocationImageButton = view.findViewById(R.id.image_geoLocation);
        mSentinelImageButton = view.findViewById(R.id.image_sentinel);
        batteryOptimizeRL = view.findViewById(R.id.batteryOptimizeRL);
        dataOptimizeRL = view.findViewById(R.id.dataOptimizeRL);
        privateDnsRL = view.findViewById(R.id.privateDnsRL);
        LinearLayout allStepsLL = view.findViewById(R.id.allStepsLL);//will be displayed only if user setup all the possible settings, that is data and battery optimization
        allStepsCompleteLL = view.findViewById(R.id.allStepsCompleteLL);//will be displayed only if user setup all the possible settings, that is data and battery optimization
        cardViewRoot = view.findViewById(R.id.cardViewRoot);
        iconDisableBatteryOptimization = (ImageView) view.findViewById(R.id.iconDisableBatteryOptimization);
        iconDisableDataOptimization = (ImageView) view.findViewById(R.id.iconDisableDataOptimization);
        iconPrivateDns = (ImageView) view.findViewById(R.id.iconPrivateDns);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        statusPercentage = (TextView) view.findViewById(R.id.statusPercentage);
        textHeaderBatteryOptimize = (TextView) view.findViewById(R.id.textHeaderBatteryOptimize);
        textDescriptionBatteryOptimize = (TextView) view.findViewById(R.id.textDescriptionBatteryOptimize);
        textHeaderDataOptimize = (TextView) view.findViewById(R.id.textHeaderDataOptimize);
        textDescriptionDataOptimize = (TextView) view.findViewById(R.id.textDescriptionDataOptimize);
        textHeaderPrivateDns = (TextView) view.findViewById(R.id.textHeaderPrivateDns);
        textDescriptionPrivateDns = (TextView) view.findViewById(R.id.textDescriptionPrivateDns);
        takeActionPrivateDnsButton = (TextView) view.findViewById(R.id.takeActionPrivateDnsButton);
        takeActionBatteryOptimizeButton = (TextView) view.findViewById(R.id.takeActionBatteryOptimizeButton);
        takeActionDataOptimizeButton = (TextView) view.findViewById(R.id.takeActionDataOptimizeButton);
        spark_button = (SparkButton) view.findViewById(R.id.spark_button);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        mTrackersCountView = (TextView) view.findViewById(R.id.text_trackersCount);
        mAttacksCountView = (TextView) view.findViewById(R.id.text_attacksCount);
        textTrialVersionExpiry = view.findViewById(R.id.text_trial_version_expiry);
        mTrialPeriodLayout = view.findViewById(R.id.linearLayout_trialPeriodLayout);
        mTextDaysLeft = view.findViewById(R.id.text_days_left);
        mTrialDaysLeftValue = view.findViewById(R.id.days_Left);
        mBuyFullVersion = view.findViewById(R.id.button_buyNow);
        return view;
    }
}
