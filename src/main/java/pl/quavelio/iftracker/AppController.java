/*
 * Sets up process-wide state before any activity runs. SharedPref gets the application context,
 * and Mobile Ads is configured with two test device IDs from resources, initialized, and given
 * half app volume.
 */
package pl.quavelio.iftracker;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;

public class AppController extends Application {

    /**
     * Static, so it is true again each time the process starts; MainActivity.onResume reads it to
     * decide whether to re-arm alarms.
     */
    public static boolean wasForceClosed = true;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPref.init(getApplicationContext());

        ArrayList<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add(getResources().getString(R.string.test_device_id));
        testDeviceIds.add(getResources().getString(R.string.test_device_id2));

        RequestConfiguration configuration = MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        MobileAds.initialize(this);

        MobileAds.setAppVolume(0.5f);
        SharedPref.init(this);
    }
}
