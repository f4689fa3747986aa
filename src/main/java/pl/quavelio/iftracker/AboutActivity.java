/*
 * Builds the about screen once in onCreate. It sets up a transparent toolbar whose home arrow acts
 * as back, and locks the screen to portrait when a boolean resource asks for it. It also fills one
 * text view from the about_text format with the app name and the package's version name, using a
 * font loaded from assets. onOptionsItemSelected handles only the home arrow and passes every
 * other item to the superclass.
 */
package pl.quavelio.iftracker;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // getSupportActionBar returns the toolbar installed just above, so these calls must stay
        // after setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version part of the text is left blank and the
            // screen still opens.
            versionName = "";
        }

        TextView aboutTV = findViewById(R.id.aboutTV);
        aboutTV.setTypeface(Typeface.createFromAsset(getAssets(), "quicksandregular.ttf"));
        aboutTV.setText(getString(R.string.about_text, getString(R.string.app_name), versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like the back key, and returning true marks the item as
            // handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
