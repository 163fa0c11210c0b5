/*
 * Hands the parsed JSON reply of one REST request back to its caller.
 */
package com.garmevik.smartlock.rest;

import org.json.JSONObject;

public interface RestCallback {
    void completed(JSONObject jObj);
}
