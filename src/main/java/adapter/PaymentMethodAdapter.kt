/*
 * Renders payment methods as rows, choosing item_payment_card for a CardEntryState and
 * item_payment_method for any other item. Selection is kept as the item's index, not its adapter
 * position. Setting selectedIndex marks the matching card entry as full form, clears the flag on
 * the rest and redraws every row. A tap only reports the item, and whether it would become
 * selected, to the listener; selection changes only when selectedIndex is set from outside.
 * Binding a card row points the Stripe channel's cardParams at that row's card widget.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.BR
import app.binding.CardFormBinding
import app.models.PaymentModels
import app.payment.bean.PaymentChannel
import com.taptap.payment.R

/**
 * The payment methods; a tap selects a row, and the new card's row opens its card form while selected.
 */
class PaymentMethodAdapter : RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder>() {

    interface Listener {
        fun onSelect(adapter: PaymentMethodAdapter, view: View, item: PaymentModels.PaymentMethodItem, selected: Boolean)
    }

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: Listener? = null

    var items: List<PaymentModels.PaymentMethodItem> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The selected channel's index (PaymentMethodItem.index), or null.
     */
    var selectedIndex: Int? = null
        set(value) {
            field = value
            // For example, with value 2 the card entry whose index is 2 gets isFullForm true and
            // every other card entry false; null sets all of them to false.
            items.forEach { if (it is PaymentModels.CardEntryState) it.isFullForm = it.index == value }
            notifyDataSetChanged()
        }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun getItemCount(): Int = items.size

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is PaymentModels.CardEntryState) R.layout.item_payment_card else R.layout.item_payment_method

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), viewType, parent, false))
        holder.itemView.setBackgroundResource(R.drawable.bg_payment_method)
        holder.itemView.setOnClickListener { view ->
            // The page makes the list unclickable while a payment runs: its rows are then too.
            if (!parent.isClickable) return@setOnClickListener
            // bindingAdapterPosition is read at tap time, so the item matches the row's current
            // place rather than its place at creation.
            val item = items[holder.bindingAdapterPosition]
            // The flag is true unless the tapped item is already selected, so tapping the selected
            // row reports false.
            listener?.onSelect(this, view, item, item.index != selectedIndex)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Rows are matched by index, so a null selectedIndex leaves every row unselected.
        holder.itemView.isSelected = item.index == selectedIndex
        val binding = holder.binding
        if (item is PaymentModels.CardEntryState && binding is CardFormBinding) {
            // A new card pays with what its form holds.
            (item.channel as? PaymentChannel.StripeChannel)?.cardParams = { binding.cardWidget.cardParams }
            binding.setVariable(BR.item, item)
        } else {
            binding.setVariable(BR.viewModel, item)
        }
        binding.executePendingBindings()
    }
}
