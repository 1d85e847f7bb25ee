// Stand-in for the Google User Messaging Platform SDK (com.google.android.ump): only what the library calls.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * One per process. An update always succeeds: after it ads may be requested, and with the EEA
 * debug geography the privacy options (and the consent form) are required.
 */
public class ConsentInformation {
    static final ConsentInformation INSTANCE = new ConsentInformation();

    private boolean updated;
    private boolean eea;

    private ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        boolean inEea = params.consentDebugSettings != null
                && params.consentDebugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            eea = inEea;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        // True after any successful update, even in the EEA before any consent is given; UMP
        // answers from the stored consent status, which also survives restarts.
        return updated;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return eea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        updated = false;
        eea = false;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
