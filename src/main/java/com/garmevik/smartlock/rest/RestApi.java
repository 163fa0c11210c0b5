/*
 * Builds a form body from the parameters, sends it with the given HTTP method to a path under the
 * server host, and reads the whole reply into one JSONObject. Exceptions never escape: network,
 * stream and JSON failures all end in the same local failure object, so the caller gets an object
 * either way.
 */
package com.garmevik.smartlock.rest;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the server's REST API at http://<host>/smarthome/<subURL>. The parameters are sent
 * form-encoded and the reply is parsed as JSON. Any failure gives a local
 * {"result":"failed","message":...} instead.
 */
public class RestApi {
    private static final String TAG = "RestApi";

    private String method;
    private String subURL;
    private ContentValues params;

    public RestApi(String method, String subURL, ContentValues params) {
        this.method = method;
        this.subURL = subURL;
        this.params = params;
    }

    /**
     * The server host, set by the system property smartlock.server.
     */
    public static String getServerHost() {
        return System.getProperty("smartlock.server", "203.0.113.10");
    }

    public JSONObject getAPICallResult() {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined as key=value with & between them, both parts URL-encoded, so phone
            // 139 and name "a b" give phone=139&name=a+b, in the map's iteration order.
            for (String key : params.keySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");

            URL url = new URL("http://" + getServerHost() + "/smarthome/" + subURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // Connecting may take up to 10 s and each read up to 20 s before a timeout exception
            // ends in the failure object.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // A status of 400 or above is read from the error stream, so a JSON error reply from
            // the server is still returned parsed, while a body that is not JSON ends in the
            // catch.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, subURL + ": " + e);
            JSONObject jObj = new JSONObject();
            try {
                jObj.put("result", "failed");
                // String.valueOf turns a null exception message into the text "null", which keeps
                // the key present.
                jObj.put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
            return jObj;
        } finally {
            // Runs on success and on failure alike, releasing the connection after the reply or
            // the failure object is built.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
