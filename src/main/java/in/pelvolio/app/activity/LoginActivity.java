/*
 * Signs a user in and routes them on to MainActivity. attemptLogin sends the typed credentials on
 * a background thread and hands the raw response to messageHandler, which onCreate must build
 * first. The handler treats a user_id of "0" as a refusal. Otherwise it loads the reply into
 * AssetGroupStore, saves it to default shared preferences with the email and a logged flag,
 * registers the stored push token, starts fetchSettings and opens MainActivity. The same
 * preferences let onCreate restore a saved login, let a logout intent clear it, and let onResume
 * skip this screen while a login is held.
 */
package in.pelvolio.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.sdk.core.SessionReporter;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.utility.LoginMessages;
import in.pelvolio.app.utility.NetworkChecker;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity
{
	LinearLayout layout;

	/**
	 * Created on the main thread in onCreate, so messages sent from the login task are handled on
	 * the UI thread.
	 */
	private Handler messageHandler;

	NetworkChecker connectionChecker;

	AlertHelper dialogs = new AlertHelper();

	/**
	 * Set by the login handler before it calls registerGcm, whose request sends this value as the
	 * email.
	 */
	public static String loggedInEmail;

	private SharedPreferences prefs;

	private String fcmToken;

	AsyncTask<Void, Void, Void> pendingTask;

	private void registerGcm(final String token) {

		Log.d("RegistrationId3", token);

		// The post carries the email, the token and token_type "fcm". Its reply is discarded, and
		// any error is only printed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("email", loggedInEmail));
					parameters.add(new BasicNameValuePair("regId", token));
					parameters.add(new BasicNameValuePair("token_type", "fcm"));
					HttpHelper.post(ApiPaths.portalBaseUrl + ApiPaths.registerGcmPath,
							parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

			}
		}.execute();
	}

	private void requestPasswordReset(final String email)
	{
		// Uses ConnectivityManager directly rather than the NetworkChecker used by attemptLogin.
		// Without a network, only a toast is shown.
		if (isNetworkAvailable()) {
			final ProgressDialog progress = new ProgressDialog(this);
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("email", email));
					String response = HttpHelper.post(ApiPaths.applicationBaseUrl
							+ ApiPaths.forgotPasswordPath, parameters);

					return response;
				}

				/**
				 * Before starting background thread Show Progress Dialog
				 * */
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progress.setMessage("Loading.. Please wait");
					progress.show();
				}

				@Override
				protected void onPostExecute(String response) {
					super.onPostExecute(response);
					progress.dismiss();
					// A null response, or a status other than "success" or "fail", just closes the
					// progress dialog. On success, the server's result string and the email go to
					// ResetPassword, whose result comes back to onActivityResult under request
					// code 1.
					if (response != null) {
						try {
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.getString("status").equals("success")) {
								startActivityForResult(
										new Intent(LoginActivity.this, ResetPassword.class)
												.putExtra("pass_reset_string",
														jsonObj.getString("result"))
												.putExtra("email", email),
										1);
							} else if (jsonObj.getString("status").equals("fail")) {
								new AlertHelper()
										.showAlert(LoginActivity.this, "",
												jsonObj.getString("result"), false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
		} else
			Toast.makeText(this, "Internet connection is unavailable", Toast.LENGTH_LONG)
					.show();
	}

	private void attemptLogin() {

		// Checked before the fields are read, so with no connection the inputs are never
		// validated.
		if (!connectionChecker.isConnected()) {

			dialogs.showAlert(
					this,
					"Internet Connection Error",
					"Please connect to working Internet connection",
					false);
			return;
		}

		EditText emailText = (EditText) findViewById(R.id.email);
		EditText passwordText = (EditText) findViewById(R.id.password);

		final String email = emailText.getText().toString();
		final String password = passwordText.getText().toString();

		// Both fields must be non-blank after trimming, but the untrimmed values are what is sent.
		if (email.trim().length() > 0 && password.trim().length() > 0)
		{
			final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, "",
					"Working. Please wait ...", true, false);

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					try {
						String url = ApiPaths.applicationBaseUrl + ApiPaths.loginPath;
						// The body is form-encoded by hand. URLEncoder escapes reserved
						// characters, so a password "a&b" is sent as a%26b and cannot split into a
						// second field.
						String response = HttpHelper.request(url,
								"email=" + URLEncoder.encode(email, "UTF-8")
										+ "&password=" + URLEncoder.encode(password, "UTF-8"));
						Message messageObj = new Message();
						messageObj.obj = response;
						// The response reaches the UI through messageHandler, which onCreate
						// builds. If the request throws, nothing is sent and only the progress
						// dialog closes.
						messageHandler.sendMessage(messageObj);

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.dismiss();

				}
			}.execute();
		} else {
			dialogs.showAlert(
					LoginActivity.this,
					LoginMessages.loginErrorTitle,
					LoginMessages.invalidCredentialsMessage, false);
		}
	}

	private void logout() {

		// Read from preferences before the task starts; either is null when its key is absent.
		final String regId = prefs.getString("fcm_token", null);
		final String email = prefs.getString("email", null);

		final ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this, "",
				"Logging out...", true, false);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("email", email));
				parameters.add(new BasicNameValuePair("regId", regId));
				parameters.add(new BasicNameValuePair("token_type", "fcm"));
				// The reply is ignored; only the dismissal of the progress dialog follows.
				HttpHelper.post(ApiPaths.applicationBaseUrl + ApiPaths.logoutPath,
						parameters);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}.execute();

	}

	/**
	 * Fills the form with fixed credentials and turns on AssetGroupStore tracking. It then runs
	 * the normal login, which reads the credentials back from the fields.
	 */
	public void doDemoLogin(View v)
	{
		EditText emailField = (EditText) findViewById(R.id.email);
		EditText passField = (EditText) findViewById(R.id.password);

		emailField.setText("demo.user@mail.example");
		passField.setText("YOUR_DEMO_PASSWORD");
		AssetGroupStore.setTracking(true);

		attemptLogin();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false; a network that is still connecting counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public void fetchSettings()
	{
		Log.d("Log", "called_fetchsetting()");
		NetworkChecker connectionState = new NetworkChecker(getApplicationContext());
		// Returns before showing any dialog when offline, so the safe-mode preference keeps its
		// previous value.
		if (!connectionState.isConnected())
			return;
		final ProgressDialog pd = ProgressDialog.show(LoginActivity.this, "",
				"Loading. Please wait ...", true, false);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Log.d("Log", "inside_async");
				String sessionEntId = AssetGroupStore.getEnterpriseId();
				String sessionUser = AssetGroupStore.getUserId();
				// The path ends with the enterprise id, the user id and a fixed 1, read from
				// AssetGroupStore, which the login handler fills before calling this method.
				String url = ApiPaths.websiteBaseUrl + ApiPaths.homeSettingPath
						+ sessionEntId + "/" + sessionUser + "/1";
				System.out.println(url);
				Log.d("Log", url);

				String response = HttpHelper.get(url);
				SharedPreferences.Editor editor = prefs.edit();

				try {
					JSONObject data = new JSONObject(response);
					// Only the exact string "0" turns safe mode off; any other value turns it on.
					// A missing key, or a body that is not JSON, throws before commit and leaves
					// the preference untouched.
					if (data.getString("enable_safemode").equals("0"))
						editor.putBoolean("pref_safe_mode", false);
					else
						editor.putBoolean("pref_safe_mode", true);
					editor.commit();
				} catch (Exception ex) {
					Log.d("settingExeception", ex.toString());
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void varResult) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one requestPasswordReset uses to start ResetPassword.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Toast.makeText(this, "Password has been reset successfully.", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView, so the login layout is
		// inflated with it.
		setTheme(R.style.CustomLogin);
		super.onCreate(savedInstanceState);

		SessionReporter.startSession(getApplication(), "YOUR_APP_ID");
		setContentView(R.layout.login);

		connectionChecker = new NetworkChecker(getApplicationContext());

		layout = (LinearLayout) findViewById(R.id.login_layout);

		final EditText emailField = (EditText) findViewById(R.id.email);

		TextView signUpView = (TextView) findViewById(R.id.sign_up);
		signUpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LoginActivity.this, SignUpActivity.class);
				startActivity(i);
			}
		});

		TextView forgotPwd = (TextView) findViewById(R.id.forgot_pwd);
		forgotPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(emailField.getText())) {
					if (Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()) {
						requestPasswordReset(emailField.getText().toString());
					} else {
						emailField.setError("Email is invalid");
					}
				} else {
					Toast.makeText(LoginActivity.this,
							"Please enter your registered Email id to proceed further", Toast.LENGTH_LONG)
							.show();
					emailField.setError("This field is required");
				}

			}
		});

		TextView version = (TextView) findViewById(R.id.version);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String appVersion = pInfo.versionName;
			version.setText("Version " + appVersion);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Must be assigned before the logout branch below, because logout() reads the token and
		// email from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

		String logout = getIntent().getStringExtra("logout");
		// The flag is cleared before logout() and before the check below, so onResume does not
		// jump to MainActivity.
		if (logout != null && logout.equals("1")) {
			prefs.edit().putBoolean("logged", false)
					.commit();
			logout();
			Toast.makeText(LoginActivity.this, "Logged out successfully..",
					Toast.LENGTH_SHORT).show();
		}

		// Built in every case, so a saved login whose response fails to load leaves this screen
		// able to log in again.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					String data = (String) msg.obj;
					JSONObject json = new JSONObject(data);

					// A user_id of "0" is the server's refusal. Its mesg text is shown if present;
					// otherwise a fixed message is shown.
					if (json.getString("user_id").equals("0"))
					{
						if (json.has("mesg")) {
							dialogs.showAlert(LoginActivity.this,
									LoginMessages.loginErrorTitle, json.getString("mesg"),
									false);
						} else {
							dialogs.showAlert(LoginActivity.this,
									LoginMessages.loginErrorTitle,
									LoginMessages.invalidCredentialsMessage, false);
						}
					} else {

						// On success, the reply feeds AssetGroupStore and is also saved whole
						// under "json", so a later onCreate can reload it.
						AssetGroupStore.loadFromJson(json);

						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("user_id", json.getString("user_id"));
						editor.putString("enterprise_id", json
								.getString("enterprise_id"));
						editor.putString("json", json.toString());
						EditText emailText = (EditText) findViewById(R.id.email);

						// The email saved is whatever the field holds when the reply arrives.
						final String email = emailText.getText().toString();
						editor.putString("email", email);
						editor.putBoolean("logged", true);

						editor.commit();
						LoginActivity.loggedInEmail = email;

						fcmToken = prefs.getString("fcm_token", "");
						Log.d("RegistrationId2", fcmToken);
						// An empty token skips registration, and login continues either way.
						if (fcmToken.equals(""))
							HttpHelper.showMessage(layout, "No token found. Please restart app.");
						else
							registerGcm(fcmToken);

						// MainActivity is started without waiting for fetchSettings, so its
						// background write of pref_safe_mode may land after MainActivity opens.
						fetchSettings();
						Intent in = new Intent().setClass(LoginActivity.this,
								MainActivity.class);
						startActivity(in);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		};
		// Clears AssetGroupStore and rebuilds it from the saved reply before onResume checks it.
		if (prefs.getBoolean("logged", false)) {
			try {
				AssetGroupStore.reset();
				AssetGroupStore.loadFromJson(new JSONObject(prefs.getString("json", null)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null)
			pendingTask.cancel(true);
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both conditions must hold: the logged flag alone does not forward while the store has no
		// user id. finish() keeps this screen off the back stack.
		if (AssetGroupStore.getUserId() != null && prefs.getBoolean("logged", false)) {
			startActivity(new Intent().setClass(this, MainActivity.class));
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
