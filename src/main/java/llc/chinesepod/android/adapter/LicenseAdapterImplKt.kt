/*
 * Lists licenses as rows that expand one at a time to reveal their agreement text.
 * expandedPosition holds the single open row, or -1 when none is open. The click handler set up in
 * onCreateViewHolder updates it and posts EXPAND or COLLAPSE payload changes. The payload overload
 * of onBindViewHolder turns those into a visibility toggle without rebinding the text. Full binds
 * go through bindLicense, which also reapplies the expanded state so recycled rows match
 * expandedPosition.
 */
package llc.chinesepod.android.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import llc.chinesepod.android.R
import llc.chinesepod.android.models.chinesepod.License

class LicenseAdapterImplKt(private val list: List<License>, val context: Context) :
    RecyclerView.Adapter<LicenseAdapterImplKt.LicenseViewHolder>() {

    /**
     * -1 equals RecyclerView.NO_POSITION, which the click handler compares against.
     */
    private var expandedPosition = -1;

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Returning the layout resource as the view type lets onCreateViewHolder inflate viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.license_item_layout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        val vh = LicenseViewHolder(view)
        vh.itemView.setOnClickListener {
            val pos = vh.adapterPosition
            if(pos != RecyclerView.NO_POSITION) {
                // Collapsing the previous row first keeps at most one row open; with row 2 open,
                // tapping row 5 collapses 2 and then expands 5.
                if (expandedPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(expandedPosition, COLLAPSE)
                }
                // Clicking the expanded item collapses it, any other item becomes the expanded one
                if (expandedPosition != pos) {
                    expandedPosition = pos
                    notifyItemChanged(pos, EXPAND)
                    vh.itemView.requestFocus()
                } else {
                    expandedPosition = -1
                }
            }
        }
        return vh;
    }

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        bindLicense(holder, list[position])
    }

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int, payloads: MutableList<Any>) {
        // Binds with no EXPAND or COLLAPSE payload fall back to a full bind; otherwise only
        // visibility changes, decided by comparing position with the already updated
        // expandedPosition.
        if (!payloads.contains(EXPAND) && !payloads.contains(COLLAPSE)) {
            onBindViewHolder(holder, position)
        } else {
            setExpanded(holder, position == expandedPosition);
        }
    }

    private fun bindLicense(holder: LicenseViewHolder?, option: License) {
        if (holder == null) {
            return;
        }
        // The expanded state is decided from the holder's adapterPosition compared with
        // expandedPosition.
        val pos = holder.adapterPosition
        val isExpanded = expandedPosition == pos
        holder.bind(option)
        setExpanded(holder, isExpanded)
    }

    private fun setExpanded(holder: LicenseViewHolder?, expanded: Boolean) {
        if (holder == null) {
            return
        }
        // isActivated is set only on KitKat and later; older versions rely on content visibility
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            holder.itemView.isActivated = expanded
        }
        holder.expandableContent.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up on every access and cast, so the expandableContent view in the layout must be
         * a LinearLayout.
         */
        val expandableContent: View
            get() = itemView.findViewById(R.id.expandableContent) as LinearLayout

        fun bind(license: License) {
            itemView.findViewById<TextView>(R.id.licenseTitle).text = license.name;
            itemView.findViewById<TextView>(R.id.licenseText).text = license.agreement;
        }
    }

    companion object {
        const val EXPAND = 1;
        const val COLLAPSE = 2;
    }
}
