/*
 * Talks to the Play billing service through a bound IInAppBillingService. startSetup binds it and
 * records whether in-app and subscription billing are supported, and each later call needs a
 * successful setup and no earlier dispose. launchPurchaseFlow remembers the request code, item
 * type and listener of the single pending purchase until handleActivityResult uses them up.
 * Inventory queries page through owned purchases, keep only those whose signature verifies against
 * the licence key, then fetch sku details in batches. Play codes and the helper's own negative
 * codes both travel in IabResult, and getResponseDesc turns either into text.
 */
package llc.chinesepod.android.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing helper over the Play billing service (API version 3). Set it up once
 * with startSetup, then query the inventory or launch a purchase; results come back on the main
 * thread. Every purchase must carry a valid signature for the licence key given here: one that
 * does not verify is left out of the inventory, and a purchase flow ending with one fails.
 */
public class IabHelper {
    // Play response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    /**
     * Each helper code lies at or below IABHELPER_ERROR_BASE, apart from the Play codes 0 to 8.
     * getResponseDesc finds its text at index IABHELPER_ERROR_BASE minus the code, so -1003 reads
     * entry 3.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // Keys of the service's answers
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The service takes these as its type argument, and each Purchase and SkuDetails carries the
     * type it was queried under.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    // The service takes at most this many skus per details request.
    private static final int SKU_DETAILS_BATCH = 20;

    private final Context context;
    private final String signatureBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until startSetup binds it, and null again after dispose.
     */
    private IInAppBillingService service;
    /**
     * Set only when the bind and the in-app support check both succeed; a failed setup leaves it
     * false, so startSetup may be tried again.
     */
    private boolean setupDone;
    /**
     * Never cleared: once it is set, every entry point guarded by checkNotDisposed throws
     * IllegalStateException.
     */
    private boolean disposed;
    private boolean subscriptionsSupported;

    /**
     * State of the one pending purchase, written just before the buy intent starts. A second
     * launch overwrites it.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * base64PublicKey is the app's licence key; purchases are verified against it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the context
        // passed in.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Connects to the billing service and checks that subscriptions can be bought. The listener
     * hears a failure when the service is missing or billing is not supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");

        IabResult result;
        // A null service means binding failed; setup then reports billing unavailable and
        // setupDone stays false.
        service = InAppBillingService.bind(context);
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
        } else {
            try {
                String packageName = context.getPackageName();
                int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Error checking for billing v3 support.");
                } else {
                    // Subscriptions are optional: a non-OK answer here only leaves
                    // subscriptionsSupported false, and setup still succeeds.
                    response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                }
            } catch (RemoteException e) {
                // setupDone stays false here too, so a later startSetup call is allowed.
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                        "RemoteException while setting up in-app billing.");
            }
        }
        // The listener runs synchronously on the calling thread, whatever the outcome.
        if (listener != null) listener.onIabSetupFinished(result);
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Lets go of the service. Results still on their way are dropped.
     */
    public void dispose() {
        // handleActivityResult has no disposed check, but with purchaseListener null it returns
        // false for any result.
        setupDone = false;
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for a buy intent and starts it for a result; the activity hands that result
     * to handleActivityResult. extraData is the developer payload stored with the purchase. A
     * refusal from the service goes straight to the listener with no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        // Reported through the listener rather than thrown, unlike queryInventory.
        if (!setupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                    "IAB helper is not set up."), null);
            return;
        }
        // Only subscription purchases depend on the support check made in startSetup; in-app items
        // go ahead regardless.
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(),
                    sku, itemType, extraData);
            // getResponseCodeFromBundle treats a missing code as OK, so the buy intent's presence
            // is checked on its own below.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "No buy intent in the service's answer."), null);
                return;
            }
            // Stored before the intent starts, because the purchase screen's result comes back to
            // handleActivityResult only after this method has returned.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so a stray result with the same request code is ignored instead of being
            // reported a second time.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the waiting listener. False when the request code is
     * not the purchase's, so the activity handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any launch, requestCode is zero, so a zero request code matches the field; the
        // null-listener test is what rejects the result then.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so a result forwarded twice reaches the listener only the
        // first time.
        purchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "Null data in IAB result"), null);
            return true;
        }

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Success needs both codes to be OK: the activity's result code from the purchase screen
        // and the service's code in the extras.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                // Parsed before verification, so the verification failure below can still hand the
                // listener the parsed purchase, for example to report its sku.
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            if (!Security.verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                    "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode,
                    "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
                    "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The owned items (in-app products and, where supported, subscriptions) and, when
     * querySkuDetails, the details of those and of moreSubsSkus. Runs on the calling thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSubsSkus) throws IabException {
        checkNotDisposed();
        // Failures are thrown rather than returned; queryInventoryAsync turns the exception back
        // into an IabResult.
        if (!setupDone) throw new IabException(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
        try {
            Inventory inv = new Inventory();
            // Purchases must be queried before details, because querySkuDetails reads the owned
            // skus from inv.
            int r = queryPurchases(inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails) {
                // In-app details cover only owned products; extra skus are requested only for
                // subscriptions.
                r = querySkuDetails(ITEM_TYPE_INAPP, inv, null);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            // Without subscription support, subscriptions are neither listed nor priced, and no
            // error is raised.
            if (subscriptionsSupported) {
                r = queryPurchases(inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    r = querySkuDetails(ITEM_TYPE_SUBS, inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                    }
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Both checked exceptions become IabExceptions that keep the original as their cause.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    /**
     * queryInventory off the main thread; the listener hears the result on the main thread,
     * unless the helper was disposed meanwhile.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        new Thread(() -> {
            // Stays as the result unless queryInventory throws.
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inv = null;
            try {
                inv = queryInventory(querySkuDetails, moreSubsSkus);
            } catch (IabException e) {
                result = e.getResult();
            } catch (IllegalStateException e) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, e.getMessage());
            }
            final IabResult finalResult = result;
            final Inventory finalInv = inv;
            mainHandler.post(() -> {
                // disposed is read on the main thread when the post runs, so a dispose in between
                // keeps the listener from being called.
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInv);
                }
            });
        }, "IabHelper-inventory").start();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Fetches sku details and adds no extra subscription skus.
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Adds the owned items of one type whose signature verifies; the others are skipped.
     */
    private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
        // The service returns owned items in pages. Each answer may carry a continuation token,
        // and the loop ends when the token is null or empty.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(),
                    itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // The first non-OK page ends the query, though items from earlier pages are already in
            // inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            // All three lists must be present, or the whole query counts as a bad response.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // When the signature list is shorter than the data list, null is passed as the
                // signature for the remaining entries.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (Security.verifyPurchase(signatureBase64, purchaseData, signature)) {
                    Purchase purchase = new Purchase(itemType, purchaseData, signature);
                    // A purchase without a token is only logged; it still goes into the inventory.
                    if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
                        Log.w(TAG, "Purchase has no token: " + purchaseData);
                    }
                    inv.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchaseData);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && !continueToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the details of the owned skus of one type and of moreSkus.
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned skus come first, and moreSkus adds only skus not yet in the list, so each sku is
        // requested once. With no skus at all, no request is made and OK is returned.
        ArrayList<String> skuList = new ArrayList<>(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        // Example: 45 skus go out as three requests, covering indexes 0 to 19, 20 to 39 and 40 to
        // 44.
        for (int from = 0; from < skuList.size(); from += SKU_DETAILS_BATCH) {
            Bundle querySkus = new Bundle();
            // subList is a view of skuList, so it is copied into a fresh ArrayList for the bundle.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(
                    skuList.subList(from, Math.min(skuList.size(), from + SKU_DETAILS_BATCH))));
            Bundle skuDetails = service.getSkuDetails(API_VERSION, context.getPackageName(),
                    itemType, querySkus);
            // A missing details list is an error even when the code says OK; in that case the
            // result is IABHELPER_BAD_RESPONSE.
            if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                int response = getResponseCodeFromBundle(skuDetails);
                return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            }
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(itemType, json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * A missing code means OK; the service may send it as an int or a long.
     */
    static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle, like a bundle without the key, yields OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        // A long code is narrowed to int.
        if (o instanceof Long) return (int) ((Long) o).longValue();
        // Any other type fails with an unchecked exception, which the callers here do not catch.
        throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    static int getResponseCodeFromIntent(Intent i) {
        return getResponseCodeFromBundle(i.getExtras());
    }

    /**
     * "0:OK", "3:Billing Unavailable", "-1005:User cancelled", ... for a known code.
     */
    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
                + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/"
                + "8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/"
                + "-1002:Bad response received/-1003:Purchase signature verification failed/"
                + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
                + "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
                + "-1010:Invalid consumption attempt").split("/");
        // Example: -1005 gives index 5, "-1005:User cancelled", while -1011 gives index 11, past
        // the eleven entries, so the result is "-1011:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length) return iabhelperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return code + ":Unknown";
        }
        // A Play code from 0 to 8 is its own index, so 3 reads "3:Billing Unavailable".
        return iabMsgs[code];
    }
}
