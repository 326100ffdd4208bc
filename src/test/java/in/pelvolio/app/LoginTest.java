/*
 * Covers the login screen's paths against the local fleet server. These are a successful login and
 * what it stores, refusals, the demo account and a saved session that skips ahead. They also cover
 * logout with token removal and the forgot and reset password round trip. Effects on the server
 * are checked by reading the server back, through tokenRegistered or a later login, not only from
 * the screen.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import in.pelvolio.app.activity.LoginActivity;
import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.activity.ResetPassword;
import in.pelvolio.app.utility.AssetGroupStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Log in, stay logged in, log out; forgot and reset password. */
public class LoginTest extends AppTestCase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * Whatever class the manifest names as launcher, it must be the screen with the email and
     * password fields.
     */
    @Test
    public void launcherShowsLoginFields() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), null);
        assertNotNull(activity.findViewById(R.id.email));
        assertNotNull(activity.findViewById(R.id.password));
    }

    @Test
    public void loginStoresTheSessionRegistersTheTokenAndTakesSafeModeFromTheServer() throws Exception {
        // Safe mode is switched off on the server and an FCM token is saved before login. This
        // lets the test see the setting copied into preferences against a true default, and the
        // token registered for this email.
        getJson("/mobile/update_setting/pref_safe_mode/0/101/11/a1");
        prefs().edit().putString("fcm_token", "token-1").commit();
        login(EMAIL, PASSWORD);

        assertTrue(prefs().getBoolean("logged", false));
        assertEquals(EMAIL, prefs().getString("email", null));
        // User 101 and enterprise 11 are the same ids that appear in the server's setting paths.
        assertEquals("101", prefs().getString("user_id", null));
        assertEquals("11", prefs().getString("enterprise_id", null));
        assertTrue(prefs().getString("json", "").contains("group_assets"));
        assertEquals(Arrays.asList("City Fleet", "Highway Fleet"), AssetGroupStore.getGroupNames());
        assertFalse(prefs().getBoolean("pref_safe_mode", true));
        // Registration completes in background work, so it is polled rather than asserted at once.
        waitFor(() -> tokenRegistered(EMAIL, "token-1"));
    }

    @Test
    public void loginRefusals() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid Email / Password combination", alertTitled("Login Error!"));

        // A password of only spaces gets the same refusal as a wrong one.
        type(login, R.id.password, "  ");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid Email / Password combination", alertTitled("Login Error!"));

        // With no active network, the button reports a connection error instead, and no logged
        // session is stored.
        setOffline();
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Please connect to working Internet connection", alertTitled("Internet Connection Error"));
        assertFalse(prefs().getBoolean("logged", false));
    }

    @Test
    public void loginWithoutTokenAsksForRestart() {
        // No fcm_token is stored in this test, so the screen must show a message asking for a
        // restart.
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> texts(login.getWindow().getDecorView()).contains("No token found. Please restart app."));
    }

    @Test
    public void demoButtonLogsInTheDemoAccount() {
        LoginActivity login = launch(LoginActivity.class, null);
        // The demo button needs no typed fields; it stores the demo account's email and starts
        // MainActivity.
        login.findViewById(R.id.demo).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("demo.user@mail.example", prefs().getString("email", null));
    }

    @Test
    public void savedLoginSkipsToMainAndLogoutDropsTheToken() throws Exception {
        prefs().edit().putString("fcm_token", "token-2").commit();
        MainActivity main = login(EMAIL, PASSWORD);
        waitFor(() -> tokenRegistered(EMAIL, "token-2"));

        // With the logged flag set, a new login screen starts MainActivity at once and finishes
        // itself, and the group names are still loaded.
        LoginActivity again = launch(LoginActivity.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals(Arrays.asList("City Fleet", "Highway Fleet"), AssetGroupStore.getGroupNames());

        // Logging out passes logout as "1" to LoginActivity. Launched with it, that screen shows a
        // toast and clears logged, and the token is then removed on the server.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        Intent logout = shadowOf(main).getNextStartedActivity();
        assertEquals("1", logout.getStringExtra("logout"));
        launch(LoginActivity.class, logout);
        assertEquals("Logged out successfully..", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("logged", true));
        waitFor(() -> !tokenRegistered(EMAIL, "token-2"));

        // A logged flag with an empty stored json object must still let login reach MainActivity.
        prefs().edit().putBoolean("logged", true).putString("json", "{}").commit();
        login(EMAIL, PASSWORD);
    }

    @Test
    public void forgotPasswordResetsItThroughTheServer() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, EMAIL);
        // The forgot link, with a known email typed, opens ResetPassword carrying a reset string.
        login.findViewById(R.id.forgot_pwd).performClick();
        Intent reset = nextStarted(login);
        assertEquals(ResetPassword.class.getName(), reset.getComponent().getClassName());
        assertNotNull(reset.getStringExtra("pass_reset_string"));

        ResetPassword screen = launch(ResetPassword.class, reset);
        // Checks run in order: an empty password, then a confirmation that does not match, each
        // shown as an error on its own field. Matching values finish the screen with RESULT_OK.
        type(screen, R.id.password, "");
        screen.findViewById(R.id.reset).performClick();
        assertEquals("This field is required", ((android.widget.EditText) screen.findViewById(R.id.password)).getError());
        type(screen, R.id.password, "New@456");
        type(screen, R.id.confirm_pwd, "Other");
        screen.findViewById(R.id.reset).performClick();
        assertEquals("Passwords are not matching", ((android.widget.EditText) screen.findViewById(R.id.confirm_pwd)).getError());
        type(screen, R.id.confirm_pwd, "New@456");
        screen.findViewById(R.id.reset).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is handed back to the login screen by hand. A later login with the new
        // password shows that the server stored it.
        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, null);
        assertEquals("Password has been reset successfully.", ShadowToast.getTextOfLatestToast());
        login(EMAIL, "New@456");
    }

    @Test
    public void forgotPasswordRefusals() {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, "nobody@mail.example");
        login.findViewById(R.id.forgot_pwd).performClick();
        // An unknown email gets an alert with an empty title, while a malformed one is marked as
        // an error on the email field.
        assertEquals("No account is registered with this email", alertTitled(""));
        type(login, R.id.email, "not-an-email");
        login.findViewById(R.id.forgot_pwd).performClick();
        assertEquals("Email is invalid", ((android.widget.EditText) login.findViewById(R.id.email)).getError());
    }
}
