/*
 * Robolectric tests for three pieces of the app. The first is how a Firebase push becomes a
 * notification and how a new token is stored and later registered. The second is how
 * DashboardFragment sorts and replaces its vehicle rows. The third is how CustomSpinner's search
 * dialog picks an item and closes when the activity is recreated.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import in.pelvolio.app.activity.DashboardFragment;
import in.pelvolio.app.activity.HomeActivity;
import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.fcm.MyFirebaseMessagingService;
import in.pelvolio.app.utility.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Push alert, vehicle list and searchable spinner. */
public class PushListSpinnerTest extends AppTestCase {

    /**
     * Starts the messaging service with a MESSAGING_EVENT intent carrying title and message
     * extras. It requires exactly one posted notification, with id 1, and returns it. Because the
     * count must be 1 on every call, each later push replaces the earlier notification rather than
     * adding one.
     */
    private static Notification push(String title, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("message", message);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(1);
    }

    /**
     * The sound lives on the notification channel, not on the notification itself, so it is read
     * from the channel the notification names.
     */
    private static android.net.Uri channelSound(Notification notification) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    @Test
    public void pushBecomesNotificationOneWithTheSirenAndTokensAreKept() throws Exception {
        // With the siren preference on, the channel sound is the app's raw siren resource, given
        // as an android.resource URI built from the package and the resource id.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_safe_mode_siren", true).commit();
        Notification first = push("Overspeeding", "KA01 AB 1234 at 72 km/hr");
        assertEquals("Overspeeding", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("KA01 AB 1234 at 72 km/hr", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ContentResolver.SCHEME_ANDROID_RESOURCE + "://in.pelvolio.app/" + R.raw.siren, channelSound(first).toString());
        // Pins the generated id of R.raw.siren, so any change to it fails here. Opening the
        // resource proves it is packaged.
        assertEquals(2131623937, R.raw.siren);
        context().getResources().openRawResource(R.raw.siren).close();
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // With the siren off, the push goes to the channel with id "1312", which uses the system
        // default notification sound.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_safe_mode_siren", false).commit();
        Notification second = push("Geozone exit", "KA01 AB 1234 left Central Depot");
        assertEquals("Geozone exit", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1312", second.getChannelId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channelSound(second));

        // A new token is saved under fcm_token right away. The wait then checks that the next
        // login registers that token for the account.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-3");
        assertEquals("token-3", PreferenceManager.getDefaultSharedPreferences(context()).getString("fcm_token", null));
        login(EMAIL, PASSWORD);
        waitFor(() -> tokenRegistered(EMAIL, "token-3"));
    }

    /**
     * Builds the vehicle JSON from pipe-separated rows of the form name|state|speed|location with
     * an optional fifth field. For example, "Alpha|idle|0|Koramangala|Immobilised at 09:50 AM"
     * sets last_immobiliser_cmd to that text. A four-field row stores JSONObject.NULL there.
     */
    private static JSONArray vehicles(String... rows) throws Exception {
        JSONArray array = new JSONArray();
        for (String row : rows) {
            String[] fields = row.split("\\|");
            array.put(new org.json.JSONObject().put("name", fields[0]).put("state", fields[1]).put("speed_in_km_hr", fields[2])
                    .put("location", fields[3]).put("last_immobiliser_cmd", fields.length > 4 ? fields[4] : org.json.JSONObject.NULL));
        }
        return array;
    }

    /**
     * Returns each bound child's texts in screen order. Only children laid out at the moment of
     * the call are included.
     */
    private static List<List<String>> shownRows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = texts(list.getChildAt(i));
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void vehicleListSortsByNameAndShowsTheImmobiliser() throws Exception {
        FragmentActivity host = launch(FragmentActivity.class, null);
        DashboardFragment dashboard = new DashboardFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dashboard).commitNow();
        // Three vehicle lists are merged and sorted by name, giving Alpha, beta and zeta. A row
        // whose last_immobiliser_cmd is set gets an extra "Immobiliser" label.
        dashboard.setData(vehicles("zeta|moving|40|Hebbal"), vehicles("Alpha|idle|0|Koramangala|Immobilised at 09:50 AM"),
                vehicles("beta|parked|0|Depot"), new JSONArray(), new JSONArray());
        RecyclerView list = (RecyclerView) dashboard.getView().findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList(Arrays.asList("Alpha", "idle", "0", "Koramangala", "Immobiliser"),
                Arrays.asList("beta", "parked", "0", "Depot"), Arrays.asList("zeta", "moving", "40", "Hebbal")), shownRows(list));

        // With the flag true, the given vehicles replace the list and keep their given order, yak
        // before bee, rather than being sorted.
        dashboard.addVehicles(vehicles("yak|moving|30|Whitefield", "bee|moving|55|MG Road"), true);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList(Arrays.asList("yak", "moving", "30", "Whitefield"), Arrays.asList("bee", "moving", "55", "MG Road")),
                shownRows(list));
    }

    /**
     * A down then an up at the same point 50 ms apart makes a tap. Idling the looper lets the
     * search dialog the spinner opens be shown.
     */
    private static void touch(CustomSpinner spinner) {
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void spinnerSearchDialogPicksAnItem() {
        login(EMAIL, PASSWORD);
        HomeActivity home = launch(HomeActivity.class, null);
        CustomSpinner groups = (CustomSpinner) home.findViewById(R.id.groups);
        touch(groups);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = (ListView) dialog.findViewById(R.id.list_item);
        // The account has two groups, so the dialog lists 2 items before any search.
        assertEquals(2, items.getAdapter().getCount());

        ((SearchView) dialog.findViewById(R.id.search)).setQuery("high", false);
        waitFor(() -> items.getAdapter().getCount() == 1 && items.getChildCount() == 1);
        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Highway Fleet", groups.getSelectedItem());
        assertEquals(1, groups.getSelectedItemPosition());
    }

    @Test
    public void spinnerDialogOpenWhileTheScreenRotatesCloses() {
        login(EMAIL, PASSWORD);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        touch((CustomSpinner) controller.get().findViewById(R.id.groups));
        // The search dialog is a fragment tagged "searchTag". After the activity is recreated it
        // must be gone rather than restored.
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("searchTag"));

        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("searchTag"));
        controller.pause().stop().destroy();
    }
}
