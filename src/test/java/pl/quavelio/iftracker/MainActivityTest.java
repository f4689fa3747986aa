/*
 * Robolectric tests of the main screen. They cover the headline, countdown clock, from/to times
 * and progress bar in the fasting, eating-window and no-days states, and the menu's settings, rate
 * and about entries. They also cover when the rate dialog appears and how the ad consent choice
 * drives the ad view. The static helpers here are shared with AlarmsTest and SettingsActivityTest.
 * setUp resets the rate library's singleton and turns start/end notifications off. It also sets
 * consent to PERSONALIZED, so no consent form opens unless a test sets UNKNOWN.
 */
package pl.quavelio.iftracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Weekdays are stored as strings in Calendar.DAY_OF_WEEK numbering, with Sunday as "1".
     */
    static final String[] ALL_DAYS = {"1", "2", "3", "4", "5", "6", "7"};

    /** Saves a fast from start to end (their hours and minutes) on the given days. */
    static void setFast(Calendar start, Calendar end, String... days) {
        // Only the hour and minute of start and end are saved; their dates are dropped, so a start
        // one day back saves the same time as today.
        SharedPref.setDays(new HashSet<>(Arrays.asList(days)));
        SharedPref.setHourStart(start.get(Calendar.HOUR_OF_DAY));
        SharedPref.setMinuteStart(start.get(Calendar.MINUTE));
        SharedPref.setHourEnd(end.get(Calendar.HOUR_OF_DAY));
        SharedPref.setMinuteEnd(end.get(Calendar.MINUTE));
    }

    /** The current minute moved by the given minutes. */
    static Calendar minutesFromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // Zeroing seconds and milliseconds puts the times on whole minutes, matching the minute
        // precision of the saved fast.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    static String shortTime(Calendar calendar) {
        // This is the same short time format the screens are checked against, in the current
        // default locale.
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.getTime());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // The rate library keeps the first application it saw; each test gets its own.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Passing null as the target sets the static field, clearing the library's stored
        // instance.
        singleton.set(null, null);
        SharedPref.setStartEndNotificationPreference(false);
        // ConsentInformation.getInstance here ignores its context, so null is enough.
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    private MainActivity start() {
        // setup() drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void appStartsItsLauncherActivity() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof AppController);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The fast ran from an hour ago until an hour ahead on every day, so the screen must show
        // fasting.
        setFast(minutesFromNow(-60), minutesFromNow(60), ALL_DAYS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(activity.getString(R.string.fasting), text(activity, R.id.headlineTV));
    }

    @Test
    public void runningFastCountsDownAndSwitchesToTheEatingWindowWhenItEnds() {
        Calendar start = minutesFromNow(-60);
        Calendar end = minutesFromNow(3);
        setFast(start, end, ALL_DAYS);
        MainActivity activity = start();
        // Advancing one second lets the posted clock updates run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(activity.getString(R.string.fasting), text(activity, R.id.headlineTV));
        assertFalse(activity.findViewById(R.id.headlineTV).hasOnClickListeners());
        // With about three minutes left, the clock must read 00:00:ss to 00:03:ss. The message
        // argument shows the actual text if the check fails.
        assertTrue(text(activity, R.id.clockTV), text(activity, R.id.clockTV).matches("00:0[0-3]:\\d\\d"));
        assertEquals(shortTime(start), text(activity, R.id.fromTimeTV));
        assertEquals(shortTime(end), text(activity, R.id.toTimeTV));
        RoundCornerProgressBar progressBar = activity.findViewById(R.id.progress_1);
        // The maximum is the fast's length: from -60 to +3 minutes is 63 minutes, or 3780000 ms.
        // The progress is the elapsed time, just over 60 minutes.
        assertEquals(63 * 60000f, progressBar.getMax(), 0);
        assertTrue(progressBar.getProgress() > 60 * 60000f && progressBar.getProgress() < 62 * 60000f);

        // By the time this counter ends the saved fast has moved: now falls in its eating window.
        setFast(minutesFromNow(120), minutesFromNow(-60), ALL_DAYS);
        // Four minutes passes the three-minute end. The screen must then rebuild from the fast
        // saved above, where now lies in the eating window.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertEquals(activity.getString(R.string.eating_window), text(activity, R.id.headlineTV));
    }

    @Test
    public void eatingWindowRunsBetweenAnOvernightFastsEndAndNextStart() {
        // The overnight fast ended an hour ago and the next one starts in two hours, so now lies
        // in the eating window.
        Calendar start = minutesFromNow(120);
        Calendar end = minutesFromNow(-60);
        setFast(start, end, ALL_DAYS);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.eating_window), text(activity, R.id.headlineTV));
        assertEquals(shortTime(end), text(activity, R.id.fromTimeTV));
        assertEquals(shortTime(start), text(activity, R.id.toTimeTV));
        // The eating window runs from end to start: 60 + 120 = 180 minutes, or 10800000 ms.
        assertEquals(180 * 60000f, ((RoundCornerProgressBar) activity.findViewById(R.id.progress_1)).getMax(), 0);
    }

    @Test
    public void overnightFastFromTheWeeksLastDayRunsOnTheWeeksFirstDay() {
        // The start is 61 - 1440 minutes from now, yesterday at one minute past the end's time of
        // day. The fast therefore lasts 23 h 59 min and is still running.
        Calendar start = minutesFromNow(61 - 24 * 60);
        Calendar end = minutesFromNow(60);
        String[] weekdays = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        Locale locale = Locale.getDefault();
        // The week begins on the day the fast ends, so it starts on the week's last day.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + weekdays[end.get(Calendar.DAY_OF_WEEK) - 1]));
        try {
            // Only the start's weekday is chosen, so the running fast must be found on the day
            // before, across the week boundary.
            setFast(start, end, String.valueOf(start.get(Calendar.DAY_OF_WEEK)));
            MainActivity activity = start();
            assertEquals(activity.getString(R.string.fasting), text(activity, R.id.headlineTV));
            assertEquals(shortTime(start), text(activity, R.id.fromTimeTV));
            assertEquals(shortTime(end), text(activity, R.id.toTimeTV));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored to keep it from
            // leaking into later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void clockShowsDaysFromADayLeftOn() {
        // The only fast day is three days ahead, starting two minutes after now's time of day, so
        // the clock must count three days plus up to two minutes.
        Calendar start = minutesFromNow(3 * 24 * 60 + 2);
        setFast(start, minutesFromNow(3 * 24 * 60 + 62), String.valueOf(start.get(Calendar.DAY_OF_WEEK)));
        MainActivity activity = start();

        assertTrue(text(activity, R.id.clockTV), text(activity, R.id.clockTV).matches("3d 00:0[0-2]:\\d\\d"));
    }

    @Test
    public void withNoDaysTheHeadlineAsksForSetUpAndOpensSettings() {
        // No days are passed, so the saved set of days is empty.
        setFast(minutesFromNow(0), minutesFromNow(60));
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.set_up_your_fast_in_settings), text(activity, R.id.headlineTV));
        // With no fast set up, the clock and both times stay blank.
        assertEquals("", text(activity, R.id.clockTV));
        assertEquals("", text(activity, R.id.fromTimeTV));
        assertEquals("", text(activity, R.id.toTimeTV));
        activity.findViewById(R.id.headlineTV).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensSettingsRateAndAbout() {
        MainActivity activity = start();
        ShadowActivity shadowActivity = shadowOf(activity);

        shadowActivity.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());

        // With consent already set, no dialog has been shown yet, so the next dialog can only come
        // from the rate item.
        assertNull(ShadowDialog.getLatestDialog());
        shadowActivity.clickMenuItem(R.id.action_rate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowActivity.clickMenuItem(R.id.action_about);
        Intent about = shadowActivity.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about text is the app name and version name filled into about_text, which puts them
        // on two lines.
        assertEquals("IF Tracker\nVersion 1.0", text(aboutActivity, R.id.aboutTV));
        shadowOf(aboutActivity).clickMenuItem(android.R.id.home);
        // The home arrow must finish the about screen.
        assertTrue(aboutActivity.isFinishing());
    }

    @Test
    public void rateDialogShowsOnTheThirdLaunchOnceADayInstalled() {
        // Backdating the install date by one day and one second puts it past a one-day mark. The
        // rate dialog is then expected on the third start but not before.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - 1000).commit();

        start();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consentChoiceShowsTheMatchingAdAndIsKept() {
        // These are the expected texts of the ad view's first child, indexed by the form item
        // picked: 0 for personalized, 1 for non-personalized.
        String[] banners = {"Ad", "Ad (non-personalized)"};
        for (int choice = 0; choice < 2; choice++) {
            // Resetting to UNKNOWN each round makes the consent form open again.
            ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.UNKNOWN);
            MainActivity activity = start();
            // Picking an item saves that consent status and closes the form.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);

            AdView adView = activity.findViewById(R.id.adView);
            assertEquals(View.VISIBLE, adView.getVisibility());
            // Once the ad is shown, the loading spinner is hidden but keeps its space.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.adProgressBar).getVisibility());
            assertEquals(banners[choice], ((TextView) adView.getChildAt(0)).getText().toString());

            // The next start takes the kept choice and asks no more.
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            adView = start().findViewById(R.id.adView);
            assertEquals(View.VISIBLE, adView.getVisibility());
            assertEquals(banners[choice], ((TextView) adView.getChildAt(0)).getText().toString());
            // The latest dialog is still the old form, which proves the second start opened no new
            // one.
            assertEquals(form, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void formClosedWithoutChoiceHidesTheAdAndResumeAsksAgain() {
        ConsentInformation.getInstance(null).setConsentStatus(ConsentStatus.UNKNOWN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the form without a choice saves UNKNOWN as the consent status.
        form.cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adProgressBar).getVisibility());

        controller.pause().resume();
        // Resuming starts a new consent request: the ad view is held invisible and the spinner
        // shows while it waits.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adProgressBar).getVisibility());
        ShadowLooper.idleMainLooper();
        // Once the looper runs the queued consent answer, a new form has opened.
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog());
    }
}
