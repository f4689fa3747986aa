/*
 * Links MainActivity and MainPresenter: the presenter pushes headline, clock text, window times
 * and progress into the view, and the view asks the presenter to start or cancel counting.
 */
package pl.quavelio.iftracker;

import android.content.Context;

public interface MainContract {

    interface MainViewContract {
        Context getContext();
        void setHeadlineTV(String headline);
        void setClockTV(String time);
        void setFromAndToTimeTV(String from, String to);
        void setProgressBarMax(long max);
        void setProgress(long progress);
    }

    interface MainPresenterContract {
        void cancelCounter();
        void decideWhatCounterToStartAndCalculateAllTimes();
    }
}
