/*
 * Lists help topics by title and opens a detail screen for the tapped one. Each holder keeps the
 * context it was created with. bind sets the title text and installs a click listener that passes
 * the item itself as an intent extra to HelpDetailActivity.
 */
package app.ui.lessons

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

class HelpAdapter(private val context: Context, private val myApp: App, private val list: List<HelpItem>) : RecyclerView.Adapter<HelpAdapter.HelpViewHolder>() {

    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.help_item_layout, parent, false)
        return HelpViewHolder(view, context)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class HelpViewHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: HelpItem) {
            // item.title is a string resource id, and it is resolved through the context's
            // resources on every bind.
            itemView.findViewById<AppCompatTextView>(R.id.title).text = context.resources.getString(item.title)
            // The listener is replaced on each bind, so a recycled row opens the item it shows
            // now, not an item it showed before.
            itemView.setOnClickListener {
                openHelpDetail(this, item, it)
            }
        }

        private fun openHelpDetail(holder: HelpViewHolder, item: HelpItem, view: View) {
            val intent = Intent(holder.context, HelpDetailActivity::class.java)
            intent.putExtra(HelpDetailActivity.helpItemKey, item)
            holder.context.startActivity(intent)
        }
    }
}
