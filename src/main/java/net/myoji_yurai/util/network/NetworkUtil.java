/*
 * Performs a blocking HTTP GET and keeps the response body as a UTF-8 string in the instance, to
 * be read afterwards with getData(). It does its own network I/O and so must not run on the main
 * thread.
 */
package net.myoji_yurai.util.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

public class NetworkUtil {

    /**
     * Body of the last GET that completed; null before the first one, and a failing call leaves
     * the earlier value in place.
     */
    private String data;

    // GET of url followed by the UTF-8 URL-encoded params; the body is kept for getData()
    public void doGetHttp(String url, List<NameValuePair> params) throws IOException {
        // The encoded params are appended directly to url, so url must already end with its
        // separator, e.g. "...?" followed by "a=1&b=2".
        HttpURLConnection con = (HttpURLConnection) new URL(url + URLEncodedUtils.format(params, "UTF-8")).openConnection();
        // ClientName header identifying the caller; the other requests in this code send the same
        // value.
        con.setRequestProperty("ClientName", "myojiAndroid");
        try {
            InputStream is = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = is.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
            is.close();
            data = out.toString("UTF-8");
        } finally {
            con.disconnect();
        }
    }

    public String getData() {
        return data;
    }
}
