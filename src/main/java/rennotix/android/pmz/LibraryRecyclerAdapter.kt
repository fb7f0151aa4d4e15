/*
 * Adapts a list of LibraryDataModel rows to a RecyclerView, picking one of two layouts for each
 * row by its subtype and passing taps to a lambda supplied by the caller. setData swaps the
 * backing list without notifying, so callers must call a notify method afterward. The view holder
 * sets each row's title and, for headers, also tints a stroke view.
 */
package rennotix.android.pmz

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class LibraryRecyclerAdapter(val clickListener: (LibraryDataModel) -> Unit) :
    RecyclerView.Adapter<LibraryRecyclerAdapter.LibraryAdapterViewHolder>() {

    companion object {
        private const val TYPE_LIBRARY_HEADER = 0
        private const val TYPE_LIBRARY_ROW_ITEM = 1
    }

    private val adapterData: MutableList<LibraryDataModel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryAdapterViewHolder {
        // viewType comes from getItemViewType, so the else branch is reached only if those
        // constants and that method disagree.
        val layoutResId = when (viewType) {
            TYPE_LIBRARY_HEADER -> R.layout.section_header
            TYPE_LIBRARY_ROW_ITEM -> R.layout.library_item
            else -> throw IllegalArgumentException("Invalid view type")
        }
        return LibraryAdapterViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(layoutResId, parent, false)
        )

    }

    override fun onBindViewHolder(holder: LibraryAdapterViewHolder, position: Int) {
        holder.bind(adapterData[position])
        holder.itemView.setOnClickListener {
            // Reads the holder's current position when the click happens rather than the position
            // it was bound at, since rows may have moved. NO_POSITION means the holder is no
            // longer bound, and the click is dropped.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                clickListener(adapterData[position])
            }
        }
    }

    override fun getItemCount(): Int = adapterData.size

    /**
     * Example: rows [header, item, item] give view types 0, 1, 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (adapterData[position]) {
            is LibraryDataModel.LibraryHeader -> TYPE_LIBRARY_HEADER
            is LibraryDataModel.LibraryItem -> TYPE_LIBRARY_ROW_ITEM
        }
    }

    fun setData(data: List<LibraryDataModel>) {
        adapterData.clear()
        adapterData.addAll(data)
    }

    class LibraryAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(dataModel: LibraryDataModel) {
            when (dataModel) {
                is LibraryDataModel.LibraryItem -> bindLibraryRowItem(dataModel)
                is LibraryDataModel.LibraryHeader -> bindLibraryHeader(dataModel)
            }
        }

        private fun bindLibraryRowItem(item: LibraryDataModel.LibraryItem) {
            itemView.findViewById<TextView>(R.id.title).apply {
                text = item.title
            }
        }

        private fun bindLibraryHeader(item: LibraryDataModel.LibraryHeader) {
            itemView.findViewById<TextView>(R.id.title).apply {
                text = item.title
            }
            // mutate gives this view its own copy of the drawable, so setting the color does not
            // tint other views that share the same background. The cast assumes the background is
            // a GradientDrawable.
            itemView.findViewById<View>(R.id.explanViewStroke).apply {
                ((background as GradientDrawable).mutate() as GradientDrawable).setColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.app_blue
                    )
                )
            }
        }
    }

}
