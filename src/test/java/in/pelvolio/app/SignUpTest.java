/*
 * Robolectric tests of the sign-up screen. They cover a successful sign-up whose account can then
 * log in, the server and form refusals, how a QR scan result is split into serial and licence
 * numbers, and the installation-type and terms controls.
 */
package in.pelvolio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.zxing.client.android.Intents;

import in.pelvolio.app.activity.SignUpActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign up. */
public class SignUpTest extends AppTestCase {

    /**
     * Launches a fresh sign-up screen and fills every field with fixed device details. Only the
     * email and both password fields vary between calls.
     */
    private SignUpActivity fill(String email, String password, String confirm) {
        SignUpActivity screen = launch(SignUpActivity.class, null);
        type(screen, R.id.serial_num, "SN900");
        type(screen, R.id.license_num, "LIC900");
        type(screen, R.id.reg_num, "KA05 ZZ 9000");
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        type(screen, R.id.confirm_pwd, confirm);
        return screen;
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a field with no error never
     * equals an expected message.
     */
    private static String error(Activity activity, int id) {
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    @Test
    public void signUpAddsAnAccountThatLogsIn() {
        // Sign-up succeeds once an alert whose message starts with "Thank you" appears. Its
        // neutral button finishes the screen, and the new credentials then log in.
        SignUpActivity screen = fill("new.driver@mail.example", "Drive@1", "Drive@1");
        screen.findViewById(R.id.sign_up).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Thank you"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(true, screen.isFinishing());
        login("new.driver@mail.example", "Drive@1");
    }

    @Test
    public void signUpRefusals() {
        // The suite's existing EMAIL is refused by the server with an alert. The later refusals
        // are field errors raised on the screen before any request is sent.
        SignUpActivity screen = fill(EMAIL, "Drive@1", "Drive@1");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("This email is already registered", alertTitled("SignUp Error"));

        type(screen, R.id.email, "not-an-email");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Email is invalid", error(screen, R.id.email));

        type(screen, R.id.email, "other@mail.example");
        type(screen, R.id.confirm_pwd, "Other");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Passwords are not matching", error(screen, R.id.confirm_pwd));
    }

    @Test
    public void scanFillsSerialAndLicence() {
        SignUpActivity screen = launch(SignUpActivity.class, null);
        screen.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scan.getAction());

        // The scan result is split at the slash, "SN123/LIC9" giving serial SN123 and licence
        // LIC9. "SN456/" leaves the licence empty, a result with no slash is refused with a toast,
        // and a cancelled scan toasts instead of filling anything.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SN123/LIC9"));
        assertEquals("SN123", ((EditText) screen.findViewById(R.id.serial_num)).getText().toString());
        assertEquals("LIC9", ((EditText) screen.findViewById(R.id.license_num)).getText().toString());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SN456/"));
        assertEquals("SN456", ((EditText) screen.findViewById(R.id.serial_num)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.license_num)).getText().toString());

        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SN123"));
        assertEquals("Invalid QR code", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("OOPS...you cancelled the scanning", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installationTypeAndTerms() throws Exception {
        SignUpActivity screen = launch(SignUpActivity.class, null);
        // twoWireInstallation is private, so reflection reads it. The non-OBD choice stores "1"
        // and the OBD choice stores "0".
        java.lang.reflect.Field installation = SignUpActivity.class.getDeclaredField("twoWireInstallation");
        installation.setAccessible(true);
        screen.findViewById(R.id.non_obd).performClick();
        assertEquals("1", installation.get(screen));
        screen.findViewById(R.id.obd).performClick();
        assertEquals("0", installation.get(screen));

        screen.findViewById(R.id.terms).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and Conditions", String.valueOf(shadowOf(terms).getTitle()));
    }
}
