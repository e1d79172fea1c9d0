/*
 * Shows blocked tracker connections grouped by category, either across all apps (uid sentinels -1
 * and -2 pick two record sets from DatabaseHelper) or for the single app whose uid arrives in the
 * "selectedAppUID" extra. Each onStart launches GetCategorizedTrackersList, which reads connection
 * rows on a pool thread, matches each blocked destination against the tracker library's category
 * domain lists and hands a sorted category map to CategorizedSummaryAdapter for the expandable
 * list. In single-app mode onCreate also loads the app's Rule asynchronously, and once
 * mSelectedAppRule is set, applyAppSettingsUI wires the protection-level selector, the internet
 * block toggle and the permissions shortcut. Level and internet changes write preferences and
 * database state, call Rule.updateRule, then reload rules through fetchUpdatedRules to repaint the
 * panel.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CategorizedSummaryAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * View fields are filled in onCreate and read later by listeners, by the background task's
 * onPostExecute and by the repaint helpers, so they must be bound before onStart starts the task.
 */
public class CategorizedSummaryActivity extends AppCompatActivity {
	
	public TextView mBlockedTextTitle;
	public TextView mTrackersTextTitle;
	public TextView mAttacksTextTitle;
	
	public RadioRealButtonGroup mProtectionLvlSB;
	public ExpandableListView mCategoriesELV;
	public LoadingDots mLoadingDots;
	/**
	 * Copy of the task's result, assigned in onPostExecute; because it is a TreeMap keyed by
	 * category name, the groups come out in alphabetical order of their names.
	 */
	public TreeMap<String, List<AppConnectionsModel>> categorisedConnections;
	
	public RelativeLayout mAppSettingsRelativeLayout;
	public RelativeLayout mProtectionLvlSBRelativeLayout;
	public RelativeLayout mProtectionLvlRelativeLayout;
	public RelativeLayout mEmptyScreenRelativeLayout;
	public TextView mProtectionLvlTitleView;
	public View mProtectionLvlDividerView;
	public ImageView mProtectionLvlImageView;
	public ImageView mGlobalBlockInternetImage;
	public ImageView mPermissionAndRiskLvlImage;
	public CoordinatorLayout mCoordinatorLayout;
	
	/**
	 * Defaults to -1, so a launch with no extras shows the all-app view; -1 and -2 are sentinels
	 * and any other value is treated as an app uid.
	 */
	public int mSelectedAppUID = -1;
	
	/**
	 * Full list returned by Rule.getRules; it is replaced on every fetch and passed to
	 * Rule.updateRule together with the selected rule.
	 */
	public List<Rule> mRulesList;
	
	/**
	 * Rule whose uid equals mSelectedAppUID; it stays null in the all-app views and until
	 * fetchRules finishes, which is why the listeners that read it are only attached after it is
	 * found.
	 */
	public Rule mSelectedAppRule;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorized_summary);
		
		SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
		
		if (StringUtils.equalsIgnoreCase("release", "developer")) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
		}
		
		mBlockedTextTitle = findViewById(R.id.text_blockedTitle);
		mTrackersTextTitle = findViewById(R.id.text_trackersTitle);
		mAttacksTextTitle = findViewById(R.id.text_attacksTitle);
		mCategoriesELV = findViewById(R.id.expandableLV_categories);
		mLoadingDots = (LoadingDots) findViewById(R.id.loadingDots);
		mAppSettingsRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_appSettings);
		mProtectionLvlSBRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_segmentedButton);
		mProtectionLvlSB = (RadioRealButtonGroup) findViewById(R.id.segmentedButton_protectionLvl);
		mProtectionLvlRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_protectionLvl);
		mEmptyScreenRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_emptyScreen);
		mProtectionLvlTitleView = findViewById(R.id.text_globalProtection);
		mProtectionLvlImageView = findViewById(R.id.image_globalProtection);
		mGlobalBlockInternetImage = (ImageView) findViewById(R.id.image_globalBlockInternet);
		mPermissionAndRiskLvlImage = (ImageView) findViewById(R.id.image_riskLevel);
		mProtectionLvlDividerView = findViewById(R.id.view_protectionLvlDivider);
		mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout_CategorisedScreen);
		
		// Bundle.getInt returns 0 when the key is absent, so extras present without
		// "selectedAppUID" select uid 0 and the single-app view rather than the -1 default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int selectedAppUID = extras.getInt("selectedAppUID");
			
			mSelectedAppUID = selectedAppUID;
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The uid also picks the title: the two sentinels use fixed strings, and any other value
		// shows the settings panel and titles the screen with the app's name.
		if (mSelectedAppUID == -2) {
			setTitle(getResources().getString(R.string.ng_previous_stats));
		} else if (mSelectedAppUID == -1) {
			setTitle(getResources().getString(R.string.ng_today_stats));
		} else {
			mAppSettingsRelativeLayout.setVisibility(View.VISIBLE);
			// Only the first of the names returned for this uid is used.
			setTitle(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));
		}
		
		// Without a subscription, a stored ADVANCED level is rewritten as STANDARD, so the value
		// the selector later falls back to when ADVANCED is refused is itself never ADVANCED.
		if (!Utils.isDeviceSubscribed()) {
			String previousAppProtectionLvl = "";
			previousAppProtectionLvl = securedSharedPreferences.getString("PREVIOUS_APP_LEVEL_PROTECTION", "");
			// Guards against a null preference value so the comparison below cannot throw.
			if (previousAppProtectionLvl == null) {
				previousAppProtectionLvl = "";
			}
			if (previousAppProtectionLvl.equalsIgnoreCase("ADVANCED")) {
				securedSharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "STANDARD").apply();
			}
		}
		
		// Rules are loaded only for a real app uid; the all-app views never get a selected rule
		// and keep the settings panel in its layout default.
		if (mSelectedAppUID != -2 && mSelectedAppUID != -1) {
			fetchRules(getApplicationContext());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
		mBlockedTextTitle.setTypeface(typeface);
		mTrackersTextTitle.setTypeface(typeface);
		mAttacksTextTitle.setTypeface(typeface);
		
		// The dots stay visible until onPostExecute hides them.
		mLoadingDots.setVisibility(View.VISIBLE);
		mLoadingDots.startAnimation();
		
		// Runs on every start, so coming back to the screen reloads the list; the thread pool
		// executor lets it run alongside the rule-loading tasks instead of queuing behind them on
		// AsyncTask's serial default.
		new GetCategorizedTrackersList(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Finishing the activity is what returns the user to the previous screen.
		finish();
		return super.onSupportNavigateUp();
	}
	
	/**
	 * Builds the category map off the UI thread and publishes it in onPostExecute. Its fields hold
	 * column indexes and counters for one run, and a fresh instance is created on each onStart, so
	 * counters never carry over between runs.
	 */
	@SuppressLint("StaticFieldLeak")
	public class GetCategorizedTrackersList extends AsyncTask<Void, Void, Void> {
		public int colAllowed;
		public int colBlockCount;
		public int colDaddr;
		public int colTime;
		public int colUid;
		public Context mContext;
		/**
		 * Totals over rows with a positive block_count: the number of such rows and the sum of
		 * their counts; e.g. rows with counts 3, 0 and 5 give blockedDomainCount 2 and
		 * blockedAttemptsCount 8.
		 */
		public int blockedDomainCount = 0;
		public int blockedAttemptsCount = 0;
		/**
		 * Filled on the pool thread and only handed to the activity field in onPostExecute, so the
		 * list never sees a half-built map while work is in progress.
		 */
		public TreeMap<String, List<AppConnectionsModel>> categorisedConnections;
		
		public GetCategorizedTrackersList(Context context) {
			this.mContext = context;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(Void... __noneed) {
			/*	Check current state of connection in database, find category related to it and populate the model.
				After population setup listview.
			 */
			
			Cursor cursor = null;
			
			// A new map per run means a reload replaces the previous grouping rather than adding
			// to it.
			categorisedConnections = new TreeMap<>();
			
			// If the application has no tracker library or its category array is null, the
			// categorisation step is skipped and an empty map is shown.
			TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication) mContext.getApplicationContext()).getTrackerLibrary();
			
			try {
				// The same sentinel check as in onCreate chooses the query: the -2 and -1 record
				// sets, or only the rows for the selected uid.
				if (mSelectedAppUID == -2) {
					cursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
				} else if (mSelectedAppUID == -1) {
					cursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
				} else {
					cursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);
				}
				
				// Keyed by cursor position, so keys run 0 to n-1 with no gaps and the later loop
				// can read entries back by index with get(i).
				SparseArray<AppConnectionsModel> sparseArray = new SparseArray<>();
				
				
				if (cursor != null && cursor.moveToFirst()) {
					
					// Called from this background thread; the helper posts the visibility change
					// to the UI thread.
					showEmptyMessageIfNoData(false);
					
					colDaddr = cursor.getColumnIndex("daddr");
					colTime = cursor.getColumnIndex("time");
					colAllowed = cursor.getColumnIndex("allowed");
					colUid = cursor.getColumnIndex("uid");
					colBlockCount = cursor.getColumnIndex("block_count");
					
					do {
						AppConnectionsModel appConnectionsModel = new AppConnectionsModel();
						appConnectionsModel.daddr = cursor.getString(colDaddr);
						appConnectionsModel.time = cursor.getLong(colTime);
						appConnectionsModel.allowed = cursor.getInt(colAllowed);
						appConnectionsModel.uid = cursor.getString(colUid);
						
						// A zero or negative block_count becomes 0, which also keeps that row out
						// of the categorisation loop below.
						if (cursor.getInt(colBlockCount) > 0) {
							appConnectionsModel.attemptsBlocked = cursor.getInt(colBlockCount);
						} else {
							appConnectionsModel.attemptsBlocked = 0;
						}
						
						sparseArray.put(cursor.getPosition(), appConnectionsModel);
					} while (cursor.moveToNext());
					
					// Rewinds to before the first row so the first moveToNext of the counting loop
					// lands on row 0 again.
					cursor.moveToPosition(-1);
					
					// A second pass over the same rows gathers the blocked totals; only rows with
					// a positive block_count add to either counter.
					while (cursor.moveToNext()) {
						if (cursor.getInt(colBlockCount) > 0) {
							blockedAttemptsCount += cursor.getInt(colBlockCount);
							blockedDomainCount++;
						}
					}
					
				} else {
					// No cursor or no rows: the empty-state view is shown and the map stays empty,
					// so the list gets an adapter with no groups.
					showEmptyMessageIfNoData(true);
				}
				
				// The cursor is closed as soon as rows are copied, and nulling it stops the
				// finally block from closing it a second time.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				
				if (trackerLibrary != null && trackerLibrary.category != null) {
					List<DomainCategory> domainCategoryList = Arrays.asList(trackerLibrary.category);
					
					int mDomainCategoryListSize = domainCategoryList.size();
					int mDomainListSize;
					
					// Every copied row is visited in cursor order, and only blocked ones are
					// grouped.
					for (int i = 0, sparseArraySize = sparseArray.size(); i < sparseArraySize; i++) {
						
						AppConnectionsModel appConnectionsModel = sparseArray.get(i);
						
						if (appConnectionsModel.attemptsBlocked != 0) {
							
							String categoryName = "";
							
							String domainName = appConnectionsModel.daddr;
							boolean flag = false;
							
							// From Domain Category List
							for (int j = 0; j < mDomainCategoryListSize; j++) {
								
								DomainCategory mDomainCategory = domainCategoryList.get(j);
								
								// A null category or a null domain array ends the whole background
								// run here; rows grouped so far stay in the map, and onPostExecute
								// still shows them.
								if (mDomainCategory == null) {
									return null;
								}
								
								String[] categoryDomain = mDomainCategory.categoryDomainList;
								if (mDomainCategory.categoryDomainList == null) {
									return null;
								}
								
								String domainCategoryName = mDomainCategory.categoryName;
								
								List<String> domainCategoryDomainList = Arrays.asList(categoryDomain);
								
								mDomainListSize = domainCategoryDomainList.size();
								
								// Category Domain List
								for (int k = 0; k < mDomainListSize; k++) {
									if (domainName.contains(domainCategoryDomainList.get(k))) {
										flag = true;
										categoryName = domainCategoryName;
										break;
									}
								}
								
								// Stops scanning categories once a domain matched, so a
								// destination is placed in at most one category.
								if (flag) { break; }
							}
							
							if (flag) {
								// Domain Matched
								if (categoryName != null && categoryName.length() > 0) {
									
									//Domain/Category mathced add into map
									if (categorisedConnections.get(categoryName) != null) {
										
										List<AppConnectionsModel> domainList = categorisedConnections.get(categoryName);
										
										if (domainList != null) {
											
											boolean domainFound = false;
											
											// Rows with the same daddr, ignoring case, merge into
											// the first entry for it: urlCount rises by one and
											// the block counts add up; e.g. two rows for one
											// domain with 3 and 4 blocks leave one entry with
											// attemptsBlocked 7.
											for (int l = 0, categoryDomainListSize = categorisedConnections.get(categoryName).size(); l < categoryDomainListSize; l++) {
												if (domainName.equalsIgnoreCase(domainList.get(l).daddr)) {
													
													domainFound = true;
													
													//Count from model
													AppConnectionsModel connectionsModel = domainList.get(l);
													connectionsModel.urlCount += 1;
													connectionsModel.attemptsBlocked += appConnectionsModel.attemptsBlocked;
													
													//Remove old and add updated one
													domainList.remove(l);
													domainList.add(connectionsModel);
													
													break;
												}
											}
											
											//Domain Not Found in Category List
											if (!domainFound) {
												// A domain not yet in this category is appended as
												// its own entry.
												domainList.add(sparseArray.get(i));
											}
											
											//Put domain list back to category
											categorisedConnections.put(categoryName, domainList);
										}
									} else {
										// Domain Found - Category Not Found
										
										List<AppConnectionsModel> domainList = new ArrayList<>();
										domainList.add(sparseArray.get(i));
										categorisedConnections.put(categoryName, domainList);
										
									}
								}
							} else {
								
								// Blocked rows that match no category go under this fixed key,
								// which sorts among the other category names in the TreeMap, and
								// are merged by daddr exactly as above.
								categoryName = "Uncategorized Trackers";
								
								if (categorisedConnections.get(categoryName) != null) {
									
									List<AppConnectionsModel> domainList = categorisedConnections.get(categoryName);
									
									if (domainList != null) {
										
										boolean domainFound = false;
										
										for (int l = 0, categoryDomainListSize = categorisedConnections.get(categoryName).size(); l < categoryDomainListSize; l++) {
											if (domainName.equalsIgnoreCase(domainList.get(l).daddr)) {
												
												domainFound = true;
												
												//Count from model
												AppConnectionsModel connectionsModel = domainList.get(l);
												connectionsModel.urlCount += 1;
												connectionsModel.attemptsBlocked += appConnectionsModel.attemptsBlocked;
												
												//Remove old and add updated one
												domainList.remove(l);
												domainList.add(connectionsModel);
												
												break;
											}
										}
										
										//Domain Not Found in Category List
										if (!domainFound) {
											domainList.add(sparseArray.get(i));
										}
										
										//Put domain list back to category
										categorisedConnections.put(categoryName, domainList);
									}
								} else {
									// Uncategorized trackers category is empty
									
									List<AppConnectionsModel> domainList = new ArrayList<>();
									domainList.add(sparseArray.get(i));
									categorisedConnections.put(categoryName, domainList);
									
								}
							}
						}
						
					}
				}
				
			} finally {
				// Closes the cursor if the copy loop threw or the run returned early before the
				// normal close.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void aVoid) {
			
			// Runs on the UI thread, so this is the point where the finished map becomes visible
			// to the activity and the list.
			CategorizedSummaryActivity.this.categorisedConnections = categorisedConnections;
			CategorizedSummaryAdapter categorizedSummaryAdapter = new CategorizedSummaryAdapter(mContext, categorisedConnections);
			mCategoriesELV.setAdapter(categorizedSummaryAdapter);
			
			
			// Hiding the dots marks the end of loading; the empty-state view was already set from
			// the background thread.
			mLoadingDots.setVisibility(View.GONE);
			
			super.onPostExecute(aVoid);
		}
	}
	
	/*
		App Protection Feature Code
		Start
	 */
	private void applyAppSettingsUI(final Context mContext) {
		
		// Called once, from fetchRules, after mSelectedAppRule is found; every listener below
		// reads that rule without a null check. The three paint calls set the initial panel state
		// before any user action.
		SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
		
		setDefaultProtectionLvlValues(mContext);
		applyGlobalBlockInternetImageColor(mContext);
		
		applyAppRiskLevel(mContext);
		
		// Tapping the shield fades out the summary row and, after the fade, fades in the level
		// selector in its place.
		mProtectionLvlImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
				fadeOut.setDuration(500);
				mProtectionLvlRelativeLayout.setAnimation(fadeOut);
				mProtectionLvlRelativeLayout.setVisibility(View.INVISIBLE);
				// Clicks on the hidden row and its icons are disabled while the selector is up, so
				// only one panel reacts; hideProtectionLevelSB turns them back on.
				mProtectionLvlRelativeLayout.setClickable(false);
				mGlobalBlockInternetImage.setClickable(false);
				mPermissionAndRiskLvlImage.setClickable(false);
				
				// Waits out the 500 ms fade-out before showing the selector, then moves its
				// highlight and colors to the rule's current level.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
						fadeIn.setDuration(500);
						mProtectionLvlSB.setAnimation(fadeIn);
						mProtectionLvlSBRelativeLayout.setVisibility(View.VISIBLE);
						mProtectionLvlSB.setClickable(true);
						
						applyProtectionLvlSBColors(mContext, mSelectedAppRule.app_level_protection);
					}
				}, 500);
			}
		});
		
		mProtectionLvlSB.setOnClickedButtonListener(new RadioRealButtonGroup.OnClickedButtonListener() {
			@Override
			public void onClickedButton(RadioRealButton button, int position) {
				
				boolean isBlockerEnabled;
				
				// Level changes need the blocker flag; without it the user is asked to enable the
				// blocker first.
				isBlockerEnabled = securedSharedPreferences.getBoolean("blockerEnabled", false);
				
				if (isBlockerEnabled) {
					
					// Position 2 is ADVANCED. Without a subscription the stored previous level is
					// re-applied instead (NO gives position 0, STANDARD position 1, any other
					// value changes nothing) and the trial screen opens.
					if (position == 2 && !Utils.isDeviceSubscribed()) {
						
						String mAppLevelProtection = securedSharedPreferences.getString("PREVIOUS_APP_LEVEL_PROTECTION", "");
						
						if (!TextUtils.isEmpty(mAppLevelProtection)) {
							switch (mAppLevelProtection) {
								case "NO":
									changeProtectionLevel(0, mContext);
									break;
								case "STANDARD":
									changeProtectionLevel(1, mContext);
									break;
							}
						}
						
						Intent trialIntent = new Intent(mContext, TrialEndedActivity.class);
						trialIntent.putExtra("isTrialPeriodEnded", true);
						startActivity(trialIntent);
					} else {
						changeProtectionLevel(position, mContext);
					}
					
					// Rules are reloaded on both paths, so the panel repaints from what was
					// actually stored rather than from the tapped position.
					fetchUpdatedRules(mContext);
				} else {
					
					// Shown when the blocker is off; OK enables it and applies the choice, CANCEL
					// only resets the selector.
					AlertDialog.Builder builder = new AlertDialog.Builder(CategorizedSummaryActivity.this, R.style.OverlayPermissionDialog);
					builder.setTitle(R.string.overlay_protection_view_title);
					builder.setMessage(R.string.blocker_alert_dialog_message);
					builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							//Enable blocker and change mode
							securedSharedPreferences.edit().putBoolean("blockerEnabled", true).apply();
							// The same ADVANCED gate applies here: without a subscription no level
							// is changed and the trial screen opens.
							if (position == 2) {
								if (!Utils.isDeviceSubscribed()) {
									Intent trialIntent = new Intent(mContext, TrialEndedActivity.class);
									trialIntent.putExtra("isTrialPeriodEnded", true);
									startActivity(trialIntent);
								} else {
									changeProtectionLevel(position, mContext);
								}
							} else {
								changeProtectionLevel(position, mContext);
							}
							
							fetchUpdatedRules(mContext);
							
							dialog.cancel();
						}
					});
					builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							// After 200 ms the selector is forced back to position 0, then 100 ms
							// later painted as NO; nothing is written to preferences or the
							// database.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mProtectionLvlSB.setPosition(0, true);
									
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											applyProtectionLvlSBColors(mContext, "NO");
										}
									}, 100);
								}
							},200);
							
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// With setCancelable(false), back or an outside tap cannot close the dialog,
					// so the user must pick OK or CANCEL.
					alert.setCancelable(false);
					// AlertDialog creates its buttons only when shown, which is why they are
					// looked up after show().
					Button buttonOk = alert.getButton(DialogInterface.BUTTON_POSITIVE);
					Button buttonCancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					
					// Resources.getColor(int, Theme) exists from API 23 (M); older devices use the
					// one-argument form, a split repeated throughout this class.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						buttonOk.setTextColor(mContext.getResources().getColor(R.color.buttoncolor));
						buttonCancel.setTextColor(mContext.getResources().getColor(R.color.buttoncolor));
					} else {
						buttonOk.setTextColor(mContext.getResources().getColor(R.color.buttoncolor, null));
						buttonCancel.setTextColor(mContext.getResources().getColor(R.color.buttoncolor, null));
					}
				}
				
				// Runs right after the click is handled, so the selector fades back to the summary
				// row even while the dialog is still open.
				hideProtectionLevelSB(mContext);
			}
		});
		
		mGlobalBlockInternetImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (Utils.isDeviceSubscribed()) {
					// While the global block preference is on, per-app toggling is refused with a
					// snackbar and nothing changes.
					if(securedSharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET",false)) {
						Snackbar.make(mCoordinatorLayout, getResources().getString(R.string.disable_global_block_internet), Snackbar.LENGTH_LONG).show();
					} else {
						// Either blocked flag counts as blocked, so a partly blocked app is
						// switched to fully allowed; otherwise all three flags are set to blocked.
						if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
							
							//On State
							mSelectedAppRule.wifi_blocked = false;
							mSelectedAppRule.other_blocked = false;
							mSelectedAppRule.block_internet = false;
							
							//Allow Internet
							securedSharedPreferences.edit().remove("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid).apply();
							
						} else {
							
							//Off State
							mSelectedAppRule.wifi_blocked = true;
							mSelectedAppRule.other_blocked = true;
							mSelectedAppRule.block_internet = true;
							
							//Block Internet
							securedSharedPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, true).apply();
							
						}
						
						// The changed rule is saved through Rule.updateRule, then reloaded so the
						// icons repaint from stored state.
						Rule.updateRule(mContext, mSelectedAppRule, true, mRulesList);
						fetchUpdatedRules(mContext);
					}
				} else {
					// Unsubscribed devices get the trial screen instead of the toggle.
					Intent trialIntent = new Intent(mContext, TrialEndedActivity.class);
					trialIntent.putExtra("isTrialPeriodEnded", true);
					startActivity(trialIntent);
				}
			}
		});
		
		mPermissionAndRiskLvlImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent appPermissionIntent = new Intent(mContext, AppPermissionsActivity.class);
				// The permissions screen is told which app to show through its package name.
				appPermissionIntent.putExtra("packageName", mSelectedAppRule.info.packageName);
				startActivity(appPermissionIntent);
			}
		});
	}
	
	private void applyProtectionLvlSBColors(Context mContext, String mApplicationProtectionLvl) {
		
		SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
		
		// Positions 0, 1 and 2 stand for NO, STANDARD and ADVANCED; the chosen button's text turns
		// white, the other two take the theme color and the selector takes the level's color.
		// Strings other than the four cases leave the selector unchanged.
		switch (mApplicationProtectionLvl) {
			case "NO": {
				mProtectionLvlSB.setPosition(0,true);
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.no_protection_color));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.white));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor));
				} else {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.white, null));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
				}
				break;
			}
			case "STANDARD": {
				mProtectionLvlSB.setPosition(1,true);
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.standard_protection_color));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.white));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor));
				} else {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.white, null));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
				}
				break;
			}
			case "ADVANCED": {
				mProtectionLvlSB.setPosition(2,true);
				
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.advanced_protection_color));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.white));
				} else {
					mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
					mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
					mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
					mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.white, null));
				}
				break;
			}
			case "CUSTOM": {
				// For CUSTOM rules the remembered per-app level is used, with a key made of the
				// prefix and the uid with no separator, e.g. RECENT_APP_LEVEL_PROTECTION10123; if
				// it is missing, the global PROTECTION_LEVEL (default STANDARD) is shown.
				// mSelectedAppUID equals the rule's uid, so this reads the key
				// changeProtectionLevel writes.
				String mAppLevelProtection = securedSharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
				
				if (TextUtils.isEmpty(mAppLevelProtection)) {
					mAppLevelProtection = securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
				}
				
				if (mAppLevelProtection != null) {
					switch (mAppLevelProtection) {
						case "NO":
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								mProtectionLvlSB.setPosition(0,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.no_protection_color));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.white));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor));
							} else {
								mProtectionLvlSB.setPosition(0,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.white, null));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
							}
							break;
						case "STANDARD":
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								mProtectionLvlSB.setPosition(1,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.standard_protection_color));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.white));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor));
							} else {
								mProtectionLvlSB.setPosition(1,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.white, null));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
							}
							break;
						case "ADVANCED":
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
								mProtectionLvlSB.setPosition(2,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.advanced_protection_color));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.white));
							} else {
								mProtectionLvlSB.setPosition(2,true);
								mProtectionLvlSB.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
								mProtectionLvlSB.getButtons().get(0).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
								mProtectionLvlSB.getButtons().get(1).setTextColor(getResources().getColor(R.color.rmThemeColor, null));
								mProtectionLvlSB.getButtons().get(2).setTextColor(getResources().getColor(R.color.white, null));
							}
							break;
					}
				}
			}
			default:
				break;
		}
	}
	
	private void changeProtectionLevel(int mProtectionLevel, Context mContext) {
		
		SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
		
		// Nothing can be stored before the rule has loaded.
		if (mSelectedAppRule == null) {
			return;
		}
		
		// A position outside 0 to 2 leaves the string as NO but matches no database case below.
		String mProtectionLevelToBeSet = "NO";
		
		switch (mProtectionLevel) {
			case 0:
				mProtectionLevelToBeSet = "NO";
				break;
			case 1:
				mProtectionLevelToBeSet = "STANDARD";
				break;
			case 2:
				mProtectionLevelToBeSet = "ADVANCED";
				break;
		}
		
		String mGlobalProtectionMode = securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
		
		//App is in Custom Level
		if ("CUSTOM".equals(mSelectedAppRule.app_level_protection)) {
			securedSharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, mProtectionLevelToBeSet).apply();
		} else if (mGlobalProtectionMode.equalsIgnoreCase(mProtectionLevelToBeSet)) {
			securedSharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid).apply();
		} else {
			securedSharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid, mProtectionLevelToBeSet).apply();
			mSelectedAppRule.app_level_protection = mProtectionLevelToBeSet;
		}
		
		//Apply
		switch (mProtectionLevel) {
			// The database is updated for the app's uid whichever preference branch ran above.
			case 0:
				DatabaseHelper.getInstance(mContext).setNoProtection(mSelectedAppRule.info.applicationInfo.uid);
				break;
			case 1:
				DatabaseHelper.getInstance(mContext).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid);
				break;
			case 2:
				DatabaseHelper.getInstance(mContext).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid, true);
				break;
		}
		
		// The rule is saved together with the current rule list; callers then reload rules to
		// repaint.
		Rule.updateRule(mContext, mSelectedAppRule, true, mRulesList);
	}
	
	//getAppRules
	@SuppressLint("StaticFieldLeak")
	private void fetchRules(final Context mContext) {
		// The title view is set at once, before the rules arrive.
		mProtectionLvlTitleView.setText(Util.getApplicationNames(mSelectedAppUID, getApplicationContext()).get(0));
		
		new AsyncTask<Void, Void, List<Rule>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected List<Rule> doInBackground(Void... voids) {
				// Rule.getRules runs on the pool thread; only onPostExecute touches fields and
				// views.
				return Rule.getRules(false, mContext, false);
			}
			
			@Override
			protected void onPostExecute(List<Rule> ruleList) {
				mRulesList = ruleList;
				// Linear scan for the rule with the selected uid; the first match wins.
				for (Rule mRule : ruleList) {
					if (mRule.info.applicationInfo.uid == mSelectedAppUID) {
						mSelectedAppRule = mRule;
						break;
					}
				}
				
				// Listeners are attached only when a rule was found; otherwise the settings panel
				// is hidden, so no handler can see a null rule.
				if (mSelectedAppRule != null) {
					applyAppSettingsUI(mContext);
				} else {
					mAppSettingsRelativeLayout.setVisibility(View.GONE);
				}
				super.onPostExecute(ruleList);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@SuppressLint("StaticFieldLeak")
	private void fetchUpdatedRules(final Context mContext) {
		// Same load as fetchRules, but it repaints instead of attaching listeners; if no rule
		// matches, the previous mSelectedAppRule and panel stay as they were, though mRulesList is
		// still replaced.
		new AsyncTask<Void, Void, List<Rule>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected List<Rule> doInBackground(Void... voids) {
				return Rule.getRules(false, mContext, false);
			}
			
			@Override
			protected void onPostExecute(List<Rule> ruleList) {
				mRulesList = ruleList;
				for (Rule mRule : ruleList) {
					if (mRule.info.applicationInfo.uid == mSelectedAppUID) {
						mSelectedAppRule = mRule;
						
						// The shield and divider, risk icon and internet icon are repainted from
						// the fresh rule.
						setDefaultProtectionLvlValues(mContext);
						applyAppRiskLevel(mContext);
						applyGlobalBlockInternetImageColor(mContext);
						
						break;
					}
				}
				super.onPostExecute(ruleList);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void applyGlobalBlockInternetImageColor (Context mContext) {
		
		// Before the rule loads there is nothing to paint.
		if (mSelectedAppRule == null) {
			return;
		}
		
		// Either blocked flag shows the internet-off icon with the not-allowed color; only both
		// flags clear show the allowed icon.
		if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
				mGlobalBlockInternetImage.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed));
			} else {
				mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
				mGlobalBlockInternetImage.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed, null));
			}
			
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
				mGlobalBlockInternetImage.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed));
			} else {
				mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
				mGlobalBlockInternetImage.setColorFilter(mContext.getResources().getColor(R.color.internet_allowed, null));
			}
		}
	}
	
	private void applyAppRiskLevel(Context mContext) {
		
		// Before the rule loads there is nothing to paint.
		if (mSelectedAppRule == null) {
			return;
		}
		
		//Apply Risk Level.
		switch (mSelectedAppRule.app_risk_level) {
			case 0:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color, null));
				}
				break;
			case 1:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.low_risk_color, null));
				}
				break;
			case 2:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.medium_risk_color, null));
				}
				break;
			case 3:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.high_risk_color, null));
				}
				break;
			case 4:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.highest_risk_color, null));
				}
				break;
			default:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color));
				} else {
					mPermissionAndRiskLvlImage.setColorFilter(mContext.getResources().getColor(R.color.super_safe_risk_color, null));
				}
				break;
		}
	}
	
	/**
	 * Hide {@link RadioRealButtonGroup}
	 *
	 * @param mContext application context.
	 */
	final void hideProtectionLevelSB (Context mContext) {
		
		// Returns without changes when a view or the context is missing.
		if (mProtectionLvlSBRelativeLayout == null || mProtectionLvlRelativeLayout == null || mContext == null) {
			return;
		}
		
		// Acts only while the selector is showing: it fades out at once, and after 500 ms the
		// summary row fades back in with its clicks re-enabled, reversing the shield tap.
		if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
			fadeOut.setDuration(500);
			mProtectionLvlSBRelativeLayout.setAnimation(fadeOut);
			mProtectionLvlSB.setClickable(false);
			mProtectionLvlSBRelativeLayout.setVisibility(View.GONE);
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
					fadeIn.setDuration(500);
					mProtectionLvlRelativeLayout.setAnimation(fadeIn);
					mProtectionLvlRelativeLayout.setVisibility(View.VISIBLE);
					mProtectionLvlRelativeLayout.setClickable(true);
					mGlobalBlockInternetImage.setClickable(true);
					mPermissionAndRiskLvlImage.setClickable(true);
				}
			}, 500);
		}
	}
	
	/**
	 * Apply the protection level image and divider color of the selected app.
	 *
	 * @param mContext application context
	 */
	private void setDefaultProtectionLvlValues (Context mContext) {
		
		// Without the rule's application info there is no level to paint.
		if (mSelectedAppRule == null || mSelectedAppRule.info == null || mSelectedAppRule.info.applicationInfo == null) {
			return;
		}
		
		SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
		
		// Blocked internet takes precedence over the stored level: the selector, shield and
		// divider all show NO colors whatever app_level_protection holds.
		if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
			// Application internet blocked
			applyProtectionLvlSBColors(mContext, "NO");
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
				mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed));
				mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.internet_not_allowed));
			} else {
				mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
				mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.internet_not_allowed, null));
				mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.internet_not_allowed, null));
			}
		} else {
			
			String mApplicationProtectionLvl = mSelectedAppRule.app_level_protection;
			
			// Each plain level is also saved as PREVIOUS_APP_LEVEL_PROTECTION, the value the
			// selector falls back to when ADVANCED is refused and that onCreate downgrades; CUSTOM
			// does not update it.
			switch (mApplicationProtectionLvl) {
				case "NO":
					securedSharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "NO").apply();
					
					// The selector is repainted only while visible; when hidden, the next shield
					// tap paints it from the rule.
					if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
						applyProtectionLvlSBColors(mContext, "NO");
					}
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.no_protection_color));
					} else {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.no_protection_color, null));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.no_protection_color, null));
					}
					break;
				case "STANDARD":
					securedSharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "STANDARD").apply();
					
					if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
						applyProtectionLvlSBColors(mContext, "STANDARD");
					}
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.standard_protection_color));
					} else {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.standard_protection_color, null));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.standard_protection_color, null));
					}
					break;
				case "ADVANCED":
					securedSharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "ADVANCED").apply();
					
					if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
						applyProtectionLvlSBColors(mContext, "ADVANCED");
					}
					
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.advanced_protection_color));
					} else {
						mProtectionLvlImageView.setImageResource(R.drawable.ic_protection_shield);
						mProtectionLvlImageView.setColorFilter(mContext.getResources().getColor(R.color.advanced_protection_color, null));
						mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.advanced_protection_color, null));
					}
					break;
				case "CUSTOM":
					
					// Same lookup as in applyProtectionLvlSBColors: the remembered custom level,
					// else the global level, else STANDARD.
					String mAppLevelProtection = securedSharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppUID, "");
					
					if (TextUtils.isEmpty(mAppLevelProtection)) {
						mAppLevelProtection = securedSharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
					}
					
					if (mAppLevelProtection != null) {
						// The tint is cleared because custom levels use their own icons, which
						// would otherwise keep the color set for an earlier plain level.
						mProtectionLvlImageView.clearColorFilter();
						switch (mAppLevelProtection) {
							case "NO":
								if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
									applyProtectionLvlSBColors(mContext, "NO");
								}
								
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_none);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.no_protection_color));
								} else {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_none);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.no_protection_color, null));
								}
								break;
							case "STANDARD":
								if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
									applyProtectionLvlSBColors(mContext, "STANDARD");
								}
								
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_standard);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.standard_protection_color));
								} else {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_standard);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.standard_protection_color, null));
								}
								break;
							case "ADVANCED":
								if (mProtectionLvlSBRelativeLayout.getVisibility() == View.VISIBLE) {
									applyProtectionLvlSBColors(mContext, "ADVANCED");
								}
								
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_advance);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.advanced_protection_color));
								} else {
									mProtectionLvlImageView.setImageResource(R.drawable.ic_custom_advance);
									mProtectionLvlDividerView.setBackgroundColor(getResources().getColor(R.color.advanced_protection_color, null));
								}
								break;
						}
					}
					break;
			}
		}
		
	}
	/*
		App Protection Feature Code
		End
	 */
	
	/**
	 * Show message when there is no data available, else hide the message.
	 *
	 * @param isEmpty show message if no data is available to show.
	 */
	private void showEmptyMessageIfNoData(final boolean isEmpty) {
		// This is called from doInBackground, so the visibility change is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isEmpty) {
					mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					mEmptyScreenRelativeLayout.setVisibility(View.GONE);
				}
			}
		});
	}
}
