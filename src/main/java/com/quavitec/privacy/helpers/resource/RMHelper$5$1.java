/*
 * A Volley JSON-object request that keeps a reference to the RMHelper$5 that built it and sends
 * its body as plain application/json.
 */
package com.quavitec.privacy.helpers.resource;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class RMHelper$5$1 extends JsonObjectRequest {
    public final RMHelper$5 this$0;

    public RMHelper$5$1(RMHelper$5 owner, int method, String url, JSONObject jsonRequest, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.this$0 = owner;
    }

    /**
     * Overriding this replaces the parent's default content type, which adds a charset suffix, so
     * the header carries no charset; the body bytes are still produced by the parent.
     */
    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
