/*
 * Extensions that check and prune a billing Inventory by owner, where a purchase's owner is the
 * userId kept as JSON in its developer payload. BillingUser.toJson writes that payload shape and
 * getUserIdFromPurchase reads it back for the Inventory checks.
 */
package llc.chinesepod.android.utils.billing

import android.util.Log
import org.json.JSONObject

// Inventory
fun Inventory.hasPurchases(skus: List<String>): Boolean {
    // True when at least one given sku is owned; an empty list gives false.
    val purchases = skus.filter { this.hasPurchase(it) }
    return purchases.isNotEmpty()
}

fun Inventory.hasPurchaseForUser(skus: List<String>, userId: String): Boolean {
    val purchases = skus.filter {
        this.hasPurchase(it) && this.getPurchase(it).getUserIdFromPurchase() != null
    }
    // Purchases without a readable userId were filtered out above, so this is true only when some
    // owned sku names a user other than userId.
    return purchases.any {
        this.getPurchase(it)?.getUserIdFromPurchase() != userId
    }
}

fun Inventory.consumeOtherUsersPurchases(skus: List<String>, userId: String): Inventory {
    val purchases = skus.filter { this.hasPurchase(it) }
    // A purchase with no readable userId gives null, which never equals userId, so it is erased as
    // well.
    val differentUsersPurchases = purchases.filter {
        this.getPurchase(it).getUserIdFromPurchase() != userId
    }

    differentUsersPurchases.forEach {
        this.erasePurchase(it)
    }

    // The receiver is changed in place and the same instance is returned.
    return this
}

fun Inventory.isSkuAvailable(sku: String): Boolean {
    Log.d("Subs", "In sku   :   $sku")
    return this.getSkuDetails(sku) != null
}

fun BillingUser.toJson(): String {
    val map = mutableMapOf<String, String>()
    map["userId"] = this.userId
    map["userEmail"] = this.userEmail
    return JSONObject(map as Map<*, *>?).toString()
}

fun Purchase.getUserIdFromPurchase(): String? {
    try {
        // A payload that is not JSON or has no userId string throws here, and the catch turns that
        // into null.
        val json = JSONObject(this.developerPayload)
        return json.getString("userId")
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}
