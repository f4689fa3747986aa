/*
 * Shows the current fasting or eating window and hosts the banner ad. onCreate binds the views,
 * creates a MainPresenter, starts the ad consent check and applies a bundled font. onResume has
 * the presenter compute the window and start its per-second counter, and onPause cancels it; the
 * presenter drives the screen through the MainViewContract setters. Ad display moves through a
 * consent lookup, an optional consent form, and then a personalized or non-personalized request,
 * with listeners switching the ad view between hidden, loading and shown.
 */
package pl.quavelio.iftracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import hotchemi.android.rate.AppRate;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements MainContract.MainViewContract {

    private RoundCornerProgressBar progressBar;
    private TextView clockTV;
    private TextView fromTV;
    private TextView toTV;
    private TextView fromTimeTV;
    private TextView toTimeTV;
    private TextView timeHeadlineTV;
    private TextView headlineTV;

    private MainPresenter presenter;
    private Typeface face;
    private AdView adView;

    /**
     * Kept in a field so the form's own load callback can reach it through showForm.
     */
    private ConsentForm form;

    /**
     * Spinner shown in the ad's place while an ad loads; see the three visibility helpers below.
     */
    private ProgressBar adProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundColor(Color.TRANSPARENT);

        presenter = new MainPresenter(this);

        // The boolean resource can differ by configuration qualifiers, so only configurations that
        // set it are locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        adProgressBar = findViewById(R.id.adProgressBar);
        adView = findViewById(R.id.adView);
        // The consent check answers asynchronously and its callbacks touch adView and
        // adProgressBar, so both are bound just before it starts.
        checkForConsent();

        clockTV = findViewById(R.id.clockTV);
        fromTV = findViewById(R.id.fromTV);
        toTV = findViewById(R.id.toTV);
        fromTimeTV = findViewById(R.id.fromTimeTV);
        toTimeTV = findViewById(R.id.toTimeTV);
        timeHeadlineTV = findViewById(R.id.timeHeadlineTV);
        headlineTV = findViewById(R.id.headlineTV);
        progressBar = findViewById(R.id.progress_1);

        progressBar.setProgressColor(getResources().getColor(R.color.colorAccent));
        progressBar.setProgressBackgroundColor(Color.parseColor("#ffffff"));

        face=Typeface.createFromAsset(getAssets(),"quicksandregular.ttf");

        // The toolbar gives no direct handle to its title view, so its children are scanned for a
        // TextView whose text equals the title; if none matches, the title keeps its default font.
        int childCount =  myToolbar.getChildCount();
        TextView tv = null;
        for (int i = 0; i < childCount; i++) {

            View view = myToolbar.getChildAt(i);
            if (view instanceof TextView) {
                tv = (TextView) view;
                if (tv.getText().equals(myToolbar.getTitle())) {
                    tv.setTypeface(face);
                    break;
                }
            }

        }

        clockTV.setTypeface(face);
        fromTV.setTypeface(face);
        toTV.setTypeface(face);
        timeHeadlineTV.setTypeface(face);
        fromTimeTV.setTypeface(face);
        toTimeTV.setTypeface(face);
        headlineTV.setTypeface(face);

        // Rate prompt rules: at least 1 day after install and 3 launches, with a 2-day wait after
        // the user picks later. monitor() counts this launch, and the next call shows the dialog
        // only when those conditions hold.
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else if(id == R.id.action_rate) {
            // Shows the rate dialog at once, without the install and launch conditions.
            AppRate.with(this).showRateDialog(this);
            return true;
        } else if(id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The three helpers set the ad area's states. Both views gone means no ad will show; ad
     * invisible with spinner visible means an ad is loading; ad visible with spinner invisible
     * means an ad is showing. INVISIBLE keeps layout space, GONE does not.
     */
    private void setAdViewAndProgressBarToGone() {
        adView.setVisibility(View.GONE);
        adProgressBar.setVisibility(View.GONE);
    }

    private void setAdViewToVisible() {
        adView.setVisibility(View.VISIBLE);
        adProgressBar.setVisibility(View.INVISIBLE);
    }

    private void setAdViewToInvisible() {
        adView.setVisibility(View.INVISIBLE);
        adProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // GONE means an earlier consent or load attempt gave up, so the loading state is set and
        // consent is checked again. VISIBLE means an ad is showing and only needs resuming. A view
        // that is still INVISIBLE is left loading.
        if (adView != null) {
            if (adView.getVisibility() == View.GONE) {
                setAdViewToInvisible();
                checkForConsent();
            } else if(adView.getVisibility() == View.VISIBLE){
                adView.resume();
            }
        }

        // The counter was cancelled in onPause and time has passed since, so the window and
        // remaining time are recomputed on each resume.
        presenter.decideWhatCounterToStartAndCalculateAllTimes();

        // Alarms are set again only when the flag is up and the user wants start/end
        // notifications; this runs on the main thread, unlike AlarmSettingService's worker.
        if (AppController.wasForceClosed && SharedPref.getStartEndNotificationPreference()) {
            NotificationHandler notificationHandler = new NotificationHandler(getApplicationContext());
            notificationHandler.setAlarmsForFastNotification();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        presenter.cancelCounter();
        if (adView != null) {
            adView.pause();
        }
        // Gives the transition away from this screen the same fade as the menu navigation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    public Context getContext() {
        // Returns the application context; the presenter uses it only for string and resource
        // lookups.
        return getApplicationContext();
    }

    @Override
    public void setProgress(long milis) {
        // The bar counts in milliseconds, and its max is the window length set through
        // setProgressBarMax.
        progressBar.setProgress(milis);
        // For example, 1800000 ms elapsed of a 7200000 ms max gives 25%.
        progressBar.setContentDescription("Progressbar at " + Math.round(milis / progressBar.getMax() * 100f) + "%");
    }

    @Override
    public void setClockTV(String time){
        clockTV.setText(time);
    }

    @Override
    public void setFromAndToTimeTV(String from, String to) {
        fromTimeTV.setText(from);
        toTimeTV.setText(to);
    }

    @Override
    public void setProgressBarMax(long max) {
        progressBar.setMax(max);
    }

    /**
     * The headline is clickable only when it is exactly the setup prompt, which opens settings.
     * Any other text clears the listener so that a prompt shown earlier does not stay clickable.
     */
    @Override
    public void setHeadlineTV(String headline) {
        headlineTV.setText(headline);
        if (headline.equals(getString(R.string.set_up_your_fast_in_settings))) {
            headlineTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        } else {
            headlineTV.setOnClickListener(null);
        }
    }

    /**
     * Asks the consent SDK for the stored status and routes on it. Personalized or
     * non-personalized ads load directly, an unknown status opens the consent form for EEA or
     * unknown locations, and a failed lookup hides the ad area until the next resume retries.
     */
    private void checkForConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};

        // These are the same two test device ID resources that AppController registers with Mobile
        // Ads.
        consentInformation.addTestDevice(getString(R.string.test_device_id));
        consentInformation.addTestDevice(getString(R.string.test_device_id2));

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                switch (consentStatus) {
                    case PERSONALIZED:
                        showPersonalizedAds();
                        break;
                    case NON_PERSONALIZED:
                        showNonPersonalizedAds();
                        break;
                    // A fresh ConsentInformation is fetched here with the base context; outside
                    // the EEA, personalized ads are shown without asking.
                    case UNKNOWN:
                        ConsentInformation ci = ConsentInformation.getInstance(getBaseContext());
                        if (ci.isRequestLocationInEeaOrUnknown()) {
                            requestConsent();
                        } else {
                            showPersonalizedAds();
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                setAdViewAndProgressBarToGone();
            }
        });
    }

    private void requestConsent() {
        // If the literal failed to parse, privacyURL would stay null and be passed to the builder
        // as it is.
        URL privacyURL = null;
        try {
            privacyURL = new URL("https://policy.example/privacy");
        } catch (MalformedURLException e) {
        }

        // The form must finish loading before it can be shown, so showing happens in
        // onConsentFormLoaded after load() below. Closing the form with a status loads the
        // matching ads, while UNKNOWN or a form error hides the ad area.
        form = new ConsentForm.Builder(this, privacyURL)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        showForm();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                showPersonalizedAds();
                                break;
                            case NON_PERSONALIZED:
                                showNonPersonalizedAds();
                                break;
                            case UNKNOWN:
                                setAdViewAndProgressBarToGone();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        setAdViewAndProgressBarToGone();
                    }
                })
                .withNonPersonalizedAdsOption()
                .build();

        form.load();
    }

    private void showPersonalizedAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // A loaded ad makes the view visible. A failure hides the area only while it is still
        // loading, so a failed refresh after an ad is already showing leaves that ad on screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdViewToVisible();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (adView.getVisibility() == View.INVISIBLE) {
                    setAdViewAndProgressBarToGone();
                }
            }
        });
        adView.loadAd(adRequest);
    }

    private void showNonPersonalizedAds() {
        Bundle extras = new Bundle();
        // The npa extra set to 1 is AdMob's flag for a non-personalized request; the listener
        // below follows the same rules as in showPersonalizedAds.
        extras.putString("npa", "1");

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdViewToVisible();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (adView.getVisibility() == View.INVISIBLE) {
                    setAdViewAndProgressBarToGone();
                }
            }
        });

        adView.loadAd(request);
    }

    private void showForm() {
        // form is null until requestConsent has built it.
        if (form != null) {
            form.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view's resources when the activity ends.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
