/*
 * Shows one question as a vertical list of typed rows: title, image, description, answer choices,
 * explanations, empty spacers and a bottom button. setData replaces the row list. getItemViewType
 * maps each DataModel subtype to an int, onCreateViewHolder inflates the layout for that int, and
 * the holder's bind checks the same subtype again to fill the row. Every row's tap is passed to
 * clickListener with that row's DataModel, so choices and the bottom button report taps the same
 * way. getBottomItem returns the last row.
 */
package rennotix.android.pmz

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class QuestionRecyclerAdapter(
    val clickListener: (DataModel) -> Unit
) : RecyclerView.Adapter<QuestionRecyclerAdapter.QuestionAdapterViewHolder>() {

    /**
     * View-type ids shared by getItemViewType and onCreateViewHolder. If getItemViewType returns
     * an id that has no branch in onCreateViewHolder, an IllegalArgumentException is thrown. Only
     * distinctness matters, not the numeric order.
     */
    companion object {
        private const val TYPE_QUESTION_IMAGE = 0
        private const val TYPE_QUESTION_ANSWER_CHOICE = 1
        private const val TYPE_QUESTION_BOTTOM_VIEW = 2
        private const val TYPE_QUESTION_EXPLANATION = 4
        private const val TYPE_QUESTION_TITLE = 3
        private const val TYPE_QUESTION_DESCRIPTION = 5
        private const val TYPE_EMPTY_CELL = 6
    }

    /**
     * The adapter owns this row list. setData copies elements into it, so later changes to the
     * caller's list do not show up here.
     */
    private val adapterData = mutableListOf<DataModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionAdapterViewHolder {
        val view = when (viewType) {
            TYPE_QUESTION_IMAGE -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_image, parent, false)
            }
            TYPE_QUESTION_ANSWER_CHOICE -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_answer_choice, parent, false)
            }
            TYPE_QUESTION_BOTTOM_VIEW -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_bottom_view, parent, false)
            }
            TYPE_QUESTION_TITLE -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_title, parent, false)
            }
            TYPE_QUESTION_EXPLANATION -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_explanation, parent, false)
            }
            TYPE_QUESTION_DESCRIPTION -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.question_description, parent, false)
            }
            TYPE_EMPTY_CELL -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_cell, parent, false)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
        return QuestionAdapterViewHolder(view)
    }

    /**
     * The click lambda reads adapterData again at tap time using the position it was bound with,
     * so it reports whichever row sits at that index then.
     */
    override fun onBindViewHolder(holder: QuestionAdapterViewHolder, position: Int) {
        holder.bind(adapterData[position])
        holder.itemView.setOnClickListener {
            clickListener(adapterData[position])
        }
    }

    override fun getItemCount(): Int = adapterData.size

    /**
     * Any subtype without its own branch, QuestionTitle included, falls through to the else and
     * gets the title layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (adapterData[position]) {
            is DataModel.QuestionImage -> {
                TYPE_QUESTION_IMAGE
            }
            is DataModel.QuestionAnswerChoice -> {
                TYPE_QUESTION_ANSWER_CHOICE
            }
            is DataModel.QuestionBottomView -> {
                TYPE_QUESTION_BOTTOM_VIEW
            }
            is DataModel.QuestionExplanation -> {
                TYPE_QUESTION_EXPLANATION
            }
            is DataModel.QuestionDescription -> {
                TYPE_QUESTION_DESCRIPTION
            }
            is DataModel.EmptyCell -> {
                TYPE_EMPTY_CELL
            }
            else -> {
                TYPE_QUESTION_TITLE
            }
        }
    }

    /**
     * Returns the last row and throws IndexOutOfBoundsException while the list is empty.
     */
    fun getBottomItem(): DataModel {
        return adapterData[adapterData.size - 1]
    }

    /**
     * No notify call is made here, so RecyclerView shows the new rows only after a notify method
     * is called or a fresh layout pass runs.
     */
    fun setData(data: List<DataModel>) {
        adapterData.clear()
        adapterData.addAll(data)
    }

    class QuestionAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looks first for filesDir/images/<imageName>, for example files/images/q12.png, and shows
         * it through a file Uri; the images folder is checked before the file itself.
         */
        private fun bindQuestionImageView(item: DataModel.QuestionImage) {
            val storagePath = itemView.context.filesDir
            var isExistFile = false
            if (File("${storagePath.path}/images").exists()) {
                val imagePath = "${storagePath.path}/images/${item.imageName}"
                val imageFile = File(imagePath)
                if (imageFile.exists()) {
                    itemView.findViewById<ImageView>(R.id.questionImage).setImageURI(Uri.fromFile(imageFile))
                    isExistFile = true
                }
            }
            // Fall back to a bundled drawable with the same base name
            if (!isExistFile) {
                val resources = itemView.resources
                // getIdentifier returns 0 when no drawable matches. For imageName q12.png it looks
                // up drawable q12, and a name with no dot is used whole.
                val resourceId = resources.getIdentifier(
                    item.imageName.substringBeforeLast("."), "drawable",
                    itemView.context.packageName
                )
                // With neither a file nor a drawable, the ImageView is left as it was.
                if (resourceId != 0) {
                    itemView.findViewById<ImageView>(R.id.questionImage).setImageResource(resourceId)
                }
            }
        }

        private fun bindQuestionAnswerChoice(item: DataModel.QuestionAnswerChoice) {
            // mutate gives this row its own copy of the drawable state, so recoloring it does not
            // change other views built from the same background.
            val strokeDrawable = (itemView.findViewById<View>(R.id.explanViewStroke).background as GradientDrawable).mutate() as GradientDrawable
            itemView.findViewById<TextView>(R.id.title).setTypeface(null, Typeface.BOLD)
            itemView.findViewById<TextView>(R.id.title).text = item.answerChoice
            // Fill and stroke are both set on every bind, so a recycled row does not keep the
            // border of the choice it showed before.
            strokeDrawable.setColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.question_answer_bg
                )
            )
            // The stroke is 5 pixels wide. The user's pick gets a fixed highlight color, and other
            // choices get the stroke color from resources.
            if (item.isUserChoice) {
                strokeDrawable.setStroke(5, Color.parseColor("#376FAF"))
            } else {
                strokeDrawable.setStroke(5, ContextCompat.getColor(
                    itemView.context,
                    R.color.question_answer_stroke
                ))
            }
        }

        /**
         * Sets the label from buttonState; any state other than NEXT, ANSWER or FINISH leaves the
         * previous text in place.
         */
        private fun bindQuestionBottomView(item: DataModel.QuestionBottomView) {
            val button = itemView.findViewById<Button>(R.id.button2)
            if (item.buttonState == ButtonState.NEXT) {
                button.text = "Далее"
            } else if (item.buttonState == ButtonState.ANSWER) {
                button.text = "Ответить"
            }  else if (item.buttonState == ButtonState.FINISH) {
                button.text = "Закончить"
            }

            // A non-clickable button does not consume the touch, so the tap reaches itemView,
            // whose listener passes this row's DataModel to clickListener.
            button.isClickable = false
        }

        private fun bindQuestionTitle(item: DataModel.QuestionTitle) {
            itemView.findViewById<TextView>(R.id.questionTitle).text = item.title
        }

        private fun bindQuestionExplanation(item: DataModel.QuestionExplanation) {
            // Uses the same per-row drawable copy as the answer choice rows, with the fill reset
            // on every bind.
            val strokeDrawable = (itemView.findViewById<View>(R.id.explanViewStroke).background as GradientDrawable).mutate() as GradientDrawable
            strokeDrawable.setColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.question_answer_bg
                )
            )
            itemView.findViewById<TextView>(R.id.question_title).setTypeface(null, Typeface.BOLD)
            itemView.findViewById<TextView>(R.id.explanationText).setTypeface(null, Typeface.BOLD)
            itemView.findViewById<TextView>(R.id.question_title).text = item.answerChoice
            // Only the user's own pick can show red. Rows the user did not pick, and every row of a
            // pre-answered (study) question, are styled and labelled as the right answer.
            if (item.isUserChoice && !item.isPreAnswered) {
                // Any questionAnswerState other than RIGHT_ANSWER is shown as wrong. Example:
                // isUserChoice true, isPreAnswered false and state RIGHT_ANSWER give the
                // right-answer stroke and label. The same row with isPreAnswered true takes the
                // else branch below instead.
                if (item.questionAnswerState == QuestionAnswerState.RIGHT_ANSWER) {
                    strokeDrawable.setStroke(5, Color.parseColor("#76BA99"))
                    itemView.findViewById<TextView>(R.id.explanationText).setTextColor(Color.parseColor("#76BA99"))
                    itemView.findViewById<TextView>(R.id.explanationText).text = "Вы ответили верно"
                } else {
                    strokeDrawable.setStroke(5, Color.parseColor("#EB5353"))
                    itemView.findViewById<TextView>(R.id.explanationText).setTextColor(Color.parseColor("#EB5353"))
                    itemView.findViewById<TextView>(R.id.explanationText).text = "Вы ответили неверно"
                }
            } else {
                strokeDrawable.setStroke(5, Color.parseColor("#76BA99"))
                itemView.findViewById<TextView>(R.id.explanationText).setTextColor(Color.parseColor("#76BA99"))
                itemView.findViewById<TextView>(R.id.explanationText).text = "Правильный ответ"
            }
        }

        private fun bindQuestionDescription(item: DataModel.QuestionDescription) {
            itemView.findViewById<TextView>(R.id.questionDescription).text = item.description
        }

        /**
         * Spacer rows have no data to show, so nothing is set.
         */
        private fun bindEmptyCell(item: DataModel.EmptyCell) {}

        /**
         * Checks the same subtypes as getItemViewType, so each holder receives the model its
         * layout was inflated for; a subtype not listed here binds nothing.
         */
        fun bind(dataModel: DataModel) {
            if (dataModel is DataModel.QuestionImage) {
                bindQuestionImageView(dataModel)
            } else if (dataModel is DataModel.QuestionAnswerChoice) {
                bindQuestionAnswerChoice(dataModel)
            } else if (dataModel is DataModel.QuestionBottomView) {
                bindQuestionBottomView(dataModel)
            } else if (dataModel is DataModel.QuestionTitle) {
                bindQuestionTitle(dataModel)
            } else if (dataModel is DataModel.QuestionExplanation) {
                bindQuestionExplanation(dataModel)
            } else if (dataModel is DataModel.QuestionDescription) {
                bindQuestionDescription(dataModel)
            } else if (dataModel is DataModel.EmptyCell) {
                bindEmptyCell(dataModel)
            }
        }
    }
}
