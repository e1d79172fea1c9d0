/*
 * Shows every permission one installed package requests, as an expandable list sorted by
 * protection level. onCreate binds the views, reads the package name from the launching intent and
 * sets the screen title. onStart queries the package manager and turns each requested permission
 * into an AppPermissionsModel with a label, description, icon and sort level. It then hands the
 * sorted list to AppPermissionsExpandableListAdapter. onStart depends on onCreate having filled
 * mSelectedPackageName and the view fields. When nothing can be listed, the list and its headers
 * are hidden and a no-permissions message is shown instead.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.AppPermissionsExpandableListAdapter;
import com.quavitec.privacy.models.containers.AppPermissionsModel;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.WordUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPermissionsActivity extends AppCompatActivity {

    /**
     * Read from the "packageName" intent extra in onCreate; stays null if the launching intent
     * carries no extras.
     */
    public String mSelectedPackageName;
    public TextView mNoPermissionsTextView, mPermissionRiskTitleView, mPermissionTitleView;
    public View mAppPermissionTitleLine;
    public ExpandableListView mPermissionELView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selected_app_permissions);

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

        mNoPermissionsTextView = findViewById(R.id.mNoPermissionsTextView);
        mPermissionRiskTitleView = findViewById(R.id.mPermissionRiskTitleView);
        mPermissionTitleView = findViewById(R.id.mPermissionTitleView);
        mPermissionELView = findViewById(R.id.mPermissionELView);
        mAppPermissionTitleLine = findViewById(R.id.appPermissionTitleLine);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSelectedPackageName = extras.getString("packageName");
        }

        Toolbar mToolBar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(RedmorphUtils.getAppName(mSelectedPackageName, getApplicationContext()));

    }


    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        if (context == null) {
            return;
        }

        Typeface mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface mRubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);
        mNoPermissionsTextView.setTypeface(mRubikLight);
        mPermissionRiskTitleView.setTypeface(mRubikRegular);
        mPermissionTitleView.setTypeface(mRubikRegular);

        String appName = RedmorphUtils.getAppName(mSelectedPackageName, context);

        // Rebuilt from scratch on every onStart, so returning to this screen lists the package's
        // permissions as they are at that moment.
        List<AppPermissionsModel> permissionsList = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        String[] requestedPermissions = null;
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in. If the package
            // is not found, the exception is only logged, packageInfo stays null and the
            // empty-list branch below runs.
            packageInfo = packageManager.getPackageInfo(mSelectedPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            requestedPermissions = packageInfo.requestedPermissions;
        }

        if (requestedPermissions != null && packageManager != null) {

            for (String permission : requestedPermissions) {
                // A fresh model for each permission; if the lookup fails, the catch fills this
                // same object with fallback values, so unknown permission names are still listed.
                AppPermissionsModel appPermissionsModel = new AppPermissionsModel();
                try {
                    // Throws NameNotFoundException for a name the system has no definition for,
                    // which sends control to the catch below.
                    PermissionInfo permInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                    if (permInfo == null) {
                        continue;
                    }
                    String permissionGroup = permInfo.group;
                    // Dangerous permissions get the highest level so they sort first.
                    int protectionLevel = permInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    // Flag bits are masked off; the dangerous base level gets the boost, and any
                    // other base level is used directly as the sort key.
                    if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                        appPermissionsModel.permissionProtectionLvl = Integer.MAX_VALUE;
                    } else {
                        appPermissionsModel.permissionProtectionLvl = protectionLevel;
                    }
                    // Placeholder text; later steps replace it only when the permission or its
                    // group supplies a description, and the group check below compares against
                    // this exact string.
                    appPermissionsModel.permissionDescription = "This is either an app defined permission or this permission has no description in android's directory.";
                    appPermissionsModel.permissionIcon = permInfo.loadUnbadgedIcon(packageManager);
                    appPermissionsModel.permissionName = WordUtils.capitalizeFully(permInfo.loadLabel(packageManager).toString());
                    if (permInfo.loadDescription(packageManager) != null) {
                        appPermissionsModel.permissionDescription = permInfo.loadDescription(packageManager).toString();
                    }
                    // A group's icon always replaces the permission's own icon, but the group's
                    // description is used only if the permission supplied none.
                    if (!TextUtils.isEmpty(permissionGroup)) {
                        try {
                            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permissionGroup, PackageManager.GET_META_DATA);
                            if (groupInfo == null) {
                                return;
                            }
                            appPermissionsModel.permissionIcon = groupInfo.loadIcon(packageManager);
                            if ("This is either an app defined permission or this permission has no description in android's directory.".equals(appPermissionsModel.permissionDescription)) {
                                if (groupInfo.loadDescription(packageManager) != null) {
                                    appPermissionsModel.permissionDescription = groupInfo.loadDescription(packageManager).toString();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException groupNotFound) {
                            // The group is unknown; the permission's own values are kept.
                        }
                    }
                    permissionsList.add(appPermissionsModel);
                } catch (PackageManager.NameNotFoundException ignored) {
                    //No permission with this name exists in Android Directory.
                    appPermissionsModel.permissionProtectionLvl = 5;
                    appPermissionsModel.permissionDescription = "This is either an app defined permission or this permission has no description in android's directory.";
                    // The raw permission string is shown as the name because no label could be
                    // loaded. The fixed level 5 sorts these entries below dangerous permissions
                    // (MAX_VALUE) and above any with a lower level such as 0.
                    appPermissionsModel.permissionName = permission;
                    appPermissionsModel.permissionIcon = context.getResources().getDrawable(R.drawable.ic_system_def, null);
                    permissionsList.add(appPermissionsModel);
                }
            }
        }
        // Empty when the package was not found, requests no permissions, or every entry was
        // skipped.
        if (permissionsList.size() < 1) {
            mPermissionELView.setVisibility(View.GONE);
            mPermissionRiskTitleView.setVisibility(View.GONE);
            mPermissionTitleView.setVisibility(View.GONE);
            mAppPermissionTitleLine.setVisibility(View.GONE);
            mNoPermissionsTextView.setVisibility(View.VISIBLE);
        } else {
            mNoPermissionsTextView.setVisibility(View.GONE);
            mPermissionELView.setVisibility(View.VISIBLE);
            // Descending by permissionProtectionLvl: levels MAX_VALUE, 5 and 0 come out in that
            // order. The subtraction cannot overflow while both levels are non-negative, e.g.
            // MAX_VALUE - 0 is exactly MAX_VALUE.
            Collections.sort(permissionsList, (o1, o2) -> o2.permissionProtectionLvl - o1.permissionProtectionLvl);
            AppPermissionsExpandableListAdapter appPermissionsExpandableListAdapter = new AppPermissionsExpandableListAdapter(context, permissionsList);
            mPermissionELView.setAdapter(appPermissionsExpandableListAdapter);
        }

    }


    @Override
    public boolean onSupportNavigateUp() {
        // finish is called first, so the toolbar's up arrow always ends this activity, whatever
        // super's up handling then does.
        finish();
        return super.onSupportNavigateUp();
    }
}
