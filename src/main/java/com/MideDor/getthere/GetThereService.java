package com.MideDor.getthere;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * A service to run in the foreground when the app itself is running.
 *
 */
public class GetThereService extends Service {

    private static final String TAG = "GT";

    /**
     * ID used for the notification to start service in the foreground.
     */
    protected static final int FOREGROUND_ID = 1;

    /**
     * Notification ID identifying the background service.
     */
    protected static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * Name of the notification channel used by the service.
     */
    public static final String SERVICE_NOTIFICATION_CHANNEL = "Recording service";

    /**
     * Starts the service in the foreground with a minimal-priority notification.
     * <br>
     * @return The standard sticky code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String contentTitle = getResources().getString(R.string.app_name);
        Intent i = new Intent(getApplicationContext(), DummyActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
        Notification notification;

        if (Util.androidVersionAtLeastOreo()) {
            // From Android 8.0 on, a notification needs a channel
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel ID doubles as its user-visible name. Recreating an existing channel does
            // not add a second one.
            NotificationChannel notChan = new android.app.NotificationChannel(SERVICE_NOTIFICATION_CHANNEL, SERVICE_NOTIFICATION_CHANNEL,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNM.createNotificationChannel(notChan);
            notification = new Notification.Builder(this, SERVICE_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(contentTitle)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pi) // tapping the notification goes through DummyActivity
                    .setAutoCancel(true)
                    .build();
        }
        else {
            // Before Android 8.0 there are no channels, so the channel ID is ignored and
            // PRIORITY_MIN sets how prominent the notification is.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SERVICE_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(contentTitle)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pi) // tapping the notification goes through DummyActivity
                    .setAutoCancel(true); // removes notification when clicked;
            notification = builder.build();
        }
        // Promotes the service to the foreground. The same ID is used on every start, so later
        // starts update one notification rather than adding another.
        startForeground(FOREGROUND_ID, notification);
        // Asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    /**
     * We get here if user pulls the app off the swipe list; we get rid of the service.
     *
     * @param rootIntent The intent that started the task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping leads to onDestroy, which ends the whole process.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // When we go away, get rid of the notification
        stopForeground(true);
        // Ends the entire process, including any activities, not just the service.
        System.exit(0); // make absolutely certain the app goes away
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
