/*
 * Sends one form-encoded POST per construction to a fixed service URL, through a Volley queue
 * shared by all instances, and hands the response body to the callback. Network failures are
 * turned into a JSON string with an "error" key, so callers parse one format for both outcomes.
 */
package com.gartatra.stockdivwidget;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class PostRequester {
    public enum Command { getWidgetData, getUserSettings, login, processPayment }
    private static RequestQueue requestQueue;

    PostRequester(Command command, HashMap<String, String> postData, Context context, PostRequesterResponse postRequesterResponse) {
        StringRequest sr = new StringRequest(Request.Method.POST, "https://sampleapp.example:8443/Service/Service", postRequesterResponse::onResponse,
            error -> postRequesterResponse.onResponse("{ \"error\": \""+ error +"\"}")) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // values passed from the parent catching class
                    if (postData != null) {
                        for (Map.Entry<String, String> entry : postData.entrySet()) {
                            params.put(entry.getKey(), entry.getValue());
                        }
                    }
                    // These keys are put after the caller's entries, so they override any caller
                    // value under the same key; the email from prefs is likewise put last.
                    params.put("command", command.name());
                    params.put("API", "3");
                    params.put("version", "");
                    try {
                        String pref = Utils.getInstance().getPrefs(context).getString("email", "");
                        Objects.requireNonNull(pref);
                        params.put("email", pref);
                    } catch (Exception ignored) {}
                    return params;
                }
        };
        // One queue serves every request, so its dispatcher threads are started only once.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // Sets a zero initial timeout, at most one retry and a backoff multiplier of 1.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 1,1));
        requestQueue.add(sr);
    }
}
