/*
 * Holds one owned purchase parsed from Play's purchase JSON, together with the caller's item type
 * and Play's signature, as immutable fields. The raw JSON is kept unchanged next to the parsed
 * values, so the signature can later be checked against the exact string that was signed.
 * Inventory files each Purchase under its sku and filters by item type.
 */
package llc.chinesepod.android.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it (INAPP_PURCHASE_DATA), with the signature Play made over that
 * JSON. The developer payload is the string given when the purchase was launched.
 */
public class Purchase {
    /**
     * Set by the caller, not read from the JSON. It must be non-null, because
     * Inventory.getAllOwnedSkus(itemType) calls getItemType().equals on every purchase.
     */
    private final String itemType;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final boolean autoRenewing;
    private final String originalJson;
    private final String signature;

    /**
     * Only JSON that is not an object throws JSONException. The opt getters turn each missing key
     * into an empty string, 0 or false, so an entry without productId still builds a Purchase,
     * with an empty sku.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Kept verbatim: Security.verify checks the signature over these exact UTF-8 bytes, so a
        // re-serialized copy of o could fail the check.
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // Older answers name the token "token".
        token = o.optString("token", o.optString("purchaseToken"));
        autoRenewing = o.optBoolean("autoRenewing");
        this.signature = signature;
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints the raw JSON rather than the parsed fields.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
