/*
 * Feeds a RecyclerView with switch rows and blank spacer rows built from VisibilityCellDataModel
 * items. getItemViewType picks the layout that onCreateViewHolder inflates, and the holder fills
 * the row on bind. A row click hands the current item and its position to the constructor
 * callback, which owns any change to the data.
 */
package rennotix.android.pmz.visibility

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import rennotix.android.pmz.R
import rennotix.android.pmz.VisibilityCellDataModel

class VisibilityRecyclerAdapter(private val clickListener: (VisibilityCellDataModel, Int) -> Unit) :
    RecyclerView.Adapter<VisibilityRecyclerAdapter.VisibilityViewHolder>() {

    companion object {
        /**
         * Empty cells get their own view type so they inflate empty_cell; every other model shares
         * reset_cell.
         */
        private const val TYPE_CELL = 0
        private const val TYPE_EMPTY = 1
    }

    private val adapterData: MutableList<VisibilityCellDataModel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VisibilityViewHolder {
        val layout = if (viewType == TYPE_EMPTY) R.layout.empty_cell else R.layout.reset_cell
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VisibilityViewHolder(view)
    }

    override fun onBindViewHolder(holder: VisibilityViewHolder, position: Int) {
        holder.bind(adapterData[position])
        holder.itemView.setOnClickListener {
            // The position is read at click time rather than taken from onBindViewHolder, so a row
            // that has moved reports its current index; NO_POSITION means the holder is no longer
            // bound to an item, and the click is dropped.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                clickListener.invoke(adapterData[pos], pos)
            }
        }
    }

    override fun getItemCount(): Int {
        return adapterData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (adapterData[position]) {
            is VisibilityCellDataModel.EmptyCell -> TYPE_EMPTY
            else -> TYPE_CELL
        }
    }

    fun setData(data: List<VisibilityCellDataModel>) {
        // The items are copied into adapterData by reference, so a caller that edits an item sees
        // the edit on the next bind.
        adapterData.clear()
        adapterData.addAll(data)
    }

    class VisibilityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(dataModel: VisibilityCellDataModel) {
            when (dataModel) {
                is VisibilityCellDataModel.SectionCell -> {
                    // Section and category cells bind the same way: setStroke drives both the
                    // switch state and the border.
                    bindCell(dataModel.title, dataModel.setStroke)
                }
                is VisibilityCellDataModel.CategoryCell -> {
                    bindCell(dataModel.title, dataModel.setStroke)
                }
                is VisibilityCellDataModel.EmptyCell -> {
                    // Empty cell, no binding needed
                }
            }
        }

        private fun bindCell(title: String, checked: Boolean) {
            val view = itemView.findViewById<Switch>(R.id.reset_switch)
            view.isChecked = checked
            itemView.findViewById<TextView>(R.id.reset_title).text = title
            val strokeView = itemView.findViewById<View>(R.id.view_stroke)
            // mutate() gives this view its own drawable state, so recoloring one row's border does
            // not recolor other rows that share the same background resource.
            val drawable = (strokeView.background as GradientDrawable).mutate() as GradientDrawable
            drawable.setColor(ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))
            if (checked) {
                drawable.setStroke(5, ContextCompat.getColor(itemView.context, R.color.app_blue))
            } else {
                // When the row is unchecked, the 5-pixel stroke takes the fill color, so the
                // border blends into the background instead of being removed.
                drawable.setStroke(5, ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))
            }
        }
    }
}
