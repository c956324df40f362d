/*
 * Receives a purchase response as JSON, split into success and failure handlers.
 */
package com.by122006.jeweltd;

import org.json.JSONObject;

public interface PurchaseCallback {
    void onSuccess(JSONObject result);

    void onFailure(JSONObject result);
}
