package rennotix.android.pmz

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

class OneQuestionActivity : AppCompatActivity() {

    var currentQuestion: AppQuestion? = null
    lateinit var questionAdapter: QuestionRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_one_question)
        // Show the up button in the action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val question = intent.extras?.get("QUESTION") as? Question ?: return

        with(QuestionRecyclerAdapter { dataClass ->
            questionAdapter.setData(buildRows(question))
            questionAdapter.notifyDataSetChanged()
        }) {
            questionAdapter = this
            setData(buildRows(question))
        }

        with(findViewById<RecyclerView>(R.id.one_question_recycler_view)) {
            layoutManager = LinearLayoutManager(context)
            hasFixedSize()
            adapter = questionAdapter
        }

        val originalQuestion = Question(
            id = question.id,
            answer_choice = question.answer_choice,
            comment = question.comment,
            description = question.description,
            picture = question.picture,
            right_answers = question.right_answers,
            title = question.title,
            categoryKey = null
        )
        currentQuestion = AppQuestion(
            originalQuestion,
            mixedQuestion = originalQuestion,
            categoryKey = question.categoryKey ?: "",
        )
        title = getTitle(question)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_test, menu)
        val commentMenu = menu?.findItem(R.id.action_comment)
        val question = currentQuestion?.originalQuestion
        if (currentQuestion == null || question?.comment == null || commentMenu?.setVisible(true) == null) {
            commentMenu?.setVisible(false)
        }
        val favButton = menu?.findItem(R.id.action_fav)
        currentQuestion?.let {
            if (Storage.checkFav(it, this )) {
                favButton?.setIcon(R.drawable.ic_heart_full)
            } else {
                favButton?.setIcon(R.drawable.ic_heart_empty)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_comment -> {
                currentQuestion?.originalQuestion?.comment?.let {

                    val dialog = BottomSheetDialog(this)
                    val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
                    val button = view.findViewById<Button>(R.id.idBtnDismiss)
                    val comment = view.findViewById<TextView>(R.id.commentTextView)

                    comment.textSize = (Storage.getFontSize(comment.context).toFloat() / 1.4).toFloat()

                    setTextViewHTML(comment, makeHTML(it))

                    button.setOnClickListener {
                        dialog.dismiss()
                    }
                    dialog.setCancelable(false)
                    dialog.setContentView(view)
                    dialog.setCanceledOnTouchOutside(true)
                    BottomSheetHelper.show(dialog, this)
                }
                true
            }
            R.id.action_fav -> {
                currentQuestion?.let {
                    if (Storage.checkFav(it, this)) {
                        item.setIcon(R.drawable.ic_heart_empty)
                        currentQuestion?.let {
                            Storage.removeFromFavourites(it, this)
                        }
                    } else {
                        item.setIcon(R.drawable.ic_heart_full)
                        currentQuestion?.let {
                            Storage.addToFavourites(it, this)
                        }
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getTitle(question: Question): String {
        val key = question.categoryKey ?: return "Пром. без"
        val category = Storage.categories.find { it.key == key } ?: return "Пром. без"
        val itemIndex = category.questions.indexOf(Question(
            id = question.id,
            answer_choice = question.answer_choice,
            comment = question.comment,
            description = question.description,
            picture = question.picture,
            right_answers = question.right_answers,
            title = question.title,
            categoryKey = null
        ))
        if (itemIndex != -1) {
            return "${category.title_prefix} #${itemIndex + 1}"
        }
        return "Пром. без"
    }


    private fun buildRows(
        question: Question
    ): List<DataModel> {
        val newQuestionList = mutableListOf<DataModel>()

            question.picture?.let {
                newQuestionList.add(DataModel.QuestionImage(it))
            }
            newQuestionList.add(DataModel.QuestionTitle(question.title))
            (0 until question.answer_choice.size).forEach { answerIndex ->
                if (question.right_answers.contains(answerIndex)) {
                    newQuestionList += DataModel.QuestionExplanation("${answerIndex + 1}. ${question.answer_choice[answerIndex]}",
                        isUserChoice = false,
                        questionAnswerState = QuestionAnswerState.RIGHT_ANSWER
                    )
                } else {
                    newQuestionList += DataModel.QuestionAnswerChoice("${answerIndex + 1}. ${question.answer_choice[answerIndex]}",
                        isUserChoice = false,
                        isAnswered = false
                    )
                }
            }
        return newQuestionList
    }

    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan?) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                System.out.println("click ${span?.url}")
                span?.url?.let {
                    // Links have the form "<document>#<element>"
                    val text = it.split("#")
                    if (text.size == 2) {
                        val myIntent = Intent(this@OneQuestionActivity, WebView::class.java)
                        myIntent.putExtra("documentName", text[0])
                        myIntent.putExtra("activeElement", text[1])
                        this@OneQuestionActivity.startActivity(myIntent)
                    }
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }


    protected fun setTextViewHTML(text: TextView, html: String?) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls =
            strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    fun makeHTML(comment: String): String {
        val regex = Regex("(?:\\[link=([\\w\\W]+?)\\])([\\w\\W]+?)(\\[\\/link\\])")
        val identifiedGroups = regex.findAll(comment)
        val groups = identifiedGroups.map {
            it.groupValues
        }.toList()
        var fixedComment = comment
        println("fixedComment Storage.allDocuments ${Storage.allDocuments.size}")
        groups.forEach {
            if (it.size > 3) {
                val text = it[1].split("#")
                if (text.size == 2) {
                    val isDocumentExists =
                        Storage.allDocuments.find { doc -> doc.key == text[0] } != null
                    if (isDocumentExists) {
                        val simpleLink = "<a href=\"${it[1]}\">${it[2]}</a>"
                        fixedComment = fixedComment.replace(it[0], simpleLink)
                    } else {
                        fixedComment = fixedComment.replace(it[0], it[2])
                    }
                } else {
                    fixedComment = fixedComment.replace(it[0], it[2])
                }
            }
        }
        fixedComment = fixedComment.replace("\n", "<br>")
        println("fixedComment $fixedComment")
        return fixedComment
    }
}
