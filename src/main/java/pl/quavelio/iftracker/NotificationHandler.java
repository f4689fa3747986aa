/*
 * Schedules and cancels the exact alarms that announce the start and end of a fast on each chosen
 * weekday. setAlarmsForFastNotification first calls cancelAllAlarms to drop the previous schedule,
 * then reads the start/end times and days from SharedPref. It builds one start and one end
 * broadcast to NotificationReceiver per day, registers them with AlarmManager, and stores their
 * request codes. The stored request codes are the only link between a later cancelAllAlarms and
 * the alarms it must remove, so the two methods depend on SharedPref's alarm id set staying in
 * step.
 */
package pl.quavelio.iftracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

class NotificationHandler {
    private Context context;

    NotificationHandler(Context context){
        this.context = context;
    }
    /**
     * Rebuilds the whole weekly schedule from the saved settings. The result is one start and one
     * end alarm per saved day, each at its next future occurrence.
     */
    void setAlarmsForFastNotification() {
        // Delete all old alarms
        cancelAllAlarms();

        // Define variables for converting
        Calendar calendarStart;
        Calendar calendarEnd;
        Calendar now;
        int dayOfTheWeekStart;
        int dayOfTheWeekEnd;

        // Get all needed saved values
        int hourStart = SharedPref.getHourStart();
        int minuteStart = SharedPref.getMinuteStart();
        int hourEnd = SharedPref.getHourEnd();
        int minuteEnd = SharedPref.getMinuteEnd();
        // Collects every request code registered below, so the next cancelAllAlarms can find these
        // broadcasts again.
        Set<Integer> alarmIds = new HashSet<>();
        TreeSet<String> savedDays = SharedPref.getDays();

        // Create alarm manager and intents for notifications
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The two intents are reused for every day; only the DAY and ALARM_ID extras change
        // between loop passes.
        Intent intentStart = new Intent(context, NotificationReceiver.class);
        intentStart.putExtra(Constants.TITLE, context.getString(R.string.fast_started));
        intentStart.putExtra(Constants.HOUR, hourStart);
        intentStart.putExtra(Constants.MINUTE, minuteStart);
        intentStart.putExtra(Constants.ALARM_TYPE, Constants.ALARM_START);
        Intent intentEnd = new Intent(context, NotificationReceiver.class);
        intentEnd.putExtra(Constants.TITLE, context.getString(R.string.fast_ended));
        intentEnd.putExtra(Constants.HOUR, hourEnd);
        intentEnd.putExtra(Constants.MINUTE, minuteEnd);
        intentEnd.putExtra(Constants.ALARM_TYPE, Constants.ALARM_END);

        // Declare pending intents
        PendingIntent pendingIntentStart;
        PendingIntent pendingIntentEnd;

        // Each saved day is a Calendar.DAY_OF_WEEK number stored as a string, "1" (Sunday) to "7"
        // (Saturday). An empty set schedules nothing and saves an empty id set.
        for (String day : savedDays) {
            // Set hour and minute for calendars
            calendarStart = Calendar.getInstance();
            calendarStart.set(Calendar.HOUR_OF_DAY, hourStart);
            calendarStart.set(Calendar.MINUTE, minuteStart);
            calendarStart.set(Calendar.SECOND, 0);
            // The 100 ms offset matches the +100 in the start id below. It keeps a start alarm
            // distinct from an end alarm set for the same day and time.
            calendarStart.set(Calendar.MILLISECOND, 100);
            calendarEnd = Calendar.getInstance();
            calendarEnd.set(Calendar.HOUR_OF_DAY, hourEnd);
            calendarEnd.set(Calendar.MINUTE, minuteEnd);
            calendarEnd.set(Calendar.SECOND, 0);
            calendarEnd.set(Calendar.MILLISECOND, 0);

            // Set days of the week in int for calendars
            dayOfTheWeekStart = Integer.valueOf(day);
            dayOfTheWeekEnd = Integer.valueOf(day);

            // Get now
            now = Calendar.getInstance();

            // Check if calendarEnd is before calendarStart (if end of the fast is at the next day)
            if (calendarEnd.getTimeInMillis() <= calendarStart.getTimeInMillis()) {
                // Both calendars are still on today, so end <= start means the fast ends the next
                // day. For example, start 20:00 and end 12:00 on day "3" gives an end day of 4;
                // Saturday (7) wraps to Sunday (1).
                if (Integer.valueOf(day) < Calendar.SATURDAY) {
                    dayOfTheWeekEnd += 1;
                } else {
                    dayOfTheWeekEnd = Calendar.SUNDAY;
                }
            }

            // Set calendars days of the week
            calendarStart.set(Calendar.DAY_OF_WEEK, dayOfTheWeekStart);
            calendarEnd.set(Calendar.DAY_OF_WEEK, dayOfTheWeekEnd);

            // Move start day to next week if set time is before now
            if (calendarStart.getTimeInMillis() <= now.getTimeInMillis()) {
                calendarStart.add(Calendar.DATE, 7);
            }

            // Move end day to next week if set time is before now
            if (calendarEnd.getTimeInMillis() <= now.getTimeInMillis()) {
                calendarEnd.add(Calendar.DATE, 7);
            }

            // Add extras to the intents
            intentStart.putExtra(Constants.DAY, dayOfTheWeekStart);
            intentEnd.putExtra(Constants.DAY, dayOfTheWeekEnd);

            // Create unique ids for pending intents for each day
            int pendingIntentStartId = dayOfTheWeekStart * 24 * 60 * 60 * 1000 + hourStart * 60 * 60 * 1000 + minuteStart * 60 * 1000 + 100;
            int pendingIntentEndId = dayOfTheWeekEnd * 24 * 60 * 60 * 1000 + hourEnd * 60 * 60 * 1000 + minuteEnd * 60 * 1000;

            intentStart.putExtra(Constants.ALARM_ID, pendingIntentStartId);
            intentEnd.putExtra(Constants.ALARM_ID, pendingIntentEndId);

            // Create pending intent for each day
            pendingIntentStart = PendingIntent.getBroadcast(context, pendingIntentStartId, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentEnd = PendingIntent.getBroadcast(context, pendingIntentEndId, intentEnd, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set alarms
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarStart.getTimeInMillis(), pendingIntentStart);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarEnd.getTimeInMillis(), pendingIntentEnd);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarStart.getTimeInMillis(), pendingIntentStart);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarEnd.getTimeInMillis(), pendingIntentEnd);
            }

            alarmIds.add(pendingIntentStartId);
            alarmIds.add(pendingIntentEndId);
        }
        // Persisting the ids replaces the previous set, which cancelAllAlarms has already cleared
        // at the top of this method.
        SharedPref.setAlarmIds(alarmIds);
        // The flag is cleared only after the whole schedule has been registered.
        AppController.wasForceClosed = false;

    }

    /**
     * Recreates each stored PendingIntent and cancels it. PendingIntent matching ignores extras,
     * so a bare intent with the same receiver and request code finds the scheduled one. Cancelling
     * in AlarmManager stops the alarm, and cancelling the PendingIntent itself removes the token.
     * The stored id set is not cleared here.
     */
    void cancelAllAlarms() {
        Set<Integer> alarmIds = SharedPref.getAlarmIds();

        for(Integer id: alarmIds){
            Intent intent = new Intent(context, NotificationReceiver.class);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            intent = new Intent(context, NotificationReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.cancel();
        }
    }

    /**
     * Cancels the single broadcast with this request code. NotificationReceiver calls it with the
     * ALARM_ID of the alarm that just fired.
     */
    void cancelPendingIntent(int alarmId){
        Intent intent = new Intent(context, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }
}
