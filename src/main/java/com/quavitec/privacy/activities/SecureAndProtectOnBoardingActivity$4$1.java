/*
 * Volley JSON object request whose only change is the body content type: plain application/json
 * instead of Volley's default, which carries a charset parameter.
 */
package com.quavitec.privacy.activities;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class SecureAndProtectOnBoardingActivity$4$1
extends JsonObjectRequest {
    /**
     * The enclosing SecureAndProtectOnBoardingActivity$4 instance that created this request.
     */
    public final SecureAndProtectOnBoardingActivity$4 this$1;

    public SecureAndProtectOnBoardingActivity$4$1(SecureAndProtectOnBoardingActivity$4 outer, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this$1 = outer;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
