package llc.chinesepod.android.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the listed products and the owned purchases, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    /** Null when Play did not list the sku. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    /**
     * Forgets the purchase here only; nothing is consumed or cancelled on Play.
     */
    public void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
