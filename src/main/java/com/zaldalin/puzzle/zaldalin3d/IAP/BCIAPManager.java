/*
 * Connects a game-side listener to a BillingHelper for store purchases and price queries. Each
 * static entry point posts its work to the activity's UI thread and then calls a private method on
 * a lazily created singleton. staticInit caches its config before posting init, so that any later
 * request can build the client through tryInitWithCache if init was skipped. A purchase records
 * _purchasingProduct, shows a waiting screen and queues a LaunchPurchaseTask. Failures come back
 * through the PurchaseListener built in the constructor, and completed purchases wait in
 * _pendingPurchases until finishTransaction consumes or acknowledges them.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.zaldalin.puzzle.zaldalin3d.Activity.BCAppActivity;
import com.zaldalin.puzzle.zaldalin3d.Localization.BCLocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCIAPManager {

    /**
     * Written by staticInit before init is posted, read by tryInitWithCache, and set back to null
     * by a successful init; every access holds _cachedConfigLock.
     */
    private static CachedConfig _cachedConfig;

    /**
     * Created on first use by getInstance. The destroy and resume wrappers read this field
     * directly, so they do nothing before an instance exists.
     */
    private static BCIAPManager _sharedIAPManagerInstance;

    private static final Object _sharedIAPManagerInstanceLock = new Object();

    private static final Object _cachedConfigLock = new Object();

    /**
     * Set only at the end of a successful init. After that, later init calls return at once, so a
     * different key or listener passed afterwards is ignored.
     */
    private boolean _isInitialized = false;

    /**
     * Created once inside init under _billingClientLock, but most methods read it without the
     * lock.
     */
    BillingHelper _billingClient = null;

    private final Object _billingClientLock = new Object();

    /**
     * Built in the constructor and handed to the BillingHelper in init, so it exists before any
     * client can report a result.
     */
    private PurchaseListener _billingListener = null;

    private BCIAPListener _unityListener = null;

    private BCLocalizedString _localizedString = null;

    /**
     * _dialog holds the ProgressDialog path and _dialogNew holds the AlertDialog fallback. Each is
     * set to null on dismiss so that showWaitingScreen can build a new one.
     */
    private ProgressDialog _dialog = null;
    private AlertDialog _dialogNew = null;

    private int _systemAlert = 0;       // system alert mode when purchase completed or failed    // 0 - Show in all cases, 1 - Show only on success, 2 - Show only on failure
    private boolean _systemWaiting = true;       // Flag indicating whether it is necessary to display system windows ("Purchasing"); true - Display in all cases
    /**
     * A non-null value is how the purchase listener tells that a purchase is in progress. It is
     * cleared after each reported failure.
     */
    BCIAPProduct _purchasingProduct = null;       // Product being purchased

    /**
     * Keyed by PendingPurchase.getKey(). addPurchase keeps the first entry for a key, and
     * finishTransaction removes it.
     */
    private Map<String, PendingPurchase> _pendingPurchases = new HashMap<>();

    /**
     * Each dialog is dismissed in its own try, so a failure closing one still lets the other
     * close; exceptions are swallowed.
     */
    final void dismissWaitingScreen()
    {
        try
        {
            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            if (_dialogNew != null) {
                _dialogNew.dismiss();
                _dialogNew = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * A true flag means the work is posted to the UI thread. Without an activity it falls back to
     * dismissing on the calling thread.
     */
    final void dismissWaitingScreen(boolean inUIThread)
    {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null && inUIThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissWaitingScreen();
                }
            });
        } else {
            dismissWaitingScreen();
        }
    }

    /**
     * unityType 0 queues a consume; any other value queues an acknowledge, and only when the
     * purchase is not yet acknowledged. For example, unityType 1 on an already acknowledged
     * purchase queues nothing, but the entry is still removed. An unknown ID changes nothing.
     */
    private void finishTransaction(String transactionID, int unityType) {
        if (transactionID == null) {
            return;
        }

        if (_billingClient == null) {
            // Builds the client from the cached config when the first init did not create one.
            tryInitWithCache();
        }

        if (_pendingPurchases.containsKey(transactionID)) {

            PendingPurchase pending = _pendingPurchases.get(transactionID);

            if (pending != null && _billingClient != null) {
                // handle unity type
                if (unityType == 0) {
                    //consume
                    if (pending.purchase != null) {
                        // No failure task is passed, so a failed consume is not reported here.
                        _billingClient.executeAsync(new ConsumePurchaseRunnable(_billingClient, pending.purchase), null, _billingClient.activity);
                    }

                } else {
                    //acknowledge
                    if (pending.purchase != null && !pending.purchase.isAcknowledged()) {
                        _billingClient.executeAsync(new AcknowledgePurchaseRunnable(_billingClient, pending.purchase), null, _billingClient.activity);
                    }

                }

                //end handle unity type
                removePurchase(pending);
            }

        }
    }

    /**
     * Returns without marking itself initialized when the key, the listener or the activity is
     * missing, so a later tryInitWithCache can retry. A null localizedString is allowed; keys are
     * then shown raw.
     */
    private void init(String publicKey, BCIAPListener listener, BCLocalizedString localizedString) {

        if (_isInitialized) {
            return;
        }

        BCAppActivity activity = BCAppActivity.getInstance();
        if (publicKey == null || listener == null || activity == null) {
            return;
        }

        _unityListener = listener;
        _localizedString = localizedString;

        synchronized (_billingClientLock) {
            if (_billingClient == null) {
                _billingClient = new BillingHelper(activity, publicKey, _billingListener);
            }
        }

        // Attempt to set the activity if not set already
        if (_billingClient.activity == null) {
            // An existing client can have a null activity after onDestroy cleared it.
            _billingClient.activity = BCAppActivity.getInstance();
        }
        // Connects with QueryPurchasesTask as the first task to run once connected; no failure
        // task is given.
        _billingClient.connect(new QueryPurchasesTask(_billingClient), null, _billingClient.activity);
        // Clear out cached config
        synchronized (_cachedConfigLock) {
            // After a successful init the cache is no longer needed, and tryInitWithCache then
            // finds nothing to retry with.
            _cachedConfig = null;
        }

        // Initialized
        _isInitialized = true;
    }

    /**
     * The cache is written synchronously even when no activity exists yet; in that case the first
     * later request builds the client through tryInitWithCache.
     */
    static public void staticInit(final String publicKey, final BCIAPListener listener, final BCLocalizedString localizedString) {
        // Cache the config before initing
        synchronized (_cachedConfigLock) {
            _cachedConfig = new CachedConfig(publicKey, listener, localizedString);
        }

        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    if (manager != null) {
                        manager.init(publicKey, listener, localizedString);
                    }
                }
            });
        }
    }

    /**
     * Uses the field rather than getInstance, so no manager is created just to be destroyed.
     */
    static public void staticDestory(Activity caller) {
        BCIAPManager manager = _sharedIAPManagerInstance;
        if (manager != null) {
            manager.onDestroy(caller);
        }
    }

    static public void staticResume() {
        BCIAPManager manager = _sharedIAPManagerInstance;
        if (manager != null) {
            manager.onResume();
        }
    }

    /**
     * No null check is made here because getInstance always returns an instance.
     */
    static public void staticRequestPrices(final List<BCIAPProduct> products) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    manager.requestPrices(products);
                }
            });
        }
    }

    static public void staticPurchaseProduct(final BCIAPProduct product) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    manager.purchaseProduct(product);
                }
            });
        }
    }

    static public void staticFinishTransaction(final String transactionID, final int unityType) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    if (manager != null) {
                        manager.finishTransaction(transactionID, unityType);
                    }
                }
            });
        }
    }

    /**
     * Accepts 0, 1 or 2 as described on _systemAlert. Any other value, such as 3, makes both
     * shouldShow checks false, so no result alert appears.
     */
    static public void staticSetSystemAlert(final int value) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    if (manager != null) {
                        manager.setSystemAlert(value);
                    }
                }
            });
        }
    }

    static public void staticSetDisplaySystemWaiting(final boolean display) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    if (manager != null) {
                        manager.setDisplaySystemWaiting(display);
                    }
                }
            });
        }
    }

    /**
     * An empty or null message falls back to the localized default success text inside
     * showAlertPurchaseSuccess.
     */
    static public void staticShowAlertPurchaseSuccess(final String message) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BCIAPManager manager = BCIAPManager.getInstance();
                    if (manager != null) {
                        manager.showAlertPurchaseSuccess(message);
                    }
                }
            });
        }
    }

    /**
     * Returns the instance registered with the client, so later detail updates reach the same
     * object the caller holds. Without a client, each call returns a new, unregistered product.
     */
    public BCIAPProduct getProduct(int unityType, String productID) {
        BillingHelper billingHelper = null;
        synchronized (_billingClientLock) {
            billingHelper = _billingClient;
        }
        if (billingHelper != null) {
            BCIAPProduct product = billingHelper.findProduct(productID);
            if (product == null) {
                // if it doesen't exist create it
                product = new BCIAPProduct(unityType, productID);
                // register the new product
                billingHelper.registerProduct(product);
            }
            return product;
        } else {
            // if the client doesn't exist, just create it
            return new BCIAPProduct(unityType, productID);
        }
    }

    /**
     * Refreshes the client's activity before queuing the query. If no client can be built, the
     * failure goes to the listener directly on this thread, not on a new thread as
     * onCallbackRequestPricesFailed does.
     */
    private void requestPrices(List<BCIAPProduct> products) {
        if (_billingClient == null) {
            tryInitWithCache();
        }

        BCAppActivity activity = BCAppActivity.getInstance();
        if (_billingClient != null) {
            // Attempt to grab the activity if not already set
            if (activity != null && activity != _billingClient.activity) {
                _billingClient.activity = activity;
            }
            // QueryProductDetailsFailedTask is the failure task passed to executeAsync.
            _billingClient.executeAsync(new QueryProductDetailsTask(_billingClient, products), new QueryProductDetailsFailedTask(_billingClient, products), _billingClient.activity);
        } else {
            if (_unityListener != null) {
                _unityListener.onRequestPricesFailed();
            }
        }
    }

    /**
     * Response code 4 is reported when no client can be built. A null product fails with code 3
     * and the failure alert.
     */
    public void purchaseProduct(final BCIAPProduct product) {
        if (_billingClient == null) {
            tryInitWithCache();
        }

        if (_billingClient == null) {
            onCallbackPurchaseFailed(product, 4);
            return;
        }
        // Set before the null check; on the null-product path it simply holds null.
        _purchasingProduct = product;

        BCAppActivity activity = BCAppActivity.getInstance();
        try {
            // Shown on the current thread, which is the UI thread when called through
            // staticPurchaseProduct.
            showWaitingScreenPurchasing(false);

            // Attempt to grab the activity if not already set
            if (activity != null && activity != _billingClient.activity) {
                _billingClient.activity = activity;
            }
            if (product == null) {
                // showAlertPurchaseFailed also dismisses the waiting screen shown just above.
                showAlertPurchaseFailed(3, false);
                onCallbackPurchaseFailed(product, 3);
            } else {
                // Registering first lets details that arrive later be matched to this object by
                // product ID.
                _billingClient.registerProduct(product);
                _billingClient.executeAsync(new LaunchPurchaseTask(_billingClient, product), new LaunchPurchaseFailedTask(_billingClient, product), activity);
            }
        } catch (Exception e) {
            // Any exception here is reported as code 0 and ends the purchase by clearing
            // _purchasingProduct.
            showAlertPurchaseFailed(0, false);
            onCallbackPurchaseFailed(product, 0);
            _purchasingProduct = null;
        }
    }

    /**
     * Ignores null. A duplicate key keeps the first entry rather than replacing it.
     */
    final void addPurchase(PendingPurchase p) {
        if (p == null) {
            return;
        }

        if (!_pendingPurchases.containsKey(p.getKey())) {
            _pendingPurchases.put(p.getKey(), p);
        }
    }

    /**
     * The null check and creation both run under the lock, so only one instance is ever built; the
     * read after the block sees that instance.
     */
    static BCIAPManager getInstance() {
        synchronized (_sharedIAPManagerInstanceLock) {
            if (BCIAPManager._sharedIAPManagerInstance == null) {
                BCIAPManager._sharedIAPManagerInstance = new BCIAPManager();
            }
        }
        return BCIAPManager._sharedIAPManagerInstance;
    }

    /**
     * Without a localizer, the key itself comes back, so "OK" stays "OK". With one, an empty or
     * null key gives "" before the localizer is asked.
     */
    private String getLocalizedString(String key) {
        if (_localizedString == null) {
            return key;
        } else {
            if (TextUtils.isEmpty(key)){
                return "";
            }
            return _localizedString.getString(key);
        }
    }

    /**
     * Code 9 selects the already-owned text, 7 invalid receipt, 3 invalid product, 4 connection
     * failure, 2 system disabled, and any other code the generic message. For example, code 4 from
     * purchaseProduct with no client gives the connection-failure text.
     */
    private String getPurchaseFailedMessage(int responseCode) {
        String key = "IAP.PurchaseFailedMessage";
        if (responseCode == 9) {
            key = "IAP.AlreadyHaveItemMessage";
        } else if (responseCode == 7) {
            key = "IAP.PurchaseFailedMessageInvalidReceipt";
        } else if (responseCode == 3) {
            key = "IAP.PurchaseFailedMessageInvalidProduct";
        } else if (responseCode == 4) {
            key = "IAP.ConnectFailedMessage";
        } else if (responseCode == 2) {
            key = "IAP.SystemDisableMessage";
        }

        return getLocalizedString(key);

    }

    /**
     * The response code is ignored; every failure uses the same title.
     */
    private String getPurchaseFailedTitle(int responseCode) {

        return getLocalizedString("IAP.PurchaseFailedTitle");
    }

    /**
     * Runs on a new thread, so the listener is not called on the UI thread. A purchase with
     * exactly one product uses the single-product callback. Zero or several products, or a null
     * purchase, use the multi-product callback with a possibly empty list and quantity 0.
     * Exceptions are swallowed.
     */
    final void onCallbackPurchaseCompleted(final PendingPurchase pending) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (_unityListener != null) {
                        if (pending.purchase != null && pending.purchase.getProducts().size() == 1) {
                            _unityListener.onPurchaseCompleted((pending.purchase != null && pending.purchase.getProducts().size() > 0) ? pending.purchase.getProducts().get(0) : null, pending.getKey(), (pending.purchase != null) ? pending.purchase.getQuantity() : 0, _systemAlert);
                        } else {
                            ArrayList<String> productIDs = new ArrayList<>();
                            if (pending.purchase != null) {
                                productIDs.addAll(pending.purchase.getProducts());
                            }
                            _unityListener.onPurchaseCompletedMultiProducts(productIDs, pending.getKey(), (pending.purchase != null) ? pending.purchase.getQuantity() : 0, _systemAlert);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Like the other onCallback methods, it calls the listener on a new thread and swallows its
     * exceptions.
     */
    final void onCallbackPurchasePending(final BCIAPProduct product) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_unityListener != null) {
                        _unityListener.onPurchasePending(product);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Only this class calls it, both from its UI-thread paths and from the purchase listener.
     */
    private void onCallbackPurchaseFailed(final BCIAPProduct product, final int responseCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (_unityListener != null) {
                        _unityListener.onPurchaseFailed(product, responseCode);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    final void onCallbackRequestPricesCompleted(final List<BCIAPProduct> products) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_unityListener != null) {
                        _unityListener.onRequestPricesCompleted(products);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    final void onCallbackRequestPricesFailed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_unityListener != null) {
                        _unityListener.onRequestPricesFailed();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Clears the client's activity only when the caller is that same activity, so a destroy from
     * another activity leaves the current one in place.
     */
    private void onDestroy(Activity caller) {
        dismissWaitingScreen();
        if (_billingClient != null) {
            if (caller == _billingClient.activity) {
                _billingClient.activity = null;
            }
        }
    }

    /**
     * With no purchase in flight it reconnects. With one in flight it only clears the marker, so
     * the next resume reconnects.
     */
    private void onResume() {
        if (_billingClient == null || _billingClient.closed) {
            return;
        }
        if (_billingClient.purchaseInFlight == null) {
            _billingClient.reconnect();
        } else {
            _billingClient.purchaseInFlight = null;
        }
    }

    /**
     * Null and unknown keys are ignored.
     */
    private void removePurchase(PendingPurchase p) {
        if (p == null) {
            return;
        }

        if (_pendingPurchases.containsKey(p.getKey())) {
            _pendingPurchases.remove(p.getKey());
        }
    }

    private void setDisplaySystemWaiting(boolean useSystem) {
        _systemWaiting = useSystem;
    }

    private void setSystemAlert(int type) {
        _systemAlert = type;
    }

    /**
     * Mode 0 or 2 shows failure alerts; mode 1 does not.
     */
    private boolean shouldShowFailureAlert() {
        return _systemAlert == 0 || _systemAlert == 2;
    }

    /**
     * Mode 0 or 1 shows success alerts; mode 2 does not.
     */
    private boolean shouldShowSuccessAlert() {
        return _systemAlert == 0 || _systemAlert == 1;
    }

    /**
     * The waiting screen is dismissed even when the alert itself is suppressed, so a failed
     * purchase never leaves the spinner up.
     */
    private void showAlertPurchaseFailed(int responseCode, boolean inUIThread) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null && inUIThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertPurchaseFailed(responseCode, false);
                }
            });
        } else {
            dismissWaitingScreen();
            if (!shouldShowFailureAlert()) {
                return;
            }
            // The OK button text is localized too.
            showNoticeAlert(getPurchaseFailedTitle(responseCode), getPurchaseFailedMessage(responseCode), getLocalizedString("OK"));
        }
    }

    private void showAlertPurchaseSuccess(String message) {
        if (!shouldShowSuccessAlert()) {
            return;
        }

        showNoticeAlert(getLocalizedString("IAP.ThankYou"), TextUtils.isEmpty(message) ? getLocalizedString("IAP.PurchasedSuccess") : message, getLocalizedString("OK"));
    }

    /**
     * The button has no listener, so it only closes the dialog. Nothing is shown without an
     * activity.
     */
    private void showNoticeAlert(String title, String message, String okButton) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okButton, null)
                    .create()
                    .show();
        }
    }

    /**
     * Does nothing when _systemWaiting is false. If a dialog of the chosen kind already exists, it
     * returns without updating that dialog's message.
     */
    private void showWaitingScreen(String message) {
        if (!_systemWaiting) {
            return;
        }

        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity == null) {
            return;
        }

        boolean showFallbackDialog = false;
        try {

            // Probes whether ProgressDialog can be loaded; only a failure here switches to the
            // hand-built fallback dialog.
            Class.forName("android.app.ProgressDialog");

        } catch (Exception oldException) {

            try {
                // Keeps a second fallback dialog from stacking over the first.
                if (_dialogNew != null) {
                    return;
                }

                LinearLayout loading = new LinearLayout(activity);
                loading.setOrientation(LinearLayout.HORIZONTAL);
                // Padding values are in pixels, so the spacing varies with screen density.
                loading.setPadding(55, 55, 55, 55);
                loading.setGravity(Gravity.START);  // Horizontal -> start

                LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // Set layout parameters: Center
                vLayoutParams.gravity = Gravity.CENTER;
                loading.setLayoutParams(vLayoutParams);

                ProgressBar loadingProgressBar = new ProgressBar(activity);
                loadingProgressBar.setIndeterminate(true);
                loadingProgressBar.setPadding(0, 0, 55, 0);
                loadingProgressBar.setLayoutParams(vLayoutParams);

                LinearLayout.LayoutParams vLayoutParams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Set layout parameters: Center
                vLayoutParams2.gravity = Gravity.CENTER;

                TextView loadingText = new TextView(activity);
                loadingText.setText(message);
                loadingText.setLayoutParams(vLayoutParams2);

                loading.addView(loadingProgressBar);
                loading.addView(loadingText);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so only dismissWaitingScreen can close it.
                builder.setCancelable(false);
                builder.setView(loading);

                _dialogNew = builder.create();

                showFallbackDialog = true;

            } catch (Exception e) {
                return;
            }
        }

        if (showFallbackDialog) {

            try {
                // Show failures are swallowed, leaving _dialogNew set but not visible.
                _dialogNew.show();

            } catch (Exception e) {
            }
        }
        else
        {
            try {
                if (_dialog != null) {
                    return;
                }

                // Assigned before show(), so a failing show still leaves _dialog set and blocks
                // later attempts until a dismiss.
                _dialog = new ProgressDialog(activity);
                _dialog.setCancelable(false);

                _dialog.setMessage(message);
                _dialog.setIndeterminate(true);

                _dialog.show();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Without an activity nothing happens at all, unlike dismissWaitingScreen, which still runs on
     * the current thread.
     */
    private void showWaitingScreen(final String message, boolean inUIThread) {
        BCAppActivity activity = BCAppActivity.getInstance();
        if (activity != null) {
            if (inUIThread) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showWaitingScreen(message);
                    }
                });
            } else {
                showWaitingScreen(message);
            }
        }
    }

    private void showWaitingScreenPurchasing(boolean inUIThread) {
        showWaitingScreen(getLocalizedString("IAP.Purchasing"), inUIThread);
    }

    /**
     * Copies the config under the lock and calls init outside it. A key and a listener are both
     * required, but the localizer may be null.
     */
    private void tryInitWithCache() {
        String publicKey = null;
        BCIAPListener listener = null;
        BCLocalizedString localizedString = null;
        if (_billingClient == null) {
            synchronized (_cachedConfigLock) {
                if (_cachedConfig != null) {
                    publicKey = _cachedConfig.publicKey;
                    listener = _cachedConfig.listener;
                    localizedString = _cachedConfig.localizedString;
                }
            }

            if (publicKey != null && listener != null) {
                init(publicKey, listener, localizedString);
            }
        }
    }


    /**
     * The listener never reads the purchases list and acts only when a purchase is in progress.
     */
    public BCIAPManager() {

        _billingListener = new PurchaseListener() {
            @Override
            public void onPurchaseResult(List<Purchase> purchases, int responseCode, BCIAPProduct product) {

                // Code 1 ends the purchase without any alert: the waiting screen is posted for
                // dismissal and the listener is told code 1.
                if (responseCode == 1) {
                    if (_purchasingProduct == null) {
                        // no purchase in progress
                    } else {
                        dismissWaitingScreen(true);
                        onCallbackPurchaseFailed(_purchasingProduct, responseCode);
                        _purchasingProduct = null;
                    }
                } else if (responseCode == 9) {
                    // Code 9 shows the already-owned alert, reports the failure, then reconnects
                    // the client.
                    if (_purchasingProduct != null) {
                        // restore purchase
                        showAlertPurchaseFailed(responseCode, true);
                        onCallbackPurchaseFailed(_purchasingProduct, responseCode);
                        _purchasingProduct = null;

                        // Reconnect the billing client
                        if (_billingClient != null) {
                            _billingClient.reconnect();
                        }
                    }
                } else {
                    // Any other code shows the failure alert chosen by getPurchaseFailedMessage
                    // before reporting it.
                    if (_purchasingProduct == null) {
                        // no purchase in progress
                    } else {
                        showAlertPurchaseFailed(responseCode, true);
                        onCallbackPurchaseFailed(_purchasingProduct, responseCode);
                        _purchasingProduct = null;
                    }
                }
            }
        };
    }
}
