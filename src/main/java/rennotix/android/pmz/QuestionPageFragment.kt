/*
 * Shows one AppQuestion as a scrolling list of rows and drives its answer flow. The question
 * arrives as a Parcelable argument written by newInstance; onCreateView stores it, turns it into
 * rows with buildRows and gives them to a QuestionRecyclerAdapter whose row clicks go to
 * clickOnChoiceAnswer. The bottom button's label and action come from getButtonState, which reads
 * the question's allAnswered, isAnswered and userChoice fields. Each tap changes those fields in
 * place, reports to the host through QuestionFragmentInterfacer, then relabels the button and
 * rebuilds the rows with reloadTable. Comments are turned from link markup into HTML, and
 * favourites are toggled through Storage.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog

class QuestionPageFragment : Fragment() {
	var fragmentInterfacer: QuestionFragmentInterfacer? = null
	/**
	 * The object the rows are built from; the answer flow changes it in place rather than copying
	 * it, and onDestroyView clears it.
	 */
	var question: AppQuestion? = null
	var questionAdapter: QuestionRecyclerAdapter? = null

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host activity must implement QuestionFragmentInterfacer, otherwise this cast throws
		// ClassCastException on attach.
		fragmentInterfacer = context as QuestionFragmentInterfacer
	}

	override fun onDestroyView() {
		super.onDestroyView()
		questionAdapter = null
		question = null
	}


	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreate(savedInstanceState)
		val view = inflater.inflate(R.layout.fragment_question_page, container, false)
		// Without a question argument the inflated view comes back empty: no adapter, no list
		// setup and no options menu.
		val question = arguments?.getParcelable<AppQuestion>(QUESTION_KEY)

		question?.let {
			this.question = it
			// Every row click leads to reloadTable, but only answer-choice rows change the
			// selection first.
			questionAdapter = QuestionRecyclerAdapter { model ->
				question?.let {

					when (model) {
						is DataModel.QuestionAnswerChoice -> {
							clickOnChoiceAnswer(model)
						}
						else -> {
						}
					}

					reloadTable()
				}
			}.apply { setData(buildRows(it)) }

			val recyclerView = view.findViewById<RecyclerView>(R.id.questionRecycler)
			recyclerView.layoutManager = LinearLayoutManager(view.context)
			recyclerView.setHasFixedSize(true)
			recyclerView.adapter = questionAdapter

			setHasOptionsMenu(true)
		}
		return view
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		activity?.title = getTitle()
		changeButtonState()
	}

	/**
	 * Listeners are wired on each start because getNextButton decides which of the two bottom
	 * buttons is visible and returned.
	 */
	override fun onStart() {
		super.onStart()

		changeButtonState()
		val nextButton = getNextButton()
		val commentButton = view?.findViewById<ImageButton>(R.id.comment_button)
		val likeButton = view?.findViewById<ImageButton>(R.id.like_button)
		commentButton?.let { button ->
			button.setOnClickListener {
				question?.let { appQuestion ->
					appQuestion.mixedQuestion.comment?.let { comment ->
						activity?.also {
							val dialog = BottomSheetDialog(it)
							val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
							val btnClose = view.findViewById<Button>(R.id.idBtnDismiss)
							val commentTextView = view.findViewById<TextView>(R.id.commentTextView)
							setTextViewHTML(commentTextView, makeHTML(comment))
							btnClose.setOnClickListener {
								dialog.dismiss()
							}
							dialog.setCancelable(false)
							dialog.setContentView(view)
							dialog.setCanceledOnTouchOutside(true)
							dialog.show()
						}
					}
				}
			}
		}
		likeButton?.let { button ->
			button.setOnClickListener {
				question?.let { appQuestion ->
					activity?.also { activityContext ->
						if (Storage.checkFav(appQuestion, activityContext)) {
							button.setImageResource(R.drawable.ic_heart_empty)
							Storage.removeFromFavourites(appQuestion, activityContext)
						} else {
							button.setImageResource(R.drawable.ic_heart_full)
							Storage.addToFavourites(appQuestion, activityContext)
						}
					}
				}
			}

			// Sets the starting icon from the stored favourite state.
			question?.let {question ->
				activity?.let{
					if (Storage.checkFav(question,it)){
						button.setImageResource(R.drawable.ic_heart_full)
					}
					else{
						button.setImageResource(R.drawable.ic_heart_empty)
					}
				}
			}
		}

		nextButton?.let { button ->
			button.setOnClickListener {
				question?.let {
					val state = getButtonState(it)
					// The answer is recorded only with full access or while the free-question
					// count is below Storage.countPromoQuestions; otherwise the question stays
					// unanswered, but the host still gets the ANSWER state.
					if (state == ButtonState.ANSWER) {
						context?.let { context ->
							if (Storage.isFullAccessPurchased(context)||Storage.getFirstQuestionsCount(context)<Storage.countPromoQuestions) {
								// Correct only on an exact set match: choice {0,2} against right
								// answers [0,2] passes both containsAll checks, while {0} fails
								// the second one.
								it.userChoice?.let { userChoice ->
									it.isCorrectAnswered =
										userChoice.containsAll(it.mixedQuestion.right_answers) && it.mixedQuestion.right_answers.containsAll(
											userChoice
										)
								}
								// The choice moves into userAnswers and is cleared, so isAnswered
								// makes getButtonState return NEXT from now on.
								it.userAnswers = it.userChoice
								it.userChoice = null
								it.isAnswered = true
							}
						}
					}

					// The state read before the changes is passed on, so the host receives the
					// action whose label was tapped.
					fragmentInterfacer?.clickOnBottomView(it, state)
					changeButtonState()
					reloadTable()
					if (state == ButtonState.FINISH){
						activity?.title = "Результат"
					}
				}
			}

			// Runs only when a next button was found; the comment button is shown for an original
			// comment, and the null result sends a missing comment to the hiding branch.
			question?.let {
				if (it.originalQuestion.comment !=null){
					commentButton?.visibility = View.VISIBLE
					Unit
				}
				else{
					null
				}
			} ?: run {
				commentButton?.visibility = View.GONE
			}
		}
	}

	/**
	 * Shows next_button when the original question has a comment and next_button_full otherwise,
	 * including with no question, hides the other, and returns the shown one, or null before the
	 * view exists.
	 */
	fun getNextButton(): Button?{
		return question?.let {
			if (it.originalQuestion.comment !=null){
				view?.findViewById<Button>(R.id.next_button)?.visibility = View.VISIBLE
				view?.findViewById<Button>(R.id.next_button_full)?.visibility = View.GONE
				view?.findViewById<Button>(R.id.next_button)
			}
			else{
				view?.findViewById<Button>(R.id.next_button)?.visibility = View.GONE
				view?.findViewById<Button>(R.id.next_button_full)?.visibility = View.VISIBLE
				view?.findViewById<Button>(R.id.next_button_full)
			}
		} ?: run {
			view?.findViewById<Button>(R.id.next_button)?.visibility = View.GONE
			view?.findViewById<Button>(R.id.next_button_full)?.visibility = View.VISIBLE
			view?.findViewById<Button>(R.id.next_button_full)
		}
	}

	/**
	 * Maps each ButtonState to its label; with no question the label is left unchanged.
	 */
	fun changeButtonState() {
		getNextButton()?.let { nextButton ->
			question?.let {
				when (getButtonState(it)) {
					ButtonState.NEXT -> nextButton.text = "Далее"
					ButtonState.ANSWER -> nextButton.text = "Ответить"
					ButtonState.FINISH -> nextButton.text = "Закончить"
				}
			}
		}
	}

	/**
	 * Rebuilds the rows and refreshes the middle rows; the last row is refreshed only when
	 * scrollToEnd is true. Example: bottom state ANSWER with an empty choice gives true, NEXT with
	 * a choice gives true, and ANSWER with no choice set falls to the second branch and also gives
	 * true.
	 */
	fun reloadTable() {
		questionAdapter?.let { adapter ->
			question?.let {
				val scrollToEnd = (adapter.getBottomItem() as? DataModel.QuestionBottomView)?.let { model ->
					it.userChoice?.let { userChoice ->
						when (model.buttonState) {
							ButtonState.ANSWER -> userChoice.size == 0
							ButtonState.NEXT -> {
								userChoice.size != 0
							}
							ButtonState.FINISH -> {
								false
							}
						}
					}
				} ?: let {
					when ((adapter.getBottomItem() as? DataModel.QuestionBottomView)?.buttonState) {
						ButtonState.ANSWER -> true
						ButtonState.NEXT -> false
						ButtonState.FINISH -> false
						else -> false
					}
				}

				adapter.setData(buildRows(it))

				// With a picture, row 0 is the image and row 1 the title, so the refresh starts at
				// 2; with 6 rows and no picture, rows 1 to 4 refresh, and row 5 only when
				// scrollToEnd is true.
				if (it.originalQuestion.picture == null) {
					// row 0 is the title and is not reloaded
					for (i in 1..adapter.itemCount - 2) {
						adapter.notifyItemChanged(i)
					}
					if (scrollToEnd) adapter.notifyItemChanged(adapter.itemCount - 1)
				} else {
					for (i in 2..adapter.itemCount - 2) {
						adapter.notifyItemChanged(i)
					}
					if (scrollToEnd) adapter.notifyItemChanged(adapter.itemCount - 1)
				}
			}
		}
	}

	/**
	 * Row text has the form "N. text", so everything up to the first space is dropped to recover
	 * the choice text, then that text is looked up in answer_choice; a duplicate text resolves to
	 * its first index.
	 */
	fun clickOnChoiceAnswer(dataClass: DataModel) {
		question?.let {
			(dataClass as? DataModel.QuestionAnswerChoice)?.let { answer ->
				val startIndex = answer.answerChoice.indexOf(" ")
				val ansText = answer.answerChoice.substring(startIndex + 1)
				ansText.trim()
				// Once answered, the selection is frozen, but the host is still notified below.
				if (!it.isAnswered) {
					val indexOfAnswer = it.mixedQuestion.answer_choice.indexOf(ansText)
					if (indexOfAnswer != -1) {
						val newChoice = mutableSetOf<Int>()
						it.userChoice?.let { userChoice ->
							newChoice.addAll(userChoice)
							// Tapping a selected choice removes it; on a single-answer question a
							// new tap replaces the choice, so {0} followed by a tap on 2 gives
							// {2}, while a multi-answer question gives {0,2}.
							if (userChoice.indexOf(indexOfAnswer) != -1) {
								newChoice.remove(indexOfAnswer)
							} else {
								if (it.mixedQuestion.right_answers.size == 1) {
									newChoice.clear()
									newChoice.add(indexOfAnswer)
								} else {
									newChoice.add(indexOfAnswer)
								}
							}
						} ?: run {
							if (it.mixedQuestion.right_answers.size == 1) {
								newChoice.clear()
								newChoice.add(indexOfAnswer)
							} else {
								newChoice.add(indexOfAnswer)
							}
						}
						it.userChoice = newChoice
					}
				}
			}

			fragmentInterfacer?.let { interfacer ->
				interfacer.clickOnChoiceAnswer(it)
				changeButtonState()
			}
		}
	}

	/**
	 * Returns false when no choice has been made yet.
	 */
	fun getUserChoice(question: AppQuestion, position: Int): Boolean {
		question.let {
			it.userChoice?.let { choice ->
				return choice.contains(position)
			}
		}
		return false
	}

	/**
	 * Order of checks: FINISH wins, then NEXT once answered, then ANSWER only for a non-empty
	 * choice; no choice or an empty one gives NEXT.
	 */
	fun getButtonState(question: AppQuestion): ButtonState {
		if (question.allAnswered) return ButtonState.FINISH
		if (question.isAnswered) return ButtonState.NEXT
			question.userChoice?.let {
				return if (it.size == 0) {
					ButtonState.NEXT
				} else {
					ButtonState.ANSWER
				}
			}
		return ButtonState.NEXT
	}


	/**
	 * Rows in order: optional image, title, optional description, a hint when there are several
	 * right answers, one row per choice numbered from 1, and a trailing EmptyCell. After
	 * answering, picked choices become right or wrong explanations, unpicked right answers are
	 * shown as right, and the rest stay choices flagged true; with no userAnswers, no choice rows
	 * are added.
	 */
	private fun buildRows(question: AppQuestion): List<DataModel> {
		val items = mutableListOf<DataModel>()
		question.mixedQuestion.picture?.let {
			items.add(DataModel.QuestionImage(it))
		}
		items.add(DataModel.QuestionTitle(question.mixedQuestion.title))
		question.mixedQuestion.description?.let {
			items.add(DataModel.QuestionDescription(it))
		}

		if (question.mixedQuestion.right_answers.size > 1) {
			items.add(DataModel.QuestionDescription("(несколько вариантов ответа)"))
		}

		for (i in 0 until question.mixedQuestion.answer_choice.size) {
			if (question.isAnswered) {
				question.userAnswers?.let { userAnswer ->
					if (userAnswer.contains(i)) {
						if (question.mixedQuestion.right_answers.contains(i)) {
							items.add(
								DataModel.QuestionExplanation(
									"${i + 1}. ${question.mixedQuestion.answer_choice[i]}",
									true,
									QuestionAnswerState.RIGHT_ANSWER
								)
							)
						} else {
							items.add(
								DataModel.QuestionExplanation(
									"${i + 1}. ${question.mixedQuestion.answer_choice[i]}",
									true,
									QuestionAnswerState.WRONG_ANSWER
								)
							)
						}
					} else {
						if (question.mixedQuestion.right_answers.contains(i)) {
							items.add(
								DataModel.QuestionExplanation(
									"${i + 1}. ${question.mixedQuestion.answer_choice[i]}",
									getUserChoice(question, i),
									QuestionAnswerState.RIGHT_ANSWER
								)
							)
						} else {
							items.add(
								DataModel.QuestionAnswerChoice(
									"${i + 1}. ${question.mixedQuestion.answer_choice[i]}",
									getUserChoice(question, i),
									true
								)
							)
						}
					}
				}
			} else {
				items.add(
					DataModel.QuestionAnswerChoice(
						"${i + 1}. ${question.mixedQuestion.answer_choice[i]}",
						getUserChoice(question, i),
						false
					)
				)
			}
		}
		items.add(DataModel.EmptyCell(""))
		return items
	}

	/**
	 * Swaps the URLSpan for a ClickableSpan over the same range and flags. A URL of the form
	 * "doc#element" starts the WebView activity with both parts as extras; a URL without exactly
	 * one '#' does nothing.
	 */
	protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan?) {
		val start = strBuilder.getSpanStart(span)
		val end = strBuilder.getSpanEnd(span)
		val flags = strBuilder.getSpanFlags(span)
		val clickable: ClickableSpan = object : ClickableSpan() {
			override fun onClick(widget: View) {
				println("click " + span?.url)
				span?.url?.let { url ->
					val components = url.split("#")
					if (components.size == 2) {
						val intent = Intent(activity, WebView::class.java)
						println("documentName " + components[0])
						intent.putExtra("documentName", components[0])
						intent.putExtra("activeElement", components[1])
						startActivity(intent)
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
		// Takes every URLSpan in the whole text so that each one is replaced.
		val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
		for (span in urls) {
			makeLinkClickable(strBuilder, span)
		}
		text.text = strBuilder
		// For making URL clickable
		text.movementMethod = LinkMovementMethod.getInstance()
	}

	/**
	 * Turns [link=target]text[/link] into an anchor only when the target splits into "key#anchor"
	 * and the key matches a Storage.allDocuments entry; otherwise just the inner text is kept.
	 * Example: "[link=rules#p3]see[/link]" with a known "rules" becomes <a
	 * href="rules#p3">see</a>. Newlines then become <br>.
	 */
	fun makeHTML(comment: String): String{
		var fixedComment = comment
		Regex("(?:\\[link=([\\w\\W]+?)\\])([\\w\\W]+?)(\\[\\/link\\])").findAll(comment).map {
			it.groupValues
		}.toList().forEach {
			if (it.size > 3) {
				val components = it[1].split("#")
				if (components.size == 2){
					Storage.allDocuments.find {
						it.key == components[0]
					}?.also { _ ->
						fixedComment = fixedComment.replace(it[0],"<a href=\"" + it[1] + "\">" + it[2] + "</a>")
					} ?: run {
						fixedComment = fixedComment.replace(it[0],it[2])
					}

				} else {
					fixedComment = fixedComment.replace(it[0],it[2])
				}
			}
		}
		fixedComment = fixedComment.replace("\n", "<br>")
		println("fixedComment " + fixedComment)
		return fixedComment
	}

	/**
	 * Mirrors the comment and like buttons; both items report handled even when nothing was shown
	 * or changed.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.action_comment -> {
				question?.let { appQuestion ->
					appQuestion.mixedQuestion.comment?.let {comment ->
						activity?.also {
							val dialog = BottomSheetDialog(it)
							val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
							val btnClose = view.findViewById<Button>(R.id.idBtnDismiss)
							val commentTextView = view.findViewById<TextView>(R.id.commentTextView)
							setTextViewHTML(commentTextView, makeHTML(comment))
							btnClose.setOnClickListener {
								dialog.dismiss()
							}
							dialog.setCancelable(false)
							dialog.setContentView(view)
							dialog.setCanceledOnTouchOutside(true)
							dialog.show()
						}
					}
				}
				true
			}
			R.id.action_fav -> {
				question?.let {
					activity?.also { activity ->
						if (Storage.checkFav(it,activity)) {
							item.setIcon(R.drawable.ic_heart_empty)
							Storage.removeFromFavourites(it, activity)
						} else {
							item.setIcon(R.drawable.ic_heart_full)
							Storage.addToFavourites(it, activity)
						}
					}
				}
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}
	/**
	 * Builds the category title_prefix plus the original question's 1-based position, so index 4
	 * adds "#5"; an unknown position gives the prefix alone, and no matching category gives an
	 * empty string.
	 */
	private fun getTitle(): String{
		var title = ""
		question?.let { appQuestion ->
			appQuestion.categoryKey?.let { catKey ->
				Storage.categories.find {
					it.key == catKey
				}?.let {
					var index = it.questions.indexOf(appQuestion.originalQuestion)
					title = if (index == -1) {
						it.title_prefix
					} else {
						"${it.title_prefix} Вопрос #${index + 1}"
					}
				}
			}
		}
		return title
	}
	companion object {
		private const val QUESTION_KEY = "question"

		/**
		 * Stores the question under QUESTION_KEY, the key onCreateView reads back.
		 */
		fun newInstance(question: AppQuestion): QuestionPageFragment {
			val fragment = QuestionPageFragment()
			val args = Bundle()
			args.putParcelable(QUESTION_KEY, question)
			fragment.arguments = args
			return fragment
		}
	}
}
