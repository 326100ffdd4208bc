package in.pelvolio.app.activity;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import analytics.sdk.core.SessionReporter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.support.v4.content.ContextCompat;
import com.tracking.app.model.AssetDetails;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.adapter.GroupAdapter;
import in.pelvolio.app.activity.adapter.GroupsAndVehiclesAdapter;
import in.pelvolio.app.trip.TripActivity;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.CustomSpinner;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.utility.NetworkChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own map callback, so onMapReady receives the GoogleMap, and its own drawer
 * listener, so onNavigationItemSelected handles drawer menu taps.
 */
public class HomeActivity extends AppCompatActivity implements OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {
    ImageButton logoutButton;
    private GoogleMap map;
    private Context appContext;
    private Marker selectedMarker;
    /**
     * Clickable rows for six states; selectLayout, onGroupSelected and the All button reset
     * exactly these six, while the GPS-error row is held separately in gpsErrorLayout and is only
     * enabled or disabled by handleMessage.
     */
    LinearLayout movingLayout, idleLayout, parkedLayout, disconnectedLayout, unreachableLayout, batteryLayout;
    private LinearLayout gpsErrorLayout;
    /**
     * Assets of the latest answer per state, each a JSONArray of objects read by name, latitude,
     * longitude, location and either speed_in_km_hr or datetime_fa. onCreate starts all seven
     * empty and handleMessage replaces all seven on each answer.
     */
    public JSONArray movingAssets;
    private JSONArray idleAssets;
    private JSONArray parkedAssets;
    private JSONArray disconnectedAssets;
    private JSONArray unreachableAssets;
    private JSONArray batteryAssets;
    private JSONArray gpsErrorAssets;
    /**
     * Index of the chosen vehicle within the current marker list, set to dropdown position minus
     * one by onVehicleSelected and back to 0 on a state or group change. zoomToMarkers reopens the
     * selected marker only while this is not -1, which happens when entry 0 of a one-vehicle
     * dropdown is chosen.
     */
    private int selectedPosition = 0;
    /**
     * Points at one of the per-state lists or allMarkers rather than holding markers of its own,
     * so clearing it empties the list it points at; the marker-click and map-click listeners
     * search and refit this list.
     */
    private ArrayList<Marker> currentMarkers;
    private TextView allButton, groupDropdownText, vehicleDropdownText;
    /**
     * Static, so these lists outlive a single activity instance; all but allMarkers are created
     * once with the class, and onCreate gives allMarkers a new list. addMarker appends to the list
     * of the marker's state, and clearMarkers empties the per-state lists before a redraw.
     */
    private static ArrayList<Marker> allMarkers, movingMarkers = new ArrayList<>(), idleMarkers = new ArrayList<>(), parkedMarkers = new ArrayList<>(), disconnectedMarkers = new ArrayList<>(), unreachableMarkers = new ArrayList<>(), batteryMarkers = new ArrayList<>();
    private ArrayList<Marker> gpsErrorMarkers = new ArrayList<>();
    private boolean dataFetched;
    /**
     * Sum of the seven state arrays from the last answer, 0 before the first. With exactly 1 asset
     * addMarker opens the info window at once; above 1, handleMessage binds the tap listeners and
     * onGroupSelected resets the asset index.
     */
    private int totalAssets;
    /**
     * When routeMode is true, filterByState also passes asset arrays to routeDrawer. pendingUpdate
     * is cleared after each handled answer, and listenersAttached makes bindStateListeners run at
     * most once.
     */
    private boolean routeMode = false, pendingUpdate, listenersAttached = false;
    // Set while the activity is paused or stopped; the refresh task skips fetching then
    private boolean paused;

    /**
     * Group labels from AssetGroupStore; a position in this list is what onGroupSelected passes to
     * AssetGroupStore.setSelectedGroupIndex.
     */
    ArrayList groupNames;
    /**
     * Created in onMapReady on the main thread; both background fetches send the raw response text
     * to it, so parsing and marker work happen on the main thread.
     */
    private Handler refreshHandler;
    DashboardFragment routeDrawer;
    /**
     * Current filter: "all" or one of the state keys understood by filterByState. handleMessage
     * redraws with it after every answer, so a chosen state survives refreshes.
     */
    private String selectedState = "all";
    /**
     * The selection dialog shown last; each show dialog call replaces it, and the select handlers
     * dismiss it if it is still open.
     */
    AlertDialog dialog;
    /**
     * Labels for the vehicle dropdown. When a list has more than one vehicle, "All" sits at index
     * 0 and element k of the marker list appears at index k + 1; with one vehicle its name is at
     * index 0 alone.
     */
    public ArrayList vehicleNames;
    GroupsAndVehiclesAdapter vehicleAdapter;
    GroupAdapter groupAdapter;
    /**
     * Coordinates of the marker whose info window was last tapped, filled in by the info-window
     * click listener.
     */
    private double clickedLatitude, clickedLongitude;
    private Spinner groupSpinner;
    private Spinner vehicleSpinner;

    public HomeActivity() {
        selectedPosition = 0;
        routeMode = false;
        listenersAttached = false;
    }

    /**
     * Last marker whose info window was tapped; static like the marker lists.
     */
    private static Marker clickedMarker;

    /**
     * Second info-window line per marker, keyed by Marker.getId(): a speed such as "63 kmph" for
     * moving markers or a time text for the others. addMarker fills it and the info-window adapter
     * reads it.
     */
    HashMap<String, String> markerInfo;

    /**
     * Counts back presses; onBackPressed only increments it, so the first press warns and every
     * later press quits.
     */
    private int backPressCountValue = 0;
    /**
     * Timer period in milliseconds: a fetch every 10 seconds after the first, which runs without
     * delay.
     */
    private static final int REFRESH_DELAY = 10000;
    private Timer refreshTimer;

    /**
     * nextFloat lies in [0, 1), so the result lies in [min, max); for min 0 and max 360 a draw of
     * 0.25 gives 0.25 * 360 + 0 = 90 degrees. Markers of non-moving states use it as an arbitrary
     * heading.
     */
    public static float randomInRange(float min, float max) {
        Random random = new Random();
        return random.nextFloat() * (max - min) + min;
    }

    /**
     * Marks one state row as chosen: it gets the highlight drawable and stops taking clicks, while
     * the five other rows and the All button lose their background and become clickable again.
     * Rows are compared with equals, so the argument must be one of the six row fields.
     */
    private void selectLayout(LinearLayout layout) {
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.state_drawable));
        layout.setClickable(false);
        if (!layout.equals(movingLayout)) {
            movingLayout.setBackground(null);
            movingLayout.setClickable(true);
        }

        if (!layout.equals(idleLayout)) {
            idleLayout.setBackground(null);
            idleLayout.setClickable(true);
        }
        if (!layout.equals(parkedLayout)) {
            parkedLayout.setBackground(null);
            parkedLayout.setClickable(true);
        }
        if (!layout.equals(disconnectedLayout)) {
            disconnectedLayout.setBackground(null);
            disconnectedLayout.setClickable(true);
        }
        if (!layout.equals(unreachableLayout)) {
            unreachableLayout.setBackground(null);
            unreachableLayout.setClickable(true);
        }

        if (!layout.equals(batteryLayout)) {
            batteryLayout.setBackground(null);
            batteryLayout.setClickable(true);
        }
        allButton.setBackground(null);
        allButton.setClickable(true);
    }

    /**
     * Greys a state row and its label when that state has no vehicles; enableRow reverses it when
     * a later answer brings some back.
     */
    private void disableRow(LinearLayout layout, TextView text) {
        layout.setEnabled(false);
        text.setEnabled(false);
    }

    /**
     * Slides a marker from its current position to toPosition over 1000 ms. Property.of binds to
     * Marker's getPosition and setPosition, and the evaluator hands each animation fraction to the
     * given interpolator, so the interpolator decides the path between the two points.
     */
    static void animateMarker(final Marker marker, final LatLng toPosition, final LatLngInterpolator interpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return interpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
        animator.setDuration(1000);
        animator.start();
    }

    // Highlights the tapped state row and shows only that state's vehicles
    private void showState(String state) {
        // Every marker and the map itself are wiped first, because filterByState only adds markers
        // for a single state.
        clearMarkers();
        selectedPosition = 0;
        // Maps the state key to a row; "gps_error", "all" or any other key stays -1, so no row is
        // highlighted.
        int stateIndex = -1;
        switch (state) {
            case "moving":
                stateIndex = 0;
                break;
            case "idle":
                stateIndex = 1;
                break;
            case "parked":
                stateIndex = 2;
                break;
            case "disconnected":
                stateIndex = 3;
                break;
            case "unreachable":
                stateIndex = 4;
                break;
            case "battery":
                stateIndex = 5;
                break;
        }
        switch (stateIndex) {
            case 0:
                selectLayout(movingLayout);
                break;
            case 1:
                selectLayout(idleLayout);
                break;
            case 2:
                selectLayout(parkedLayout);
                break;
            case 3:
                selectLayout(disconnectedLayout);
                break;
            case 4:
                selectLayout(unreachableLayout);
                break;
            case 5:
                selectLayout(batteryLayout);
                break;
        }


        // The old selection is dropped before redrawing, so zoomToMarkers does not reopen a
        // vehicle from the previous state.
        if (selectedMarker != null && selectedMarker.isInfoWindowShown())
            selectedMarker.hideInfoWindow();
        selectedMarker = null;

        // Rebuilds the markers and vehicleNames for this state; onVehicleSelected(0) then applies
        // entry 0, which is "All" when the state has more than one vehicle and the only vehicle
        // otherwise.
        filterByState(state);

        onVehicleSelected(0);
    }

    /**
     * Turns a dropdown position into a marker: a list of more than one marker has "All" at
     * dropdown index 0, so position 3 picks list element 2, while a one-marker list uses the
     * position as is. An out-of-range index is printed and leaves selectedMarker unchanged.
     */
    private void selectMarker(ArrayList<Marker> list, int pos) {
        try {
            selectedMarker = list.size() > 1 ? list.get(pos - 1) : list.get(pos);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableRow(LinearLayout layout, TextView text) {
        layout.setEnabled(true);
        text.setEnabled(true);
    }

    /**
     * Redraws the map for one state key. A single state adds a marker for every asset of that
     * state, lists their names, points currentMarkers at that state's list and fits the camera;
     * any other key, including "all", takes the default branch. Afterwards each asset's position
     * is cached for the next moving-marker animation. Only the default branch removes markers
     * itself, so callers clear the map before a single-state redraw.
     */
    private void filterByState(String state) {
        try {
            // currentMarkers still refers to the previous state's list here, so this empties that
            // list object itself.
            if (currentMarkers != null && currentMarkers.size() != 0)
                currentMarkers.clear();
            // Same key mapping as addMarker, including "gps_error"; an unknown key stays -1 and
            // falls into the default branch.
            int stateIndex = -1;
            switch (state) {
                case "moving":
                    stateIndex = 0;
                    break;
                case "idle":
                    stateIndex = 1;
                    break;
                case "parked":
                    stateIndex = 2;
                    break;
                case "disconnected":
                    stateIndex = 3;
                    break;
                case "unreachable":
                    stateIndex = 4;
                    break;
                case "battery":
                    stateIndex = 5;
                    break;
                case "gps_error":
                    stateIndex = 6;
                    break;
            }
            switch (stateIndex) {
                case 0:
                    vehicleNames.clear();
                    currentMarkers = movingMarkers;
                    for (int i = 0; i < movingAssets.length(); i++) {
                        {
                            // Moving assets pass speed_in_km_hr as the info text, which addMarker
                            // formats as a speed; every other state passes datetime_fa.
                            this.addMarker(movingAssets.getJSONObject(i).getDouble("latitude"), movingAssets.getJSONObject(i).getDouble("longitude"), movingAssets.getJSONObject(i).getString("name"), movingAssets.getJSONObject(i).getString("speed_in_km_hr"), movingAssets.getJSONObject(i).getString("location"), "moving");
                            vehicleNames.add(movingAssets.getJSONObject(i).getString("name"));
                        }
                    }
                    // "All" goes first only when there is more than one vehicle, matching the
                    // index shift in selectMarker and in the marker click listener.
                    if (movingAssets.length() > 1) vehicleNames.add(0, "All");
                    if (routeMode) {
                        // routeDrawer receives this state's array when routeMode is on, in the
                        // moving through unreachable cases only; the battery and GPS-error cases
                        // pass it nothing.
                        routeDrawer.addVehicles(movingAssets, true);
                    }
                    zoomToMarkers(movingMarkers);
                    break;
                case 1:
                    vehicleNames.clear();
                    currentMarkers = idleMarkers;
                    for (int i = 0; i < idleAssets.length(); i++) {
                        this.addMarker(idleAssets.getJSONObject(i).getDouble("latitude"), idleAssets.getJSONObject(i).getDouble("longitude"), idleAssets.getJSONObject(i).getString("name"), idleAssets.getJSONObject(i).getString("datetime_fa"), idleAssets.getJSONObject(i).getString("location"), "idle");
                        vehicleNames.add(idleAssets.getJSONObject(i).getString("name"));
                    }
                    if (idleAssets.length() > 1) vehicleNames.add(0, "All");
                    if (routeMode) {
                        routeDrawer.addVehicles(idleAssets, true);
                    }
                    zoomToMarkers(idleMarkers);
                    break;
                case 2:
                    vehicleNames.clear();
                    currentMarkers = parkedMarkers;
                    for (int i = 0; i < parkedAssets.length(); i++) {
                        this.addMarker(parkedAssets.getJSONObject(i).getDouble("latitude"), parkedAssets.getJSONObject(i).getDouble("longitude"), parkedAssets.getJSONObject(i).getString("name"), parkedAssets.getJSONObject(i).getString("datetime_fa"), parkedAssets.getJSONObject(i).getString("location"), "parked");
                        vehicleNames.add(parkedAssets.getJSONObject(i).getString("name"));
                    }
                    if (parkedAssets.length() > 1) vehicleNames.add(0, "All");
                    if (routeMode) {
                        routeDrawer.addVehicles(parkedAssets, true);
                    }
                    zoomToMarkers(parkedMarkers);
                    break;
                case 3:
                    vehicleNames.clear();
                    for (int i = 0; i < disconnectedAssets.length(); i++) {
                        this.addMarker(disconnectedAssets.getJSONObject(i).getDouble("latitude"), disconnectedAssets.getJSONObject(i).getDouble("longitude"), disconnectedAssets.getJSONObject(i).getString("name"), disconnectedAssets.getJSONObject(i).getString("datetime_fa"), disconnectedAssets.getJSONObject(i).getString("location"), "disconnected");
                        vehicleNames.add(disconnectedAssets.getJSONObject(i).getString("name"));
                    }
                    if (disconnectedAssets.length() > 1) vehicleNames.add(0, "All");
                    if (routeMode) {
                        routeDrawer.addVehicles(disconnectedAssets, true);
                    }
                    zoomToMarkers(disconnectedMarkers);
                    // zoomToMarkers works on the list it is given, so setting currentMarkers after
                    // the zoom here, rather than before as in the first three cases, does not
                    // change the result.
                    currentMarkers = disconnectedMarkers;
                    break;
                case 4:
                    vehicleNames.clear();
                    for (int i = 0; i < unreachableAssets.length(); i++) {
                        this.addMarker(unreachableAssets.getJSONObject(i).getDouble("latitude"), unreachableAssets.getJSONObject(i).getDouble("longitude"), unreachableAssets.getJSONObject(i).getString("name"), unreachableAssets.getJSONObject(i).getString("datetime_fa"), unreachableAssets.getJSONObject(i).getString("location"), "unreachable");
                        vehicleNames.add(unreachableAssets.getJSONObject(i).getString("name"));
                    }
                    if (unreachableAssets.length() > 1) vehicleNames.add(0, "All");
                    if (routeMode) {
                        routeDrawer.addVehicles(unreachableAssets, true);
                    }
                    zoomToMarkers(unreachableMarkers);
                    currentMarkers = unreachableMarkers;
                    break;
                case 5:
                    vehicleNames.clear();
                    for (int i = 0; i < batteryAssets.length(); i++) {
                        this.addMarker(batteryAssets.getJSONObject(i).getDouble("latitude"), batteryAssets.getJSONObject(i).getDouble("longitude"), batteryAssets.getJSONObject(i).getString("name"), batteryAssets.getJSONObject(i).getString("datetime_fa"), batteryAssets.getJSONObject(i).getString("location"), "battery");
                        vehicleNames.add(batteryAssets.getJSONObject(i).getString("name"));
                    }
                    if (batteryAssets.length() > 1) vehicleNames.add(0, "All");
                    zoomToMarkers(batteryMarkers);
                    currentMarkers = batteryMarkers;
                    break;
                case 6:
                    vehicleNames.clear();
                    for (int i = 0; i < gpsErrorAssets.length(); i++)
                    {
                        this.addMarker(gpsErrorAssets.getJSONObject(i).getDouble("latitude"),
                                gpsErrorAssets.getJSONObject(i).getDouble("longitude"),
                                gpsErrorAssets.getJSONObject(i).getString("name"),
                                gpsErrorAssets.getJSONObject(i).getString("datetime_fa"),
                                gpsErrorAssets.getJSONObject(i).getString("location"), "gps_error");
                        vehicleNames.add(gpsErrorAssets.getJSONObject(i).getString("name"));
                    }
                    if (gpsErrorAssets.length() > 1) vehicleNames.add(0, "All");
                    zoomToMarkers(this.gpsErrorMarkers);
                    currentMarkers = gpsErrorMarkers;
                    break;
                default:
                    // Reached for "all" and for any key not listed above.
                    System.out.println("REALTIME_LOC_DEFAULT_ALL");
                    vehicleNames.clear();
                    // Here the method itself wipes every per-state list and the map before adding.
                    clearMarkers();
                    // Only element 0 of each state array is added, so this view shows at most
                    // seven markers. Example: 4 moving and 2 idle assets and nothing else give two
                    // markers and vehicleNames ["All", first moving name, first idle name].
                    if (movingAssets.length() > 0) {
                        this.addMarker(movingAssets.getJSONObject(0).getDouble("latitude"), movingAssets.getJSONObject(0).getDouble("longitude"), movingAssets.getJSONObject(0).getString("name"), movingAssets.getJSONObject(0).getString("speed_in_km_hr"), movingAssets.getJSONObject(0).getString("location"), "moving");
                        vehicleNames.add(movingAssets.getJSONObject(0).getString("name"));
                    }
                    if (idleAssets.length() > 0) {
                        this.addMarker(idleAssets.getJSONObject(0).getDouble("latitude"), idleAssets.getJSONObject(0).getDouble("longitude"), idleAssets.getJSONObject(0).getString("name"), idleAssets.getJSONObject(0).getString("datetime_fa"), idleAssets.getJSONObject(0).getString("location"), "idle");
                        vehicleNames.add(idleAssets.getJSONObject(0).getString("name"));
                    }

                    if (parkedAssets.length() > 0) {

                        this.addMarker(parkedAssets.getJSONObject(0).getDouble("latitude"), parkedAssets.getJSONObject(0).getDouble("longitude"), parkedAssets.getJSONObject(0).getString("name"), parkedAssets.getJSONObject(0).getString("datetime_fa"), parkedAssets.getJSONObject(0).getString("location"), "parked");
                        vehicleNames.add(parkedAssets.getJSONObject(0).getString("name"));
                    }
                    if (disconnectedAssets.length() > 0) {
                        this.addMarker(disconnectedAssets.getJSONObject(0).getDouble("latitude"), disconnectedAssets.getJSONObject(0).getDouble("longitude"), disconnectedAssets.getJSONObject(0).getString("name"), disconnectedAssets.getJSONObject(0).getString("datetime_fa"), disconnectedAssets.getJSONObject(0).getString("location"), "disconnected");
                        vehicleNames.add(disconnectedAssets.getJSONObject(0).getString("name"));
                    }
                    if (unreachableAssets.length() > 0) {
                        this.addMarker(unreachableAssets.getJSONObject(0).getDouble("latitude"), unreachableAssets.getJSONObject(0).getDouble("longitude"), unreachableAssets.getJSONObject(0).getString("name"), unreachableAssets.getJSONObject(0).getString("datetime_fa"), unreachableAssets.getJSONObject(0).getString("location"), "unreachable");
                        vehicleNames.add(unreachableAssets.getJSONObject(0).getString("name"));
                    }
                    if (batteryAssets.length() > 0) {
                        this.addMarker(batteryAssets.getJSONObject(0).getDouble("latitude"), batteryAssets.getJSONObject(0).getDouble("longitude"), batteryAssets.getJSONObject(0).getString("name"), batteryAssets.getJSONObject(0).getString("datetime_fa"), batteryAssets.getJSONObject(0).getString("location"), "battery");
                        vehicleNames.add(batteryAssets.getJSONObject(0).getString("name"));
                    }

                    if (gpsErrorAssets.length() > 0) {
                        this.addMarker(gpsErrorAssets.getJSONObject(0).getDouble("latitude"),
                                gpsErrorAssets.getJSONObject(0).getDouble("longitude"),
                                gpsErrorAssets.getJSONObject(0).getString("name"),
                                gpsErrorAssets.getJSONObject(0).getString("datetime_fa"),
                                gpsErrorAssets.getJSONObject(0).getString("location"), "gps_error");
                        vehicleNames.add(gpsErrorAssets.getJSONObject(0).getString("name"));
                    }

                    // Unlike the single-state cases, "All" is added here whatever the count.
                    vehicleNames.add(0, "All");
                    // allMarkers is rebuilt from the state lists in a fixed order: moving, idle,
                    // parked, disconnected, unreachable, battery, GPS error. The names above were
                    // added in the same order, so as long as each addMarker call added its marker,
                    // dropdown position k + 1 matches allMarkers element k.
                    allMarkers.clear();
                    allMarkers.addAll(movingMarkers);
                    allMarkers.addAll(idleMarkers);
                    allMarkers.addAll(parkedMarkers);
                    allMarkers.addAll(disconnectedMarkers);
                    allMarkers.addAll(unreachableMarkers);
                    allMarkers.addAll(batteryMarkers);
                    allMarkers.addAll(gpsErrorMarkers);
                    currentMarkers = allMarkers;
                    if (routeMode) {
                        // setData receives the first five state arrays; battery and GPS-error
                        // assets are not passed.
                        routeDrawer.setData(movingAssets, idleAssets, parkedAssets, disconnectedAssets, unreachableAssets);
                    }
                    if (allMarkers.size() > 0) zoomToMarkers(allMarkers);
                    break;
            }
            // Rolls the position cache: addMarker reads previousLocations by asset name to start a
            // moving marker where it was last seen, and cacheLocations below records the current
            // positions for the next redraw.
            previousLocations.clear();
            previousLocations = newLocations;
            newLocations.clear();
            // Positions are recorded for six state arrays; GPS-error assets are not cached.
            cacheLocations(movingAssets);
            cacheLocations(idleAssets);
            cacheLocations(parkedAssets);
            cacheLocations(disconnectedAssets);
            cacheLocations(unreachableAssets);
            cacheLocations(batteryAssets);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the camera to the given markers, then, if a vehicle is selected, zooms in on the marker
     * with the same title and opens its info window. It needs map to be set, and the list passed
     * must not be null.
     */
    private void zoomToMarkers(ArrayList<Marker> markers) {
        // A state that a refresh left empty has nothing to fit.
        if (markers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builderForList = new LatLngBounds.Builder();

        for (Marker m : markers) {
            builderForList.include(m.getPosition());
        }
        final LatLngBounds bounds = builderForList.build();

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
        // which the check above rules out.
        if (bounds != null) {

            // Fit the camera to all given markers
            int padding = getResources().getDimensionPixelOffset(R.dimen.bounds_padding);
            // Padding comes from the bounds_padding dimension, so markers at the edge of the
            // bounds are not drawn against the screen border.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.animateCamera(cu);
        }
        // A lone marker becomes the selection, so a one-vehicle state or group opens straight on
        // that vehicle.
        if (markers.size() == 1) {
            selectedMarker = markers.get(0);
        }

        // Each refresh clears and recreates every marker, so the old selectedMarker object is no
        // longer on the map; it is matched to its replacement by title and the new object is kept.
        if (selectedMarker != null && selectedPosition != -1) {

            for (Marker i : markers) {
                if (selectedMarker.getTitle().equals(i.getTitle())) {
                    Log.d("SELECTED_MARKER : ", i.toString());
                    selectedMarker = i;
                    selectedMarker.showInfoWindow();
                    // A second camera move to zoom level 15 on the selected vehicle follows the
                    // fit-to-bounds move, so a selection wins over the overview.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15.0f));
                    break;
                }
            }
        }
    }

    /**
     * Returns to the main screen from a pushed fragment: pops the top fragment, restores the
     * title, hides the up arrow and shows the logout button again.
     */
    private void showLocateAsset() {
        getSupportFragmentManager().popBackStack();
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("Locate Asset");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        logoutButton.setVisibility(View.VISIBLE);
    }

    /**
     * True while a fetch is in progress. fetchData's background step skips its request while it is
     * set; handleMessage clears it once an answer is handled, and the fetch code clears it when
     * the request or send throws.
     */
    private boolean loading = false;

    /**
     * Builds the main-thread handler that turns one realtime response string into the screen's
     * counts, rows and markers.
     */
    private void createRefreshHandler() {
        refreshHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Makes sure the repeating timer exists; it does nothing when refreshTimer is
                    // already set, and it runs before parsing so later fetches continue even if
                    // this answer cannot be read.
                    startRefreshTimer();
                    // Markers go before parsing, so an unreadable answer leaves the map empty
                    // until the next good one.
                    clearMarkers();

                    String result = (String) msg.obj;
                    // The answer must be a JSON array whose first seven elements are arrays in
                    // this order: moving, idle, parked, disconnected, unreachable, battery, GPS
                    // error. A shorter or malformed answer throws into the catch below.
                    JSONArray response = new JSONArray(result);

                    movingAssets = response.getJSONArray(0);
                    idleAssets = response.getJSONArray(1);
                    parkedAssets = response.getJSONArray(2);
                    disconnectedAssets = response.getJSONArray(3);
                    unreachableAssets = response.getJSONArray(4);
                    batteryAssets = response.getJSONArray(5);
                    gpsErrorAssets = response.getJSONArray(6);
                    // For example 3 moving, 1 idle, 2 disconnected and 1 GPS error give 3 + 1 + 0
                    // + 2 + 0 + 0 + 1 = 7; the total is also shared through
                    // AssetGroupStore.assetCount.
                    totalAssets = movingAssets.length() + idleAssets.length() + parkedAssets.length() + disconnectedAssets.length() + unreachableAssets.length() + batteryAssets.length() + gpsErrorAssets.length();
                    AssetGroupStore.assetCount = totalAssets;
                    TextView moving = (TextView) findViewById(R.id.moving_text);
                    TextView idle = (TextView) findViewById(R.id.idle_text);
                    TextView parked = (TextView) findViewById(R.id.parked_text);
                    TextView disconnected = (TextView) findViewById(R.id.disconnected_text);
                    TextView unreachable = (TextView) findViewById(R.id.unreachable_text);
                    TextView battery = (TextView) findViewById(R.id.battery_text);
                    TextView gpsError = (TextView) findViewById(R.id.gps_error_text);

                    // Each row shows its count followed by the state, such as "3 Moving".
                    moving.setText("" + movingAssets.length() + " Moving");
                    idle.setText("" + idleAssets.length() + " Idle");
                    parked.setText("" + parkedAssets.length() + " Parked");
                    disconnected.setText("" + disconnectedAssets.length() + " Disconnected");
                    unreachable.setText("" + unreachableAssets.length() + " Unreachable");
                    battery.setText("" + batteryAssets.length() + " Battery mode");
                    gpsError.setText("" + gpsErrorAssets.length() + " GPS error");
                    // The group header and the dropdown bar are revealed once data has arrived.
                    LinearLayout groupheader = (LinearLayout) findViewById(R.id.header_groups);
                    groupheader.setVisibility(View.VISIBLE);
                    LinearLayout dropdown = (LinearLayout) findViewById(R.id.custom_dropdowns);
                    dropdown.setVisibility(View.VISIBLE);
                    // Rows are re-enabled as well as disabled on each answer, because counts
                    // change between refreshes.
                    if (movingAssets.length() == 0) {
                        disableRow(movingLayout, moving);
                    } else {
                        enableRow(movingLayout, moving);
                    }

                    if (idleAssets.length() == 0) {
                        disableRow(idleLayout, idle);
                    } else {
                        enableRow(idleLayout, idle);
                    }

                    if (parkedAssets.length() == 0) {
                        disableRow(parkedLayout, parked);
                    } else {
                        enableRow(parkedLayout, parked);
                    }

                    if (disconnectedAssets.length() == 0) {
                        disableRow(disconnectedLayout, disconnected);
                    } else {
                        enableRow(disconnectedLayout, disconnected);
                    }

                    if (unreachableAssets.length() == 0) {
                        disableRow(unreachableLayout, unreachable);
                    } else {
                        enableRow(unreachableLayout, unreachable);
                    }

                    if (batteryAssets.length() == 0) {
                        disableRow(batteryLayout, battery);
                    } else {
                        enableRow(batteryLayout, battery);
                    }

                    if (gpsErrorAssets.length() == 0) {
                        disableRow(gpsErrorLayout, gpsError);
                    } else {
                        enableRow(gpsErrorLayout, gpsError);
                    }
                    // Redraws with the current filter, so a refresh does not reset the user's
                    // choice of state.
                    filterByState(selectedState);
                    pendingUpdate = false;
                    loading = false;
                    // State-row, All-button, marker and map listeners are bound once, and only
                    // after an answer with more than one asset; with zero or one asset they stay
                    // unbound until such an answer comes.
                    if (totalAssets > 1 && !listenersAttached) {
                        bindStateListeners();
                        listenersAttached = true;
                    }
                } catch (Exception e) {
                    // A failed or unreadable answer must not keep later timer fetches skipped.
                    loading = false;
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Schedules RefreshTask with no initial delay and a REFRESH_DELAY period. It does nothing when
     * refreshTimer is already set, even to a cancelled Timer, which is why onResume builds its own
     * new Timer.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            RefreshTask refreshTask = new RefreshTask();
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 0, REFRESH_DELAY);
        }
    }

    /**
     * Runs on the Timer's own background thread and posts fetchData to the main thread, where its
     * Toast and AsyncTask start happen.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // A tick while paused does nothing; onPause and onStop also cancel the Timer.
            if (!paused)
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fetchData(HomeActivity.this);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Adds one vehicle marker for a state key and records its info-window text. info is a speed in
     * km/h for "moving" and a time text for the rest, and an empty address becomes a fixed
     * placeholder. Each call also installs the map's info-window adapter and info-window click
     * listener, replacing the previous ones. A non-numeric speed throws into the catch at the end,
     * is printed and adds no marker.
     */
    @SuppressLint("NewApi")
    public void addMarker(double lat, double lon, String label, String info,
                          String address, String state) {
        if (address.isEmpty()) address = "Address Not Available";
        // An unknown key stays -1; infoWindowDetails then stays null and no branch below adds a
        // marker.
        int stateIndex = -1;
        switch (state) {
            case "moving":
                stateIndex = 0;
                break;
            case "idle":
                stateIndex = 1;
                break;
            case "parked":
                stateIndex = 2;
                break;
            case "disconnected":
                stateIndex = 3;
                break;
            case "unreachable":
                stateIndex = 4;
                break;
            case "battery":
                stateIndex = 5;
                break;
            case "gps_error":
                stateIndex = 6;
                break;
        }

        try {
            String infoWindowDetails = null;

            switch (stateIndex) {
                case 0:
                    // Speeds under 5 km/h show as 0 and others are rounded to a whole number:
                    // "4.9" gives "0 kmph" and "62.6" gives "63 kmph".
                    if (Double.parseDouble(info) < 5.0)
                        infoWindowDetails = "0" + " kmph";
                    else
                        infoWindowDetails = String.valueOf(Math.round(Double.parseDouble(info))) + " kmph";
                    break;
                case 1:
                    // Idle, disconnected, unreachable, battery and GPS-error markers all read
                    // "Last Located at" with the time; only parked uses "Parked since".
                    infoWindowDetails = "Last Located at " + info;
                    break;
                case 2:
                    infoWindowDetails = "Parked since " + info;
                    break;
                case 3:
                    infoWindowDetails = "Last Located at " + info;
                    break;

                case 4:
                    infoWindowDetails = "Last Located at " + info;
                    break;
                case 5:
                    infoWindowDetails = "Last Located at " + info;
                    break;

                case 6:
                    infoWindowDetails = "Last Located at " + info;
                    break;
            }


            LatLng pos = new LatLng(lat, lon);
            Marker m;
            if (state.equalsIgnoreCase("moving"))
            {
                // >>>>>>>>> LOGIC FOR MARKER ROTATION <<<<<<<<<<<<<<<<<<<
                // An asset seen for the first time starts at its current position
                Location previousLocation = previousLocations.get(label);
                double latPrevious = previousLocation != null ? previousLocation.getLatitude() : lat;
                double lonPrevious = previousLocation != null ? previousLocation.getLongitude() : lon;
                LatLng previousPos = new LatLng(latPrevious, lonPrevious);
                Location fromLocation = new Location("previous");
                fromLocation.setLatitude(previousPos.latitude);
                fromLocation.setLongitude(previousPos.longitude);

                Location toLocation = new Location("previous");
                toLocation.setLatitude(pos.latitude);
                toLocation.setLongitude(pos.longitude);

                System.out.println("UPDATED_LOCATION : NEW : " + pos + " OLD : " + previousPos);
                // The moving marker is placed at the previous position and then animated to the
                // new one. flat keeps the icon on the map surface, and the centred anchor makes
                // the rotation turn the car about its middle.
                m = map.addMarker(new MarkerOptions()
                        .position(previousPos)
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .title(label)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_moving)));
                // Keyed by the marker's id, which the info-window adapter uses to find the text
                // again.
                markerInfo.put(m.getId(), infoWindowDetails);
                // Glides over 1000 ms along a straight interpolation from the cached to the new
                // position.
                animateMarker(m, pos, new LatLngInterpolator.LinearLatLngInterpolator());
                // The heading is the bearing from the previous to the new position in degrees east
                // of true north, so the car points the way it moved.
                float rotate = fromLocation.bearingTo(toLocation);
                m.setRotation(rotate);
                movingMarkers.add(m);
                // With a single asset in the whole answer, its info window opens without a tap.
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            } else if (state.equalsIgnoreCase("idle")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_idle)));
                markerInfo.put(m.getId(), infoWindowDetails);
                // Stationary states have no direction of travel, so a random heading is used.
                m.setRotation(randomInRange(0.0f, 360.0f));
                idleMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            } else if (state.equalsIgnoreCase("parked")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f).snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_parked)));
                markerInfo.put(m.getId(), infoWindowDetails);
                m.setRotation(randomInRange(0.0f, 360.0f));
                parkedMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            } else if (state.equalsIgnoreCase("disconnected")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_disconnected)));
                markerInfo.put(m.getId(), infoWindowDetails);
                m.setRotation(randomInRange(0.0f, 360.0f));
                disconnectedMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            } else if (state.equalsIgnoreCase("unreachable")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_unreachable)));
                markerInfo.put(m.getId(), infoWindowDetails);
                m.setRotation(randomInRange(0.0f, 360.0f));
                unreachableMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            } else if (state.equalsIgnoreCase("battery")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_battery)));
                markerInfo.put(m.getId(), infoWindowDetails);
                m.setRotation(randomInRange(0.0f, 360.0f));
                batteryMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            }else if (state.equalsIgnoreCase("gps_error")) {
                m = map.addMarker(new MarkerOptions()
                        .position(pos)
                        .title(label)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.car_flat_gpserror)));
                markerInfo.put(m.getId(), infoWindowDetails);
                m.setRotation(randomInRange(0.0f, 360.0f));
                gpsErrorMarkers.add(m);
                if (this.totalAssets == 1)
                    m.showInfoWindow();
            }
            // getInfoWindow returns a complete view, so getInfoContents is not consulted for a
            // default frame. The view shows the title, the markerInfo text for the marker's id and
            // the snippet address.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoWindow(Marker marker) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View view = inflater.inflate(R.layout.custom_infowindow, null);

                    TextView name = (TextView) view.findViewById(R.id.name);
                    TextView speed = (TextView) view.findViewById(R.id.speed);
                    ImageView speedImg = (ImageView) view.findViewById(R.id.speed_img);
                    TextView location = (TextView) view.findViewById(R.id.location);
                    name.setText(marker.getTitle());

                    // The speed icon shows only when the text contains "kmph", which only moving
                    // markers have.
                    int visibility = (markerInfo.get(marker.getId()).contains("kmph")) ?
                            View.VISIBLE : View.INVISIBLE;
                    speedImg.setVisibility(visibility);
                    speed.setText(markerInfo.get(marker.getId()));

                    location.setText(marker.getSnippet());
                    return view;
                }

            });
            // Tapping an info window resolves the asset name from the marker lists, selects that
            // asset's group and asset in AssetGroupStore with a date filter of "Today", and opens
            // TripActivity.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    clickedMarker = marker;
                    clickedLatitude = clickedMarker.getPosition().latitude;
                    clickedLongitude = clickedMarker.getPosition().longitude;
                    String assetName = "";
                    for (int i = 0; i < movingMarkers.size(); i++) {
                        // The clicked marker itself is looked up, so two vehicles at one spot
                        // stay apart. Searched in this order: moving, idle, parked, disconnected,
                        // unreachable, battery, GPS error.
                        // The first match wins. A marker that matches none of these lists leaves
                        // assetName empty.
                        if (movingMarkers.get(i).equals(clickedMarker)) {
                            assetName = movingMarkers.get(i).getTitle();
                            break;
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < idleMarkers.size(); i++) {
                            if (idleMarkers.get(i).equals(clickedMarker)) {
                                assetName = idleMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < parkedMarkers.size(); i++) {
                            if (parkedMarkers.get(i).equals(clickedMarker)) {
                                assetName = parkedMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < disconnectedMarkers.size(); i++) {
                            if (disconnectedMarkers.get(i).equals(clickedMarker)) {
                                assetName = disconnectedMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < unreachableMarkers.size(); i++) {
                            if (unreachableMarkers.get(i).equals(clickedMarker)) {
                                assetName = unreachableMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < batteryMarkers.size(); i++) {
                            if (batteryMarkers.get(i).equals(clickedMarker)) {
                                assetName = batteryMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }

                    if (assetName.equals("")) {
                        for (int i = 0; i < gpsErrorMarkers.size(); i++) {
                            if (gpsErrorMarkers.get(i).equals(clickedMarker)) {
                                assetName = gpsErrorMarkers.get(i).getTitle();
                                break;
                            }
                        }
                    }
                    // findAssetMatch looks the asset up by name; its group id and asset id become
                    // the store's selection before TripActivity starts.
                    AssetDetails asset = AssetGroupStore.findAssetMatch(assetName);
                    AssetGroupStore.selectGroupById(asset.getGroupId());
                    AssetGroupStore.selectAssetById(asset.getAssetId());
                    AssetGroupStore.setDateFilter("Today");
                    AssetGroupStore.selectedAssetName = assetName;

                    // The name also travels as the ASSET_NAME extra.
                    Intent i = new Intent();
                    i.setClass(HomeActivity.this, TripActivity.class);
                    i.putExtra("ASSET_NAME", assetName);
                    startActivity(i);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a background fetch of the selected group's realtime data. Offline, it shows a Toast
     * and returns without fetching; online, the AsyncTask skips its request if another fetch is
     * still loading and otherwise posts the response text to refreshHandler.
     */
    public void fetchData(final Context context) {
        if (!new NetworkChecker(context).isConnected()) {
            Toast.makeText(context, "Please connect to working Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Checked and set before the request, so a tick that arrives while an earlier
                    // fetch is still in flight returns at once.
                    if (loading == false) {
                        loading = true;
                    } else {
                        return null;
                    }

                    // The URL is the base URL, the realtime path and the selected group's id, read
                    // at request time so a group change applies to the next fetch.
                    String url = ApiPaths.applicationBaseUrl + ApiPaths.realtimePath + AssetGroupStore.getSelectedGroupId();
                    String result = HttpHelper.request(url, null);
                    Message message = new Message();
                    message.obj = result;
                    dataFetched = true;
                    // refreshHandler is only assigned in onMapReady. Until then this send throws
                    // and the answer is dropped; onMapReady then fetches again.
                    refreshHandler.sendMessage(message);
                } catch (Exception e) {
                    // Clearing the flag lets the next tick try again after a failed request.
                    loading = false;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

            }
        };

        task.execute();
    }

    /**
     * Opens a searchable list of groups in a dialog. The dialog is kept in the dialog field so
     * onGroupSelected can dismiss it after a choice, and the transparent window background leaves
     * the layout's own shape visible.
     */
    public void showGroupDialog(ArrayList tempList) {
        groupAdapter = new GroupAdapter(this, tempList, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
        View dialogview = inflater.inflate(R.layout.dialog_groups_and_vehicles_selection, null);

        RecyclerView rv = (RecyclerView) dialogview.findViewById(R.id.selector_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);
        rv.setAdapter(groupAdapter);
        ((TextView) dialogview.findViewById(R.id.title)).setText("Select Group");
        // Setup Search Bar
        EditText editText = (EditText) dialogview.findViewById(R.id.search_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke refilters the group list with the typed text.
                groupAdapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable editText) {
            }

        });
        alertDialog.setView(dialogview);
        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Records each asset's position under its name in newLocations. A malformed entry is printed
     * and skipped without stopping the rest, and a later asset with the same name replaces an
     * earlier one.
     */
    public void cacheLocations(JSONArray assetList)
    {
        for (int i = 0; i < assetList.length(); i++)
        {
            try {
                Location location = new Location("newLoc");
                location.setLatitude(assetList.getJSONObject(i).getDouble("latitude"));
                location.setLongitude(assetList.getJSONObject(i).getDouble("longitude"));
                newLocations.put(assetList.getJSONObject(i).getString("name"), location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drawer menu: share returns to the home view and log_out signs out. The drawer then closes,
     * and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.share:
                showLocateAsset();

                break;
            case R.id.log_out:
                logout();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Same searchable dialog as showGroupDialog, filled with the given vehicle names and a
     * GroupsAndVehiclesAdapter.
     */
    public void showVehicleDialog(ArrayList tempList) {
        vehicleAdapter = new GroupsAndVehiclesAdapter(this, tempList, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
        View dialogview = inflater.inflate(R.layout.dialog_groups_and_vehicles_selection, null);

        RecyclerView rv = (RecyclerView) dialogview.findViewById(R.id.selector_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);
        rv.setAdapter(vehicleAdapter);
        ((TextView) dialogview.findViewById(R.id.title)).setText("Select Vehicle");
        // Setup Search Bar
        EditText editText = (EditText) dialogview.findViewById(R.id.search_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke refilters the vehicle list with the typed text.
                vehicleAdapter.getFilter().filter(text);
            }

            @Override
            public void afterTextChanged(Editable editText) {
            }

        });
        alertDialog.setView(dialogview);
        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Switches to group pos: closes the dialog, shows the group's name, resets the filter to "all"
     * with the All button highlighted and every state row plain and clickable, drops any
     * selection, stores the new group index and reloads the group's data.
     */
    public void onGroupSelected(int pos) {
        Log.e("CALLED", "GROUP_ITEM_SELECTED");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // pos indexes groupNames, the same list the group dialog shows.
        groupDropdownText.setText(groupNames.get(pos).toString());
        selectedState = "all";
        allButton.setBackground(ContextCompat.getDrawable(this, R.drawable.state_drawable));
        selectedPosition = 0;
        if (selectedMarker != null && selectedMarker.isInfoWindowShown())
            selectedMarker.hideInfoWindow();
        selectedMarker = null;
        // Must happen before reloadAssets, whose URL reads the selected group id.
        AssetGroupStore.setSelectedGroupIndex(pos);
        movingLayout.setBackground(null);
        parkedLayout.setBackground(null);
        idleLayout.setBackground(null);
        disconnectedLayout.setBackground(null);
        unreachableLayout.setBackground(null);
        batteryLayout.setBackground(null);
        allButton.setClickable(false);
        movingLayout.setClickable(true);
        idleLayout.setClickable(true);
        parkedLayout.setClickable(true);
        disconnectedLayout.setClickable(true);
        unreachableLayout.setClickable(true);
        batteryLayout.setClickable(true);
        // totalAssets still holds the previous group's count, 0 on the first call from onCreate.
        // Above 1 the selected asset resets to index 0; otherwise the timer is also started, which
        // on the first call creates it.
        if (totalAssets > 1) {
            AssetGroupStore.setSelectedAssetIndex(0);
            reloadAssets();
        } else {
            // From onCreate this reload runs before onMapReady, so its send to refreshHandler
            // fails and is caught; onMapReady reloads again.
            reloadAssets();
            startRefreshTimer();
        }
        Log.e("CALLED", "GROUP_ASSETS : " + AssetGroupStore.getAssetNames().toString());
        // The dropdown briefly lists all of the group's names from AssetGroupStore with "All"
        // first; the next drawn answer replaces this list.
        vehicleNames = new ArrayList<>(Arrays.asList(AssetGroupStore.getAssetNames()));
        vehicleNames.add(0, "All");
    }

    /**
     * Applies dropdown position pos: a vehicle entry selects its marker in the current state's
     * list, zooms to it and opens its info window, while the "All" entry clears the selection and
     * redraws the whole state. pos must be a valid index into vehicleNames.
     */
    public void onVehicleSelected(int pos) {
        Log.e("CALLED", "VEHICLE_ITEM_SELECTED : state:" + selectedState);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        vehicleDropdownText.setText(vehicleNames.get(pos).toString());
        if (!vehicleNames.get(pos).toString().equals("All")) {
            switch (selectedState) {
                case "moving":
                    selectMarker(movingMarkers, pos);
                    break;
                case "idle":
                    selectMarker(idleMarkers, pos);
                    break;
                case "parked":
                    selectMarker(parkedMarkers, pos);
                    break;
                case "disconnected":
                    selectMarker(disconnectedMarkers, pos);
                    break;
                case "unreachable":
                    selectMarker(unreachableMarkers, pos);
                    break;
                case "battery":
                    selectMarker(batteryMarkers, pos);
                    break;
                case "all":
                    selectMarker(allMarkers, pos);
                    break;
            }
            // Stored as a marker-list index: dropdown position 3 becomes 2. For a one-vehicle list
            // position 0 becomes -1, which stops zoomToMarkers from reopening the info window
            // after a refresh.
            selectedPosition = pos - 1;
            try {
                // A null selectedMarker, such as after a failed lookup with no earlier selection,
                // throws here and is printed.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 15.0f));
                selectedMarker.showInfoWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The selection is cleared only when its info window is showing; otherwise
            // selectedMarker is kept into the redraw.
            if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
                selectedMarker.hideInfoWindow();
                selectedMarker = null;
            }
            clearMarkers();
            filterByState(selectedState);
        }
    }

    /**
     * Empties the seven per-state marker lists and, once the map exists, removes every marker from
     * it. allMarkers is left alone; the default branch of filterByState rebuilds it.
     */
    public void clearMarkers() {
        movingMarkers.clear();
        idleMarkers.clear();
        parkedMarkers.clear();
        disconnectedMarkers.clear();
        unreachableMarkers.clear();
        batteryMarkers.clear();
        gpsErrorMarkers.clear();
        if (map != null)
            map.clear();
    }

    /**
     * Fetches the selected group's data behind a non-cancelable progress dialog; onGroupSelected
     * and onMapReady call it. Unlike fetchData it ignores the loading flag and sets it itself, so
     * it still runs while a timer fetch is in progress.
     */
    public void reloadAssets() {
        if (!new NetworkChecker(getApplicationContext()).isConnected()) {
            // Offline, the group change only shows a Toast and the old markers stay on the map.
            Toast.makeText(appContext, "Please connect to working Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // Show Progress Dialog
        final ProgressDialog progressDialog = ProgressDialog.show(HomeActivity.this, "", "Working. Please wait ...", true, false);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    loading = true;
                    // Same URL as fetchData builds.
                    String url = ApiPaths.applicationBaseUrl + ApiPaths.realtimePath + AssetGroupStore.getSelectedGroupId();
                    System.out.println(url);
                    String result = HttpHelper.request(url, null);
                    Message message = new Message();
                    message.obj = result;
                    refreshHandler.sendMessage(message);
                } catch (Exception e) {
                    loading = false;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Dismissed once the request has been sent or has failed, not after the answer is
                // drawn.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        task.execute();
    }

    /**
     * Clears the stored groups and assets, opens LoginActivity with a logout extra of "1", and
     * finishAffinity closes this activity and those below it in the task with the same affinity.
     */
    public void logout() {
        AssetGroupStore.reset();
        Intent in = new Intent();
        in.setClass(this, LoginActivity.class);
        in.putExtra("logout", "1");
        startActivity(in);
        finishAffinity();
    }

    /**
     * Binds taps on the state rows, the All button, the markers and the map. It uses map, so it
     * must run after onMapReady; handleMessage calls it once.
     */
    public void bindStateListeners() {
        movingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The moving row also refits and reapplies entry 0 after showState, which has
                // already done both.
                selectedState = "moving";
                showState(selectedState);
                zoomToMarkers(movingMarkers);
                HomeActivity.this.onVehicleSelected(0);
            }
        });

        idleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedState = "idle";
                showState(selectedState);
            }
        });

        parkedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedState = "parked";
                showState(selectedState);
            }
        });

        disconnectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedState = "disconnected";
                showState(selectedState);
            }
        });
        unreachableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedState = "unreachable";
                showState(selectedState);
            }
        });

        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedState = "battery";
                showState(selectedState);
            }
        });

        // All: highlights the button, unhighlights and re-enables the six rows, and clears the
        // selection before drawing every state with filterByState("all").
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allButton.setBackground(ContextCompat.getDrawable(HomeActivity.this, R.drawable.state_drawable));
                allButton.setClickable(false);
                movingLayout.setClickable(true);
                idleLayout.setClickable(true);
                parkedLayout.setClickable(true);
                disconnectedLayout.setClickable(true);
                unreachableLayout.setClickable(true);
                batteryLayout.setClickable(true);
                movingLayout.setBackground(null);
                idleLayout.setBackground(null);
                parkedLayout.setBackground(null);
                disconnectedLayout.setBackground(null);
                unreachableLayout.setBackground(null);
                batteryLayout.setBackground(null);
                selectedState = "all";
                selectedPosition = 0;
                // The list rebuilt here from the group's full asset names is then replaced by
                // filterByState("all") with its own first-of-each-state list.
                vehicleNames.clear();
                for (int i = 0; i < AssetGroupStore.getAssetNames().length; i++) {
                    vehicleNames.add(AssetGroupStore.getAssetNames()[i]);
                }
                vehicleNames.add(0, "All");
                if (selectedMarker != null && selectedMarker.isInfoWindowShown())
                    selectedMarker.hideInfoWindow();
                selectedMarker = null;
                filterByState(selectedState);
                HomeActivity.this.onVehicleSelected(0);
            }
        });
        // A marker tap zooms to it, opens its info window and syncs the dropdown: the marker's
        // index i in currentMarkers becomes dropdown position i + 1 when the list has "All" first,
        // else i. Example: the third of five markers, i = 2, selects position 3. Returning true
        // stops the map's default tap handling.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15.0f));
                marker.showInfoWindow();
                for (int i = 0; i < currentMarkers.size(); i++) {
                    if (marker.getTitle().equals(currentMarkers.get(i).getTitle())) {
                        if (currentMarkers.size() > 1)
                            onVehicleSelected(i + 1);
                        else onVehicleSelected(i);
                    }
                }
                return true;
            }
        });
        // A tap on empty map drops the selection, sets the dropdown label back to entry 0 and
        // refits to the current state's markers.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (selectedMarker != null) {
                    selectedMarker = null;
                    vehicleDropdownText.setText(vehicleNames.get(0).toString());
                    zoomToMarkers(currentMarkers);
                }
            }
        });
    }

    /**
     * The first back press only warns; any later press finishes the activity and ends the process
     * with System.exit.
     */
    @Override
    public void onBackPressed() {
        if (backPressCountValue == 0)
            Toast.makeText(HomeActivity.this, "Press back again to exit the app", Toast.LENGTH_LONG).show();
        else {
            finish();
            System.exit(0);
        }
        backPressCountValue++;
    }

    /**
     * Builds the screen: toolbar, drawer, map request, empty state arrays, row and dropdown views
     * and the group list from AssetGroupStore, then selects the first group and the first vehicle
     * entry. Data cannot be drawn until onMapReady has supplied the map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionReporter.startSession(getApplication(), "YOUR_APP_KEY");
        setContentView(R.layout.activity_home);

        appContext = getApplicationContext();
        markerInfo = new HashMap<>();
        paused = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("Realtime");

        logoutButton = (ImageButton) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle keeps the toolbar's drawer icon in step with the drawer's open state.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Linking Map View
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later on the main thread through onMapReady.
        mapFragment.getMapAsync(this);


        // Empty arrays let filterByState run before any answer has arrived.
        movingAssets = new JSONArray();
        idleAssets = new JSONArray();
        parkedAssets = new JSONArray();
        disconnectedAssets = new JSONArray();
        unreachableAssets = new JSONArray();
        batteryAssets = new JSONArray();
        gpsErrorAssets = new JSONArray();

        movingLayout = (LinearLayout) findViewById(R.id.moving);
        idleLayout = (LinearLayout) findViewById(R.id.idle);
        parkedLayout = (LinearLayout) findViewById(R.id.parked);
        disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected);
        unreachableLayout = (LinearLayout) findViewById(R.id.unreachable);
        batteryLayout = (LinearLayout) findViewById(R.id.battery);
        gpsErrorLayout = (LinearLayout) findViewById(R.id.gps_error);
        allButton = (TextView) findViewById(R.id.all);

        groupDropdownText = (TextView) findViewById(R.id.groups_dropdown);
        vehicleDropdownText = (TextView) findViewById(R.id.vehicles_dropdown);

        try {
            //Group Spinner Adapter

            groupNames = AssetGroupStore.getGroupNames();
            // The first group is shown by default; with no groups this throws, and the rest of
            // this block, including creating allMarkers, is skipped.
            groupDropdownText.setText(groupNames.get(0).toString());
            // A fresh list each onCreate replaces the static allMarkers.
            allMarkers = new ArrayList<>();

            ArrayAdapter<String> strArrayGroupSpinner =
                    new ArrayAdapter<String>(this,
                            R.layout.support_simple_spinner_dropdown_item, groupNames);

            //id assigning from design
            groupSpinner = (CustomSpinner) findViewById(R.id.groups);
            vehicleSpinner = (CustomSpinner) findViewById(R.id.vehicles);

            //adding adapter to groupSpinners
            groupSpinner.setAdapter(strArrayGroupSpinner);
            // These spinner listeners only log; group and vehicle choice go through the text
            // dropdowns and their dialogs.
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.e("CALLED", "GROUP_ITEM_SELECTED");
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.e("CALLED", "VEHICLE_ITEM_SELECTED : " + i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        groupDropdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "GROUP_DROPDOWN");
                showGroupDialog(groupNames);
            }
        });
        vehicleDropdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "VEHICLE_DROPDOWN");
                showVehicleDialog(vehicleNames);
            }
        });
        // Selects group 0, then dropdown entry 0, which onGroupSelected has just set to "All".
        onGroupSelected(0);

        this.onVehicleSelected(0);
    }

    /**
     * The menu is inflated and then cleared, so the toolbar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        menu.clear();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The handler is created only once the map exists, because handleMessage adds markers to
        // it. A no-argument Handler binds to the current thread's Looper, which is the main thread
        // here. The first fetch may have answered before the handler existed, so it fetches again.
        map.setTrafficEnabled(true);
        createRefreshHandler();
        reloadAssets();
    }

    /**
     * Stops refreshing while hidden. onResume runs before any onPause and sets refreshTimer, so it
     * is not null here.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        refreshTimer.cancel();
    }

    /**
     * Restarts refreshing with a new Timer whose first tick fetches at once. The startRefreshTimer
     * call after it finds the timer set and does nothing.
     */
    @Override
    public void onResume() {
        paused = false;
        RefreshTask refreshTask = new RefreshTask();
        // onCreate may already have started a timer; only one may run.
        if (refreshTimer != null)
            refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 0, REFRESH_DELAY);
        super.onResume();
        startRefreshTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Same as onPause; cancelling an already cancelled Timer has no further effect.
     */
    @Override
    public void onStop() {
        super.onStop();
        paused = true;
        refreshTimer.cancel();
    }

    /**
     * Asset positions keyed by asset name: addMarker reads previousLocations for moving markers
     * and cacheLocations fills newLocations.
     */
    HashMap<String, Location> previousLocations = new HashMap<>();
    HashMap<String, Location> newLocations = new HashMap<>();
}
