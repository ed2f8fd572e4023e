/*
 * Builds a fixed, in-memory catalog for the subscription screens: feature descriptions, one
 * Premium plan per billing period, and a list of common questions. Every list function constructs
 * new objects on each call, so callers can change what they get back without affecting later
 * calls. Each plan builder creates a Plan and immediately chains setDetailsIncluded, which changes
 * that Plan's details in place. getAllSkus combines the three plan builders, so adding a plan to
 * any of them also adds its SKU there.
 */
package llc.chinesepod.android.models

/**
 * The SKUs come out in the order monthly, quarterly, annual, and duplicates are kept. With the
 * current lists this gives three SKUs, such as "llc.chinesepod.android.monthly_premium" first.
 */
fun getAllSkus(): List<String> {
    return listOf(getMonthlyPlanList(), getQuarterlyPlanList(), getAnnualPlanList()).flatten().map { it.sku }
}

/**
 * Joins the SKU and the action's name with " - ". For the monthly plan this gives
 * "llc.chinesepod.android.monthly_premium - " followed by the action name.
 */
fun Plan.getAnalyticsAction(): String {
    return "${sku} - ${action.name}"
}

/**
 * Nine feature entries, listed in display order; each call creates new PlanDetail instances.
 */
fun getPlanDetailList() = listOf(
        PlanDetail(
                "Access to our complete lesson library",
                "Listen to 3500+ downloadable audio/video lessons from Newbie to Advanced"
        ),
        PlanDetail(
                "Printable lesson notes",
                "Each lesson comes with printable PDF notes containing the dialogue sentences and vocabulary"
        ),
        PlanDetail(
                "Access to HD video lessons",
                "Watch our new video lessons for extra memory retention. Download for later study or listen to them as an audio mp3"
        ),
        PlanDetail(
                "Lesson dialogue and audio review mp3s",
                "Listen to the dialogue on repeat or listen to an audio review mp3 during your commute"
        ),
        PlanDetail(
                "Grammar and expansion sentence breakdown",
                "Each lesson comes with multiple example sentences for key grammar and vocabulary"
        ),
        PlanDetail(
                "Custom vocabulary lists",
                "Click any dialogue word to save it to your custom vocabulary list. Export lists to popular apps like Pleco and Anki"
        ),
        PlanDetail(
                "Full Android + iOS apps",
                "Study on the go with our native Android and/or iOS apps"
        ),
        PlanDetail(
                "Exclusive 'Say It Right' video course",
                "A 22 lesson video course teaching pronunciation, pinyin, and tips to make you speak like a native"
        ),
        PlanDetail(
                "1-on-1 live tutoring",
                "Have a Skype lesson with a native Mandarin tutor and practice what you've learned in our lessons"
        )
)

// Marks the plan's details as included, in order; extra checks beyond the detail list are ignored
fun Plan.setDetailsIncluded(vararg checks: Boolean): Plan {
    // Check i goes to details[i]. getOrNull turns an index past the end into a no-op, and details
    // past the last check keep their current value. For example, with eight checks on nine
    // details, indices 0 to 7 are set and index 8 is left unchanged.
    checks.forEachIndexed { i, value -> details.getOrNull(i)?.included = value }
    // Returns the same Plan, changed in place rather than copied, so the call can be chained right
    // after the constructor.
    return this
}

/**
 * The plan is constructed on every call, so the eight flags are applied to a new Plan each time.
 * The price is a display string.
 */
fun getMonthlyPlanList() = listOf(
        Plan(2, "llc.chinesepod.android.monthly_premium", "Premium", PlanDuration.MONTHLY, "$29").setDetailsIncluded(
                true, true, true, true, true, true, true, true
        )
)

/**
 * Same shape as the monthly list, with the quarterly SKU, duration and price.
 */
fun getQuarterlyPlanList() = listOf(
        Plan(4, "llc.chinesepod.android.quarterly_premium", "Premium", PlanDuration.QUARTERLY, "$79").setDetailsIncluded(
                true, true, true, true, true, true, true, true
        )
)

/**
 * Same shape as the monthly list, with the annual SKU, duration and price.
 */
fun getAnnualPlanList() = listOf(
        Plan(6, "llc.chinesepod.android.annual_premium", "Premium", PlanDuration.ANNUAL, "$249").setDetailsIncluded(
                true, true, true, true, true, true, true, true
        )
)

/**
 * Eight question and answer pairs in display order, created anew on each call.
 */
fun getSubscriptionQuestionList() = listOf(
        SubscriptionQuestion(
                "Can I try before I buy?",
                "Absolutely. Sign up for a free account and get full access to 100 Free lessons."
        ),
        SubscriptionQuestion(
                "How can I purchase a subscription?",
                "Subscriptions can be purchased by international credit card or by PayPal and will automatically recur until cancelled. Subscriptions purchased from a mobile app store (e.g. Google Play Store) are also valid across other devices."
        ),
        SubscriptionQuestion(
                "What is the 30-day Money Back Guarantee?",
                "If you are dissatisfied with your subscription, you are entitled to a full refund strictly within the first 30 days following the first purchase made on the account."
        ),
        SubscriptionQuestion(
                "Can I cancel my subscription at any time?",
                "Yes. If you wish to cancel your reoccurring subscription, simply visit the 'Settings' section of your account"
        ),
        SubscriptionQuestion(
                "Are there any other additional fees?",
                "No. The price listed for each subscription type is the price you pay."
        ),
        SubscriptionQuestion(
                "I am interested in 1-on-1 live tutoring classes.",
                "Visit our virtual classroom website for more information. If you would like any more information on classes, such as class scheduling, class structure, and other details please feel free to email: learningconsultant@mandarin-school.example"
        ),
        SubscriptionQuestion(
                "Are there special offers for academic institutions?",
                "Yes, we offer academic and corporate subscription rates to accredited organizations. Contact us for more details: academic@mandarin-school.example"
        ),
        SubscriptionQuestion(
                "Do you offer special pricing for students?",
                "Are you a student in the UK or the USA? Visit the following link to validate your ID and get a Student Discount: https://www.studentsupermarket.com/embedded/welcome/index/chinesepod"
        )
)
