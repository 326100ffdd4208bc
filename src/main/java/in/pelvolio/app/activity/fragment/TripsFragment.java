/*
 * Shows the trips one vehicle made on one day, fetched from the trips endpoint and listed with a
 * distance summary. onCreateView binds the views, creates the static tripsHandler, then calls
 * selectGroup(0) and selectVehicle(0); the latter calls loadTrips, which runs the HTTP request on
 * an AsyncTask and posts the response string to tripsHandler. The handler parses the JSON on the
 * thread that created it, fills the list and opens TripMapActivity when a row is tapped. The
 * selection (date filter, asset id, vehicle name) lives in AssetGroupStore. The date pickers
 * change that filter and call loadTrips again.
 */
package in.pelvolio.app.activity.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.pelvolio.app.R;
import in.pelvolio.app.trip.TripMapActivity;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.HttpHelper;
import in.pelvolio.app.trip.TripAdapter;
import in.pelvolio.app.trip.TripRecord;
import in.pelvolio.app.activity.adapter.GroupAdapter;
import in.pelvolio.app.activity.adapter.GroupsAndVehiclesAdapter;
import in.pelvolio.app.activity.adapter.EmptyAdapter;
import com.tracking.app.model.AssetDetails;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripsFragment extends Fragment{
	private View rootView;
	private TextView groupDropdown,vehicleDropdown;
	FloatingActionButton tripsFab;
	/**
	 * Static, so it is shared by every instance of this fragment; each onCreateView replaces it,
	 * and loadTrips always posts to the handler that was created last.
	 */
	private static Handler tripsHandler;
	/**
	 * Shared alert helper, used only to reject a date later than today.
	 */
	static AlertHelper dialogHelper=new AlertHelper();
	private EmptyAdapter tripsAdapter;
	GroupAdapter groupAdapter;
	GroupsAndVehiclesAdapter vehicleAdapter;
	/**
	 * Group names from AssetGroupStore.getGroupNames(); the position given to selectGroup indexes
	 * this list.
	 */
	ArrayList groupList;
	/**
	 * Asset names of the chosen group, rebuilt by selectGroup; selectVehicle reads the tapped name
	 * from it by position.
	 */
	public ArrayList vehicleList;
	/**
	 * Holds whichever selector dialog (group or vehicle) was built last, so selectGroup and
	 * selectVehicle can close it.
	 */
	AlertDialog selectorDialog;
	/**
	 * Today's date, captured each time a picker opens and used as its starting value; month is
	 * zero-based, as Calendar returns it.
	 */
	private int year;
	private int month;
	private int day;
	private TextView dateView;
	private RecyclerView tripsRecyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Records parsed from the last response, in the same order as the rows shown, so a list
	 * position maps straight to its record.
	 */
	private ArrayList<TripRecord> trips=new ArrayList<TripRecord>();
    /**
     * Taken from getActivity() in onCreateView; the selectors and loadTrips use it, so they work
     * only after that call.
     */
    private Context activityContext;
	private TextView dayView;
	private TextView monthYearView;

	public TripsFragment() {
		// Required empty public constructor
	}

	/**
	 * Builds a new formatter with the given pattern on each call; for example, a Date parsed from
	 * "14:05" comes out as "2:05 PM" with "h:mm a" in an English locale.
	 */
	private String formatDate(Date weekStart, String arrangement){
		SimpleDateFormat df = new SimpleDateFormat(arrangement);
		return df.format(weekStart);
	}

	public void loadTrips(final Context context){


		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it
		// after doInBackground returns.
		final ProgressDialog dialog = ProgressDialog.show(context, "", "Working. Please wait ...", true, false);

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
					// In the yyyy-MM-dd form that the date pickers store.
					String startDate = AssetGroupStore.getDateFilter();

					// Path is base + tripsPath + asset id + "/" + yyyy-MM-dd date +
					// "/auth_type/basic"; tripsAssetId holds the asset id set in selectVehicle.
					String tripsUrl = ApiPaths.applicationBaseUrl + ApiPaths.tripsPath + AssetGroupStore.tripsAssetId + "/" + startDate + "/auth_type/" + "basic";
					Log.d("TripUrl", tripsUrl);

					// Runs off the main thread; only the raw string is handed over, and the
					// handler does all parsing and view work.
					String stringResponse = HttpHelper.request(tripsUrl, null);
					Message msg=new Message();
					msg.obj=stringResponse;
					tripsHandler.sendMessage(msg);
				}catch(Exception exception){
					// A failed request still sends its null answer, which the handler reports;
					// this only closes the dialog.
					dialog.dismiss();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
			}
		};
		// Starts doInBackground on a worker thread; this method returns at once.
		task.execute();
	}

	/**
	 * Builds a fresh adapter, layout and dialog on every call; the dialog is kept in
	 * selectorDialog so that selectGroup can dismiss it.
	 */
	public void showGroupSelector(ArrayList groupList){
		groupAdapter=new GroupAdapter(activityContext,groupList,this);
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		View view=LayoutInflater.from(activityContext).inflate(R.layout.dialog_groups_and_vehicles_selection,null);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.selector_recycler_view);
		LinearLayoutManager layoutManager=new LinearLayoutManager(this.activityContext,LinearLayoutManager.VERTICAL,false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(groupAdapter);
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText("Select Group");
		EditText editText=(EditText)view.findViewById(R.id.search_edit_text);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke filters the rows through the adapter's Filter, using the whole
				// current text.
				groupAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		builder.setView(view);
		selectorDialog = builder.create();
		// A transparent window background, so only the inflated layout's own background shows.
		selectorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		selectorDialog.show();

	}



	/**
	 * Same dialog as the group selector, but it lists vehicleList through
	 * GroupsAndVehiclesAdapter.
	 */
	public void showVehicleSelector(ArrayList vehicleList){
		vehicleAdapter=new GroupsAndVehiclesAdapter(activityContext,vehicleList,this);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		View view=LayoutInflater.from(activityContext).inflate(R.layout.dialog_groups_and_vehicles_selection,null);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.selector_recycler_view);
		LinearLayoutManager layoutManager=new LinearLayoutManager(this.activityContext,LinearLayoutManager.VERTICAL,false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(vehicleAdapter);
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText("Select Vehicle");
		EditText editText=(EditText)view.findViewById(R.id.search_edit_text);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				vehicleAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		builder.setView(view);
		selectorDialog = builder.create();
		selectorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		selectorDialog.show();

	}


	/**
	 * Uses the default locale's month names, indexed 0 to 11; for example, 0 gives "January" in
	 * English, and any index outside that range gives "wrong".
	 */
	String getMonthName(int month){
		String monthName=null;
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		if (month >= 0 && month <= 11 ) {
			monthName = months[month];
		}
		else{
			monthName="wrong";
		}
		return monthName;
	}

	/**
	 * Updates only the group text and vehicleList; it does not reload trips or change the vehicle
	 * dropdown.
	 */
	public void selectGroup(int position){
		Log.e("CALLED","GROUP_ITEM_SELECTED");
		if(selectorDialog!=null && selectorDialog.isShowing()){
			selectorDialog.dismiss();
		}

		groupDropdown.setText(groupList.get(position).toString());
		AssetGroupStore.setSelectedGroupIndex(position);

		Log.e("CALLED","GROUP_ASSETS : "+AssetGroupStore.getAssetNames().toString());

		// Asset names are read after the group index is stored, then copied into a growable
		// ArrayList.
		vehicleList =new ArrayList<String>(Arrays.asList(AssetGroupStore.getAssetNames()));

	}

	public void selectVehicle(int position){
		if(selectorDialog!=null && selectorDialog.isShowing()){
			selectorDialog.dismiss();
		}

		AssetDetails matchingAsset;
		String searchItem;
		// When tripsVehicleName is empty the first vehicle is taken whatever position is passed;
		// otherwise position indexes vehicleList. tripsVehicleName then holds the chosen vehicle
		// name shown in the dropdown and sent as TRIP_ASSET_NAME.
		if("".equalsIgnoreCase(AssetGroupStore.tripsVehicleName)){
			matchingAsset=AssetGroupStore.findAssetMatch(vehicleList.get(0).toString());
			AssetGroupStore.tripsVehicleName=vehicleList.get(0).toString();
			searchItem=matchingAsset.getAssetId();
		}else {
			matchingAsset=AssetGroupStore.findAssetMatch(vehicleList.get(position).toString());
			AssetGroupStore.tripsVehicleName=vehicleList.get(position).toString();
			searchItem=matchingAsset.getAssetId();
		}

		// loadTrips puts this asset id into the request path; TripMapActivity reads the selection.
		AssetGroupStore.tripsAssetId = searchItem;
		// Stores the same asset id as the app-wide selection as well.
		AssetGroupStore.selectAssetById(searchItem);
		vehicleDropdown.setText(AssetGroupStore.tripsVehicleName);
		// Needs tripsHandler to exist already, because the background task posts to it.
		loadTrips(activityContext);

		Log.e("DATE_SELECTED",getMonthName(6));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_trips, container, false);
		// Must be set before selectGroup, selectVehicle and loadTrips below, which all use it.
		activityContext=getActivity();

		TextView vehicleName = (TextView) rootView.findViewById(R.id.vehicle_name);
		vehicleName.setText(AssetGroupStore.selectedAssetName);

		dateView = (TextView)rootView.findViewById(R.id.dateView);
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		tripsFab = (FloatingActionButton) rootView.findViewById(R.id.fab_trips);
		tripsFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}

		});	// Click listener on the FAB

		dayView = (TextView) rootView.findViewById(R.id.day);
		monthYearView = (TextView) rootView.findViewById(R.id.month_year);

		// Read now and shown in dateView at the end of this method.
		String dateFilter = AssetGroupStore.getDateFilter();

		tripsRecyclerView = (RecyclerView) rootView.findViewById(R.id.trips_recycler_view);
		tripsRecyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		tripsRecyclerView.setLayoutManager(layoutManager);
		tripsRecyclerView.setAdapter(tripsAdapter);

		groupDropdown=(TextView)rootView.findViewById(R.id.groups_dropdown);
		vehicleDropdown=(TextView)rootView.findViewById(R.id.vehicles_dropdown);

		groupList = AssetGroupStore.getGroupNames();
		// Shows the first group at once, so the store must return at least one group name.
		groupDropdown.setText(groupList.get(0).toString());

		groupDropdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("CLICKED","GROUP_DROPDOWN");
				showGroupSelector(groupList);
			}
		});

		vehicleDropdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("CLICKED","VEHICLE_DROPDOWN");
				showVehicleSelector(vehicleList);
			}
		});

		// Created here on the main thread, so handleMessage runs there and may touch views; it
		// must exist before selectVehicle(0) below starts a load.
		tripsHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {

				ListView tripList;
				try{
					// Cleared first so that positions refer only to the records of this response.
					trips.clear();
					String results=null;
					results=(String)msg.obj;
					// A null or malformed string throws here, and the catch shows the error text
					// instead of the list.
					JSONObject jbObject=new JSONObject(results);

					JSONObject gist = jbObject.getJSONObject("gist");
					TextView distance = (TextView)rootView.findViewById(R.id.distance);
					// The gist values are shown as given, with " Km" added.
					distance.setText(gist.getString("selected_date_value") + " Km");
					TextView avg_dist = (TextView)rootView.findViewById(R.id.avg);
					avg_dist.setText(gist.getString("avg_km") + " Km");

					JSONArray trip=jbObject.getJSONArray("route_info");
					TextView noTrips = (TextView)rootView.findViewById(R.id.no_trips);
					tripList=(ListView)rootView.findViewById(R.id.listview);

					// optJSONObject(0) is null both for an empty array and when the first element
					// is not an object; for example, "route_info": [] shows the no-trips text.
					if (trip.optJSONObject(0)==null) {
						noTrips.setVisibility(View.VISIBLE);
						tripList.setVisibility(View.GONE);
						noTrips.setText("No Trips were made on the selected date");
					}else{
						noTrips.setVisibility(View.GONE);
						tripList.setVisibility(View.VISIBLE);
						// Filled in the same loop and order as trips, so index i matches in both.
						String[] trips_array=new String[trip.length()];
						for(int i=0;i<trip.length();i++){		// Start looping on Trips array

							JSONObject tripObject = trip.getJSONObject(i);  //get object at a position in JSONArray
							String arrivalTime = tripObject.getString("start_time");
							String departureTime = tripObject.getString("end_time");



							String arrivalTimeRaw = tripObject.getString("raw_start_time");
							String departureTimeRaw = tripObject.getString("raw_end_time");


							// start_time and end_time arrive as 24-hour "HH:mm" and are shown in
							// 12-hour form.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
							Date date;

							date = sdf.parse(arrivalTime);
							arrivalTime = formatDate(date, "h:mm a");

							date = sdf.parse(departureTime);
							departureTime = formatDate(date, "h:mm a");

							// The raw timestamps keep only their date part, shown as weekday, day,
							// short month and year.
							sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
							date = sdf.parse(arrivalTimeRaw);
							arrivalTimeRaw = formatDate(date, "EEE, d MMM yyyy");

							date = sdf.parse(departureTimeRaw);
							departureTimeRaw = formatDate(date, "EEE, d MMM yyyy");

							Log.d("Log",arrivalTimeRaw);
							Log.d("Log",departureTimeRaw);

							TripRecord tripRecord=new TripRecord();

							tripRecord.setRouteId(tripObject.getString("route_id"));
							tripRecord.setStartPoint(tripObject.getString("start_point"));
							tripRecord.setStartTime(arrivalTime);
							tripRecord.setIdleTime(tripObject.getString("total_idle_time_in_min"));
							tripRecord.setStoppageTime(tripObject.getString("total_stoppage_time"));

							tripRecord.setEndPoint(tripObject.getString("end_point"));
							tripRecord.setDistance(tripObject.getString("distance"));
							tripRecord.setEndTime(departureTime);

							tripRecord.setStartDate(arrivalTimeRaw);
							tripRecord.setEndDate(departureTimeRaw);
							tripRecord.setTimeTaken(tripObject.getString("time_taken"));
							// Trip names count from 1, whatever the route id.
							tripRecord.setTripName("Trip" + (i+1));
							String count;
							// Pads to two digits: i=0 gives "01", i=9 gives "10", and i=99 gives
							// "100".
							if ((i+1) < 10){
								count = "0";
							}else{
								count = "";
							}
							count = count + (i+1);

							tripRecord.setTripNo(count);
							trips_array[i]=tripRecord.toString();
							trips.add(tripRecord);

						}
						// The adapter gets the records' string forms, not the TripRecord objects.
						TripAdapter tripAdapter=new TripAdapter(activityContext,trips_array,null);
						tripList.setAdapter(tripAdapter);

						tripList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {

									// The position indexes trips, because both lists were filled
									// in the same loop.
									AssetGroupStore.reportTitle = trips.get(position).getRouteId();
									AssetGroupStore.setAlertFilter(trips.get(position).getTripNo());


									Intent intent=new Intent().setClass(activityContext,TripMapActivity.class);
									// The map screen receives the record as its toString() text
									// and the vehicle name under TRIP_ASSET_NAME.
									intent.putExtra("trip_bo", trips.get(position).toString());
									intent.putExtra("TRIP_ASSET_NAME", AssetGroupStore.tripsVehicleName);

									// Animates the tapped row into the new screen through the
									// shared transition_name.
									ActivityOptionsCompat transitionActivityOptions =
											ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), v,

													getString(R.string.transition_name));
									startActivity(intent, transitionActivityOptions.toBundle());

							}
						});
					}

				}catch(Exception e){
					e.printStackTrace();
					// A failed or unreadable answer leaves no rows of another date to tap.
					rootView.findViewById(R.id.listview).setVisibility(View.GONE);
					rootView.findViewById(R.id.no_trips).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.no_trips)).setText("Trips could not be loaded. Please try again");
				}

			}
		};

		// Group 0 and then vehicle 0 are chosen, so the first vehicle's trips load as soon as the
		// view is built.
		selectGroup(0);
		selectVehicle(0);
		dateView.setText(dateFilter);
		return rootView;
	}

	/**
	 * The same date flow as showDatePickerDialog, but it updates only the dateView found through
	 * the activity, not the day and month headers.
	 */
	public void selectDate(View v) {
		Log.e("EVENT_DATE_PICKER","EVENT_DATE_PICKER");
		// The picker opens on today.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(activityContext, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
				try{
					// DatePicker months are zero-based; for example, monthOfYear 2 and day 5
					// become "03" and "05", giving a filter ending in "-03-05".
					monthOfYear = monthOfYear +1;
					String m = ""+monthOfYear;
					if(monthOfYear<10)
						m = "0"+m;
					String d = ""+dayOfMonth;
					if(dayOfMonth<10)
						d = "0"+d;
					final Date currentDate = Calendar.getInstance().getTime();
					// The parsed date is at midnight, so after() is true only for days later than
					// today; today itself passes.
					Date selectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + m + "-" + d);
					if(selectedDate.after(currentDate)){
						dialogHelper.showAlert(TripsFragment.this.getContext(), "Please select a valid date", "Please select a date on or before today's date", false);
						// A rejected date leaves the stored filter as it was and loads nothing.
						return;
					}
					String dateFilter = year + "-" + m + "-" + d;

					AssetGroupStore.setDateFilter(dateFilter);
					TextView dateText = (TextView) getActivity().findViewById(R.id.dateView);
					dateText.setText(AssetGroupStore.getDateFilter());
					loadTrips(TripsFragment.this.getContext());

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, year, month, day);
		datePickerDialog.show();

	}

	/**
	 * Used by both dateView and the FAB; after a valid date it also fills the day and month-year
	 * headers before reloading.
	 */
	public void showDatePickerDialog(View v) {
		Log.e("EVENT_DATE_PICKER","EVENT_DATE_PICKER");
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(activityContext, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
				try{
					monthOfYear = monthOfYear +1;
					String m = ""+monthOfYear;
					if(monthOfYear<10)
						m = "0"+m;
					String d = ""+dayOfMonth;
					if(dayOfMonth<10)
						d = "0"+d;
					final Date currentDate = Calendar.getInstance().getTime();
					// Midnight of the chosen day is compared with now, so today is accepted and
					// later days are rejected.
					Date selectedDate = new SimpleDateFormat("yyyy-MM-dd").parse(year + "-" + m + "-" + d);
					if(selectedDate.after(currentDate)){
						dialogHelper.showAlert(TripsFragment.this.getContext(), "Please select a valid date", "Please select a date on or before today's date", false);
						return;
					}
					// Stored in the same yyyy-MM-dd form that loadTrips puts into the request
					// path.
					String dateFilter = year + "-" + m + "-" + d;

					AssetGroupStore.setDateFilter(dateFilter);
					dayView.setText(d);
					// Month names are zero-based, monthOfYear was shifted to 1-12 above
					String monthYear = getMonthName(monthOfYear - 1)+","+year;
					monthYearView.setText(monthYear);

					// Looks the view up again through the activity and reassigns the field before
					// showing the new filter.
					dateView = (TextView) getActivity().findViewById(R.id.dateView);
					dateView.setText(AssetGroupStore.getDateFilter());
					loadTrips(TripsFragment.this.getContext());

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, year, month, day);
		datePickerDialog.show();
	}


}
