/*
 * Robolectric tests of the settings screen. They cover the weekday summary and its error mark, the
 * multi-choice days dialog, the start and end time pickers, the notification checkbox and the up
 * arrow. After each change they check SharedPref and the number of alarms in the shadowed
 * AlarmManager. setUp clears the stored alarm ids and turns start/end notifications on, so each
 * saved change is expected to re-arm. open saves a 06:00–16:00 fast on the given days before
 * building the activity.
 */
package pl.quavelio.iftracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.quavelio.iftracker.MainActivityTest.setFast;
import static pl.quavelio.iftracker.MainActivityTest.shortTime;
import static pl.quavelio.iftracker.MainActivityTest.text;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Only hour and minute are set on today's date; the other fields keep their current values,
     * and callers read only hour and minute.
     */
    static Calendar time(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    static int scheduledAlarms() {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // This counts the alarms still scheduled in the shadowed AlarmManager.
        return shadowOf(alarmManager).getScheduledAlarms().size();
    }

    @Before
    public void setUp() {
        SharedPref.setAlarmIds(new HashSet<>());
        SharedPref.setStartEndNotificationPreference(true);
    }

    private SettingsActivity open(String... days) {
        setFast(time(6, 0), time(16, 0), days);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void daySummaryIsAllWeekNoneWithAnErrorMarkOrShortNames() {
        TextView summary = open(MainActivityTest.ALL_DAYS).findViewById(R.id.daysChosenTV);
        assertEquals("All week", summary.getText().toString());
        assertNull(summary.getError());

        summary = open().findViewById(R.id.daysChosenTV);
        assertEquals("None", summary.getText().toString());
        // With no days chosen, the summary reads None and carries an empty error, which marks the
        // field.
        assertEquals("", summary.getError().toString());

        summary = open("6", "1").findViewById(R.id.daysChosenTV);
        // Days are listed in week order whatever order they were saved in, each followed by a
        // space. The content description uses full day names.
        assertEquals("Sun Fri ", summary.getText().toString());
        assertEquals("Sunday Friday ", summary.getContentDescription().toString());
        assertNull(summary.getError());
    }

    @Test
    public void daysDialogSavesOnOkAndArmsTheAlarmsButNotOnCancel() {
        SettingsActivity activity = open("2");
        activity.findViewById(R.id.daysLayout).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index is weekday minus one, and the dialog opens with Monday ticked. Clicking items
        // 0, 1 and 3 ticks Sunday, unticks Monday and ticks Wednesday, so OK saves {"1", "4"}.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList("1", "4")), SharedPref.getDays());
        assertEquals("Sun Wed ", text(activity, R.id.daysChosenTV));
        // Two days, each with a start and an end alarm, give four.
        assertEquals(4, scheduledAlarms());

        activity.findViewById(R.id.daysLayout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tuesday is ticked and then Cancel is pressed, so neither the saved days nor the summary
        // may change.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<>(Arrays.asList("1", "4")), SharedPref.getDays());
        assertEquals("Sun Wed ", text(activity, R.id.daysChosenTV));

        // The cancelled tick is gone when the dialog opens again and OK is pressed.
        activity.findViewById(R.id.daysLayout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK with no clicks must still save {"1", "4"}.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new HashSet<>(Arrays.asList("1", "4")), SharedPref.getDays());
    }

    @Test
    public void timePickersSaveAndShowTheTimesAndRearmTheAlarms() {
        SettingsActivity activity = open("3");
        assertEquals(shortTime(time(6, 0)), text(activity, R.id.hoursStartTV));
        assertEquals(shortTime(time(16, 0)), text(activity, R.id.hoursEndTV));

        activity.findViewById(R.id.startLayout).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(20, 30);
        // The positive button saves the picked time and shows it on the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.endLayout).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(shortTime(time(20, 30)), text(activity, R.id.hoursStartTV));
        assertEquals(shortTime(time(8, 15)), text(activity, R.id.hoursEndTV));
        assertEquals(Arrays.asList(20, 30, 8, 15), Arrays.asList(SharedPref.getHourStart(),
                SharedPref.getMinuteStart(), SharedPref.getHourEnd(), SharedPref.getMinuteEnd()));
        // One fast day gives a start alarm and an end alarm.
        assertEquals(2, scheduledAlarms());
        Set<Integer> ids = SharedPref.getAlarmIds();
        // Start alarm code for Tuesday at 20:30: 3 × 86400000 + 1230 × 60000 + 100 = 259200000 +
        // 73800000 + 100 = 333000100.
        assertTrue(ids.toString(), ids.contains(3 * 86400000 + (20 * 60 + 30) * 60000 + 100));
    }

    @Test
    public void notificationCheckboxArmsAndCancelsTheAlarmsAndUpGoesBack() {
        // Turning the preference off before opening makes the box start unchecked.
        SharedPref.setStartEndNotificationPreference(false);
        SettingsActivity activity = open("2", "5");
        CheckBox checkBox = activity.findViewById(R.id.startEndNotificationCB);
        assertFalse(checkBox.isChecked());

        checkBox.performClick();
        assertTrue(SharedPref.getStartEndNotificationPreference());
        // Ticking arms start and end alarms for both days, four in all.
        assertEquals(4, scheduledAlarms());

        checkBox.performClick();
        assertFalse(SharedPref.getStartEndNotificationPreference());
        // Unticking cancels every alarm.
        assertEquals(0, scheduledAlarms());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
