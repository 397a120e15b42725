/*
 * Stand-in for an HTTP client library's requester: get() makes a real GET over HttpURLConnection on the
 * calling thread. On a 2xx answer responseBody holds the body (UTF-8); otherwise it is null and
 * statusCode tells why (-1: no answer). The handler, when given, hears the outcome.
 */
package com.http.client.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequester {

    public interface ResponseHandler {
        void onSuccess(int statusCode, String body);

        void onFailure(int statusCode, Throwable error);
    }

    /** Handler the caller may pass to get(); null unless a subclass or caller sets one. */
    public ResponseHandler responseHandler;

    /** Body of the last 2xx answer, else null. */
    public String responseBody;

    /** HTTP status of the last request, -1 when none came. */
    public int statusCode = -1;

    public int timeoutMs = 15000;

    public void get(String url, RequestParams params, ResponseHandler handler) {
        responseBody = null;
        statusCode = -1;
        HttpURLConnection conn = null;
        try {
            String full = url;
            if (params != null) {
                String query = params.toQueryString();
                if (query.length() > 0) {
                    full = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
                }
            }
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("GET");
            statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                responseBody = read(conn.getInputStream());
                if (handler != null) {
                    handler.onSuccess(statusCode, responseBody);
                }
            } else if (handler != null) {
                handler.onFailure(statusCode, null);
            }
        } catch (Exception e) {
            if (handler != null) {
                handler.onFailure(statusCode, e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
