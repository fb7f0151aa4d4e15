/*
 * Shows a mixed list of SectionDataModel items in a RecyclerView, using a different layout for
 * each model subtype. setData fills adapterData. getItemViewType maps each subtype to an int
 * constant, and onCreateViewHolder inflates the matching layout for that int. onBindViewHolder
 * calls the holder's bind, which sends the model to a binder for its subtype, and then sets the
 * whole-row click handler. Every tap, whether on a row or on a button inside it, ends in the
 * single clickListener with the model, its current adapter position and an action string: "item",
 * "test", "study", "close" or "bottom".
 */
package rennotix.android.pmz

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * The clickListener receives the tapped model, its adapter position at the moment of the tap, and
 * an action string naming what was tapped.
 */
class SectionRecyclerAdapter(
    val clickListener: (SectionDataModel, Int, String) -> Unit
) : RecyclerView.Adapter<SectionRecyclerAdapter.SectionAdapterViewHolder>() {

    /**
     * Backing list that is indexed by adapter position in getItemViewType, onBindViewHolder and
     * openBoundItem, and is replaced as a whole by setData.
     */
    private val adapterData = mutableListOf<SectionDataModel>()

    /**
     * Each constant must be unique and must appear both in getItemViewType and in
     * onCreateViewHolder; a new model subtype needs a new constant, a branch in each of those, and
     * a branch in bind.
     */
    companion object {
        private const val TYPE_SECTION_ROW_ITEM = 0
        private const val TYPE_SECTION_ROW_ITEM_PROGRESS = 1
        private const val TYPE_SECTION_HEADER = 2
        private const val TYPE_SECTION_ROW_ITEM_PROGRESS_WITHOUT_ICON = 3
        private const val TYPE_SECTION_ROW_ITEM_PROGRESS_ONLY_TITLE = 4
        private const val TYPE_SECTION_PROGRESS_HEADER = 5
        private const val TYPE_SECTION_LAST_SAVED_TEST = 6
        private const val TYPE_SECTION_ROW_ITEM_ONLY_TITLE = 7
        private const val TYPE_SECTION_ROW_ITEM_NEWS = 8
        private const val TYPE_SECTION_ROW_ITEM_ONLY_LIST = 9
        private const val TYPE_SECTION_ROW_ITEM_RANGE = 10
        private const val TYPE_SECTION_HINT = 11
    }

    // MARK: - Override Methods

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionAdapterViewHolder {
        // The branches here mirror getItemViewType one for one; an int returned there without a
        // branch here reaches the else and throws.
        val view = when (viewType) {
            TYPE_SECTION_ROW_ITEM -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_PROGRESS -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item_progress, parent, false)
            }
            TYPE_SECTION_HEADER -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_header, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_PROGRESS_WITHOUT_ICON -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item_progress_without_icon, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_PROGRESS_ONLY_TITLE -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item_progress_only_title, parent, false)
            }
            TYPE_SECTION_PROGRESS_HEADER -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_progress_header, parent, false)
            }
            TYPE_SECTION_LAST_SAVED_TEST -> {
                LayoutInflater.from(parent.context).inflate(R.layout.last_test_cell, parent, false)
            }
            // The only-title binder sets just R.id.title, so this layout must contain a TextView
            // with that id.
            TYPE_SECTION_ROW_ITEM_ONLY_TITLE -> {
                LayoutInflater.from(parent.context).inflate(R.layout.question_answer_choice, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_NEWS -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_news, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_ONLY_LIST -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item_only_list, parent, false)
            }
            TYPE_SECTION_ROW_ITEM_RANGE -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_row_item_range, parent, false)
            }
            TYPE_SECTION_HINT -> {
                LayoutInflater.from(parent.context).inflate(R.layout.section_hint, parent, false)
            }
            else -> { throw IllegalArgumentException("Invalid view type") }
        }
        // Every holder gets the adapter's clickListener, so the binders inside the holder can
        // report button taps without a reference to the adapter.
        return SectionAdapterViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: SectionAdapterViewHolder, position: Int) {
        // Binding happens before the click handler is set; each branch below sets or clears the
        // listener, so a reused view does not keep a handler from an earlier bind.
        holder.bind(adapterData[position])

        // Whole-row click: range rows open the test, hints are not clickable
        when (adapterData[position]) {
            is SectionDataModel.SectionRangeItem -> { holder.itemView.setOnClickListener { openBoundItem(holder, "test") } }
            is SectionDataModel.SectionHint -> { holder.itemView.setOnClickListener(null) }
            else -> { holder.itemView.setOnClickListener { openBoundItem(holder, "item") } }
        }
    }

    override fun getItemCount(): Int {
        return adapterData.size
    }

    /**
     * The when has no else, so the compiler requires a branch for every SectionDataModel subtype,
     * and adding a subtype fails to compile until it is mapped here.
     */
    override fun getItemViewType(position: Int): Int {
        val section = adapterData[position]

        return when (section) {
            is SectionDataModel.SectionRowItem -> { TYPE_SECTION_ROW_ITEM }
            is SectionDataModel.SectionRowItemProgress -> { TYPE_SECTION_ROW_ITEM_PROGRESS }
            is SectionDataModel.SectionHeader -> { TYPE_SECTION_HEADER }
            is SectionDataModel.SectionRowItemProgressWithoutIcon -> { TYPE_SECTION_ROW_ITEM_PROGRESS_WITHOUT_ICON }
            is SectionDataModel.SectionRowItemProgressOnlyTitle -> { TYPE_SECTION_ROW_ITEM_PROGRESS_ONLY_TITLE }
            is SectionDataModel.SectionProgressHeader -> { TYPE_SECTION_PROGRESS_HEADER }
            is SectionDataModel.SectionRowItemLastSavedTest -> { TYPE_SECTION_LAST_SAVED_TEST }
            is SectionDataModel.SectionRowItemOnlyTitle -> { TYPE_SECTION_ROW_ITEM_ONLY_TITLE }
            is SectionDataModel.SectionRowItemNews -> { TYPE_SECTION_ROW_ITEM_NEWS }
            is SectionDataModel.SectionRowItemOnlyList -> { TYPE_SECTION_ROW_ITEM_ONLY_LIST }
            is SectionDataModel.SectionRangeItem -> { TYPE_SECTION_ROW_ITEM_RANGE }
            is SectionDataModel.SectionHint -> { TYPE_SECTION_HINT }
        }
    }

    // MARK: - ViewHolder

    class SectionAdapterViewHolder(itemView: View, private val clickListener: (SectionDataModel, Int, String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * Sends the model to the binder for its subtype; each binder sets only the views of the
         * layout that onCreateViewHolder inflated for that subtype.
         */
        fun bind(dataModel: SectionDataModel) {
            when (dataModel) {
                is SectionDataModel.SectionRowItem -> { bindSectionRowItem(dataModel) }
                is SectionDataModel.SectionRowItemProgress -> { bindSectionRowItemProgress(dataModel) }
                is SectionDataModel.SectionHeader -> { bindSectionHeader(dataModel) }
                is SectionDataModel.SectionRowItemProgressWithoutIcon -> { bindSectionRowItemProgressWithoutIcon(dataModel) }
                is SectionDataModel.SectionRowItemProgressOnlyTitle -> { bindSectionRowItemProgressOnlyTitle(dataModel) }
                is SectionDataModel.SectionProgressHeader -> { bindSectionProgressHeader(dataModel) }
                is SectionDataModel.SectionRowItemLastSavedTest -> { bindSectionLastSavedTest(dataModel) }
                is SectionDataModel.SectionRowItemOnlyTitle -> { bindSectionRowItemOnlyTitle(dataModel) }
                is SectionDataModel.SectionRowItemNews -> { bindSectionRowItemNews(dataModel) }
                is SectionDataModel.SectionRowItemOnlyList -> { bindSectionRowItemOnlyList(dataModel) }
                is SectionDataModel.SectionRangeItem -> bindSectionRangeItem(dataModel)
                is SectionDataModel.SectionHint -> bindSectionHint(dataModel)
            }
        }

    /**
     * Hint rows show only text; onBindViewHolder also clears their row click.
     */
    private fun bindSectionHint(item: SectionDataModel.SectionHint) {
        itemView.findViewById<TextView>(R.id.hintText).apply {
            text = item.text
        }
    }

    /**
     * A range row shows its title, a progress bar and a percentage label, and has two buttons that
     * report "test" and "study"; a tap on the row itself also reports "test".
     */
    private fun bindSectionRangeItem(item: SectionDataModel.SectionRangeItem) {
        itemView.findViewById<TextView>(R.id.title).text = item.title

        itemView.findViewById<LinearProgressIndicator>(R.id.section_row_item_progress_progress_view).progress = item.progress
        // The label is the progress followed by a fixed suffix; for example, progress 40 gives
        // "40% пройдено".
        itemView.findViewById<TextView>(R.id.progressLabel).text = "${item.progress}% пройдено"

        val stroke = itemView.findViewById<View>(R.id.explanViewStroke)
        val percentLabel = itemView.findViewById<TextView>(R.id.progressLabel)

        // At 100 or more, the stroke gets the completed background and the label gets the
        // completed colour, so 100 counts as complete and 99 does not. The else branch resets
        // both, so a reused view does not keep the completed look.
        if (item.progress >= 100) {
            stroke.setBackgroundResource(R.drawable.bg_range_row_completed)
            percentLabel.setTextColor(ContextCompat.getColor(itemView.context, R.color.range_completed_text))
        } else {
            stroke.setBackgroundResource(R.drawable.shape)
            percentLabel.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_600))
        }

        // Each button passes the item captured at bind time, not an item looked up from the
        // adapter list.
        itemView.findViewById<View>(R.id.btnTest).setOnClickListener {
            openRange(this, item, "test")
        }
        itemView.findViewById<View>(R.id.btnStudy).setOnClickListener {
            openRange(this, item, "study")
        }
    }

    /**
     * Reads bindingAdapterPosition when the tap happens rather than keeping the position from bind
     * time, so a moved row reports where it is now; a tap is dropped while the holder has
     * NO_POSITION.
     */
    private fun openRange(holder: SectionAdapterViewHolder,
                          item: SectionDataModel.SectionRangeItem, action: String) {
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) holder.clickListener(item, pos, action)
    }

    /**
     * Makes preliminary_list visible without setting its text, so the layout's own text is what
     * shows, then tints its background.
     */
    private fun bindSectionRowItemOnlyList(item: SectionDataModel.SectionRowItemOnlyList) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.sub_title).text = item.subTitle

            itemView.findViewById<TextView>(R.id.preliminary_list).visibility = View.VISIBLE
            // The cast requires the background to be a GradientDrawable, or a ClassCastException
            // is thrown. mutate() gives this view its own copy of the drawable's state, so
            // setColor does not recolour other views built from the same resource.
            val preliminaryListBackground = (itemView.findViewById<TextView>(R.id.preliminary_list).background as GradientDrawable).mutate() as GradientDrawable
            preliminaryListBackground.setColor(ContextCompat.getColor(itemView.context, R.color.app_blue))
    }

        /**
         * News rows bind no text; they only wire the close and bottom buttons to report "close"
         * and "bottom".
         */
        private fun bindSectionRowItemNews(item: SectionDataModel.SectionRowItemNews) {
            itemView.findViewById<Button>(R.id.close_button).setOnClickListener { clickNews(holder = this, news = item, action = "close") }
            itemView.findViewById<Button>(R.id.bottom_button).setOnClickListener { clickNews(this, item, "bottom") }
        }

        /**
         * Works like openRange: it reads the position at tap time and drops the tap while it is
         * NO_POSITION.
         */
        private fun clickNews(
            holder: SectionAdapterViewHolder,
            news: SectionDataModel.SectionRowItemNews,
            action: String,
        ) {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                holder.clickListener(news, position, action)
            }
        }

        /**
         * Only the title is set; taps on this row come from the whole-row handler with "item".
         */
        private fun bindSectionRowItemOnlyTitle(item: SectionDataModel.SectionRowItemOnlyTitle) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
        }

        private fun bindSectionLastSavedTest(item: SectionDataModel.SectionRowItemLastSavedTest) {
            itemView.findViewById<TextView>(R.id.title).text = item.title

            // mutate() keeps the fill and stroke changes from reaching other views that share this
            // background resource.
            val strokeViewBackground = (itemView.findViewById<View>(R.id.view_stroke).background as GradientDrawable).mutate() as GradientDrawable
            strokeViewBackground.setColor(ContextCompat.getColor(itemView.context, R.color.section_row_item_bg))
            // GradientDrawable.setStroke takes its width in pixels, so the border is 5 px whatever
            // the screen density.
            strokeViewBackground.setStroke(5, ContextCompat.getColor(itemView.context, R.color.app_blue))
        }

        private fun bindSectionHeader(item: SectionDataModel.SectionHeader) {
            itemView.findViewById<TextView>(R.id.title).text = item.title

            // Gives the header's stroke view the app_blue fill on its own mutated copy of the
            // background.
            val explanViewStroke = (itemView.findViewById<View>(R.id.explanViewStroke).background as GradientDrawable).mutate() as GradientDrawable
            explanViewStroke.setColor(ContextCompat.getColor(itemView.context, R.color.app_blue))
        }

        private fun bindSectionProgressHeader(item: SectionDataModel.SectionProgressHeader) {
            itemView.findViewById<TextView>(R.id.title).text = item.title

            (itemView.findViewById<View>(R.id.explanViewStroke).background as GradientDrawable).mutate().apply {
                (this as GradientDrawable).setColor(ContextCompat.getColor(itemView.context, R.color.app_blue))
            }

            // count and percent are shown as given, with no formatting here; progress goes
            // straight to the bar.
            itemView.findViewById<ProgressBar>(R.id.headerProgressBar).progress = item.progress
            itemView.findViewById<TextView>(R.id.left_count_label).text = item.count
            itemView.findViewById<TextView>(R.id.right_percent_label).text = item.percent
        }

        private fun bindSectionRowItemProgressWithoutIcon(item: SectionDataModel.SectionRowItemProgressWithoutIcon) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.sub_title).text = item.subTitle
            // The progress value is passed to the indicator unchanged, with no clamping.
            itemView.findViewById<LinearProgressIndicator>(R.id.section_row_item_progress_progress_view).progress = item.progress
        }

        private fun bindSectionRowItemProgressOnlyTitle(item: SectionDataModel.SectionRowItemProgressOnlyTitle) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<LinearProgressIndicator>(R.id.section_row_item_progress_progress_view).progress = item.progress
        }

        private fun bindSectionRowItemProgress(item: SectionDataModel.SectionRowItemProgress) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.sub_title).text = item.subTitle
            itemView.findViewById<LinearProgressIndicator>(R.id.section_row_item_progress_progress_view).progress = item.progress

            val resources = itemView.resources
            // The drawable is found by name with its extension removed; for example, "exam.png"
            // looks up "exam", "a.b.png" looks up "a.b", and a name with no dot is used whole.
            // getIdentifier returns 0 when nothing matches.
            val resourceId = resources.getIdentifier(item.imageName.substringBeforeLast("."), "drawable", itemView.context.packageName)
            // When the lookup returns 0, the ImageView keeps whatever image it already had.
            if (resourceId != 0) {
                itemView.findViewById<ImageView>(R.id.image_view).setImageResource(resourceId)
            }

            // The bottom label is switched in both directions, so a reused view does not stay
            // visible after binding an item that hides it.
            if (item.isNeedShowBottomView) {
                itemView.findViewById<TextView>(R.id.preliminary_list).text = item.bottomViewText
                itemView.findViewById<TextView>(R.id.preliminary_list).visibility = View.VISIBLE
                // Same mutate-then-tint step as in bindSectionRowItemOnlyList, so the blue fill
                // stays on this view alone.
                val preliminaryListBackground = (itemView.findViewById<TextView>(R.id.preliminary_list).background as GradientDrawable).mutate() as GradientDrawable
                preliminaryListBackground.setColor(ContextCompat.getColor(itemView.context, R.color.app_blue))
            } else {
                itemView.findViewById<TextView>(R.id.preliminary_list).visibility = View.GONE
            }
        }

        private fun bindSectionRowItem(item: SectionDataModel.SectionRowItem) {
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.sub_title).text = item.subTitle

            val resources = itemView.resources
            // Same name lookup as in bindSectionRowItemProgress: the text after the last dot is
            // removed, and a result of 0 leaves the image unchanged.
            val resourceId = resources.getIdentifier(item.imageName.substringBeforeLast("."), "drawable", itemView.context.packageName)
            if (resourceId != 0) {
                itemView.findViewById<ImageView>(R.id.image_view).setImageResource(resourceId)
            }
        }
    }

    // MARK: - Publics Methods

    fun setData(data: List<SectionDataModel>) {
        // Clears the list and then copies the given elements' references into it, so later adding
        // to or removing from the caller's list does not change what the adapter holds.
        adapterData.run {
            clear()
            addAll(data)
        }
    }

    // MARK: - Privates Methods

    private fun openBoundItem(holder: SectionAdapterViewHolder, action: String) {
        // Unlike openRange and clickNews, the model is looked up in adapterData at the current
        // position, so the tap reports whatever item sits there now; a tap while the position is
        // NO_POSITION is dropped.
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) {
            clickListener(adapterData[position], position, action)
        }
    }
}
