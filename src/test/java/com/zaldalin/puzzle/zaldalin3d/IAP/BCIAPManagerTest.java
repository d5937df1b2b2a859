/*
 * Robolectric tests drive BCIAPManager's static entry points against StandInStore and check the
 * listener calls and dialogs that result. setUp clears two static fields of the manager by
 * reflection, resets the store to one listed product ("gems" at $0.99) and starts a new
 * BCAppActivity, so no manager state carries from one test to the next. Purchases are JSON strings
 * signed with an RSA key pair, and the matching public key is what init gives the manager. Store
 * answers are posted to the main looper, while callbacks may arrive on other threads. For that
 * reason await alternates between idling the looper and polling a synchronized event log.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StandInStore;
import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;
import com.zaldalin.puzzle.zaldalin3d.Localization.BCLocalizedString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BCIAPManagerTest {

    /**
     * Generated on the first setUp and reused by later tests, because 2048-bit RSA key generation
     * is slow; every signed purchase and every publicKey comes from this one pair.
     */
    private static KeyPair keys;

    /** Records every callback as a line; they come on background threads. */
    static class Events implements BCIAPListener {
        /**
         * Each callback becomes one string, and tests compare these strings exactly. For example,
         * "completed gems token-1 1 0" is the product ID, the transaction ID (here the purchase
         * token), quantity 1 and systemAlert 0.
         */
        final List<String> seen = new ArrayList<>();

        synchronized void add(String event) {
            seen.add(event);
        }

        /**
         * Counts exact matches only, so await can wait for the second copy of a repeated event.
         */
        synchronized int count(String event) {
            return Collections.frequency(seen, event);
        }

        @Override
        public synchronized String toString() {
            return seen.toString();
        }

        @Override public void onRequestPricesCompleted(List<BCIAPProduct> products) {
            StringBuilder line = new StringBuilder("prices");
            // A product with no price prints as "=null", as in "unlisted=null".
            for (BCIAPProduct product : products) line.append(' ').append(product.getProductID()).append('=').append(product.getLocalizedPrice());
            add(line.toString());
        }
        @Override public void onRequestPricesFailed() { add("pricesFailed"); }
        @Override public void onPurchaseCompleted(String productID, String transactionID, int quantity, int systemAlert) {
            add("completed " + productID + " " + transactionID + " " + quantity + " " + systemAlert);
        }
        @Override public void onPurchaseCompletedMultiProducts(List<String> productIDs, String transactionID, int quantity, int systemAlert) {
            add("completedMulti " + productIDs + " " + transactionID);
        }
        @Override public void onPurchasePending(BCIAPProduct product) { add("pending " + product.getProductID()); }
        @Override public void onPurchaseFailed(BCIAPProduct product, int responseCode) { add("failed " + product.getProductID() + " " + responseCode); }
    }

    /**
     * Prefixes the key with "L:", so assertions can see which localized key a dialog used without
     * real string resources.
     */
    private static final BCLocalizedString LOCALIZED = new BCLocalizedString() {
        @Override
        public String getString(String key) {
            return "L:" + key;
        }
    };

    private ActivityController<BCAppActivity> controller;
    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty log.
     */
    private final Events events = new Events();
    /**
     * The public key in base64 X.509 encoding with no line breaks, the form that staticInit is
     * given here.
     */
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Both fields are static, so they are set to null to make the next staticInit or
        // getInstance start from nothing rather than from an earlier test's state.
        for (String name : new String[]{"_sharedIAPManagerInstance", "_cachedConfig"}) {
            Field field = BCIAPManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // StandInStore is static as well: it is cleared, then gems is listed at $0.99 as the
        // product every test starts with.
        StandInStore.clear();
        StandInStore.listProduct("gems", BillingClient.SkuType.INAPP, "$0.99");
        // setup() takes the activity through create, start and resume before any test body runs.
        controller = Robolectric.buildActivity(BCAppActivity.class).setup();
    }

    private static String json(String productId, String token, int state) {
        // Tests pass state 1 for a paid purchase (reported as completed) and 2 for a pending one
        // (reported as pending); quantity is always 1.
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token + "\",\"quantity\":1,\"purchaseState\":" + state + "}";
    }

    private static String sign(String json) throws Exception {
        // SHA1withRSA over the UTF-8 bytes of the exact JSON; any other JSON fails verification,
        // which badSignatureAndUnknownProductFailWithTheirAlerts uses by signing different text.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** The next billing flow ends with this purchase, signed with the test's key. */
    private static void answerNextFlow(String productId, String token, int state) throws Exception {
        String purchase = json(productId, token, state);
        StandInStore.answerNextFlow(purchase, sign(purchase));
    }

    /** A paid purchase, signed with the test's key, that the store owns. */
    private static void own(String productId, String token) throws Exception {
        String purchase = json(productId, token, 1);
        StandInStore.own(purchase, sign(purchase));
    }

    /** Runs the main looper until the event has come count times, for at most five seconds. */
    private void await(String event, int count) throws InterruptedException {
        // A wall-clock deadline is used because idling the main looper alone does not drive
        // callbacks from other threads; the 10 ms sleep gives those threads time to run.
        long deadline = System.currentTimeMillis() + 5000;
        while (events.count(event) < count) {
            // On timeout the message includes the whole log, to show which events did arrive.
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void await(String event) throws InterruptedException {
        await(event, 1);
    }

    private void init() {
        BCIAPManager.staticInit(publicKey, events, LOCALIZED);
        // Idling delivers the connection result that the billing client posted, so init is
        // complete before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BCIAPProduct buy(String productId) {
        // getProduct returns the same object for the same (0, id) pair, as
        // pricesOfAListedAndAnUnlistedProduct checks.
        BCIAPProduct product = BCIAPManager.getInstance().getProduct(0, productId);
        BCIAPManager.staticPurchaseProduct(product);
        // Idling lets the posted flow answer and any dialog appear before the caller inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return product;
    }

    private static void assertAlert(String message) {
        // getLatestDialog is the most recently shown dialog, so only the alert from the newest
        // failure is checked.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("L:IAP.PurchaseFailedTitle", shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    private static void assertNoAlert() {
        // Passes when no dialog was shown or when only waiting dialogs were shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void initReportsOwnedUnfinishedPurchases() throws Exception {
        own("gems", "token-1");

        init();

        // The owned purchase is reported when the client connects, with the token as its
        // transaction ID.
        await("completed gems token-1 1 0");
    }

    @Test
    public void initBeforeTheActivityExistsRunsFromTheCachedConfig() throws Exception {
        // The activity is destroyed first, so staticInit runs while getInstance is null; the price
        // request made after a new activity is set up must still succeed.
        controller.pause().stop().destroy();
        assertNull(BCAppActivity.getInstance());
        BCIAPManager.staticInit(publicKey, events, LOCALIZED);
        Robolectric.buildActivity(BCAppActivity.class).setup();

        BCIAPManager.staticRequestPrices(Collections.singletonList(new BCIAPProduct(0, "gems")));

        await("prices gems=$0.99");
    }

    @Test
    public void pricesOfAListedAndAnUnlistedProduct() throws Exception {
        init();
        BCIAPManager manager = BCIAPManager.getInstance();
        BCIAPProduct gems = manager.getProduct(0, "gems");
        // Identity check (==), so the price written by the request can be read from this same gems
        // object.
        assertTrue(gems == manager.getProduct(0, "gems"));

        BCIAPManager.staticRequestPrices(Arrays.asList(gems, manager.getProduct(0, "unlisted")));

        // An unlisted product stays in the reply with a null price and does not turn the request
        // into pricesFailed.
        await("prices gems=$0.99 unlisted=null");
        assertEquals("$0.99", gems.getLocalizedPrice());
    }

    @Test
    public void billingThatCannotConnectFailsPricesAndPurchases() throws Exception {
        // When the store reports billing unavailable, price requests fail, and a purchase fails
        // with code 4 and the connect-failed alert.
        StandInStore.setBillingAvailable(false);
        init();

        BCIAPManager.staticRequestPrices(Collections.singletonList(new BCIAPProduct(0, "gems")));
        await("pricesFailed");

        buy("gems");
        await("failed gems 4");
        assertAlert("L:IAP.ConnectFailedMessage");
    }

    @Test
    public void unpaidPurchaseIsCancelledWithNoAlert() throws Exception {
        init();

        buy("gems");
        // The waiting dialog shows the localized Purchasing text while the flow runs.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("L:IAP.Purchasing", shadowOf(waiting).getMessage().toString());
        // With no queued answer the flow ends unpaid, reported as code 1.
        await("failed gems 1");

        // One more idle lets any main-looper work queued by the callback finish before the dialog
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertNoAlert();
    }

    @Test
    public void paidAndPendingPurchasesAreReported() throws Exception {
        init();
        answerNextFlow("gems", "token-2", 1);

        buy("gems");
        await("completed gems token-2 1 0");
        // Both the completed and the pending outcome leave the waiting dialog closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // coins is listed partway through the test, and state 2 makes its purchase pending.
        StandInStore.listProduct("coins", BillingClient.SkuType.INAPP, "$1.99");
        answerNextFlow("coins", "token-3", 2);
        buy("coins");
        await("pending coins");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badSignatureAndUnknownProductFailWithTheirAlerts() throws Exception {
        init();
        // The signature covers JSON with token "other", so the delivered token-4 JSON fails
        // verification (code 7). An unlisted product then fails with code 3.
        StandInStore.answerNextFlow(json("gems", "token-4", 1), sign(json("gems", "other", 1)));

        buy("gems");
        await("failed gems 7");
        assertAlert("L:IAP.PurchaseFailedMessageInvalidReceipt");

        buy("unknown");
        await("failed unknown 3");
        assertAlert("L:IAP.PurchaseFailedMessageInvalidProduct");
    }

    @Test
    public void alreadyOwnedFailsWithNineThenIsRestored() throws Exception {
        init();
        answerNextFlow("gems", "token-5", 1);
        buy("gems");
        await("completed gems token-5 1 0");

        // gems is still owned, so launchBillingFlow returns ITEM_ALREADY_OWNED. The manager
        // reports 9, then reports the owned token-5 purchase as completed a second time.
        buy("gems");
        await("failed gems 9");
        assertAlert("L:IAP.AlreadyHaveItemMessage");
        await("completed gems token-5 1 0", 2);
    }

    @Test
    public void finishConsumesOrAcknowledgesOnce() throws Exception {
        StandInStore.listProduct("sword", BillingClient.SkuType.INAPP, "$4.99");
        own("gems", "token-6");
        own("sword", "token-7");
        init();
        await("completed gems token-6 1 0");
        await("completed sword token-7 1 0");

        // The second argument selects how a purchase is finished: 0 consumes it, so gems can be
        // bought again, and 1 acknowledges it.
        BCIAPManager.staticFinishTransaction("token-6", 0);
        BCIAPManager.staticFinishTransaction("token-7", 1);
        BCIAPManager.staticFinishTransaction("token-7", 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Acknowledged and consumed purchases are finished: a reconnect reports neither again.
        controller.pause().resume();
        answerNextFlow("gems", "token-8", 1);
        buy("gems");
        await("completed gems token-8 1 0");

        // The repeat did not consume the acknowledged sword: it is still owned.
        buy("sword");
        await("failed sword 9");
        shadowOf(Looper.getMainLooper()).idle();
        // Counts of exactly one show that neither the reconnect nor the already-owned failure
        // reported either finished purchase again.
        assertEquals(1, events.count("completed sword token-7 1 0"));
        assertEquals(1, events.count("completed gems token-6 1 0"));
    }

    @Test
    public void alertModesAndWaitingDialogSettings() throws Exception {
        init();
        // In alert mode 1, with the waiting dialog turned off, a failed purchase shows no dialog
        // at all.
        BCIAPManager.staticSetSystemAlert(1);
        BCIAPManager.staticSetDisplaySystemWaiting(false);
        buy("unknown");
        await("failed unknown 3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Mode 2 also suppresses the success alert. Mode 0 shows it, and an empty message falls
        // back to the localized PurchasedSuccess text.
        BCIAPManager.staticSetSystemAlert(2);
        BCIAPManager.staticShowAlertPurchaseSuccess("Thanks");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        BCIAPManager.staticSetSystemAlert(0);
        BCIAPManager.staticShowAlertPurchaseSuccess("");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("L:IAP.ThankYou", shadowOf(alert).getTitle().toString());
        assertEquals("L:IAP.PurchasedSuccess", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void resumeReconnectsAndDestroyDetachesTheActivity() throws Exception {
        init();
        // The purchase is added after init, so only the reconnect on resume can report it.
        own("gems", "token-9");

        controller.pause().resume();
        await("completed gems token-9 1 0");

        controller.pause().stop().destroy();
        assertNull(BCAppActivity.getInstance());
        // Destroying the activity also clears the reference held by the manager's billing client.
        assertNull(BCIAPManager.getInstance()._billingClient.activity);
    }
}
