/*
 * Lists search results as header rows and question rows. getItemViewType picks a layout per
 * SearchModel subtype, onCreateViewHolder inflates it, and bind fills the title text. Each row's
 * tap hands its SearchModel to clickListener. setData replaces the rows without notifying
 * RecyclerView.
 */
package rennotix.android.pmz

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SearchRecyclerAdapter(
    val clickListener: (SearchModel) -> Unit
) : RecyclerView.Adapter<SearchRecyclerAdapter.SearchAdapterViewHolder>() {

    /**
     * Ids returned by getItemViewType; an id without a branch in onCreateViewHolder throws
     * IllegalArgumentException.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_QUESTION = 1
    }

    private val adapterData = mutableListOf<SearchModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAdapterViewHolder {
        val view = when (viewType) {
            TYPE_HEADER -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_header, parent, false)
            }
            TYPE_QUESTION -> {
                LayoutInflater.from(parent.context).inflate(R.layout.search_item, parent, false)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
        return SearchAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchAdapterViewHolder, position: Int) {
        holder.bind(adapterData[position])
        // The listener looks up adapterData by the bound position at tap time, so it reports
        // whatever row is at that index then.
        holder.itemView.setOnClickListener {
            clickListener(adapterData[position])
        }
    }

    override fun getItemCount(): Int = adapterData.size

    /**
     * This when has no else, so the compiler checks that it covers every SearchModel subtype.
     * Adding a subtype forces a new branch here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (adapterData[position]) {
            is SearchModel.SearchHeader -> {
                TYPE_HEADER
            }
            is SearchModel.SearchQuestion -> {
                TYPE_QUESTION
            }
        }
    }

    /**
     * Copies the elements into the adapter's own list. No notify call is made here.
     */
    fun setData(data: List<SearchModel>) {
        adapterData.clear()
        adapterData.addAll(data)
    }

    class SearchAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun bindSearchHeader(item: SearchModel.SearchHeader) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            // mutate keeps the recolor on this row's own drawable copy, and the fill is set on
            // every bind, so recycled header rows keep a consistent color.
            val cardDrawable = (itemView.findViewById<View>(R.id.explanViewStroke).background as GradientDrawable).mutate() as GradientDrawable
            cardDrawable.setColor(Color.parseColor("#083AA9"))
        }

        private fun bindQuestionDescription(item: SearchModel.SearchQuestion) {
            // Question rows show only the title of their question.
            itemView.findViewById<TextView>(R.id.title).text = item.question.title
        }

        fun bind(dataModel: SearchModel) {
            if (dataModel is SearchModel.SearchHeader) {
                bindSearchHeader(dataModel)
            } else if (dataModel is SearchModel.SearchQuestion) {
                bindQuestionDescription(dataModel)
            }
        }
    }
}
