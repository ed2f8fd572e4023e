/*
 * Holds one question and answer pair, as built by getSubscriptionQuestionList.
 */
package llc.chinesepod.android.models

data class SubscriptionQuestion(val question: String, val answer: String)
