/*
 * Handles the closing of the first-run form shown for an AdConsentAlertTask. It drops the cached
 * form, then either reports failure and reloads the form or clears cached consent strings and
 * reports dismissal. If isReadyForAds now holds, it marks the flow complete and may preload the
 * options form.
 */
package com.zaldalin.puzzle.bigcoolad.consent;

import a1.b_2;
import a1.e_2;

import androidx.annotation.Nullable;

public class AdConsentFormDismissListener implements b_2.a_2 {
    public final AdConsentAlertTask alertTask;

    public AdConsentFormDismissListener(AdConsentAlertTask alertTask) {
        this.alertTask = alertTask;
    }

    @Override
    public void onConsentFormDismissed(@Nullable e_2 formError) {

        synchronized (alertTask.adConsent.m_consentInfoLock) {
            alertTask.adConsent.m_consentForm = null;
        }

        if (formError != null) {
            alertTask.adConsent.onCallbackConsentAlertShowFailed(alertTask.listener);

            // Must reload form
            alertTask.adConsent.loadForm();
        } else {
            alertTask.adConsent.clearConsentString();
            alertTask.adConsent.onCallbackConsentAlertDidDismiss(alertTask.listener);
        }

        // This check runs after both outcomes, so completion can follow a failed show as well.
        if (alertTask.adConsent.isReadyForAds()) {

            synchronized (alertTask.adConsent.m_consentInfoLock) {
                alertTask.adConsent.m_isCompleted = true;
            }

            alertTask.adConsent.onCallbackConsentCompleted();

            if (alertTask.adConsent.m_consentInformation.a() == 3 &&
                    alertTask.adConsent.m_consentInformation.b() &&
                    alertTask.adConsent.isConsentRejected())
                alertTask.adConsent.loadOptionsForm(false, null);
        }

        alertTask.adConsent.logAllConsentStatus();
    }
}
