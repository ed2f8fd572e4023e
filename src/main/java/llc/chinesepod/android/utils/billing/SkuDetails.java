/*
 * Holds one product listing parsed from Play's JSON as immutable fields, plus the item type the
 * caller gives. Missing keys read as empty strings or 0, not as errors. Inventory stores each one
 * under its sku.
 */
package llc.chinesepod.android.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Play lists it (one entry of DETAILS_LIST): its sku, type, formatted price, title
 * and description.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    /**
     * Read from the JSON's own "type" key, unlike itemType, which the caller supplies. The two can
     * differ if the caller passes something else.
     */
    private final String type;
    private final String price;
    /**
     * Price in millionths of the currency unit, which avoids floating point. For example, a price
     * of 4.99 is 4990000. The value is 0 when the key is absent.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;
    private final String json;

    /**
     * Throws JSONException only when the text is not a JSON object. Each absent field falls back
     * to its opt default instead.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
        // Empty when the JSON has no subscriptionPeriod key.
        subscriptionPeriod = o.optString("subscriptionPeriod");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public String toString() {
        // Shows the raw JSON as received.
        return "SkuDetails:" + json;
    }
}
