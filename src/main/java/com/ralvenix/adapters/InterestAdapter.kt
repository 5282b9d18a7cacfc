/*
 * Shows a list of selectable entries as title rows and keeps each entry's selected flag on the
 * SelectionRes object itself, so the flag outlives row recycling. A tap on a title is passed to
 * the registered listener as a position, and the listener can then call selectItem. selectedIds
 * and hasSelection read the same flags back.
 */
package com.ralvenix.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.NL4Better.R
import com.ralvenix.ViewIdResources
import com.ralvenix.objects.SelectionRes

class InterestAdapter(context: Context) : RecyclerView.Adapter<InterestAdapter.ViewHolder>() {
    private val items: MutableList<SelectionRes>
    private var listener: OnItemClickListener? = null
    /**
     * Replaces the list rather than appending: clear() empties it first, so with 4 new items the
     * inserted range is 4 - 4 = 0, of size 4.
     */
    fun addItems(mData: List<SelectionRes>) {
        clear()
        items.addAll(mData)
        notifyItemRangeInserted(itemCount - mData.size, mData.size)
    }

    // Toggles the item at position; unless keepOthers is set, all other items are deselected
    fun selectItem(position: Int, keepOthers: Boolean) {
        for ((i, r) in items.withIndex()) {
            if (i == position) {
                // The target item flips, so tapping an already selected item deselects it.
                r.isSelected = r.isSelected.not()
            } else {
                if (keepOthers.not()) {
                    r.isSelected = false
                }
            }
        }
        // Refreshes every row, because any number of rows may have changed.
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getListener(): OnItemClickListener? {
        return listener
    }

    // Comma-separated ids of the selected items, or an empty string if none is selected
    val selectedIds: String
        get() {
            val ids = StringBuilder()
            for (m in items) {
                if (m.isSelected) {
                    ids.append("" + m.id + ",")
                }
            }
            // Drops the trailing comma, so ids 3 and 7 build "3,7," and return "3,7".
            return if (ids.isNotEmpty()) ids.toString()
                .substring(0, ids.toString().length - 1) else ""
        }

    val hasSelection: Boolean
        get() {
            for (m in items) {
                if (m.isSelected) return true
            }
            return false
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = items[position]
        holder.itemView.findViewById<TextView>(ViewIdResources.tvTitle)
            .setOnClickListener { if (listener != null) listener!!.onItemClick(position) }
        holder.itemView.findViewById<TextView>(ViewIdResources.tvTitle).setText(current.title)
        holder.itemView.findViewById<TextView>(ViewIdResources.tvTitle)
            .isSelected = current.isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_interest, parent, false)
        )
        return holder
    }

    fun setOnItemClickListener(eventListener: OnItemClickListener) {
        listener = eventListener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    init {
        items = ArrayList<SelectionRes>()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
