/*
 * Process-wide cache for the app definitions and the secure preferences, held in static fields so
 * every instance sees the same values. getSentinelAppDefinitions loads lazily: it parses the
 * downloaded JSON file when that exists, otherwise the bundled raw resource. It keeps the result
 * until setSentinelAppDefinitions replaces it. The setter accepts only the download service's
 * class name as caller.
 */
package com.quavitec.intelligent.privacy.sentinel.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SentinelAppDefinitions;
import com.quavitec.intelligent.privacy.sentinel.services.DownloadSentinelAppsDefinitionService;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SentinelDefinitions {
    public static SentinelDefinitions sentinel_instance = null;

    /**
     * Static, so a loaded or downloaded value lasts for the life of the process and is shared with
     * the worker.
     */
    public static SentinelAppDefinitions mSentinelAppDefinitions;
    public static SecuredSharedPreferences mSecurePreferences;

    public static SentinelDefinitions getInstance() {
        if (sentinel_instance == null) {
            sentinel_instance = new SentinelDefinitions();
        }
        return sentinel_instance;
    }

    public SecuredSharedPreferences getSecurePreferences(Context context) {
        if (mSecurePreferences == null) {
            // Created with the context of the first call; later calls ignore their context
            // argument.
            mSecurePreferences = new SecuredSharedPreferences(context, "SecureSharedPrefs", "RMSecuredPrefs", true);
        }
        return mSecurePreferences;
    }

    public SentinelAppDefinitions getSentinelAppDefinitions(Context context) {
        // Loads only while the cache is empty, so once it is filled, later edits to the file are
        // not read until the setter runs or the process restarts. A null parse result leaves the
        // cache empty, and the next call tries again.
        if (mSentinelAppDefinitions == null) {
            File sentinelAppsDefinitionJsonFile = new File(context.getFilesDir(), SentinelConstants.SENTINEL_APP_DEFINITIONS_FILE_NAME);
            Gson gson = new GsonBuilder().create();
            try {
                // Try the local file system first, if the preferred last updated file exists use it
                if (sentinelAppsDefinitionJsonFile.exists()) {
                    FileReader fileReader = new FileReader(sentinelAppsDefinitionJsonFile.getAbsolutePath());
                    try {
                        // Gson syntax and I/O errors are unchecked and are not caught here, so
                        // they reach the caller.
                        mSentinelAppDefinitions = gson.fromJson(new JsonReader(fileReader), SentinelAppDefinitions.class);
                    } finally {
                        try {
                            // Closed in finally so the reader is released even when parsing
                            // throws.
                            fileReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // else pull latest definition from raw resource file as initial default
                    InputStreamReader rawReader = new InputStreamReader(context.getResources().openRawResource(R.raw.sentinel_apps_definition));
                    try {
                        mSentinelAppDefinitions = gson.fromJson(new JsonReader(rawReader), SentinelAppDefinitions.class);
                    } finally {
                        try {
                            rawReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Reached if the file vanishes between the exists check and the opening; the cache
                // stays null and null is returned.
                e.printStackTrace();
            }
        }
        return mSentinelAppDefinitions;
    }

    /**
     * setSentinelAppDefinitions  - We expect this method to be used only by the DownloadSentinelAppsDefinitionService.class
     *
     * @param caller simple name of the calling class
     * @param appDefinitions the definitions to store
     */
    public void setSentinelAppDefinitions(final String caller, final SentinelAppDefinitions appDefinitions) {
        // Only the DownloadSentinelAppsDefinitionService may replace the definitions
        if (!TextUtils.equals(caller, DownloadSentinelAppsDefinitionService.class.getSimpleName())) {
            // Any other caller name, null included, fails here and leaves the cache unchanged.
            throw new IllegalStateException("Invalid caller");
        }

        // Replaces the cache outright; the next getter call returns this object without touching
        // the file.
        SentinelDefinitions.mSentinelAppDefinitions = appDefinitions;
    }
}
