/*
 * Turns each incoming push message into a system notification, and stores the messaging token.
 * onMessageReceived reads the title and message from the data payload. It picks either the siren
 * sound or the default notification sound from the "pref_safe_mode_siren" default preference. On
 * Android O and later it registers the matching channel before posting. onNewToken writes each new
 * token into the same default preferences under "fcm_token".
 */
package in.pelvolio.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.MainActivity;

/**
 * Posts one notification for each incoming message, on channel "1312", or "1313" with the siren. A
 * newer message replaces the one already shown because the notification id is always 1.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String title;
        String message;
        Uri soundUriTone;

        // Both values come from the data payload map, so a key that is absent yields null and the
        // notification is posted without that text.
        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("message");

        // Builds an android.resource URI from this app's package name and a fixed path segment; it
        // is used only when the siren preference is on.
        soundUriTone = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131623937");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
        // This channel id must match the one created below for Android O and later; there, the
        // channel's sound and vibration apply instead of the builder's. A channel keeps the sound
        // it was first created with, so each sound has its own channel.
        String channelId = prefs.getBoolean("pref_safe_mode_siren", false) ? "1313" : "1312";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        // Values are millisecond durations that alternate wait and vibrate, starting with a wait:
        // 1 s pause, 1 s buzz, 1 s pause, 1 s buzz, 1 s pause. This builder pattern applies before
        // Android O; from O the channel's copy below is used.
        notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.appicon2);
        // Tapping the notification removes it as well as opening the activity.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        // Below Android O this builder sound is what plays, so it must agree with the channel
        // branch further down for both platform paths to sound the same.
        if(prefs.getBoolean("pref_safe_mode_siren", false)) {
            notificationBuilder.setSound(soundUriTone);
        }
        else {
            notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        Intent resultIntent = new Intent(this, MainActivity.class);

        // Request code 0 and flags 0 make every notification reuse one pending intent that opens
        // MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // This runs on every message. Registering an id that already exists only refreshes its
        // name and description, so the importance, vibration and sound set here take effect only
        // when "1312" or "1313" is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Critical Alerts", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Displays critical alerts subscribed by the user");
            long[] v = {1000, 1000, 1000, 1000, 1000};
            notificationChannel.setVibrationPattern(v);
            notificationChannel.enableVibration(true);
            // Sonification content with notification usage plays the channel sound on the
            // notification audio stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            if(prefs.getBoolean("pref_safe_mode_siren", false))
                notificationChannel.setSound(soundUriTone, audioAttributes);
            else
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        // Overwrites any earlier token. apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
        prefs.edit().putString("fcm_token", token).apply();
    }
}
