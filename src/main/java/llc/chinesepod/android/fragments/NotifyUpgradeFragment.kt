/*
 * Shows an upgrade prompt with two buttons that both remove this fragment through its fragment
 * manager. The upgrade button first calls openSubscription with the current context.
 */
package llc.chinesepod.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import llc.chinesepod.android.R
import llc.chinesepod.android.utils.openSubscription

class NotifyUpgradeFragment : Fragment(){

    /**
     * Once the fragment is detached, fragmentManager is null and the safe calls turn the click
     * into a no-op.
     */
    private val onCancelClicked:(view: View) -> Unit = {
        this.fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    private val onUpgradeClicked:(view: View) -> Unit = {
        openSubscription(context)
        this.fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifyupgrade, container, false)

        return view
    }

    /**
     * The listeners are attached here, after onCreateView has returned the inflated layout,
     * because the buttons live in that layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatButton>(R.id.btn_upgrade_cancel).apply {
            setOnClickListener(onCancelClicked)
        }

        view.findViewById<AppCompatButton>(R.id.btn_upgrade).apply {
            setOnClickListener(onUpgradeClicked)
        }
    }


}
