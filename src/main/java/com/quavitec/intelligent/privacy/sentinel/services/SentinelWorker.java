/*
 * Runs one background command read from the work input data. Only bootStrapSuspiciousApps does any
 * work: it passes the definitions from SentinelDefinitions to SentinelBootstrapUtils.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.enums.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;

public class SentinelWorker extends Worker {

    public SentinelWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String commandString = getInputData().getString(SentinelConstants.BACKGROUND_WORKER_COMMAND_KEY);
        // findByLabel gives null when the label is missing or unknown, and that selects the
        // failure branch below.
        SentinelWorkerCommand command = SentinelWorkerCommand.findByLabel(commandString);

        // Indicate whether the work finished successfully with the Result
        Context context = getApplicationContext();
        if (command != null) {
            switch (command) {
                case bootStrapSuspiciousApps:
                    SentinelDefinitions sentinelDefinitions = SentinelDefinitions.getInstance();

                    // This may be null, for example when the definitions file disappears between
                    // its exists check and its opening, and the value is passed on unchecked.
                    SentinelBootstrapUtils.bootStrapSuspiciousApps(context, sentinelDefinitions.getSentinelAppDefinitions(context));
                    break;

                // Any other recognised command does nothing, yet it still reports success.
                default:
            }
            return Result.success();
        } else {
            return Result.failure();
        }
    }
}
