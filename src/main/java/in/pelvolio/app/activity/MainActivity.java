/*
 * Hosts the main screen. A bottom navigation bar swaps four fragments into the R.id.content
 * container, and the action bar carries a safe-mode toggle, a location-share item and logout. The
 * four fragments are built once in onCreate and reused on each tab switch. The safe-mode toggle
 * keeps the pref_safe_mode preference in step with the server: onOptionsItemSelected flips the
 * preference and icon at once, then updateSafeMode sends the new value in the background and
 * restores the old one if no reply comes back. The user, enterprise and selected asset ids held in
 * AssetGroupStore supply the request paths.
 */
package in.pelvolio.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import analytics.sdk.core.SessionReporter;

import com.tracking.app.model.AssetDetails;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.fragment.ExpenseFragment;
import in.pelvolio.app.activity.fragment.HomeMapFragment;
import in.pelvolio.app.activity.fragment.SettingsFragment;
import in.pelvolio.app.activity.fragment.TripsFragment;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.BottomNavHelper;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.utility.NetworkChecker;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Created once in onCreate and handed to showFragment on each tab switch, so a tab reuses the
     * same instance rather than building a new one.
     */
    private HomeMapFragment locateFragment;
    private SettingsFragment settingsFragment;
    private TripsFragment tripsFragment;
    private ExpenseFragment expensesFragment;
    /**
     * Raw list of vehicle entries. selectVehicle uses each entry's toString as the vehicle name,
     * so any position passed to it must index into this list.
     */
    public ArrayList vehicles;
    /**
     * Vehicle picker dialog, if one is set; selectVehicle closes it when it is showing.
     */
    android.support.v7.app.AlertDialog dialog;

    /**
     * Replaces whatever fragment is in R.id.content with the given one and reports whether a swap
     * happened. Null gives false, which onNavigationItemSelected returns so the tapped item is not
     * shown as selected.
     */
    private boolean showFragment(Fragment fragment) {
        if (fragment != null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment);
            transaction.commit();
            return true;
        }
        return false;
    }


    /**
     * This method will be called from asset traking location menu item
     */

    public void shareLocation(final String name) {

        // Modal spinner that the user cannot cancel; it stays up until the request finishes or
        // fails.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                "", "Working. Please wait ...", true, false);
        new AsyncTask<Void, Void, Void>() {


            @Override

            protected Void doInBackground(Void... params) {
                try {

                    // The path ends with the given name and a fixed 3600 segment. The JSON reply
                    // must carry the link to share under "atly".
                    String resultPath = ApiPaths.applicationBaseUrl + ApiPaths.shareAssetLocationPath + name + "/3600";
                    String response = HttpHelper.get(resultPath);

                    JSONObject responseObj = new JSONObject(response);
                    // A bad reply or a missing "atly" key throws into the catch below, so no
                    // chooser appears and the spinner is closed.
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "Track my vehicle");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            "Click on the link below to track my vehicle. This link will be valid for 1 hour.\n\n" + responseObj.getString("atly") + "\n\n");
                    startActivity(Intent.createChooser(sendIntent,
                            "How do you want to share?"));

                } catch (Exception e) {

                    progressDialog.dismiss();
                }
                return null;


            }

            @Override

            protected void onPostExecute(Void result) {

                // Runs on the main thread after doInBackground, also after the catch path, so the
                // spinner is dismissed in every case.
                progressDialog.dismiss();
            }
        }.execute();

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Ids other than the four below leave fragment null, so showFragment returns false and the
        // shown screen does not change.
        Fragment fragment = null;
        switch (item.getItemId()) {
            case R.id.track:
                fragment = locateFragment;
                getSupportActionBar().setTitle("Locate Vehicle");
                break;
            case R.id.settings:
                fragment = settingsFragment;
                getSupportActionBar().setTitle("Settings");
                break;
            case R.id.trace:
                fragment = tripsFragment;
                getSupportActionBar().setTitle("Trips");
                break;
            case R.id.expense:
                fragment = expensesFragment;
                getSupportActionBar().setTitle("Expenses");
                break;
        }
        return showFragment(fragment);
    }

    /**
     * Sends 1 for on and 0 for off. When the request fails, the local preference written by the
     * caller goes back, so the menu and the server agree.
     */
    public void updateSafeMode(final int value) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... arg0) {

                try {

                    // Path segments are setting key, value, user id, enterprise id and selected
                    // asset id; e.g. value 0 gives
                    // .../pref_safe_mode/0/<user>/<enterprise>/<asset>.
                    String resultPath = ApiPaths.applicationBaseUrl + ApiPaths.updateSettingPath + "pref_safe_mode/" + value + "/" + AssetGroupStore.getUserId() + "/" + AssetGroupStore.getEnterpriseId() + "/" + AssetGroupStore.getSelectedAssetId();
                    System.out.println(resultPath);
                    String response = HttpHelper.request(resultPath, null);
                    return response;

                } catch (Exception e) {


                }
                // An exception and a null reply both reach onPostExecute as null, which is the
                // only case treated as failure; any non-null body counts as success and is not
                // read.
                return null;
            }

            @Override

            protected void onPostExecute(String result) {
                if (result == null) {
                    // value == 0 means the caller had just turned safe mode off, so writing true
                    // restores the earlier state. invalidateOptionsMenu then rebuilds the menu,
                    // and onCreateOptionsMenu picks the icon that matches.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                            .putBoolean("pref_safe_mode", value == 0).commit();
                    invalidateOptionsMenu();
                    Toast.makeText(MainActivity.this, "SafeMode could not be changed. Please try again",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Expects position to index into vehicles and findAssetMatch to find an asset for that entry's
     * name. It stores the name as reportName and the matched asset id as reportTitle.
     */
    public void selectVehicle(int position){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AssetDetails selectedAsset = AssetGroupStore.findAssetMatch(vehicles.get(position).toString());
        AssetGroupStore.reportName = vehicles.get(position).toString();
        AssetGroupStore.reportTitle = selectedAsset.getAssetId();
    }

    /**
     * Clears the shared AssetGroupStore state before leaving. It then opens LoginActivity with the
     * extra "logout" = "1" and finishes this activity and those below it in the task.
     */
    public void logout() {
        AssetGroupStore.reset();
        Intent intent = new Intent().setClass(MainActivity.this,
                LoginActivity.class);
        intent.putExtra("logout", "1");
        startActivity(intent);
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SessionReporter.startSession(this.getApplication(), "YOUR_APP_KEY");


        // The map shown at start is its own HomeMapFragment. locateFragment below is a separate
        // instance, used once the track tab is chosen.
        showFragment(new HomeMapFragment());
        getSupportActionBar().setTitle("Locate Vehicle");
        TextView textMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        BottomNavHelper.disableShiftMode(navigation);
        locateFragment = new HomeMapFragment();
        settingsFragment = new SettingsFragment();
        tripsFragment = new TripsFragment();
        expensesFragment = new ExpenseFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference counts as safe mode on, matching the default used in
        // onOptionsItemSelected.
        boolean safemode = sharedPrefs.getBoolean("pref_safe_mode", true);
        if (safemode) {
            // The item is added in code with id 0, and onOptionsItemSelected finds it by the title
            // "SafeMode", so renaming the title breaks the toggle.
            menu.add(0, 0, 0, "SafeMode").setIcon(R.drawable.ic_lock_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 0, 0, "SafeMode").setIcon(R.drawable.ic_lock_open_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // The XML items are inflated into the same menu after the SafeMode item added in code.
        getMenuInflater().inflate(R.menu.menu_optiions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path except the offline SafeMode case ends in super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.action_share_location:
                shareLocation(AssetGroupStore.getSelectedAssetId());
                break;
            case R.id.action_logout:
                logout();
                break;
            default:
                if (item.getTitle().equals("SafeMode")) {
                    NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
                    if (!networkChecker.isConnected()) {
                        // When offline, the preference and icon stay as they are and the click is
                        // consumed.
                        FuelActivity.dialogs.showAlert(this,
                                "Internet Connection Error",
                                "Please connect to working Internet connection", false);
                        return true;
                    } else {
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        String msg = "";
                        if (sharedPrefs.getBoolean("pref_safe_mode", true)) {
                            // Worked case: a stored true sends 0, shows the open lock and stores
                            // false at once. updateSafeMode's onPostExecute runs on the main
                            // thread only after this method returns, so on failure its restore of
                            // true always lands after this write.
                            updateSafeMode(0);
                            item.setIcon(R.drawable.ic_lock_open_black_24dp);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean("pref_safe_mode", false);
                            editor.commit();
                            msg = "SafeMode is switched OFF ...";
                        } else {
                            updateSafeMode(1);
                            item.setIcon(R.drawable.ic_lock_black_24dp);
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putBoolean("pref_safe_mode", true);
                            editor.commit();
                            msg = "SafeMode is switched ON ...";
                        }

                        Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

}
