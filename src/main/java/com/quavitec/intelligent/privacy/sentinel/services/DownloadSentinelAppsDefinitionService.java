/*
 * Downloads an encrypted list of app definitions with Volley, decrypts it into JSON, saves that
 * JSON in app-private files and installs the parsed result in the SentinelDefinitions cache.
 * onHandleIntent only builds a queue for this intent and enqueues one GET. Everything after that
 * happens later in the two Volley listeners, and each of them stops the queue first. After a
 * successful parse, the success listener also records an update time, removes the settings entry
 * and asks the worker to rerun the suspicious-app bootstrap.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.quavitec.intelligent.privacy.sentinel.enums.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SentinelAppDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadSentinelAppsDefinitionService extends IntentService {

    public static final String TAG = "SentinelDefn.Service";
    public static final byte[] keyValue = new byte[16];
    public static final byte[] ivValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    /**
     * Key and IV specs are built once when the class loads and are reused, so every payload must
     * have been encrypted with this same key and IV.
     */
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, "AES");
    public static final String ALGORITHM = "AES";
    /**
     * With NoPadding, the decoded ciphertext must be a whole number of 16-byte blocks, or doFinal
     * throws IllegalBlockSizeException and decrypt returns an empty result; no padding bytes are
     * stripped from the plaintext.
     */
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";

    public DownloadSentinelAppsDefinitionService() {
        super("DownloadSentinelAppsDefinitionService");
    }

    public DownloadSentinelAppsDefinitionService(String name) {
        super(name);
    }

    /**
     * Base64-decodes with RedMorphBase64, decrypts with the shared specs and reads the bytes as
     * UTF-8. Any caught crypto or encoding exception is printed and yields an empty string, which
     * onResponse treats as a reason to stop.
     */
    public static String decrypt(String encodedString) {
        String decryptedValue = "";
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] decryptedData = cipher.doFinal(RedMorphBase64.decode(encodedString));
            decryptedValue = new String(decryptedData, "UTF-8");

        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException | InvalidKeyException
                | IllegalBlockSizeException | UnsupportedEncodingException
                | BadPaddingException e) {
            e.printStackTrace();
        }
        // Every run of whitespace, line breaks included, becomes one space, so "a\n\t b" becomes
        // "a b".
        return decryptedValue.replaceAll("\\s+", " ");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String sentinelAppsDefinitionUrl = intent.getStringExtra(SentinelConstants.SENTINEL_APPS_DEFINITION_URL_KEY);

        Context context = getApplicationContext();

        SecuredSharedPreferences securePreferences = SentinelDefinitions.getInstance().getSecurePreferences(getApplicationContext());

        // Instantiate the RequestQueue.
        final RequestQueue queue = BackgroundHelper.newRequestQueue(context);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, sentinelAppsDefinitionUrl, new Response.Listener<String>() {

            @Override public void onResponse(String response) {
                // Each intent creates its own queue for this single request, so stopping it once
                // the reply arrives ends that queue's dispatcher threads.
                queue.stop();
                String decryptedDefnWithPrefix = decrypt(response);
                // Empty means decryption failed or the body was empty; returning here leaves the
                // stored file and the cached definitions untouched.
                if (decryptedDefnWithPrefix.isEmpty()) {
                    return;
                }
                // Splits on the colon character; element 0 is the text before the first colon, or
                // the whole string when there is no colon.
                String[] decryptionSplit = decryptedDefnWithPrefix.split("[" + SentinelConstants.JSON_COLON + "]");
                String decodedPrefix = (decryptionSplit[0] + SentinelConstants.JSON_COLON);
                // Replaces the leading prefix with an opening brace and the maliciousApps key, so
                // "ABC:[...]}" becomes {"maliciousApps":[...]}. String.replace changes every
                // occurrence of the prefix. With no colon the prefix is the whole text plus a
                // colon, which never occurs, so the text stays as it is.
                String defnJSON = decryptedDefnWithPrefix.replace(decodedPrefix, "{" + SentinelConstants.JSON_MALICIOUS_APPS_DEFINITION_KEY);

                // Same directory and file name that SentinelDefinitions.getSentinelAppDefinitions
                // reads from when its cache is empty.
                File sentinelAppsDefinitionJsonFile = new File(context.getFilesDir(), SentinelConstants.SENTINEL_APP_DEFINITIONS_FILE_NAME);
                try {
                    if (sentinelAppsDefinitionJsonFile.exists()) {
                        sentinelAppsDefinitionJsonFile.delete();
                    }
                    sentinelAppsDefinitionJsonFile.createNewFile();

                    FileOutputStream outputStream = null;
                    outputStream = new FileOutputStream(sentinelAppsDefinitionJsonFile);
                    // OutputStreamWriter uses the platform default charset, which is UTF-8 on
                    // Android.
                    OutputStreamWriter osw = new OutputStreamWriter(outputStream);
                    try {
                        osw.write(defnJSON);
                    } finally {
                        osw.close();
                    }
                    outputStream.flush();
                    outputStream.close();


                    Gson gson = new GsonBuilder().create();
                    SentinelAppDefinitions appDefinitions = null;

                    // Parses the in-memory string, not the file; malformed JSON throws a
                    // JsonParseException subclass that is caught below.
                    appDefinitions = gson.fromJson(defnJSON, SentinelAppDefinitions.class);
                    if (appDefinitions != null) {
                        // The setter rejects any caller name other than this class's simple name,
                        // so this exact argument is required.
                        SentinelDefinitions.getInstance().setSentinelAppDefinitions(DownloadSentinelAppsDefinitionService.class.getSimpleName(), appDefinitions);

                        // Store the last updated date
                        Calendar calendar = Calendar.getInstance();
                        String formattedSentinelAppDefinitionLastUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
                        securePreferences.edit().putString(SentinelConstants.SENTINEL_APPS_DEFINITION_LAST_UPDATED_DATE,
                                formattedSentinelAppDefinitionLastUpdated).apply();

                        // Update offender process list by force: the bootstrap skips while the settings hold an update time
                        securePreferences.edit().remove(SentinelConstants.KEY_SETTINGS).apply();
                        // In SentinelWorker this command reads definitions through
                        // getSentinelAppDefinitions, which now returns the object stored above.
                        SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, context);
                    }
                } catch (IOException | JsonParseException e) {
                    // On an I/O or parse failure, the cached definitions, the timestamp and the
                    // settings entry stay as they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
                // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be
                // tested before the NetworkError branch to be told apart.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    // Problem connecting to portal
                } else if (error instanceof AuthFailureError) {
                    //Error indicating that there was an Authentication Failure while performing the request
                } else if (error instanceof ServerError) {
                    //Indicates that the server responded with an error response
                } else if (error instanceof NetworkError) {
                    //Indicates that there was network error while performing the request
                } else if (error instanceof ParseError) {
                    // Indicates that the server response could not be parsed
                }
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        return;
    }
}
