/*
 * Drives the alerts feed, settings and realtime screens against the local fleet server. The tests
 * check lists, totals, map markers, circles and polylines, dialogs, toasts and the intents each
 * screen starts. Each test logs in first through login, and results that arrive from the network
 * are awaited with waitFor rather than read at once.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import in.pelvolio.app.activity.HomeActivity;
import in.pelvolio.app.activity.LoginActivity;
import in.pelvolio.app.activity.SettingActivity;
import in.pelvolio.app.feed.FeedActivity;
import in.pelvolio.app.trip.TripActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Alerts feed, settings screen and realtime screen. */
public class FeedSettingsHomeTest extends AppTestCase {

    /**
     * Logs in, opens the feed for the given alert type and picks a from-date. The month passed to
     * pickDate is zero-based, so 2026, 10, 20 is 20 November 2026, the same day as TRIP_DATE.
     */
    private FeedActivity openFeed(String type) {
        login(EMAIL, PASSWORD);
        FeedActivity feed = launch(FeedActivity.class, new Intent(context(), FeedActivity.class).putExtra("type", type));
        feed.findViewById(R.id.select_from_date).performClick();
        pickDate(2026, 10, 20);
        return feed;
    }

    /**
     * Returns zero until the first load sets an adapter, so waits can poll this without a null
     * check.
     */
    private static int rows(FeedActivity feed) {
        ListView list = (ListView) feed.findViewById(R.id.listview);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Counts the marker titles that start with the prefix; this tells stop, start and geozone
     * markers apart.
     */
    private static long markersStarting(GoogleMap map, String prefix) {
        return titles(map).stream().filter(title -> title.startsWith(prefix)).count();
    }

    @Test
    public void stoppageFeedListsTheDaysStopsAndFollowsATrip() {
        FeedActivity feed = openFeed("Stoppages");
        View root = feed.findViewById(android.R.id.content);
        assertEquals("Stoppages", feed.getActionBar().getTitle());
        assertEquals("City Fleet", ((Spinner) feed.findViewById(R.id.groups)).getSelectedItem());
        assertEquals("KA01 AB 1234", ((Spinner) feed.findViewById(R.id.vehicles)).getSelectedItem());
        GoogleMap map = mapOf(feed.getSupportFragmentManager().findFragmentById(R.id.gmap));
        waitFor(() -> rows(feed) == 3 && text(root, R.id.total_count_button).equals("3 Stoppages"));
        assertEquals("Total: 26 mins", text(root, R.id.total_duration_text));
        ListView list = (ListView) feed.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(Arrays.asList("17:55", "Stopped at HAL Airport Road, Bengaluru"), texts(list.getChildAt(0)));
        // The first row's type icon must come from the stop drawable resource.
        assertEquals(R.drawable.stop, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.typeIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(3, markersStarting(map, "Stopped at "));

        // The trip dialog lists All Trips first, so item 1 is Trip1. Choosing it narrows the list
        // to that trip's two stops, which total 17 of the day's 26 minutes. Its route is drawn as
        // one 11-point polyline with a start marker.
        feed.findViewById(R.id.select_trip).performClick();
        AlertDialog trips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("All Trips", "Trip1 ( 08:00 - 08:50 )", "Trip2 ( 17:30 - 18:20 )"), Arrays.asList(shadowOf(trips).getItems()));
        shadowOf(trips).clickOnItem(1);
        waitFor(() -> !map.getPolylines().isEmpty() && rows(feed) == 2);
        assertEquals("Trip1", text(root, R.id.select_trip));
        assertEquals("Total: 17 mins", text(root, R.id.total_duration_text));
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, markersStarting(map, "Start point"));
        assertEquals(2, markersStarting(map, "Stopped at "));

        // Each press of next moves to the following stop of the chosen trip, opens its info window
        // and centres the camera on it.
        feed.findViewById(R.id.next).performClick();
        Marker first = markerTitled(map, "Stopped at Brookefield, Bengaluru");
        assertTrue(first.isInfoWindowShown());
        assertEquals(first.getPosition(), map.getCameraPosition().target);
        feed.findViewById(R.id.next).performClick();
        assertEquals(markerTitled(map, "Stopped at Indiranagar 100 Ft Road, Bengaluru").getPosition(), map.getCameraPosition().target);

        // A date after today is refused with an alert. 2026, 10, 19 (19 November) has no
        // stoppages, so the list and the count drop to 0.
        feed.findViewById(R.id.select_from_date).performClick();
        pickDate(2099, 0, 1);
        assertEquals("Please select a date on or before today's date", alertTitled("Please select a valid date"));
        feed.findViewById(R.id.select_from_date).performClick();
        pickDate(2026, 10, 19);
        waitFor(() -> rows(feed) == 0 && text(root, R.id.total_count_button).equals("0 Stoppages"));

        // This item has only a title set, and its id is 0; the feed answers it by starting
        // LoginActivity with logout set to "1".
        RoboMenuItem logout = new RoboMenuItem(0);
        logout.setTitle("Logout");
        feed.onOptionsItemSelected(logout);
        Intent login = nextStarted(feed);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("1", login.getStringExtra("logout"));
    }

    @Test
    public void geozoneAndIdlingFeeds() {
        FeedActivity feed = openFeed("geozone");
        assertEquals("Geozone Alerts", feed.getActionBar().getTitle());
        assertEquals(View.GONE, feed.findViewById(R.id.label2_filter).getVisibility());
        GoogleMap map = mapOf(feed.getSupportFragmentManager().findFragmentById(R.id.gmap));
        // Geozone feeds hide the second filter. The load is awaited until there are four rows and
        // four circles, and the markers split two and two between entries and the zone itself.
        waitFor(() -> rows(feed) == 4 && map.getCircles().size() == 4);
        assertEquals(2, markersStarting(map, "Geozone entry at "));
        assertEquals(2, markersStarting(map, "Geozone at Central Depot"));

        // Idling is opened straight afterwards, with no new login or date pick, and must show one
        // row and a count of 1 Idling.
        FeedActivity idling = launch(FeedActivity.class, new Intent(context(), FeedActivity.class).putExtra("type", "Idling"));
        assertEquals("Idling", idling.getActionBar().getTitle());
        waitFor(() -> rows(idling) == 1);
        assertEquals("1 Idling", text(idling.findViewById(android.R.id.content), R.id.total_count_button));
    }

    @Test
    public void settingsScreenSyncsWithTheServer() throws Exception {
        login(EMAIL, PASSWORD);
        // Geozone notifications are turned off on the server before the screen opens. A false
        // here, against the true default passed below, shows that the screen took its value from
        // the server.
        getJson("/mobile/update_setting/pref_geozone_notification/0/101/11/a1");
        SettingActivity settings = launch(SettingActivity.class, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        waitFor(() -> settings.getPreferenceScreen() != null);
        assertEquals(false, prefs.getBoolean("pref_geozone_notification", true));
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());

        // Committing a preference change is enough to update the server; the wait polls the seeded
        // user's setting until it reads 1.
        prefs.edit().putBoolean("pref_geozone_notification", true).commit();
        waitFor(() -> "1".equals(serverSetting("geozones_smartphone_notification")));
        // Both 20 and an empty value are under the 40 km/hr floor and raise the toast. The toast
        // log is reset between the two, so the second check cannot pass on the first toast, and
        // the server keeps 60.
        prefs.edit().putString("pref_overspeeding_limit", "20").commit();
        assertEquals("Overspeeding speed limit cannot be less than 40 km/hr", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        prefs.edit().putString("pref_overspeeding_limit", "").commit();
        assertEquals("Overspeeding speed limit cannot be less than 40 km/hr", ShadowToast.getTextOfLatestToast());
        assertEquals("60", serverSetting("overspeeding_in_km_hr"));

        ArrayList<View> home = new ArrayList<View>();
        // The Up arrow is found by its Navigate up content description; pressing it starts
        // HomeActivity.
        settings.getWindow().getDecorView().findViewsWithText(home, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        home.get(0).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void realtimeScreenInItsDrawer() {
        login(EMAIL, PASSWORD);
        HomeActivity home = launch(HomeActivity.class, null);
        View root = home.findViewById(android.R.id.content);
        GoogleMap map = mapOf(home.getSupportFragmentManager().findFragmentById(R.id.map));
        // Four vehicles load, three of them moving and one with a GPS error. Each marker is titled
        // with its registration, in the order asserted below.
        waitFor(() -> text(root, R.id.moving_text).equals("3 Moving") && map.getMarkers().size() == 4);
        assertEquals("1 GPS error", text(root, R.id.gps_error_text));
        assertEquals(Arrays.asList("KA01 AB 1234", "KA02 GH 3456", "KA03 IJ 7890", "KA04 KL 1122"), titles(map));
        refreshGoesOnAfterAFailure(map);
        root.findViewById(R.id.vehicles_dropdown).performClick();
        // The search matches kl 11 inside KA04 KL 1122 despite the case difference, and that is
        // the only match. Picking it opens that marker's info window.
        searchAndPick("kl 11");
        assertTrue(markerTitled(map, "KA04 KL 1122").isInfoWindowShown());

        // The parked filter leaves only KA03 IJ 7890, whose speed view reports how long it has
        // been parked.
        root.findViewById(R.id.parked).performClick();
        assertEquals(Arrays.asList("KA03 IJ 7890"), titles(map));
        markerTitled(map, "KA03 IJ 7890").showInfoWindow();
        assertEquals("Parked since 07:30 AM", text(markerTitled(map, "KA03 IJ 7890").getInfoWindow(), R.id.speed));

        // Switching to Highway Fleet reloads the map with that group's three vehicles. A tap on an
        // info window opens TripActivity, passing that vehicle's name.
        root.findViewById(R.id.groups_dropdown).performClick();
        searchAndPick("high");
        waitFor(() -> titles(map).equals(Arrays.asList("TN09 MN 3344", "TN10 OP 5566", "TN11 QR 7788")));
        assertEquals("Highway Fleet", text(root, R.id.groups_dropdown));
        map.performInfoWindowClick(markerTitled(map, "TN11 QR 7788"));
        Intent trips = nextStarted(home);
        assertEquals(TripActivity.class.getName(), trips.getComponent().getClassName());
        assertEquals("TN11 QR 7788", trips.getStringExtra("ASSET_NAME"));
        // The vehicle list now follows the new group, so op 55 finds TN10 OP 5566 there.
        root.findViewById(R.id.vehicles_dropdown).performClick();
        searchAndPick("op 55");
        assertEquals("TN10 OP 5566", text(root, R.id.vehicles_dropdown));
        assertTrue(markerTitled(map, "TN10 OP 5566").isInfoWindowShown());

        // The share drawer item shows the Locate Asset view, which also has a visible logout
        // button.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Locate Asset", text(root, R.id.title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.logout_button).getVisibility());

        // A first back press only warns with a toast.
        home.onBackPressed();
        assertEquals("Press back again to exit the app", ShadowToast.getTextOfLatestToast());

        home.onNavigationItemSelected(new RoboMenuItem(R.id.log_out));
        Intent logout = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals("1", logout.getStringExtra("logout"));
    }
}
