/*
 * Volley JSON request that sends its body as application/json and keeps a reference to the
 * PrivacyProtectedActivity that created it.
 */
package com.quavitec.privacy.activities;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class PrivacyProtectedActivityClosure2x1 extends JsonObjectRequest {
    public final PrivacyProtectedActivity outer;

    public PrivacyProtectedActivityClosure2x1(PrivacyProtectedActivity outer, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.outer = outer;
    }

    /**
     * Content type without a charset suffix.
     */
    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
