/*
 * Shows one test question in a RecyclerView and handles answering it. The question is fetched by
 * index from the host through QuestionFragmentInterfacer and turned into rows by buildRows. After
 * every choice tap or bottom-button press the question is fetched again and the rows are rebuilt.
 * Tapping a choice edits the question's userChoice set, and the bottom button's ANSWER, NEXT or
 * FINISH state decides whether a press grades that selection. The fragment also owns the toolbar
 * menu, a favourites toggle, a comment bottom sheet whose link markup becomes in-app document
 * links, and a per-question stats dialog with a reset.
 */
package rennotix.android.pmz.testPage

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import rennotix.android.pmz.AppQuestion
import rennotix.android.pmz.BottomSheetHelper
import rennotix.android.pmz.ButtonState
import rennotix.android.pmz.CustomAlertBottomSheet
import rennotix.android.pmz.DataModel
import rennotix.android.pmz.DataModel.EmptyCell
import rennotix.android.pmz.DataModel.QuestionAnswerChoice
import rennotix.android.pmz.DataModel.QuestionDescription
import rennotix.android.pmz.DataModel.QuestionExplanation
import rennotix.android.pmz.DataModel.QuestionImage
import rennotix.android.pmz.DataModel.QuestionTitle
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage
import rennotix.android.pmz.Storage.addToFavourites
import rennotix.android.pmz.Storage.checkFav
import rennotix.android.pmz.Storage.countPromoQuestions
import rennotix.android.pmz.Storage.getFirstQuestionsCount
import rennotix.android.pmz.Storage.isFullAccessPurchased
import rennotix.android.pmz.Storage.removeFromCompleted
import rennotix.android.pmz.Storage.removeFromFavourites
import rennotix.android.pmz.QuestionAnswerState
import rennotix.android.pmz.WebView
import rennotix.android.pmz.QuestionRecyclerAdapter
import rennotix.android.pmz.db.QuestionStatsManager

class QuestionPageFragment : Fragment() {

    /**
     * Created in onCreateView only when the host has a question for the index. It is null
     * otherwise and after onDestroyView, and in those cases reloadTable returns early.
     */
    var questionAdapter: QuestionRecyclerAdapter? = null
    /**
     * Set from the attaching context in onAttach. Every callback to the host goes through it:
     * getQuestion, clickOnBottomView, clickOnChoiceAnswer, clickOnBack and clickOnSettings.
     */
    var fragmentInterfacer: QuestionFragmentInterfacer? = null
    /**
     * Cached copy of the host's question for questionIndex. refreshCurrentQuestion overwrites it,
     * so changes the host made are seen before rows or buttons are redrawn.
     */
    var question: AppQuestion? = null

    /**
     * Settings or stats dialog currently tied to the toolbar. Its dismiss listener clears it, and
     * while it is showing, further menu taps are ignored.
     */
    private var menuDialog: Dialog? = null
    private fun isMenuDialogOpen(): Boolean = menuDialog?.isShowing == true

    /**
     * Runs whenever the menu is prepared again. Once the activity reports the result screen, the
     * toolbar is emptied and given the result title instead of the question title.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // Если показываем итоги теста — очищаем меню
        val testEnded = (activity as? TestActivity)?.isTestEndVisible == true
        if (testEnded) {
            menu.clear() // Полностью очищаем тулбар
            activity?.title = "Результат"
            changeButtonState()
            return
        }

        // Иначе обычная логика
        menu.findItem(R.id.action_settings)?.isVisible = !testEnded
        menu.findItem(R.id.action_stat)?.isVisible = !testEnded
        (activity as? TestActivity)?.bindTimerMenu(menu)

        activity?.title = getTitle()
        changeButtonState()
    }

    /**
     * Position of this page's question in the host's list. It comes from the newInstance arguments
     * and is carried through recreation by onSaveInstanceState under the same key.
     */
    private var questionIndex = 0

    companion object {
        private const val ARG_QUESTION_INDEX = "question_index"

        /**
         * Stores the position in arguments so the framework can recreate the page with it. For
         * example, newInstance(3) shows the host's question at index 3.
         */
        fun newInstance(position: Int): QuestionPageFragment =
            QuestionPageFragment().apply {
                arguments = Bundle().apply { putInt(ARG_QUESTION_INDEX, position) }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes priority over arguments. When neither holds the key, index 0 is used.
        questionIndex = savedInstanceState?.getInt(ARG_QUESTION_INDEX)
            ?: arguments?.getInt(ARG_QUESTION_INDEX) ?: 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_QUESTION_INDEX, questionIndex)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hard cast: attaching to a context that does not implement QuestionFragmentInterfacer
        // throws ClassCastException.
        fragmentInterfacer = context as QuestionFragmentInterfacer
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops references tied to the destroyed view. While question is null, changeButtonState
        // and the click handlers return early, until onStart or a refresh sets it again.
        questionAdapter = null
        question = null
    }
    /**
     * Always asks the host instead of trusting the cached field, so state the activity changed
     * (answers, stats) is picked up. It stores and returns null when the host has no question for
     * the index or no interfacer is attached.
     */
    private fun refreshCurrentQuestion(): AppQuestion? {
        question = fragmentInterfacer?.getQuestion(questionIndex)
        return question
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)

        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.fragment_question_page, container,
            false
        )

        val quest = refreshCurrentQuestion()
        if(quest != null) {
            // Row taps go to clickOnChoiceAnswer only for choice rows. Any row tap still triggers
            // reloadTable, as long as a question is cached.
            questionAdapter =
                QuestionRecyclerAdapter { dataClass ->
                    val currentQuest = question
                    if(currentQuest != null) {
                        if (dataClass is QuestionAnswerChoice) {
                            clickOnChoiceAnswer(dataClass)
                        }
                        reloadTable()
                    }
                }
            questionAdapter?.setData(buildRows(quest))

            val recyclerView: RecyclerView = view.findViewById(R.id.questionRecycler)
            recyclerView.layoutManager = LinearLayoutManager(view.context)
            // With no item animator, the per-row notifyItemChanged calls in reloadTable redraw
            // rows without change animations.
            recyclerView.itemAnimator = null
            recyclerView.hasFixedSize()
            recyclerView.adapter = questionAdapter
        }
            // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
            // fragment.
            setHasOptionsMenu(true)
        return view
    }

    /**
     * Wires the bottom, comment and like buttons each time the fragment starts. getNextButton runs
     * before the listener is set because it decides which of the two bottom buttons is visible and
     * therefore receives the listener.
     */
    override fun onStart() {
        super.onStart()
        refreshCurrentQuestion()
        changeButtonState()

        var nextButton: Button? = getNextButton()

        val commentButton: ImageButton? = view?.findViewById(R.id.comment_button)
        val likeBtn: ImageButton? = view?.findViewById(R.id.like_button)

        commentButton?.setOnClickListener {
            // The sheet opens only when the shuffled question has a comment. makeHTML converts the
            // comment's markup, and setTextViewHTML renders it with tappable links.
            question?.mixedQuestion?.comment?.let { comment ->
                activity?.let { activity ->
                    val bottomSheetDialog = BottomSheetDialog(activity)
                    val dialogView = layoutInflater.inflate(R.layout.bottom_sheet_dialog, null)
                    val btnDismiss = dialogView.findViewById<Button>(R.id.idBtnDismiss)

                    val textView = dialogView.findViewById<TextView>(R.id.commentTextView)
                    setTextViewHTML(textView, makeHTML(comment))

                    btnDismiss.setOnClickListener {
                        bottomSheetDialog.dismiss()
                    }
                    bottomSheetDialog.setCancelable(false)
                    bottomSheetDialog.setContentView(dialogView)
                    // Set canceledOnTouchOutside to true to allow dismissing the dialog when touching outside
                    bottomSheetDialog.setCanceledOnTouchOutside(true)
                    BottomSheetHelper.show(bottomSheetDialog,activity)
                }
            }
        }

        likeBtn?.setOnClickListener{
            // The icon is swapped before the storage call, so the heart shows the new state right
            // away; checkFav decides which way the toggle goes.
            val currQuest = question?:return@setOnClickListener
            activity?.let { activity ->
                if(checkFav(currQuest, activity)) {
                    likeBtn.setImageResource(R.drawable.ic_heart_empty)
                    removeFromFavourites(currQuest,activity)
                }else{
                    likeBtn.setImageResource(R.drawable.ic_heart_full)
                    addToFavourites(currQuest,activity)
                }
            }
        }

        // Sets the starting heart icon from the stored favourite state.
        val quest =question
        if(quest != null){
            activity?.let { activity ->
                if(checkFav(quest, activity)) {
                    likeBtn?.setImageResource(R.drawable.ic_heart_full)
                }else{
                    likeBtn?.setImageResource(R.drawable.ic_heart_empty)
                }
            }
        }

        // The state is read before the question is changed. The host therefore receives the state
        // that was shown when the user pressed, not the state after grading.
        nextButton?.setOnClickListener{
            val quest = question ?: return@setOnClickListener
            val buttonState = getButtonState(quest)

            if(buttonState == ButtonState.ANSWER){
                val ctx = context

                //Answers are recorded only with full access or within the promo limit
                if(ctx != null && (isFullAccessPurchased(ctx) || getFirstQuestionsCount(ctx) < countPromoQuestions)){
                    // Grading compares as sets: the answer counts as correct only when each
                    // collection contains all of the other's elements. For example, a selection
                    // {0,2} against right answers [2,0] is correct, but {0} against [0,2] is
                    // wrong.
                    var isWrong = false
                    quest.userChoice?.let { userAnswers ->
                        isWrong = !(userAnswers.containsAll(quest.mixedQuestion.right_answers) && quest.mixedQuestion.right_answers.containsAll(userAnswers))
                        quest.isCorrectAnswered = !isWrong
                    }
                    // The pending selection moves into userAnswers and userChoice is cleared.
                    // getButtonState then returns NEXT (unless allAnswered is set), and buildRows
                    // switches to explanation rows.
                    quest.userAnswers = quest.userChoice
                    quest.userChoice = null
                    quest.isAnswered = true
                }
            }

            // The host is told on every press, including NEXT and FINISH and presses outside the
            // promo limit, so it decides what happens for those states.
            fragmentInterfacer?.clickOnBottomView(quest, buttonState)

            changeButtonState()
            reloadTable()

            if (buttonState === ButtonState.FINISH) {
                activity?.title = "Результат"
            }
        }
        // Comment button visibility follows the same originalQuestion.comment test that
        // getNextButton uses to choose between the two bottom buttons.
        if (nextButton != null) {
            if(question?.originalQuestion?.comment != null) {
                commentButton?.visibility = View.VISIBLE
            }else{
                commentButton?.visibility = View.GONE
            }
        }
    }

    /**
     * The layout holds two bottom buttons. When the original question has a comment, next_button
     * is shown and next_button_full hidden, otherwise the reverse. Returns the visible one, or
     * null when there is no view.
     */
    fun getNextButton(): Button? {
        return if(question?.originalQuestion?.comment != null){
            view?.findViewById<Button?>(R.id.next_button)?.visibility = View.VISIBLE
            view?.findViewById<Button?>(R.id.next_button_full)?.visibility = View.GONE
            (view?.findViewById<Button?>(R.id.next_button))
        }else{
            view?.findViewById<Button?>(R.id.next_button)?.visibility = View.GONE
            view?.findViewById<Button?>(R.id.next_button_full)?.visibility = View.VISIBLE
            (view?.findViewById<Button?>(R.id.next_button_full))
        }
    }

    /**
     * The label follows getButtonState. The enabled flag comes from the activity when it is a
     * TestActivity and defaults to enabled otherwise; a disabled button is drawn at half alpha.
     */
    fun changeButtonState() {
        val btn = getNextButton() ?: return
        val quest = question ?: return
        val state = getButtonState(quest)
        if (state === ButtonState.NEXT) btn.text = "Далее"
        else if (state === ButtonState.ANSWER) btn.text = "Ответить"
        else if (state === ButtonState.FINISH) btn.text = "Закончить"

        val enabled = (activity as? TestActivity)?.isBottomButtonEnabled(quest) ?: true
        btn.isEnabled = enabled
        btn.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Rebuilds every row from the refreshed question. Unless fullReload is set, it then notifies
     * only the rows after the header, plus the last row when statIsChanged.
     */
    fun reloadTable(fullReload : Boolean = false) {
        val adapter = questionAdapter ?: return
        val q = refreshCurrentQuestion() ?: return

        //Save stat before change btn
        val bottomItem = (adapter.getBottomItem())
        var statIsChanged = false
        if(bottomItem is DataModel.QuestionBottomView) {
            var userAnswer: MutableSet<Int>? = null
            bottomItem.let { _ ->
                q.userChoice?.let { answer ->
                    userAnswer = answer
                    // With a selection present, statIsChanged means the rendered state no longer
                    // matches it: ANSWER shown with an empty set, or NEXT shown with a non-empty
                    // one.
                    statIsChanged =
                        if (bottomItem.buttonState == ButtonState.ANSWER && userAnswer.isNullOrEmpty() || bottomItem.buttonState == ButtonState.NEXT && !userAnswer.isNullOrEmpty())
                            true
                        else
                            false
                }
            }
            // With no selection at all, only a rendered ANSWER counts as changed.
            if (userAnswer == null) statIsChanged =
                if (bottomItem.buttonState == ButtonState.ANSWER)
                    true
                else
                    false
        }
        adapter.setData(buildRows(q))
        if(fullReload){
            adapter.notifyDataSetChanged()
        }else {
            // Without a picture the title is row 0, so rows from 1 up to but not including the
            // last are notified. With a picture the image takes row 0 and the title row 1, so
            // notifying starts at 2. Example: 6 rows and no picture notifies rows 1 to 4.
            if (q.originalQuestion.picture == null) {
                for (i in 1..<adapter.getItemCount() - 1) {
                    adapter.notifyItemChanged(i)
                }
                if (statIsChanged) adapter.notifyItemChanged(adapter.getItemCount() - 1)
            } else {
                for (i in 2..<adapter.getItemCount() - 1) {
                    adapter.notifyItemChanged(i)
                }
                if (statIsChanged) adapter.notifyItemChanged(adapter.getItemCount() - 1)
            }
        }
    }

    /**
     * Lets the host find the page that shows a given index.
     */
    fun isShowingQuestion(index: Int): Boolean = questionIndex == index

    /**
     * Posted to the view's message queue, so the refresh runs on the main thread after work
     * already queued there. Nothing runs when the view is gone.
     */
    fun forceReloadFromActivity(fullReload: Boolean = false) {
        view?.post {
            refreshCurrentQuestion()
            changeButtonState()
            reloadTable(fullReload)
            view?.findViewById<RecyclerView>(R.id.questionRecycler)?.invalidate()
        }
    }

    /**
     * Toggles a choice in userChoice, keyed by the choice's index in mixedQuestion.answer_choice.
     * The host is then told and the bottom button updated.
     */
    fun clickOnChoiceAnswer(data: DataModel) {
        val q = refreshCurrentQuestion() ?: return

        if(data is QuestionAnswerChoice) {
            // Drops the "N. " prefix added in buildRows to recover the raw choice text. With no
            // space, indexOf gives -1 and the whole string is kept.
            val answerText = data.answerChoice.substring(data.answerChoice.indexOf(" ") + 1)
            if(!q.isAnswered){
                //Change user choice for only not answered.
                val choiceIndex = q.mixedQuestion.answer_choice.indexOf(answerText)
                if (choiceIndex != -1) {
                    var newUserChoice: MutableSet<Int>
                    val userAnswer = q.userChoice
                    if(userAnswer != null){
                        newUserChoice = mutableSetOf()
                        newUserChoice.addAll(userAnswer)

                        // Tapping a choice that is already selected removes it. Otherwise,
                        // single-answer questions replace the selection and multi-answer ones add
                        // to it. Example: with two right answers, taps on choices 1 then 3 give
                        // {1,3}; with one right answer they give {3}.
                        val index = userAnswer.indexOf(choiceIndex)
                        if (index != -1){
                            newUserChoice.remove(choiceIndex)
                        } else {
                            if (q.mixedQuestion.right_answers.size == 1) {
                                newUserChoice = mutableSetOf()
                                newUserChoice.add(choiceIndex)
                            } else {
                                newUserChoice.add(choiceIndex)
                            }
                        }
                    }else{
                        // The first tap starts a new set holding only the tapped index.
                        if (q.mixedQuestion.right_answers.size == 1) {
                            newUserChoice = mutableSetOf()
                            newUserChoice.add(choiceIndex)
                        } else {
                            newUserChoice = mutableSetOf()
                            newUserChoice.add(choiceIndex)
                        }
                    }
                    q.userChoice = newUserChoice
                }
            }
        }
        // The host is told on every tap, including taps on answered questions, where the selection
        // stays unchanged.
        fragmentInterfacer?.let {
            it.clickOnChoiceAnswer(q)
            changeButtonState()
        }
    }

    fun getUserChoice(question: AppQuestion, index: Int): Boolean {
        // False when there is no selection.
        return question.userChoice?.contains(index)?: false
    }

    /**
     * FINISH takes priority whenever allAnswered is set. An answered question gives NEXT. An
     * unanswered one gives ANSWER only with a non-empty selection, so a null or emptied selection
     * leaves NEXT.
     */
    fun getButtonState(question: AppQuestion): ButtonState {

        if (question.allAnswered){
            return ButtonState.FINISH
        }
        else {
            if (question.isAnswered){
                return ButtonState.NEXT
            }
            else{
                question.userChoice?.let{
                    if(it.size == 0){
                        return ButtonState.NEXT
                    }
                    return ButtonState.ANSWER
                }
                return ButtonState.NEXT
            }
        }
    }

    /**
     * Row order is: optional image, title, optional description, a multi-answer hint when there is
     * more than one right answer, one row per choice, then a trailing EmptyCell. Choice labels are
     * numbered from 1, and clickOnChoiceAnswer strips that "N. " prefix.
     */
    private fun buildRows(question: AppQuestion) : MutableList<DataModel> {
        val rows = mutableListOf<DataModel>()

        question.mixedQuestion.picture?.let {
            rows.add(QuestionImage(it))
        }

        rows.add(QuestionTitle(question.mixedQuestion.title))

        question.mixedQuestion.description?.let {
            rows.add(QuestionDescription(it))
        }

        if (question.mixedQuestion.right_answers.size > 1){
            rows.add(QuestionDescription(
                "(несколько вариантов ответа)"
            ))
        }

        for (i in 0..< question.mixedQuestion.answer_choice.size){
            // After answering, chosen choices and right choices become QuestionExplanation rows
            // marked right or wrong. Unchosen wrong choices stay QuestionAnswerChoice rows with
            // the last flag true. Example: right {1}, user {0} gives row 0 WRONG_ANSWER and row 1
            // RIGHT_ANSWER. When the question is answered but userAnswers is null, no choice rows
            // are added.
            if (question.isAnswered) {
                val userAnswers = question.userAnswers
                if (userAnswers != null) {
                    if (userAnswers.contains(i)) {
                        if (question.mixedQuestion.right_answers.contains(i)) {
                            rows.add(
                                QuestionExplanation(
                                    "${i+1}. ${question.mixedQuestion.answer_choice[i]}",
                                    true,
                                    QuestionAnswerState.RIGHT_ANSWER,
                                    question.isPreAnswered
                                )
                            )
                        } else {
                            // Unlike the two RIGHT_ANSWER cases, this row is built without
                            // isPreAnswered.
                            rows.add(
                                QuestionExplanation(
                                    "${i+1}. ${question.mixedQuestion.answer_choice[i]}",
                                    true,
                                    QuestionAnswerState.WRONG_ANSWER
                                )
                            )
                        }
                    } else {
                        if (question.mixedQuestion.right_answers.contains(i)) {
                            rows.add(
                                QuestionExplanation(
                                    "${i+1}. ${question.mixedQuestion.answer_choice[i]}",
                                    getUserChoice(question,i),
                                    QuestionAnswerState.RIGHT_ANSWER,
                                    question.isPreAnswered
                                )
                            )
                        } else {
                            rows.add(
                                QuestionAnswerChoice(
                                    "${i+1}. ${question.mixedQuestion.answer_choice[i]}",
                                    getUserChoice(question,i),
                                    true
                                )
                            )
                        }
                    }
                }
            } else {
                rows.add(
                    QuestionAnswerChoice(
                        "${i+1}. ${question.mixedQuestion.answer_choice[i]}",
                        getUserChoice(question,i),
                        false
                    )
                )
            }
        }
        //space cell after table
        rows.add(EmptyCell(""))
        return rows

    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags, so a tap opens the
     * in-app WebView activity. Only URLs that split into exactly two parts on '#' open anything:
     * "doc#item" passes documentName "doc" and activeElement "item".
     */
    protected fun makeLinkClickable(
        strBuilder: SpannableStringBuilder,
        span: URLSpan?
    ) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                println("click ${span?.url}")
                span?.url?.let { url ->
                    val docSplitter = url.split("#")
                    if(docSplitter.size == 2) {
                        val intent = Intent(activity, WebView::class.java)
                        println("documentName ${docSplitter[0]}")
                        intent.putExtra("documentName", docSplitter[0])
                        intent.putExtra("activeElement", docSplitter[1])
                        startActivity(intent)
                    }
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Html.fromHtml turns the anchors produced by makeHTML into URLSpans, which are then swapped
     * one by one. LinkMovementMethod is what delivers taps to the new ClickableSpans.
     */
    protected fun setTextViewHTML(text: TextView, html: String?) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Rewrites [link=target]title[/link] markup. When target is "key#item" and
     * Storage.allDocuments has that key, the markup becomes an anchor; otherwise only the title
     * text remains. Newlines then become <br>, because Html.fromHtml would collapse them. Example:
     * "[link=a#b]See[/link]" with document a known becomes <a href="a#b">See</a>.
     */
    fun makeHTML(comment: String) : String{
        val pattern = "(?:\\[link=([\\w\\W]+?)\\])([\\w\\W]+?)(\\[\\/link\\])".toRegex()
        var fixedComment = comment
        pattern.findAll(comment).asIterable().forEach { result ->
            val lnk = result.groupValues.toList()
            // groupValues holds the whole match plus three groups, so each match has four entries.
            if(lnk.size > 3) {
                val link = lnk[1].split("#")
                if(link.size == 2) {
                    val doc =
                        Storage.allDocuments.firstOrNull { it.key == link[0] }
                    if (doc != null) {
                        fixedComment = fixedComment.replace(lnk[0], "<a href=\"${lnk[1]}\">" + lnk[2] + "</a>")//<a href="documentName#activeItem">title</a>
                    } else{
                        fixedComment = fixedComment.replace(lnk[0], lnk[2])
                    }
                }else {
                    fixedComment = fixedComment.replace(lnk[0], lnk[2])
                }
            }
        }
        fixedComment = fixedComment.replace("\n", "<br>")
        println("fixedComment $fixedComment")
        return fixedComment
    }

    //Toolbar

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // On the result screen the menu stays empty. Otherwise it is cleared and the test menu
        // inflated fresh, so items are not duplicated, and a TestActivity binds its timer items to
        // it.
        super.onCreateOptionsMenu(menu, inflater)

        // Если тест завершён — чистим тулбар и выходим
        if ((activity as? TestActivity)?.isTestEndVisible == true) {
            menu.clear()
            activity?.title = "Результат"
            return
        }
        menu.clear()
        inflater.inflate(R.menu.menu_test_page, menu)
        (activity as? TestActivity)?.bindTimerMenu(menu)
        activity?.title = getTitle()
        changeButtonState()
    }

    /**
     * Every item is consumed by returning true. Settings and stats taps are ignored while a
     * tracked dialog is showing. Settings passes attachMenuDialog to the host so the dialog it
     * opens is tracked as well.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                fragmentInterfacer?.clickOnBack()
            }
            R.id.action_settings -> {
                if (isMenuDialogOpen()) return true
                fragmentInterfacer
                    ?.clickOnSettings { dlg -> attachMenuDialog(dlg) }
            }
            R.id.action_stat -> {
                if (isMenuDialogOpen()) return true
                question?.let { showStatsDialog(it) }
            }
        }
        return true
    }
    /**
     * A new dialog is ignored while one is showing. The dismiss listener clears the field so the
     * next menu tap can open one.
     */
    fun attachMenuDialog(dlg: Dialog?) {
        if (isMenuDialogOpen()) return
        menuDialog = dlg
        dlg?.setOnDismissListener { menuDialog = null }
    }

    /**
     * Builds the title from the category's title_prefix plus the 1-based position of the original
     * question in that category; the third question gives prefix + " #3". Returns just the prefix
     * when the question is not in the list, and an empty string when there is no question,
     * category key or matching category.
     */
    private fun getTitle(): String {
        val q = question ?: return ""
        val catKey = q.categoryKey ?: return ""
        val category = Storage.categories.firstOrNull { it.key == catKey } ?: return ""
        val idx = category.questions.indexOf(q.originalQuestion)
        return if (idx == -1) category.title_prefix
        else category.title_prefix + " #" + (idx + 1)
    }

    //Stat dialog
    @SuppressLint("RestrictedApi")
    private fun showStatsDialog(appQ: AppQuestion) {
        // Fills the dialog from makeStatsStrings and makes bold the outcome phrase in the
        // last-attempt line.
        val (correctText, wrongText, lastText) = makeStatsStrings(appQ)
        // Custom layout
        val view = layoutInflater.inflate(R.layout.dialog_stats, null)
        val correctTv = view.findViewById<TextView>(R.id.statsCorrect)
        val wrongTv = view.findViewById<TextView>(R.id.statsWrong)
        val lastTv = view.findViewById<TextView>(R.id.statsLast)
        val closeBtn = view.findViewById<Button>(R.id.buttonClose)
        val resetBtn = view.findViewById<Button>(R.id.buttonReset)
        // Заполняем данными
        correctTv.text = correctText
        wrongTv.text = wrongText
        // Выделяем "правильный ответ" или "неправильный ответ" в тексте последней попытки
        val spannableLast = SpannableString(lastText)
        val correctTag = "правильный ответ"
        val wrongTag = "неправильный ответ"
        // The wrong-answer phrase is tested first because it contains the correct-answer phrase as
        // a substring; checking in the other order would match inside it.
        val tag = when {
            lastText.contains(wrongTag) -> wrongTag
            lastText.contains(correctTag) -> correctTag
            else -> null
        }
        if (tag != null) {
            val start = lastText.indexOf(tag)
            if (start >= 0) {
                spannableLast.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + tag.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        lastTv.text = spannableLast
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setView(view)
            .create()
        // Tracked as the menu dialog, so settings and stats taps are ignored until it is
        // dismissed.
        attachMenuDialog(dialog)
        closeBtn.setOnClickListener { dialog.dismiss() }

        // сброс
        resetBtn.setOnClickListener {
            // Runs only after the reset is confirmed. It re-reads the question, redraws the three
            // text views of the still-open dialog, then asks a TestActivity host to save the test.
            showAlertDialog {
            if (question != null) {
                val q = question ?: return@showAlertDialog
                val (correctText, wrongText, lastText) = makeStatsStrings(q)

                // UI
                correctTv.text = correctText
                wrongTv.text = wrongText
                val spannableLast = SpannableString(lastText)
                val tag = when {
                    lastText.contains("неправильный ответ") -> "неправильный ответ"
                    lastText.contains("правильный ответ") -> "правильный ответ"
                    else -> null
                }
                tag?.let {
                    val start = lastText.indexOf(it)
                    if (start >= 0) {
                        spannableLast.setSpan(
                            StyleSpan(Typeface.BOLD),
                            start,
                            start + it.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                lastTv.text = spannableLast

                (activity as? TestActivity)?.saveTest()
            }}
        }
        dialog.show()
        // Makes the dialog window's background transparent, so only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    //Show Alert
    private fun showAlertDialog(
        onReset: (() -> Unit)? = null
    ) {
        // Asks for confirmation in a bottom sheet. On the primary action it resets the stored
        // stats for the original question's id, zeroes the in-memory counters, calls
        // removeFromCompleted and then runs onReset. Nothing happens if question is null by then.
        val ctx = requireContext()
        CustomAlertBottomSheet.show(
            context = ctx,
            title = "Сброс статистики",
            message = "Вы уверены, что хотите сбросить статистику для этого вопроса?",
            iconRes = R.drawable.ic_reset_stat,
            primaryText = "Сбросить",
            secondaryText = "Назад",
            onPrimary = {
                question?.let { q ->
                    val manager = QuestionStatsManager.getInstance(requireContext())
                    manager.resetStat(q.originalQuestion.id)
                    question?.apply {
                        correctCount = 0
                        wrongCount = 0
                        lastResult = null
                    }
                    removeFromCompleted(q,requireContext())
                    onReset?.invoke()
                }
            }
        )
    }

    /**
     * The count lines go through boldNumbers. The last-attempt line stays plain so showStatsDialog
     * can make its phrase bold, and a null lastResult shows a dash.
     */
    fun makeStatsStrings(appQ: AppQuestion): Triple<CharSequence, CharSequence, CharSequence> {
        val correct = "Кол-во правильных ответов: ${appQ.correctCount}"
        val wrong = "Кол-во неправильных ответов: ${appQ.wrongCount}"
        val lastText = when (appQ.lastResult) {
            true -> "Последняя попытка: правильный ответ"
            false -> "Последняя попытка: неправильный ответ"
            null -> "Последняя попытка: —"
        }
        return Triple(boldNumbers(correct), boldNumbers(wrong), lastText)
    }


    /**
     * Makes each run of digits bold as one span; a count of 12 gets a single span over both
     * digits. range.last is inclusive, hence the +1.
     */
    private fun boldNumbers(text: String): CharSequence {
        val spanned = SpannableStringBuilder(text)
        val regex = Regex("\\d+")
        regex.findAll(text).forEach { match ->
            spanned.setSpan(
                StyleSpan(Typeface.BOLD),
                match.range.first,
                match.range.last + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spanned
    }

}
