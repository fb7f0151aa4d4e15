/*
 * Shows the rows built by the reset screen and reports taps back through clickListener. Each
 * ResetCellDataModel subtype maps to its own view type. Category rows and the select-all row share
 * the reset_cell layout and are drawn the same way, while the empty row uses empty_cell and binds
 * nothing. setData only replaces the list, so callers must call notifyDataSetChanged afterwards.
 */
package rennotix.android.pmz

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ResetRecyclerAdapter(val clickListener: (ResetCellDataModel, Int) -> Unit) : RecyclerView.Adapter<ResetRecyclerAdapter.ResetAdapterViewHolder>() {
    /**
     * Owned by the adapter and replaced wholesale by setData.
     */
    private val adapterData = mutableListOf<ResetCellDataModel>()

    companion object {
        private const val TYPE_RESET_CELL = 0
        private const val TYPE_RESET_CELL_EMPTY = 1
        private const val TYPE_RESET_CELL_ALL = 2
    }

    /**
     * Looks its views up by id on each bind instead of caching them.
     */
    class ResetAdapterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(dataModel: ResetCellDataModel) {
            when (dataModel) {
                is ResetCellDataModel.ResetCell -> bindResetCell(dataModel)
                is ResetCellDataModel.ResetCellEmpty -> bindResetCellEmpty(dataModel)
                is ResetCellDataModel.ResetCellAll -> bindResetCell(dataModel)
            }
        }

        private fun bindResetCell(item: ResetCellDataModel.ResetCell) {
            itemView.findViewById<Switch>(R.id.reset_switch).isChecked = item.setStroke
            itemView.findViewById<TextView>(R.id.reset_title).text =  item.title
            val viewStroke = itemView.findViewById<View>(R.id.view_stroke)

            // mutate gives this view its own drawable state, so changing the stroke does not alter
            // other rows that share the same background resource. The 5-pixel stroke uses the row
            // background colour when the row is unselected, which makes it invisible.
            val stroke = (viewStroke.background as GradientDrawable).mutate() as GradientDrawable
            stroke.setColor(ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))

            if (item.setStroke) {
                stroke.setStroke(5, ContextCompat.getColor(itemView.context, R.color.app_blue))
            } else {
                stroke.setStroke(5, ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))
            }
        }

        private fun bindResetCellEmpty(item: ResetCellDataModel.ResetCellEmpty) {
        }

        /**
         * Draws the select-all row exactly as a category row is drawn.
         */
        private fun bindResetCell(item: ResetCellDataModel.ResetCellAll) {
            itemView.findViewById<Switch>(R.id.reset_switch).isChecked = item.setStroke
            itemView.findViewById<TextView>(R.id.reset_title).text =  item.title
            val viewStroke = itemView.findViewById<View>(R.id.view_stroke)

            val stroke = (viewStroke.background as GradientDrawable).mutate() as GradientDrawable
            stroke.setColor(ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))

            if (item.setStroke) {
                stroke.setStroke(5, ContextCompat.getColor(itemView.context, R.color.app_blue))
            } else {
                stroke.setStroke(5, ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ResetAdapterViewHolder {
        // Category rows and the select-all row inflate the same layout; only the empty row uses a
        // different one.
        val layoutRes = when(viewType) {
            TYPE_RESET_CELL -> R.layout.reset_cell
            TYPE_RESET_CELL_EMPTY -> R.layout.empty_cell
            TYPE_RESET_CELL_ALL -> R.layout.reset_cell
            else -> throw IllegalArgumentException("Invalid view type")
        }

        return ResetAdapterViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))
    }

    override fun onBindViewHolder(
        holder: ResetAdapterViewHolder,
        position: Int
    ) {
        holder.bind(adapterData[position])
        // The listener is reattached on each bind and reads the holder's position at tap time. A
        // row that has moved therefore reports its current index, and a tap during removal, when
        // the position is NO_POSITION, is ignored.
        holder.itemView.setOnClickListener {
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            clickListener.invoke(adapterData[currentPosition], currentPosition)
        }
    }

    override fun getItemCount(): Int {
        return adapterData.size
    }

    override fun getItemViewType(position: Int): Int {
        return when(adapterData[position]) {
            is ResetCellDataModel.ResetCell -> TYPE_RESET_CELL
            is ResetCellDataModel.ResetCellEmpty -> TYPE_RESET_CELL_EMPTY
            is ResetCellDataModel.ResetCellAll -> TYPE_RESET_CELL_ALL
        }
    }

    /**
     * Copies the given rows in and sends no change notification itself.
     */
    fun setData(data: List<ResetCellDataModel>) {
        adapterData.apply {
            clear()
            addAll(data)
        }
    }
}
