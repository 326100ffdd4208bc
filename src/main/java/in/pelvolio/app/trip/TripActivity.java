/*
 * Shows one vehicle's trips for a chosen day. onCreate fills the headers from AssetGroupStore,
 * installs the static handler and calls loadTrips, which fetches the trips JSON on a background
 * thread and posts the answer to that handler. The handler rebuilds the trips list and the list
 * adapter from the answer; a tap opens TripMapActivity with the tapped record as a "::" string.
 * DatePickerFragment stores a new date filter in AssetGroupStore and calls loadTrips again, which
 * posts to the same static handler, so onCreate must have run first.
 */
package in.pelvolio.app.trip;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import analytics.sdk.core.SessionReporter;

import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripActivity extends AppCompatActivity {
    /**
     * The application context, set in onCreate, used for the adapter and the map intent.
     */
    private Context context;

    /**
     * Records in list order; a tapped position indexes this list, so it has to line up with the
     * adapter's values array.
     */
    private ArrayList<TripRecord> trips = new ArrayList<TripRecord>();

    /**
     * Static so that the static loadTrips and the date picker can reach it. Each onCreate replaces
     * it; while it is still null, sendMessage throws inside the try and only the dialog is
     * dismissed.
     */
    private static Handler handler;

    static AlertHelper alertHelper = new AlertHelper();

    /**
     * Builds a new SimpleDateFormat on each call in the default locale; for example, a time parsed
     * from "14:05" formats as "2:05 PM" with "h:mm a".
     */
    private String formatDate(Date date, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(date);
    }

    public static void loadTrips(final Context context){
        // The dialog is indeterminate and not cancelable, so the user waits until onPostExecute or
        // the catch block dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, "", "Working. Please wait ...", true, false);
        AsyncTask<Void, Void, Void> progressAsync = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String dateFilter = AssetGroupStore.getDateFilter();
                    // The URL is the base URL, the trips path, the selected asset id, the current
                    // date filter, then the basic auth segment; the filter is the one the picker
                    // last stored.
                    final String tripsUrl = ApiPaths.applicationBaseUrl + ApiPaths.tripsPath + AssetGroupStore.getSelectedAssetId() + "/" + dateFilter + "/auth_type/basic";
                    Log.d("TripUrl", tripsUrl);
                    // The request runs on the background thread, and the answer goes through the
                    // handler because views may only be changed on the UI thread.
                    String result = HttpHelper.request(tripsUrl, null);
                    Message msg = new Message();
                    msg.obj = result;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // A failed request still sends its null answer, which the handler reports;
                    // this only closes the dialog.
                    dialog.dismiss();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread once doInBackground returns.
                dialog.dismiss();
            }
        };

        progressAsync.execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SessionReporter.startSession(this.getApplication(), "YOUR_APP_ID");

        setContentView(R.layout.trip);

        this.context = getApplicationContext();

        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this screen
        // depends on one being present.
        supportActionBar.setTitle("Trips : "+AssetGroupStore.selectedAssetName);

        TextView vehicleName = (TextView) this.findViewById(R.id.vehicle_name);
        vehicleName.setText(AssetGroupStore.selectedAssetName);

        TextView dateView = (TextView) this.findViewById(R.id.dateView);
        // Shows the stored date filter, which is also the day the first request asks for.
        dateView.setText(AssetGroupStore.getDateFilter());

        // "gist" fills the distance and average headers and "route_info" fills the list. A failed
        // request, a missing key or an unparsable time hides the list and says so.
        handler = new Handler() {
            // Created on the main thread, so handleMessage runs there and may update views.
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Cleared first so positions in trips start from zero and match the values
                    // array built below.
                    trips.clear();
                    String result = (String) msg.obj;
                    JSONObject json = new JSONObject(result);

                    JSONObject gist = json.getJSONObject("gist");

                    TextView distance = (TextView) findViewById(R.id.distance);
                    distance.setText(gist.getString("selected_date_value")+" Km");

                    TextView avg = (TextView) findViewById(R.id.avg);
                    avg.setText(gist.getString("avg_km")+" Km");

                    JSONArray routeInfo = json.getJSONArray("route_info");

                    TextView noTrips = (TextView) findViewById(R.id.no_trips) ;
                    ListView listView = (ListView) findViewById(R.id.listview);

                    // optJSONObject returns null both for an empty array and for a first element
                    // that is not an object, and either case shows the no-trips text.
                    if(routeInfo.optJSONObject(0) == null){
                        noTrips.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        noTrips.setText("No Trips were made on the selected date");
                    } else {
                        noTrips.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        String[] values= new String[routeInfo.length()];

                        for(int i=0; i<routeInfo.length(); i++){

                            JSONObject trip = routeInfo.getJSONObject(i);
                            String start_time = trip.getString("start_time");
                            String end_time = trip.getString("end_time");

                            String raw_start_time = trip.getString("raw_start_time");
                            String raw_end_time = trip.getString("raw_end_time");

                            // Times arrive as 24-hour "HH:mm" text and are shown as "h:mm a"; for
                            // example, "00:30" becomes "12:30 AM".
                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

                            Date startDateTime = timeFormat.parse(start_time);
                            Date endDateTime = timeFormat.parse(end_time);

                            start_time = formatDate(startDateTime, "h:mm a");
                            end_time = formatDate(endDateTime, "h:mm a");

                            // The raw timestamps only supply the day shown in the row, written as
                            // weekday, day, month name and year.
                            Date rawStartTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(raw_start_time);
                            Date rawEndTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(raw_end_time);

                            raw_start_time = formatDate(rawStartTime, "EEE, d MMM yyyy");
                            raw_end_time = formatDate(rawEndTime, "EEE, d MMM yyyy");

                            Log.d("Log", raw_start_time);
                            Log.d("Log", raw_end_time);

                            TripRecord tripRecord = new TripRecord();
                            tripRecord.setRouteId(trip.getString("route_id"));
                            tripRecord.setStartPoint(trip.getString("start_point"));
                            tripRecord.setStartTime(start_time);
                            tripRecord.setIdleTime(trip.getString("total_idle_time_in_min"));
                            tripRecord.setStoppageTime(trip.getString("total_stoppage_time"));
                            tripRecord.setEndPoint(trip.getString("end_point"));
                            tripRecord.setDistance(trip.getString("distance"));
                            tripRecord.setEndTime(end_time);
                            tripRecord.setStartDate(raw_start_time);
                            tripRecord.setEndDate(raw_end_time);
                            tripRecord.setTimeTaken(trip.getString("time_taken"));
                            // Names and numbers count from one: i = 0 gives "Trip1" and "01", and
                            // i = 9 gives "Trip10" and "10".
                            tripRecord.setTripName("Trip"+(i+1));
                            String tripNo = (i+1<10)?"0":"";
                            tripRecord.setTripNo(tripNo+(i+1));
                            // values and trips are filled in the same pass, so index i names the
                            // same trip in both.
                            values[i] = tripRecord.toString();
                            trips.add(tripRecord);
                        }

                        // The adapter parses each string back, so the list shows exactly what
                        // toString wrote.
                        TripAdapter adapter = new TripAdapter(context,
                                values, TripActivity.this);
                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {
                                // Stores the route id and the two-digit trip number in
                                // AssetGroupStore, then starts the map screen with the full record
                                // under "trip_bo".
                                AssetGroupStore.reportTitle = trips.get(position).getRouteId();
                                AssetGroupStore.setAlertFilter(trips.get(position).getTripNo());
                                Intent intent = new Intent().setClass(context, TripMapActivity.class);
                                intent.putExtra("trip_bo", trips.get(position).toString());
                                // The tapped row is the shared element of the scene transition,
                                // matched by the transition name resource.
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        TripActivity.this, view, getString(R.string.transition_name));
                                startActivity(intent, options.toBundle());
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed or unreadable answer leaves no rows of another date to tap.
                    findViewById(R.id.listview).setVisibility(View.GONE);
                    findViewById(R.id.no_trips).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.no_trips)).setText("Trips could not be loaded. Please try again");
                }

            }
        };

        // This call must come after the handler is assigned, because the background task posts to
        // it.
        TripActivity.loadTrips(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Opens the picker; the chosen day is handled in DatePickerFragment.onDateSet.
     */
    public void showDatePickerDialog(View v) {
        TripActivity.DatePickerFragment newFragment = new TripActivity.DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            try {
                // Months arrive zero-based, so index 2 becomes 3 and is padded to "03", and day 5
                // becomes "05", giving a yyyy-MM-dd string in the same form as the stored filter.
                month+=1;
                String monthText = month+"";
                String dayText = day+"";
                if(month<10) {
                    monthText="0"+month;
                }
                if(day<10) {
                    dayText="0"+day;
                }

                // selectedDate is midnight of the chosen day, so today is never after the current
                // moment and is accepted; only later days are refused.
                Date currentDate = Calendar.getInstance().getTime();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date selectedDate = dateFormat.parse(year+"-"+monthText+"-"+dayText);

                if(selectedDate.after(currentDate)){
                    alertHelper.showAlert(this.getContext(), "Please select a valid date", "Please select a date on or before today's date", false);
                }else{
                    // The filter is stored first because loadTrips reads it to build the URL.
                    AssetGroupStore.setDateFilter(year+"-"+monthText+"-"+dayText);

                    TextView dateView = (TextView) getActivity().findViewById(R.id.dateView);
                    dateView.setText(AssetGroupStore.getDateFilter());

                    // Passes the fragment's context for the dialog; the answer still goes to the
                    // static handler of the activity that last ran onCreate.
                    TripActivity.loadTrips(this.getContext());
                }
            } catch (Exception e){
                // A failure before setDateFilter leaves the filter and the list unchanged; the
                // exception is only logged.
                e.printStackTrace();
            }

        }
    }


}
