/*
 * Lets the user choose fasting days, start and end times, and whether start/end notifications are
 * on. Every change is written straight to SharedPref. If notifications are enabled, it then calls
 * NotificationHandler to rebuild the whole alarm schedule, and turning them off cancels all
 * alarms. Day choices are kept in the Calendar DAY_OF_WEEK string form used by
 * NotificationHandler. Three parallel lists translate between those numbers, the dialog's checkbox
 * positions and the displayed names. The days summary label is rebuilt with the same all/none/list
 * logic after loading and after the dialog's OK.
 */
package pl.quavelio.iftracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeSet;

public class SettingsActivity extends AppCompatActivity {

    private LinearLayout daysLayout, startLayout, endLayout;
    private TextView myFastTV, daysTV, hoursTV, daysChosenTV, hoursStartTV, hoursEndTV, startTV, endTV;
    private TimePickerDialog timePickerDialog;
    private Dialog daysDialog;
    private Typeface face;
    private CheckBox startEndNotificationCB;
    private String[] daysFullNames;
    /**
     * daysForCheckboxes maps a dialog position to a Calendar day string, and daysOfTheWeek
     * (abbreviations) and daysFullNames share those positions.
     */
    private LinkedList<String> daysOfTheWeek, daysForCheckboxes;
    /**
     * Each checkbox click edits savedDays directly. It is written to SharedPref only when OK is
     * pressed; Cancel reloads it from SharedPref.
     */
    private TreeSet<String> savedDays;
    /**
     * These mirror the saved times and give the time pickers their initial values, so each
     * onTimeSet must update them too.
     */
    int hourStart, hourEnd, minuteStart, minuteEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A resource flag locks the screen to portrait only on configurations that set it.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        face = Typeface.createFromAsset(getAssets(),
                "quicksandregular.ttf");

        hourStart = SharedPref.getHourStart();
        minuteStart = SharedPref.getMinuteStart();
        hourEnd = SharedPref.getHourEnd();
        minuteEnd = SharedPref.getMinuteEnd();

        myFastTV = findViewById(R.id.myFastTV);
        daysTV = findViewById(R.id.daysTV);
        hoursTV = findViewById(R.id.hoursTV);
        daysChosenTV = findViewById(R.id.daysChosenTV);
        hoursStartTV = findViewById(R.id.hoursStartTV);
        hoursEndTV = findViewById(R.id.hoursEndTV);
        startTV = findViewById(R.id.startTV);
        endTV = findViewById(R.id.endTV);
        startEndNotificationCB = findViewById(R.id.startEndNotificationCB);
        startLayout = findViewById(R.id.startLayout);
        endLayout = findViewById(R.id.endLayout);
        daysLayout = findViewById(R.id.daysLayout);

        myFastTV.setTypeface(face);
        daysTV.setTypeface(face);
        hoursTV.setTypeface(face);
        daysChosenTV.setTypeface(face);
        hoursStartTV.setTypeface(face);
        hoursEndTV.setTypeface(face);
        startTV.setTypeface(face);
        endTV.setTypeface(face);

        // The toolbar's title view is found by matching its text to the toolbar title, then given
        // the same font as the rest of the screen.
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View nextChild = toolbar.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToolbarTitle = (TextView) nextChild;
                if (textViewToolbarTitle.getText().equals(toolbar.getTitle())) {
                    textViewToolbarTitle.setTypeface(face);
                    break;
                }
            }
        }

        // getDays returns a fresh TreeSet, so the dialog's edits to savedDays do not change the
        // stored set until setDays is called.
        savedDays = SharedPref.getDays();

        daysOfTheWeek = new LinkedList<>();
        daysForCheckboxes = new LinkedList<>();

        // In Monday-first locales, Sunday ("1") is listed last.
        if (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY) {
            // The chosen arrays must have the same order as the number list. For example, in a
            // Monday-first locale indexOf("1") is 6, so Sunday's names are read from the last
            // array position.
            daysFullNames = getResources().getStringArray(R.array.days_of_the_week);
            daysOfTheWeek.addAll(Arrays.asList(this.getResources().getStringArray(R.array.days_of_the_week_abbr)));
            daysForCheckboxes.addAll(Arrays.asList("2", "3", "4", "5", "6", "7", "1"));
        } else {
            daysFullNames = getResources().getStringArray(R.array.days_of_the_week_sunday);
            daysOfTheWeek.addAll(Arrays.asList(this.getResources().getStringArray(R.array.days_of_the_week_abbr_sun)));
            daysForCheckboxes.addAll(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
        }

        // Seven days shows "all week" and zero shows "none"; otherwise the chosen days are joined
        // with a trailing space. The content description uses full names for accessibility.
        TreeSet<String> days = SharedPref.getDays();
        if (days.size() == 7) {
            daysChosenTV.setText(getString(R.string.all_week));
            daysChosenTV.setContentDescription(getString(R.string.all_week));
            daysChosenTV.setError(null);
        } else if (days.size() == 0) {
            daysChosenTV.setText(getString(R.string.none));
            daysChosenTV.setContentDescription(getString(R.string.none));
            // A non-null error is set only for the empty selection and cleared in the other two
            // cases.
            daysChosenTV.setError("");
        } else {
            StringBuilder shortNamesBuilder = new StringBuilder();
            StringBuilder fullNamesBuilder = new StringBuilder();
            // The TreeSet iterates in string order "1" to "7", so the label follows Calendar
            // numbering rather than the list order.
            for (String day : days) {
                shortNamesBuilder.append(daysOfTheWeek.get(daysForCheckboxes.indexOf(day)) + " ");
                fullNamesBuilder.append(daysFullNames[daysForCheckboxes.indexOf(day)] + " ");
            }
            daysChosenTV.setText(shortNamesBuilder.toString());
            daysChosenTV.setContentDescription(fullNamesBuilder.toString());
            daysChosenTV.setError(null);
        }
        // Only hour and minute matter to the short time format; the date part of the calendar is
        // today's and is ignored.
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourStart);
        calendar.set(Calendar.MINUTE, minuteStart);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        hoursStartTV.setText(formatter.format(calendar.getTimeInMillis()));
        calendar.set(Calendar.HOUR_OF_DAY, hourEnd);
        calendar.set(Calendar.MINUTE, minuteEnd);
        hoursEndTV.setText(formatter.format(calendar.getTimeInMillis()));

        daysLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogForDays();
            }
        });

        // The saved state is applied before the listener is attached, so loading the screen does
        // not trigger scheduling or cancelling.
        startEndNotificationCB.setChecked(SharedPref.getStartEndNotificationPreference());

        // The preference is saved before alarms are changed, because setAlarmsForFastNotification
        // and the other handlers read it back from SharedPref.
        startEndNotificationCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPref.setStartEndNotificationPreference(isChecked);

                if (isChecked) {
                    NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                    notificationHandler.setAlarmsForFastNotification();
                } else {
                    NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                    notificationHandler.cancelAllAlarms();
                }
            }
        });

        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePickerForStart();
            }
        });

        endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTimePickerForEnd();
            }
        });


    }

    /**
     * Builds the multi-choice day dialog from savedDays. Each checkbox edit goes into savedDays;
     * OK persists it, while Cancel discards it by reloading.
     */
    private void showDialogForDays() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_days));
        // With back and outside taps disabled, the dialog can only close through OK or Cancel, so
        // savedDays is always either saved or reloaded.
        builder.setCancelable(false);

        // Each saved day marks the checkbox at its position in daysForCheckboxes, using the same
        // index mapping as the labels.
        boolean[] booleanChosenDays = new boolean[7];
        for (String day : savedDays) {
            booleanChosenDays[daysForCheckboxes.indexOf(day)] = true;
        }

        builder.setMultiChoiceItems(daysFullNames, booleanChosenDays, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        if (isChecked) {
                            savedDays.add(daysForCheckboxes.get(which));

                        } else {
                            savedDays.remove(daysForCheckboxes.get(which));
                        }
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder shortNamesBuilder = new StringBuilder();
                        StringBuilder fullNamesBuilder = new StringBuilder();
                        // The days are saved before rescheduling, since
                        // setAlarmsForFastNotification reads them from SharedPref.
                        SharedPref.setDays(savedDays);
                        if (savedDays.size() == 7) {
                            daysChosenTV.setText(getString(R.string.all_week));
                            daysChosenTV.setContentDescription(getString(R.string.all_week));
                            daysChosenTV.setError(null);
                        } else if (savedDays.size() == 0) {
                            daysChosenTV.setText(getString(R.string.none));
                            daysChosenTV.setContentDescription(getString(R.string.none));
                            daysChosenTV.setError("");
                        } else {
                            for (String day : savedDays) {
                                shortNamesBuilder.append(daysOfTheWeek.get(daysForCheckboxes.indexOf(day)) + " ");
                                fullNamesBuilder.append(daysFullNames[daysForCheckboxes.indexOf(day)] + " ");
                            }
                            daysChosenTV.setText(shortNamesBuilder.toString());
                            daysChosenTV.setContentDescription(fullNamesBuilder.toString());
                            daysChosenTV.setError(null);
                        }
                        // Alarms are rebuilt only when notifications are enabled; otherwise the
                        // new days take effect when the checkbox is next turned on.
                        if (SharedPref.getStartEndNotificationPreference()) {
                            NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                            notificationHandler.setAlarmsForFastNotification();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reloading replaces the set edited by the checkbox clicks, so the
                                // next dialog opens with the stored selection.
                                savedDays = SharedPref.getDays();
                                dialog.dismiss();
                            }
                        }
                );
        daysDialog = builder.create();
        // The dialog is not shown if the activity is already finishing, because its window may no
        // longer be usable.
        if (!isFinishing())
            daysDialog.show();
    }

    @Override
    protected void onPause() {
        // A fade transition is applied while the activity is leaving.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens a time picker for the fast start, seeded from hourStart and minuteStart and using the
     * device's 12/24-hour setting. Choosing a time updates the label, the fields and the
     * preferences, then reschedules alarms if notifications are on.
     */
    private void createTimePickerForStart() {
        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                String formattedTime = formatter.format(calendar.getTime());
                hoursStartTV.setText(formattedTime);
                hourStart = hour;
                minuteStart = minute;
                SharedPref.setHourStart(hour);
                SharedPref.setMinuteStart(minute);

                if (SharedPref.getStartEndNotificationPreference()) {
                    NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                    notificationHandler.setAlarmsForFastNotification();
                }

            }
        }, hourStart, minuteStart, android.text.format.DateFormat.is24HourFormat(this));
        timePickerDialog.setTitle(getString(R.string.select_start_time));
        timePickerDialog.show();
    }

    /**
     * The end-time counterpart of createTimePickerForStart, working on hourEnd and minuteEnd and
     * the end-time preferences in the same order.
     */
    private void createTimePickerForEnd() {
        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                String formattedTime = formatter.format(calendar.getTime());
                hoursEndTV.setText(formattedTime);
                hourEnd = hour;
                minuteEnd = minute;
                SharedPref.setHourEnd(hour);
                SharedPref.setMinuteEnd(minute);

                if (SharedPref.getStartEndNotificationPreference()) {
                    NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
                    notificationHandler.setAlarmsForFastNotification();
                }

            }
        }, hourEnd, minuteEnd, android.text.format.DateFormat.is24HourFormat(this));
        timePickerDialog.setTitle(getString(R.string.select_end_time));
        timePickerDialog.show();
    }
}
