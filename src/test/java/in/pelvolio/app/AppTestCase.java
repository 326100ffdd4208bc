package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fleet.server.FleetServer;
import in.pelvolio.app.activity.LoginActivity;
import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.utility.ApiPaths;
import in.pelvolio.app.utility.AssetGroupStore;
import in.pelvolio.app.utility.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts a fresh stand-in fleet server on 127.0.0.1 for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "fleet.manager@mail.example";
    protected static final String PASSWORD = "Fleet@123";
    protected static final String TRIP_DATE = "2026-11-20";

    protected FleetServer server;

    @Before
    public void startServer() throws Exception {
        server = new FleetServer(0);
        ApiPaths.applicationBaseUrl = server.baseUrl();
        ApiPaths.websiteBaseUrl = server.baseUrl();
        ApiPaths.portalBaseUrl = server.baseUrl();
        AssetGroupStore.reset();
        // A task that was still running when the previous test ended would hold up the shared
        // serial executor, so each test gets its own.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

    /** Starts an activity as Android would; it is stopped after the test, with its timers. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // A screen that finished itself has nothing left to stop.
            }
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next activity an activity started, waited for. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** An AlertDialog with this title, waited for; its message is returned. */
    protected static String alertTitled(String title) {
        final AlertDialog[] alert = new AlertDialog[1];
        waitFor(() -> {
            for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    alert[0] = (AlertDialog) dialog;
                }
            }
            return alert[0] != null;
        });
        return String.valueOf(shadowOf(alert[0]).getMessage());
    }

    /** Logs in through the login screen and opens the MainActivity it starts. */
    protected MainActivity login(String email, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.loginButton).performClick();
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context()).contains("pref_safe_mode"));
        return launch(MainActivity.class, main);
    }

    /** The GoogleMap a SupportMapFragment hands to the app. */
    protected static GoogleMap mapOf(Fragment mapFragment) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment).getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    protected static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    protected static Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Sets a date in the date picker dialog just shown and presses its OK. */
    protected static void pickDate(int year, int month, int day) {
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the search field of the selection dialog just shown and picks the only match. */
    protected static void searchAndPick(String search) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_edit_text)).setText(search);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.selector_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a tab of the main screen, as a tap on the bottom navigation does, and returns it. */
    protected static Fragment showTab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(id);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Picks a group, then one of its vehicles, in a screen's selection dialogs. */
    protected static void pickGroupAndVehicle(View root, String group, String vehicle) {
        root.findViewById(R.id.groups_dropdown).performClick();
        searchAndPick(group);
        root.findViewById(R.id.vehicles_dropdown).performClick();
        searchAndPick(vehicle);
    }

    /** A timed refresh fails while the server is down, and the next one draws the map again. */
    protected void refreshGoesOnAfterAFailure(GoogleMap map) {
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        waitFor(() -> map.getMarkers().isEmpty());
        try {
            server = new FleetServer(port);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        waitFor(() -> !map.getMarkers().isEmpty());
    }

    /** A setting of the seeded user, as the server answers it now. */
    protected String serverSetting(String key) {
        try {
            return getJson("/home/setting/11/101/1").getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected boolean tokenRegistered(String email, String token) {
        try {
            return server.tokensOf(email).contains(token);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static JSONObject getJson(String path) throws Exception {
        return new JSONObject(HttpHelper.request(ApiPaths.applicationBaseUrl + path, null));
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
