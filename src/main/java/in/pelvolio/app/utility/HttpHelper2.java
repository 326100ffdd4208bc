package in.pelvolio.app.utility;

import android.support.design.widget.Snackbar;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The calls the screens make through HttpHelper.request: a GET or a form POST that returns the
 * body, or null when the request fails.
 */
public class HttpHelper2 {

    public static String get(String url) {
        return HttpHelper.request(url, null);
    }

    /**
     * Sends the pairs as a UTF-8 form body; a null value goes as an empty one.
     */
    public static String post(String url, List<NameValuePair> parameters) {
        StringBuilder body = new StringBuilder();
        try {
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
        return HttpHelper.request(url, body.toString());
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static void showMessage(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }
}
