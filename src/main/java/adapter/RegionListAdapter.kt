/*
 * Displays a mixed array of region entries, using item_region_subtitle for SubtitleItem headers
 * and item_region_title for any other item, with the layout id as view type. Each row gets its
 * item as the item binding variable. Only title rows take clicks, reporting the holder and its
 * current position to itemClickListener; indexOf finds a header's position by its text.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.BR
import app.models.HeaderModels
import com.taptap.payment.R

/**
 * The region list: letter headers ([HeaderModels.SubtitleItem]) and region rows ([HeaderModels.TitleItem]).
 */
class RegionListAdapter : RecyclerView.Adapter<RegionListAdapter.ViewHolder>() {

    interface Item

    interface ItemClickListener {
        fun onItemClick(adapter: RegionListAdapter, viewHolder: ViewHolder, position: Int)
    }

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    var itemClickListener: ItemClickListener? = null

    var items: Array<Item> = arrayOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The position of the header of [initials], or -1.
     */
    fun indexOf(initials: String): Int = items.indexOfFirst { it is HeaderModels.SubtitleItem && it.subtitle == initials }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position] is HeaderModels.SubtitleItem) R.layout.item_region_subtitle else R.layout.item_region_title

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false))
        // Header rows get no click listener, so taps on them do nothing.
        if (viewType == R.layout.item_region_title) {
            holder.itemView.setOnClickListener {
                // The position is read at tap time; RecyclerView may report NO_POSITION while an
                // update to the list is still pending.
                itemClickListener?.onItemClick(this, holder, holder.bindingAdapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.setVariable(BR.item, items[position])
        holder.binding.executePendingBindings()
    }
}
