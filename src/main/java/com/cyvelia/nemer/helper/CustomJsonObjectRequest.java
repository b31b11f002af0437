/*
 * Volley JSON object request that replaces the default headers with a JSON Accept header and a
 * bearer Authorization header on every call. Otherwise it behaves like JsonObjectRequest.
 */
package com.cyvelia.nemer.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object request that carries the signed-in user's token.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The token is read from the database each time headers are built, so a token stored by
        // Util.updateToken is used by the next request.
        headers.put("Authorization", "bearer " + Util.getToken());
        return headers;
    }
}
