/*
 * Robolectric tests of the trip list for one vehicle and of the trip map it opens. Each path
 * starts from login, reaching the list either from the locate map's info window or from the trips
 * tab. The map tests count the markers, polylines and circles drawn for the seeded trips. They
 * also save landmarks and geofences, first with the server up and then with it stopped, where the
 * drawn shapes must stay unchanged.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.activity.fragment.HomeMapFragment;
import in.pelvolio.app.trip.TripActivity;
import in.pelvolio.app.trip.TripMapActivity;
import in.pelvolio.app.utility.AssetGroupStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Trip list screen and trip map. */
public class TripScreensTest extends AppTestCase {

    /** Logs in and taps the info window of a vehicle on the locate map, as a person would. */
    private TripActivity openTrips(String vehicle) {
        // The moving filter must be on before the info-window click. openTrips is called with KA01
        // AB 1234, which the moving filter includes.
        MainActivity main = login(EMAIL, PASSWORD);
        HomeMapFragment home = (HomeMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        GoogleMap map = mapOf(home.getChildFragmentManager().findFragmentById(R.id.map));
        waitFor(() -> map.getMarkers().size() == 4);
        home.getView().findViewById(R.id.moving).performClick();
        waitFor(() -> titles(map).contains(vehicle));
        map.performInfoWindowClick(markerTitled(map, vehicle));
        Intent trips = nextStarted(main);
        return launch(TripActivity.class, trips);
    }

    /** Picks the seeded trip date with a trip list's date button and taps a trip's row. */
    private TripMapActivity openTripMap(Activity host, View root, int dateButton, int row) {
        // The row index is passed as both position and id to performItemClick. The wait needs more
        // children than that index, so the row is laid out before it is clicked.
        root.findViewById(dateButton).performClick();
        pickDate(2026, 10, 20);
        ListView list = (ListView) root.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent map = nextStarted(host);
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        return launch(TripMapActivity.class, map);
    }

    /** Long-presses the map and fills in the Save Geofence dialog that opens. */
    private static AlertDialog fenceDialog(GoogleMap map, String name, String radius) {
        // A long press at a fixed point opens the geofence dialog. The looper must idle before the
        // dialog can be fetched.
        map.performMapLongClick(new LatLng(12.9705, 77.6900));
        ShadowLooper.idleMainLooper();
        AlertDialog fence = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) fence.findViewById(R.id.fence_name)).setText(name);
        ((EditText) fence.findViewById(R.id.radius)).setText(radius);
        return fence;
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts markers whose title starts with the prefix, since stop, idle and geozone titles end
     * with an address or name.
     */
    private static long markersStarting(GoogleMap map, String prefix) {
        return titles(map).stream().filter(title -> title.startsWith(prefix)).count();
    }

    @Test
    public void tripListShowsTheVehiclesTripsForADate() {
        TripActivity trips = openTrips("KA01 AB 1234");
        assertEquals("Trips : KA01 AB 1234", trips.getSupportActionBar().getTitle());
        assertEquals("KA01 AB 1234", text(trips.findViewById(android.R.id.content), R.id.vehicle_name));
        assertEquals("Today", text(trips.findViewById(android.R.id.content), R.id.dateView));
        waitFor(() -> text(trips.findViewById(android.R.id.content), R.id.no_trips).equals("No Trips were made on the selected date"));

        // The date button refuses a future date with the same alert as the trips tab.
        trips.findViewById(R.id.change_date).performClick();
        pickDate(2099, 0, 1);
        assertEquals("Please select a date on or before today's date", alertTitled("Please select a valid date"));

        trips.findViewById(R.id.change_date).performClick();
        pickDate(2026, 10, 20);
        ListView list = (ListView) trips.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        View root = trips.findViewById(android.R.id.content);
        // pickDate month 10 is shown as 2026-11-20. Two trips totalling 33.7 Km give an average of
        // 16.8 Km.
        assertEquals("2026-11-20", text(root, R.id.dateView));
        assertEquals("33.7 Km", text(root, R.id.distance));
        assertEquals("16.8 Km", text(root, R.id.avg));
        assertEquals(2, list.getAdapter().getCount());
        // A trip row shows, in order, the trip number, start and end times, start and end dates,
        // start and end addresses, distance, a numeric value, and duration.
        assertEquals(Arrays.asList("01", "8:00 AM", "8:50 AM", "Fri, 20 Nov 2026", "Fri, 20 Nov 2026",
                "Central Depot, MG Road, Bengaluru", "Whitefield Main Road, Bengaluru", "16.8 Km", "17", "0 hrs 50 mins"),
                texts(list.getChildAt(0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent map = nextStarted(trips);
        assertEquals(TripMapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getStringExtra("trip_bo").startsWith("8:00 AM::8:50 AM::16.8::Central Depot"));

        // With the server stopped, loading another date shows the failure text in no_trips and
        // hides the list.
        server.stop();
        trips.findViewById(R.id.change_date).performClick();
        pickDate(2026, 10, 19);
        waitFor(() -> text(root, R.id.no_trips).equals("Trips could not be loaded. Please try again"));
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tripMapDrawsTheTripAndSavesLandmarksAndGeofences() {
        TripActivity trips = openTrips("KA01 AB 1234");
        TripMapActivity trip = openTripMap(trips, trips.findViewById(android.R.id.content), R.id.change_date, 0);
        View root = trip.findViewById(android.R.id.content);
        assertEquals("8:00 AM", text(root, R.id.fromTimeLabel));
        assertEquals("Whitefield Main Road, Bengaluru", text(root, R.id.toLocation));
        GoogleMap map = mapOf(trip.getSupportFragmentManager().findFragmentById(R.id.gmap));
        waitFor(() -> text(root, R.id.sm).equals("2 Stoppage"));
        assertEquals("1 Idling", text(root, R.id.im));
        assertEquals("2 OverSpeeding", text(root, R.id.osp));
        assertEquals("1 Geo Entries", text(root, R.id.gem));
        assertEquals("1 Geo Exits", text(root, R.id.gexm));
        // The first polyline is the route with 11 points, and the two red polylines match the two
        // overspeeding events.
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getPolylines().stream().filter(line -> line.getColor() == Color.RED).count());
        assertEquals(1, markersStarting(map, "Start point"));
        assertEquals(1, markersStarting(map, "End point"));
        assertEquals(2, markersStarting(map, "Overspeeding with 66 Km/hr") + markersStarting(map, "Overspeeding with 62 Km/hr"));
        assertEquals(2, markersStarting(map, "Stopped at "));
        assertEquals(1, markersStarting(map, "Idling at "));
        assertEquals(1, markersStarting(map, "Geozone entry at Whitefield Hub"));
        // The seeded trip shows 4 circles before any geofence is saved here, and saving one raises
        // the count to 5.
        assertEquals(4, map.getCircles().size());

        // The stoppage filter leaves 4 markers, 2 of them stops. The "all" filter brings back the
        // idling marker.
        root.findViewById(R.id.stoppage).performClick();
        assertEquals(4, map.getMarkers().size());
        assertEquals(2, markersStarting(map, "Stopped at "));
        root.findViewById(R.id.all).performClick();
        assertEquals(1, markersStarting(map, "Idling at "));
        assertEquals(2, markersStarting(map, "Stopped at "));

        root.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.trip_detail).getVisibility());
        root.findViewById(R.id.fullscreen).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.trip_detail).getVisibility());

        // Clicking a stop's info window offers to save its address as a landmark. An empty name is
        // refused with a toast, while a name renames the marker to "Stopped at" plus that name.
        map.performInfoWindowClick(markerTitled(map, "Stopped at Indiranagar 100 Ft Road, Bengaluru"));
        AlertDialog landmark = ShadowAlertDialog.getLatestAlertDialog();
        press(landmark);
        assertEquals("Please enter a valid name to save address", ShadowToast.getTextOfLatestToast());
        map.performInfoWindowClick(markerTitled(map, "Stopped at Indiranagar 100 Ft Road, Bengaluru"));
        landmark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) landmark.findViewById(R.id.landmark_name)).setText("Client Office");
        press(landmark);
        waitFor(() -> titles(map).contains("Stopped at Client Office"));

        AlertDialog fence = fenceDialog(map, "", "0.2");
        press(fence);
        assertEquals("Please enter a valid name to save geofence", ShadowToast.getTextOfLatestToast());
        // A radius of only a space is refused, and the name is checked before the radius.
        press(fenceDialog(map, "Yard", " "));
        assertEquals("Please enter a valid radius to save geofence", ShadowToast.getTextOfLatestToast());
        press(fenceDialog(map, "Yard", "0.2"));
        waitFor(() -> titles(map).contains("Geozone at Yard"));
        assertEquals(5, map.getCircles().size());
        assertEquals("2 Stoppage", text(root, R.id.sm));

        server.stop();
        press(fenceDialog(map, "Gate", "0.2"));
        waitFor(() -> "Not saved. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // Resetting toasts ensures the next wait sees a new failure toast for the landmark save,
        // not the one left by the failed geofence save.
        ShadowToast.reset();
        map.performInfoWindowClick(markerTitled(map, "Stopped at Client Office"));
        landmark = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) landmark.findViewById(R.id.landmark_name)).setText("Gate");
        press(landmark);
        waitFor(() -> "Not saved. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, map.getCircles().size());

        // A horizontal swipe from x 400 to x 100 over the map screen opens the trip list activity.
        long start = SystemClock.uptimeMillis();
        trip.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 400, 300, 0));
        trip.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 300, 300, 0));
        trip.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        trip.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals(TripActivity.class.getName(), nextStarted(trip).getComponent().getClassName());

        // The home menu item finishes the map screen.
        trip.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(trip.isFinishing());
    }

    @Test
    public void tripsTabOpensThePickedVehiclesRoundTrip() {
        MainActivity main = login(EMAIL, PASSWORD);
        View tab = showTab(main, R.id.trace).getView();
        pickGroupAndVehicle(tab, "high", "op 55");
        TripMapActivity trip = openTripMap(main, tab, R.id.dateView, 0);
        assertEquals("Trip Detail : TN10 OP 5566", trip.getSupportActionBar().getTitle());
        GoogleMap map = mapOf(trip.getSupportFragmentManager().findFragmentById(R.id.gmap));
        View root = trip.findViewById(android.R.id.content);
        // The Highway Fleet trip starts and ends at the same place, so it gets one "Round trip"
        // marker and no start point.
        waitFor(() -> text(root, R.id.sm).equals("1 Stoppage"));
        assertEquals(1, markersStarting(map, "Round trip"));
        assertEquals(0, markersStarting(map, "Start point"));
        // With zero overspeeding events the overspeed filter is disabled.
        assertEquals("0 OverSpeeding", text(root, R.id.osp));
        assertFalse(root.findViewById(R.id.overspeed).isEnabled());

        // A failed load on the trips tab shows the same failure text and hides the list, as on the
        // trip list screen.
        server.stop();
        tab.findViewById(R.id.dateView).performClick();
        pickDate(2026, 10, 19);
        waitFor(() -> text(tab, R.id.no_trips).equals("Trips could not be loaded. Please try again"));
        assertEquals(View.GONE, tab.findViewById(R.id.listview).getVisibility());
    }
}
