package llc.chinesepod.android.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import llc.chinesepod.android.R
import llc.chinesepod.android.adapter.SubscriptionFAQAdapter
import llc.chinesepod.android.fragments.SubscriptionPlanFragment
import llc.chinesepod.android.models.Plan
import llc.chinesepod.android.models.PlanActionSecondary
import llc.chinesepod.android.models.PlanDetail
import llc.chinesepod.android.models.getAllSkus
import llc.chinesepod.android.models.getAnalyticsAction
import llc.chinesepod.android.models.getAnnualPlanList
import llc.chinesepod.android.models.getMonthlyPlanList
import llc.chinesepod.android.models.getQuarterlyPlanList
import llc.chinesepod.android.models.getSubscriptionQuestionList
import llc.chinesepod.android.utils.ApiConfig
import llc.chinesepod.android.utils.InstallSource
import llc.chinesepod.android.utils.billing.IabHelper
import llc.chinesepod.android.utils.billing.IabResult
import llc.chinesepod.android.utils.billing.Inventory
import llc.chinesepod.android.utils.billing.Purchase
import llc.chinesepod.android.utils.billing.SubscriptionDeveloperPayload
import llc.chinesepod.android.utils.billing.filterForUser
import llc.chinesepod.android.utils.billing.isAssociatedWithDifferentChinesePodAccount
import llc.chinesepod.android.utils.billing.isAvailable
import llc.chinesepod.android.utils.billing.jsonString
import llc.chinesepod.android.utils.billing.userId
import llc.chinesepod.android.utils.openAccount
import llc.chinesepod.android.utils.setVisible
import java.util.Hashtable

/**
 * The premium plans, one SubscriptionPlanFragment per plan in a pager, with what premium includes
 * and the FAQ below. Installed from Google Play, prices and owned plans come from Play billing and
 * a plan is bought through IabHelper; any other install (or a device without Play billing) is sent
 * to the payments website instead. Buying here never changes the account type: that is the
 * server's, read at the next sign-in or refresh.
 */
class SubscriptionActivity : BaseActivity() {

    private val tag = SubscriptionActivity::class.java.simpleName

    lateinit var toolbar: Toolbar
    lateinit var planTabs: TabLayout
    lateinit var planPager: ViewPager
    lateinit var subscriptionStatus: TextView
    lateinit var detailsContainer: LinearLayout
    lateinit var faqRecyclerView: RecyclerView

    /**
     * Monthly, quarterly, annual. Price, messages and actions are changed in place as billing
     * answers, and each change is passed to the plan fragments as a RESULT event.
     */
    val plans: List<Plan> = listOf(getMonthlyPlanList(), getQuarterlyPlanList(), getAnnualPlanList()).flatten()

    private var iabHelper: IabHelper? = null
    private var installedFromPlay = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        setRootView(findViewById(R.id.coordinator))

        toolbar = findViewById(R.id.toolbar)
        planTabs = findViewById(R.id.planTabs)
        planPager = findViewById(R.id.planPager)
        subscriptionStatus = findViewById(R.id.subscriptionStatus)
        detailsContainer = findViewById(R.id.detailsContainer)
        faqRecyclerView = findViewById(R.id.faqRecyclerView)

        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.subscription_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        bindDetails(plans.first().details)
        faqRecyclerView.layoutManager = LinearLayoutManager(this)
        faqRecyclerView.adapter = SubscriptionFAQAdapter(getSubscriptionQuestionList(), faqRecyclerView)

        // Plans are set up before the pager makes their fragments, so a fragment made now starts
        // with them; later changes reach the fragments as RESULT events.
        installedFromPlay = InstallSource.isInstalledFromPlay(this)
        if (installedFromPlay)
            setUpBilling()
        else
            offerPaymentsWebsite(getString(R.string.subscription_web_install_message))

        planPager.offscreenPageLimit = plans.size
        planPager.adapter = PlanPagerAdapter()
        planTabs.setupWithViewPager(planPager)
    }

    /**
     * Called by a plan fragment's button with type "CLICK". A guest goes to sign-up or login first,
     * since the purchase is tied to the account; a web install goes to the checkout page.
     */
    fun handlePlanButtonClicked(plan: Plan, type: String) {
        Log.d(tag, "(handlePlanButtonClicked)  :   ${plan.getAnalyticsAction()}   :   $type")
        app.trackEvent("subscription", plan.getAnalyticsAction(), Hashtable())
        val prefs = app.appComponent
        val helper = iabHelper
        when {
            !prefs.isLoggedIn -> openAccount(this, !prefs.hasAccount())
            !installedFromPlay -> openCheckoutWebsite()
            helper == null || !helper.isSetupDone -> showStatus(getString(R.string.subscription_billing_unavailable))
            else -> helper.launchSubscriptionPurchaseFlow(this, plan.sku, REQUEST_PURCHASE,
                    { result, purchase -> onPurchaseFinished(plan, result, purchase) },
                    SubscriptionDeveloperPayload(prefs.userId.toString(), prefs.email).jsonString)
        }
    }

    private fun setUpBilling() {
        val helper = IabHelper(this, licenseKey)
        iabHelper = helper
        helper.startSetup { result ->
            if (result.isFailure) {
                Log.d(tag, "Billing setup failed: $result")
                offerPaymentsWebsite(getString(R.string.subscription_billing_unavailable))
            } else {
                helper.queryInventoryAsync(true, getAllSkus()) { queryResult, inventory ->
                    onInventory(queryResult, inventory)
                }
            }
        }
    }

    /**
     * Prices come from Play. Only purchases made for the signed-in account count as owned.
     */
    private fun onInventory(result: IabResult, inventory: Inventory?) {
        if (isFinishing) return
        if (result.isFailure || inventory == null) {
            showStatus(getString(R.string.subscription_inventory_failed, result.message))
            return
        }
        val skus = getAllSkus()
        val userId = app.appComponent.userId.toString()
        if (inventory.isAssociatedWithDifferentChinesePodAccount(skus, userId))
            showStatus(getString(R.string.subscription_other_account))
        inventory.filterForUser(skus, userId)
        plans.forEach { plan ->
            inventory.getSkuDetails(plan.sku)?.let { plan.price = it.price }
            plan.message = when {
                inventory.hasPurchase(plan.sku) -> getString(R.string.subscription_owned)
                inventory.isAvailable(plan.sku) -> ""
                else -> getString(R.string.subscription_not_in_play)
            }
            notifyPlanFragments(plan)
        }
    }

    private fun onPurchaseFinished(plan: Plan, result: IabResult, purchase: Purchase?) {
        Log.d(tag, "Purchase finished: $result")
        plan.message = when {
            result.response == IabHelper.IABHELPER_USER_CANCELLED -> getString(R.string.subscription_purchase_cancelled)
            result.isFailure || purchase == null -> getString(R.string.subscription_nothing_bought, result.message)
            // The payload names the account the purchase was made for.
            purchase.userId != app.appComponent.userId.toString() -> getString(R.string.subscription_other_account)
            else -> getString(R.string.subscription_owned)
        }
        showStatus(plan.message)
        notifyPlanFragments(plan)
    }

    /**
     * Every plan's secondary button opens the payments website; message tells why.
     */
    private fun offerPaymentsWebsite(message: String) {
        plans.forEach { plan ->
            plan.message = message
            plan.actionSecondary = PlanActionSecondary.OPEN_PAYMENTS_WEBSITE
            plan.messageSecondary = getString(R.string.subscription_open_website)
            notifyPlanFragments(plan)
        }
    }

    /**
     * The checkout page in the browser, signed in when there is a session, as PremiumDialog opens
     * it.
     */
    private fun openCheckoutWebsite() {
        val token = app.appComponent.sessionToken
        val uri = if (!token.isNullOrEmpty())
            Uri.parse("${ApiConfig.signinUrl}?sessionid=${Uri.encode(token)}&continue=${Uri.encode(ApiConfig.checkoutUrl)}")
        else
            Uri.parse(ApiConfig.checkoutUrl)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only fragments whose views exist are told; one made later reads the changed plan itself.
     */
    private fun notifyPlanFragments(plan: Plan) {
        supportFragmentManager.fragments
                .filterIsInstance<SubscriptionPlanFragment>()
                .filter { it.view != null }
                .forEach { it.onSubscriptionEvent(plan, "RESULT") }
    }

    private fun showStatus(message: String) {
        subscriptionStatus.text = message
        subscriptionStatus.setVisible()
    }

    /**
     * The included details, each as its title in bold over its info.
     */
    private fun bindDetails(details: List<PlanDetail>) {
        detailsContainer.removeAllViews()
        details.filter { it.included }.forEach { detail ->
            detailsContainer.addView(TextView(this).apply {
                text = detail.title
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, 12, 0, 0)
            })
            detailsContainer.addView(TextView(this).apply { text = detail.info })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The purchase screen's result goes to the helper; any other result is this screen's.
        if (iabHelper?.handleActivityResult(requestCode, resultCode, data) != true)
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        iabHelper?.dispose()
        iabHelper = null
        super.onDestroy()
    }

    private inner class PlanPagerAdapter :
            FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = plans.size

        override fun getItem(position: Int): Fragment = SubscriptionPlanFragment().apply {
            arguments = Bundle().apply { putParcelable("plan", plans[position]) }
        }

        override fun getPageTitle(position: Int): CharSequence = plans[position].duration.descriptor
    }

    companion object {
        private const val REQUEST_PURCHASE = 10001

        /**
         * The app's Play licence key (the base64 RSA public key of the Play Console listing), the
         * key every purchase's signature is checked against. The code carries only this
         * placeholder, so no purchase verifies until the real key is set.
         */
        @JvmField
        var licenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
    }
}
