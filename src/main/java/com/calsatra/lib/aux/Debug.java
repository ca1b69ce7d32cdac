/*
 * Sends an error code, an agent label and a description to a remote error-code endpoint as a GET
 * query. The work runs on a new background thread, so the caller does not wait on network I/O. The
 * short overload supplies a fixed default agent, and both overloads end in the same worker. That
 * worker builds the URL, logs it, makes the request, logs the server's response message, and
 * catches any Exception by printing its stack trace.
 */
package com.calsatra.lib.aux;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Debug {
    private static final String DEF_AGENT = "debug";
    private static final String ERRCODE_API_URL = "http://api.service.example/scripts/api/errcodes.php";

    public static void report(final int code, final String desc) {
        report(code, DEF_AGENT, desc);
    }

    /**
     * Returns at once because the request runs on its own thread. The caller gets no result and no
     * error, and reports made close together may reach the server in any order.
     */
    public static void report(final int code, final String agent, final String desc) {

        new Thread(new Runnable() {
            public void run() {

                try {
                    StringBuilder query = new StringBuilder();
                    // the system property calsatra.api, when set, replaces the host
                    query.append(ERRCODE_API_URL.replace("http://api.service.example", System.getProperty("calsatra.api", "http://api.service.example")));
                    query.append("?code=");
                    query.append(code);
                    query.append("&agent=");
                    // A null agent or description is sent as an empty parameter. Encoding stops
                    // spaces or '&' in the text from breaking the query string.
                    query.append(URLEncoder.encode(agent != null ? agent : ""));
                    query.append("&desc=");
                    query.append(URLEncoder.encode(desc != null ? desc : ""));

                    Log.i("report", query.toString());

                    URL url = new URL(query.toString());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Asking for the response message is what actually makes the request.
                    Log.i("report", conn.getResponseMessage());
                    conn.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
