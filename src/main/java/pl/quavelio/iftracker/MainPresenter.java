/*
 * Works out from the stored schedule whether the user is fasting or in the eating window right
 * now, and runs a one-second CountDownTimer to the next switch.
 * decideWhatCounterToStartAndCalculateAllTimes fills timeLeftInMillis and
 * wholeTimeWindowLengthInMillis, then starts one of the two counters, which read those fields.
 * Each tick pushes the remaining time and the elapsed progress to the view. When a counter
 * finishes it calls the decide method again, so windows follow one another until cancelCounter is
 * called.
 */
package pl.quavelio.iftracker;

import android.os.CountDownTimer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainPresenter implements MainContract.MainPresenterContract{

    MainContract.MainViewContract view;
    /**
     * Only one timer runs at a time: each start cancels the previous one first.
     */
    private CountDownTimer counter;

    private long timeLeftInMillis;
    /**
     * Full length of the current window. The view uses it as the progress bar max, and ticks
     * subtract the remaining time from it to get elapsed progress.
     */
    private long wholeTimeWindowLengthInMillis;

    MainPresenter(MainContract.MainViewContract view) {
        this.view = view;
    }

    private void startFastCounter() {
        view.setHeadlineTV(view.getContext().getString(R.string.fasting));
        cancelCounter();

        counter = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time: 93784000 ms gives 26 h, the 184000 ms left gives 3
                // min, and the last 4000 ms gives 4 s. At 24 h or more the days format is used,
                // here 1 day 2 h 3 min 4 s.
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long rest = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(rest);
                rest -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(rest);

                String time;
                if (hours < 24) {
                    time = String.format(view.getContext().getString(R.string.time_format_1), hours, minutes, seconds);
                } else {
                    long days = hours / 24;
                    hours %= 24;
                    time = String.format(view.getContext().getString(R.string.time_format_2), days, hours, minutes, seconds);
                }
                view.setClockTV(time);
                view.setProgress(wholeTimeWindowLengthInMillis - millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Computes the next window and starts its counter, so the screen moves straight
                // on.
                decideWhatCounterToStartAndCalculateAllTimes();
                view.setProgress(wholeTimeWindowLengthInMillis);
            }
        }.start();
    }

    private void formatTimes(long timeStart, long timeEnd) {

        // SHORT style for the default locale gives only the time of day, without the date.
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        String timeStartString = dateFormat.format(timeStart);
        String timeEndString = dateFormat.format(timeEnd);

        view.setFromAndToTimeTV(timeStartString, timeEndString);
    }

    /**
     * Same as startFastCounter except for the headline.
     */
    private void startEatingWindowCounter() {
        view.setHeadlineTV(view.getContext().getString(R.string.eating_window));
        cancelCounter();

        counter = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                long rest = millisUntilFinished - TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(rest);
                rest -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(rest);

                String time;
                if (hours < 24) {
                    time = String.format(view.getContext().getString(R.string.time_format_1), hours, minutes, seconds);
                } else {
                    long days = hours / 24;
                    hours %= 24;
                    time = String.format(view.getContext().getString(R.string.time_format_2), days, hours, minutes, seconds);
                }
                view.setClockTV(time);
                view.setProgress(wholeTimeWindowLengthInMillis - millisUntilFinished);
            }

            @Override
            public void onFinish() {
                decideWhatCounterToStartAndCalculateAllTimes();
                view.setProgress(wholeTimeWindowLengthInMillis);
            }
        }.start();
    }

    @Override
    public void cancelCounter() {
        // counter is null until the first window starts.
        if (counter != null) {
            counter.cancel();
        }
    }

    @Override
    public void decideWhatCounterToStartAndCalculateAllTimes() {
        int hourStart = SharedPref.getHourStart();
        int hourEnd = SharedPref.getHourEnd();
        int minuteStart = SharedPref.getMinuteStart();
        int minuteEnd = SharedPref.getMinuteEnd();

        Set<String> selectedDays = SharedPref.getDays();

        // With no days selected there is no schedule, so the setup prompt is shown and the times
        // are cleared.
        if (!selectedDays.isEmpty()) {

            List<Long> timesStartForCalc = new ArrayList<>();
            List<Long> timesEndForCalc = new ArrayList<>();

            Calendar currentCal = Calendar.getInstance();

            // Each stored day is a Calendar.DAY_OF_WEEK number as a string; setting it moves the
            // calendar to that weekday within the current week, keeping the chosen time.
            for (String sDay : selectedDays) {
                Calendar startCal = Calendar.getInstance();
                startCal.set(Calendar.HOUR_OF_DAY, hourStart);
                startCal.set(Calendar.MINUTE, minuteStart);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                startCal.set(Calendar.DAY_OF_WEEK, Integer.valueOf(sDay));

                Calendar endCal = Calendar.getInstance();
                endCal.set(Calendar.HOUR_OF_DAY, hourEnd);
                endCal.set(Calendar.MINUTE, minuteEnd);
                endCal.set(Calendar.SECOND, 0);
                endCal.set(Calendar.MILLISECOND, 0);
                endCal.set(Calendar.DAY_OF_WEEK, Integer.valueOf(sDay));

                // An end not after the start means the fast runs past midnight: start 20:00 and
                // end 12:00 put the end at 12:00 the next day.
                if (endCal.getTimeInMillis() <= startCal.getTimeInMillis()) {
                    endCal.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Such an end on the week's last day falls in the next week. If it is still ahead
                // a week earlier, that earlier one is taken, so that its copy below lands before now.
                endCal.add(Calendar.DAY_OF_MONTH, -7);
                // If that week-earlier end has already passed, the original end is restored.
                if (endCal.getTimeInMillis() <= currentCal.getTimeInMillis()) {
                    endCal.add(Calendar.DAY_OF_MONTH, 7);
                }

                timesStartForCalc.add(startCal.getTimeInMillis());
                timesEndForCalc.add(endCal.getTimeInMillis());

                // The second copy is shifted a week to the other side of now, so each day gives
                // one start at or before now and one after. For example, with now on Wednesday
                // 10:00 and a Monday start at 20:00, this Monday has passed, so next Monday is
                // added. The end copy follows the same rule.
                if (startCal.getTimeInMillis() <= currentCal.getTimeInMillis()) {
                    startCal.add(Calendar.DAY_OF_MONTH, 7);
                } else {
                    startCal.add(Calendar.DAY_OF_MONTH, -7);
                }

                if (endCal.getTimeInMillis() <= currentCal.getTimeInMillis()) {
                    endCal.add(Calendar.DAY_OF_MONTH, 7);
                } else {
                    endCal.add(Calendar.DAY_OF_MONTH, -7);
                }

                timesStartForCalc.add(startCal.getTimeInMillis());
                timesEndForCalc.add(endCal.getTimeInMillis());
            }

            // Equal times are dropped through a HashSet, which loses order; the sorts below
            // restore it.
            Set<Long> uniqueTimes = new HashSet<>();
            uniqueTimes.addAll(timesStartForCalc);
            timesStartForCalc.clear();
            timesStartForCalc.addAll(uniqueTimes);
            uniqueTimes.clear();
            uniqueTimes.addAll(timesEndForCalc);
            timesEndForCalc.clear();
            timesEndForCalc.addAll(uniqueTimes);

            Collections.sort(timesStartForCalc);
            Collections.sort(timesEndForCalc);

            long nextTimeStart = 0;
            long nextTimeEnd = 0;
            long timeStartLast = 0;
            long timeEndLast = 0;

            // The first start after now is the next one, and the one before it is the last. Index
            // i-1 always exists because every day put a start at or before now into the list, and
            // those sort first; the ends below work the same way.
            for(int i = 0; i < timesStartForCalc.size(); i++) {
                if (timesStartForCalc.get(i) > currentCal.getTimeInMillis()) {
                    nextTimeStart = timesStartForCalc.get(i);
                    timeStartLast = timesStartForCalc.get(i-1);
                    break;
                }
            }

            for (int i = 0; i < timesEndForCalc.size(); i++) {
                if (timesEndForCalc.get(i) > currentCal.getTimeInMillis()) {
                    nextTimeEnd = timesEndForCalc.get(i);
                    timeEndLast = timesEndForCalc.get(i-1);
                    break;
                }
            }

            // Whichever boundary comes sooner gives the current window, with a tie going to
            // fasting. For example, with start 20:00, end 12:00, every day selected and now at
            // 15:00, the next start at 20:00 today comes before the next end at 12:00 tomorrow.
            // The eating window then runs from 12:00 to 20:00, 8 h long with 5 h left; at 22:00
            // the fast runs from 20:00 to 12:00, 16 h long with 14 h left.
            if (nextTimeStart < nextTimeEnd) {
                timeLeftInMillis = nextTimeStart - currentCal.getTimeInMillis();
                wholeTimeWindowLengthInMillis = nextTimeStart - timeEndLast;

                startEatingWindowCounter();
                formatTimes(timeEndLast, nextTimeStart);
            } else {
                timeLeftInMillis = nextTimeEnd - currentCal.getTimeInMillis();
                wholeTimeWindowLengthInMillis = nextTimeEnd - timeStartLast;

                startFastCounter();
                formatTimes(timeStartLast, nextTimeEnd);
            }

            view.setProgressBarMax(wholeTimeWindowLengthInMillis);

        } else {
            view.setHeadlineTV(view.getContext().getResources().getString(R.string.set_up_your_fast_in_settings));
            view.setFromAndToTimeTV("", "");
            view.setClockTV("");
        }
    }

}
