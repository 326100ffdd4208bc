/*
 * Stand-in for the analytics SDK's session reporter: the real one sends app sessions to an
 * analytics service, which can't be had here. This one only logs the start.
 */
package analytics.sdk.core;

import android.app.Application;
import android.util.Log;

public class SessionReporter {

    public static void startSession(Application application, String appKey) {
        Log.i("SessionReporter", "session started for " + application.getPackageName());
    }
}
