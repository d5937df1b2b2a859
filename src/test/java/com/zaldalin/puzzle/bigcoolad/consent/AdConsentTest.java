/*
 * Robolectric tests that drive AdConsent against a real BCAppActivity: prepare, show a form,
 * answer its dialog, then read the stored statuses. One Events object is both the flow listener
 * and the alert listener. Callbacks come on other threads, so each step idles the main looper and
 * polls Events until the expected name appears. Order matters: a form must be cached before
 * showConsentAlert can return true.
 */
package com.zaldalin.puzzle.bigcoolad.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import a1.a_2;

import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {

    /** Records every callback by name; they come on background threads. */
    static class Events implements AdConsentListener, AdConsentAlertListener {
        /**
         * Touched only inside the synchronized methods, because the listener callbacks write to it
         * from other threads while the test thread reads it.
         */
        final List<String> seen = new ArrayList<>();

        synchronized void add(String event) {
            seen.add(event);
        }

        synchronized boolean has(String event) {
            return seen.contains(event);
        }

        @Override
        public synchronized String toString() {
            return seen.toString();
        }

        @Override public void onConsentFormDidCache() { add("formDidCache"); }
        @Override public void onConsentUpdateFormDidCache() { add("updateFormDidCache"); }
        @Override public void onConsentCompleted() { add("completed"); }
        @Override public void onConsentAlertDidDismiss() { add("alertDidDismiss"); }
        @Override public void onConsentAlertShowFailed() { add("alertShowFailed"); }
    }

    private BCAppActivity activity;
    private final Events events = new Events();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so getInstance returns it
        // and the dialogs have a window to attach to.
        activity = Robolectric.buildActivity(BCAppActivity.class).setup().get();
    }

    /** Runs the main looper until the event has come, for at most five seconds. */
    private void await(String event) throws InterruptedException {
        await(events, event);
    }

    private void await(Events events, String event) throws InterruptedException {
        // Uses a wall-clock deadline, so the test fails with the list of events seen so far
        // instead of hanging when a callback never comes.
        long deadline = System.currentTimeMillis() + 5000;
        while (!events.has(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            // Idling runs the UI-thread work that has been posted, such as showing the dialog; the
            // short sleep lets the background threads deliver their callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private AdConsent preparedWithForm() throws InterruptedException {
        AdConsent consent = new AdConsent(activity, events);
        consent.prepare();
        await("formDidCache");
        return consent;
    }

    /** Answers the consent dialog that is showing, as a player would. */
    private void answer(boolean consent) {
        click(consent);
        // The button click posts its listener and the dismissal to the main looper, so this idle
        // runs them before the test waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(boolean consent) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(consent ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * Statuses the tests expect: 1 after consenting, 2 after rejecting, 0 when no form is needed.
     * The message names the ID that failed.
     */
    private void assertStatuses(AdConsent consent, int expected) {
        for (int id = 1; id <= 7; id++) {
            assertEquals("ID " + id, expected, consent.getConsentStatus(id));
        }
    }

    @Test
    public void prepareLoadsTheFormWhenConsentIsRequired() throws Exception {
        AdConsent consent = preparedWithForm();

        assertTrue(consent.isConsentRequiredAndReady());
        assertFalse(consent.isReadyForAds());
        // A cached form alone is not completion: ads stay not ready until the player answers.
        assertFalse(consent.IsUMPConsentCompleted());
    }

    @Test
    public void consentingCompletesAndAcceptsEveryPartner() throws Exception {
        AdConsent consent = preparedWithForm();

        assertTrue(consent.showConsentAlert(events));
        answer(true);
        await("alertDidDismiss");
        await("completed");

        assertTrue(consent.IsUMPConsentCompleted());
        assertTrue(consent.isConsentObtainedAndAccepted());
        assertFalse(consent.isConsentObtainedAndRejected());
        assertStatuses(consent, 1);
        assertFalse(consent.getConsentString().isEmpty());
    }

    @Test
    public void rejectingPreloadsTheOptionsFormAndANewAnswerChangesTheStatuses() throws Exception {
        AdConsent consent = preparedWithForm();
        consent.showConsentAlert(events);
        answer(false);
        await("completed");
        // Rejecting starts loading the options form in the background, so the test waits for its
        // cache callback before asserting the options state.
        await("updateFormDidCache");

        assertTrue(consent.isConsentObtainedAndRejected());
        assertStatuses(consent, 2);
        assertTrue(consent.isOptionsRequired());
        assertTrue(consent.isConsentUpdateFormCached());
        assertTrue(consent.isConsentRejectedAndReadyAgain());

        // Here the click and one queued task run separately rather than through answer; await then
        // idles for whatever is still queued.
        consent.showOptionsUpdateConsentAlert(events);
        shadowOf(Looper.getMainLooper()).idle();
        click(true);
        shadowOf(Looper.getMainLooper()).runOneTask();
        await("alertDidDismiss");

        assertTrue(consent.isConsentObtainedAndAccepted());
        assertStatuses(consent, 1);

        // Asked again while the next form is still preloading: the new caller hears the answer.
        Events later = new Events();
        // Uses a fresh Events, so the dismissal is checked only on the listener passed in this
        // call.
        consent.showOptionsUpdateConsentAlert(later);
        shadowOf(Looper.getMainLooper()).idle();
        answer(false);
        await(later, "alertDidDismiss");
        assertStatuses(consent, 2);
    }

    @Test
    public void formsCannotBeShownBeforeTheyAreReady() throws Exception {
        // Without prepare no form is cached: showConsentAlert answers false at once, while the
        // options form's failure comes as a callback.
        AdConsent consent = new AdConsent(activity, events);

        assertFalse(consent.showConsentAlert(events));

        consent.showOptionsUpdateConsentAlert(events);
        await("alertShowFailed");
    }

    @Test
    public void outsideTheEeaCompletesWithNoFormUntilATestDeviceAsksFromTheEea() throws Exception {
        AdConsent outside = new AdConsent(activity, events);
        // Swaps the private debug builder by reflection before prepare, so the field name here
        // must match AdConsent's.
        Field debugBuilder = AdConsent.class.getDeclaredField("m_debugConsentBuilder");
        debugBuilder.setAccessible(true);
        debugBuilder.set(outside, new a_2.a_3(activity).c(2));
        outside.prepare();
        await("completed");

        assertTrue(outside.isReadyForAds());
        assertFalse(outside.isConsentRequiredAndReady());
        assertFalse(outside.isOptionsRequired());
        assertEquals(0, outside.getConsentStatus(1));

        AdConsent testDevice = new AdConsent(activity, events);
        testDevice.enableTestAndAddTestDevice("TEST-DEVICE");
        testDevice.prepare();
        await("formDidCache");
        assertTrue(testDevice.isConsentRequiredAndReady());
    }

    @Test
    public void consentStatusRulesOnStoredStrings() throws Exception {
        // Builds a vendor string of 300 '1' characters, so vendor numbers up to 300 fall inside it
        // and larger ones fall past its end.
        StringBuilder vendors = new StringBuilder();
        for (int i = 0; i < 300; i++) vendors.append('1');
        // Writes the values into the app's default preferences file before the AdConsent is built,
        // using commit so they are stored before prepare runs.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("IABTCF_TCString", "stored")
                .putString("IABTCF_VendorConsents", vendors.toString())
                .putString("IABTCF_AddtlConsent", "2~1423~dv.")
                .commit();
        AdConsent consent = new AdConsent(activity, events);
        consent.prepare();
        await("completed");

        assertEquals(1, consent.getConsentStatus(7));   // vendor 262, inside the string
        assertEquals(2, consent.getConsentStatus(1));   // vendor 755, past the end
        assertEquals(2, consent.getConsentStatus(2));   // provider 2878, not listed
        assertEquals(1, consent.getConsentStatus(6));   // vendor 667 past the end, provider 1423 accepted
        assertEquals(0, consent.getConsentStatus(8));   // no partner
        assertTrue(consent.isConsentObtainedAndRejected());

        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("IABTCF_AddtlConsent", "2")
                .commit();
        // Clearing after the rewrite makes the status reads that follow use the new
        // additional-consent value.
        consent.clearConsentString();
        assertEquals(0, consent.getConsentStatus(2));   // no second field
        assertEquals(2, consent.getConsentStatus(6));   // falls back to the vendor
    }
}
