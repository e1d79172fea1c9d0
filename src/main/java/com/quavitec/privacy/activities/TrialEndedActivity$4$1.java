/*
 * Volley JSON object request that only overrides the body content type, reporting application/json
 * with no charset parameter.
 */
package com.quavitec.privacy.activities;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class TrialEndedActivity$4$1
extends JsonObjectRequest {
    /**
     * The enclosing TrialEndedActivity$4 instance, passed in by its creator.
     */
    public final TrialEndedActivity$4 this$1;

    public TrialEndedActivity$4$1(TrialEndedActivity$4 outer, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this$1 = outer;
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
