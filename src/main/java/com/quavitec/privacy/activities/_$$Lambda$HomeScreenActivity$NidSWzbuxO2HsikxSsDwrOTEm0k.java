/*
 * Stateless menu-item listener that forwards every click to
 * HomeScreenActivity._lambda$onCreateOptionsMenu$1; all callers share one INSTANCE.
 */
package com.quavitec.privacy.activities;

import android.view.MenuItem;

public final class _$$Lambda$HomeScreenActivity$NidSWzbuxO2HsikxSsDwrOTEm0k implements MenuItem.OnMenuItemClickListener {
    public static final _$$Lambda$HomeScreenActivity$NidSWzbuxO2HsikxSsDwrOTEm0k INSTANCE = new _$$Lambda$HomeScreenActivity$NidSWzbuxO2HsikxSsDwrOTEm0k();

    private _$$Lambda$HomeScreenActivity$NidSWzbuxO2HsikxSsDwrOTEm0k() {
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        HomeScreenActivity._lambda$onCreateOptionsMenu$1(menuItem);
        // Returning false leaves the click unconsumed, so normal menu handling still runs.
        return false;
    }
}
