package in.pelvolio.app.utility;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class  HttpHelper {

    /**
     * Sends a POST with urlParameters as the body when it is non-null, otherwise a GET. Returns
     * the body with its line breaks removed, or null for an empty body or any IOException.
     */
    public static String request(String targetURL, String urlParameters){
        URL url;
        HttpURLConnection connection = null;

        try {
            //Create connection
            url = new URL(targetURL);

            connection = (HttpURLConnection)url.openConnection();
            String basicAuth = "Basic " + Base64.encodeToString(new String("YOUR_USERNAME:YOUR_PASSWORD").getBytes(),
                    Base64.NO_WRAP);
            connection.setRequestProperty("Authorization",basicAuth);

            if(urlParameters == null) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                // setDoOutput must come before getOutputStream for the body to be sent.
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                // The body bytes use the platform default charset.
                os.write(urlParameters.getBytes());
                os.close();
            }

            //Get Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            String output = null;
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
}
