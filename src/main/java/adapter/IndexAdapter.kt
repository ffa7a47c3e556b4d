/*
 * Shows an array of TextModels.TextItem as item_index rows, handing each row its item as the
 * viewModel binding variable. Assigning items replaces the whole array and redraws every row, and
 * no row takes clicks.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.BR
import app.payment.model.TextModels
import com.taptap.payment.R

/**
 * The letter index beside the region list.
 */
class IndexAdapter : RecyclerView.Adapter<IndexAdapter.ViewHolder>() {

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    var items: Array<TextModels.TextItem> = arrayOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_index, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.setVariable(BR.viewModel, items[position])
        // Runs the binding now instead of on the next frame, so a recycled row shows its new
        // letter at once.
        holder.binding.executePendingBindings()
    }
}
