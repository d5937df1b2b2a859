/*
 * Reads the form stored in AdConsent under its info lock, then either reports a show failure to
 * the listener when no form is stored, or passes the form the activity and a dismiss listener that
 * wraps this task.
 */
package com.zaldalin.puzzle.bigcoolad.consent;

import a1.b_2;

/**
 * Shows the loaded consent form on the UI thread; its dismissal goes to
 * AdConsentFormDismissListener.
 */
public class AdConsentAlertTask implements Runnable {
    public final AdConsent adConsent;
    public final AdConsentAlertListener listener;

    public AdConsentAlertTask(AdConsent adConsent, AdConsentAlertListener listener) {
        this.adConsent = adConsent;
        this.listener = listener;
    }

    @Override
    public void run() {

        b_2 consentForm;
        synchronized (adConsent.m_consentInfoLock) {
            consentForm = adConsent.m_consentForm;
        }

        if (consentForm == null) {
            adConsent.onCallbackConsentAlertShowFailed(listener);
            return;
        }

        consentForm.a(adConsent.m_activity, new AdConsentFormDismissListener(this));
    }
}
