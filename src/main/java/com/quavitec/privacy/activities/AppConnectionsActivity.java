package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.SelectedAppConnectionsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The connections of one app (opened from SecurityDetailActivity), grouped by tracker category.
 * Each domain can be allowed or blocked from its row (SelectedAppConnectionsAdapter).
 */
public class AppConnectionsActivity extends AppCompatActivity {

    public ExpandableListView mAppConnectionsListView;
    public LoadingDots mLoadingDots;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public String mSelectedAppName;
    public String mPackageName;
    public int mSelectedAppUID = -1;
    public int lastPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_connections);

        mAppConnectionsListView = findViewById(R.id.listView_appConnections);
        mLoadingDots = findViewById(R.id.loadingDots);
        mEmptyScreenRelativeLayout = findViewById(R.id.relativeLayout_emptyScreen);
        ImageView backButton = findViewById(R.id.backButton);
        TextView headerTextTV = findViewById(R.id.headerTextTV);
        ImageView appSettings = findViewById(R.id.image_appSettings);
        TextView emptyScreenTitle = findViewById(R.id.text_emptyScreenTitle);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectedAppName = extras.getString("selectedAppName");
            mSelectedAppUID = extras.getInt("selectedAppUID", -1);
            mPackageName = extras.getString("packageName");
        }

        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        headerTextTV.setTypeface(rubikMedium);
        emptyScreenTitle.setTypeface(rubikRegular);
        headerTextTV.setText(mSelectedAppName);

        backButton.setOnClickListener(v -> onBackPressed());

        appSettings.setOnClickListener(v -> {
            Intent appDetails = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appDetails.setData(Uri.parse("package:" + mPackageName));
            startActivity(appDetails);
        });

        // keep only one group expanded at a time
        mAppConnectionsListView.setOnGroupExpandListener(groupPosition -> {
            if (lastPosition != -1 && groupPosition != lastPosition) {
                mAppConnectionsListView.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        new GetAppConnections(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        // a domain was allowed or blocked: reload and reopen the group the user was in
        if ("AdapterUpdatedEvent".equalsIgnoreCase(event.message)) {
            lastPosition = event.expandedGroup;
            new GetAppConnections(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetAppConnections extends AsyncTask<Void, Void, TreeMap<String, List<AppConnectionsModel>>> {
        public final Context mContext;

        public GetAppConnections(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public TreeMap<String, List<AppConnectionsModel>> doInBackground(Void... voids) {
            TreeMap<String, List<AppConnectionsModel>> categorisedConnections = new TreeMap<>();
            TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) mContext.getApplicationContext()).getTrackerLibrary();
            String otherConnections = mContext.getString(R.string.home_uncategorized_connections);

            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);
                if (cursor == null) {
                    return categorisedConnections;
                }
                int colDaddr = cursor.getColumnIndex("daddr");
                int colTime = cursor.getColumnIndex("time");
                int colAllowed = cursor.getColumnIndex("allowed");
                int colUid = cursor.getColumnIndex("uid");
                int colBlockCount = cursor.getColumnIndex("block_count");

                while (cursor.moveToNext()) {
                    AppConnectionsModel connection = new AppConnectionsModel();
                    connection.daddr = cursor.getString(colDaddr);
                    connection.time = cursor.getLong(colTime);
                    connection.allowed = cursor.getInt(colAllowed);
                    connection.uid = cursor.getString(colUid);
                    connection.attemptsBlocked = Math.max(cursor.getInt(colBlockCount), 0);

                    String categoryName = otherConnections;
                    if (trackerLibrary != null && trackerLibrary.category != null) {
                        for (DomainCategory domainCategory : trackerLibrary.category) {
                            if (domainCategory == null || domainCategory.categoryDomainList == null) {
                                continue;
                            }
                            for (String domain : domainCategory.categoryDomainList) {
                                if (connection.daddr.contains(domain)) {
                                    categoryName = domainCategory.categoryName;
                                    break;
                                }
                            }
                            if (!otherConnections.equals(categoryName)) {
                                break;
                            }
                        }
                    }

                    List<AppConnectionsModel> domainList = categorisedConnections.get(categoryName);
                    if (domainList == null) {
                        domainList = new ArrayList<>();
                        categorisedConnections.put(categoryName, domainList);
                    }
                    boolean domainFound = false;
                    for (AppConnectionsModel listed : domainList) {
                        if (listed.daddr.equalsIgnoreCase(connection.daddr)) {
                            listed.urlCount += 1;
                            listed.attemptsBlocked += connection.attemptsBlocked;
                            domainFound = true;
                            break;
                        }
                    }
                    if (!domainFound) {
                        domainList.add(connection);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return categorisedConnections;
        }

        @Override
        public void onPostExecute(TreeMap<String, List<AppConnectionsModel>> categorisedConnections) {
            SelectedAppConnectionsAdapter adapter = new SelectedAppConnectionsAdapter(AppConnectionsActivity.this, categorisedConnections);
            mAppConnectionsListView.setAdapter(adapter);
            if (lastPosition >= 0 && lastPosition < adapter.getGroupCount()) {
                mAppConnectionsListView.expandGroup(lastPosition);
            }
            mEmptyScreenRelativeLayout.setVisibility(categorisedConnections.isEmpty() ? View.VISIBLE : View.GONE);
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
        }
    }
}
