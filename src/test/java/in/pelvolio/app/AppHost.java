/*
 * Runs the app once outside a test suite. main drives the JUnit run method through JUnitCore, so
 * that Robolectric supplies the Android environment. run then boots the local fleet server, points
 * all three ApiPaths base URLs at it and resolves and starts the launcher activity. It lets the
 * activity's queued work finish, then walks the window's view tree to print its visible text.
 */
package in.pelvolio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fleet.server.FleetServer;
import in.pelvolio.app.utility.ApiPaths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for a run of the app (not a test): starts the stand-in fleet server on
 * 127.0.0.1, points the app's server settings at it, starts the manifest's launcher activity in
 * Robolectric as Android would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // Running the class through JUnitCore lets RobolectricTestRunner build the Android
        // environment. Each failure is printed as a trace, and the exit code is 0 only on success.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Built with 0, and its address is read back through baseUrl rather than fixed.
        FleetServer server = new FleetServer(0);
        ApiPaths.applicationBaseUrl = server.baseUrl();
        ApiPaths.websiteBaseUrl = server.baseUrl();
        ApiPaths.portalBaseUrl = server.baseUrl();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that matches MAIN and LAUNCHER; if nothing
        // matches, get(0) throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                launcher).setup().get();
        // Runs what the activity posted to the main looper during setup, so the printed views
        // include that work.
        ShadowLooper.idleMainLooper();
        System.out.println("Fleet server at " + server.baseUrl() + "; " + info.activityInfo.name + " shows:");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView shows its hint in parentheses instead; with no hint either,
            // nothing is printed for it.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
