/*
 * Robolectric tests that log in and then drive each tab of the main screen: locate, settings,
 * trips and expenses, plus the add-expense screen. Each test acts through views, menu items and
 * dialogs the way a user would. It then checks both what the screen shows and what the server
 * holds, using serverSetting and getJson. Most tests end by calling server.stop(), so the failure
 * messages and rollbacks are checked against the state the earlier steps built up.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import in.pelvolio.app.activity.FuelActivity;
import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.activity.fragment.ExpenseFragment;
import in.pelvolio.app.activity.fragment.HomeMapFragment;
import in.pelvolio.app.activity.fragment.SettingsFragment;
import in.pelvolio.app.activity.fragment.TripsFragment;
import in.pelvolio.app.trip.TripActivity;
import in.pelvolio.app.trip.TripMapActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Main screen, locate vehicles, settings tab, trips tab, expenses tab and add expense. */
public class MainScreenTest extends AppTestCase {

    /**
     * Reads the app's default shared preferences, so the tests can see the local value a screen
     * writes before or after the server replies.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * Bottom navigation must list exactly four tabs in this order. The safe-mode item is then
     * toggled through success, server failure and being offline.
     */
    @Test
    public void tabsSafeModeAndShareLocation() throws Exception {
        MainActivity main = login(EMAIL, PASSWORD);
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.size(); i++) {
            titles.add(tabs.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Locate", "Settings", "Trips", "Expenses"), titles);
        assertTrue(showTab(main, R.id.trace) instanceof TripsFragment);
        assertEquals("Trips", main.getSupportActionBar().getTitle());

        // A RoboMenuItem with id 0 and the title "SafeMode" reaches the safe-mode handler, so the
        // activity must match on the title rather than the id.
        RoboMenuItem safeMode = new RoboMenuItem(0);
        safeMode.setTitle("SafeMode");
        main.onOptionsItemSelected(safeMode);
        assertEquals("SafeMode is switched OFF ...", ShadowToast.getTextOfLatestToast());
        // The local preference flips to false at once, before the server confirms; the icon
        // changes to the open lock in the same step.
        assertFalse(prefs().getBoolean("pref_safe_mode", true));
        assertEquals(R.drawable.ic_lock_open_black_24dp, shadowOf(safeMode.getIcon()).getCreatedFromResId());
        // Switching off must reach the server as enable_safemode "0", and switching back on must
        // send "1".
        waitFor(() -> serverSetting("enable_safemode").equals("0"));
        main.onOptionsItemSelected(safeMode);
        assertEquals("SafeMode is switched ON ...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> serverSetting("enable_safemode").equals("1"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_location));
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Track my vehicle", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is two paragraphs separated by a blank line, and the second is the
        // tracking link. Fetching that link must return the shared vehicle's JSON.
        String link = share.getStringExtra(Intent.EXTRA_TEXT).split("\n\n")[1];
        assertEquals("KA01 AB 1234", new org.json.JSONObject(in.pelvolio.app.utility.HttpHelper.request(link, null)).getString("name"));

        // With the server stopped, the preference still flips to false at once. It then returns to
        // true once the request fails, and a toast reports the failure.
        server.stop();
        main.onOptionsItemSelected(safeMode);
        assertFalse(prefs().getBoolean("pref_safe_mode", true));
        waitFor(() -> prefs().getBoolean("pref_safe_mode", false));
        assertEquals("SafeMode could not be changed. Please try again", ShadowToast.getTextOfLatestToast());

        // Offline, the handler shows the connection alert and leaves the preference true, so the
        // connectivity check runs before any local change.
        setOffline();
        main.onOptionsItemSelected(safeMode);
        assertEquals("Please connect to working Internet connection", alertTitled("Internet Connection Error"));
        assertTrue(prefs().getBoolean("pref_safe_mode", false));
    }

    /**
     * The seeded account's default group has 3 moving vehicles, 1 idle, 1 parked, 0 disconnected
     * and 1 with a GPS error. Its map carries 4 markers.
     */
    @Test
    public void locateShowsTheGroupsVehiclesOnTheMap() {
        MainActivity main = login(EMAIL, PASSWORD);
        HomeMapFragment home = (HomeMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        View root = home.getView();
        GoogleMap map = mapOf(home.getChildFragmentManager().findFragmentById(R.id.map));
        waitFor(() -> text(root, R.id.moving_text).equals("3 Moving") && map.getMarkers().size() == 4);
        assertEquals("1 Idle", text(root, R.id.idle_text));
        assertEquals("1 Parked", text(root, R.id.parked_text));
        assertEquals("0 Disconnected", text(root, R.id.disconnected_text));
        assertEquals("1 GPS error", text(root, R.id.gps_error_text));
        // A filter whose count is zero is disabled, as with the 0 disconnected here.
        assertFalse(root.findViewById(R.id.disconnected).isEnabled());
        assertEquals(Arrays.asList("KA01 AB 1234", "KA02 GH 3456", "KA03 IJ 7890", "KA04 KL 1122"), titles(map));
        // A vehicle with a GPS error uses the GPS-error car icon as its marker.
        assertEquals(R.drawable.car_flat_gpserror, markerTitled(map, "KA04 KL 1122").getIconResource());
        assertEquals("All", text(root, R.id.vehicles_dropdown));

        Marker moving = markerTitled(map, "KA01 AB 1234");
        moving.showInfoWindow();
        assertEquals("42 kmph", text(moving.getInfoWindow(), R.id.speed));
        Marker idle = markerTitled(map, "KA02 GH 3456");
        idle.showInfoWindow();
        // A non-moving vehicle's info window shows its last located time where a moving one shows
        // its speed. Its missing address falls back to "Address Not Available".
        assertEquals("Last Located at 09:58 AM", text(idle.getInfoWindow(), R.id.speed));
        assertEquals("Address Not Available", text(idle.getInfoWindow(), R.id.location));

        // Tapping the moving filter swaps the map to 3 markers. The test expects KA01 CD 5678
        // among them at 0 kmph.
        root.findViewById(R.id.moving).performClick();
        waitFor(() -> map.getMarkers().size() == 3 && titles(map).contains("KA01 EF 9012"));
        assertEquals(Arrays.asList("KA01 AB 1234", "KA01 CD 5678", "KA01 EF 9012"), titles(map));
        markerTitled(map, "KA01 CD 5678").showInfoWindow();
        assertEquals("0 kmph", text(markerTitled(map, "KA01 CD 5678").getInfoWindow(), R.id.speed));

        root.findViewById(R.id.vehicles_dropdown).performClick();
        // searchAndPick filters the open spinner dialog by a lower-case fragment and picks the
        // match, here "ef 90" for KA01 EF 9012.
        searchAndPick("ef 90");
        assertEquals("KA01 EF 9012", text(root, R.id.vehicles_dropdown));

        // Clicking a marker's info window opens the trip list for that vehicle, passing its name
        // as ASSET_NAME.
        map.performInfoWindowClick(markerTitled(map, "KA01 EF 9012"));
        Intent trips = nextStarted(main);
        assertEquals(TripActivity.class.getName(), trips.getComponent().getClassName());
        assertEquals("KA01 EF 9012", trips.getStringExtra("ASSET_NAME"));

        // Switching to Highway Fleet refreshes the counts, and this group has one disconnected
        // vehicle and none moving.
        root.findViewById(R.id.groups_dropdown).performClick();
        searchAndPick("high");
        waitFor(() -> text(root, R.id.disconnected_text).equals("1 Disconnected"));
        assertEquals("Highway Fleet", text(root, R.id.groups_dropdown));
        assertEquals("0 Moving", text(root, R.id.moving_text));

        // After the map is cleared, markers come back only on the next periodic refresh. That
        // refresh is expected more than 5 seconds later, not at once.
        map.clear();
        long cleared = System.currentTimeMillis();
        waitFor(() -> !map.getMarkers().isEmpty());
        assertTrue(System.currentTimeMillis() - cleared > 5000);
        refreshGoesOnAfterAFailure(map);

        // Switching back to the city group restores the first counts and markers. Picking a single
        // vehicle then centres the camera on its marker.
        root.findViewById(R.id.groups_dropdown).performClick();
        searchAndPick("city");
        waitFor(() -> text(root, R.id.moving_text).equals("3 Moving"));
        assertEquals(Arrays.asList("KA01 AB 1234", "KA02 GH 3456", "KA03 IJ 7890", "KA04 KL 1122"), titles(map));
        root.findViewById(R.id.vehicles_dropdown).performClick();
        searchAndPick("kl 11");
        assertEquals(markerTitled(map, "KA04 KL 1122").getPosition(), map.getCameraPosition().target);
    }

    /**
     * Opening the settings tab loads the server's values into the preferences without writing them
     * back. Each later change is then checked on the server.
     */
    @Test
    public void settingsTabSyncsWithTheServer() throws Exception {
        MainActivity main = login(EMAIL, PASSWORD);
        // Seeds an overspeed limit of 70 on the server through the update endpoint before the tab
        // opens. The wait then shows it reached the EditTextPreference.
        getJson("/mobile/update_setting/pref_overspeeding_limit/70/101/11/a1");
        JSONObject before = getJson("/home/setting/11/101/1");
        SettingsFragment settings = (SettingsFragment) showTab(main, R.id.settings);
        // The wait also requires every shown dialog to be closed, so the loading progress has
        // finished before the checkboxes are read.
        waitFor(() -> "70".equals(((EditTextPreference) settings.findPreference("pref_overspeeding_limit")).getText())
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_overspeeding_notification")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_geozone_notification")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_idling_notification")).isChecked());
        // Comparing the full settings JSON before and after proves that loading the tab changed
        // nothing on the server.
        assertEquals(before.toString(), getJson("/home/setting/11/101/1").toString());

        settings.findPreference("pref_idling_notification").performClick();
        waitFor(() -> serverSetting("idling_smartphone_notification").equals("1"));
        // Ticking idling changes only idling_smartphone_notification. The rest of the JSON must
        // stay as it was.
        assertEquals(before.put("idling_smartphone_notification", "1").toString(), getJson("/home/setting/11/101/1").toString());

        // A limit of 30 is refused with a toast because the minimum is 40. A value of 80 then goes
        // through and reaches overspeeding_in_km_hr.
        prefs().edit().putString("pref_overspeeding_limit", "30").commit();
        assertEquals("Overspeeding speed limit cannot be less than 40 km/hr", ShadowToast.getTextOfLatestToast());
        prefs().edit().putString("pref_overspeeding_limit", "80").commit();
        waitFor(() -> serverSetting("overspeeding_in_km_hr").equals("80"));

        // The siren preference is local only. After the looper idles it stays true, and the
        // server's overspeed value is still 80.
        prefs().edit().putBoolean("pref_safe_mode_siren", true).commit();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("pref_safe_mode_siren", false));
        assertEquals("80", serverSetting("overspeeding_in_km_hr"));
    }

    /**
     * The trips tab starts on today with the default group's first vehicle and no trips. The
     * seeded Highway Fleet vehicle has one trip of 3.4 Km on the chosen date.
     */
    @Test
    public void tripsTabListsTheDaysTrips() {
        MainActivity main = login(EMAIL, PASSWORD);
        View root = showTab(main, R.id.trace).getView();
        waitFor(() -> text(root, R.id.no_trips).equals("No Trips were made on the selected date"));
        assertEquals("KA01 AB 1234", text(root, R.id.vehicles_dropdown));
        pickGroupAndVehicle(root, "high", "op 55");
        assertEquals("Highway Fleet", text(root, R.id.groups_dropdown));
        assertEquals("TN10 OP 5566", text(root, R.id.vehicles_dropdown));

        root.findViewById(R.id.dateView).performClick();
        // pickDate takes a zero-based month, so (2099, 0, 1) is 1 January 2099. That future date
        // is refused with an alert.
        pickDate(2099, 0, 1);
        assertEquals("Please select a date on or before today's date", alertTitled("Please select a valid date"));

        root.findViewById(R.id.dateView).performClick();
        // Month 10 is November, so this picks 20 November 2026, the seeded trip date.
        pickDate(2026, 10, 20);
        ListView list = (ListView) root.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() > 0);
        assertEquals("3.4 Km", text(root, R.id.distance));
        assertEquals(View.GONE, root.findViewById(R.id.no_trips).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent map = nextStarted(main);
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("TN10 OP 5566", map.getStringExtra("TRIP_ASSET_NAME"));
        // The trip is passed to the map screen as one "::"-separated trip_bo string that starts
        // with its start and end times.
        assertTrue(map.getStringExtra("trip_bo").startsWith("9:00 AM::9:40 AM::"));
    }

    @Test
    public void expensesTabAndAddExpense() throws Exception {
        // The trip date is picked on the trips tab before the expenses tab opens. The expense list
        // for TN10 OP 5566 is then expected to hold 7 items.
        MainActivity main = login(EMAIL, PASSWORD);
        showTab(main, R.id.trace).getView().findViewById(R.id.dateView).performClick();
        pickDate(2026, 10, 20);
        ExpenseFragment expenses = (ExpenseFragment) showTab(main, R.id.expense);
        pickGroupAndVehicle(expenses.getView(), "high", "op 55");
        assertEquals("TN10 OP 5566", text(expenses.getView(), R.id.vehicles_dropdown));
        RecyclerView list = (RecyclerView) expenses.getView().findViewById(R.id.expense_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 1);
        // Child 0 is a month header holding only its label. Child 1 is an expense row with an
        // amount and a date.
        assertEquals(Arrays.asList("November 2026"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("350", "Wed, 25 Nov 2026"), texts(list.getChildAt(1)));
        ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.expense_type_icon);
        assertEquals(R.drawable.others, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ImageView fuelIcon = (ImageView) list.getChildAt(2).findViewById(R.id.expense_type_icon);
        assertEquals(R.drawable.fuel_expense, shadowOf(fuelIcon.getDrawable()).getCreatedFromResId());
        // A tap toasts "type : amount", while a long press toasts the row's month header.
        list.getChildAt(1).performClick();
        assertEquals("other : 350", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).performLongClick();
        assertEquals("November 2026", ShadowToast.getTextOfLatestToast());

        expenses.getView().findViewById(R.id.fab_expense).performClick();
        Intent add = nextStarted(main);
        assertEquals(FuelActivity.class.getName(), add.getComponent().getClassName());
        FuelActivity fuel = launch(FuelActivity.class, add);
        assertEquals("Add Expense", text(fuel.getWindow().getDecorView(), R.id.mytext));

        ((ViewPager) fuel.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(R.drawable.oval_green, shadowOf(((ImageView) fuel.findViewById(R.id.dot3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.oval, shadowOf(((ImageView) fuel.findViewById(R.id.dot1)).getDrawable()).getCreatedFromResId());

        fuel.findViewById(R.id.select_expense_type).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the expense-type dialog is DriverSalary, and choosing it hides the fuel-only
        // fields.
        shadowOf(types).clickOnItem(1);
        assertEquals("DriverSalary", text(fuel.getWindow().getDecorView(), R.id.select_expense_type));
        assertEquals(View.GONE, fuel.findViewById(R.id.fuel_layout).getVisibility());
        type(fuel, R.id.amount, "1200");
        fuel.findViewById(R.id.save).performClick();
        // Called only to confirm that the success alert appeared; its message is not checked.
        alertTitled("Successfully Saved");

        // The date is checked before the amount. With both fields empty the dialog is "Date
        // missing", and with only the amount empty it is "Amount missing".
        type(fuel, R.id.amount, "");
        fuel.findViewById(R.id.save).performClick();
        assertEquals("Please enter a valid amount in rupees", alertTitled("Amount missing"));
        type(fuel, R.id.select_date, "");
        fuel.findViewById(R.id.save).performClick();
        assertEquals("Please select a valid date", alertTitled("Date missing"));
        fuel.findViewById(R.id.select_date).performClick();
        pickDate(2099, 0, 1);
        assertEquals("Please select a date on or before today's date", alertTitled("Please select a valid date"));

        fuel.findViewById(R.id.select_date).performClick();
        pickDate(2026, 10, 28);
        type(fuel, R.id.amount, "450");
        fuel.findViewById(R.id.save).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // Waits for the saving dialog to close before refetching, so the list reflects both saves.
        waitFor(() -> !saving.isShowing());
        expenses.fetchExpenses(main);
        String today = new SimpleDateFormat("EEE, d MMM yyyy").format(new Date());
        // The 1200 saved earlier without picking a date carries today's date and is listed first.
        // The 450 dated 28 November 2026 is the fourth child.
        waitFor(() -> list.getChildCount() > 3 && texts(list.getChildAt(1)).equals(Arrays.asList("1200", today)));
        assertEquals(Arrays.asList("450", "Sat, 28 Nov 2026"), texts(list.getChildAt(3)));
        assertEquals(R.drawable.driver, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.expense_type_icon)).getDrawable()).getCreatedFromResId());

        // With the server stopped, saving shows the "Not Saved" alert. A refetch then empties the
        // list and toasts the load failure.
        server.stop();
        fuel.findViewById(R.id.save).performClick();
        assertEquals("Failed to save the expense. Please try again", alertTitled("Not Saved"));
        expenses.fetchExpenses(main);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("Expenses could not be loaded. Please try again", ShadowToast.getTextOfLatestToast());
    }
}
