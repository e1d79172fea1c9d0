/*
 * Loads a whole text file or raw Android resource into one string that callers read through
 * getJson. Both constructors read line by line and append the lines with nothing between them, so
 * line breaks disappear from the result. A read error is printed, and the text read before it is
 * kept, which gives an empty string if nothing was read.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.resource;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class JSONResourceReader {

    public static final String TAG = "JSONResourceReader";

    public String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * FileReader decodes with the platform default charset, whereas the resource constructor fixes
     * UTF-8.
     */
    public JSONResourceReader(File jsonFile) {
        //Read JSON file
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            String line;
            bufferedReader = new BufferedReader(new FileReader(jsonFile));
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators and nothing is added back, so the three lines
                // "{", "\"a\":1" and "}" become "{\"a\":1}".
                stringBuilder.append(line);
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            // Null when opening the file failed, in which case there is nothing to close.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException exception) {

                }
            }
        }
        // Runs after an exception too, storing whatever partial text was gathered.
        setJson(stringBuilder.toString());
    }

    public JSONResourceReader(Resources resources, int resourceId) {
        //Read JSON file
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            String line;
            // An unknown resourceId makes openRawResource throw Resources.NotFoundException, which
            // is unchecked and is not caught here, so it leaves the constructor.
            bufferedReader = new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId), "UTF-8"));
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (UnsupportedEncodingException exc) {
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException exception) {
                }
            }
        }
        setJson(stringBuilder.toString());
    }


}
