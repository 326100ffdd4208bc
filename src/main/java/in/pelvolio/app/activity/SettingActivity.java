/*
 * Shows notification and safe-mode settings as a preference screen, loading their values from the
 * server first and sending later changes back. onCreate registers the shared-preference listener,
 * builds the handler and then calls fetchSettings, whose background request hands the JSON reply
 * to that handler. The handler writes the known keys into the default shared preferences, commits
 * them and only then adds the preference screen, so the screen opens on server values. Later
 * changes reach onSharedPreferenceChanged, which posts most keys with their value and the user,
 * enterprise and asset ids.
 */
package in.pelvolio.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import analytics.sdk.core.SessionReporter;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.utility.NetworkChecker;

import org.json.JSONObject;

public class SettingActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receives the fetched JSON string from fetchSettings' background thread. It is set in
     * onCreate before fetchSettings runs, because the request posts to it.
     */
    private Handler handler;
    AlertHelper alertHelper = new AlertHelper();

    /**
     * Checks for internet connectivity and fetches the settings from the server
     */

    public void fetchSettings() {

        NetworkChecker networkChecker = new NetworkChecker(
                getApplicationContext());
        if (!networkChecker.isConnected()) {
            alertHelper.showAlert(this, "Internet Connection Error", "Please connect to working Internet connection",false);

        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                    "Working. Please wait ...", true, false);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... arg0) {

                    try {

                        // Path segments are enterprise id, user id and a trailing 1. Unlike the
                        // update requests, this one is built on websiteBaseUrl.
                        String resultPath = ApiPaths.websiteBaseUrl + ApiPaths.homeSettingPath + AssetGroupStore.getEnterpriseId() + "/" + AssetGroupStore.getUserId() + "/1";
                        String response = HttpHelper.request(resultPath, null);
                        // The reply travels as message.obj. A null reply fails JSON parsing in
                        // handleMessage and is caught by its outer catch, so nothing is stored.
                        Message message = new Message();
                        message.obj = response;
                        handler.sendMessage(message);

                    } catch (Exception e) {

                        progressDialog.dismiss();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Also runs after the catch path, so the spinner closes whether or not the
                    // request succeeded.
                    progressDialog.dismiss();
                }
            }.execute();
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SessionReporter.startSession(this.getApplication(), "YOUR_APP_KEY");
        getActionBar().setHomeButtonEnabled(true);

        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        // Built on the main thread, so handleMessage runs there and can touch the preference
        // screen.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    String jsonString = (String) msg.obj;
                    JSONObject jsonObject = new JSONObject(jsonString);
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPrefs.edit();

                    // Each key sits in its own try, so a missing or malformed key leaves only that
                    // preference unchanged.
                    try {
                        editor.putString("pref_overspeeding_limit", jsonObject.getString("overspeeding_in_km_hr"));

                    } catch (Exception e) {

                    }

                    try {
                        // Flags arrive as strings: "0" turns the preference off and any other
                        // value turns it on.
                        if (jsonObject.getString("overspeeding_smartphone_notification").equals("0")) {
                            editor.putBoolean("pref_overspeeding_notification", false);
                        } else {
                            editor.putBoolean("pref_overspeeding_notification", true);
                        }
                    } catch (Exception e) {

                    }
                    try {

                        if (jsonObject.getString("geozones_smartphone_notification").equals("0")) {

                            editor.putBoolean("pref_geozone_notification", false);

                        } else {

                            editor.putBoolean("pref_geozone_notification", true);


                        }
                    } catch (Exception e) {

                    }

                    try {

                        if (jsonObject.getString("idling_smartphone_notification").equals("0")) {

                            editor.putBoolean("pref_idling_notification", false);

                        } else {

                            editor.putBoolean("pref_idling_notification", true);


                        }
                    } catch (Exception e) {

                    }

                    try {

                        if (jsonObject.getString("enable_safemode").equals("0")) {

                            editor.putBoolean("pref_safe_mode", false);

                        } else {

                            editor.putBoolean("pref_safe_mode", true);
                        }
                    } catch (Exception e) {

                    }

                    try {

                        // The disconnect flag is nested: it reads "smartphone" inside the
                        // "disconnected" object.
                        if (jsonObject.getJSONObject("disconnected").getString("smartphone").equals("0")) {

                            editor.putBoolean("pref_disconnect_alert", false);

                        } else {

                            editor.putBoolean("pref_disconnect_alert", true);
                        }
                    } catch (Exception e) {

                    }
                    try {

                        // The listener is already registered, so keys whose value changes on this
                        // commit also reach onSharedPreferenceChanged. The screen is added only
                        // after the commit so that it shows the stored values.
                        editor.commit();

                        addPreferencesFromResource(R.xml.preferences);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }


            }

        };

        fetchSettings();


    }

    /**
     * Any item, including the home button enabled in onCreate, opens HomeActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent().setClass(SettingActivity.this,
                HomeActivity.class));
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key
    ) {
        // When offline, the change stays stored locally and nothing is sent.
        NetworkChecker networkChecker = new NetworkChecker(
                getApplicationContext());
        if (!networkChecker.isConnected()) {
            alertHelper.showAlert(this, "Internet Connection Error", "Please connect to working Internet connection",false);

        } else {
            final SharedPreferences preference = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String value;
            try {

                // getString throws ClassCastException for a boolean preference, which routes it to
                // the catch. A string preference that is missing gives "".
                value = preference.getString(key, "");
            } catch (Exception e) {
                // boolean preferences are sent as "1" or "0"
                if (preference.getBoolean(key, true)) {
                    value = "1";
                } else {
                    value = "0";
                }
            }

            // The siren flag is kept only on the device. Putting back the value it already holds
            // leaves it as it was, and nothing is sent.
            if (key.equalsIgnoreCase("pref_safe_mode_siren")) {
                SharedPreferences.Editor editor = preference.edit();

                if (value.equals("0")) {

                    editor.putBoolean(key, false);

                } else {

                    editor.putBoolean(key, true);
                }

                editor.commit();
            } else {
                // Limits below 40 km/hr, and a cleared or non-numeric limit, are not sent to the
                // server.
                if (key.equalsIgnoreCase("pref_overspeeding_limit") && (!value.matches("\\d+") || Integer.parseInt(value) < 40)) {
                    // E.g. "35" and "abc" stop here with the toast, while "60" goes on to be sent.
                    Toast.makeText(getApplicationContext(), "Overspeeding speed limit cannot be less than 40 km/hr", Toast.LENGTH_SHORT).show();
                    return;
                }
                final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                        "Working. Please wait ...", true, false);
                final String settingValue = value;
                new AsyncTask<Void, Void, Void>() {


                    @Override
                    protected Void doInBackground(Void... arg0) {

                        try {

                            // E.g. turning idling notification off sends
                            // .../pref_idling_notification/0/<user>/<enterprise>/<asset>. The
                            // reply is not read.
                            String resultPath = ApiPaths.applicationBaseUrl + ApiPaths.updateSettingPath + key + "/" + settingValue + "/" + AssetGroupStore.getUserId() + "/" + AssetGroupStore.getEnterpriseId() + "/" + AssetGroupStore.getSelectedAssetId();
                            HttpHelper.request(resultPath, null);


                        } catch (Exception e) {

                            progressDialog.dismiss();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        // The dismiss is wrapped so that an exception from it is swallowed.
                        try {

                            progressDialog.dismiss();
                        } catch (Exception e2) {
                        }

                    }
                }.execute();


            }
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
