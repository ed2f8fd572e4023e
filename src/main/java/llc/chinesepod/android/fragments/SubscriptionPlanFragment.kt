/*
 * Shows one subscription plan: title, price per duration, message, a main button and a secondary
 * text button. The plan comes from the fragment arguments in onViewCreated and is drawn by
 * bindPlan. The main button hands the plan to the hosting SubscriptionActivity. The secondary
 * button can open the payments website in a browser. The activity later pushes updated plans
 * through onSubscriptionEvent, which redraws only when the update matches the plan this fragment
 * started with.
 */
package llc.chinesepod.android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.SubscriptionActivity
import llc.chinesepod.android.models.Plan
import llc.chinesepod.android.models.PlanAction
import llc.chinesepod.android.models.PlanActionSecondary
import llc.chinesepod.android.utils.ApiConfig
import llc.chinesepod.android.utils.setInvisible
import llc.chinesepod.android.utils.setVisible

class SubscriptionPlanFragment : llc.chinesepod.android.fragments.BaseFragment() {

    /**
     * This holds the plan from the arguments. onSubscriptionEvent compares incoming plans against
     * its sku, so it must be set before that method is called.
     */
    lateinit var ogPlan:Plan
    lateinit var planTitle:TextView
    lateinit var planMessage:TextView
    lateinit var planButton:AppCompatButton
    lateinit var planPrice:TextView
    lateinit var planButtonSecondary:TextView

    private val tag = llc.chinesepod.android.fragments.SubscriptionPlanFragment::class.java.simpleName

    /**
     * The host activity must be a SubscriptionActivity or the cast throws. The plan is forwarded
     * with "CLICK" as the event type.
     */
    private val onPlanButtonClicked = { plan:Plan,_:View ->
        (activity as SubscriptionActivity).handlePlanButtonClicked(plan,"CLICK")
    }

    private val onPlanButtonSecondaryClicked = {plan:Plan,view:View ->
        handlePlanButtonSecondaryClick(plan)
    }

    /**
     * Price and duration are joined with a slash, so price "9.99" and duration "month" show as
     * "9.99/month". The main button text is a string resource taken from the action. The secondary
     * text comes from a separate string, not from the secondary action.
     */
    private fun bindPlan(title:String,price:String,duration:String,message:String,buttontext:PlanAction,buttontextSecondary:PlanActionSecondary,buttontextSecondaryText:String){
        setPlanTitleText(title)
        setPlanPriceText("${price}/$duration")
        setPlanMessageText(message)
        setPlanButtonState(getString(buttontext.text), buttontext.enabled)
        setPlanButtonSecondaryState(buttontextSecondaryText, buttontextSecondary.enabled)
    }

    /**
     * Only OPEN_PAYMENTS_WEBSITE does anything, and every other secondary action is ignored. A
     * null session token is passed on as "", and any exception from opening the site is caught and
     * printed.
     */
    private fun handlePlanButtonSecondaryClick(plan:Plan){
        Log.d(tag,"(handlePlanButtonSecondaryClicked)  :   ${plan.actionSecondary.name}")
        when(plan.actionSecondary){
            PlanActionSecondary.OPEN_PAYMENTS_WEBSITE -> {
                try{ openPaymentsWebsite(app.appComponent.sessionToken ?: "") }
                catch(e:Exception){ e.printStackTrace() }
            }
            else ->{

            }
        }
    }

    /**
     * With a non-empty token, the signin URL gets the token as sessionid and the payments URL as
     * continue. With an empty or null token, the payments URL is opened directly.
     */
    private fun openPaymentsWebsite(sessionToken:String?){
        val intent =
            if(sessionToken != null && sessionToken != ""){ Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("${ApiConfig.signinUrl}?sessionid=${sessionToken}&continue=${ApiConfig.paymentsUrl}") } }
            else{ Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(ApiConfig.paymentsUrl) } }
        startActivity(intent)
    }

    fun setPlanButtonState(text:String,enabled:Boolean){
        planButton.apply {
            this.text = text
            isEnabled = enabled
        }
    }

    /**
     * Empty text switches the view with setInvisible and any other text with setVisible, so a plan
     * without secondary text shows no secondary button.
     */
    fun setPlanButtonSecondaryState(text:String,enabled:Boolean){
        planButtonSecondary.apply {
            this.text = text
            isEnabled = enabled
            if(text.isEmpty())
                setInvisible()
            else
                setVisible()
        }
    }

    /**
     * The visibility rule is the same as for the secondary button: an empty message is hidden.
     */
    fun setPlanMessageText(message:String){
        planMessage.apply {
            this.text = message
            if(message.isEmpty())
                setInvisible()
            else
                setVisible()
        }
    }

    fun setPlanPriceText(price:String){
        planPrice.text = price
    }

    fun setPlanTitleText(title:String){
        planTitle.text = title
    }

    /**
     * The views are cached in the lateinit fields here, so the setters work only after
     * onCreateView has run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_subscription_plan, container, false)

        planTitle = view.findViewById(R.id.planTitle)
        planMessage = view.findViewById(R.id.planMessage)
        planButtonSecondary = view.findViewById(R.id.planButtonSecondary)
        planPrice = view.findViewById(R.id.planPrice)
        planButton = view.findViewById<AppCompatButton>(R.id.planButton)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments bundle must exist and hold a Plan under "plan". Without the bundle, the !!
        // throws, and without the plan, an IllegalArgumentException is raised.
        val plan: Plan = arguments!!.getParcelable<Plan>("plan") ?: throw(IllegalArgumentException("SubscriptionPlanFragment must be started with a plan extra included in its intent"))
        ogPlan = plan
            // The listeners capture this first plan. A later rebind from onSubscriptionEvent
            // changes the text shown, but the clicks still pass the original plan.
            view.findViewById<AppCompatButton>(R.id.planButton).apply {
                setOnClickListener{ p1 -> onPlanButtonClicked(plan,p1)}
            }
            view.findViewById<AppCompatButton>(R.id.planButtonSecondary).apply {
                setOnClickListener{ p1 -> onPlanButtonSecondaryClicked(plan,p1)}
            }

        Log.i("SubscriptionF", "1 ${plan.title}")
        Log.i("SubscriptionF", "1 ${plan.price}")
        Log.i("SubscriptionF", "1 ${plan.duration.descriptor}")
        Log.i("SubscriptionF", "1 ${plan.message}")
        Log.i("SubscriptionF", "1 ${plan.action}")
        Log.i("SubscriptionF", "1 ${plan.actionSecondary}")
        Log.i("SubscriptionF", "1 ${plan.messageSecondary}")
        bindPlan(plan.title,
                plan.price,
                plan.duration.descriptor,
                plan.message,
                plan.action,
                plan.actionSecondary,
                plan.messageSecondary)

    }

    /**
     * Redraws only for "RESULT" events whose plan has the same sku as ogPlan, so updates meant for
     * other plan fragments are ignored. It needs onViewCreated to have run, since ogPlan is set
     * there.
     */
    fun onSubscriptionEvent(plan: Plan, type: String) {
        Log.d(tag,"SubscriptionFragment    (handleSubscriptionEvent)")
        Log.d(tag,"SubscriptionFragment    (handleSubscriptionEvent)       :       ${ogPlan.sku}     :       ${plan.sku}")
        if(type == "RESULT" && ogPlan.sku == plan.sku)
            bindPlan(plan.title,
                    plan.price,
                    plan.duration.descriptor,
                    plan.message,
                    plan.action,
                    plan.actionSecondary,
                    plan.messageSecondary)
    }

    companion object {

    }

}
