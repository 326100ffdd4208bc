/*
 * Shows the vehicles of the selected group on a Google map, sorted into seven status buckets, with
 * tappable status tiles, group and vehicle pickers, and a refresh every ten seconds.
 * loadAssetsWithDialog and refreshAssets fetch the realtime JSON on a background thread and post
 * the raw string to updateHandler. The handler parses the buckets, updates the tile counts and
 * then calls updateMarkersForState. That method rebuilds the map markers through addAssetMarker
 * and fits the camera. The shared state is the static marker lists, currentMarkers, vehicleNames
 * (whose entry 0 is "All" when there are several vehicles), focusedMarker and selectedState.
 * onCreateView must run first: it creates the handler, then calls onGroupSelected(0), which starts
 * the first load. The first handled response starts the timer.
 */
package in.pelvolio.app.activity.fragment;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import in.pelvolio.app.R;
import in.pelvolio.app.activity.DashboardFragment;
import in.pelvolio.app.activity.adapter.GroupAdapter;
import in.pelvolio.app.activity.adapter.GroupsAndVehiclesAdapter;
import com.tracking.app.model.AssetDetails;
import in.pelvolio.app.trip.TripActivity;
import in.pelvolio.app.utility.AlertHelper;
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

public class HomeMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * One static list per status, filled by addAssetMarker and emptied by clearMarkers. Because
     * they are static, every instance of this fragment shares them, and they outlive any one view.
     */
    private static ArrayList<Marker> movingMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> idleMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> parkedMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> disconnectedMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> unreachableMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> batteryMarkers = new ArrayList<Marker>();
    private static ArrayList<Marker> gpsErrorMarkers = new ArrayList<Marker>();
    /**
     * Null until onCreateView creates it. In the "all" view it holds the seven status lists joined
     * in the order moving, idle, parked, disconnected, unreachable, battery, gps error.
     */
    private static ArrayList<Marker> allMarkers = null;
    AlertHelper alertHelper = new AlertHelper();
    /**
     * Sum of the moving through battery bucket sizes from the last response. A value of 1 makes
     * addAssetMarker open the info window at once. A value above 1 lets bindListeners run and
     * makes onGroupSelected reset the asset index.
     */
    private int assetCount = 0;
    /**
     * Makes bindListeners run at most once across all responses.
     */
    private boolean listenersBound = false;
    private boolean loading;
    private boolean dataLoaded;
    /**
     * Gates every dashboardFragment call in updateMarkersForState; while false, only the map and
     * the pickers are updated.
     */
    private boolean listVisible = false;

    /**
     * Buckets 1 to 6 of the realtime response. onCreateView sets them to empty arrays, so length
     * checks made before the first response see zero.
     */
    private JSONArray idleAssets, parkedAssets, disconnectedAssets, unreachableAssets, batteryAssets, gpsErrorAssets;
    public JSONArray movingAssets;
    /**
     * Reset to 0 on a state or group change and set to position - 1 when a named vehicle is
     * picked. fitCameraToMarkers refocuses a marker only when this is not -1.
     */
    private int selectedIndex;
    /**
     * Marker whose info window the user is looking at. The markers are recreated on each refresh,
     * so fitCameraToMarkers finds the new marker with the same title and refocuses it.
     */
    private Marker focusedMarker = null;
    private GoogleMap googleMap = null;
    private Timer refreshTimer = null;
    /**
     * Set on the background thread just before the request. The handler clears it after applying
     * the response, and the catch blocks clear it on failure. refreshAssets skips its fetch while
     * it is set, so timer ticks do not overlap.
     */
    private boolean fetching = false;
    /**
     * One of "all", "moving", "idle", "parked", "disconnected", "unreachable" or "battery". Each
     * refresh rebuilds markers for this value, so the user's filter holds across refreshes.
     */
    private String selectedState = "all";
    /**
     * Vehicle name to its position at the last snapshot. addAssetMarker reads it to choose where a
     * moving marker starts its animation and which way it points.
     */
    HashMap<String, Location> previousLocations = new HashMap<String, Location>();
    /**
     * Filled by storeLocations. After a rebuild, previousLocations refers to this same map, so the
     * next rebuild reads these positions.
     */
    HashMap<String, Location> latestLocations = new HashMap<String, Location>();

    /**
     * Refers to whichever marker list is on screen. The marker-click and map-click listeners
     * search and refit this list.
     */
    private ArrayList<Marker> currentMarkers;
    private Context context;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates it, which is the main thread in onCreateView. Its handleMessage can therefore
     * touch views and the map.
     */
    private Handler updateHandler;
    HashMap<String, LatLng> newLatLngHashmap = new HashMap<>();
    private TextView allButton;
    LinearLayout movingLayout, idleLayout, parkedLayout, disconnectedLayout, unreachableLayout, batteryLayout;
    /**
     * Marker id to its detail text (a speed like "43 kmph" or a timestamp line). The info window
     * adapter reads it. onCreateView recreates it.
     */
    HashMap<String, String> markerDetails;
    /**
     * RefreshTask skips its fetch while this is true; the timer itself keeps running.
     */
    private boolean paused;


    // Group and vehicle lists
    ArrayList groupNames;
    /**
     * Labels shown in the vehicle picker. When there is more than one vehicle, entry 0 is "All",
     * so picker position p maps to marker p - 1.
     */
    public ArrayList vehicleNames;
    GroupAdapter groupAdapter;
    GroupsAndVehiclesAdapter vehicleAdapter;
    AlertDialog dialog;


    // dashboard
    DashboardFragment dashboardFragment;


    private static Marker clickedMarker;

    private double clickedLat, clickedLng;

    private SupportMapFragment mapFragment;
    private View rootView;


    private TextView groupsDropdown, vehiclesDropdown;
    private Spinner groupSpinner;
    private Spinner vehicleSpinner;


    /**
     * Public no-argument constructor, which Android needs to recreate the fragment.
     */
    public HomeMapFragment() {
    }


    /**
     * Builds the main-thread handler that receives the raw JSON string from either loader and
     * applies it. Any parse or view failure clears fetching so that later timer fetches are not
     * skipped.
     */
    private void createUpdateHandler() {
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Does nothing after the first call, so the first response that arrives starts
                    // the polling.
                    startRefreshTimer();
                    // Clears every marker list and the map before the rebuild, so each response
                    // replaces the markers instead of adding to them.
                    clearMarkers();

                    String json = (String) msg.obj;
                    // The expected shape is an outer array of seven arrays in the order moving,
                    // idle, parked, disconnected, unreachable, battery, gps error. getJSONArray
                    // throws a JSONException if one is missing, which the catch below absorbs.
                    JSONArray assetsArray = new JSONArray(json);

                    // Separate JSON array according to asset status
                    movingAssets = assetsArray.getJSONArray(0);
                    idleAssets = assetsArray.getJSONArray(1);
                    parkedAssets = assetsArray.getJSONArray(2);
                    disconnectedAssets = assetsArray.getJSONArray(3);
                    unreachableAssets = assetsArray.getJSONArray(4);
                    batteryAssets = assetsArray.getJSONArray(5);
                    gpsErrorAssets = assetsArray.getJSONArray(6);

                    // For example, 3 moving, 2 idle and no other vehicles give 5. The gps error
                    // bucket is not part of this sum.
                    assetCount = movingAssets.length() + idleAssets.length() + parkedAssets.length() + disconnectedAssets.length() + unreachableAssets.length() + batteryAssets.length();


                    // Copied into the shared store so other screens can read the count.
                    AssetGroupStore.assetCount = assetCount;

                    TextView movingText = (TextView) rootView.findViewById(R.id.moving_text);
                    TextView idleText = (TextView) rootView.findViewById(R.id.idle_text);
                    TextView parkedText = (TextView) rootView.findViewById(R.id.parked_text);
                    TextView disconnectedText = (TextView) rootView.findViewById(R.id.disconnected_text);
                    TextView unreachableText = (TextView) rootView.findViewById(R.id.unreachable_text);
                    TextView batteryText = (TextView) rootView.findViewById(R.id.battery_text);
                    TextView gpsErrorText = (TextView) rootView.findViewById(R.id.gps_error_text);

                    movingText.setText(movingAssets.length() + " Moving");
                    idleText.setText(idleAssets.length() + " Idle");
                    parkedText.setText(parkedAssets.length() + " Parked");
                    disconnectedText.setText(disconnectedAssets.length() + " Disconnected");
                    unreachableText.setText(unreachableAssets.length() + " Unreachable");
                    batteryText.setText(batteryAssets.length() + " Battery mode");
                    gpsErrorText.setText(gpsErrorAssets.length() + " GPS error");


                    LinearLayout groupHeader = (LinearLayout) rootView.findViewById(R.id.header_groups);
                    // The status header becomes visible only after a response has been parsed.
                    groupHeader.setVisibility(View.VISIBLE);

                    // LAYOUT DISABLE LOGIC FOR EACH TEXTVIEW
                    if (movingAssets.length() == 0)
                        disableLayout(movingLayout, movingText);
                    else
                        enableLayout(movingLayout, movingText);
                    // Each tile follows the moving tile's rule: an empty bucket disables the tile
                    // and its count text. A disabled view does not fire its click listener, so
                    // tapping a zero-count tile does nothing.
                    if (idleAssets.length() == 0)
                        disableLayout(idleLayout, idleText);
                    else
                        enableLayout(idleLayout, idleText);
                    if (parkedAssets.length() == 0)
                        disableLayout(parkedLayout, parkedText);
                    else
                        enableLayout(parkedLayout, parkedText);
                    if (disconnectedAssets.length() == 0)
                        disableLayout(disconnectedLayout, disconnectedText);
                    else
                        enableLayout(disconnectedLayout, disconnectedText);
                    if (unreachableAssets.length() == 0)
                        disableLayout(unreachableLayout, unreachableText);
                    else
                        enableLayout(unreachableLayout, unreachableText);
                    if (batteryAssets.length() == 0)
                        disableLayout(batteryLayout, batteryText);
                    else
                        enableLayout(batteryLayout, batteryText);

                    // Re-applies the current filter to the new data, so a user viewing only parked
                    // vehicles still sees only parked vehicles after a refresh.
                    updateMarkersForState(selectedState);

                    loading = false;
                    // Clearing this lets the next timer tick fetch again.
                    fetching = false;

                    // Binds listeners once, and only after a response with more than one asset.
                    // With zero or one asset, the tiles, the All button and the map listeners stay
                    // unset until a later response has more.
                    if (HomeMapFragment.this.assetCount > 1 && !HomeMapFragment.this.listenersBound) {
                        bindListeners();
                        HomeMapFragment.this.listenersBound = true;
                    }
                } catch (final Exception e) {
                    // A failed or unreadable answer must not keep later timer fetches skipped.
                    fetching = false;
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The null check makes this run once. The first run has delay 0, and the task then repeats
     * every 10 × 1000 = 10,000 ms on the Timer's own thread. Only onDestroy cancels it and sets it
     * back to null.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            TimerTask refreshTask = new RefreshTask();
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 0, DateUtils.SECOND_IN_MILLIS * 10);
        }
    }

    /**
     * Returns a value in [minX, maxX): with 0 and 360, nextFloat() = 0.25 gives 90. A new Random
     * is created on each call. Markers that are not moving get a random rotation from this,
     * because no bearing is computed for them.
     */
    public static float randomFloat(float minX, float maxX) {
        Random rand = new Random();
        return rand.nextFloat() * (maxX - minX) + minX;
    }

    //Disable all other layouts other than the one clicked
    private void selectOnlyLayout(LinearLayout layout) {
        // The chosen tile is highlighted and made unclickable, so tapping it again does nothing.
        // Every other tile loses its highlight and becomes clickable again.
        layout.setBackground(ContextCompat.getDrawable(context, R.drawable.state_drawable));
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

        // The All button is always reset here, because choosing a tile means "all" is no longer
        // the filter.
        allButton.setBackground(null);
        allButton.setClickable(true);
    }

    /**
     * Only the enabled flags change; the click listener stays attached but does not fire while the
     * view is disabled.
     */
    private void disableLayout(LinearLayout layout, TextView text) {
        layout.setEnabled(false);
        text.setEnabled(false);
    }

    private void enableLayout(LinearLayout layout, TextView text) {
        layout.setEnabled(true);
        text.setEnabled(true);
    }

    /**
     * Animates the marker's "position" property with ObjectAnimator. Property.of reaches the
     * marker's getPosition and setPosition by reflection. The TypeEvaluator passes each frame's
     * fraction, together with the start and end points, to the given interpolator. The move lasts
     * 1000 ms and runs on the calling thread's Looper, which is the main thread in this fragment.
     */
    static void animateMarker(final Marker marker, final LatLng toPosition, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Switches the map to one status. It wipes the markers, highlights the matching tile, drops
     * any focus, rebuilds the markers for that status and then selects picker entry 0. A string
     * not in the switch maps to -1: no tile is highlighted and updateMarkersForState takes its
     * "all" branch.
     */
    private void filterByState(String state) {
        clearMarkers();

        int stateIndex;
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
            default:
                stateIndex = -1;
        }

        //Note the index is reset as
        // it's no longer clear for which state will the vehicle be chosen from
        selectedIndex = 0;

        switch (stateIndex) {
            case 0:
                selectOnlyLayout(movingLayout);
                break;
            case 1:
                selectOnlyLayout(idleLayout);
                break;
            case 2:
                selectOnlyLayout(parkedLayout);
                break;
            case 3:
                selectOnlyLayout(disconnectedLayout);
                break;
            case 4:
                selectOnlyLayout(unreachableLayout);
                break;
            case 5:
                selectOnlyLayout(batteryLayout);
                break;
        }

        // The open window is closed before the reference is dropped, so no window is left showing
        // for a marker the fragment no longer tracks.
        if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
            focusedMarker.hideInfoWindow();
        }

        focusedMarker = null;

        // Rebuilds the markers and vehicleNames for the new state and fits the camera to them.
        updateMarkersForState(state);

        //This method automatically selects the first item("All") during Type Selection
        onVehicleSelected(0);
    }

    /**
     * Turns the stored buckets into map markers for one state and refills vehicleNames to match.
     * It then takes a snapshot of positions that addAssetMarker uses for the next animation. A
     * status state draws every asset of its bucket. Any other string takes the default branch,
     * which builds the "all" view. A JSONException from a missing key stops the rebuild partway,
     * leaving the markers added so far.
     */
    private void updateMarkersForState(String state) {
        try {
            // currentMarkers refers to one of the shared lists, so clearing it also empties that
            // list.
            if (currentMarkers != null)
                if (!(currentMarkers.size() == 0))
                    currentMarkers.clear();

            int stateIndex;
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
                default:
                    stateIndex = -1;
            }


            // Every status case follows one pattern. For example, idle with assets a, b and c
            // gives vehicleNames ["All", a, b, c] and three markers in idleMarkers; idle with only
            // a gives [a].
            switch (stateIndex) {
                case 0:
                    vehicleNames.clear();
                    currentMarkers = movingMarkers;
                    for (int i = 0; i < movingAssets.length(); i++) {
                        addAssetMarker(movingAssets.getJSONObject(i).getDouble("latitude"), movingAssets.getJSONObject(i).getDouble("longitude"), movingAssets.getJSONObject(i).getString("name"), movingAssets.getJSONObject(i).getString("speed_in_km_hr"), movingAssets.getJSONObject(i).getString("location"), "moving");
                        vehicleNames.add(movingAssets.getJSONObject(i).getString("name"));
                    }
                    // "All" is prepended only when there are two or more vehicles. This keeps
                    // picker positions aligned with focusMarkerAt, which shifts by one only when
                    // the list has more than one marker.
                    if (movingAssets.length() > 1)
                        vehicleNames.add(0, "All");
                    // The dashboard list receives the same bucket only while it is visible.
                    if (listVisible)
                        dashboardFragment.addVehicles(movingAssets, true);

                    // fitCameraToMarkers returns at once for an empty list, so an empty bucket
                    // leaves the camera where it was.
                    fitCameraToMarkers(movingMarkers);
                    break;
                case 1:
                    vehicleNames.clear();
                    currentMarkers = idleMarkers;
                    for (int i = 0; i < idleAssets.length(); i++) {
                        addAssetMarker(idleAssets.getJSONObject(i).getDouble("latitude"), idleAssets.getJSONObject(i).getDouble("longitude"), idleAssets.getJSONObject(i).getString("name"), idleAssets.getJSONObject(i).getString("datetime_fa"), idleAssets.getJSONObject(i).getString("location"), "idle");
                        vehicleNames.add(idleAssets.getJSONObject(i).getString("name"));
                    }

                    if (idleAssets.length() > 1)
                        vehicleNames.add(0, "All");

                    if (listVisible)
                        dashboardFragment.addVehicles(idleAssets, true);

                    fitCameraToMarkers(idleMarkers);
                    break;
                case 2:
                    vehicleNames.clear();
                    currentMarkers = parkedMarkers;
                    for (int i = 0; i < parkedAssets.length(); i++) {
                        addAssetMarker(parkedAssets.getJSONObject(i).getDouble("latitude"), parkedAssets.getJSONObject(i).getDouble("longitude"), parkedAssets.getJSONObject(i).getString("name"), parkedAssets.getJSONObject(i).getString("datetime_fa"), parkedAssets.getJSONObject(i).getString("location"), "parked");
                        vehicleNames.add(parkedAssets.getJSONObject(i).getString("name"));
                    }

                    if (parkedAssets.length() > 1)
                        vehicleNames.add(0, "All");

                    if (listVisible)
                        dashboardFragment.addVehicles(parkedAssets, true);

                    fitCameraToMarkers(parkedMarkers);
                    break;
                case 3:
                    vehicleNames.clear();
                    for (int i = 0; i < disconnectedAssets.length(); i++) {
                        addAssetMarker(disconnectedAssets.getJSONObject(i).getDouble("latitude"), disconnectedAssets.getJSONObject(i).getDouble("longitude"), disconnectedAssets.getJSONObject(i).getString("name"), disconnectedAssets.getJSONObject(i).getString("datetime_fa"), disconnectedAssets.getJSONObject(i).getString("location"), "disconnected");
                        vehicleNames.add(disconnectedAssets.getJSONObject(i).getString("name"));
                    }
                    // In this case currentMarkers is assigned after the loop. The result is the
                    // same either way, because it refers to the same list object that the loop
                    // fills.
                    currentMarkers = disconnectedMarkers;

                    if (disconnectedAssets.length() > 1)
                        vehicleNames.add(0, "All");

                    if (listVisible)
                        dashboardFragment.addVehicles(disconnectedAssets, true);

                    fitCameraToMarkers(disconnectedMarkers);
                    break;
                case 4:
                    vehicleNames.clear();
                    for (int i = 0; i < unreachableAssets.length(); i++) {
                        addAssetMarker(unreachableAssets.getJSONObject(i).getDouble("latitude"), unreachableAssets.getJSONObject(i).getDouble("longitude"), unreachableAssets.getJSONObject(i).getString("name"), unreachableAssets.getJSONObject(i).getString("datetime_fa"), unreachableAssets.getJSONObject(i).getString("location"), "unreachable");
                        vehicleNames.add(unreachableAssets.getJSONObject(i).getString("name"));
                    }

                    if (unreachableAssets.length() > 1)
                        vehicleNames.add(0, "All");

                    if (listVisible)
                        dashboardFragment.addVehicles(unreachableAssets, true);

                    currentMarkers = unreachableMarkers;
                    fitCameraToMarkers(unreachableMarkers);
                    break;
                case 5:
                    vehicleNames.clear();
                    for (int i = 0; i < batteryAssets.length(); i++) {
                        addAssetMarker(batteryAssets.getJSONObject(i).getDouble("latitude"), batteryAssets.getJSONObject(i).getDouble("longitude"), batteryAssets.getJSONObject(i).getString("name"), batteryAssets.getJSONObject(i).getString("datetime_fa"), batteryAssets.getJSONObject(i).getString("location"), "battery");
                        vehicleNames.add(batteryAssets.getJSONObject(i).getString("name"));
                    }
                    if (batteryAssets.length() > 1)
                        vehicleNames.add(0, "All");

                    // The battery case updates only the map and picker; it has no dashboard step.
                    currentMarkers = batteryMarkers;
                    fitCameraToMarkers(batteryMarkers);
                    break;
                default:
                    // Reached for "all" and for any string not matched above.
                    System.out.println("REALTIME_LOC_DEFAULT_ALL");
                    // In the "all" view, the names are rebuilt from scratch in bucket order.
                    vehicleNames.clear();
                    //clear the marker lists
                    clearMarkers();

                    //add the markers
                    if (movingAssets.length() > 0) {
                        addAssetMarker(movingAssets.getJSONObject(0).getDouble("latitude"), movingAssets.getJSONObject(0).getDouble("longitude"), movingAssets.getJSONObject(0).getString("name"), movingAssets.getJSONObject(0).getString("speed_in_km_hr"), movingAssets.getJSONObject(0).getString("location"), "moving");
                        vehicleNames.add(movingAssets.getJSONObject(0).getString("name"));
                        previousLocations.clear();
                        previousLocations = latestLocations;
                        latestLocations.clear();
                        storeLocations(movingAssets);
                    }

                    if (idleAssets.length() > 0) {
                        addAssetMarker(idleAssets.getJSONObject(0).getDouble("latitude"), idleAssets.getJSONObject(0).getDouble("longitude"), idleAssets.getJSONObject(0).getString("name"), idleAssets.getJSONObject(0).getString("datetime_fa"), idleAssets.getJSONObject(0).getString("location"), "idle");
                        vehicleNames.add(idleAssets.getJSONObject(0).getString("name"));
                    }

                    if (parkedAssets.length() > 0) {
                        addAssetMarker(parkedAssets.getJSONObject(0).getDouble("latitude"), parkedAssets.getJSONObject(0).getDouble("longitude"), parkedAssets.getJSONObject(0).getString("name"), parkedAssets.getJSONObject(0).getString("datetime_fa"), parkedAssets.getJSONObject(0).getString("location"), "parked");
                        vehicleNames.add(parkedAssets.getJSONObject(0).getString("name"));
                    }

                    if (disconnectedAssets.length() > 0) {
                        addAssetMarker(disconnectedAssets.getJSONObject(0).getDouble("latitude"), disconnectedAssets.getJSONObject(0).getDouble("longitude"), disconnectedAssets.getJSONObject(0).getString("name"), disconnectedAssets.getJSONObject(0).getString("datetime_fa"), disconnectedAssets.getJSONObject(0).getString("location"), "disconnected");
                        vehicleNames.add(disconnectedAssets.getJSONObject(0).getString("name"));
                    }

                    if (unreachableAssets.length() > 0) {
                        addAssetMarker(unreachableAssets.getJSONObject(0).getDouble("latitude"), unreachableAssets.getJSONObject(0).getDouble("longitude"), unreachableAssets.getJSONObject(0).getString("name"), unreachableAssets.getJSONObject(0).getString("datetime_fa"), unreachableAssets.getJSONObject(0).getString("location"), "unreachable");
                        vehicleNames.add(unreachableAssets.getJSONObject(0).getString("name"));
                    }

                    if (batteryAssets.length() > 0) {
                        addAssetMarker(batteryAssets.getJSONObject(0).getDouble("latitude"), batteryAssets.getJSONObject(0).getDouble("longitude"), batteryAssets.getJSONObject(0).getString("name"), batteryAssets.getJSONObject(0).getString("datetime_fa"), batteryAssets.getJSONObject(0).getString("location"), "battery");
                        vehicleNames.add(batteryAssets.getJSONObject(0).getString("name"));
                    }


                    if (gpsErrorAssets.length() > 0) {
                        addAssetMarker(gpsErrorAssets.getJSONObject(0).getDouble("latitude"), gpsErrorAssets.getJSONObject(0).getDouble("longitude"), gpsErrorAssets.getJSONObject(0).getString("name"), gpsErrorAssets.getJSONObject(0).getString("datetime_fa"), gpsErrorAssets.getJSONObject(0).getString("location"), "gps_error");
                        vehicleNames.add(gpsErrorAssets.getJSONObject(0).getString("name"));
                    }

                    // In the "all" view, "All" is always prepended, even when only one vehicle
                    // name was added.
                    vehicleNames.add(0, "All");
                    // allMarkers is refilled in the same bucket order used for vehicleNames above.
                    // The marker at allMarkers index i therefore matches vehicleNames entry i + 1.
                    allMarkers.clear();
                    allMarkers.addAll(movingMarkers);
                    allMarkers.addAll(idleMarkers);
                    allMarkers.addAll(parkedMarkers);
                    allMarkers.addAll(disconnectedMarkers);
                    allMarkers.addAll(unreachableMarkers);
                    allMarkers.addAll(batteryMarkers);
                    allMarkers.addAll(gpsErrorMarkers);
                    currentMarkers = allMarkers;
                    // With the list visible, the dashboard receives the moving through unreachable
                    // buckets.
                    if (listVisible)
                        dashboardFragment.setData(movingAssets, idleAssets, parkedAssets, disconnectedAssets, unreachableAssets);


                    // Skips the camera fit when no bucket produced a marker.
                    if (allMarkers.size() > 0)
                        fitCameraToMarkers(allMarkers);
                    break;
            }

            //Store all the locations
            previousLocations.clear();
            previousLocations = latestLocations;
            latestLocations.clear();

            storeLocations(movingAssets);
            storeLocations(idleAssets);
            storeLocations(parkedAssets);
            storeLocations(disconnectedAssets);
            storeLocations(unreachableAssets);
            storeLocations(batteryAssets);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //=======================================================================================
    //====================   UTILITY METHODS FOR THE ACTIVITY ===============================
    //=======================================================================================
    private void fitCameraToMarkers(ArrayList<Marker> markers) {
        // LatLngBounds.Builder.build() throws IllegalStateException when nothing was included, so
        // a state that a refresh left empty has nothing to fit.
        if (markers.isEmpty()) {
            return;
        }
        // The bounds grow to cover every marker position. For example, markers at (10, 20) and
        // (12, 25) give a box from (10, 20) to (12, 25).
        LatLngBounds.Builder markerBounds = new LatLngBounds.Builder();

        for (Marker marker : markers) {
            markerBounds.include(marker.getPosition());
        }

        if (markerBounds.build() != null) {
            // Animates the camera to the box, with padding in pixels read from the bounds_padding
            // dimension resource.
            CameraUpdate cameraBounds = CameraUpdateFactory.newLatLngBounds(markerBounds.build(), getResources().getDimensionPixelOffset(R.dimen.bounds_padding));
            googleMap.animateCamera(cameraBounds);
            // With exactly one marker, that marker becomes focused, so the zoom-to-15 step below
            // replaces the bounds fit.
            if (markers.size() == 1) {
                focusedMarker = markers.get(0);
            }

            // The rebuild created new Marker objects, so the old focus is matched by title. For
            // example, if "V1" was focused before the refresh, the new "V1" marker is focused, has
            // its window shown, and the camera zooms to it at level 15. That animation takes over
            // from the bounds animation started above. selectedIndex -1 skips this step.
            if (focusedMarker != null && selectedIndex != -1) {
                for (Marker marker : markers) {
                    if (focusedMarker.getTitle().equals(marker.getTitle())) {
                        Log.d("SELECTED_MARKER : ", marker.toString());
                        focusedMarker = marker;
                        focusedMarker.showInfoWindow();

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(focusedMarker.getPosition(), 15));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Attaches the click handling for the status tiles, the All button, markers and the map. The
     * handler calls it once, after a response with more than one asset. It needs googleMap to have
     * been set by onMapReady and the tile views to have been found in onCreateView.
     */
    public void bindListeners() {
        movingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedState is set before filtering, so later refreshes keep showing this
                // state.
                selectedState = "moving";
                filterByState(selectedState);
                fitCameraToMarkers(movingMarkers);
                onVehicleSelected(0);
            }
        });
        idleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedState = "idle";
                filterByState(selectedState);
            }
        });
        parkedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedState = "parked";
                filterByState(selectedState);
            }
        });
        disconnectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedState = "disconnected";
                filterByState(selectedState);
            }
        });
        unreachableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedState = "unreachable";
                filterByState(selectedState);
            }
        });
        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedState = "battery";
                filterByState(selectedState);
            }
        });
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does for the All button what selectOnlyLayout does for a tile: All is
                // highlighted and unclickable, and every tile is clickable with no highlight.
                allButton.setBackground(ContextCompat.getDrawable(context, R.drawable.state_drawable));
                allButton.setClickable(false);
                movingLayout.setClickable(true);
                idleLayout.setClickable(true);
                parkedLayout.setClickable(true);
                disconnectedLayout.setClickable(true);
                unreachableLayout.setClickable(true);
                batteryLayout.setClickable(true);
                //Now reset the backgrounds .. resetting needs only to be done by removing the selected states
                movingLayout.setBackground(null);
                idleLayout.setBackground(null);
                parkedLayout.setBackground(null);
                disconnectedLayout.setBackground(null);
                unreachableLayout.setBackground(null);
                batteryLayout.setBackground(null);
                selectedState = "all";
                selectedIndex = 0;

                //refresh vehicle names
                vehicleNames.clear();
                // Fills the picker from the group's full asset list in the shared store. The "all"
                // rebuild below clears and refills vehicleNames from the response.
                for (int i = 0; i < AssetGroupStore.getAssetNames().length; i++) {
                    vehicleNames.add(AssetGroupStore.getAssetNames()[i]);
                }

                vehicleNames.add(0, "All");

                // Focus is dropped so that the camera fit in the rebuild shows every marker
                // instead of zooming back to one.
                if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
                    focusedMarker.hideInfoWindow();
                }
                focusedMarker = null;
                updateMarkersForState(selectedState);
                onVehicleSelected(0);

            }
        });
        // Zooms to the tapped marker, then maps it to a picker position by finding its title in
        // currentMarkers. When the list has more than one marker, 1 is added to skip "All". For
        // example, with [A, B, C], tapping B finds i = 1 and calls onVehicleSelected(2), which is
        // "B".
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                //move the camera to the focused marker
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                //show the info window
                marker.showInfoWindow();

                for (int i = 0; i < currentMarkers.size(); i++) {
                    if (marker.getTitle().equals(currentMarkers.get(i).getTitle())) {
                        if (currentMarkers.size() > 1) {
                            onVehicleSelected(i + 1);
                        } else {
                            onVehicleSelected(i);
                        }
                    }
                }
                // Returning true consumes the tap, so the map does not run its own default
                // centering and info window handling on top of this.
                return true;
            }
        });
        // Tapping empty map acts only while a marker is focused. It clears the focus, shows picker
        // entry 0 in the dropdown, and zooms out to every current marker.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (focusedMarker != null) {
                    focusedMarker = null;

                    //Now Zoom out to fit the markers
                    vehiclesDropdown.setText(vehicleNames.get(0).toString());
                    fitCameraToMarkers(currentMarkers);
                }
            }
        });

    }

    /**
     * Adds one marker for one asset, together with its detail text, and registers it in the list
     * for its status. A moving marker is placed at the vehicle's previous position, animated to
     * the new one and rotated to the travel bearing. Every other status is placed directly, with a
     * random rotation. Each call also sets the map's single info window adapter and info window
     * click listener again; the last one set replaces any earlier one. Any exception is printed
     * and no further steps run for that asset.
     */
    @SuppressLint("NewApi")
    public void addAssetMarker(double latitude, double longitude, String name, String data, String address, String state) {
        // An empty address is replaced by a fixed text, which the info window shows as the
        // snippet.
        if (address.isEmpty()) {
            address = "Address Not Available";
        }
        try {
            String snippet = null;

            int stateIndex;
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
                default:
                    stateIndex = -1;
            }
            switch (stateIndex) {
                case 0:
                    snippet = data;
                    // For example, "3.7" is below 5 and becomes "0 kmph", while "42.6" rounds to
                    // "43 kmph". Text that is not a number throws NumberFormatException, which the
                    // catch below absorbs, so no marker is added. The " kmph" suffix is also how
                    // the info window adapter knows to show the speed icon.
                    if (Double.parseDouble(snippet) < 5) {
                        snippet = "0";
                    } else {
                        snippet = String.valueOf(Math.round(Double.parseDouble(snippet)));
                    }
                    snippet = snippet + " kmph";
                    break;
                case 1:
                    // Every other status shows the asset's timestamp field after a fixed prefix,
                    // "Parked since" for parked and "Last Located at" for the rest.
                    snippet = "Last Located at " + data;
                    break;
                case 2:
                    snippet = "Parked since " + data;
                    break;
                case 3:
                    snippet = "Last Located at " + data;
                    break;
                case 4:
                    snippet = "Last Located at " + data;
                    break;
                case 5:
                    snippet = "Last Located at " + data;
                    break;
                case 6:
                    snippet = "Last Located at " + data;
                    break;
            }
            Marker marker = null;
            LatLng oldPosition;
            LatLng newPosition;


            newPosition = new LatLng(latitude, longitude);
            if (state.equalsIgnoreCase("moving")) {

                // With no stored location for this vehicle, as on the first load or after a group
                // change, the old and new positions are equal. The marker then does not move, and bearingTo returns 0, so it points
                // north.
                if (previousLocations.get(name) == null)
                    oldPosition = new LatLng(latitude, longitude);
                else
                    oldPosition = new LatLng(previousLocations.get(name).getLatitude(), previousLocations.get(name).getLongitude());

                // Location objects are built only to call bearingTo; the provider string is just a
                // label.
                Location fromLocation = new Location("previous");
                fromLocation.setLatitude(oldPosition.latitude);
                fromLocation.setLongitude(oldPosition.longitude);

                Location toLocation = new Location("previous");
                toLocation.setLatitude(newPosition.latitude);
                toLocation.setLongitude(newPosition.longitude);

                System.out.println("UPDATED_LOCATION" + " : NEW : " + newPosition + " OLD : " + oldPosition);

                // Added at the old position, then animated towards the new one
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(oldPosition)
                        .anchor(0.5f, 0.5f)
                        .flat(true)
                        .title(name)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_moving)));

                // The detail text is keyed by marker id, because the info window adapter receives
                // only the Marker.
                markerDetails.put(marker.getId(), snippet);

                // Moves the marker from oldPosition to newPosition over one second.
                animateMarker(marker, newPosition, new LatLngInterpolator.Linear());
                // bearingTo gives degrees east of true north, in the range -180 to 180. For
                // example, going from (0, 0) to (0, 1) gives about 90, so the flat icon points
                // east and turns with the map.
                marker.setRotation(fromLocation.bearingTo(toLocation));


                movingMarkers.add(marker);
                // With a single asset on the map, its window opens at once.
                if (assetCount == 1)
                    marker.showInfoWindow();

            } else if (state.equalsIgnoreCase("idle")) {

                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_idle)));

                markerDetails.put(marker.getId(), snippet);
                // The angle is redrawn on every rebuild, so idle icons change direction on each
                // refresh.
                marker.setRotation(randomFloat(0f, 360f));

                idleMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();
            } else if (state.equalsIgnoreCase("parked")) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_parked)));

                markerDetails.put(marker.getId(), snippet);
                marker.setRotation(randomFloat(0f, 360f));

                parkedMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();

            } else if (state.equalsIgnoreCase("disconnected")) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_disconnected)));

                markerDetails.put(marker.getId(), snippet);
                marker.setRotation(randomFloat(0f, 360f));

                disconnectedMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();
            } else if (state.equalsIgnoreCase("unreachable")) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_unreachable)));

                markerDetails.put(marker.getId(), snippet);
                marker.setRotation(randomFloat(0f, 360f));

                unreachableMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();
            } else if (state.equalsIgnoreCase("battery")) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_battery)));

                markerDetails.put(marker.getId(), snippet);
                marker.setRotation(randomFloat(0f, 360f));

                batteryMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();
            } else if (state.equalsIgnoreCase("gps_error")) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(newPosition)
                        .title(name)
                        .anchor(0.5f, 0.5f)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_flat_gpserror)));

                markerDetails.put(marker.getId(), snippet);
                marker.setRotation(randomFloat(0f, 360f));

                gpsErrorMarkers.add(marker);
                if (assetCount == 1)
                    marker.showInfoWindow();
            }


            // getInfoWindow returns the whole custom view, so the map uses it in place of its
            // default frame and never calls getInfoContents. The speed icon is shown only when the
            // stored text contains "kmph", which only moving markers have.
            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    LayoutInflater inflater = (LayoutInflater) HomeMapFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.custom_infowindow, null);

                    TextView nameText = (TextView) v.findViewById(R.id.name);
                    TextView speedText = (TextView) v.findViewById(R.id.speed);
                    TextView location = (TextView) v.findViewById(R.id.location);

                    nameText.setText(marker.getTitle());

                    ImageView imgView = (ImageView) v.findViewById(R.id.speed_img);

                    int speedImgVisibility;
                    if (markerDetails.get(marker.getId()).contains("kmph")) {
                        speedImgVisibility = View.VISIBLE;
                    } else {
                        speedImgVisibility = View.INVISIBLE;
                    }

                    imgView.setVisibility(speedImgVisibility);

                    speedText.setText(markerDetails.get(marker.getId()));
                    location.setText(marker.getSnippet());
                    return v;
                }

                @Override
                public View getInfoContents(Marker arg0) {
                    return null;
                }
            });
            // Tapping an open info window finds which status list holds that exact marker object
            // and takes its title. It then looks up the asset's group and id in the shared store,
            // sets the date filter to "Today", and opens TripActivity with the name as the
            // ASSET_NAME extra.
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    //Getting the marker lat long
                    clickedMarker = marker;
                    clickedLat = marker.getPosition().latitude;
                    clickedLng = marker.getPosition().longitude;
                    String assetName = "";
                    // The tapped marker itself is looked up, so two vehicles at one spot stay apart.
                    for (int i = 0; i < movingMarkers.size(); i++) {
                        if (movingMarkers.get(i).equals(clickedMarker)) {
                            assetName = movingMarkers.get(i).getTitle();
                            break;
                        }
                    }

                    // Each later list is searched only while no name has been found, in the order
                    // moving, idle, parked, disconnected, unreachable, battery, gps error.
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
                    //getting the group of the clicked asset
                    AssetDetails assetDetails = AssetGroupStore.findAssetMatch(assetName);
                    // The group and asset selections are stored before the activity starts, so
                    // TripActivity can read them from the store along with the extra.
                    AssetGroupStore.selectGroupById(assetDetails.getGroupId());
                    AssetGroupStore.selectAssetById(assetDetails.getAssetId());
                    AssetGroupStore.setDateFilter("Today");
                    AssetGroupStore.selectedAssetName=assetName;
                    Intent intent = new Intent().setClass(context, TripActivity.class);
                    intent.putExtra("ASSET_NAME", assetName);

                    startActivity(intent);
                }
            });
            // Every added marker zooms the camera to itself and opens its window. In a loop over
            // many assets, the fitCameraToMarkers call that follows the loop replaces this camera
            // move.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
            marker.showInfoWindow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the asset
     *
     * @param context
     */
    public void refreshAssets(final Context context) {
        // Runs one timer-driven fetch of the selected group without a progress dialog. With no
        // connection, it shows a toast and returns. In the background it returns at once while
        // another fetch is marked running. Otherwise it requests the JSON and hands the string to
        // updateHandler. A failed request clears fetching so that the next tick can try again.
        if (!new NetworkChecker(context).isConnected()) {
            Toast.makeText(context, "Please connect to working Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (fetching)
                        return null;

                    fetching = true;

                    // The URL ends with the currently selected group id, so a group change applies
                    // from the next fetch onward.
                    String url = ApiPaths.applicationBaseUrl + ApiPaths.realtimePath + AssetGroupStore.getSelectedGroupId();
                    String data = HttpHelper.request(url, null);
                    Message msg = new Message();
                    msg.obj = data;
                    dataLoaded = true;
                    // The handler belongs to the main thread, so the parsing and map updates in
                    // handleMessage run there and not on this background thread.
                    updateHandler.sendMessage(msg);
                } catch (Exception e) {
                    fetching = false;
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void data) {
            }
        }.execute();
    }


    /**
     * Shows the group picker: a vertical RecyclerView in a dialog, with a search box that filters
     * the adapter as the user types. The adapter receives this fragment, and onGroupSelected and
     * onVehicleSelected dismiss the dialog stored in the shared dialog field.
     */
    public void showGroupDialog(ArrayList groups) {


        groupAdapter = new GroupAdapter(context, groups, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View mView = inflater.inflate(R.layout.dialog_groups_and_vehicles_selection, null);

        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.selector_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(groupAdapter);

        TextView title = (TextView) mView.findViewById(R.id.title);
        title.setText("Select Group");

        EditText etSearch = (EditText) mView.findViewById(R.id.search_edit_text);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the group list with the current search text.
                groupAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setView(mView);

        dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Records each asset's position in latestLocations, keyed by name. A duplicate name keeps the
     * last entry. An entry with a bad field is printed and skipped, and the rest of the loop
     * continues.
     */
    public void storeLocations(JSONArray assets) {
        for (int i = 0; i < assets.length(); i++) {
            try {
                Location location = new Location("newLoc");
                location.setLatitude(assets.getJSONObject(i).getDouble("latitude"));
                location.setLongitude(assets.getJSONObject(i).getDouble("longitude"));

                latestLocations.put(assets.getJSONObject(i).getString("name"), location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the vehicle picker in the same dialog layout as the group picker, with a
     * GroupsAndVehiclesAdapter over the given names and the same search filtering.
     */
    public void showVehicleDialog(ArrayList vehicles) {


        vehicleAdapter = new GroupsAndVehiclesAdapter(context, vehicles, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View mView = inflater.inflate(R.layout.dialog_groups_and_vehicles_selection, null);

        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.selector_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(vehicleAdapter);

        TextView title = (TextView) mView.findViewById(R.id.title);
        title.setText("Select Vehicle");

        EditText etSearch = (EditText) mView.findViewById(R.id.search_edit_text);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the vehicle list with the current search text.
                vehicleAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setView(mView);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Switches to the group at the given position. It closes the picker, resets the filter to
     * "all" with the All button highlighted, drops any focus and stores the group index. It then
     * starts a load with a progress dialog and rebuilds vehicleNames from the store. onCreateView
     * calls it with 0, so the first load starts here.
     */
    public void onGroupSelected(int position) {
        Log.e("CALLED", "GROUP_ITEM_SELECTED");
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (groupNames != null)
            groupsDropdown.setText(groupNames.get(position).toString());

        selectedState = "all";
        allButton.setBackground(ContextCompat.getDrawable(context, R.drawable.state_drawable));
        selectedIndex = 0;

        if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
            focusedMarker.hideInfoWindow();
        }

        focusedMarker = null;

        AssetGroupStore.setSelectedGroupIndex(position);

        movingLayout.setBackground(null);
        disconnectedLayout.setBackground(null);
        idleLayout.setBackground(null);
        parkedLayout.setBackground(null);
        unreachableLayout.setBackground(null);
        batteryLayout.setBackground(null);

        allButton.setClickable(false);
        movingLayout.setClickable(true);
        idleLayout.setClickable(true);
        parkedLayout.setClickable(true);
        disconnectedLayout.setClickable(true);
        unreachableLayout.setClickable(true);
        batteryLayout.setClickable(true);

        // assetCount still holds the previous group's total here. Above 1, the asset index is
        // reset to 0. Otherwise the timer is also started, which does nothing if it is already
        // running.
        if (assetCount > 1) {
            AssetGroupStore.setSelectedAssetIndex(0);
            loadAssetsWithDialog();
        } else {
            loadAssetsWithDialog();
            startRefreshTimer();
        }
        Log.e("CALLED", "GROUP_ASSETS : " + AssetGroupStore.getAssetNames().toString());
        // A new list replaces vehicleNames, with "All" first, so the picker has entries before the
        // response arrives. The handler rebuilds it again from the response.
        vehicleNames = new ArrayList<>(Arrays.asList(AssetGroupStore.getAssetNames()));
        vehicleNames.add(0, "All");
    }

    /**
     * Applies a picker choice. "All" rebuilds the current state's markers. A vehicle name finds
     * its marker in the list for selectedState, then zooms to it at level 15 and opens its window.
     * This switch numbers the states differently from the others: "all" is 0 and moving starts at
     * 1.
     */
    public void onVehicleSelected(int position) {
        Log.e("CALLED", "VEHICLE_ITEM_SELECTED : state:" + selectedState);

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();


        vehiclesDropdown.setText(vehicleNames.get(position).toString());

        if (!vehicleNames.get(position).toString().equals("All")) {

            int stateIndex;
            switch (selectedState) {
                case "moving":
                    stateIndex = 1;
                    break;
                case "idle":
                    stateIndex = 2;
                    break;
                case "parked":
                    stateIndex = 3;
                    break;
                case "disconnected":
                    stateIndex = 4;
                    break;
                case "unreachable":
                    stateIndex = 5;
                    break;
                case "battery":
                    stateIndex = 6;
                    break;
                case "all":
                    stateIndex = 0;
                    break;
                default:
                    stateIndex = -1;
            }

            switch (stateIndex) {
                case 0:
                    focusMarkerAt(allMarkers, position);
                    break;
                case 1:
                    focusMarkerAt(movingMarkers, position);
                    break;
                case 2:
                    focusMarkerAt(idleMarkers, position);
                    break;
                case 3:
                    focusMarkerAt(parkedMarkers, position);
                    break;
                case 4:
                    focusMarkerAt(disconnectedMarkers, position);
                    break;
                case 5:
                    focusMarkerAt(unreachableMarkers, position);
                    break;
                case 6:
                    focusMarkerAt(batteryMarkers, position);
                    break;
            }

            // For example, position 3 gives 2. Position 0 with a name (a one-vehicle list) gives
            // -1, which stops fitCameraToMarkers from refocusing.
            selectedIndex = position - 1;
            // focusedMarker is still null if no marker matched, for example before any response;
            // the exception is printed and the camera stays where it is.
            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(focusedMarker.getPosition(), 15));
                focusedMarker.showInfoWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The window is closed and the focus dropped before the rebuild, so the camera fit
            // shows every marker.
            if (focusedMarker != null && focusedMarker.isInfoWindowShown()) {
                focusedMarker.hideInfoWindow();
                focusedMarker = null;
            }
            clearMarkers();
            updateMarkersForState(selectedState);


        }

    }

    // With more than one marker the list shown to the user starts with "All", so positions are shifted by one
    private void focusMarkerAt(ArrayList<Marker> markers, int position) {
        try {
            // For example, with markers [A, B, C], position 2 gives get(1) = B; with [A], position
            // 0 gives A. An index out of range is printed and focusedMarker keeps its old value.
            focusedMarker = markers.size() > 1 ? markers.get(position - 1) : markers.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Inflates the home layout and attaches the map, which arrives later in onMapReady. It creates
     * the handler and empty buckets, finds the tiles and dropdowns, and loads the group names. It
     * then calls onGroupSelected(0) and onVehicleSelected(0), which start the first load and put
     * "All" in the vehicle picker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("HERE", "HERE4");
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_home, container, false);

        context = getActivity();
        markerDetails = new HashMap<String, String>();
        paused = false;
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.home_toolbar);

        // An existing map fragment under R.id.map is reused; otherwise a new one is added and
        // committed.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        if (mapFragment == null) {

            FragmentTransaction fm = getFragmentManager().beginTransaction();
            mapFragment = SupportMapFragment.newInstance();
            fm.add(R.id.map, mapFragment);
            fm.commit();

        }

        // The map is delivered asynchronously, so googleMap can still be null while the first
        // calls below run; clearMarkers checks for that.
        mapFragment.getMapAsync(this);


        // The handler must exist before onGroupSelected at the end of this method starts the first
        // load.
        createUpdateHandler();

        // Empty buckets let the counts and "all" rebuild code run before any response has arrived.
        movingAssets = new JSONArray();
        idleAssets = new JSONArray();
        parkedAssets = new JSONArray();
        disconnectedAssets = new JSONArray();
        unreachableAssets = new JSONArray();
        batteryAssets = new JSONArray();
        gpsErrorAssets = new JSONArray();

        movingLayout = (LinearLayout) rootView.findViewById(R.id.moving);
        idleLayout = (LinearLayout) rootView.findViewById(R.id.idle);
        parkedLayout = (LinearLayout) rootView.findViewById(R.id.parked);
        disconnectedLayout = (LinearLayout) rootView.findViewById(R.id.disconnected);
        unreachableLayout = (LinearLayout) rootView.findViewById(R.id.unreachable);
        batteryLayout = (LinearLayout) rootView.findViewById(R.id.battery);

        allButton = (TextView) rootView.findViewById(R.id.all);

        groupsDropdown = (TextView) rootView.findViewById(R.id.groups_dropdown);
        vehiclesDropdown = (TextView) rootView.findViewById(R.id.vehicles_dropdown);


        try {

            groupNames = AssetGroupStore.getGroupNames();

            // An empty group list makes get(0) throw. The catch below absorbs it, and the rest of
            // the block, including creating allMarkers and setting up the spinners, is skipped.
            groupsDropdown.setText(groupNames.get(0).toString());


            // A new list for each created view, stored in the static field shared by every
            // instance.
            allMarkers = new ArrayList<Marker>();

            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, groupNames);
            groupSpinner = (CustomSpinner) rootView.findViewById(R.id.groups);
            vehicleSpinner = (CustomSpinner) rootView.findViewById(R.id.vehicles);

            groupSpinner.setAdapter(spinner_adapter);
            // The spinners only log their selections; the groups and vehicles are chosen through
            // the dropdown dialogs below.
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    Log.e("CALLED", "GROUP_ITEM_SELECTED");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    Log.e("CALLED", "VEHICLE_ITEM_SELECTED : " + i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        groupsDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "GROUP_DROPDOWN");
                showGroupDialog(groupNames);
            }
        });

        vehiclesDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("CLICKED", "VEHICLE_DROPDOWN");
                showVehicleDialog(vehicleNames);
            }
        });

        // Group 0 starts the first load. Vehicle 0 then shows "All", which onGroupSelected has
        // just put first in vehicleNames.
        onGroupSelected(0);
        onVehicleSelected(0);
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        Log.e("HERE", "HERE5");
        googleMap = gMap;
        // Turns on the map's live traffic layer.
        googleMap.setTrafficEnabled(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The timer keeps ticking, but RefreshTask skips its fetch while paused is true.
        paused = true;
        Log.e("HERE", "HERE1");
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume, so the next tick fetches again.
        paused = false;
        super.onResume();
        Log.e("HERE", "HERE3");
    }

    @Override
    public void onStop() {
        super.onStop();
        paused = true;
        Log.e("HERE", "HERE2");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer thread ends with the fragment; the next first response starts a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Empties every status list and removes every marker from the map when the map exists.
     * allMarkers is left alone here; the "all" branch of updateMarkersForState clears it before
     * refilling it.
     */
    public void clearMarkers() {
        movingMarkers.clear();
        idleMarkers.clear();
        parkedMarkers.clear();
        disconnectedMarkers.clear();
        unreachableMarkers.clear();
        batteryMarkers.clear();
        gpsErrorMarkers.clear();

        if (googleMap != null)
            googleMap.clear();
    }

    /**
     * Fetches the selected group's data behind a blocking progress dialog, used when the group
     * changes. Unlike refreshAssets, it does not check fetching; it sets the flag and proceeds
     * even if a timer fetch is running. onPostExecute runs on the main thread after doInBackground
     * returns, so the dialog closes once the message has been sent, whether or not the handler has
     * applied it yet.
     */
    public void loadAssetsWithDialog() {
        if (!new NetworkChecker(context).isConnected()) {
            Toast.makeText(context, "Please connect to working Internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.show(HomeMapFragment.this.context, "", "Working. Please wait ...", true, false);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HomeMapFragment.this.fetching = true;
                    String url = ApiPaths.applicationBaseUrl + ApiPaths.realtimePath + AssetGroupStore.getSelectedGroupId();
                    System.out.println(url);
                    // Sends the same request refreshAssets sends; only the progress dialog and the
                    // missing fetching check differ.
                    String data = HttpHelper.request(url, null);

                    Message msg = new Message();
                    msg.obj = data;
                    updateHandler.sendMessage(msg);
                } catch (Exception e) {
                    HomeMapFragment.this.fetching = false;
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void data) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    /**
     * Runs on the Timer's thread. It hops to the main thread because refreshAssets shows toasts
     * and starts an AsyncTask. When the fragment has no activity, getActivity() returns null, and
     * the resulting exception is printed on each tick until onDestroy cancels the timer.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (!paused) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAssets(context);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
