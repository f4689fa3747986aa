/*
 * Robolectric tests of the fast reminders. NotificationHandler arms a start alarm and an end alarm
 * for each chosen weekday, stores their request codes in SharedPref and can cancel them all.
 * MainActivity re-arms only when AppController.wasForceClosed is set. A fired end alarm posts a
 * notification, starts AlarmSettingService and has its PendingIntent cancelled, and that service
 * re-arms in the foreground and then stops itself. setUp clears the stored ids and turns start/end
 * notifications on before each test.
 */
package pl.quavelio.iftracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.quavelio.iftracker.MainActivityTest.setFast;
import static pl.quavelio.iftracker.MainActivityTest.shortTime;
import static pl.quavelio.iftracker.SettingsActivityTest.time;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private Application application;
    /**
     * This is the shadow of the app's AlarmManager, which lists every alarm still scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        alarms = shadowOf(application.getSystemService(AlarmManager.class));
        SharedPref.setAlarmIds(new HashSet<>());
        SharedPref.setStartEndNotificationPreference(true);
    }

    /** Checks that an alarm is set within the coming week, on the given weekday, at the given time. */
    private static void assertAlarm(ScheduledAlarm alarm, int dayOfWeek, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // The trigger must be strictly after now and no more than seven days of milliseconds
        // (604800000) ahead.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * 86400000L);
        calendar.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(dayOfWeek, calendar.get(Calendar.DAY_OF_WEEK));
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
    }

    @Test
    public void startAndEndAlarmPerDayWithIdsStoredAndAllCancelled() {
        // An overnight fast: Saturday's ends on Sunday.
        setFast(time(20, 0), time(8, 30), "4", "7");
        NotificationHandler handler = new NotificationHandler(application);
        // With fast days 4 and 7 running from 20:00 to 08:30, this is expected to schedule four
        // alarms.
        handler.setAlarmsForFastNotification();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(4, scheduled.size());
        Set<Integer> requestCodes = new HashSet<>();
        // Each row holds a weekday, an hour and a minute. Each 08:30 end falls on the day after
        // its start, so Saturday's fast (7) wraps round to Sunday (1).
        int[][] expected = {{4, 20, 0}, {5, 8, 30}, {7, 20, 0}, {1, 8, 30}};
        for (int[] alarm : expected) {
            // Expected request code: day times 86400000, plus the minute of the day in
            // milliseconds, plus 100 for the 20:00 start alarms. For {4, 20, 0} that gives
            // 345600000 + 72000000 + 100 = 417600100. The largest code stays below
            // Integer.MAX_VALUE.
            int id = alarm[0] * 86400000 + (alarm[1] * 60 + alarm[2]) * 60000 + (alarm[1] == 20 ? 100 : 0);
            ScheduledAlarm match = null;
            for (ScheduledAlarm candidate : scheduled) {
                // If no alarm carries the code, match stays null and assertAlarm fails with a
                // NullPointerException.
                if (shadowOf(candidate.operation).getRequestCode() == id) {
                    match = candidate;
                }
            }
            assertAlarm(match, alarm[0], alarm[1], alarm[2]);
            requestCodes.add(id);
        }
        // The stored ids must be exactly the four computed codes, with none extra.
        assertEquals(requestCodes, SharedPref.getAlarmIds());

        handler.cancelAllAlarms();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void mainScreenRearmsTheAlarmsOnlyAfterAProcessStart() {
        setFast(time(6, 0), time(16, 0), "2");
        AppController.wasForceClosed = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the flag clear, opening the main screen must not arm anything.
        assertEquals(0, alarms.getScheduledAlarms().size());

        AppController.wasForceClosed = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // One fast day gives a start alarm and an end alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Arming clears the flag, so later starts of the screen skip it.
        assertFalse(AppController.wasForceClosed);
    }

    @Test
    public void firedAlarmNotifiesStartsTheServiceAndIsCancelled() {
        setFast(time(6, 0), time(16, 45), "3");
        new NotificationHandler(application).setAlarmsForFastNotification();
        ScheduledAlarm end = alarms.getScheduledAlarms().get(0);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The end alarm is taken to be the one whose trigger time is a whole second. If none
            // is found, the first scheduled alarm is used.
            if (alarm.triggerAtTime % 1000 == 0) {
                end = alarm;
            }
        }
        alarms.fireAlarm(end);
        // This runs the main-looper work queued by the fired alarm before the notification and the
        // service start are checked.
        ShadowLooper.idleMainLooper();

        List<Notification> notifications = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("IFtrackerChannel", notification.getChannelId());
        assertEquals(application.getString(R.string.fast_ended), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the fast's end time, in the default locale's short format.
        assertEquals(shortTime(time(16, 45)), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AlarmSettingService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(end.operation).isCanceled());
    }

    @Test
    public void serviceRearmsTheAlarmsInTheForegroundThenStops() throws InterruptedException {
        setFast(time(6, 0), time(16, 0), "2", "6");
        // startCommand passes flags 0 and start id 1.
        AlarmSettingService service = Robolectric.buildService(AlarmSettingService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(application.getString(R.string.setting_reminders), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                application.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()).getImportance());
        // The test polls up to 100 times 50 ms, about five seconds, because the service may stop
        // itself after startCommand has returned.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Two days, each with a start and an end, give four alarms.
        assertEquals(4, alarms.getScheduledAlarms().size());
    }
}
