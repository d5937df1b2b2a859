/*
 * Plays the game's side in Robolectric: it answers the consent dialog and prints each partner
 * status, then initializes the IAP manager, requests prices and buys a product. The class is every
 * listener and the localization source, so each callback goes through callback, which prints it
 * and appends it to a buffer. waitFor polls that buffer by prefix while idling the main looper, so
 * each step waits for the callback the step before triggered.
 */
package com.zaldalin.puzzle.zaldalin3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInStore;
import com.zaldalin.puzzle.bigcoolad.consent.AdConsent;
import com.zaldalin.puzzle.bigcoolad.consent.AdConsentAlertListener;
import com.zaldalin.puzzle.bigcoolad.consent.AdConsentListener;
import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;
import com.zaldalin.puzzle.zaldalin3d.IAP.BCIAPListener;
import com.zaldalin.puzzle.zaldalin3d.IAP.BCIAPManager;
import com.zaldalin.puzzle.zaldalin3d.IAP.BCIAPProduct;
import com.zaldalin.puzzle.zaldalin3d.Localization.BCLocalizedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Does the game's part, as its Unity scripts do, and prints every callback and dialog. Not part of
 * the test run and asserts nothing: start it with mvn -q test -Dtest=GameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample implements AdConsentListener, AdConsentAlertListener, BCIAPListener, BCLocalizedString {

    /**
     * A StringBuffer, because callbacks append to it from background threads while waitFor
     * searches it from the test thread.
     */
    private final StringBuffer callbacks = new StringBuffer();
    /**
     * Index of the next shown dialog to print; the shown-dialog list keeps growing over the run,
     * so this prints each dialog once.
     */
    private int dialogsPrinted = 0;

    private void callback(String line) {
        System.out.println("callback: " + line);
        callbacks.append(line).append('\n');
    }

    /** Runs the main looper, as the game's frames go on, until the callback has come. */
    private void waitFor(String prefix) throws InterruptedException {
        // Gives up without failing after 500 rounds of about 10 ms, roughly five seconds, and then
        // still prints the dialogs.
        for (int i = 0; i < 500 && callbacks.indexOf(prefix) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        printNewDialogs();
    }

    private void printNewDialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogsPrinted < shown.size(); dialogsPrinted++) {
            // The cast requires every shown dialog to be an AlertDialog; any other dialog type
            // would throw here.
            AlertDialog dialog = (AlertDialog) shown.get(dialogsPrinted);
            System.out.println("dialog: title=" + shadowOf(dialog).getTitle() + " message=" + shadowOf(dialog).getMessage());
        }
    }

    @Test
    public void play() throws Exception {
        BCAppActivity activity = Robolectric.buildActivity(BCAppActivity.class).setup().get();

        AdConsent consent = new AdConsent(activity, this);
        // AdConsentTest shows that a test device makes prepare cache a form, so the consent dialog
        // appears here.
        consent.enableTestAndAddTestDevice("EXAMPLE-TEST-DEVICE");
        consent.prepare();
        waitFor("onConsentFormDidCache");
        System.out.println("showConsentAlert: " + consent.showConsentAlert(this));
        printNewDialogs();
        System.out.println("player taps: Consent");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("onConsentCompleted");
        for (int id = 1; id <= 7; id++) {
            System.out.println("getConsentStatus(" + id + ") = " + consent.getConsentStatus(id));
        }

        // Only gems is given to listProduct, with INAPP type and price $0.99. The unlisted ID is
        // requested as well, so prices complete with that product left without a price.
        StandInStore.listProduct("com.zaldalin.gems", BillingClient.SkuType.INAPP, "$0.99");
        BCIAPManager.staticInit("EXAMPLE-PUBLIC-KEY", this, this);
        // The game reaches the manager through getInstance(), which JNI calls whatever its access.
        Method getInstance = BCIAPManager.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        BCIAPManager manager = (BCIAPManager) getInstance.invoke(null);
        BCIAPProduct gems = manager.getProduct(0, "com.zaldalin.gems");
        BCIAPProduct unlisted = manager.getProduct(0, "com.zaldalin.unlisted");
        BCIAPManager.staticRequestPrices(Arrays.asList(gems, unlisted));
        // The prefix matches either the completed or the failed prices callback.
        waitFor("onRequestPrices");
        BCIAPManager.staticPurchaseProduct(gems);
        // Prints any dialog that the purchase call showed at once, before its result arrives.
        printNewDialogs();
        // The prefix matches the completed, pending and failed purchase callbacks alike.
        waitFor("onPurchase");
    }

    @Override public void onConsentFormDidCache() { callback("onConsentFormDidCache()"); }
    @Override public void onConsentUpdateFormDidCache() { callback("onConsentUpdateFormDidCache()"); }
    @Override public void onConsentCompleted() { callback("onConsentCompleted()"); }
    @Override public void onConsentAlertDidDismiss() { callback("onConsentAlertDidDismiss()"); }
    @Override public void onConsentAlertShowFailed() { callback("onConsentAlertShowFailed()"); }

    @Override public void onRequestPricesCompleted(List<BCIAPProduct> products) {
        StringBuilder prices = new StringBuilder();
        // Prints each product as ID=price separated by spaces; trim removes the space before the
        // first one.
        for (BCIAPProduct product : products) prices.append(' ').append(product.getProductID()).append('=').append(product.getLocalizedPrice());
        callback("onRequestPricesCompleted(" + prices.toString().trim() + ")");
    }
    @Override public void onRequestPricesFailed() { callback("onRequestPricesFailed()"); }
    @Override public void onPurchaseCompleted(String productID, String transactionID, int quantity, int systemAlert) {
        callback("onPurchaseCompleted(" + productID + ", " + transactionID + ", " + quantity + ", " + systemAlert + ")");
    }
    @Override public void onPurchaseCompletedMultiProducts(List<String> productIDs, String transactionID, int quantity, int systemAlert) {
        callback("onPurchaseCompletedMultiProducts(" + productIDs + ", " + transactionID + ", " + quantity + ", " + systemAlert + ")");
    }
    @Override public void onPurchasePending(BCIAPProduct product) { callback("onPurchasePending(" + product.getProductID() + ")"); }
    @Override public void onPurchaseFailed(BCIAPProduct product, int responseCode) {
        callback("onPurchaseFailed(" + product.getProductID() + ", " + responseCode + ")");
    }

    /** The game's localization: the key's English text. */
    @Override public String getString(String key) {
        // Only two keys have English text; any other key is returned unchanged, so an unknown key
        // shows up as-is in a printed dialog.
        switch (key) {
            case "IAP.Purchasing": return "Purchasing...";
            case "IAP.PurchaseFailedTitle": return "Purchase failed";
            default: return key;
        }
    }
}
