package com.zaldalin.puzzle.zaldalin3d.IAP;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the BillingClient and the registered products, runs tasks once connected, and turns
 * purchase updates into the manager's callbacks.
 */
public class BillingHelper implements PurchasesUpdatedListener {

  /**
   * Null until the first connect and again while reconnect swaps clients; tasks that use it must
   * run after a connect.
   */
  public BillingClient billing = null;

  public BCAppActivity activity;

  public final PurchaseListener purchaseListener;

  /**
   * The product whose billing flow is open, cleared when the flow ends.
   */
  public volatile BCIAPProduct purchaseInFlight = null;

  /**
   * Set once the connection is ended for good; onResume then does not reconnect.
   */
  public volatile boolean closed = false;

  private final String publicKey;

  /**
   * One product object per product ID; registering another object for an ID replaces it.
   */
  private final Map<String, BCIAPProduct> products = new ConcurrentHashMap<>();

  public BillingHelper(BCAppActivity activity, String publicKey, PurchaseListener purchaseListener) {
    this.activity = activity;
    this.publicKey = publicKey;
    this.purchaseListener = purchaseListener;
  }

  public void registerProduct(BCIAPProduct product) {
    products.put(product.getProductID(), product);
  }

  public BCIAPProduct findProduct(String productID) {
    return products.get(productID);
  }

  /**
   * Builds the client if needed and starts its connection; task runs once connected, failedTask
   * when the setup fails. Both run on the activity's UI thread when there is one.
   */
  public void connect(final Runnable task, final Runnable failedTask, final Activity activity) {
    // One client is reused across connects; only reconnect replaces it.
    if (billing == null) {
      // Built on the helper's activity; the activity passed in only picks the thread the tasks run
      // on.
      billing = BillingClient.newBuilder(this.activity).setListener(this).build();
    }

    billing.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Any non-OK setup result runs failedTask; a null failedTask means nothing runs.
        runTask(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? task : failedTask, activity);
      }
    });
  }

  /**
   * Runs task at once when connected, else connects first.
   */
  public void executeAsync(Runnable task, Runnable failedTask, Activity activity) {
    // A client that exists but is not ready is started again rather than used.
    if (billing != null && billing.isReady()) {
      runTask(task, activity);
    } else {
      connect(task, failedTask, activity);
    }
  }

  /**
   * Restarts the connection with a new client and queries the owned purchases again, which
   * restores an item that was already owned.
   */
  public void reconnect() {
    // A destroyed activity was detached; a resumed one may be the new one
    if (activity == null) {
      activity = BCAppActivity.getInstance();
    }
    // Dropping the old client makes connect build a fresh one.
    if (billing != null) {
      billing.endConnection();
      billing = null;
    }
    // No failed task: a failed reconnect reports nothing.
    connect(new QueryPurchasesTask(this), null, activity);
  }

  /**
   * Maps a BillingClient response code onto BCIAPManager's: 1 cancelled, 2 billing disabled,
   * 3 invalid product, 4 connect failed, 9 already owned, 0 anything else.
   */
  public int mapResponseCode(int responseCode) {
    switch (responseCode) {
      case BillingClient.BillingResponseCode.USER_CANCELED:
        return 1;
      case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
        return 2;
      case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
        return 3;
      // All of these count as a connect failure, code 4, the same code LaunchPurchaseFailedTask
      // sends.
      case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
      case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
      case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
      case BillingClient.BillingResponseCode.NETWORK_ERROR:
        return 4;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        return 9;
      default:
        return 0;
    }
  }

  @Override
  public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    // Read before any branch clears it, so a failure still names the product whose flow was open.
    BCIAPProduct product = purchaseInFlight;

    // OK with a null list is reported as a failure; OK is not in mapResponseCode, so the code is
    // 0.
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
      purchaseInFlight = null;
      if (purchaseListener != null) {
        purchaseListener.onPurchaseResult(purchases, mapResponseCode(billingResult.getResponseCode()), product);
      }
      return;
    }

    BCIAPManager manager = BCIAPManager.getInstance();
    for (Purchase purchase : purchases) {
      // A pending purchase closes the flow but is neither verified nor added; the game only hears
      // that it is pending.
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
        endPurchaseFlow(manager);
        manager.onCallbackPurchasePending(findProduct(purchase.getProducts().get(0)));
      } else if (verifyPurchase(purchase)) {
        endPurchaseFlow(manager);
        completePurchase(purchase);
      } else {
        // A failed signature check reports code 7 with the product in flight.
        purchaseInFlight = null;
        if (purchaseListener != null) {
          purchaseListener.onPurchaseResult(purchases, 7, product);
        }
      }
    }
  }

  /**
   * Puts a verified purchase into the manager's pending map and reports it to the game.
   */
  final void completePurchase(Purchase purchase) {
    BCIAPManager manager = BCIAPManager.getInstance();
    PendingPurchase pending = new PendingPurchase(purchase);
    // Added before the game hears of it, so the entry exists by the time the callback runs.
    manager.addPurchase(pending);
    manager.onCallbackPurchaseCompleted(pending);
  }

  /**
   * Verifies the store's signature over the purchase JSON against the public key (base64 X.509
   * RSA, SHA1withRSA).
   */
  final boolean verifyPurchase(Purchase purchase) {
    try {
      // The key is parsed on every call. Any exception, from a malformed key or signature string,
      // returns false and leaves the purchase unverified.
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(key);
      // The signature covers these exact JSON bytes in UTF-8; re-serialized JSON would not verify.
      signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Ends an open billing flow once the store has answered with a purchase, in both the helper and
   * the manager.
   */
  private void endPurchaseFlow(BCIAPManager manager) {
    purchaseInFlight = null;
    manager._purchasingProduct = null;
    manager.dismissWaitingScreen(true);
  }

  /**
   * A null task is skipped, which is how a missing failedTask is ignored. Without an activity the
   * task runs on the caller's thread.
   */
  private static void runTask(Runnable task, Activity activity) {
    if (task == null) {
      return;
    }
    if (activity != null) {
      activity.runOnUiThread(task);
    } else {
      task.run();
    }
  }
}
