/*
 * Handles the house-holding broadcast by calling
 * SentinelBootstrapUtils.downloadSentinelAppDefinitions. It then deletes every stored offender UI
 * loop event. Other actions are ignored.
 */
package com.quavitec.intelligent.privacy.sentinel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;

import java.sql.SQLException;

public class SentinelHouseHoldingReceiver extends BroadcastReceiver {
    public static String TAG = SentinelHouseHoldingReceiver.class.getName();

    /**
     * An SQLException is printed and swallowed, so a failed delete does not propagate out of
     * onReceive.
     */
    private void clearSentinelLiveView(Context context){
        try {
            DeleteBuilder deleteBuilder = AppSentryDatabaseHelper.getHelper(context)
                    .getOffenderUILoopEventsDao().deleteBuilder();
            // Every stored row has a positive id, so this clears the whole table
            Where where = deleteBuilder.where();
            where.gt("id", 0);
            int deletedRows = deleteBuilder.delete();
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equalsIgnoreCase on the constant means a null action returns false instead of
        // throwing. The match is case-insensitive.
        if ("com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(intent.getAction())){
            // The definitions download is requested before the live-view table is cleared.
            SentinelBootstrapUtils.downloadSentinelAppDefinitions(context);
            clearSentinelLiveView(context);
        }
    }
}
