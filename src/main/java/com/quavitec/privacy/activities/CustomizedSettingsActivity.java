/*
 * Hosts three settings pages (app, URL and system-app settings) in a swipeable ViewPager linked to
 * a TabLayout. onCreate sets up the toolbar, binds the pager and the tabs, then builds the
 * adapter. setUpCustomizedSettingsViewPager must link the tabs to the pager before
 * createTabsWithCustomFont replaces each tab's view with a styled TextView. When the user switches
 * pages, PageChangeListener asks the newly selected fragment to refresh through
 * FragmentLifeCycle.onResumeFragment.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.CustomizedAppSettingsFragment;
import com.quavitec.privacy.fragments.CustomizedSystemAppsFragment;
import com.quavitec.privacy.fragments.CustomizedURLSettingsFragment;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class CustomizedSettingsActivity extends AppCompatActivity {
    public TabLayout mCustomizedScreenTabLayout;
    public ViewPager mCustomizedSettingsViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customized_settings);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCustomizedSettingsViewPager = findViewById(R.id.viewPager_customizedSettings);
        mCustomizedScreenTabLayout = findViewById(R.id.customizedSettingsTabLayout);

        setUpCustomizedSettingsViewPager();

    }

    /**
     * Tabs are looked up by index 0 to 2, so this runs only after setupWithViewPager has created
     * one tab per adapter page. Adding or removing a page means changing these three blocks too,
     * or getTabAt returns null for a missing index.
     */
    private void createTabsWithCustomFont() {

        Context context = getApplicationContext();
        Typeface rubikLightFont = ResourcesCompat.getFont(context, R.font.rubik_light);

        // Inflated with no parent, so only the TextView inside the tab layout is kept and used as
        // the tab's custom view.
        TextView TabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null).findViewById(R.id.view_tabTitle);
        TabOne.setText(getResources().getString(R.string.custom_app_settings));
        // getColor(int, Theme) exists only from API 23 (M), so older devices fall back to the
        // deprecated single-argument form.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            //noinspection deprecation
            TabOne.setTextColor(getResources().getColor(R.color.white));
        } else {
            TabOne.setTextColor(getResources().getColor(R.color.white, null));
        }
        TabOne.setTypeface(rubikLightFont);
        mCustomizedScreenTabLayout.getTabAt(0).setCustomView(TabOne);

        TextView TabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null).findViewById(R.id.view_tabTitle);
        TabTwo.setText(getResources().getString(R.string.custom_url_settings));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            //noinspection deprecation
            TabTwo.setTextColor(getResources().getColor(R.color.white));
        } else {
            TabTwo.setTextColor(getResources().getColor(R.color.white, null));
        }
        TabTwo.setTypeface(rubikLightFont);
        mCustomizedScreenTabLayout.getTabAt(1).setCustomView(TabTwo);

        TextView TabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null).findViewById(R.id.view_tabTitle);
        TabThree.setText(getResources().getString(R.string.mySettings_systemApps_tab_title));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            //noinspection deprecation
            TabThree.setTextColor(getResources().getColor(R.color.white));
        } else {
            TabThree.setTextColor(getResources().getColor(R.color.white, null));
        }
        TabThree.setTypeface(rubikLightFont);
        mCustomizedScreenTabLayout.getTabAt(2).setCustomView(TabThree);
    }

    private void setUpCustomizedSettingsViewPager() {
        // Fragments and titles are added in the same order as the tab labels set in
        // createTabsWithCustomFont: index 0 app settings, 1 URL settings, 2 system apps.
        CustomizedSettingsAdapter mCustomizedSettingsAdapter = new CustomizedSettingsAdapter(getSupportFragmentManager());
        mCustomizedSettingsAdapter.addFragment(new CustomizedAppSettingsFragment(), getResources().getString(R.string.customized_app_settings));
        mCustomizedSettingsAdapter.addFragment(new CustomizedURLSettingsFragment(), getResources().getString(R.string.customized_url_settings));
        mCustomizedSettingsAdapter.addFragment(new CustomizedSystemAppsFragment(), getResources().getString(R.string.mySettings_systemApps_tab_title));
        mCustomizedSettingsViewPager.setAdapter(mCustomizedSettingsAdapter);
        final PageChangeListener pageChangeListener = new PageChangeListener(mCustomizedSettingsAdapter);
        // The listener is attached after this call, so selecting page 0 here never triggers
        // onResumeFragment; the first page gets no refresh from the listener until it is selected
        // again.
        mCustomizedSettingsViewPager.setCurrentItem(0);
        mCustomizedSettingsViewPager.addOnPageChangeListener(pageChangeListener);
        // setupWithViewPager creates the tabs from the adapter's page titles, which is why
        // createTabsWithCustomFont must run after it.
        mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);
        createTabsWithCustomFont();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Turns a page selection into a refresh call on the matching fragment. Every fragment in the
     * adapter must implement FragmentLifeCycle, or the cast in onPageSelected throws
     * ClassCastException.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final CustomizedSettingsAdapter customizedSettingsAdapter;

        public PageChangeListener(CustomizedSettingsAdapter mCustomizedSettingsAdapter) {
            this.customizedSettingsAdapter = mCustomizedSettingsAdapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // instantiateItem returns the fragment the FragmentManager already holds for this
            // page, which after recreation is the restored instance rather than the list's one.
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) customizedSettingsAdapter.instantiateItem(mCustomizedSettingsViewPager, i);
            fragmentToShow.onResumeFragment();
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }


    /**
     * Keeps pages in two parallel lists, fragments and titles, that addFragment keeps the same
     * length. getCount uses the fragment list's size, and getPageTitle indexes the title list with
     * the same position.
     */
    public class CustomizedSettingsAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mCustomizedSettingsFragments = new ArrayList<>();
        public final ArrayList<String> customizedFragmentsTitles = new ArrayList<>();


        public CustomizedSettingsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mCustomizedSettingsFragments.add(fragment);
            customizedFragmentsTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return customizedFragmentsTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mCustomizedSettingsFragments.get(position);
        }

        @Override
        public int getCount() {
            return mCustomizedSettingsFragments.size();
        }

    }

}
