/*
 * Callback that receives a response body or a JSON error string.
 */
package com.gartatra.stockdivwidget;

interface PostRequesterResponse {
    void onResponse(String response);
}
