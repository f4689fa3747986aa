// Stand-in for the Consent SDK's form: a plain dialog that offers personalized and, when asked,
// non-personalized ads. The choice is kept in ConsentInformation; closing with none is UNKNOWN.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        // onConsentFormLoaded is called at once on the calling thread. The real SDK reports it
        // later, after loading its web form.
        builder.listener.onConsentFormLoaded();
    }

    public void show() {
        ConsentStatus[] choices = builder.nonPersonalizedAdsOption
                ? new ConsentStatus[]{ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED}
                : new ConsentStatus[]{ConsentStatus.PERSONALIZED};
        String[] labels = {"Personalized ads", "Non-personalized ads"};
        new AlertDialog.Builder(builder.context)
                .setTitle("Ads consent (" + builder.privacyUrl + ")")
                .setItems(java.util.Arrays.copyOf(labels, choices.length), (dialog, which) -> close(choices[which]))
                .setOnCancelListener(dialog -> close(ConsentStatus.UNKNOWN))
                .show();
        builder.listener.onConsentFormOpened();
    }

    private void close(ConsentStatus choice) {
        ConsentInformation.getInstance(builder.context).setConsentStatus(choice);
        // userPrefersAdFree is always false here, whatever was picked.
        builder.listener.onConsentFormClosed(choice, false);
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
