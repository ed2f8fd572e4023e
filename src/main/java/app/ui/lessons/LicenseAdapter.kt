/*
 * Shows license entries as collapsible rows, with at most one row expanded at a time, tracked by
 * selectedPosition. Tapping a row updates selectedPosition and notifies the old and new rows with
 * an Int payload. The payload variant of onBindViewHolder then only toggles the expandable
 * content. Any other rebind does a full bind that sets the texts and reads the expanded state from
 * the same field.
 */
package app.ui.lessons

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import llc.chinesepod.android.R
import llc.chinesepod.android.models.chinesepod.License

class LicenseAdapter(
    private val list: List<License>,
    private val context: Context
) : RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder>() {
    /**
     * NO_POSITION means every row is collapsed.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    class LicenseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.licenseTitle)
        private val textView: TextView = itemView.findViewById(R.id.licenseText)
        val expandableContent: View = itemView.findViewById(R.id.expandableContent)

        fun bind(license: License) {
            titleView.setText(license.name)
            textView.setText(license.agreement)
        }
    }

    private fun bindLicense(holder: LicenseViewHolder?, license: License) {
        if (holder == null)
            return

        val position = holder.adapterPosition
        val expanded = selectedPosition == position

        holder.bind(license)
        setExpanded(holder, expanded)
    }

    private fun setExpanded(holder: LicenseViewHolder?, expanded: Boolean) {
        if (holder == null)
            return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            holder.itemView.isActivated = expanded
        }

        // GONE rather than INVISIBLE, so a collapsed row takes no space for its content.
        holder.expandableContent.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        val license = list[position]

        bindLicense(holder, license)
    }

    override fun onBindViewHolder(
        holder: LicenseViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads 1 and 2 come only from onLicenseClicked. An empty payload list, as on a first
        // bind or a plain notify, falls through to the full bind.
        if (payloads.contains(1) || payloads.contains(2)) {
            setExpanded(holder, position == selectedPosition)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        val holder = LicenseViewHolder(view)

        holder.itemView.setOnClickListener { view: View? ->
            onLicenseClicked(holder, this@LicenseAdapter, view) }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.license_item_layout
    }

    // Toggles the expanded item; payload 2 collapses the previous one, payload 1 expands the new one
    private fun onLicenseClicked(
        holder: LicenseViewHolder,
        adapter: LicenseAdapter,
        view: View?
    ) {
        val pos = holder.adapterPosition
        if (pos == RecyclerView.NO_POSITION)
            return

        // Example: row 3 is expanded and row 5 is tapped. Row 3 gets payload 2, selectedPosition
        // becomes 5, and row 5 gets payload 1. Tapping row 5 again sends payload 2 to row 5 and
        // resets selectedPosition. The later rebind then collapses row 5, because it reads
        // selectedPosition at bind time.
        val previousPosition = adapter.selectedPosition
        if (previousPosition != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(previousPosition, 2)
        }

        if (adapter.selectedPosition != pos) {
            adapter.selectedPosition = pos
            adapter.notifyItemChanged(pos, 1)

            holder.itemView.requestFocus()
        } else {
            adapter.selectedPosition = RecyclerView.NO_POSITION
        }
    }

    companion object
}
