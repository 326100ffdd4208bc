/*
 * Takes a new password twice. Once both entries match, it posts the password with the email and
 * the reset string to the server's password update path. A success status closes the screen with
 * RESULT_OK; any other status shows an alert and leaves the form open for another try. The reset
 * string is read from the intent once in onCreate, while the email is read from the intent at each
 * submit.
 */
package in.pelvolio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.HttpHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password using the reset string and the email passed in the launching intent under
 * "pass_reset_string" and "email".
 */
public class ResetPassword extends Activity{

    /**
     * Read once in onCreate and sent with every reset request as pass_reset_string.
     */
    private String resetString;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button resetButton;

    /**
     * Without a network the request is not sent and no message is shown.
     */
    private void resetPassword(final String email, final String password){

        if (isNetworkAvailable()) {
            new AsyncTask<Void,Void,String>(){

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    ArrayList<NameValuePair> args = new ArrayList<>();
                    args.add(new BasicNameValuePair("email", email));
                    args.add(new BasicNameValuePair("password", password));
                    args.add(new BasicNameValuePair("pass_reset_string",resetString));
                    String url = ApiPaths.applicationBaseUrl+ApiPaths.updatePasswordPath;
                    String response = HttpHelper.post(url,args);
                    Log.d("response",String.valueOf(response));
                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    super.onPostExecute(response);
                    // A null reply leaves the screen open with no message. A reply without a
                    // "status" key throws JSONException, which is only logged.
                    if(response != null){
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            if(status.equals("success")){
                                // RESULT_OK tells the launching activity that the reset succeeded
                                // before this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                            else {
                                new AlertHelper().showAlert(ResetPassword.this,"","Failed to reset password. Please try again",false);
                            }
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        resetString = getIntent().getStringExtra("pass_reset_string");
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.requestFocus();
        confirmPasswordField = (EditText) findViewById(R.id.confirm_pwd);
        resetButton = (Button) findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the first field is checked for emptiness. An empty confirmation fails the
                // match below; e.g. "abc" against "" puts the error on the confirmation field.
                if (!TextUtils.isEmpty(passwordField.getText())){
                    if (passwordField.getText().toString().equals(confirmPasswordField.getText().toString())){
                        resetPassword(getIntent().getStringExtra("email"),passwordField.getText().toString());
                    }
                    else {
                        confirmPasswordField.setError("Passwords are not matching");
                    }
                }
                else {
                    passwordField.setError("This field is required");
                }

            }
        });

    }
}
