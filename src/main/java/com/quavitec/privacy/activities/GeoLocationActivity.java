/*
 * Shows a three-tab bar (total, allowed and blocked connections) above a single
 * GeoLocationFragment rather than a pager. onCreate binds the toolbar and the TabLayout.
 * setUpGeoLocationViewPager then loads the font, adds and styles the tabs, registers the selection
 * listener and places the fragment. Tab changes reach the content only through EventBus: each
 * selection posts an ActivityToFragmentEvent carrying the tab position.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.GeoLocationFragment;

import org.greenrobot.eventbus.EventBus;

public class GeoLocationActivity extends AppCompatActivity {

    public TabLayout mGeoLocationTabLayout;
    /**
     * Loaded in setUpGeoLocationViewPager before createTabs runs; createTabs reads it, so calling
     * createTabs earlier would leave the tabs in the default typeface.
     */
    public Typeface mRubikRegular;

    /**
     * Expects the three tabs added in setUpGeoLocationViewPager to exist at indexes 0 to 2. Each
     * tab's plain text is replaced by a custom TextView with the same label in mRubikRegular.
     */
    private void createTabs() {
        TextView mGeoTabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null).findViewById(R.id.view_tabTitle);
        mGeoTabOne.setTypeface(mRubikRegular);
        mGeoTabOne.setText(getResources().getString(R.string.geo_tab_totalConnections));

        mGeoLocationTabLayout.getTabAt(0).setCustomView(mGeoTabOne);

        TextView mGeoTabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null).findViewById(R.id.view_tabTitle);
        mGeoTabTwo.setTypeface(mRubikRegular);
        mGeoTabTwo.setText(getResources().getString(R.string.geo_tab_allowedConnections));

        mGeoLocationTabLayout.getTabAt(1).setCustomView(mGeoTabTwo);

        TextView mGeoTabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null).findViewById(R.id.view_tabTitle);
        mGeoTabThree.setTypeface(mRubikRegular);
        mGeoTabThree.setText(getResources().getString(R.string.geo_tab_blockedConnections));

        mGeoLocationTabLayout.getTabAt(2).setCustomView(mGeoTabThree);
    }

    private void replaceFragment() {
        GeoLocationFragment geoLocationFragment = new GeoLocationFragment();
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.fragment_container, geoLocationFragment);
        // Runs on every onCreate, so a recreated activity puts a new GeoLocationFragment into the
        // container in place of any existing one.
        mFragmentTransaction.commit();
    }

    private void setUpGeoLocationViewPager() {

        Context context = getApplicationContext();
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);

        // Tabs are added at explicit positions 0, 1 and 2 in order. TabLayout selects the first
        // tab added automatically, before the listener below is registered, so no event is posted
        // for the initial tab.
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_totalConnections)), 0);
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_allowedConnections)), 1);
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_blockedConnections)), 2);

        createTabs();

        mGeoLocationTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Subscribers receive the key "ShoFragmentWithPosition" and the position, e.g. 2
                // for blocked connections. Reselecting the current tab posts nothing, since
                // onTabReselected is empty.
                EventBus.getDefault().post(new ActivityToFragmentEvent("ShoFragmentWithPosition", tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        replaceFragment();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_location);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mGeoLocationTabLayout = findViewById(R.id.tabLayout_geoLocation);

        setUpGeoLocationViewPager();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
