/*
 * Shows one trip on a Google map: its route, markers for stoppages, idling, overspeeding and
 * geozone events, filter counters, and a detail panel filled from the launching Intent. Control
 * runs onCreate, then onMapReady, which builds the static mapHandler and calls fetchTrip;
 * fetchTrip's background request sends the reply text to that handler, which parses it into
 * tripData and draws it through clearMarkers, drawRoute and drawTripOverlays. The filter bar calls
 * showCategory, which redraws the route and one category from the arrays drawTripOverlays stored.
 * Tapping an info window saves a landmark and long-pressing the map saves a geofence; both read
 * the static clicked coordinates and call fetchTrip again on success. fetchTrip needs mapHandler
 * to be set already, so it cannot draw before the map is ready.
 */
package in.pelvolio.app.trip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.sdk.core.SessionReporter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import android.support.v4.content.ContextCompat;
import in.pelvolio.app.R;
import in.pelvolio.app.utility.AlertHelper;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripMapActivity extends AppCompatActivity implements OnMapReadyCallback {
	/**
	 * Last parsed reply; drawRoute and drawTripOverlays read it, so neither may run before the
	 * handler has stored one.
	 */
	private JSONObject tripData;
	/**
	 * geozones, overspeedings, idlings and stoppages are assigned only in drawTripOverlays and
	 * reread by showCategory, so a category filter shows whatever the last full draw stored.
	 */
	private JSONArray geozones;
	private JSONArray points;
	private JSONArray overspeedings;
	private JSONArray idlings;
	private JSONArray stoppages;
	/**
	 * Set by drawRoute from the first route point, then overwritten by drawTripOverlays with the
	 * first point of each overspeed run.
	 */
	private LatLng startPoint;
	LinearLayout stoppageLayout;
	LinearLayout idleLayout;
	LinearLayout geoEntryLayout;
	LinearLayout geoExitLayout;
	LinearLayout overspeedLayout;
	private TextView allLabel;
	private boolean isFullscreen;
	private LatLng endPoint;
	/**
	 * Created once and never replaced, so it keeps every route point drawRoute has included across
	 * redraws, and the camera fit in drawTripOverlays covers all of them.
	 */
	LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	/**
	 * One list per category; clearMarkers empties all five, the draw methods refill them, and
	 * drawTripOverlays reads their sizes for the filter counters.
	 */
	ArrayList<Marker> stoppageMarkers = new ArrayList<Marker>();
	ArrayList<Marker> idleMarkers = new ArrayList<Marker>();
	ArrayList<Marker> overspeedMarkers = new ArrayList<Marker>();
	ArrayList<Marker> geoEntryMarkers = new ArrayList<Marker>();
	ArrayList<Marker> geoExitMarkers = new ArrayList<Marker>();
	/**
	 * Null until onMapReady; every drawing method dereferences it.
	 */
	private GoogleMap googleMap = null;
	private SupportMapFragment mapFragment;
	/**
	 * Static so the static SaveGeofenceDialog path and saveGeofence can read the point set by the
	 * last info-window tap or map long-press.
	 */
	private static double clickedLatitude;
	private static double clickedLongitude;
	/**
	 * Static so the static fetchTrip can send to it; it is assigned in setupMapHandler.
	 */
	private static Handler mapHandler;

	/**
	 * Shows a spinner, requests the trip on a background thread and sends the raw reply string to
	 * mapHandler; the spinner closes in onPostExecute whether or not the request worked. Any
	 * exception, such as a null mapHandler or a non-numeric alert filter, is only printed and
	 * nothing is drawn.
	 */
	public static void fetchTrip(final Context context) {
		final ProgressDialog dialog = ProgressDialog.show(context, "",
				"Working. Please wait ...", true, false);
		// Also makes the spinner cancelable, so a tap outside closes it; the request keeps running
		// and its reply still reaches the handler.
		dialog.setCanceledOnTouchOutside(true);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			protected void onPostExecute(Void result) {
				dialog.dismiss();
			};

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The segment after tripPointsPath is the alert filter minus one, so a filter
					// of "3" gives "2", followed by the selected asset id and the date filter,
					// joined with slashes.
					String url = ApiPaths.applicationBaseUrl
							+ ApiPaths.tripPointsPath
							+ (Integer.parseInt(AssetGroupStore.getAlertFilter()) - 1) + "/"
							+ AssetGroupStore.getSelectedAssetId() + "/" + AssetGroupStore.getDateFilter();
					String tripDetails = HttpHelper.request(url, null);
					// The message carries only the reply in obj; handleMessage runs on the looper
					// mapHandler was created on, the main thread, where the map may be changed.
					Message message = new Message();
					message.obj = tripDetails;
					mapHandler.sendMessage(message);

				} catch (Exception e) {

					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Fed every touch of the activity through dispatchTouchEvent, so a horizontal fling anywhere
	 * on screen opens TripActivity.
	 */
	GestureDetector gestureDetector = new GestureDetector(
			new FlingGestureListener());

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector's result is ignored and the event always goes on to normal dispatch, so the
		// map and views still receive every touch.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	AlertHelper alertHelper = new AlertHelper();

	class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent motionEvent,
				float velocityX, float velocityY) {
			// Swipe thresholds from the system view configuration.
			ViewConfiguration vc = ViewConfiguration.get(TripMapActivity.this);
			// Thresholds come scaled for the screen density, so a swipe needs the same physical
			// distance on any device.
			final int SWIPE_MIN_DISTANCE = vc.getScaledPagingTouchSlop();
			final int SWIPE_THRESHOLD_VELOCITY = vc
					.getScaledMinimumFlingVelocity();
			final int SWIPE_MAX_OFF_PATH = vc.getScaledTouchSlop();

			// Vertical drift beyond the touch slop means the gesture is not a horizontal swipe.
			if (Math.abs(e1.getY() - motionEvent.getY()) > SWIPE_MAX_OFF_PATH)
				return false; // reject the
								// fling

			if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// A leftward and a rightward swipe both start TripActivity; each needs horizontal
				// speed above the minimum fling velocity and horizontal travel beyond the paging
				// slop.
				if (e1.getX() - motionEvent.getX() > SWIPE_MIN_DISTANCE) {
					Intent intent = new Intent();
					intent.setClass(TripMapActivity.this, TripActivity.class);
					TripMapActivity.this.startActivity(intent);

				} else if (motionEvent.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
					Intent intent = new Intent();
					intent.setClass(TripMapActivity.this, TripActivity.class);
					TripMapActivity.this.startActivity(intent);
				}
			}
			// Returning false leaves the fling unconsumed.
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Returns SimpleOnGestureListener's onSingleTapUp result, which is false.
			return super.onSingleTapUp(event);
		}
	}

	/**
	 * Highlights the chosen row and clears the highlight from the "all" label and the other four
	 * rows; equals compares the same view objects, so only the chosen row keeps the drawable.
	 */
	private void selectFilter(LinearLayout view) {
		allLabel.setBackground(null);
		view.setBackground(ContextCompat.getDrawable(this, R.drawable.state_drawable));
		if (!view.equals(stoppageLayout))
			stoppageLayout.setBackground(null);
		if (!view.equals(overspeedLayout))
			overspeedLayout.setBackground(null);

		if (!view.equals(idleLayout))
			idleLayout.setBackground(null);

		if (!view.equals(geoEntryLayout))
			geoEntryLayout.setBackground(null);

		if (!view.equals(geoExitLayout))
			geoExitLayout.setBackground(null);

	}

	/**
	 * Disabling both the row and its label greys the text, and a disabled row does not fire its
	 * click listener, so an empty category cannot be picked.
	 */
	private void disableFilter(LinearLayout layout, TextView text) {
		layout.setEnabled(false);
		text.setEnabled(false);
	}

	/**
	 * Used when the category has at least one marker.
	 */
	private void enableFilter(LinearLayout layout, TextView text) {
		layout.setEnabled(true);
		text.setEnabled(true);
	}

	/**
	 * Wipes the map, redraws the route, then draws only the chosen category from the arrays stored
	 * by the last drawTripOverlays; a name no case matches, such as "all", redraws everything. A
	 * malformed entry stops its loop there, is printed, and the markers drawn so far stay.
	 */
	private void showCategory(String category) {
		try {
			// clearMarkers also empties every marker list, so unchosen categories keep empty lists
			// until the next full draw.
			clearMarkers();
			drawRoute();
			switch (category) {
			case "stoppage":
				for (int i = 0; i < stoppages.length(); i++) {
					// Zeros for the geozone arguments make createMarker skip the circle.
					Marker marker = createMarker(stoppages.getJSONObject(i)
							.getDouble("latitude"), stoppages.getJSONObject(i)
							.getDouble("longitude"), stoppages.getJSONObject(i)
							.getString("place"), stoppages.getJSONObject(i)
							.getString("time"), stoppages.getJSONObject(i)
							.getString("minutes"), stoppages.getJSONObject(i)
							.getString("type"), 0, 0, 0);
					stoppageMarkers.add(marker);
				}
				break;
			case "idle":
				for (int i = 0; i < idlings.length(); i++) {
					Marker marker = createMarker(idlings.getJSONObject(i)
							.getDouble("latitude"), idlings.getJSONObject(i)
							.getDouble("longitude"), idlings.getJSONObject(i)
							.getString("place"), idlings.getJSONObject(i)
							.getString("time"), idlings.getJSONObject(i)
							.getString("minutes"), idlings.getJSONObject(i)
							.getString("type"), 0, 0, 0);
					idleMarkers.add(marker);
				}
				break;
			case "overspeed":
				for (int i = 0; i < overspeedings.length(); i++) {
					// Each overspeeding entry is an array of points: the first gives the marker,
					// with its speed passed where createMarker expects minutes, and all of them
					// make the red line.
					PolylineOptions lineOptions = new PolylineOptions();
					lineOptions.color(Color.RED);
					JSONArray overspeedPoints = overspeedings.getJSONArray(i);

					Marker marker = createMarker(overspeedPoints.getJSONObject(0)
							.getDouble("latitude"), overspeedPoints.getJSONObject(0)
							.getDouble("longitude"), overspeedPoints.getJSONObject(0)
							.getString("fa"), overspeedPoints.getJSONObject(0).getString(
							"fa_datetime"), overspeedPoints.getJSONObject(0).getString(
							"speed"), "Overspeeding", 0, 0, 0);
					overspeedMarkers.add(marker);

					for (int j = 0; j < overspeedPoints.length(); j++) {
						lineOptions.add(new LatLng(overspeedPoints.getJSONObject(j)
								.getDouble("latitude"), overspeedPoints.getJSONObject(j)
								.getDouble("longitude")));
					}
					googleMap.addPolyline(lineOptions);
				}
				break;
			case "geoEntry":
				// "Geozone entry" is matched without regard to case; the geoExit case takes every
				// other type.
				for (int i = 0; i < geozones.length(); i++) {
					if (geozones
							.getJSONObject(i)
							.getString("type")
							.equalsIgnoreCase("Geozone entry")) {
						// The marker sits at elatitude/elongitude while the circle is centred at
						// latitude/longitude; radius_in_km times 1000 is cut to an int, so 0.25 km
						// becomes 250 m.
						Marker marker = createMarker(geozones.getJSONObject(i)
								.getDouble("elatitude"),
								geozones.getJSONObject(i).getDouble(
										"elongitude"), geozones
										.getJSONObject(i).getString("place"),
								geozones.getJSONObject(i).getString("time"),
								"", geozones.getJSONObject(i).getString("type"),
								geozones.getJSONObject(i).getDouble("latitude"),
								geozones.getJSONObject(i).getDouble(
										"longitude"), (int) (geozones
										.getJSONObject(i).getDouble(
												"radius_in_km") * 1000));
						geoEntryMarkers.add(marker);
					}
				}
				break;
			case "geoExit":
				for (int i = 0; i < geozones.length(); i++) {
					if (!geozones
							.getJSONObject(i)
							.getString("type")
							.equalsIgnoreCase("Geozone entry")) {
						Marker marker = createMarker(geozones.getJSONObject(i)
								.getDouble("elatitude"),
								geozones.getJSONObject(i).getDouble(
										"elongitude"), geozones
										.getJSONObject(i).getString("place"),
								geozones.getJSONObject(i).getString("time"),
								"", geozones.getJSONObject(i).getString("type"),
								geozones.getJSONObject(i).getDouble("latitude"),
								geozones.getJSONObject(i).getDouble(
										"longitude"), (int) (geozones
										.getJSONObject(i).getDouble(
												"radius_in_km") * 1000));
						geoExitMarkers.add(marker);
					}
				}
				break;
			default:
				// Full redraw, which also refreshes the counters and reloads the category arrays.
				drawTripOverlays();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the handler that turns each fetched reply into map content, then starts the first
	 * fetch; the listeners are set again on every message, each call replacing the previous one.
	 */
	private void setupMapHandler() {
		// A Handler built without a looper argument binds to the current thread's looper, here the
		// main thread that runs onMapReady.
		mapHandler = new Handler() {
			public void handleMessage(Message message) {
				try {

					googleMap
							.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									// The tapped marker's position is kept so saveLandmark posts
									// that point.
									clickedLatitude = marker.getPosition().latitude;
									clickedLongitude = marker.getPosition().longitude;
									AlertDialog.Builder builder = new AlertDialog.Builder(
											TripMapActivity.this);

									LayoutInflater inflater = LayoutInflater
											.from(TripMapActivity.this);

									final View layout = inflater.inflate(
											R.layout.save_landmark, null);
									builder.setView(layout)
											// Add action buttons
											.setTitle("Save Landmark")
											.setPositiveButton(
													"Save",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															EditText landmarkNameEditText = (EditText) layout
																	.findViewById(R.id.landmark_name);
															// Concatenating onto "" turns the Editable into a
															// String; a blank or whitespace-only name shows a
															// toast and saves nothing.
															String landmarkName = ""
																	+ landmarkNameEditText
																			.getText();
															if (!landmarkName
																	.trim()
																	.equalsIgnoreCase(
																			"")) {
																saveLandmark(landmarkName);
															} else {
																Toast.makeText(
																		TripMapActivity.this,
																		"Please enter a valid name to save address",
																		Toast.LENGTH_SHORT)
																		.show();
															}

														};

													})
											.setNegativeButton(
													"Cancel",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													}).show();
								}
							});

					googleMap
							.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

								@Override
								public View getInfoWindow(Marker marker) {
									// A fresh view per call; the address row and both icons are
									// hidden, so only the marker title and snippet show.
									LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View v = inflater.inflate(
											R.layout.custom_infowindow, null);

									LinearLayout addressLayout = (LinearLayout) v
											.findViewById(R.id.address);
									addressLayout
											.setVisibility(View.GONE);

									TextView name = (TextView) v
											.findViewById(R.id.name);

									TextView speed = (TextView) v
											.findViewById(R.id.speed);

									ImageView nameImg = (ImageView) v
											.findViewById(R.id.name_img);
									ImageView speedImg = (ImageView) v
											.findViewById(R.id.speed_img);
									nameImg.setVisibility(View.GONE);
									speedImg.setVisibility(View.GONE);
									name.setText(marker.getTitle());
									speed.setText(marker.getSnippet());

									return v;
								}

								@Override
								public View getInfoContents(Marker marker) {
									// The whole window is supplied by getInfoWindow.
									return null;
								}
							});

					googleMap
							.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

								@Override
								public void onMapLongClick(LatLng latLng) {
									// The long-pressed point is kept for saveGeofence, which the
									// dialog calls once its fields pass.
									clickedLatitude = latLng.latitude;
									clickedLongitude = latLng.longitude;
									SaveGeofenceDialog saveGeofenceDialog = new SaveGeofenceDialog();
									saveGeofenceDialog
											.show(getSupportFragmentManager(), "");
								}
							});
					// The reply is parsed before anything is cleared, so text that is not JSON or
					// lacks a points array throws here and leaves the previous drawing in place.
					String result = (String) message.obj;
					tripData = new JSONObject(result);
					points = tripData.getJSONArray("points");
					// A refetch after saving a geofence redraws onto the same map, so what the
					// previous reply drew goes first.
					clearMarkers();

					// The route goes first because drawRoute adds its points to boundsBuilder,
					// which drawTripOverlays then uses to fit the camera.
					drawRoute();

					drawTripOverlays();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		// The fetch starts only after mapHandler exists, since fetchTrip sends to it.
		fetchTrip(this);
	}

	/**
	 * Removes every marker, line and circle from the map and empties all five category lists
	 * together, so list sizes match what is on screen.
	 */
	private void clearMarkers() {
		googleMap.clear();
		stoppageMarkers.clear();
		idleMarkers.clear();
		overspeedMarkers.clear();
		geoExitMarkers.clear();
		geoEntryMarkers.clear();
	}

	/**
	 * Draws the route line from the points array, whose entries hold latitude in "l" and longitude
	 * in "o", records the first and last positions, then marks the ends; a missing key is printed
	 * and stops the draw.
	 */
	private void drawRoute() {
		try {
			PolylineOptions lineOptions = new PolylineOptions();
			// Opaque green; geozone circles use the same colour with alpha 20 as fill.
			lineOptions.color(Color.argb(255, 85, 166, 27));

			for (int i = 0; i < points.length(); i++) {
				JSONObject coordinates = points.getJSONObject(i);
				LatLng position = new LatLng(coordinates.getDouble("l"),
						coordinates.getDouble("o"));
				if (i == 0)
					startPoint = position;
				if (i == points.length() - 1)
					endPoint = position;
				boundsBuilder.include(position);
				lineOptions.add(position);
			}
			googleMap.addPolyline(lineOptions);
			// round_trip "0" gets separate start and end markers; any other value gets one
			// round-trip marker at the last point showing the start address.
			if (tripData.getString("round_trip").equals("0")) {
				googleMap.addMarker(new MarkerOptions().position(endPoint)
						.title("End point")
						.snippet(tripData.getString("end_point"))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.end)));

				googleMap.addMarker(new MarkerOptions()
						.position(startPoint)
						.title("Start point")
						.snippet(tripData.getString("start_point"))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.start)));

			} else {
				googleMap
						.addMarker(new MarkerOptions()
								.position(endPoint)
								.title("Round trip")
								.snippet(tripData.getString("start_point"))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.roundtrip)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the event arrays from tripData into fields, draws them, fits the camera, updates the
	 * five filter counters, then adds a circle and marker for each fence in all_fence. A missing
	 * key throws to the caller and everything after it is left undrawn.
	 */
	private void drawTripOverlays() throws JSONException {

		overspeedings = tripData.getJSONArray("overspeeding");
		for (int i = 0; i < overspeedings.length(); i++) {
			PolylineOptions lineOptions = new PolylineOptions();
			lineOptions.color(Color.RED);
			JSONArray overspeedPoints = overspeedings.getJSONArray(i);
			for (int j = 0; j < overspeedPoints.length(); j++) {
				JSONObject coordinates = overspeedPoints.getJSONObject(j);
				LatLng position = new LatLng(coordinates.getDouble("latitude"),
						coordinates.getDouble("longitude"));
				if (j == 0) {
					startPoint = position;
					coordinates.getString("fa_datetime");
				}
				lineOptions.add(position);
			}
			googleMap.addPolyline(lineOptions);
			Marker marker = createMarker(overspeedPoints.getJSONObject(0).getDouble(
					"latitude"), overspeedPoints.getJSONObject(0).getDouble("longitude"),
					overspeedPoints.getJSONObject(0).getString("fa"), overspeedPoints
							.getJSONObject(0).getString("fa_datetime"), overspeedPoints
							.getJSONObject(0).getString("speed"),
					"Overspeeding", 0, 0, 0);
			overspeedMarkers.add(marker);

		}
		// The camera fits every point collected by drawRoute, padded by the bounds_padding
		// dimension; build throws if no point was ever included.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
				boundsBuilder.build(), getResources().getDimensionPixelOffset(
						R.dimen.bounds_padding));
		googleMap.animateCamera(cu);

		stoppages = tripData.getJSONArray("stoppages");
		for (int i = 0; i < stoppages.length(); i++) {
			Marker marker = createMarker(stoppages.getJSONObject(i).getDouble(
					"latitude"), stoppages.getJSONObject(i).getDouble(
					"longitude"), stoppages.getJSONObject(i).getString("place"),
					stoppages.getJSONObject(i).getString("time"), stoppages
							.getJSONObject(i).getString("minutes"), stoppages
							.getJSONObject(i).getString("type"), 0, 0, 0);
			stoppageMarkers.add(marker);
		}

		idlings = tripData.getJSONArray("idling");
		for (int i = 0; i < idlings.length(); i++) {
			Marker marker = createMarker(idlings.getJSONObject(i).getDouble(
					"latitude"), idlings.getJSONObject(i).getDouble("longitude"),
					idlings.getJSONObject(i).getString("place"), idlings
							.getJSONObject(i).getString("time"), idlings
							.getJSONObject(i).getString("minutes"), idlings
							.getJSONObject(i).getString("type"), 0, 0, 0);
			idleMarkers.add(marker);
		}

		geozones = tripData.getJSONArray("geozone");
		for (int i = 0; i < geozones.length(); i++) {
			Marker marker = createMarker(geozones.getJSONObject(i).getDouble(
					"elatitude"), geozones.getJSONObject(i).getDouble(
					"elongitude"), geozones.getJSONObject(i)
					.getString("place"), geozones.getJSONObject(i).getString(
					"time"), "", geozones.getJSONObject(i).getString("type"),
					geozones.getJSONObject(i).getDouble("latitude"), geozones
							.getJSONObject(i).getDouble("longitude"),
					(int) (geozones.getJSONObject(i).getDouble("radius_in_km") * 1000));
			// Each geozone goes into the entry or the exit list by its type, the same split
			// showCategory uses.
			if (geozones
					.getJSONObject(i)
					.getString("type")
					.equalsIgnoreCase("Geozone entry"))
				geoEntryMarkers.add(marker);
			else
				geoExitMarkers.add(marker);
		}
		TextView sm = (TextView) findViewById(R.id.sm);
		TextView im = (TextView) findViewById(R.id.im);
		TextView osp = (TextView) findViewById(R.id.osp);
		TextView gem = (TextView) findViewById(R.id.gem);
		TextView gexm = (TextView) findViewById(R.id.gexm);
		// Each counter shows its list size, so three stoppages read "3 Stoppage". Empty categories
		// are disabled; idling is the only row also hidden when empty, and its label then keeps
		// its earlier text.
		if (stoppageMarkers.size() > 0)
			enableFilter(stoppageLayout, sm);
		else
			disableFilter(stoppageLayout, sm);
		sm.setText(stoppageMarkers.size() + " Stoppage");
		if (idleMarkers.size() > 0)
			im.setText(idleMarkers.size() + " Idling");
		else {
			idleLayout.setVisibility(View.GONE);

			disableFilter(idleLayout, im);
		}
		if (overspeedMarkers.size() > 0)
			enableFilter(overspeedLayout, osp);
		else
			disableFilter(overspeedLayout, osp);
		osp.setText(overspeedMarkers.size() + " OverSpeeding");

		if (geoEntryMarkers.size() > 0)
			enableFilter(geoEntryLayout, gem);
		else
			disableFilter(geoEntryLayout, gem);
		gem.setText(geoEntryMarkers.size() + " Geo Entries");
		if (geoExitMarkers.size() > 0)
			enableFilter(geoExitLayout, gexm);
		else
			disableFilter(geoExitLayout, gexm);
		gexm.setText(geoExitMarkers.size() + " Geo Exits");
		// all_fence radius is in km, so 1.5 becomes a 1500 m circle; the stroke is 1, 2 or 4
		// pixels for small, normal and larger screens.
		JSONArray geos = tripData.getJSONArray("all_fence");
		for (int i = 0; i < geos.length(); i++) {
			JSONObject geo = geos.getJSONObject(i);
			LatLng position = new LatLng(geo.getDouble("latitude"),
					geo.getDouble("longitude"));
			// update google map
			CircleOptions circleOptions = new CircleOptions().center(position)
					.radius(geo.getDouble("radius") * 1000); // In meters

			Circle circle = googleMap.addCircle(circleOptions);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				circle.setStrokeWidth(1);
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				circle.setStrokeWidth(2);
			} else {
				circle.setStrokeWidth(4);
			}
			circle.setFillColor(Color.argb(20, 85, 166, 27));
			circle.setStrokeColor(Color.GRAY);

			// The snippet shows the radius as the raw double from the reply.
			googleMap.addMarker(new MarkerOptions()
					.position(position)
					.title("Geozone at " + geo.getString("name"))
					.snippet("Radius in Km: " + geo.getDouble("radius"))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.geofence_orange)));
		}

	}

	/**
	 * Adds a marker for a trip event to the map, and a geozone circle with
	 * its own marker when a geozone centre is given.
	 */
	@SuppressLint("NewApi")
	public Marker createMarker(double latitude, double longitude, String name,
			String dateTime, String minutes, String type, double geoLatitude,
			double geoLongitude, int radiusMeters) {

		Marker marker = null;
		try {
			LatLng position = new LatLng(latitude, longitude);
			// The duration gets a "For " prefix unless empty or overspeeding, where this argument
			// carries the speed: minutes "12" for a stop gives the snippet "For 12 at " plus the
			// time.
			if (!minutes.equals("") && !type.equalsIgnoreCase("overspeeding"))
				minutes = "For " + minutes;
			// The type is matched case-insensitively against five names; any other type adds no
			// marker and the method returns null, which callers still add to their lists and
			// count.
			if (type.equalsIgnoreCase("Idling")) {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position).title("Idling at " + name)
						.snippet(minutes + " at " + dateTime)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.idle)));

			} else if (type.equalsIgnoreCase("Overspeeding")) {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position)
						.title("Overspeeding with " + minutes + " Km/hr")
						.snippet(dateTime + "\n" + name)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.generic)));

			} else if (type.equalsIgnoreCase("Stopped")) {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position).title("Stopped at " + name)
						.snippet(minutes + " at " + dateTime)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.stop)));
			} else if (type.equalsIgnoreCase("Geozone entry")) {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position).title("Geozone entry at " + name)
						.snippet(minutes + " at " + dateTime)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.geofence_entry)));
			} else if (type.equalsIgnoreCase("Geozone exit")) {
				marker = googleMap.addMarker(new MarkerOptions()
						.position(position).title("Geozone exit at " + name)
						.snippet(minutes + " at " + dateTime)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.geofence_exit)));
			}

			// A centre with either coordinate at 0 draws no circle; callers pass 0, 0, 0 for
			// non-geozone events to skip it.
			if (geoLatitude != 0 && geoLongitude != 0) {
				LatLng geoPosition = new LatLng(geoLatitude, geoLongitude);
				// update google map
				CircleOptions circleOptions = new CircleOptions().center(
						geoPosition).radius(radiusMeters); // In meters
				Circle circle = googleMap.addCircle(circleOptions);
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
					circle.setStrokeWidth(1);
				} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
					circle.setStrokeWidth(2);
				} else {
					circle.setStrokeWidth(4);
				}
				circle.setFillColor(Color.argb(20, 85, 166, 27));
				circle.setStrokeColor(Color.GRAY);

				// The radius shows as whole km, a dot and a three-digit metre remainder: 250 gives
				// "0.250", 1500 gives "1.500".
				googleMap
						.addMarker(new MarkerOptions()
								.position(geoPosition)
								.title("Geozone at " + name)
								.snippet(
										"Radius in Km: " + radiusMeters / 1000
												+ "." + String.format("%03d", radiusMeters % 1000))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.geofence_orange)));
			}

		} catch (Exception e) {
			// Any exception is printed and whatever marker was made so far is returned, possibly
			// null.
			e.printStackTrace();
		}

		return marker;
	}

	/**
	 * Posts the clicked coordinates with the name used as both address name and address; once it
	 * is saved the map is cleared and the trip refetched. A failed post only says so.
	 */
	public void saveLandmark(final String landmarkName) {
		// Not cancelable, so the spinner stays until it is dismissed.
		final ProgressDialog dialog = ProgressDialog
				.show(TripMapActivity.this, "", "Saving. Please wait ...",
						true, false);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected void onPostExecute(String result) {
				// A null result means the post threw; the map is left as it is.
				if (result == null) {
					Toast.makeText(getApplicationContext(), "Not saved. Please try again",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}
				// Clears before refetching; the handler clears again when the new reply arrives.
				clearMarkers();
				Toast.makeText(
						getApplicationContext(),
						"Successfully Saved. From next time we will use this name for this location.",
						Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				fetchTrip(TripMapActivity.this);
			};

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Capacity 1 is only a starting size; the list grows to hold all five fields.
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>(
							1);
					postParameters.add(new BasicNameValuePair("longitude", ""
							+ clickedLongitude));
					postParameters.add(new BasicNameValuePair("latitude", ""
							+ clickedLatitude));
					postParameters.add(new BasicNameValuePair("address_name", ""
							+ landmarkName));
					postParameters.add(new BasicNameValuePair("address", ""
							+ landmarkName));
					postParameters.add(new BasicNameValuePair("enterprise_id", ""
							+ AssetGroupStore.getEnterpriseId()));	
					
					// The reply string goes to onPostExecute, where only null counts as failure.
					return HttpHelper.post(ApiPaths.applicationBaseUrl + ApiPaths.saveLandmarkPath,
							postParameters);

				} catch (Exception e) {
					dialog.dismiss();
				}
				return null;
			}
		};
		task.execute();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The analytics session starts before the layout is set.
		SessionReporter.startSession(getApplication(), "YOUR_APP_ID");
		setContentView(R.layout.activity_trip_map);
		// The up arrow is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Trip Detail : " + AssetGroupStore.selectedAssetName);
		Intent intent = getIntent();
		// A trip asset name in the intent replaces the title built from the stored asset name.
		if (intent != null && intent.hasExtra("TRIP_ASSET_NAME")) {
			String name = intent.getStringExtra("TRIP_ASSET_NAME");
			getSupportActionBar().setTitle("Trip Detail : " + name);
		}

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmap);
		// The map arrives later through onMapReady, which starts the fetch; the views below are
		// wired first.
		mapFragment.getMapAsync(this);

		stoppageLayout = (LinearLayout) findViewById(R.id.stoppage);
		idleLayout = (LinearLayout) findViewById(R.id.idle);
		overspeedLayout = (LinearLayout) findViewById(R.id.overspeed);
		geoEntryLayout = (LinearLayout) findViewById(R.id.geoentry);
		geoExitLayout = (LinearLayout) findViewById(R.id.geoexit);
		allLabel = (TextView) findViewById(R.id.all);
		// "all" starts highlighted because the first draw shows every category.
		allLabel.setBackground(ContextCompat.getDrawable(this, R.drawable.state_drawable));
		final View detailView = findViewById(R.id.trip_detail);
		final ImageView fullscreenImage = (ImageView) findViewById(R.id.fullscreen);
		fullscreenImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides or restores the detail panel and swaps the icon; isFullscreen records
				// which state to restore next.
				if (!isFullscreen) {
					detailView.setVisibility(View.GONE);
					fullscreenImage.setImageResource(R.drawable.fullscreen_exit);
					isFullscreen = true;
				} else {
					detailView.setVisibility(View.VISIBLE);
					fullscreenImage.setImageResource(R.drawable.fullscreen);
					isFullscreen = false;
				}
			}

		});
		// Each filter row first moves the highlight, then redraws the map for its category.
		stoppageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectFilter(stoppageLayout);
				showCategory("stoppage");
			}
		});

		idleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectFilter(idleLayout);
				showCategory("idle");
			}
		});

		overspeedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectFilter(overspeedLayout);
				showCategory("overspeed");
			}
		});

		geoEntryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectFilter(geoEntryLayout);
				showCategory("geoEntry");
			}
		});

		geoExitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectFilter(geoExitLayout);
				showCategory("geoExit");
			}
		});

		allLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A name no case matches redraws everything and recounts; the highlights are reset
				// here because selectFilter takes only the LinearLayout rows.
				showCategory("all");
				idleLayout.setBackground(null);
				stoppageLayout.setBackground(null);
				overspeedLayout.setBackground(null);
				geoEntryLayout.setBackground(null);
				geoExitLayout.setBackground(null);
				allLabel.setBackground(ContextCompat.getDrawable(
						TripMapActivity.this, R.drawable.state_drawable));
			}
		});

		TextView fromTimeLabel = (TextView) detailView
				.findViewById(R.id.fromTimeLabel);
		TextView toTimeLabel = (TextView) detailView
				.findViewById(R.id.toTimeLabel);
		TextView distanceTravelledLabel = (TextView) detailView
				.findViewById(R.id.distanceLabel);
		TextView idlingTimeLabel = (TextView) detailView
				.findViewById(R.id.idlingLabel);
		TextView durationLabel = (TextView) detailView
				.findViewById(R.id.durationLabel);
		TextView tripNo = (TextView) detailView.findViewById(R.id.tripNo);
		TextView startDate = (TextView) detailView
				.findViewById(R.id.start_date);
		TextView endDate = (TextView) detailView.findViewById(R.id.end_date);
		TextView fromLocation = (TextView) detailView
				.findViewById(R.id.fromLocation);
		TextView toLocation = (TextView) detailView
				.findViewById(R.id.toLocation);

		// The launching Intent must carry extras with a trip_bo string; TripRecord.parse turns it
		// into the values for the detail panel, separate from the map reply.
		String tripDetail = getIntent().getExtras().getString("trip_bo");

		TripRecord tripRecord = new TripRecord();

		tripRecord.parse(tripDetail);

		fromTimeLabel.setText(tripRecord.getStartTime());
		toTimeLabel.setText(tripRecord.getEndTime());
		distanceTravelledLabel.setText(tripRecord.getDistance());
		idlingTimeLabel.setText(tripRecord.getStoppageTime());
		durationLabel.setText(tripRecord.getTimeTaken());
		tripNo.setText(tripRecord.getTripNo());
		startDate.setText(tripRecord.getStartDate());
		endDate.setText(tripRecord.getEndDate());
		fromLocation.setText(tripRecord.getStartPoint());
		toLocation.setText(tripRecord.getEndPoint());
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is stored before setupMapHandler, whose handler and listeners use it.
		this.googleMap = googleMap;
		setupMapHandler();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow acts as Back.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A nested DialogFragment must be static for the fragment manager to recreate it; it reaches
	 * activity state only through the static clicked coordinates read by saveGeofence.
	 */
	public static class SaveGeofenceDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(
					getActivity().getLayoutInflater().inflate(
							R.layout.save_geofence, null))
					// Add action buttons
					.setPositiveButton("Save Geofence",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Name then radius are checked; a blank one shows a toast and
									// returns, and the AlertDialog still closes, since its buttons
									// dismiss it after the click.
									EditText fenceNameEditText = (EditText) getDialog()
											.findViewById(R.id.fence_name);
									String name = ""
											+ fenceNameEditText.getText();
									if (name.trim().equalsIgnoreCase("")) {
										Toast.makeText(getContext(),
												"Please enter a valid name to save geofence",
												Toast.LENGTH_SHORT).show();
										return;
									}

									EditText radiusEditText = (EditText) getDialog()
											.findViewById(R.id.radius);
									// The radius is posted as typed, not parsed.
									String radius = ""
											+ radiusEditText.getText();
									if (radius.trim().equalsIgnoreCase("")) {
										Toast.makeText(getContext(),
												"Please enter a valid radius to save geofence",
												Toast.LENGTH_SHORT).show();
										return;
									}

									CheckBox entryAlertCheckBox = (CheckBox) getDialog()
											.findViewById(R.id.entry_alert);
									CheckBox exitAlertCheckBox = (CheckBox) getDialog()
											.findViewById(R.id.exit_alert);
									// The checkbox states become the entry and exit alert flags.
									boolean isEntryAlert = entryAlertCheckBox
											.isChecked();
									boolean isExitAlert = exitAlertCheckBox
											.isChecked();

									saveGeofence(getContext(), name, radius,
											isEntryAlert, isExitAlert);
								}

							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Cancel only closes the dialog; nothing is posted.
									SaveGeofenceDialog.this.getDialog().cancel();
								}
							});
			return builder.create();
		}
	}

	/**
	 * Posts a geofence alert centred at the last clicked point with the typed name and a radius in
	 * km, then on success refetches the trip so the handler redraws. A null result, from a post
	 * that threw, shows a failure toast and changes nothing.
	 */
	public static void saveGeofence(final Context context,
			final String landmarkName, final String radius, final boolean entryAlert, final boolean exitAlert)
	{
		final ProgressDialog dialog = ProgressDialog.show(context,
				"", "Saving. Please wait ...", true, false);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			protected void onPostExecute(String result)
			{
				if (result == null) {
					Toast.makeText(context, "Not saved. Please try again", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					return;
				}
				Toast.makeText(context,
						"Successfully Saved", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				// Refetches with the dialog's context; the reply still goes to the static
				// mapHandler.
				TripMapActivity.fetchTrip(context);
			};

			@Override
			protected String doInBackground(Void... params)
			{
				try
				{
					List<NameValuePair> postParameters = new ArrayList<NameValuePair>(
							1);
					// Fixed values: alert type geofence, group_event 0, landmark_id 0 and empty
					// latlngs; the name goes out as both landmark_address and landmark_name.
					postParameters.add(new BasicNameValuePair("alert_type", "geofence"));
					postParameters.add(new BasicNameValuePair("asset_id", ""+AssetGroupStore.getSelectedAssetId()));
					// Each checkbox becomes "1" when ticked and "0" otherwise.
					if(entryAlert)
						postParameters.add(new BasicNameValuePair("geo_fence_entry", "1"));
					else
						postParameters.add(new BasicNameValuePair("geo_fence_entry", "0"));
					if(exitAlert)
						postParameters.add(new BasicNameValuePair("geo_fence_exit", "1"));
					else
						postParameters.add(new BasicNameValuePair("geo_fence_exit", "0"));
					postParameters.add(new BasicNameValuePair("group_event", "0"));
					postParameters.add(new BasicNameValuePair("landmark_address", landmarkName));
					postParameters.add(new BasicNameValuePair("landmark_id", "0"));
					postParameters.add(new BasicNameValuePair("landmark_name", landmarkName));
					postParameters.add(new BasicNameValuePair("latlngs", ""));
					postParameters.add(new BasicNameValuePair("longitude", ""
							+ clickedLongitude));
					postParameters.add(new BasicNameValuePair("latitude", ""
							+ clickedLatitude));
					postParameters.add(new BasicNameValuePair("user_id", ""
							+ AssetGroupStore.getUserId()));
					postParameters.add(new BasicNameValuePair("radius_in_km", ""
							+ radius));
					postParameters.add(new BasicNameValuePair("enterprise_id", ""
							+ AssetGroupStore.getEnterpriseId()));					

					
					return HttpHelper.post(
							ApiPaths.applicationBaseUrl + ApiPaths.inlineLandmarkAlertPath, postParameters);
				}
				catch (Exception e)
				{
					// A post that throws only dismisses the dialog here; onPostExecute then says
					// it was not saved.
					dialog.dismiss();
				}
				return null;
			}
		};
		task.execute();
	}

}
