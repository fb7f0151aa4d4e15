/*
 * Shows search results as a list mixing section headers and matching questions, and passes the
 * tapped item to a callback. The type of each item picks a view type, which picks the layout to
 * inflate, and the view holder fills it. Questions show their title with every case-insensitive
 * match of the query highlighted, followed by their right answers numbered from one. Lists given
 * to submitList are compared by id and then by equality, so only changed rows are rebound.
 */
package rennotix.android.pmz.search

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import rennotix.android.pmz.R
import rennotix.android.pmz.SearchModel

/**
 * The click callback receives the SearchModel currently at the tapped row, whichever subtype it
 * is.
 */
class SearchAdapter(
    private val clickListener : (SearchModel) -> Unit,
) : ListAdapter<SearchModel, SearchAdapter.SearchAdapterViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchAdapterViewHolder {
        // The viewType comes from getItemViewType, so any value other than the two constants means
        // the two methods disagree, and the adapter throws.
        val layoutId = when (viewType) {
            TYPE_HEADER -> R.layout.section_header
            TYPE_QUESTION -> R.layout.search_item
            else -> throw IllegalArgumentException("Invalid view type")
        }
        // Inflating with attachToRoot set to false leaves it to RecyclerView to add the view to
        // the parent.
        val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return SearchAdapterViewHolder(v)
    }

    override fun onBindViewHolder(holder: SearchAdapterViewHolder, position: Int) {
        val dataModel = getItem(position)
        holder.bind(dataModel)
        // A new listener is set on each bind and replaces the previous one on a recycled view.
        holder.itemView.setOnClickListener {
            // Берём актуальную позицию через holder, а не захваченную position
            val idx = holder.bindingAdapterPosition
            // NO_POSITION comes back when the holder has been removed or the adapter has pending
            // changes, and the click is then ignored.
            if (idx != RecyclerView.NO_POSITION) clickListener(getItem(idx))
        }
    }

    /**
     * There is no else branch, so a new SearchModel subtype needs a branch here, in
     * onCreateViewHolder and in bind.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is SearchModel.SearchHeader  -> TYPE_HEADER
        is SearchModel.SearchQuestion -> TYPE_QUESTION
    }


    class SearchAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(dataModel: SearchModel) = when (dataModel) {
            is SearchModel.SearchHeader  -> { bindSearchHeader(dataModel) }
            is SearchModel.SearchQuestion -> {
                bindQuestionDescription(dataModel)
            }
        }

        private fun bindSearchHeader(item: SearchModel.SearchHeader) {
            val tv = itemView.findViewById<TextView>(R.id.title)
            tv.text = item.title

            val iconView = itemView.findViewById<View>(R.id.explanViewStroke)
            // mutate() gives this view its own copy of the drawable state, so recolouring it does
            // not change other views that share the same drawable. The cast throws if the
            // background is missing or is not a GradientDrawable.
            val background = (iconView.background as GradientDrawable).mutate() as GradientDrawable
            background.setColor(ContextCompat.getColor(itemView.context, R.color.app_blue))
        }

        private fun bindQuestionDescription(item: SearchModel.SearchQuestion) {
            itemView.findViewById<TextView>(R.id.question_top_label).text =
                "Вопрос №${item.questionNumber}"

            itemView.findViewById<TextView>(R.id.question_title).text =
                highlightMatches(item.question.title, item.searchQuery)

            // Stored answer indices are zero-based and are shown one-based, so an index of 2 gives
            // "3. text". Indices outside answer_choice are dropped rather than throwing.
            val rightAnswers = item.question.right_answers
                .mapNotNull { raw ->
                    val idx = raw.toInt()
                    item.question.answer_choice.getOrNull(idx)?.let { answerText ->
                        "${idx + 1}. $answerText"
                    }
                }
            // With zero or one answer found, the singular title is used. With no answers, the
            // title is followed by an empty body.
            val answersTitle = if (rightAnswers.size > 1) {
                "Правильные ответы:\n"
            } else {
                "Правильный ответ:\n"
            }
            itemView.findViewById<TextView>(R.id.question_answers).text =
                buildAnswersText(answersTitle, rightAnswers.joinToString("\n"))
        }

        /**
         * Finds non-overlapping matches from left to right. For example, with text "Abab" and
         * query "ab", lowerText is "abab" and spans cover 0–2 and 2–4. With text "aaa" and query
         * "aa", only 0–2 is marked.
         */
        private fun highlightMatches(text: String, query: String): CharSequence {
            // A blank query returns early. An empty query would also match at every index without
            // ever advancing.
            if (query.isBlank()) return text

            val spannable = SpannableStringBuilder(text)
            val lowerText = text.lowercase()
            val lowerQuery = query.lowercase()

            val highlightColor = ContextCompat.getColor(itemView.context, R.color.section_row_item_bg)
            val highlightTextColor = ContextCompat.getColor(itemView.context, R.color.app_blue)

            var startIndex = lowerText.indexOf(lowerQuery)
            while (startIndex >= 0) {
                val endIndex = startIndex + lowerQuery.length

                //Делаем "фон" (на самом деле это выделение через BackgroundColorSpan)
                spannable.setSpan(
                    BackgroundColorSpan(highlightColor),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                //контрастный текст
                spannable.setSpan(
                    ForegroundColorSpan(highlightTextColor),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                //стиль жирнее
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // более сильный bold через fakeBold
                spannable.setSpan(
                    StrongBoldSpan(),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // The search restarts at the end of the current match, which is why overlapping
                // matches are skipped.
                startIndex = lowerText.indexOf(lowerQuery, startIndex + lowerQuery.length)
            }
            return spannable
        }

        private fun buildAnswersText(answersTitle: String, answersText: String): CharSequence {
            val spannable = SpannableStringBuilder()

            // "Правильный ответ:\n" or "Правильные ответы:\n" — зелёный и жирный
            spannable.append(answersTitle)
            // The spans cover only the title. With EXCLUSIVE_EXCLUSIVE flags, the answers appended
            // afterwards do not take on its colour or bold style.
            val start = 0
            val end = spannable.length
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#53A37B")),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // answersText
            spannable.append(answersText)

            return spannable
        }

        /**
         * Extending MetricAffectingSpan means fake bold is applied while text is measured as well
         * as while it is drawn, so line widths account for the thicker glyphs.
         */
        private class StrongBoldSpan : MetricAffectingSpan() {
            override fun updateDrawState(tp: TextPaint) {
                tp.isFakeBoldText = true
            }

            override fun updateMeasureState(tp: TextPaint) {
                tp.isFakeBoldText = true
            }
        }
    }

    companion object {
        /**
         * These values only link getItemViewType to onCreateViewHolder, so each must stay
         * distinct.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_QUESTION = 1

        private val DIFF = object : DiffUtil.ItemCallback<SearchModel>() {
            // Rows are matched by id, so items with equal ids are treated as the same row even
            // across subtypes.
            override fun areItemsTheSame(
                oldItem: SearchModel,
                newItem: SearchModel
            ): Boolean =
                oldItem.id == newItem.id

            // Uses equals. A matched row whose fields changed is rebound in place.
            override fun areContentsTheSame(
                oldItem: SearchModel,
                newItem: SearchModel
            ): Boolean =
                oldItem == newItem
        }
    }

}
