/*
 * Registers a new account tied to a tracking device. The form takes the device serial, licence
 * number, vehicle registration, email and password, and a QR scan can fill the first two. signUp
 * runs validateForm, which copies the fields into the String members, and then posts them with the
 * installation type to the signup path. A "fail" status shows the server's mesg in an alert, and
 * "success" shows it in a dialog whose OK closes the screen.
 */
package in.pelvolio.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.HttpHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {

    private EditText serialNumberField;
    private EditText licenseNumField;
    private EditText regNumField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button signUpButton;
    private Button scanButton;

    private String email;
    private String password;
    private String deviceSerial;
    private String licenseNumber;
    private String vehicleNumber;
    /**
     * Sent as two_wire_installation: "0" for the obd choice and "1" for non_obd. It starts at "0",
     * so an untouched choice sends "0".
     */
    private String twoWireInstallation = "0";

    /**
     * Returns true when the field is empty, after setting the required-field error on it.
     */
    private boolean checkRequired(EditText field){
        if (TextUtils.isEmpty(field.getText().toString())){
            field.setError("This field is required");
            return true;
        }
        return false;
    }

    /**
     * The scan result comes back through onActivityResult, which parses it with IntentIntegrator.
     */
    private void openQrScanner(){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"});
        integrator.setPrompt("Point the camera to the QR code for scanning.");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    private void signUp(){
        if (validateForm()){
            if (isNetworkAvailable()) {
                new AsyncTask<Void, String, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        // The String members read here were filled by validateForm just before
                        // this task started.
                        String url = ApiPaths.applicationBaseUrl + ApiPaths.signupPath;
                        ArrayList<NameValuePair> args = new ArrayList<>();
                        args.add(new BasicNameValuePair("email", email));
                        args.add(new BasicNameValuePair("password", password));
                        args.add(new BasicNameValuePair("device_sn", deviceSerial));
                        args.add(new BasicNameValuePair("license_num", licenseNumber));
                        args.add(new BasicNameValuePair("vehicle_num", vehicleNumber));
                        args.add(new BasicNameValuePair("two_wire_installation", twoWireInstallation));
                        String response = HttpHelper.post(url,args);
                        Log.d("response",String.valueOf(response));
                        return response;
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        super.onPostExecute(response);
                        // Null replies, and statuses other than fail or success, give no message.
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("status").equals("fail")){
                                    new AlertHelper().showAlert(SignUpActivity.this,"SignUp Error",jsonObject.getString("mesg"),false);
                                }
                                else if (jsonObject.getString("status").equals("success")){
                                    new AlertDialog.Builder(SignUpActivity.this)
                                            .setMessage(jsonObject.getString("mesg"))
                                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.execute();
            }
        }

    }

    /**
     * Copies the inputs into the members first, so that signUp's background task sends exactly the
     * values checked here.
     */
    private boolean validateForm(){
        email = emailField.getText().toString();
        password = passwordField.getText().toString();
        deviceSerial = serialNumberField.getText().toString();
        licenseNumber = licenseNumField.getText().toString();
        vehicleNumber = regNumField.getText().toString();

        //check required
        if (checkRequired(serialNumberField) && checkRequired(licenseNumField) && checkRequired(regNumField) && checkRequired(emailField) && checkRequired(passwordField)){
            // Reached only when all five fields are empty. The && chain stops at the first filled
            // field, so it marks the leading run of empty fields; e.g. a blank form gets all five
            // errors.
            return false;
        }
        // Returns false at the first empty field in form order, so at least that field carries an
        // error.
        if (checkRequired(serialNumberField) || checkRequired(licenseNumField) || checkRequired(regNumField) || checkRequired(emailField) || checkRequired(passwordField)){
            return false;
        }

        //check email validity
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            emailField.setError("Email is invalid");
            return false;
        }

        //check for matching passwords
        if (!password.equals(confirmPasswordField.getText().toString())){
            confirmPasswordField.setError("Passwords are not matching");
            return false;
        }

        return true;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that did not come from the scanner, and those
        // go to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() == null) {
                Toast.makeText(this, "OOPS...you cancelled the scanning", Toast.LENGTH_LONG).show();
            } else {
                // The content must contain "/". The part before the first one is the serial and
                // the next part is the licence; e.g. "SN123/LIC9" fills SN123 and LIC9, and
                // anything after a second "/" is dropped.
                if (result.getContents().contains("/")){
                    String scanResult = result.getContents();
                    // -1 keeps an empty licence after a trailing "/", e.g. "SN123/".
                    String[] tokens = scanResult.split("/", -1);
                    serialNumberField.setText(tokens[0]);
                    licenseNumField.setText(tokens[1]);
                }else {
                    Toast.makeText(this, "Invalid QR code", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        serialNumberField = (EditText) findViewById(R.id.serial_num);
        licenseNumField = (EditText) findViewById(R.id.license_num);
        regNumField = (EditText) findViewById(R.id.reg_num);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_pwd);
        signUpButton = (Button) findViewById(R.id.sign_up);
        scanButton = (Button) findViewById(R.id.scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openQrScanner();
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
        TextView terms = (TextView) findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms page is loaded into a new WebView, which is shown as the dialog body.
                WebView webView = new WebView(SignUpActivity.this);
                webView.loadUrl("https://www.vehicletracker.example/home_old/terms");
                new AlertDialog.Builder(SignUpActivity.this)
                        .setTitle("Terms and Conditions")
                        .setView(webView)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    /**
     * Ids other than obd and non_obd leave the installation type unchanged.
     */
    public void onRadioButtonPressed(View view) {
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.obd:
                twoWireInstallation = "0";
                break;
            case R.id.non_obd:
                twoWireInstallation = "1";
                break;
        }
    }

}
