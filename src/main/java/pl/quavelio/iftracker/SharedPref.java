/*
 * Static wrapper around one SharedPreferences file named after the package. It holds the fasting
 * times, days, notification switch and the request codes of scheduled alarms. init must run before
 * any getter or setter, because both static fields start null. All setters share one editor and
 * call apply, so writes are saved asynchronously.
 */
package pl.quavelio.iftracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SharedPref {
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    /**
     * Repeated calls keep the first instance, so the file and editor are created once per process.
     */
    static void init(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
    }

    static void setHourStart(int hour) {
        editor.putInt(Constants.HOUR_START, hour);
        editor.apply();
    }

    static void setHourEnd(int hour) {
        editor.putInt(Constants.HOUR_END, hour);
        editor.apply();
    }

    static void setMinuteStart(int minute) {
        editor.putInt(Constants.MINUTE_START, minute);
        editor.apply();
    }

    static void setMinuteEnd(int minute) {
        editor.putInt(Constants.MINUTE_END, minute);
        editor.apply();
    }

    /**
     * The days are stored as Calendar day strings "1" to "7".
     */
    protected static void setDays(Set<String> days) {
        editor.putStringSet(Constants.SELECTED_DAYS, days);
        editor.apply();
    }

    /**
     * Without saved values the fast runs from 06:00 to 16:00, since the minute getters default to
     * 0.
     */
    static int getHourStart() {
        return sharedPreferences.getInt(Constants.HOUR_START, 6);
    }

    static int getHourEnd() {
        return sharedPreferences.getInt(Constants.HOUR_END, 16);
    }

    static int getMinuteStart() {
        return sharedPreferences.getInt(Constants.MINUTE_START, 0);
    }

    static int getMinuteEnd() {
        return sharedPreferences.getInt(Constants.MINUTE_END, 0);
    }

    /**
     * The stored set is copied into a new TreeSet. Callers may then modify and sort it without
     * touching the set returned by getStringSet. With nothing saved it is empty.
     */
    protected static TreeSet getDays() {
        TreeSet<String> days = new TreeSet<>();
        days.addAll(sharedPreferences.getStringSet(Constants.SELECTED_DAYS, new HashSet<>()));
        return days;
    }

    static void setStartEndNotificationPreference(boolean value) {
        editor.putBoolean(Constants.FAST_NOTIFICATION, value);
        editor.apply();
    }

    static boolean getStartEndNotificationPreference() {
        // Notifications count as enabled until the user turns them off.
        return sharedPreferences.getBoolean(Constants.FAST_NOTIFICATION, true);
    }

    /**
     * SharedPreferences has no integer-set type, so ids are stored as decimal strings.
     */
    static void setAlarmIds(Set<Integer> alarmIds) {
        Set<String> stringAlarmIds = new HashSet<>();
        for(Integer integerId: alarmIds){
            stringAlarmIds.add(String.valueOf(integerId));
        }
        editor.putStringSet(Constants.ALARM_IDS, stringAlarmIds);
        editor.apply();
    }

    /**
     * Parses the stored strings back to integers and returns an empty set when nothing has been
     * saved yet.
     */
    static Set<Integer> getAlarmIds() {
        Set<String> stringSet = new HashSet<>();
        stringSet.addAll(sharedPreferences.getStringSet(Constants.ALARM_IDS, new HashSet<>()));
        Set<Integer> integerAlarmIds = new HashSet<>();
        for(String stringId: stringSet){
            integerAlarmIds.add(Integer.valueOf(stringId));
        }
        return integerAlarmIds;
    }
}
