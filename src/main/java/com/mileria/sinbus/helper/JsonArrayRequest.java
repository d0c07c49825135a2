/*
 * Builds on Volley's JsonRequest. The constructor turns the body object into text.
 * parseNetworkResponse decodes the reply bytes into a JSONArray and hands it to the listener, or
 * hands a ParseError to the error listener.
 */
package com.mileria.sinbus.helper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Sends a JSON object as the request body and reads the answer as a JSON array (Volley's own
 * JsonArrayRequest takes an array body).
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(int method, String url, JSONObject body,
                            Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // A null body sends no body.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // parseCacheHeaders lets Volley cache the answer as the server's headers allow.
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset and a reply that is not a JSON array both reach the error
            // listener.
            return Response.error(new ParseError(e));
        }
    }
}
