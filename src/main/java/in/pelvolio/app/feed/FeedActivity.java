/*
 * Shows stoppage, idling or geozone events for the selected asset and date, both as a list and as
 * markers on a map. Selecting a vehicle calls loadData, which fetches the feed on a background
 * thread and posts the JSON to dataHandler on the main thread. dataHandler keeps the events, trips
 * and total in static fields, then calls populateList("0") to draw every event. Picking a trip
 * goes through selectTrip and loadTripRoute, and pointsHandler draws that route's polyline before
 * listing only its events. markers, bounds and markerIndex are shared drawing state, and clearMap
 * resets all three before each redraw.
 */
package in.pelvolio.app.feed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import analytics.sdk.core.SessionReporter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.LoginActivity;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedActivity extends FragmentActivity {

    /**
     * Receives the feed response string from loadData's background task and handles it on the
     * thread that created it, the main thread.
     */
    private Handler dataHandler;

    /**
     * Stays null until the map fragment's async callback in onCreate assigns it.
     */
    private GoogleMap map = null;
    private Spinner groupSpinner;
    private Spinner vehicleSpinner;
    private Context appContext;

    /**
     * Static, so the last feed's "data" array is shared by every instance of this activity and
     * outlives a recreated activity.
     */
    private static JSONArray routeData = new JSONArray();
    private static String totalDuration = "";
    /**
     * Trip picker item n maps to index n-1 here, because item 0 is "All Trips".
     */
    private static JSONArray trips = new JSONArray();
    private Handler pointsHandler;
    /**
     * "0" means no single trip is selected; loadTripRoute does nothing while it holds that value.
     */
    private String selectedRouteId = "0";
    /**
     * Set on the background thread from the intent's "type" extra, defaulting to "Stoppages";
     * selectTrip reads it to pick which total to show.
     */
    private String tripType;

    /**
     * Holds only Idling and Stopped markers, the ones gotoNextPoint cycles through.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * -1 means no marker has been visited yet, so the first call to gotoNextPoint lands on index
     * 0.
     */
    private int markerIndex = -1;
    AlertHelper dialogHelper = new AlertHelper();
    /**
     * While true, the next vehicle spinner callback keeps the stored asset index instead of
     * replacing it with the spinner's default position; onResume sets it back to true.
     */
    private boolean initialSelection = true;
    /**
     * Collects every drawn position so populateList can fit the camera to them; clearMap replaces
     * it with an empty builder.
     */
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

    /**
     * Adds one event marker chosen by type, compared case-insensitively. A type other than the
     * four handled adds no marker, though the zone circle may still be drawn. With minutes "15
     * mins" the snippet reads "For 15 mins at " followed by the time; geozone rows pass "" and get
     * " at " followed by the time.
     */
    @SuppressLint("NewApi")
    public void addMapMarker(double latitude, double longitude, String place, String time, String minutes, String type, double clatitude, double clongitude, int radius_in_meters)
    {
        // Any exception is dropped, so nothing more is drawn for this point and populateList moves
        // on to the next row.
        try
        {
            LatLng latLng = new LatLng(latitude, longitude);

            String tripString = minutes;
            if(!minutes.equals(""))
            {
                tripString = "For "+tripString;
            }

            Marker marker = null;
            if(type.equalsIgnoreCase("Idling"))
            {
                marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Idling at "+place)
                        .snippet(tripString+" at "+time)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.idle)));

                // Only this type and Stopped are put in the list that gotoNextPoint cycles
                // through.
                markers.add(marker);
            }
            else if(type.equalsIgnoreCase("Stopped"))
            {
                marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Stopped at "+place)
                        .snippet(tripString+" at "+time)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));

                markers.add(marker);
            }
            else if(type.equalsIgnoreCase("Geozone entry"))
            {
                marker=map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Geozone entry at "+place)
                        .snippet(tripString+" at "+time)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.geofence_entry)));
            }
            else if(type.equalsIgnoreCase("Geozone exit"))
            {
                marker=map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title("Geozone exit at "+place)
                        .snippet(tripString+" at "+time)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.geofence_exit)));
            }

            // Adds the marker to the camera fit even when it is not one of the cycled markers.
            if(marker != null)
                bounds.include(marker.getPosition());

            // populateList passes 0 for both centre values on non-geozone rows, so only geozone
            // rows get a circle and a zone marker.
            if(clatitude != 0.0 && clongitude != 0.0)
            {
                LatLng clatLng = new LatLng(clatitude, clongitude);
                CircleOptions circleOptions = new CircleOptions().center(clatLng).radius(radius_in_meters);

                Circle circle = map.addCircle(circleOptions);
                // Stroke width follows screen size: 1 on small screens, 2 on normal screens, and 4
                // on every other size.
                int screenLayout = getResources().getConfiguration().screenLayout;
                if((screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
                {
                    circle.setStrokeWidth(1);
                }
                else if((screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                {
                    circle.setStrokeWidth(2);
                }
                else
                {
                    circle.setStrokeWidth(4);
                }
                // An alpha of 20 out of 255 keeps the green fill mostly see-through so the map
                // stays readable.
                circle.setFillColor(Color.argb(20, 85, 166, 27));
                circle.setStrokeColor(Color.GRAY);

                Marker zoneMarker = map.addMarker(new MarkerOptions()
                        .position(clatLng)
                        .title("Geozone at "+place)
                        .snippet("Radius in Km: "+radius_in_meters/1000+"."+String.format("%03d", radius_in_meters%1000))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.geofence_orange)));

                bounds.include(zoneMarker.getPosition());
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Rebuilds the list and the event markers from routeData. A route_id of "0" keeps every row
     * and clears the map first. Any other id keeps only that route's rows and leaves the map
     * alone, because pointsHandler has already cleared it and drawn the route.
     */
    public void populateList(String route_id)
    {
        try
        {
            if(map != null && route_id.equals("0"))
            {
                map.clear();
                clearMap();
            }
            JSONArray jsonArray = routeData;

            ListView listView = (ListView) findViewById(R.id.listview);
            String[] labels = new String[jsonArray.length()];
            int idx = 0;
            JSONObject jsonObject;
            FeedItem alertItem;

            // Walks from the last element down to the first, so the list shows rows in the reverse
            // of the response order.
            int i = jsonArray.length()-1;

            while(i >= 0)
            {
                jsonObject = jsonArray.getJSONObject(i);
                if(route_id.equals("0") || route_id.equals(jsonObject.getString("route_id")))
                {
                    alertItem = new FeedItem();
                    alertItem.setType(jsonObject.getString("type"));
                    alertItem.setLabel(jsonObject.getString("time"));
                    alertItem.setTime(jsonObject.getString("place"));
                    labels[idx] = alertItem.toString();
                    idx++;

                    double latitude = jsonObject.getDouble("latitude");
                    double longitude = jsonObject.getDouble("longitude");
                    double clatitude = 0;
                    double clongitude = 0;
                    int radius_in_meters = 0;

                    String trip_minutes = "";
                    // For geozone rows the marker goes at the event point (elatitude/elongitude),
                    // and latitude/longitude become the zone centre. The radius is truncated to
                    // whole metres, so 0.75 km becomes 750.
                    if (alertItem.getType().equalsIgnoreCase("Geozone entry") || alertItem.getType().equalsIgnoreCase("Geozone exit")) {
                        latitude = jsonObject.getDouble("elatitude");
                        longitude = jsonObject.getDouble("elongitude");
                        radius_in_meters = (int)(jsonObject.getDouble("radius_in_km") * 1000);
                        clatitude = jsonObject.getDouble("latitude");
                        clongitude = jsonObject.getDouble("longitude");
                    } else {
                        trip_minutes = jsonObject.getString("minutes");
                    }
                    addMapMarker(latitude,longitude,jsonObject.getString("place"),jsonObject.getString("time"),trip_minutes,jsonObject.getString("type"), clatitude, clongitude, radius_in_meters);
                }
                i--;
            }

            Button button = (Button) findViewById(R.id.total_count_button);
            // Shows the count of kept rows followed by the intent's type, for example "5
            // Stoppages".
            button.setText(idx+" "+getIntent().getStringExtra("type"));

            // Only the first idx labels were filled; a route filter leaves the rest empty.
            FeedAdapter feedAdapter = new FeedAdapter(appContext, Arrays.copyOf(labels, idx));
            listView.setAdapter(feedAdapter);

            // Fits all collected points with 30 px padding. If nothing was collected,
            // bounds.build() throws IllegalStateException, which lands in the catch below and
            // leaves the camera where it was.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(),30);
            map.moveCamera(update);
            map.animateCamera(update);
            CameraPosition position = map.getCameraPosition();
            // Stops a single point or a tight cluster from zooming in too far; a zoom of 18.5 gets
            // zoomBy(-2.5), bringing it back to 16.
            if(position.zoom > 16)
            {
                update = CameraUpdateFactory.zoomBy(16-position.zoom);
                map.moveCamera(update);
                map.animateCamera(update);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 shows all trips. Index n selects trips[n-1]: idx 2 loads the route at trips index 1
     * and labels the button "Trip2". The list for a single trip is filled later by pointsHandler.
     */
    public void selectTrip(int idx)
    {
        try
        {
            JSONObject jsonObject;
            Button button=(Button)findViewById(R.id.select_trip);
            if(idx == 0)
            {
                populateList("0");
                button.setText("All Trips");
                TextView textView=(TextView)findViewById(R.id.total_duration_text);
                textView.setText("Total:"+totalDuration);
            }
            else
            {
                jsonObject=trips.getJSONObject(idx-1);
                selectedRouteId = jsonObject.getString("route_id");
                loadTripRoute();
                button.setText("Trip"+idx);
                TextView textView=(TextView)findViewById(R.id.total_duration_text);
                // Stoppages shows the trip's total stoppage time and Idling its total idle time;
                // any other type leaves the text as it was.
                if(tripType.equalsIgnoreCase("Stoppages"))
                {
                    textView.setText("Total: "+trips.getJSONObject(idx-1).getString("total_stoppage_time"));
                }
                else if(tripType.equalsIgnoreCase("Idling"))
                {
                    textView.setText("Total: "+trips.getJSONObject(idx-1).getString("total_idle_time_fa"));
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Moves to the next cycled marker at the current zoom and opens its info window, wrapping to
     * the start; with 3 markers the order is 0, 1, 2, 0 and so on.
     */
    public void gotoNextPoint(View v)
    {
        if(markers.size() == 0)
        {
            return;
        }
        markerIndex++;
        if(markerIndex == markers.size())
        {
            markerIndex = 0;
        }
        Marker marker = markers.get(markerIndex);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom);
        map.moveCamera(update);
        marker.showInfoWindow();
    }

    /**
     * Must run before new points are drawn, or the old markers and bounds would widen the next
     * camera fit.
     */
    public void clearMap()
    {
        if(map != null)
        {
            map.clear();
        }
        bounds = new LatLngBounds.Builder();
        markers.clear();
        markerIndex=-1;
    }

    /**
     * Shows a progress dialog that cannot be cancelled, clears the map, and fetches the feed for
     * the selected asset, date filter and type. The parsing is done by dataHandler, and the dialog
     * is dismissed in onPostExecute.
     */
    public void loadData()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(FeedActivity.this, "", "Working. Please wait ...", true, false);
        clearMap();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... unused)
            {
                String response = "";
                try
                {
                    tripType = getIntent().getStringExtra("type");
                    if(tripType == null)
                    {
                        tripType = "Stoppages"; // Default
                    }
                    // Path order: feed path, asset id, "/", date filter, "/", type.
                    response = HttpHelper.get(ApiPaths.applicationBaseUrl+ApiPaths.feedPath+AssetGroupStore.getSelectedAssetId()+"/"+AssetGroupStore.getDateFilter()+"/"+tripType);
                    Message message = new Message();
                    message.obj = response;
                    dataHandler.sendMessage(message);
                }
                catch(Exception e)
                {
                    progressDialog.dismiss();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused)
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch(Exception e)
                {
                }
            }
        }.execute();
    }

    /**
     * Fetches the points of the selected trip, which pointsHandler then draws.
     */
    public void loadTripRoute()
    {
        if(selectedRouteId.equals("0"))
        {
            return;
        }
        final ProgressDialog progressDialog = ProgressDialog.show(FeedActivity.this, "", "Working. Please wait ...", true, false);
        clearMap();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... unused)
            {
                String response = "";
                try
                {
                    tripType = getIntent().getStringExtra("type");
                    if(tripType == null)
                    {
                        tripType = "Stoppages"; // Default
                    }
                    // The stored alert filter is the trip picker index, so subtracting one gives
                    // the trip's position: filter "3" requests index 2. A non-numeric filter
                    // throws NumberFormatException, which the catch below handles.
                    response = HttpHelper.get(ApiPaths.applicationBaseUrl+ApiPaths.tripPointsPath+(Integer.parseInt(AssetGroupStore.getAlertFilter())-1)+"/"+AssetGroupStore.getSelectedAssetId()+"/"+AssetGroupStore.getDateFilter());
                    Message message = new Message();
                    message.obj = response;
                    pointsHandler.sendMessage(message);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused)
            {
                progressDialog.dismiss();
            }
        }.execute();
    }

    public void logout()
    {
        // Clears the stored group and asset state, then opens the login screen with a "logout"
        // extra set to "1".
        AssetGroupStore.reset();
        Intent intent = new Intent().setClass(this, LoginActivity.class);
        intent.putExtra("logout", "1");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SessionReporter.startSession(getApplication(), "YOUR_APP_KEY");

        setContentView(R.layout.feed);
        appContext = getApplicationContext();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmap)).getMapAsync(googleMap -> map = googleMap);

        // The home button is enabled, but onOptionsItemSelected consumes it without doing
        // anything.
        getActionBar().setHomeButtonEnabled(true);

        String type = getIntent().getStringExtra("type");
        if(type == null)
        {
            type = "Stoppages";
        }
        // Geozone feeds have no totals, so their totals row is hidden.
        if(type.equalsIgnoreCase("stoppages"))
            getActionBar().setTitle("Stoppages");
        else if(type.equalsIgnoreCase("idling"))
            getActionBar().setTitle("Idling");
        else if(type.equalsIgnoreCase("geozone")) {
            getActionBar().setTitle("Geozone Alerts");
            LinearLayout totalsRow = (LinearLayout) findViewById(R.id.label2_filter);
            totalsRow.setVisibility(View.GONE);
        }
        // Tiles a striped background behind the action bar on devices older than Ice Cream
        // Sandwich.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            BitmapDrawable bg = (BitmapDrawable)this.getResources().getDrawable(R.drawable.bg_striped);
            bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            getActionBar().setBackgroundDrawable(bg);
        }

        LinearLayout feedLayout = (LinearLayout)findViewById(R.id.feed_view);
        feedLayout.setVisibility(View.GONE);

        Button button=(Button)findViewById(R.id.select_from_date);
        // Starts with the date filter already held in AssetGroupStore.
        button.setText(AssetGroupStore.getDateFilter());

        String[] values = null;
        try
        {
            // If the group names cannot be read, the user is logged out and the rest of setup,
            // including both handlers, is skipped.
            values = AssetGroupStore.getGroupNamesSorted();
        }
        catch(Exception e)
        {
            logout();
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(FeedActivity.this, R.layout.spinner_item,values);
        groupSpinner=(Spinner)findViewById(R.id.groups);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        groupSpinner.setAdapter(adapter);
        // Each group selection stores the group index and rebuilds the vehicle spinner from that
        // group's asset names.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    android.view.View view,
                    int position,
                    long id)
            {
                AssetGroupStore.setSelectedGroupIndex(groupSpinner.getSelectedItemPosition());
                String[] values= AssetGroupStore.getAssetNames();
                ArrayAdapter<String> vehicleAdapter=new ArrayAdapter<String>(appContext,R.layout.spinner_item,values);
                vehicleAdapter.setDropDownViewResource(R.layout.spinner_item);
                vehicleSpinner=(Spinner)findViewById(R.id.vehicles);
                vehicleSpinner.setAdapter(vehicleAdapter);
                vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               android.view.View view,
                                               int position,
                                               long id)
                    {
                        int spinnerIndex= vehicleSpinner.getSelectedItemPosition();
                        // Only the first callback after onResume keeps the stored asset. Every
                        // later one, including the first callback of a spinner rebuilt for a new
                        // group, stores the spinner position.
                        if(!initialSelection)
                        {
                            AssetGroupStore.setSelectedAssetIndex(spinnerIndex);
                        }
                        initialSelection = false;
                        loadData();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });

        // Stores the response's data, trips and total into the static fields, then lists every
        // event and resets the trip button and total.
        dataHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                try
                {
                    String response = (String) message.obj;
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    routeData = jsonArray;
                    trips = jsonObject.getJSONArray("trips");
                    totalDuration = jsonObject.getString("total_duration");

                    populateList("0");
                    Button button=(Button)findViewById(R.id.select_trip);
                    button.setText("All Trips");

                    TextView textView=(TextView)findViewById(R.id.total_duration_text);
                    textView.setText("Total: "+totalDuration);

                    String currentFilter = AssetGroupStore.getAlertFilter();

                    // The alert filter persists in AssetGroupStore, so a reload, for example after
                    // a date change, picks the previously chosen trip again.
                    if(!currentFilter.equals("0"))
                    {
                        int idx=AssetGroupStore.getAlertFilterValue();
                        selectTrip(idx);
                    }                    
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        // Draws the selected trip in blue from points with "l" and "o" coordinates, keeping the
        // first point as the start and the last as the end. Each point is also added to bounds, so
        // populateList's camera fit covers the whole route.
        pointsHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                try
                {
                    map.clear();
                    clearMap();
                    String response = (String) message.obj;
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("points");
                    JSONObject point;
                    double latitude;
                    double longitude;
                    LatLng latLng = null;
                    LatLng start = null;
                    LatLng end = null;
                    PolylineOptions poly = new PolylineOptions();
                    poly.color(Color.BLUE);
                    for(int i=0;i < jsonArray.length(); i++)
                    {
                        point = jsonArray.getJSONObject(i);
                        latitude=point.getDouble("l");
                        longitude=point.getDouble("o");
                        latLng = new LatLng(latitude,longitude);
                        if(i == 0)
                        {
                            start = latLng;
                        }
                        if(i == jsonArray.length()-1)
                        {
                            end = latLng;
                        }

                        bounds.include(latLng);
                        poly.add(latLng);
                    }

                    map.addPolyline(poly);

                    populateList(selectedRouteId);

                    Marker marker = null;

                    // A round_trip of "0" adds separate end and start markers, with start added
                    // last so its info window is shown. Any other value adds one "Round trip"
                    // marker at the end point, carrying the start_point snippet.
                    if (jsonObject.getString("round_trip").equals("0")) {
                        marker=map.addMarker(new MarkerOptions()
                            .position(end)
                            .title("End point")
                            .snippet(jsonObject.getString("end_point"))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));

                        marker=map.addMarker(new MarkerOptions()
                            .position(start)
                            .title("Start point")
                            .snippet(jsonObject.getString("start_point"))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
                    } else {
                        marker=map.addMarker(new MarkerOptions()
                            .position(end)
                            .title("Round trip")
                            .snippet(jsonObject.getString("start_point"))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.roundtrip)));
                    }
                    marker.showInfoWindow();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The single Logout item is always shown as an action; item id 0 is not used for matching.
        menu.add(0, 0, 0, "Logout").setIcon(R.drawable.logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        try
        {
            if (menuItem.getItemId() == android.R.id.home)
            {
                return true;
            }

            // Logout is recognised by its title text.
            if (menuItem.getTitle().equals("Logout"))
            {
                logout();
            }
        }
        catch(Exception e)
        {
            // Any failure while handling a menu item also logs out.
            logout();
        }
        return true;
    }

    @Override
    public void onResume()
    {
        // Resetting the flag here means returning to the screen does not overwrite the stored
        // asset with the spinner's default.
        initialSelection = true;
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void showDatePickerDialog(View v)
    {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void showTripPickerDialog(View v)
    {
        // Slot 0 is "All Trips" and slot i+1 describes trips[i] as "Trip" + route_no + " ( start -
        // end )". A trip whose fields fail to read leaves its slot null.
        String[] routeNames = new String[trips.length()+1];
        routeNames[0] = "All Trips";
        for(int i=0;i<trips.length();i++)
        {
            try
            {
                JSONObject jsonObject = trips.getJSONObject(i);
                String route_no = jsonObject.getString("route_no");
                String start_time = jsonObject.getString("start_time");
                String end_time = jsonObject.getString("end_time");
                routeNames[i+1] = "Trip"+route_no+" ( "+start_time+" - "+end_time+" )";
            }
            catch(Exception e)
            {
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a trip");
        // The dialog always opens with "All Trips" checked, whatever trip was chosen before.
        builder.setSingleChoiceItems(routeNames, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The chosen index is stored as a string, so which = 2 is saved as "2", and
                // loadTripRoute later sends index 1.
                AssetGroupStore.setAlertFilter(which+"");
                selectTrip(which);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens on today's date and, on a valid choice, stores it as the date filter and reloads the
     * feed.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            try
            {
                // DatePicker months start at 0, so month 2 and day 7 become "03" and "07".
                String month_text = (month + 1) + "";
                String day_text = day + "";

                if ((month + 1) < 10)
                    month_text = "0" + month_text;

                if (day < 10)
                    day_text = "0" + day_text;

                Calendar cal = Calendar.getInstance();
                Date enteredDate,currentDate;
                currentDate = cal.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                enteredDate = sdf.parse(year + "-" + month_text + "-" + day_text);

                // The parsed date is midnight of the chosen day, so today passes this check
                // against the current time and any later day fails it.
                if(enteredDate.after(currentDate))
                {
                    ((FeedActivity) getActivity()).dialogHelper.showAlert(getActivity(), "Please select a valid date", "Please select a date on or before today's date", false);
                    return;
                }

                AssetGroupStore.setDateFilter(year + "-" + month_text + "-" + day_text);

                Button button = (Button) getActivity().findViewById(R.id.select_from_date);
                button.setText(AssetGroupStore.getDateFilter());

                ((FeedActivity) getActivity()).loadData();
            }
            catch (Exception e)
            {
            }
        }
    }
}
