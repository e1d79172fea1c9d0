/*
 * Manages user_defined_rules.json in the app's files directory, which is the state every method
 * here shares. createUserDefinedRuleSet seeds that file from the bundled predefined_rules
 * resource, and resetToDefault overwrites it with the same content. markAllAsNonSystem then
 * updates its markedAsNonSystem array, so it relies on one of those seeding calls having created a
 * file with that array first. JSON errors are printed as stack traces and leave the file
 * unchanged; IO errors are printed in markAllAsNonSystem and ignored in the other writers.
 */
package com.quavitec.privacy.helpers.resource;

import android.content.Context;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.blocker.Rule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemAppsHelper {
    public static final String TAG = "SystemApps.Helper";

    /**
     * Writes the predefined rules only when f does not exist yet; createNewFile returns false for
     * an existing file, so user edits survive and nothing is written. IO errors are swallowed.
     */
    public static void createUserDefinedRuleSet(File f, Context context) {
        String resJson = new JSONResourceReader(context.getResources(), R.raw.predefined_rules).getJson();
        try {
            if (f.createNewFile()) {
                FileOutputStream fOut = new FileOutputStream(f);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.write(resJson);
                myOutWriter.close();
                fOut.flush();
                fOut.close();
                return;
            }
        } catch (IOException iOException) {
        }
    }

    /**
     * The array lookup's result is discarded, so output appears only on failure: a malformed file
     * or a missing markedAsNonSystem key is printed as a JSONException stack trace.
     */
    public static void logJsonToConsole(Context context) {
        String json = new JSONResourceReader(new File(context.getFilesDir(), "user_defined_rules.json")).getJson();
        try {
            new JSONObject(json).getJSONArray("markedAsNonSystem");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one row per system rule keyed by packageName, setting system to the opposite of
     * markNonSystem and userModified to true. For example, markNonSystem true updates an existing
     * row for "a" to system false, or appends a new row if there is none. Only the first row with
     * a matching packageName is updated.
     */
    public static void markAllAsNonSystem(Context context, boolean markNonSystem) {
        boolean newItem;
        List<Rule> allRules = Rule.getSystemRules(context);
        File f = new File(context.getFilesDir(), "user_defined_rules.json");
        String json = new JSONResourceReader(f).getJson();
        try {
            JSONObject jObject = new JSONObject(json);
            JSONArray jArray = jObject.getJSONArray("markedAsNonSystem");
            // Each rule scans the whole array, so the cost grows with rules times rows.
            for (int i = 0; i < allRules.size(); i++) {
                int j = 0;
                // Update the existing entry for this package, if any
                while (true) {
                    // Running past the last row means no entry exists for this package; newItem is
                    // true only when an existing row was updated.
                    if (j >= jArray.length()) {
                        newItem = false;
                        break;
                    }
                    JSONObject row = jArray.getJSONObject(j);
                    if (row.getString("packageName").equals(allRules.get(i).info.packageName)) {
                        row.put("system", !markNonSystem);
                        row.put("userModified", true);
                        newItem = true;
                        break;
                    }
                    j++;
                }
                if (!newItem) {
                    JSONObject newRow = new JSONObject();
                    newRow.put("packageName", allRules.get(i).info.packageName);
                    newRow.put("system", !markNonSystem);
                    newRow.put("userModified", true);
                    jArray.put(newRow);
                }
            }
            // The stream opens without append, so the file is rewritten from jObject, keeping all
            // other top-level keys that were parsed.
            FileOutputStream fOut = new FileOutputStream(f);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(jObject.toString());
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Unlike createUserDefinedRuleSet, this always replaces the file, discarding user
     * modifications; an IO failure is ignored and can leave the file missing or partly written.
     */
    public static void resetToDefault(Context c) {
        File f = new File(c.getFilesDir(), "user_defined_rules.json");
        String resJson = new JSONResourceReader(c.getResources(), R.raw.predefined_rules).getJson();
        try {
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(resJson);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
        }
    }
}
