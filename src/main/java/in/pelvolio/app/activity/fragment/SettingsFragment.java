/*
 * Loads the user's alert settings from the server into the default SharedPreferences and sends
 * later preference changes back to the server. fetchSettings runs the GET on a background thread
 * and passes the body through the Handler to the main thread. There, handleMessage maps JSON
 * fields to preference keys, commits, and rebuilds the screen. The fragment listens on the default
 * preferences from onCreatePreferences until onDestroy. onSharedPreferenceChanged turns each
 * changed value into a string and makes one update request per key, except for the siren key.
 */
package in.pelvolio.app.activity.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.utility.NetworkChecker;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created in onCreatePreferences; the fetch task sends the reply to it, so it must exist
     * before fetchSettings runs.
     */
    private Handler handler;
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Last value turned into a string by onSharedPreferenceChanged; each request takes its own
     * final copy.
     */
    private String value;
    public void fetchSettings() {
        // With no connection, only an alert is shown and the stored preferences stay as they were.
        if (new NetworkChecker(getActivity()).isConnected() == false) {
            alertHelper.showAlert(getActivity(), "Internet Connection Error", "Please connect to working Internet connection", false);
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Working. Please wait ...", true, false);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        // Path segments are enterprise id, then user id, then a fixed 1; the
                        // update URL below puts the user id before the enterprise id.
                        final String executeURL = ApiPaths.websiteBaseUrl + ApiPaths.homeSettingPath + AssetGroupStore.getEnterpriseId() + "/" + AssetGroupStore.getUserId() + "/" + "1";
                        String response = HttpHelper.get(executeURL);
                        Message msg = new Message();
                        // The body is sent unparsed, and parsing happens in handleMessage. If the
                        // request throws, no message is sent and the preferences stay unchanged.
                        msg.obj = response;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    progressDialog.dismiss();
                }
            };
            task.execute();
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // Registered before the first fetch, so values that handleMessage writes reach
        // onSharedPreferenceChanged.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.preferences);

        // new Handler() binds to the calling thread's looper, here the main thread, so
        // handleMessage may edit preferences and rebuild the screen.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    System.out.println(msg);
                    String responseString = (String) msg.obj;
                    // A reply that is not a JSON object throws here, and the outer catch drops the
                    // whole update.
                    JSONObject json = new JSONObject(responseString);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    try {

                        // Each field has its own try, so a missing field leaves only that
                        // preference unchanged.
                        editor.putString("pref_overspeeding_limit", json.getString("overspeeding_in_km_hr"));
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try {
                        // Only the exact text 0 maps to false; any other text, such as 1 or 2,
                        // maps to true. This flag and the three below follow that rule.
                        if (json.getString("overspeeding_smartphone_notification").equals("0")) {
                            editor.putBoolean("pref_overspeeding_notification", false);
                        } else {
                            editor.putBoolean("pref_overspeeding_notification", true);
                        }
                    }catch (Exception e)
                    {

                    }
                    try {
                        if (json.getString("geozones_smartphone_notification").equals("0")) {
                            editor.putBoolean("pref_geozone_notification", false);
                        } else {
                            editor.putBoolean("pref_geozone_notification", true);
                        }

                    }catch (Exception e)
                    {

                    }
                    try {
                        if (json.getString("idling_smartphone_notification").equals("0")) {
                            editor.putBoolean("pref_idling_notification", false);
                        } else {
                            editor.putBoolean("pref_idling_notification", true);
                        }
                    }catch (Exception e)
                    {

                    }
                    try {
                        if (json.getString("enable_safemode").equals("0")) {
                            editor.putBoolean("pref_safe_mode", false);
                        } else {
                            editor.putBoolean("pref_safe_mode", true);
                        }
                    }catch (Exception e)
                    {

                    }

                    try {
                        // Every key whose stored value changes through this commit fires
                        // onSharedPreferenceChanged, which sends that value straight back to the
                        // server. The screen is then built again so that it shows the new values.
                        editor.commit();
                        setPreferencesFromResource(R.xml.preferences, null);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
        };


        // Together with onResume, the first display sends this request twice.
        fetchSettings();

    }


    @Override
    public void onResume() {
        super.onResume();
        fetchSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreatePreferences registers again when the fragment is created anew.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {

       // Changes that arrive while the fragment has no activity are neither checked nor sent.
       if(getActivity()!=null) {

            if (new NetworkChecker(getActivity()).isConnected() == false) {
                // The new value stays stored locally even though nothing is sent.
                alertHelper.showAlert(getActivity(), "Internet Connection Error", "Please connect to working Internet connection", false);
            } else {

                getActivity().invalidateOptionsMenu();
                SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

                try {

                    if (key.equalsIgnoreCase("pref_overspeeding_limit")) {
                        value= sharedPreferences.getString(key, null);
                        // A limit under 40 is rejected with a toast before any request is made. A
                        // non-numeric value throws, and the catch below sends nothing.
                        if (Integer.parseInt(sharedPreferences.getString(key, null)) < 40) {
                            Toast.makeText(getActivity(), "Overspeeding speed limit cannot be less than 40 km/hr", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {

                        // getBoolean throws for a key stored as another type, and the catch turns
                        // that into a silent return. A missing key counts as true and gives 1.
                        if (myPreferences.getBoolean(key, true) == true) {
                            value = "1";
                        } else {
                            value = "0";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // The siren setting is kept locally, all others are sent to the server
                if (!key.equalsIgnoreCase("pref_safe_mode_siren")) {
                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "Working. Please wait ...", true, false);
                    // A final copy, because the value field may be overwritten by the next change
                    // before this task runs.
                    final String settingValue = value;

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Path order is key, value, user id, enterprise id, selected asset
                                // id; turning pref_idling_notification off sends that key followed
                                // by 0.
                                final String executeURL = ApiPaths.applicationBaseUrl + ApiPaths.updateSettingPath + key + "/" +
                                        settingValue + "/" + AssetGroupStore.getUserId() + "/" + AssetGroupStore.getEnterpriseId() + "/" + AssetGroupStore.getSelectedAssetId();
                                // The reply is ignored; a failed request is only logged, and the
                                // local value stays changed.
                                HttpHelper.get(executeURL);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    };
                    task.execute();
                } else {

                    // Writes the value just read back under the same key.
                    SharedPreferences.Editor editor = myPreferences.edit();
                    if (value.equals("0")) {
                        editor.putBoolean(key, false);
                    } else {
                        editor.putBoolean(key, true);
                    }
                    editor.commit();
                }
            }
        }
    }
}
