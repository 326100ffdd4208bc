/*
 * Wraps HttpURLConnection. request sends a GET when it has no parameters and a POST with the given
 * body otherwise, always with a Basic Authorization header, and joins the response lines into one
 * string. get and post build on it, and post first encodes its name/value pairs as a form body.
 * formatDate and showMessage are small helpers for dates and Snackbar messages.
 */
package in.pelvolio.app.utility;

import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The screens' calls to the server: request, and the GET and form POST made through it, each
 * returning the body, or null when the request fails.
 */
public class  HttpHelper {

    public static String request(String targetURL, String urlParameters){
        URL url;
        HttpURLConnection connection = null;

        try {
            //Create connection
            url = new URL(targetURL);

            connection = (HttpURLConnection)url.openConnection();
            // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
            String basicAuth = "Basic " + Base64.encodeToString(new String("YOUR_USERNAME:YOUR_PASSWORD").getBytes(),
                    Base64.NO_WRAP);
            connection.setRequestProperty("Authorization",basicAuth);

            // Only null selects GET; an empty string still sends a POST with an empty body.
            if(urlParameters == null) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                os.write(urlParameters.getBytes());
                os.close();
            }

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            // Stays null for an empty body, so an empty response also returns null.
            String output = null;
            // readLine drops line breaks, so a body with the two lines "a" and "b" comes back as
            // "ab".
            while((line = rd.readLine()) != null) {
                response.append(line);
                output = response.toString();
            }

            if(output != null) {
                Log.i("Output", output);
            }

            rd.close();
            return output;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Also on a failed request, so its socket and streams are let go.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String get(String url) {
        return request(url, null);
    }

    /**
     * Sends the pairs as a UTF-8 form body; a null value goes as an empty one.
     */
    public static String post(String url, List<NameValuePair> parameters) {
        StringBuilder body = new StringBuilder();
        try {
            // Each name and value is percent-encoded, so name "a b" with value "x&y" is sent as
            // "a+b=x%26y".
            for (NameValuePair parameter : parameters) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = parameter.getValue() == null ? "" : parameter.getValue();
                body.append(URLEncoder.encode(parameter.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return request(url, body.toString());
    }

    public static String formatDate(Date date, String pattern) {
        // Uses the device's default locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static void showMessage(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }
}
