/*
 * Runs one POST off the main thread: string parameters are collected before execute, RestApi makes
 * the call in doInBackground, and the listener gets the result on the main thread.
 */
package com.garmevik.smartlock.rest;

import android.content.ContentValues;
import android.os.AsyncTask;

import org.json.JSONObject;

public final class RestTask extends AsyncTask<String, Void, JSONObject>{
    private RestCallback listener;
    private String subURL;
    private ContentValues params;

    public RestTask(String subURL, RestCallback listener) {
        this.listener = listener;
        this.subURL = subURL;
        params = new ContentValues();
    }

    /**
     * value must be non-null, since toString() is called on it. Reusing a name overwrites the
     * earlier value.
     */
    public void addParameter(String name, Object value) {
        params.put(name, value.toString());
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected JSONObject doInBackground(String... args) {
        RestApi api = new RestApi("POST", subURL, params);
        return api.getAPICallResult();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.completed(result);
    }
}
