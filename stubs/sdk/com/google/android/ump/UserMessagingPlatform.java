// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): only what the library calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** No form is drawn: where a form applies the listener gets a null error, elsewhere a FormError. */
public class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.INSTANCE;
    }

    /** The consent form applies once an update has found the (debug) EEA geography. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        boolean applies = ConsentInformation.INSTANCE.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        // Where no form applies, this stub passes a FormError, whereas UMP calls the listener with
        // a null error when no form is required.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConsentFormDismissed(applies ? null : new FormError("No consent form is required")));
    }

    /** The privacy options form applies while the privacy options are REQUIRED. */
    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        boolean applies = ConsentInformation.INSTANCE.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConsentFormDismissed(applies ? null : new FormError("No privacy options form is required")));
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
