/*
 * Holds the account id and email that jsonString serializes into a purchase payload.
 */
package llc.chinesepod.android.utils.billing

class SubscriptionDeveloperPayload(val userId: String, val userEmail: String)
