/*
 * Extension helpers that tie in-app purchases to an account through JSON stored in each purchase's
 * developer payload. The userId and userEmail getters parse that payload. The Inventory checks
 * compare userId against the current account, and jsonString writes the payload with the same
 * keys.
 */
package llc.chinesepod.android.utils.billing

import android.util.Log
import org.json.JSONObject

fun Inventory.isAvailable(sku: String): Boolean {
    Log.d("Subs", "In sku   :   $sku")
    return getSkuDetails(sku) != null
}

fun Inventory.hasAnyPurchases(skus: List<String>) = skus.filter { hasPurchase(it) }.isNotEmpty()

/**
 * Purchases whose payload yields no userId are filtered out first, so they never count as
 * belonging to another account.
 */
fun Inventory.isAssociatedWithDifferentChinesePodAccount(skus: List<String>, userId: String): Boolean {
    return skus
            .filter { sku -> hasPurchase(sku) && getPurchase(sku).userId != null }
            .any { sku -> getPurchase(sku)?.userId != userId }
}

/**
 * Purchases with a null userId are erased here too, since null differs from userId. The same
 * inventory is changed in place and returned.
 */
fun Inventory.filterForUser(skus: List<String>, userId: String): Inventory {
    skus
            .filter { sku -> hasPurchase(sku) }
            .filter { sku -> getPurchase(sku).userId != userId }
            .forEach { sku -> erasePurchase(sku) }

    return this;
}

val Purchase.userId: String?
    get() {
        // On malformed JSON or a missing key, the exception is printed and the getter falls
        // through to null.
        try {
            val json = JSONObject(developerPayload)
            return json.getString("userId")
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return null
    }

val Purchase.userEmail: String?
    get() {
        try {
            val json = JSONObject(developerPayload)
            return json.getString("userEmail")
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return null
    }

val SubscriptionDeveloperPayload.jsonString: String
    get() = JSONObject(mapOf("userId" to userId, "userEmail" to userEmail)).toString()
