/*
 * Holds the user id and email that toJson writes into a purchase payload.
 */
package llc.chinesepod.android.utils.billing

class BillingUser(val userId: String, val userEmail: String)
