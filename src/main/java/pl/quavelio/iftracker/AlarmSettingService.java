/*
 * Re-arms the fast start and end alarms off the main thread and then shuts itself down. Each start
 * command spawns a thread that, when the start/end notification preference is on, has
 * NotificationHandler set the alarms, then drops the foreground state and calls stopSelf. On
 * Android O and later, onCreate first creates the low-importance channel and enters the foreground
 * with its notification, which that thread later removes.
 */
package pl.quavelio.iftracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class AlarmSettingService extends Service {
    /**
     * Holds the service itself so the anonymous Runnable in onStartCommand can hand it to
     * NotificationHandler.
     */
    Context context = this;

    @Override
    public void onCreate() {
        super.onCreate();
        //on Android O and later the service runs in the foreground with a low-importance notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelName = getString(R.string.fast_started_ended_notifications);
            NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID_LOW, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, Constants.CHANNEL_ID_LOW);

            notification = builder.setSmallIcon(R.drawable.ic_silverware_variant_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.setting_reminders))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();

            // The ID given here names the notification that stopForeground(true) later removes.
            startForeground(9999999, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Runnable r = new Runnable() {
            public void run() {
                if (SharedPref.getStartEndNotificationPreference()) {
                    NotificationHandler notificationHandler = new NotificationHandler(context);
                    notificationHandler.setAlarmsForFastNotification();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForeground(true);
                }

                // stopSelf() with no start ID stops the service even if another start command's
                // thread is still running.
                stopSelf();
            }
        };
        new Thread(r).start();

        // If the process is killed, START_STICKY lets the system recreate the service and call
        // this again, possibly with a null intent; the intent is never read, so that case runs the
        // same way.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
