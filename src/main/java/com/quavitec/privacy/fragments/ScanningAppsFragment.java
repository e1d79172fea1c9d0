/*
 * Runs the onboarding scan screen. Three "determining" rows appear one after another: each row's
 * slide-in animation ends by scheduling the next step, and the last one starts a background load
 * of the installed-app rules. When the load finishes, the rules go into a touch-locked horizontal
 * carousel and a Timer scans one rule per tick. For each rule it shows the app name, a tinted risk
 * label and the progress, and adds to one of the three risk counters. Once the index passes the
 * end of the list, the counters are bundled and the screen is replaced by
 * PermissionsAndRiskFragment. mCurrentPosition and the counters are the state shared between the
 * timer ticks and the UI-thread updates.
 */
package com.quavitec.privacy.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanningAppsFragment extends OnBoardingFragment
{
    public TextView mScanningTitleView, mDeterminingAppPermissionsView, mDeterminingInternetSettingsView;
    public TextView mDeterminingProtectionLvlView, mScanningAppTitleView, mScanningAppRiskLvView;
    public TextView mAboutRiskLevelView;
    public ImageView mAppPermissionRiskLvlImage;
    public RelativeLayout mScanningRelativeLayout;
    public RecyclerView mApplicationsRV;
    public ProgressBar mScanningProgress;
    public LoadingDots mLoadingDots;
    public CarouselLayoutManager mCarouselLayoutManager;
    /**
     * mCurrentPosition is the index of the next rule to scan; each call to scanNextApplicationRisk
     * advances it. The three counters start at zero, rise once per shown rule, and are passed on
     * when navigating.
     */
    public int mCurrentPosition = 0, highRiskAppsCount = 0, mediumRiskAppsCount = 0, lowRiskAppsCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Only inflates and looks up views; fonts, the carousel and the animation chain are set up
        // in onViewCreated, once the view hierarchy exists.
        View v = layoutInflater.inflate(R.layout.fragment_scanning_apps, container, false);

        mScanningTitleView = v.findViewById(R.id.text_scanningAppsTitle);
        mDeterminingAppPermissionsView = v.findViewById(R.id.text_determiningAppPermissions);
        mDeterminingInternetSettingsView = v.findViewById(R.id.text_determiningInternetSettings);
        mDeterminingProtectionLvlView = v.findViewById(R.id.text_determiningProtectionSettings);
        mScanningRelativeLayout = v.findViewById(R.id.relativeLayout_scanningApps);
        mApplicationsRV = v.findViewById(R.id.relativeLayout_appsList);
        mLoadingDots = v.findViewById(R.id.loadingDots);
        mScanningAppTitleView = v.findViewById(R.id.text_scanningAppTitle);
        mScanningAppRiskLvView = v.findViewById(R.id.text_scanningAppRiskLvl);
        mAppPermissionRiskLvlImage = v.findViewById(R.id.image_appPermission);
        mScanningProgress = v.findViewById(R.id.preogess_scanning);
        mAboutRiskLevelView = v.findViewById(R.id.text_aboutRiskLevel);

        return v;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        Typeface roboto_regular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        Typeface roboto_medium = ResourcesCompat.getFont(requireContext(), R.font.rubik_medium);

        mScanningTitleView.setTypeface(roboto_medium);
        mScanningAppTitleView.setTypeface(roboto_regular);
        mScanningAppRiskLvView.setTypeface(roboto_regular);
        mDeterminingAppPermissionsView.setTypeface(roboto_regular);
        mDeterminingInternetSettingsView.setTypeface(roboto_regular);
        mDeterminingProtectionLvlView.setTypeface(roboto_regular);
        mAboutRiskLevelView.setTypeface(roboto_regular);
        // The carousel stays hidden until the rules are loaded and an adapter is attached in
        // getInstalledAppsList.
        mApplicationsRV.setVisibility(View.GONE);

        // Horizontal and not reversed; the zoom listener scales items by distance from the centre,
        // and no more than three items are laid out as visible.
        mCarouselLayoutManager =  new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, false);
        mCarouselLayoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
        mCarouselLayoutManager.setMaxVisibleItems(3);

        mApplicationsRV.setHasFixedSize(true);
        mApplicationsRV.setClickable(false);
        // The listener returns true, so every touch is consumed and the user cannot scroll; the
        // carousel moves only through smoothScrollToPosition during the scan.
        mApplicationsRV.setOnTouchListener((v, event) -> true);

        // A Handler built with no arguments uses the looper of the calling thread, which is the
        // main thread here, so the posted block can touch views. The first row waits 500 ms.
        new Handler().postDelayed(() ->
        {
            for(Drawable drawable : mDeterminingAppPermissionsView.getCompoundDrawables())
            {
                if(drawable != null)
                {
                    // Tinting is limited to API 23 and up because Resources.getColor(int, Theme)
                    // exists only from that level; on older devices the row icons keep their own
                    // colours.
                    int version = Build.VERSION.SDK_INT;
                    if (version >= Build.VERSION_CODES.M)
                    {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.rmThemeColor, null) , PorterDuff.Mode.SRC_IN));
                    }
                }
            }

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            anim.setDuration(1000);
            // The animation starts when the now-visible view is next drawn, so the listener added
            // just below is in place before it can end.
            mDeterminingAppPermissionsView.setAnimation(anim);
            mDeterminingAppPermissionsView.setVisibility(View.VISIBLE);

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    //Not Used
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Chains to the second row only after the first slide-in finishes, which keeps
                    // the three rows appearing in a fixed order.
                    showInternetSettingsView(context);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    //Not Used
                }
            });
        }, 500);
    }

    /**
     * Second step of the chain: reveals the internet-settings row after 200 ms and hands off to
     * the protection-level row when its animation ends.
     */
    final void showInternetSettingsView(Context context)
    {
        new Handler().postDelayed(() ->
        {
            for(Drawable drawable : mDeterminingInternetSettingsView.getCompoundDrawables())
            {
                if(drawable != null)
                {
                    int version = Build.VERSION.SDK_INT;
                    if (version >= Build.VERSION_CODES.M)
                    {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.internet_allowed, null) , PorterDuff.Mode.SRC_IN));
                    }
                }
            }

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            anim.setDuration(1000);
            mDeterminingInternetSettingsView.setAnimation(anim);
            mDeterminingInternetSettingsView.setVisibility(View.VISIBLE);

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    //Not Used
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    showAppProtectionLvlView(context);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    //Not Used
                }
            });
        }, 200);
    }

    /**
     * Third step: reveals the protection-level row after 200 ms and, when its animation ends,
     * starts loading the app rules.
     */
    final void showAppProtectionLvlView(Context context)
    {
        new Handler().postDelayed(() ->
        {
            for(Drawable drawable : mDeterminingProtectionLvlView.getCompoundDrawables())
            {
                if(drawable != null)
                {
                    int version = Build.VERSION.SDK_INT;
                    if (version >= Build.VERSION_CODES.M)
                    {
                        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.advanced_protection_color, null) , PorterDuff.Mode.SRC_IN));
                    }
                }
            }

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            anim.setDuration(1000);
            mDeterminingProtectionLvlView.setAnimation(anim);
            mDeterminingProtectionLvlView.setVisibility(View.VISIBLE);

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    //Not Used
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    getInstalledAppsList(context);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    //Not Used
                }
            });
        }, 200);
    }

    /**
     * The anonymous AsyncTask keeps a reference to this fragment while it runs in the background,
     * which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    final void getInstalledAppsList(final Context context)
    {
        final AsyncTask<Void, Void, List<Rule>> asyncTask = new AsyncTask<Void, Void, List<Rule>>()
        {
            @Override
            public List<Rule> doInBackground(final Void ... argv)
            {
                // Runs on a pool thread, so building the rule list does not block the animation on
                // the main thread.
                return Rule.getRules(false, context, false);
            }

            @Override
            public void onPostExecute(List<Rule> appList)
            {
                // If the fragment was detached during the load, nothing is shown and the timer is
                // never started.
                if(isAdded())
                {
                    Handler handler = new Handler();
                    // onPostExecute runs on the main thread, so this Handler posts back to it; the
                    // extra 200 ms comes before the carousel appears.
                    handler.postDelayed(() ->
                            {
                                final List<Rule> rules = appList;
                                mApplicationsRV.setLayoutManager(mCarouselLayoutManager);
                                mApplicationsRV.setAdapter(new AppsListAdapter(context, rules));
                                mLoadingDots.stopAnimation();
                                mLoadingDots.setVisibility(View.GONE);
                                mApplicationsRV.setVisibility(View.VISIBLE);

                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                                anim.setDuration(500);
                                // The scanning panel slides in over 500 ms, and the per-app timer
                                // starts only when that animation ends.
                                mScanningRelativeLayout.setAnimation(anim);
                                mScanningRelativeLayout.setVisibility(View.VISIBLE);

                                anim.setAnimationListener(new Animation.AnimationListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animation animation)
                                    {
                                        // not used
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        Timer timer = new Timer();

                                        // The first tick comes after 200 ms, then one every 300
                                        // ms, on the Timer's own thread. With 10 rules, ticks at
                                        // 200, 500, … 2900 ms scan indices 0–9. The tick at 3200
                                        // ms sees mCurrentPosition equal to 10, cancels the timer
                                        // and navigates.
                                        timer.scheduleAtFixedRate(new TimerTask()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Stops the timer for good once the fragment is
                                                // detached, so no further ticks touch its views or
                                                // resources.
                                                if(!isAdded())
                                                {
                                                    timer.cancel();
                                                    return;
                                                }

                                                // With an empty list the first tick goes straight
                                                // here, and the next screen gets all three counts as
                                                // zero.
                                                if(mCurrentPosition >= rules.size())
                                                {
                                                    timer.cancel();
                                                    // Navigation is posted to the main looper because
                                                    // this tick runs on the Timer thread, not the UI
                                                    // thread.
                                                    new Handler(Looper.getMainLooper()).post(() -> goToAppPermissionsFragment());
                                                }
                                                else
                                                {
                                                    if(!isAdded() || !getUserVisibleHint() || context != null)
                                                    {
                                                        // Called on the Timer thread; the risk calculation
                                                        // happens here, and only the view updates are moved
                                                        // to the UI thread.
                                                        scanNextApplicationRisk(context, rules);
                                                    }
                                                }
                                            }
                                        }, 200, 300);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation)
                                    {
                                        //Not Used
                                    }
                                });
                            }
                            , 200);

                    super.onPostExecute(appList);
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes the next rule, computes its risk level on the calling thread, then posts the label,
     * icon tint, carousel scroll and progress update to the UI thread through the inherited
     * activity field.
     */
    final void scanNextApplicationRisk(final Context context, final List<Rule> rules)
    {
        // Post-increment: position is the index scanned now and mCurrentPosition already points at
        // the next one. The index is advanced before the UI work is posted, so a later tick never
        // repeats a rule.
        final int position = mCurrentPosition++;
        final Rule rule = rules.get(position);
        final int riskLevel = RMHelper.calculateRiskLevelForApp(context, rule.info);
        
        // When activity is null the rule still counts as consumed, but none of the UI changes or
        // counter increments in the block below happen for it.
        if(activity != null)
        {
            activity.runOnUiThread(() ->
            {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                anim.setDuration(200);
                mScanningAppRiskLvView.setAnimation(anim);
                mScanningAppRiskLvView.setVisibility(View.INVISIBLE);
                mAppPermissionRiskLvlImage.setAnimation(anim);
                mAppPermissionRiskLvlImage.setVisibility(View.INVISIBLE);

                // Scrolls the carousel so the scanned app's icon is centred; the user cannot
                // scroll it any other way.
                mApplicationsRV.smoothScrollToPosition(position);
                
                mScanningAppTitleView.setText(rule.name);
                
                // The holder can be null when the item at this position has not been laid out yet;
                // that case still goes into the switch below.
                AppsListViewHolder holder = (AppsListViewHolder) mApplicationsRV.findViewHolderForAdapterPosition(position);
                Drawable drawable = mScanningAppRiskLvView.getBackground();

                // The switch is skipped only when a holder is found whose icon view is null; a
                // null holder still counts the rule.
                if(holder == null || holder.appIconImageView != null)
                {
                        // Level 1 is counted as low, 2 as medium and 3 as high; any other value
                        // falls to default and is counted and shown as low.
                        switch(riskLevel)
                        {
                            case 1:
                                lowRiskAppsCount++;
                                mScanningAppRiskLvView.setText(getResources().getString(R.string.low_risk));
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    // drawable is the risk label's background; the label and the
                                    // permission image get the same tint so they match.
                                    drawable.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                                    mAppPermissionRiskLvlImage.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                                }
                                break;

                            case 2:
                                mediumRiskAppsCount++;
                                mScanningAppRiskLvView.setText(getResources().getString(R.string.medium_risk));
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    drawable.setColorFilter(context.getResources().getColor(R.color.risk_medium, null), PorterDuff.Mode.SRC_IN);
                                    mAppPermissionRiskLvlImage.setColorFilter(context.getResources().getColor(R.color.risk_medium, null), PorterDuff.Mode.SRC_IN);
                                }
                                break;

                            case 3:
                                highRiskAppsCount++;
                                // This case reads the string through the passed context, while the
                                // others use the fragment's getResources(); both reach the app's
                                // string resources.
                                mScanningAppRiskLvView.setText(context.getResources().getString(R.string.high_risk));
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    drawable.setColorFilter(context.getResources().getColor(R.color.risk_high, null), PorterDuff.Mode.SRC_IN);
                                    mAppPermissionRiskLvlImage.setColorFilter(context.getResources().getColor(R.color.risk_high, null), PorterDuff.Mode.SRC_IN);
                                }
                                break;

                            default:
                                lowRiskAppsCount++;
                                mScanningAppRiskLvView.setText(getResources().getString(R.string.low_risk));
                                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                {
                                    drawable.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                                    mAppPermissionRiskLvlImage.setColorFilter(context.getResources().getColor(R.color.risk_low, null), PorterDuff.Mode.SRC_IN);
                                }
                                break;
                        }
                }

                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                anim2.setDuration(200);
                mScanningAppRiskLvView.setAnimation(anim2);
                mScanningAppRiskLvView.setVisibility(View.VISIBLE);
                mAppPermissionRiskLvlImage.setAnimation(anim2);
                mAppPermissionRiskLvlImage.setVisibility(View.VISIBLE);

                // Integer percentage of rules scanned so far; the last rule always gives 100. With
                // 3 rules, positions 0, 1 and 2 give 33, 66 and 100.
                int percentage = ((position + 1) * 100) / rules.size();

                // With a single value, ObjectAnimator reads the bar's current progress as the
                // start. Each animation runs 1200 ms while ticks come every 300 ms, so a new one
                // begins from wherever the previous one had reached.
                ObjectAnimator animation = ObjectAnimator.ofInt(mScanningProgress, "progress", percentage);
                animation.setDuration(1200);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
            });
        }
    }

    /**
     * Packs the three risk counters under fixed keys as the new fragment's arguments, then swaps
     * it into frame_container.
     */
    final void goToAppPermissionsFragment()
    {
        Bundle data = new Bundle();
        data.putInt("highRiskCount", highRiskAppsCount);
        data.putInt("mediumRiskCount", mediumRiskAppsCount);
        data.putInt("lowRiskCount", lowRiskAppsCount);

        Fragment appsFragment = new PermissionsAndRiskFragment();
        appsFragment.setArguments(data);

        if(activity != null)
        {
            // Added to the back stack so Back returns here. commitAllowingStateLoss does not throw
            // if the activity has already saved its state, which can happen because this is
            // reached from a timer callback.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, appsFragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Binds each rule to a row that shows only the app's icon; the name and risk level appear in
     * the scanning panel instead.
     */
    public final class AppsListAdapter extends RecyclerView.Adapter<AppsListViewHolder>
    {
        public final Context mContext;
        public final List<Rule> mApplicationsList;
        public final int iconSize;

        public AppsListAdapter(final Context context, final List<Rule> aList)
        {
            mContext = context;
            mApplicationsList = aList;

            // Converts 25 dp to pixels for the current screen density.
            iconSize = Util.dips2pixels(25, mContext);
        }

        @Override
        public int getItemCount()
        {
            return mApplicationsList.size();
        }

        @Override
        public void onBindViewHolder(final AppsListViewHolder appHolder, final int position)
        {
            try
            {
                Rule rule = mApplicationsList.get(position);

                // Looks up the icon only when the package info has an application record with a
                // non-zero icon resource; otherwise null is passed to the image helper.
                if(rule.info.applicationInfo != null && rule.info.applicationInfo.icon != 0)
                {
                    Drawable icon = mContext.getPackageManager().getApplicationIcon(rule.info.packageName);
                    RMHelper.setImageDrawableUsingGlide(mContext, icon, appHolder.appIconImageView);
                }
                else
                {
                    RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, appHolder.appIconImageView);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                RMHelper.setImageDrawableUsingGlide(mContext, (Drawable) null, appHolder.appIconImageView);
            }
        }

        @Override
        public AppsListViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
        {
            // Inflated without attaching, because the RecyclerView adds the row to the parent
            // itself.
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scanning_app_custom_row, parent, false);
            return new AppsListViewHolder(itemView);
        }
    }

    /**
     * Holds only the icon view; scanNextApplicationRisk looks holders up by adapter position and
     * checks this field.
     */
    public final class AppsListViewHolder extends RecyclerView.ViewHolder
    {
        public final ImageView appIconImageView;

        public AppsListViewHolder(final View view)
        {
            super(view);
            appIconImageView = view.findViewById(R.id.image_appIcon);
        }
    }
}
