/*
 * Receives the alarm broadcasts scheduled by NotificationHandler and shows a high-priority
 * notification. Its title comes from the intent and its text is the formatted alarm time. After
 * posting, it starts AlarmSettingService and then cancels the PendingIntent of the alarm that
 * fired, using the ALARM_ID extra. Tapping the notification opens MainActivity.
 */
package pl.quavelio.iftracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_ONE_SHOT makes the tap intent usable once; FLAG_UPDATE_CURRENT
        // reuses an existing one with that code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence name = context.getString(R.string.fast_started_ended_notifications);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Android O, sound and importance belong to the channel, so they are set there;
        // earlier versions set them on the builder instead. Re-creating a channel with an existing
        // id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        } else {
            notificationBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // The time text is rebuilt from the HOUR and MINUTE extras rather than the current clock.
        // If either extra is missing it falls back to -1, which Calendar rolls back into the
        // previous hour or day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, intent.getIntExtra(Constants.HOUR, -1));
        calendar.set(Calendar.MINUTE, intent.getIntExtra(Constants.MINUTE, -1));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());

        notificationBuilder
                .setSmallIcon(R.drawable.ic_silverware_variant_white_24dp)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentText(formattedTime)
                .setContentIntent(pendingIntent)
                .setContentTitle(intent.getStringExtra(Constants.TITLE));


        // The fixed id 0 means a new start or end notification replaces the one still showing.
        notificationManager.notify(0, notificationBuilder.build());

        Intent startAlarmServiceIntent = new Intent(context, AlarmSettingService.class);
        // On Android O and later a background start must use startForegroundService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(startAlarmServiceIntent);
        } else {
            context.startService(startAlarmServiceIntent);
        }

        NotificationHandler notificationHandler = new NotificationHandler(context.getApplicationContext());
        // If ALARM_ID is absent this cancels request code -1, which matches none of the ids
        // NotificationHandler computes.
        notificationHandler.cancelPendingIntent(intent.getIntExtra(Constants.ALARM_ID, -1));
    }

}
