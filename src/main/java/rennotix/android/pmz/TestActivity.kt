/*
 * Runs a question test screen: onCreate picks a question set from Storage according to the
 * TestState extra, wraps each question in an AppQuestion and shows them as ViewPager pages. Below
 * the pager sits a horizontal strip of numbered round buttons, one per question, each tagged with
 * its index. The field lastTag holds the selected index and is kept in step by the pager's settle
 * listener, button clicks and the fragment callbacks, which resize and recolor the old and new
 * buttons through changeViewInHorizontalScroll. Page changes and bottom-view callbacks call
 * saveTest, which stores progress through Storage or clears it once every question is answered.
 * FINISH fills and shows the end overlay, whose buttons rebuild the strip and pager from the same
 * AppQuestion objects through the static lists in TestStorage.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import rennotix.android.pmz.payment.PaymentActivity

class TestActivity : AppCompatActivity(), QuestionFragmentInterfacer {

    /**
     * Index of the selected question, used both as the pager position and as the tag of its strip
     * button; 0 until a page change or a restored test sets it.
     */
    var lastTag = 0
    /**
     * Questions of the current run in page order; each index matches the strip button with the
     * same tag and the number index + 1.
     */
    var appQuestions : MutableList<AppQuestion> = mutableListOf()
    /**
     * Filled by testEndInit with the answers marked wrong, then handed to TestStorage for a
     * work-on-mistakes run.
     */
    var mistakesQuestions : MutableList<AppQuestion> = mutableListOf()
    var maxErrors = 2

    var sectionKey: String? = null

    var categoryKey: String? = null

    var testState : TestState? = null

    /**
     * Plain Question objects parallel to appQuestions; saveTest stores them and does nothing while
     * this is null.
     */
    var originalClearQuestions : List<Question>? = null


    /**
     * Set for a work-on-mistakes run; it changes the result text in testEndInit and is stored with
     * the test.
     */
    private var workOnMistakes = false

    /**
     * After these are nulled any later saveTest does nothing, since it needs testState,
     * categoryKey and originalClearQuestions together.
     */
    override fun onDestroy() {
        super.onDestroy()
        testState = null
        categoryKey = null
        sectionKey = null
        originalClearQuestions = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // The TEST_STATE extra must be present, because the cast is to a non-null TestState and a
        // missing extra throws here.
        testState = intent.extras?.get("TEST_STATE") as TestState

        if (workOnMistakes){
            setUpWorksOnMistakes()
        } else {
            // Without a CATEGORY_KEY extra no questions are set up, and the strip and pager are
            // built empty.
            intent.getStringExtra("CATEGORY_KEY")?.let { key ->
                categoryKey = key
                when(testState){
                    TestState.TEST_CATEGORY -> Storage.categories.find { it.key == key }?.let {
                            setUpTest(it.questions, key)
                    }
                    // A chunk is one 20-question slice of the category picked by CHUNK_INDEX: 45
                    // questions give slices of 20, 20 and 5, and index 2 gives the last 5. A
                    // missing index reads as 0.
                    TestState.TEST_CHUNK -> Storage.categories.find { it.key == key }?.let {
                        intent.extras?.getInt("CHUNK_INDEX")?.let { index ->
                            setUpTest(it.questions.chunked(20)[index], key)
                        }

                    }
                    // Exams draw 20 random questions and marathons 50, through setUpExamMarathon.
                    TestState.EXAM -> setUpExamMarathon(20, key)
                    TestState.MARATHON -> setUpExamMarathon(50, key)
                    TestState.FAVOURITES -> setUpFavourites(key)
                    null -> {}
                    else -> {}
                }
            }
        }

        // The strip is built before the pager, and setViewPager also stores the fresh test through
        // saveTest.
        createBottomHorizonalView()
        setViewPager()

        // The listener property is already set here, since property initializers run during
        // construction, before onCreate.
        findViewById<Button>(R.id.startAgainButton).setOnClickListener(listener)
        findViewById<Button>(R.id.workOnMistakeButton).setOnClickListener(listener)
        findViewById<Button>(R.id.showAnswersButton).setOnClickListener(listener)
        findViewById<Button>(R.id.ExitButton).setOnClickListener(listener)
    }

    override fun onStart() {
        super.onStart()

        // At 0 the first button is only enlarged. For a restored position the pager jumps without
        // animation, and the strip update is posted 20 ms later so the strip can be laid out
        // before scrollTo reads button positions.
        if (lastTag == 0) {
            changeViewInHorizontalScroll(0, 110)
        } else {
            val viewPager: ViewPager = findViewById(R.id.viewPager)
            viewPager.setCurrentItem(lastTag, false)
            Handler().postDelayed(
                {
                    changeViewInHorizontalScroll(lastTag, 110)
                    scrollTo(lastTag)
                },
                20
            )
        }
    }

    /**
     * Restores a stored test for the category and for the state named by LAST_SAVED_TEST_STATE;
     * TestState.valueOf throws if the name is not a constant. When Storage has no such test, every
     * field keeps its value.
     */
    fun setUpLastSavedTest(categoryKey: String) {
        println("saveTest setUpLastSavedTest " + intent.getStringExtra("LAST_SAVED_TEST_STATE"))
        intent.getStringExtra("LAST_SAVED_TEST_STATE")?.let {
            println("saveTest setUpLastSavedTest " + TestState.valueOf(it))
            val test = Storage.getTest(this, categoryKey, TestState.valueOf(it))
            if (test != null){
                originalClearQuestions = test.originalClearQuestions
                appQuestions = test.appQuestions
                testState = test.testState
                this.categoryKey = categoryKey
                lastTag = test.lastTag
                workOnMistakes = test.workOnMistakes
            }
        }


    }

    /**
     * Wraps each question in an unanswered AppQuestion with its own mixed copy from
     * Storage.getMixedQuestion, keeping the given order. A null category key is stored as an empty
     * string in each AppQuestion but stays null in the field.
     */
    fun setUpTest(questions: List<Question>, categoryKey: String?) {
        val appQuestionsArray: MutableList<AppQuestion> = mutableListOf()
        questions.forEach {
            appQuestionsArray.add(
                AppQuestion(
                    originalQuestion = it,
                    mixedQuestion = Storage.getMixedQuestion(it, baseContext),
                    isCorrectAnswered = null,
                    isAnswered = false,
                    categoryKey = categoryKey ?: "",
                    allAnswered = false)
            )
        }
        originalClearQuestions = questions
        appQuestions = appQuestionsArray
        this.categoryKey = categoryKey
    }

    /**
     * Wraps every question of the category, then keeps testSize of them in random order through a
     * shuffled index range. With fewer questions than testSize all are used: 35 questions for a
     * 50-question marathon give all 35 shuffled. An unknown category key gives an empty test.
     */
    fun setUpExamMarathon(testSize: Int, categoryKey: String) {

        val appQuestionsArray: MutableList<AppQuestion> = mutableListOf()
        val chunkQuestions: MutableList<AppQuestion> = mutableListOf()
        val originalChunk: MutableList<Question> = mutableListOf()

        this.categoryKey = categoryKey

        Storage.categories.find { it.key == categoryKey }?.let {
            it.questions.forEach { question ->
                appQuestionsArray.add(AppQuestion(
                    originalQuestion = question,
                    mixedQuestion = Storage.getMixedQuestion(question, baseContext),
                    isCorrectAnswered = null,
                    isAnswered = false,
                    categoryKey = it.key,
                    allAnswered = false)
                )
            }
        }

        (0..appQuestionsArray.size-1).shuffled().take(testSize).forEach {
            chunkQuestions.add(appQuestionsArray[it])
            originalChunk.add(appQuestionsArray[it].originalQuestion)
        }

        sectionKey = null
        appQuestions = chunkQuestions
        originalClearQuestions = originalChunk.toList()
    }

    /**
     * Builds a test from the ids stored in the "fav" preferences under the category key. Ids with
     * no matching question in the category are skipped, and the order follows the stored set's
     * iteration.
     */
    fun setUpFavourites(categoryKey: String) {
        val appQuestionsArray: MutableList<AppQuestion> = mutableListOf()
        val chunkQuestions: MutableList<Question> = mutableListOf()

        this.categoryKey = categoryKey

        Storage.categories.find { it.key == categoryKey }?.let { category ->
            getSharedPreferences("fav", Context.MODE_PRIVATE).getStringSet(category.key, mutableSetOf())?.forEach { id ->
                val question = category.questions.find { it.id == id }
                question?.let {
                    chunkQuestions.add( it )
                    appQuestionsArray.add(AppQuestion(
                        originalQuestion = it,
                        mixedQuestion = Storage.getMixedQuestion(it, baseContext),
                        isCorrectAnswered = null,
                        isAnswered = false,
                        categoryKey = categoryKey,
                        allAnswered = false)
                    )
                }
            }
        }

        sectionKey = null
        appQuestions = appQuestionsArray
        originalClearQuestions = chunkQuestions.toList()
    }

    /**
     * Resets the answer state of the START_AGAIN_QUESTIONS objects in place and reuses them, so
     * the same AppQuestion instances, mixed answers included, start a new run from the first
     * question. Nothing happens when the static list is null.
     */
    fun setUpStartAgain() {
        sectionKey = intent?.getStringExtra("SECTION_KEY")
        categoryKey = intent?.getStringExtra("CATEGORY_KEY")
        val array = mutableListOf<Question>()

        TestStorage.START_AGAIN_QUESTIONS?.let {
            it.forEach { question ->
                 question.isAnswered = false
                 question.isCorrectAnswered = null
                 question.userAnswers = null
                 question.userChoice = null
                 question.allAnswered = false
                 array.add(question.originalQuestion)
            }

            originalClearQuestions = array
            // toMutableList copies the list but not its items.
            appQuestions = it.toMutableList()
            lastTag = 0

            createBottomHorizonalView()
            setViewPager()
            changeViewInHorizontalScroll(0, 110)
            scrollTo(lastTag)
        }
    }

    /**
     * Same reset as setUpStartAgain, applied to MISTAKES_QUESTIONS, but the run is also marked as
     * work on mistakes.
     */
    fun setUpWorksOnMistakes() {
        sectionKey = intent?.getStringExtra("SECTION_KEY")
        categoryKey = intent?.getStringExtra("CATEGORY_KEY")
        val array = mutableListOf<Question>()

        TestStorage.MISTAKES_QUESTIONS?.let {
            it.forEach { question ->
                question.isAnswered = false
                question.isCorrectAnswered = null
                question.userAnswers = null
                question.userChoice = null
                question.allAnswered = false
                array.add(question.originalQuestion)
            }

            originalClearQuestions = array
            appQuestions = it.toMutableList()
            lastTag = 0
            workOnMistakes = true

            createBottomHorizonalView()
            setViewPager()
            changeViewInHorizontalScroll(0, 110)
            scrollTo(lastTag)
        }
    }

    /**
     * Rebuilds the pager for the current appQuestions: the test is saved first, old pages and
     * fragments are dropped, and a new adapter is set.
     */
    fun setViewPager() {

        saveTest()
        val viewPager: ViewPager = findViewById(R.id.viewPager)

        viewPager.invalidate()
        viewPager.removeAllViews()
        supportFragmentManager.fragments.clear()

        val adapter = QuestionsPagerAdapter(supportFragmentManager, appQuestions)
        adapter.notifyDataSetChanged()
        viewPager.adapter = adapter

        // The listener of an earlier build of the pager is dropped, so only one is left.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {}

            override fun onPageScrollStateChanged(state: Int) {
                // Reacting only when the pager starts settling on a different page moves the
                // selection once per swipe: the old button shrinks, the new one grows and is
                // centred, then the test is saved.
                if (ViewPager.SCROLL_STATE_SETTLING == state && lastTag != viewPager.currentItem) {
                    changeViewInHorizontalScroll(viewPager.currentItem, 110)
                    changeViewInHorizontalScroll(lastTag, 90)
                    lastTag = viewPager.currentItem
                    scrollTo(lastTag)
                    saveTest()
                }
            }

            override fun onPageSelected(position: Int) {}
        })
    }

    /**
     * Once every question is answered, sets allAnswered on all of them; saveTest reads the first
     * one's flag to clear the stored test instead of saving it.
     */
    fun isAllQuestionsAnswered(){
        val answered = mutableListOf<AppQuestion>()
        appQuestions.forEach {
            if (it.isAnswered){
                answered.add(it)
            }
        }

        if (answered.size == appQuestions.size){
            appQuestions.forEach {
                it.allAnswered = true
            }
        }
    }

    /**
     * Finds the page after questionNumber. The question is marked answered for the search so it is
     * skipped, then its flag is restored; the copied list shares its AppQuestion objects, so the
     * mark briefly lands on the real question. Example: answered flags [T,F,T,F,T] with
     * questionNumber 3 make indexes 3 and 4 count as answered, so the search wraps and returns 1.
     * With no other unanswered question it returns questionNumber.
     */
    fun getNextQuestionNumber(questionNumber: Int) : Int{
        val isQuestionAnswered = appQuestions[questionNumber].isAnswered
        val mutableQuestions = appQuestions.toMutableList()

        mutableQuestions[questionNumber].isAnswered = true

        return when (val index = getNextQuestionIndex(questionNumber, mutableQuestions)) {
            null -> {
                mutableQuestions[questionNumber].isAnswered = isQuestionAnswered
                questionNumber
            }
            else -> {
                mutableQuestions[questionNumber].isAnswered = isQuestionAnswered
                index
            }
        }
    }

    /**
     * Returns the first unanswered index at or after questionNumber, else the first unanswered
     * index from the start, else null; a questionNumber equal to the size searches the whole list.
     */
    fun getNextQuestionIndex(questionNumber: Int, questions: List<AppQuestion>): Int? {
        var index: Int? = null
        if (questionNumber == questions.size){
            questions.find { !it.isAnswered }?.let {
                index = questions.indexOf(it)
            }
        } else {
            questions.subList(questionNumber, questions.size).find { !it.isAnswered }?.let {
                index = questions.subList(questionNumber, questions.size).indexOf(it) + questionNumber
            } ?: run {
                questions.find { !it.isAnswered }?.let {
                    index = questions.indexOf(it)
                }
            }
        }
        return index
    }

    /**
     * Centres the button tagged position: with a 1000 px wide view and a 100 px button at left
     * 1200, it scrolls to 1200 - 450 = 750. A button with that tag has to exist, so position must
     * be within appQuestions.
     */
    fun scrollTo(position: Int) {
        val scrollView = findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        val target = scrollView.findViewWithTag<Button>(position)
        scrollView.smoothScrollTo(target.left - (scrollView.width - target.width) / 2, 0)
    }

    /** Динамическое изменение размера и цвета кнопки */
    fun changeViewInHorizontalScroll(position: Int, size: Int) {
        // Size 110 marks the selected button and any other value a plain one. With density 2.0, 55
        // * 2 + 0.5 = 110.5 gives 78 px when divided by 1.4 and 69 px when divided by 1.6. Colors
        // follow isCorrectAnswered: green for right, red for wrong, and with no result blue when
        // selected, white otherwise.
        val linearView = findViewById<LinearLayout>(R.id.linearLayoutView)

        // Positions past the strip's children are ignored; the strip has one child per question,
        // so position also indexes appQuestions.
        if (linearView.childCount > position) {
            (linearView[position] as? Button)?.let {
                val scale = baseContext?.resources?.displayMetrics?.density ?: 0F
                val dpAsPixels = (((110 / 2) * scale + 0.5F) / if(size == 110) 1.4 else 1.6).toInt()
                val layoutParams = LinearLayout.LayoutParams(dpAsPixels, dpAsPixels)
                // Margins are raw pixels and are not scaled by density.
                layoutParams.setMargins(8, 8, 16, 8)
                it.layoutParams = layoutParams

                if (appQuestions[position].isCorrectAnswered == true) {
                    it.setRoundedBackground(Color.GREEN)
                    it.setTextColor(ContextCompat.getColor(this, R.color.white))
                    return
                }

                if (appQuestions[position].isCorrectAnswered == false) {
                    it.setRoundedBackground(Color.RED)
                    it.setTextColor(ContextCompat.getColor(this, R.color.white))
                    return
                }

                if (appQuestions[position].isCorrectAnswered == null) {
                    if (size == 110) {
                        it.setRoundedBackground(Color.parseColor("#083AA9"))
                        it.setTextColor(ContextCompat.getColor(this, R.color.white))
                    } else {
                        it.setRoundedBackground(Color.WHITE)
                        it.setTextColor(Color.BLACK)
                    }
                    return
                }
            }
        }
    }


    /**
     * The oval needs the button's laid-out height, so the color is applied on the next layout pass,
     * even one that leaves the bounds as they were. Callers set new layoutParams first so that a
     * layout pass follows. The listener removes itself after that pass, so none pile up. The oval
     * is a square of the button's height.
     */
    fun View.setRoundedBackground(color: Int) {
        addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                this@setRoundedBackground.removeOnLayoutChangeListener(this)
                val shape = ShapeDrawable(OvalShape())
                shape.setTint(color)
                shape.setBounds(0, 0, bottom - top, bottom - top)
                this@setRoundedBackground.background = shape
            }
        })
    }


    /** Создание нижнего лейаута с кнопками*/
    fun createBottomHorizonalView() {

        // Replaces all strip buttons with one per question, numbered from 1, tagged with its index
        // and sized as unselected, 55 dp divided by 1.6; the selected one is enlarged afterwards
        // by the caller or onStart.
        val horizontalScroll: HorizontalScrollView = findViewById(R.id.horizontalScrollView)
        horizontalScroll.isHorizontalScrollBarEnabled = false
        val layout: LinearLayout = findViewById(R.id.linearLayoutView)
        layout.invalidate()
        layout.removeAllViews()

        val scale = resources.displayMetrics.density
        var dpAsPixels = (((110 / 2) * scale + 0.5F) / 1.6).toInt()

        // This one LayoutParams object is shared by every button.
        val layoutParams = LinearLayout.LayoutParams(dpAsPixels, dpAsPixels)
        layoutParams.setMargins(8, 8, 16, 8)

        appQuestions.forEachIndexed { index, appQuestion ->

            val button = Button(this)
            button.text = (index + 1).toString()
            button.textSize = 14F

            button.isAllCaps = false

            // An answered question is green or red by isCorrectAnswered; an unanswered one gets a
            // white circle.
            if (appQuestion.isAnswered){
                if (appQuestion.isCorrectAnswered == true) {
                    button.setRoundedBackground(Color.GREEN)
                    button.setTextColor(ContextCompat.getColor(this, R.color.white))
                }

                if (appQuestion.isCorrectAnswered == false) {
                    button.setRoundedBackground(Color.RED)
                    button.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
            } else {
                button.setRoundedBackground(Color.WHITE)
                button.setTextColor(ContextCompat.getColor(this, R.color.black))
            }


            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            button.layoutParams = layoutParams
            // The Int tag is how scrollTo and the click handler find the button and its question
            // index.
            button.tag = index
            button.includeFontPadding = false
            button.setPadding(0, 0, 0, 0)

            layout.addView(button)

            button.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // Tapping a button pages smoothly to its question; the strip and the stored
                    // test are updated only when the tag differs from the current selection.
                    val tag = v.tag as Int
                    val viewPager: ViewPager = findViewById(R.id.viewPager)
                    viewPager.setCurrentItem(tag, true)
                    if (tag != lastTag) {
                        changeViewInHorizontalScroll(tag, 110)
                        changeViewInHorizontalScroll(lastTag, 90)
                        lastTag = tag
                        scrollTo(lastTag)
                        saveTest()
                    }
                }
            })
        }
    }

    /**
     * Handles the end overlay buttons. Both restart buttons put a list into TestStorage before the
     * set-up method reads it back; show answers keeps the answered state, rebuilds the pager and
     * moves the selection to the first question.
     */
    private val listener = View.OnClickListener { view ->
        when (view.id) {
            R.id.ExitButton -> onBackPressed()

            R.id.workOnMistakeButton -> {
                // testEndInit fills mistakesQuestions before the overlay is shown.
                TestStorage.MISTAKES_QUESTIONS = mistakesQuestions
                setUpWorksOnMistakes()
                findViewById<ConstraintLayout>(R.id.test_end_layout).apply {
                    visibility = View.GONE
                }
            }

            R.id.startAgainButton -> {
                TestStorage.START_AGAIN_QUESTIONS = appQuestions
                setUpStartAgain()
                findViewById<ConstraintLayout>(R.id.test_end_layout).apply {
                    visibility = View.GONE
                }
            }

            R.id.showAnswersButton -> {
                findViewById<ConstraintLayout>(R.id.test_end_layout).apply {
                    visibility = View.GONE
                }
                setViewPager()
                // The previously selected button is shrunk before the selection moves to 0.
                changeViewInHorizontalScroll(lastTag, 90)
                lastTag = 0
                changeViewInHorizontalScroll(lastTag, 110)
                scrollTo(lastTag)
            }
        }
    }

    /**
     * Shows the payment sheet. When Storage reports the second-year flag, the texts are replaced
     * and PaymentActivity gets a PRICE extra of 399; otherwise the layout's own texts are shown
     * and no price is passed.
     */
    fun showPaymentDialog(){
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog_payment, null)
        val textViewClose = view.findViewById<TextView>(R.id.textViewClose)

        if (Storage.getSecondYearValue(this)){
            view.findViewById<TextView>(R.id.titleTextView).text = "Ваш полный доступ истек"
            view.findViewById<TextView>(R.id.commentTextView).text = "Спасибо, что приобрели полный доступ и готовились в нашем приложении.\n\nВы можете повторно оформить доступ ещё на 1 год со скидкой в 20%. Нажмите сюда для оформления"
        }

        textViewClose.setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.idBtnPayment).setOnClickListener {
            val paymentIntent = Intent(this@TestActivity, PaymentActivity::class.java)
            if (Storage.getSecondYearValue(this@TestActivity)){
                paymentIntent.putExtra("PRICE", 399)
            }
            startActivity(paymentIntent)
        }

        dialog.setCancelable(false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * A correct answer adds the question to the completed set; a wrong one or no result removes
     * it.
     */
    fun checkCompleted(question: AppQuestion) {
        if (question.isCorrectAnswered == true){
            application?.let { Storage.addToCompleted(question, it) }
        } else {
            application?.let { Storage.removeFromCompleted(question, it) }
        }
    }

    fun notifyViewPager() {
        findViewById<ViewPager>(R.id.viewPager).adapter?.notifyDataSetChanged()
    }
    /**
     * Handles the fragment's bottom button. ANSWER is blocked with the payment sheet once a user
     * without full access has reached countPromoQuestions counted answers; the test is saved
     * before that early return, which skips the save at the end.
     */
    override fun clickOnBottomView(question: AppQuestion, buttonState: ButtonState) {
        when(buttonState) {
            ButtonState.ANSWER -> {
                if (!Storage.isFullAccessPurchased(this) && Storage.getFirstQuestionsCount(application) >= Storage.countPromoQuestions) {
                    showPaymentDialog()
                    saveTest()
                    return
                }
                // allAnswered is set before the final saveTest so a finished test gets cleared;
                // the answer is also counted toward the promo limit.
                isAllQuestionsAnswered()
                checkCompleted(question)
                val viewPager: ViewPager = findViewById(R.id.viewPager)
                applicationContext?.let { Storage.addToFirstQuestions(it) }

                // With auto-scroll on and a correct answer, the pager jumps to the next unanswered
                // question; otherwise it stays and only the current button is enlarged.
                if (Storage.getAutoScrollValue(this) && question.isCorrectAnswered == true){

                    // The lookup matches by original Question; -1 means the question is not in the
                    // current list, and nothing moves.
                    val questionNumber = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }

                    if (questionNumber != -1) {
                        viewPager.setCurrentItem(getNextQuestionNumber(questionNumber), false)
                        changeViewInHorizontalScroll(viewPager.currentItem, 110)
                        changeViewInHorizontalScroll(lastTag, 90)
                        lastTag = viewPager.currentItem
                        scrollTo(lastTag)
                    }

                } else {
                    viewPager.setCurrentItem(viewPager.currentItem, true)
                    changeViewInHorizontalScroll(viewPager.currentItem, 110)
                    scrollTo(lastTag)
                }
            }

            // NEXT moves to the next unanswered question whether or not this one is answered,
            // wrapping to the start.
            ButtonState.NEXT -> {
                val viewPager: ViewPager = findViewById(R.id.viewPager)

                val questionNumber = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }

                if (questionNumber != -1) {
                    viewPager.setCurrentItem(getNextQuestionNumber(questionNumber), false)
                    changeViewInHorizontalScroll(viewPager.currentItem, 110)
                    changeViewInHorizontalScroll(lastTag, 90)
                    lastTag = viewPager.currentItem
                    scrollTo(lastTag)
                }
            }

            // Results are computed before the overlay is shown, which also fills mistakesQuestions
            // for its buttons.
            ButtonState.FINISH -> {
                testEndInit()
                findViewById<ConstraintLayout>(R.id.test_end_layout).apply {
                    visibility = View.VISIBLE
                }
            }
            else -> {}
        }
        saveTest()
    }

    /**
     * Refreshes the pages, then puts the given object at the index of the question with the same
     * original Question, so later lookups and saveTest see the user's choice.
     */
    override fun clickOnChoiceAnswer(question: AppQuestion) {
        notifyViewPager()
        val questionNumber = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }
        if (questionNumber != -1) {
            appQuestions[questionNumber] = question
        }
    }

    /**
     * Clears TestStorage, then counts as mistakes only the questions whose isCorrectAnswered is
     * false. The correct total is size minus mistakes, so 20 questions with 3 wrong show 17/20.
     * The work-on-mistakes button is disabled when there are none.
     */
    fun testEndInit() {

        TestStorage.clearAll()
        mistakesQuestions.clear()

        val imageView = findViewById<ImageView>(R.id.imageViewTestEnd)
        val result = findViewById<TextView>(R.id.resultTextView)
        result.text = ""

        appQuestions.forEach {
            if (it.isCorrectAnswered != null && !it.isCorrectAnswered!!){
                mistakesQuestions.add(it)
            }
        }

        findViewById<Button>(R.id.workOnMistakeButton).isEnabled = mistakesQuestions.size != 0

        // getIdentifier returns 0 for a missing drawable, and the image is replaced only for a
        // non-zero id.
        var resource = resources.getIdentifier(
            "ic_test_end",
            "drawable",
            baseContext.packageName
        )

        testState?.let {

            if (workOnMistakes) {
                result.text = "Работа над ошибками завершена\nПравильных ответов: ${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
            } else {
                when (it) {
                    TestState.EXAM -> {
                        // With maxErrors 2, two wrong answers pass and three fail.
                        if (mistakesQuestions.size > maxErrors) {
                            result.text = "Экзамен не сдан\n"
                            resource = resources.getIdentifier(
                                "ic_exam_failed",
                                "drawable",
                                baseContext.packageName
                            )
                        } else {
                            result.text = "Экзамен сдан успешно\n"
                            resource = resources.getIdentifier(
                                "ic_exam_passed",
                                "drawable",
                                baseContext.packageName
                            )
                        }
                    }
                    TestState.TEST_CATEGORY -> result.text = "Тест завершен\n"
                    TestState.TEST_CHUNK -> result.text = "Тест завершен\n"
                    TestState.MARATHON -> result.text = "Марафон завершен\n"
                    TestState.FAVOURITES -> result.text = "Избранное\n"
                    else -> {}
                }
                result.text =
                    result.text.toString() + "Правильных ответов: ${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
            }
        } ?: run {
            result.text = "Тест завершен\nПравильных ответов: ${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
        }

        if (resource != 0) {
            val res = resources.getDrawable(resource, null)
            imageView.setImageDrawable(res)
        }

        var imageHeight : Float
        // The integer division marks screens under 2000 px tall: 1920 px gives 19, so the text is
        // 20 sp and the image is (width - 128) / 2.5, which is 380 px on a 1080 px wide screen. At
        // 2400 px the text is 24 sp and the image 952 / 1.5 = 634 px.
        if (resources.displayMetrics.heightPixels / 100 < 20) {
            imageHeight = (resources.displayMetrics.widthPixels - 128) / 2.5F
            result.textSize = 20F
        } else {
            result.textSize = (resources.displayMetrics.heightPixels / 100).toFloat()
            imageHeight = (resources.displayMetrics.widthPixels - 128) / 1.5F
        }
        val params = imageView.layoutParams
        params.height = imageHeight.toInt()

        imageView.layoutParams = params
    }

    /**
     * Stores the test only when the question list, category key and state are all set; chunk tests
     * and empty lists are never stored. The returns inside the inline let blocks leave saveTest
     * itself. A test whose first question has allAnswered is cleared from Storage instead, so a
     * finished test is not restored.
     */
    fun saveTest(){
        originalClearQuestions?.let { original ->
            categoryKey?.let { cKey ->
                testState?.let { tState ->
                    if (tState == TestState.TEST_CHUNK) return
                    if (appQuestions.isEmpty()) return
                    if (appQuestions[0].allAnswered) {
                        println("saveTest CLEAR TEST")
                        Storage.clearTest(this, AppTest(appQuestions, original, categoryKey = cKey, testState = tState, lastTag = lastTag, workOnMistakes = workOnMistakes))
                    } else {
                        println("saveTest SAVE TEST")
                        Storage.saveTest(this, AppTest(appQuestions, original, categoryKey = cKey, testState = tState, lastTag = lastTag, workOnMistakes = workOnMistakes))
                    }
                }
            }
        }
    }
}
