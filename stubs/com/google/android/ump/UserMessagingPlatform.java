// Stand-in for the User Messaging Platform's entry point. There is no consent server: updates
// answer NOT_REQUIRED (3) and no form loads. Only a test's own call to setConsentForTest sets
// another status or a form.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    static int consentStatus = 3;
    static ConsentForm consentForm;

    private UserMessagingPlatform() {
    }

    /** For tests: the status that later updates answer, and the form that loads (null for none). */
    public static void setConsentForTest(int status, ConsentForm form) {
        consentStatus = status;
        consentForm = form;
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentForm form = consentForm;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (form != null) {
                onSuccess.onConsentFormLoadSuccess(form);
            } else {
                onFailure.onConsentFormLoadFailure(new FormError("No consent form available"));
            }
        });
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
