package com.zaldalin.puzzle.bigcoolad.consent;

/**
 * The game's listener for one shown consent form. Called on background threads.
 */
public interface AdConsentAlertListener {
    /**
     * Called once the shown form has been dismissed.
     */
    void onConsentAlertDidDismiss();

    /**
     * Called instead of onConsentAlertDidDismiss when no loaded form is there to show.
     */
    void onConsentAlertShowFailed();
}
