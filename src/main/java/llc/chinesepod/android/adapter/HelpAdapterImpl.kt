/*
 * Lists help topics in a RecyclerView, one row per HelpItem in the given list. onCreateViewHolder
 * inflates a row layout with the adapter's context, and onBindViewHolder passes the item at that
 * position to the holder's bind. bind sets the row title from the item's string resource id. When
 * the row is tapped, it opens HelpDetailActivity with the item attached as an extra.
 */
package llc.chinesepod.android.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import llc.chinesepod.android.App
import llc.chinesepod.android.R
import llc.chinesepod.android.activities.HelpDetailActivity
import llc.chinesepod.android.models.HelpItem

class HelpAdapterImpl(val context: Context, val myApp: App, val list: List<HelpItem>) : RecyclerView.Adapter<HelpAdapterImpl.HelpAdapterViewHolder>() {

    class HelpAdapterViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView) {

        /**
         * Rebinding a recycled holder replaces its click listener, so a tap always opens the item
         * currently shown.
         */
        fun bind(item: HelpItem) {
            itemView.findViewById<AppCompatTextView>(R.id.title).text =  context.resources.getString(item.title) // textview
            itemView.setOnClickListener {
                val intent = Intent(context, HelpDetailActivity::class.java)
                intent.putExtra(HelpDetailActivity.helpItemKey, item)
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpAdapterViewHolder {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.help_item_layout, parent, false)
        return HelpAdapterViewHolder(inflatedView, context)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: HelpAdapterImpl.HelpAdapterViewHolder, position: Int) {
        holder.bind(list[position])
    }
}
