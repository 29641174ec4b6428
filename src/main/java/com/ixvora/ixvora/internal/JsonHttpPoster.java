/*
 * Sends a fixed string body to a URL over a URLConnection and parses the full reply as one JSON
 * object, logging every failure instead of throwing.
 */
package com.ixvora.ixvora.internal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class JsonHttpPoster {

    String url;
    String body;
    public JsonHttpPoster(String url,String body){
        this.url = url;
        this.body = body;
    }

    /**
     * Returns null when the reply is empty and on any failure: a bad URL, I/O, or text that is not
     * a JSON object. Reply lines are rejoined with "\n".
     */
    public JSONObject send() {
        JSONObject response = null;

        try {
            URL urlObj = new URL(url);
            URLConnection urlConnection = urlObj.openConnection();
            // Enabling output makes the connection send a body; for an HTTP URL this turns the
            // default GET into a POST.
            urlConnection.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            // For HTTP, an error status makes getInputStream throw, so such replies end in the
            // catch and give null.
            BufferedReader buff = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buff.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            buff.close();

            if (sb.length() > 0) {
                response = new JSONObject(sb.toString());
            }
        } catch (Exception e) {
            InviteLogger.log(InviteLogger.LogLevel.ERROR, "IR-HC", "Error1 = " + e, 0);
        }

        return response;
    }
}
