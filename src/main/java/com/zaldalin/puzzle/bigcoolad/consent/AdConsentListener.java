package com.zaldalin.puzzle.bigcoolad.consent;

/**
 * The game's listener for the consent flow. Called on background threads.
 */
public interface AdConsentListener {
    /**
     * Called once the first consent form is loaded and can be shown.
     */
    void onConsentFormDidCache();

    /**
     * Called when the options form for changing an answer is preloaded.
     */
    void onConsentUpdateFormDidCache();

    /**
     * Called when consent is settled, also when no form was needed.
     */
    void onConsentCompleted();
}
