/*
 * Runs one quiz session over a list of AppQuestion objects, built from intent extras in one of
 * several modes (category, 20-question chunk, exam, marathon, blitz, favourites, top mistakes,
 * review due, pre-answered) or rebuilt after the system recreates the activity. A ViewPager shows
 * one question per page, and a horizontal strip of numbered chip buttons mirrors each question's
 * result and the current position. lastTag holds the current question index and is shared by the
 * page listener, the chip clicks and the answer handling, which all move it through
 * updateCurrentQuestion. Exam mode runs one countdown for the whole test and blitz mode runs a
 * 10-second countdown per question; both write their text into a custom ActionBar view by
 * intercepting setTitle. Progress is persisted by saveTest on back, on instance save and after
 * each answer. Finishing shows a result layout that clears the saved test and offers restart, work
 * on mistakes, answer review or exit.
 */
package rennotix.android.pmz.testPage

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import rennotix.android.pmz.AppQuestion
import rennotix.android.pmz.AppTest
import rennotix.android.pmz.BottomSheetHelper
import rennotix.android.pmz.ButtonState
import rennotix.android.pmz.Category
import rennotix.android.pmz.CustomAlertBottomSheet
import rennotix.android.pmz.DeviceOrientationManager
import rennotix.android.pmz.Question
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage
import rennotix.android.pmz.TestConfigDefaults
import rennotix.android.pmz.TestState
import rennotix.android.pmz.db.QuestionStat
import rennotix.android.pmz.db.QuestionStatsManager
import rennotix.android.pmz.db.TestStorageManager
import rennotix.android.pmz.payment.PaymentActivity
import rennotix.android.pmz.payment.PaymentDialogFragment

/**
 * Implements QuestionFragmentInterfacer, so question pages read their AppQuestion by index through
 * getQuestion and report answer, choice, back and settings clicks back here.
 */
class TestActivity : AppCompatActivity(), QuestionFragmentInterfacer {
    /**
     * Index of the current question in appQuestions, not the raw pager position. It is clamped to
     * 0..lastIndex on restore and in setViewPager, and it is persisted both by saveTest and in the
     * instance bundle.
     */
    private var lastTag = 0
    /**
     * Plain Question list of the current session, kept in step with appQuestions. saveTest and
     * saveTransientActivityState skip saving while it is null.
     */
    private var originalClearQuestions: List<Question>? = null
    private var pagerAdapter: QuestionsPagerAdapter? = null
    /**
     * Replaced as a whole by each setUp function. The pager adapter reads its size through a
     * lambda, so a replacement is picked up the next time the adapter counts its pages.
     */
    private var appQuestions = mutableListOf<AppQuestion>()
    /**
     * Questions whose isCorrectAnswered is false. The list is rebuilt in testEndInit and after a
     * restore, and the mistakes button hands it to TestStorage.saveMistakes.
     */
    private var mistakesQuestions = mutableListOf<AppQuestion>()
    private var sectionKey: String? = null
    /**
     * While true, the exam timer does not start, no exam attempt is recorded and the blitz lock is
     * off.
     */
    private var workOnMistakes = false
    /**
     * Set by setUpPreAnswered. In this mode every answer is already shown, NEXT cycles through the
     * questions in order, and saveTest stores only the position.
     */
    private var preAnsweredMode = false
    /**
     * True while the result layout is shown. showTestEndLayout and hideTestEndLayout change it,
     * and restoreState reads it back from the bundle.
     */
    private var testEndVisible = false
    val isTestEndVisible: Boolean
        get() = testEndVisible
    /**
     * Index of the 20-question slice for TEST_CHUNK and chunked pre-answered runs; null means the
     * whole category.
     */
    private var chunkIndex: Int? = null
    /**
     * Seconds left on the current blitz question, kept so the countdown can resume after the
     * activity is recreated. null means the next start gives a full 10 seconds.
     */
    private var blitzRemainingSeconds: Int? = null
    /**
     * Text of the ActionBar timer view, shared by both timers: "mm:ss" for the exam, bare seconds
     * for blitz. null means the plain title is shown.
     */
    private var examTimerText: String? = null
    /**
     * Title most recently given to setTitle, shown next to the timer when there is one.
     */
    private var baseTitle: CharSequence = ""
    /**
     * True only around direct super.setTitle calls, so that a nested call into the override passes
     * the text straight through instead of composing it again.
     */
    private var suppressTitleInterception = false
    private var examActionBarTitleView: TextView? = null
    private var examActionBarTimerView: TextView? = null

    /**
     * Draws a fill and an optional stroke with a fixed corner radius. Chips pass half their height
     * as the radius, which gives a pill shape; the result buttons use 12dp.
     */
    private class RoundedRectDrawable(
        fillColor: Int,
        private val cornerRadius: Float,
        strokeColor: Int? = null,
        private val strokeWidth: Float = 0f,
    ) : Drawable() {
        private val rect = RectF()
        private val fillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = fillColor
            }
        private val strokePaint =
            strokeColor?.let {
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    color = it
                    this.strokeWidth = strokeWidth
                }
            }

        override fun draw(canvas: Canvas) {
            // The RectF is reused on every draw, and the bounds are copied in again each time
            // because the stroke step shrinks it.
            rect.set(bounds)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)
            strokePaint?.let {
                // A stroke is centred on its path, so the rect is pulled in by half the width to
                // keep the stroke inside the bounds. For example, a 4px stroke insets each side by
                // 2px.
                val inset = it.strokeWidth / 2f
                rect.inset(inset, inset)
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, it)
            }
        }

        /**
         * Alpha and the colour filter are applied to both paints, so the fill and the outline
         * always fade together.
         */
        override fun setAlpha(alpha: Int) {
            fillPaint.alpha = alpha
            strokePaint?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            fillPaint.colorFilter = colorFilter
            strokePaint?.colorFilter = colorFilter
        }

        /**
         * Reported as translucent because the rounded corners leave transparent pixels.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
    /**
     * Most wrong answers an exam may have and still pass, since a pass is wrong <= maxErrors. The
     * default of 2 is replaced by examDefaults when an exam is set up.
     */
    private var maxErrors = 2
    /**
     * -1 while the exam is running. Once it is 0 or more the duration is frozen:
     * elapsedExamSeconds returns it and startExamTimerIfNeeded does nothing.
     */
    private var examFinishedElapsedSeconds = -1
    /**
     * SystemClock.elapsedRealtime base of the exam, moved back by the seconds already used so that
     * elapsed time is counted from one point; 0 means the timer never started.
     */
    private var examStartElapsedRealtime: Long = 0L
    /**
     * Seconds used before this instance started its timer, taken from a saved test, stored
     * preferences or the bundle.
     */
    private var examAlreadyElapsedSeconds: Int = 0
    /**
     * Exam time limit in seconds; 0 or less means no exam timer is run.
     */
    private var examTotalSeconds: Int = 0
    private var examTimer: CountDownTimer? = null

    /**
     * Test mode. It chooses how questions are built, which storage key is used and what the result
     * screen says.
     */
    private var testState: TestState? = null
    /**
     * Required for every session: without it in the intent the activity finishes, and without it
     * nothing is saved.
     */
    private var categoryKey: String? = null
    /**
     * Every title set on the activity is stored as baseTitle and goes through applyComposedTitle,
     * so a running timer stays beside whatever title is set.
     */
    override fun setTitle(title: CharSequence?) {
        if (suppressTitleInterception) {
            super.setTitle(title)
            return
        }
        baseTitle = title ?: ""
        applyComposedTitle()
    }

    /**
     * Resolves the resource and goes through the string overload, so both overloads take the same
     * path.
     */
    override fun setTitle(titleId: Int) {
        setTitle(getString(titleId))
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    override fun getQuestion(position: Int): AppQuestion? = appQuestions.getOrNull(position)

    /**
     * Показывает заголовок и таймер в собственном View ActionBar.
     */
    private fun installExamActionBarViewIfNeeded() {
        val bar = supportActionBar ?: return
        if (examActionBarTitleView != null && examActionBarTimerView != null) return

        val layout =
            layoutInflater.inflate(R.layout.action_bar_exam_title, null)
        examActionBarTitleView = layout.findViewById(R.id.examActionBarTitle)
        examActionBarTimerView = layout.findViewById(R.id.examActionBarTimer)

        val lp = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }

        bar.setDisplayShowCustomEnabled(true)
        // The standard title is hidden so that only the custom view's title and timer show.
        bar.setDisplayShowTitleEnabled(false)
        bar.setCustomView(layout, lp)
    }

    /**
     * Does nothing if the custom view was never installed; otherwise it brings back the standard
     * title and drops the view references so that a later install inflates again.
     */
    private fun removeExamActionBarView() {
        val bar = supportActionBar ?: return
        if (examActionBarTitleView == null) return
        bar.setDisplayShowCustomEnabled(false)
        bar.setDisplayShowTitleEnabled(true)
        bar.setCustomView(null)
        examActionBarTitleView = null
        examActionBarTimerView = null
    }

    /**
     * Has two paths. With timer text it installs the custom view and writes title and timer into
     * it. Without timer text it removes the custom view and sets the plain title through super,
     * guarded by the flag.
     */
    private fun applyComposedTitle() {
        val timer = examTimerText
        if (timer != null) {
            installExamActionBarViewIfNeeded()
            examActionBarTimerView?.apply {
                // minEms keeps the timer wide enough for its format: blitz shows at most two
                // digits ("10"), while the exam shows "mm:ss".
                minEms = if (testState == TestState.BLITZ) 2 else 4
                typeface = examActionBarTitleView?.typeface ?: Typeface.DEFAULT_BOLD
            }
            examActionBarTitleView?.text = baseTitle
            examActionBarTimerView?.text = timer
        } else {
            if (examActionBarTitleView != null) {
                removeExamActionBarView()
            }
            // The flag makes any nested call into the override pass baseTitle straight to super
            // rather than recursing back into applyComposedTitle.
            suppressTitleInterception = true
            super.setTitle(baseTitle)
            suppressTitleInterception = false
        }
    }

    /** Скрывает пункт меню таймера. */
    fun bindTimerMenu(menu: Menu) {
        menu.findItem(R.id.action_timer)?.apply {
            isVisible = false
            actionView = null
        }
    }

    override fun clickOnBack() {
        onBackPressed()
    }

    @SuppressLint("SetTextI18n")
    override fun clickOnSettings(onShown: (Dialog) -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_adjust, null)
        val slider = dialogView.findViewById<Slider>(R.id.fontSizeSlider)
        val valueLabel = dialogView.findViewById<TextView>(R.id.fontSizeValue)
        val closeButton = dialogView.findViewById<Button>(R.id.buttonClose)

        // The slider starts at the stored size and the label gets the same value with an "sp"
        // suffix.
        val current = Storage.getFontSize(this)
        slider.value = current.toFloat()
        valueLabel.text = "${current}sp"

        // Слушатель изменения значения
        slider.addOnChangeListener { _, value, fromUser ->
            val intValue = value.toInt()
            valueLabel.text = "${intValue}sp"

            // Only changes made by the user are saved. Changes made in code still update the label
            // but neither save nor rebuild the pages.
            if (fromUser) {
                Storage.saveFontSize(this, intValue)
                val viewPager = findViewById<ViewPager>(R.id.viewPager)
                viewPager.adapter?.notifyDataSetChanged()
            }
        }

        val dialog = MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setView(dialogView)
            .create()

        // The caller gets the dialog after it is created but before show, so it can hold a
        // reference or add listeners of its own.
        onShown.invoke(dialog)

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // The window background is made transparent after show, so only the inflated view's own
        // background is visible around the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Both timers are cancelled, because a CountDownTimer keeps ticking after the activity is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelExamTimer()
        cancelBlitzTimer()
        testState = null
        sectionKey = null
        categoryKey = null
        originalClearQuestions = null
    }

    /**
     * Order of setup: orientation, layout, questions (from the bundle, otherwise from the intent),
     * then stats, chip strip, pager and navigation lock; positioning and timers come last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_test)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // restoreState returns false with no bundle or when no questions can be rebuilt.
        // initializeFromIntent returns null after it has already called finish, so onCreate only
        // has to return.
        if (!restoreState(savedInstanceState)) {
            if (initializeFromIntent() == null) return
        }

        // An empty session, such as no favourites or an unknown category, closes the activity
        // before any view depends on a non-empty list.
        if (appQuestions.isEmpty()) {
            finish()
            return
        }

        applyStats(appQuestions)
        createBottomHorizonalView()
        setViewPager()
        configureQuestionNavigation()

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // First positioning uses the lastTag set by restore or setup; smoothScroll is off so no
        // animation runs on entry.
        setCurrentItemForQuestion(viewPager, lastTag, smoothScroll = false)

        // Проверяем tag только если это не переворот экрана
        if (savedInstanceState == null) {
            intent.extras?.get("QUESTION_NUMBER")?.let { tag ->
                if (tag is Int) {
                    lastTag = tag
                }
            }
        }

        // Runs 10ms later, after the first layout pass. scrollTo centres the chip from measured
        // left and width values, which are still 0 before layout. It then starts the exam timer
        // and resumes the blitz countdown without resetting it.
        Handler(Looper.getMainLooper()).postDelayed({
            setCurrentItemForQuestion(viewPager, lastTag, smoothScroll = false)
            scrollChipsToQuestion(lastTag, 110)
            startExamTimerIfNeeded()
            syncQuestionTimerForCurrentPosition(resetTimer = false)
        }, 10)

        // The four result buttons share one listener, which dispatches on the view id.
        findViewById<View>(R.id.startAgainButton).setOnClickListener(listener)
        findViewById<View>(R.id.workOnMistakeButton).setOnClickListener(listener)
        findViewById<View>(R.id.showAnswersButton).setOnClickListener(listener)
        findViewById<View>(R.id.ExitButton).setOnClickListener(listener)
        // Rounded backgrounds are applied now and again in testEndInit, after the mistakes
        // button's enabled state is decided.
        applyTestEndBackgrounds()
        // A result screen that was visible before recreation is shown again with recordExam false,
        // so the exam attempt is not recorded a second time.
        if (testEndVisible) {
            showTestEndLayout(recordExam = false)
        } else {
            hideTestEndLayout()
        }
    }

    /**
     * wasAlreadyFinished is read before examFinishedElapsedSeconds is frozen below, so an exam
     * attempt is recorded only the first time the result is shown. onExamTimeUp freezes the
     * duration itself and passes the value it read before that.
     */
    private fun showTestEndLayout(recordExam: Boolean = true, wasAlreadyFinished: Boolean = examFinishedElapsedSeconds >= 0) {
        // Order: freeze the exam duration, stop both timers, delete the saved test so it cannot be
        // resumed, record the exam, then build the result text. invalidateOptionsMenu lets
        // onPrepareOptionsMenu clear the menu and set the result title.
        findViewById<ConstraintLayout>(R.id.test_end_layout).visibility = View.VISIBLE
        testEndVisible = true
        // The frozen value feeds the recorded duration, the "Вы справились за" text and every
        // later elapsedExamSeconds call.
        if (testState == TestState.EXAM && examFinishedElapsedSeconds < 0) {
            examFinishedElapsedSeconds = elapsedExamSeconds()
        }
        cancelExamTimer()
        cancelBlitzTimer()
        clearSavedTestForFinishedState()
        // Example: 20 questions, 3 wrong and maxErrors 2 gives passed = false with correctAnswers
        // 17. A question left with isCorrectAnswered null counts as neither.
        if (recordExam && testState == TestState.EXAM && !wasAlreadyFinished && !workOnMistakes) {
            val wrong = appQuestions.count { it.isCorrectAnswered == false }
            val correct = appQuestions.count { it.isCorrectAnswered == true }
            Storage.recordExamAttempt(
                this,
                passed = wrong <= maxErrors,
                durationSeconds = examFinishedElapsedSeconds.coerceAtLeast(0),
                correctAnswers = correct,
            )
            Storage.clearExamElapsedSeconds(this)
        }

        testEndInit()
        invalidateOptionsMenu()
    }

    /**
     * Paging is enabled again unless a blitz is still active, and the blitz countdown is resumed
     * for the current question if it is unanswered.
     */
    private fun hideTestEndLayout() {
        findViewById<ConstraintLayout>(R.id.test_end_layout).visibility = View.GONE
        testEndVisible = false
        configureQuestionNavigation()
        invalidateOptionsMenu()
        syncQuestionTimerForCurrentPosition(resetTimer = false)
    }

    /**
     * Chooses the storage key the same way saveTest does: the chunk key for TEST_CHUNK, otherwise
     * the mode's key. Nothing is cleared when the category, the mode, the chunk index or the key
     * is missing.
     */
    private fun clearSavedTestForFinishedState() {
        val key = categoryKey ?: return
        val state = testState ?: return
        val storageManager = TestStorageManager(this, key)
        val storageKey = when (state) {
            TestState.TEST_CHUNK -> storageManager.chunkTestKey(chunkIndex ?: return)
            else -> Storage.testStateToKey(state)
        } ?: return
        storageManager.clearTest(storageKey)
        if (state == TestState.EXAM) {
            Storage.clearExamElapsedSeconds(this)
        }
    }

    /**
     * While the result is shown, the menu is emptied and the title is forced through super.
     * baseTitle is updated too, so a later recomposition keeps "Результат".
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (testEndVisible) {
            menu.clear()
            baseTitle = "Результат"
            suppressTitleInterception = true
            super.setTitle(baseTitle)
            suppressTitleInterception = false
            return true
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * With exit confirmation turned on, the dialog handles both saving and leaving. Otherwise
     * progress is saved unless the test is finished, where saving would bring the cleared test
     * back.
     */
    override fun onBackPressed() {
        if (shouldShowExitConfirmation()) {
            showExitConfirmationDialog()
            return
        }
        if (!testEndVisible) saveTest()
        super.onBackPressed()
    }

    private fun shouldShowExitConfirmation(): Boolean {
        return Storage.getExitFromTestConfirmation(this)
    }

    /**
     * The primary action repeats the plain back path but calls super.onBackPressed directly, so
     * the confirmation check is not run again.
     */
    private fun showExitConfirmationDialog() {
        CustomAlertBottomSheet.show(
                context = this,
                title = "Выйти из теста?",
                message = "Прогресс теста сохранится. Вы действительно хотите выйти?",
                iconRes = R.drawable.ic_warning,
                primaryText = "Выйти",
                secondaryText = "Остаться",
                onPrimary = {
                    if (!testEndVisible) saveTest()
                    super.onBackPressed()
                }
        )
    }

    /**
     * Returns false for a null bundle so that onCreate falls back to the intent. Only scalar state
     * is read here; the question lists come from restoreQuestionsAfterSystemRecreate.
     */
    private fun restoreState(savedInstanceState: Bundle?): Boolean {
        if (savedInstanceState == null) return false
        categoryKey = savedInstanceState.getString(STATE_CATEGORY_KEY)
        sectionKey = savedInstanceState.getString(STATE_SECTION_KEY)
        testState = savedInstanceState.getSerializable(STATE_TEST_STATE) as? TestState
        lastTag = savedInstanceState.getInt(STATE_LAST_TAG, 0)
        maxErrors = savedInstanceState.getInt(STATE_MAX_ERRORS, maxErrors)
        workOnMistakes = savedInstanceState.getBoolean(STATE_WORK_ON_MISTAKES, false)
        preAnsweredMode = savedInstanceState.getBoolean(STATE_PRE_ANSWERED_MODE, false)
        testEndVisible = savedInstanceState.getBoolean(STATE_TEST_END_VISIBLE, false)
        // These optional ints are written only when they are non-null, so containsKey tells
        // "absent" apart from a stored 0.
        chunkIndex = if (savedInstanceState.containsKey(STATE_CHUNK_INDEX)) savedInstanceState.getInt(STATE_CHUNK_INDEX) else null
        blitzRemainingSeconds = if (savedInstanceState.containsKey(STATE_BLITZ_SECONDS)) savedInstanceState.getInt(STATE_BLITZ_SECONDS) else null
        examTotalSeconds = savedInstanceState.getInt(STATE_EXAM_TOTAL_SECONDS, 0)
        examFinishedElapsedSeconds = savedInstanceState.getInt(STATE_EXAM_FINISHED_SECONDS, -1)
        examAlreadyElapsedSeconds = savedInstanceState.getInt(STATE_EXAM_ALREADY_SECONDS, 0)
        examStartElapsedRealtime = savedInstanceState.getLong(STATE_EXAM_START_ELAPSED, 0L)
        // The timer base comes from elapsedRealtime, which keeps counting through the recreation.
        // For example, base 100000ms and now 160000ms make 60 seconds already used, and the timer
        // resumes with the limit minus 60.
        if (examStartElapsedRealtime != 0L && examFinishedElapsedSeconds < 0) {
            examAlreadyElapsedSeconds = elapsedExamSeconds()
        }
        return restoreQuestionsAfterSystemRecreate()
    }

    /**
     * При смене ориентации система пересоздаёт Activity и intent.extras остаётся старым.
     * В onSaveInstanceState сохраняется только ключ, а не список вопросов — в памяти их нет.
     * Без этой функции после поворота appQuestions пустой и activity закрывается (finish()).
     */
    private fun restoreQuestionsAfterSystemRecreate(): Boolean {
        // Sources are tried in order: the transient activity snapshot, a pre-answered rebuild, a
        // reload of the mistakes, then the persisted test for the mode's key. Each branch clamps
        // lastTag; for example, 25 with 20 questions becomes 19, and an empty list gives 0 and
        // returns false.
        val key = categoryKey ?: return false
        val activityState = restoreTransientActivityState(key)
        if (activityState != null) {
            originalClearQuestions = activityState.originalClearQuestions
            appQuestions = activityState.appQuestions.toMutableList()
            // Mistakes are recomputed from the restored answers rather than saved separately.
            mistakesQuestions = appQuestions.filter { it.isCorrectAnswered == false }.toMutableList()
            testState = activityState.testState
            workOnMistakes = activityState.workOnMistakes
            // A value in the snapshot wins when it is non-null; otherwise the bundle's value is
            // kept.
            blitzRemainingSeconds = activityState.blitzRemainingSeconds ?: blitzRemainingSeconds
            examAlreadyElapsedSeconds = activityState.examElapsedSeconds ?: examAlreadyElapsedSeconds
            lastTag = lastTag.coerceIn(0, appQuestions.lastIndex.coerceAtLeast(0))
            return appQuestions.isNotEmpty()
        }
        // Pre-answered questions are rebuilt from the category, because every answer is the
        // correct one and only the position is stored.
        if (preAnsweredMode) {
            setUpPreAnswered(key, chunkIndex)
            lastTag = lastTag.coerceIn(0, appQuestions.lastIndex.coerceAtLeast(0))
            return appQuestions.isNotEmpty()
        }
        val state = testState ?: return false
        // Work on mistakes reloads the list from TestStorage through the same setup the result
        // button uses.
        if (workOnMistakes) {
            setUpWorksOnMistakes()
            lastTag = lastTag.coerceIn(0, appQuestions.lastIndex.coerceAtLeast(0))
            return appQuestions.isNotEmpty()
        }
        val storageManager = TestStorageManager(this, key)
        val storageKey = when (state) {
            // A chunk test without a chunk index cannot form its key, so restoring fails and
            // onCreate falls back to the intent.
            TestState.TEST_CHUNK -> storageManager.chunkTestKey(chunkIndex ?: return false)
            else -> Storage.testStateToKey(state)
        } ?: return false
        val saved = storageManager.getReconciledTest(storageKey) ?: return false
        originalClearQuestions = saved.originalClearQuestions
        appQuestions = saved.appQuestions.toMutableList()
        mistakesQuestions = appQuestions.filter { it.isCorrectAnswered == false }.toMutableList()
        testState = saved.testState
        workOnMistakes = saved.workOnMistakes
        blitzRemainingSeconds = saved.blitzRemainingSeconds ?: blitzRemainingSeconds
        examAlreadyElapsedSeconds = saved.examElapsedSeconds ?: examAlreadyElapsedSeconds
        lastTag = lastTag.coerceIn(0, appQuestions.lastIndex.coerceAtLeast(0))
        return appQuestions.isNotEmpty()
    }

    /**
     * A snapshot is accepted only if it matches the current category, mode and mistakes flag and
     * holds questions; otherwise null lets the caller try the persisted test.
     */
    private fun restoreTransientActivityState(safeCategoryKey: String): AppTest? {
        val state = testState ?: return null
        val activityState = TestStorage.loadActivityState(this) ?: return null
        if (activityState.categoryKey != safeCategoryKey) return null
        if (activityState.testState != state) return null
        if (activityState.workOnMistakes != workOnMistakes) return null
        if (activityState.appQuestions.isEmpty()) return null
        return activityState
    }

    /**
     * Skipped when the category, the mode or the plain list is missing, or when there are no
     * questions. Exam elapsed seconds are written only for EXAM.
     */
    private fun saveTransientActivityState() {
        val key = categoryKey ?: return
        val state = testState ?: return
        val original = originalClearQuestions ?: return
        if (appQuestions.isEmpty()) return
        TestStorage.saveActivityState(
            this,
            AppTest(
                appQuestions = appQuestions,
                originalClearQuestions = original,
                categoryKey = key,
                sectionKey = sectionKey,
                testState = state,
                lastTag = lastTag,
                workOnMistakes = workOnMistakes,
                blitzRemainingSeconds = blitzRemainingSeconds,
                examElapsedSeconds = if (state == TestState.EXAM) elapsedExamSeconds() else null,
            ),
        )
    }

    /**
     * Returns Unit on success and null after finish, so the caller can stop. It has two paths:
     * resume the last saved test when LAST_SAVED_TEST is true, or build a new test from
     * TEST_STATE.
     */
    private fun initializeFromIntent(): Unit? {
        categoryKey = intent.extras?.get("CATEGORY_KEY") as? String
        if (categoryKey == null) {
            finish()
            return null
        }
        // Exam limits are read again from the config on resume, and the time already used comes
        // from the saved test, or else from the separately stored exam seconds.
        if (intent.extras?.get("LAST_SAVED_TEST") as? Boolean == true) {
            val savedTest = setUpLastSavedTest(categoryKey!!) ?: run {
                finish()
                return null
            }
            if (testState == TestState.EXAM) {
                val examDefaults = examDefaults()
                maxErrors = examDefaults.max_errors
                examTotalSeconds = examDefaults.time_in_seconds ?: 20 * 60
                examAlreadyElapsedSeconds = savedTest.examElapsedSeconds ?: Storage.getExamElapsedSeconds(this)
            }
        } else {
            val state = intent.extras?.get("TEST_STATE") as? TestState
            if (state == null) {
                finish()
                return null
            }
            testState = state
            if (workOnMistakes) setUpWorksOnMistakes()
            else when (state) {
                TestState.PRE_ANSWERED -> {
                    // The chunk extra is optional; leaving it out builds the pre-answered list
                    // from the whole category.
                    val chunkIdx = if (intent.extras?.containsKey("PRE_ANSWERED_CHUNK_INDEX") == true)
                        intent.extras?.getInt("PRE_ANSWERED_CHUNK_INDEX") else null
                    setUpPreAnswered(categoryKey!!, chunkIdx)
                }
                TestState.TEST_CATEGORY -> Storage.categories.find { it.key == categoryKey }?.let {
                    setUpTest(it.questions, categoryKey!!)
                } ?: run { finish(); return null }

                // The category is split into slices of 20. For example, 45 questions give slices
                // of 20, 20 and 5: CHUNK_INDEX 2 gives 5 questions, and 3 gives null, which
                // finishes. A missing CHUNK_INDEX reads as 0 from the Bundle.
                TestState.TEST_CHUNK -> {
                    Storage.categories.find { it.key == categoryKey }?.let { category ->
                        chunkIndex = intent.extras?.getInt("CHUNK_INDEX") ?: run { finish(); return null }
                        category.questions.chunked(20).getOrNull(chunkIndex!!)?.let {
                            setUpTest(it, categoryKey!!)
                        } ?: run { finish(); return null }
                    } ?: run { finish(); return null }
                }
                // Random questions_amount questions, limits from the config, and any stored
                // elapsed seconds from an earlier exam are cleared so this one starts at zero.
                TestState.EXAM -> {
                    val examDefaults = examDefaults()
                    setUpExamMarathon(examDefaults.questions_amount, categoryKey!!)
                    maxErrors = examDefaults.max_errors
                    examTotalSeconds = examDefaults.time_in_seconds ?: 24000
                    examAlreadyElapsedSeconds = 0
                    Storage.clearExamElapsedSeconds(this)
                }
                // MARATHON and BLITZ draw 50 random questions; ULTRA_MARATHON takes the whole
                // category shuffled.
                TestState.MARATHON -> setUpExamMarathon(50, categoryKey!!)
                TestState.BLITZ -> setUpExamMarathon(50, categoryKey!!)
                TestState.ULTRA_MARATHON -> setUpExamMarathon(null, categoryKey!!)
                TestState.FAVOURITES -> setUpFavourites(categoryKey!!)
                TestState.TOP_MISTAKES -> Storage.categories.find { it.key == categoryKey }?.let {
                    setUpTopMistakes(it)
                } ?: run { finish(); return null }
                TestState.REVIEW_DUE -> Storage.categories.find { it.key == categoryKey }?.let {
                    setUpReviewDue(it)
                } ?: run { finish(); return null }
                else -> {}
            }
        }
        return Unit
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // lastTag is refreshed from the visible page first, so the snapshot, the saved test and
        // the bundle all hold the same position.
        lastTag = pagerAdapter?.let {
            getCurrentQuestionIndex(findViewById(R.id.viewPager))
        } ?: lastTag
        saveTransientActivityState()
        if (!testEndVisible) saveTest()

        outState.putString(STATE_CATEGORY_KEY, categoryKey)
        outState.putString(STATE_SECTION_KEY, sectionKey)
        outState.putSerializable(STATE_TEST_STATE, testState)
        outState.putInt(STATE_LAST_TAG, lastTag)
        outState.putInt(STATE_MAX_ERRORS, maxErrors)
        outState.putBoolean(STATE_WORK_ON_MISTAKES, workOnMistakes)
        outState.putBoolean(STATE_PRE_ANSWERED_MODE, preAnsweredMode)
        outState.putBoolean(STATE_TEST_END_VISIBLE, testEndVisible)
        // Written only when non-null, so restoreState can use containsKey to detect them.
        chunkIndex?.let { outState.putInt(STATE_CHUNK_INDEX, it) }
        blitzRemainingSeconds?.let { outState.putInt(STATE_BLITZ_SECONDS, it) }
        outState.putInt(STATE_EXAM_TOTAL_SECONDS, examTotalSeconds)
        outState.putInt(STATE_EXAM_FINISHED_SECONDS, examFinishedElapsedSeconds)
        outState.putInt(STATE_EXAM_ALREADY_SECONDS, examAlreadyElapsedSeconds)
        outState.putLong(STATE_EXAM_START_ELAPSED, examStartElapsedRealtime)
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds the questions already answered correctly. Each one gets its correct answers as the
     * user's answers and is flagged pre-answered, and the position is taken from the stored
     * pre-answered index.
     */
    private fun setUpPreAnswered(categoryKey: String, chunkIndex: Int? = null) {
        this.chunkIndex = chunkIndex

        val mixedAppQuestion = mutableListOf<AppQuestion>()
        val questionsForMixedAppQuestion = mutableListOf<AppQuestion>()
        val originalQuestions = mutableListOf<Question>()

        Storage.categories.find { it.key == categoryKey }?.let { category ->
            val questionsSource = if (chunkIndex != null) {
                // A chunk index past the last slice falls back to the whole category.
                category.questions.chunked(20).getOrNull(chunkIndex) ?: category.questions
            } else category.questions

            questionsSource.forEach {
                mixedAppQuestion.add(
                    AppQuestion(
                        originalQuestion = it,
                        Storage.getMixedQuestion(it, baseContext),
                        categoryKey = category.key
                    )
                )
            }

            val amount = mixedAppQuestion.size
            // amount equals the list size, so every mixed question is copied in order along with
            // its plain question.
            for (i in (0 until mixedAppQuestion.size).take(amount)){
                questionsForMixedAppQuestion.add(mixedAppQuestion[i])
                originalQuestions.add(mixedAppQuestion[i].originalQuestion)
            }

            appQuestions = questionsForMixedAppQuestion
            originalClearQuestions = originalQuestions.toList()

            preAnsweredMode = true

            appQuestions.forEach { appQuestion ->
                appQuestion.isAnswered = true
                appQuestion.isCorrectAnswered = true
                // The correct answers of the mixed question are used, so they match the shuffled
                // options the page shows.
                appQuestion.userAnswers = appQuestion.mixedQuestion.right_answers.toMutableSet()
                appQuestion.userChoice = null
                // allAnswered stays false, so saveTest never takes a pre-answered run for a
                // finished test.
                appQuestion.allAnswered = false
                appQuestion.isPreAnswered = true
            }

            val manager = TestStorageManager(this, categoryKey)
            // The stored index is per chunk when chunkIndex is set, otherwise per category. A
            // stored 30 with 20 questions lies outside the indices and falls back to 0.
            val preAnswered = chunkIndex?.let {
                manager.getPreAnsweredChunkIndex(it)
            } ?: manager.getPreAnsweredIndex()

            lastTag = preAnswered
                ?.takeIf { it in appQuestions.indices }
                ?: 0
        }
    }


    /**
     * With TEST_STATE, loads the test saved under that mode's key (the chunk key for TEST_CHUNK);
     * without it, loads the category's last saved test. The loaded fields are copied into the
     * activity and the test is returned, or null when nothing is stored.
     */
    fun setUpLastSavedTest(categoryKey: String): AppTest? {

        val state = intent.extras?.get("TEST_STATE") as? TestState
        val manager = TestStorageManager(this, categoryKey)

        // проверка состояния при восстановлении теста и по чанкам
        val savedTest = if (state != null) {
            val storageKey = when (state) {
                TestState.TEST_CHUNK -> {
                    val index = intent.extras?.getInt("CHUNK_INDEX") ?: return null
                    chunkIndex = index
                    manager.chunkTestKey(index)
                }
                else -> Storage.testStateToKey(state)
            }
            manager.getReconciledTest(storageKey)?.also {
                originalClearQuestions = it.originalClearQuestions
                appQuestions = it.appQuestions
                testState = it.testState
                lastTag = it.lastTag
                workOnMistakes = it.workOnMistakes
                blitzRemainingSeconds = it.blitzRemainingSeconds
            }

        } else {
            manager.getReconciledLastSavedTest()?.also {
                originalClearQuestions = it.originalClearQuestions
                appQuestions = it.appQuestions
                testState = it.testState
                lastTag = it.lastTag
                workOnMistakes = it.workOnMistakes
                blitzRemainingSeconds = it.blitzRemainingSeconds
            }
        }
        return savedTest
    }


    /**
     * Wraps each question with its mixed version, keeping the order, and stores the plain list as
     * originalClearQuestions.
     */
    fun setUpTest(questions: List<Question>, categoryKey: String) {
        val newAppQuestions: MutableList<AppQuestion> = mutableListOf()
        questions.forEach {
            newAppQuestions.add(
                AppQuestion(
                    originalQuestion = it,
                    Storage.getMixedQuestion(it, baseContext),
                    categoryKey = categoryKey,
                )
            )
        }
        originalClearQuestions = questions
        appQuestions = newAppQuestions
        this.categoryKey = categoryKey
    }

    fun setUpTopMistakes(category: Category) {
        val questions = mutableListOf<AppQuestion>()
        val originalQuestions = mutableListOf<Question>()

        // At most 20 questions, each with at least two wrong answers. Stats whose question is not in
        // the category are skipped, and the order of the stats is kept.
        QuestionStatsManager.getInstance(this)
            .topMistakes(listOf(category.key), minWrongCount = 2, limit = 20)
            .forEach { stat: QuestionStat ->
                val question = category.questions.find { it.id == stat.questionID } ?: return@forEach
                // The plain and the app question are appended together, so both lists keep the
                // same indices.
                originalQuestions.add(question)
                questions.add(
                    AppQuestion(
                        originalQuestion = question,
                        mixedQuestion = Storage.getMixedQuestion(question, baseContext),
                        categoryKey = stat.categoryKey,
                        wrongCount = stat.wrongCount,
                        correctCount = stat.correctCount,
                        lastResult = stat.lastResult,
                    ),
                )
            }

        categoryKey = category.key
        appQuestions = questions
        originalClearQuestions = originalQuestions.toList()
    }

    /**
     * The stats manager picks the questions; applyStats then fills in their counters (onCreate
     * applies them again).
     */
    fun setUpReviewDue(category: Category) {
        val questions = QuestionStatsManager.getInstance(this).reviewDueQuestions(category)
        setUpTest(questions, category.key)
        applyStats(appQuestions)
    }

    /**
     * Builds every question of the category, shuffles the indices and takes testSize of them. For
     * example, 120 questions and testSize 50 give 50 distinct random ones, 30 questions give all
     * 30, and null gives all 120 shuffled. An unknown category gives an empty list, and onCreate
     * then finishes.
     */
    fun setUpExamMarathon(testSize: Int?, categoryKey: String) {
        val allQuestions = mutableListOf<AppQuestion>()

        this.categoryKey = categoryKey

        Storage.categories.find { it.key == categoryKey }?.let { category ->
            category.questions.forEach {
                allQuestions.add(
                    AppQuestion(
                        originalQuestion = it,
                        Storage.getMixedQuestion(it, baseContext),
                        categoryKey = category.key
                    )
                )
            }
        }

        val amount = testSize?.coerceAtMost(allQuestions.size) ?: allQuestions.size
        val selected =
            (0 until allQuestions.size)
                .shuffled()
                .take(amount)
                .map { allQuestions[it] }

        appQuestions = selected.toMutableList()
        originalClearQuestions = selected.map { it.originalQuestion }
        sectionKey = null
    }

    /**
     * Each value falls back from the exam entry to the test_config level and then to a constant.
     * For example, no exam entry and time 1200 gives a 1200s limit, 20 questions and 2 allowed
     * errors.
     */
    private fun examDefaults(): TestConfigDefaults {
        val testConfig = Storage.getInfo(this)?.test_config
        val exam = testConfig?.default
        val timeLimit =
            exam?.time_in_seconds
                ?: testConfig?.time
                ?: 24000
        val questionsAmount =
            exam?.questions_amount
                ?: testConfig?.questions_amount
                ?: 20
        val maxErrors = exam?.max_errors ?: 2
        return TestConfigDefaults(
            time_in_seconds = timeLimit,
            questions_amount = questionsAmount,
            max_errors = maxErrors,
        )
    }

    /**
     * Favourite ids are read from the "fav" preferences under the category key, and ids with no
     * matching question are skipped. The order follows the returned set and is shuffled when
     * getMixFav is on; pairing keeps each plain question with its app question through the
     * shuffle.
     */
    fun setUpFavourites(categoryKey: String) {
        val selectedAppQuestions = mutableListOf<AppQuestion>()
        val selectedOriginalQuestions = mutableListOf<Question>()
        val selectedPairs = mutableListOf<Pair<Question, AppQuestion>>()

        this.categoryKey = categoryKey

        Storage.categories.find { it.key == categoryKey }?.let { category ->
            getSharedPreferences("fav", MODE_PRIVATE)
                .getStringSet(category.key, mutableSetOf())
                ?.forEach { favId ->
                    val question = category.questions.find { it.id == favId } ?: return@forEach
                    selectedPairs += question to AppQuestion(
                        originalQuestion = question,
                        mixedQuestion = Storage.getMixedQuestion(question, baseContext),
                        categoryKey = category.key
                    )
                }
        }

        if (baseContext?.let { Storage.getMixFav(it) } == true) {
            selectedPairs.shuffle()
        }

        selectedPairs.forEach { (question, appQuestion) ->
            selectedOriginalQuestions += question
            selectedAppQuestions += appQuestion
        }

        sectionKey = null
        appQuestions = selectedAppQuestions
        originalClearQuestions = selectedOriginalQuestions.toList()
    }

    /**
     * Reloads the snapshot saved by the restart button and clears every answer, then rebuilds the
     * strip and the pager at question 0. The exam limits are reset first so the restarted exam
     * gets its full time. If nothing is loaded, the lists stay as they were.
     */
    fun setUpStartAgain() {
        sectionKey = intent.getStringExtra("SECTION_KEY")
        categoryKey = intent.getStringExtra("CATEGORY_KEY")
        resetExamTimerForRestart()

        TestStorage.loadStartAgain(this)?.let { tempQuestions ->
            val originalQuestions = mutableListOf<Question>()
            tempQuestions.forEach { question ->
                question.isAnswered = false
                question.isCorrectAnswered = null
                question.userAnswers = null
                question.userChoice = null
                question.allAnswered = false
                originalQuestions.add(question.originalQuestion)
            }
            originalClearQuestions = originalQuestions
            appQuestions = tempQuestions.toMutableList()
            lastTag = 0
            createBottomHorizonalView()
            setViewPager()
            changeViewInHorizontalScroll(0, 110)
            scrollTo(lastTag)
        }
    }

    /**
     * Loads the saved mistakes and clears their answers. Setting workOnMistakes turns off the exam
     * timer, exam recording and the blitz lock, and both timers are cancelled first.
     */
    fun setUpWorksOnMistakes() {
        sectionKey = intent.getStringExtra("SECTION_KEY")
        categoryKey = intent.getStringExtra("CATEGORY_KEY")
        cancelExamTimer()
        cancelBlitzTimer()

        TestStorage.loadMistakes(this)?.let { freshMistakes ->
            val originalQuestions = mutableListOf<Question>()
            freshMistakes.forEach { question ->
                question.isAnswered = false
                question.isCorrectAnswered = null
                question.userAnswers = null
                question.userChoice = null
                question.allAnswered = false
                originalQuestions.add(question.originalQuestion)
            }
            originalClearQuestions = originalQuestions
            appQuestions = freshMistakes.toMutableList()
            lastTag = 0
            workOnMistakes = true
            createBottomHorizonalView()
            setViewPager()
            changeViewInHorizontalScroll(0, 110)
            scrollTo(lastTag)
        }
    }

    /**
     * The old adapter and page listeners are dropped before the new adapter is set, so a stale
     * listener cannot move lastTag.
     */
    fun setViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.invalidate()
        viewPager.removeAllViews()
        viewPager.adapter = null
        viewPager.clearOnPageChangeListeners()

        val adapter = QuestionsPagerAdapter(supportFragmentManager) {
            appQuestions.size
        }
        pagerAdapter = adapter

        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 1
        // Example: lastTag 25 with 20 questions is clamped to 19 before the pager jumps there
        // without animation.
        val totalQuestions = adapter.realCount
        if (totalQuestions > 0) {
            lastTag = lastTag.coerceIn(0, totalQuestions - 1)
            viewPager.setCurrentItem(
                adapter.getPagerPosition(lastTag),
                false
            )
        }
        viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    // Pager positions go through getRealPosition, so updateCurrentQuestion always
                    // gets a question index.
                    updateCurrentQuestion(adapter.getRealPosition(position))
                }

                override fun onPageScrollStateChanged(state: Int) {}
            }
        )
        configureQuestionNavigation()
    }

    /**
     * Sets allAnswered on every question once all of them are answered. It never sets the flag
     * back to false, and saveTest reads it on the first question to tell that the test is
     * finished.
     */
    fun isAllQuestionsAnswered() {
        val answers = appQuestions.filter { it.isAnswered }
        if (answers.size == appQuestions.size) {
            appQuestions.forEach {
                it.allAnswered = true
            }
        }
    }

    /**
     * toMutableList copies only the list, not the elements, so the flag is changed on the real
     * question and must be put back. For example, with 5 questions, 0 and 2 answered and current
     * 1, the result is 3; if every other question is answered, the current index is returned.
     */
    fun getNextQuestionNumber(questionNumber: Int): Int {
        val currentQuestion = appQuestions[questionNumber]
        val original = currentQuestion.isAnswered
        val modified = appQuestions.toMutableList().apply {
            this[questionNumber].isAnswered = true
        }
        val nextNumber = getNextQuestionIndex(questionNumber, modified)
        modified[questionNumber].isAnswered = original
        return nextNumber ?: questionNumber
    }

    /**
     * Searches from questionNumber to the end, then wraps to the first unanswered question from
     * the start; null means every question is answered. questionNumber equal to the size searches
     * from the start.
     */
    fun getNextQuestionIndex(
        questionNumber: Int,
        questions: List<AppQuestion>,
    ): Int? {
        return if (questionNumber == questions.size) {
            questions.firstOrNull { !it.isAnswered }?.let { firstUncertain ->
                questions.indexOfFirst { it == firstUncertain }
            }
        } else {
            val subList = questions.subList(questionNumber, questions.size)
            val firstUncertainInSubList = subList.firstOrNull { !it.isAnswered }
            if (firstUncertainInSubList != null) {
                val index = subList.indexOfFirst { it == firstUncertainInSubList }
                // The sublist index is turned back into a full-list index; for example, start 3
                // and sublist index 1 give 4.
                index + questionNumber
            } else {
                questions.firstOrNull { !it.isAnswered }?.let { firstUncertain ->
                    questions.indexOfFirst { it == firstUncertain }
                }
            }
        }
    }

    @SuppressLint("ResourceAsColor", "SetTextI18n")
    fun changeViewInHorizontalScroll(position: Int, size: Int) {
        val layout: LinearLayout = findViewById(R.id.linearLayoutView)
        // Returns when the strip has no chip at this position, for example while it is being
        // rebuilt.
        if (layout.childCount <= position) return
        val button = layout[position] as? Button ?: return

        val buttonSize = baseContext?.let {
            ((55 * it.resources.displayMetrics.density + 0.5f) / if (size == 110) 1.4 else 1.6).toInt()
        } ?: 0

        button.layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize).apply {
            setMargins(
                getChipStartMarginPx(position),
                8,
                getChipEndMarginPx(position),
                8,
            )
        }

        when (appQuestions[position].isCorrectAnswered) {
            true -> {
                button.setRoundedBackground(Color.parseColor("#76BA99"))
                button.setTextColor(ContextCompat.getColor(this, R.color.white))
            }

            false -> {
                button.setRoundedBackground(Color.parseColor("#EB5353"))
                button.setTextColor(ContextCompat.getColor(this, R.color.white))
            }

            else -> {
                if (size == 110) {
                    button.setRoundedBackground(ContextCompat.getColor(this, R.color.app_blue))
                    button.setTextColor(ContextCompat.getColor(this, R.color.white))
                } else {
                    button.setRoundedBackground(
                        ContextCompat.getColor(this, R.color.test_chip_inactive_bg),
                    )
                    button.setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.test_chip_inactive_text,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Margins are raw pixels. The first chip gets 16 at the start and the last chip 24 at the end,
     * so the row does not touch the screen edges.
     */
    private fun getChipStartMarginPx(position: Int): Int = if (position == 0) 16 else 8

    private fun getChipEndMarginPx(position: Int): Int =
        if (position == appQuestions.lastIndex) 24 else 16

    @SuppressLint("ObsoleteSdkInt")
    @Suppress("DEPRECATION")
    fun View.setRoundedBackground(color: Int) {
        // The button's tint is removed so the custom drawable shows its own colour.
        if (this is Button) {
            backgroundTintList = null
            TextViewCompat.setCompoundDrawableTintList(this, null)
        }
        val target = this
        // The listener removes itself after the first layout, so later layout passes do not
        // replace the background again.
        addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Скругление зависит от высоты, поэтому фон ставится после разметки
                    target.removeOnLayoutChangeListener(this)
                    target.background = RoundedRectDrawable(color, (bottom - top) / 2f)
                }
            },
        )
    }

    @Suppress("DEPRECATION")
    private fun applyTestEndBackgrounds() {
        val activeColor = ContextCompat.getColor(this, R.color.app_blue)
        val disabledColor =
            ContextCompat.getColor(this, R.color.test_end_button_disabled_bg)
        val cornerRadius = 12f * resources.displayMetrics.density
        findViewById<View>(R.id.workOnMistakeButton).background =
            RoundedRectDrawable(
                fillColor =
                    if (findViewById<View>(R.id.workOnMistakeButton).isEnabled) {
                        activeColor
                    } else {
                        disabledColor
                    },
                cornerRadius = cornerRadius,
            )
        findViewById<View>(R.id.startAgainButton).background =
            RoundedRectDrawable(
                fillColor = activeColor,
                cornerRadius = cornerRadius,
            )
        findViewById<View>(R.id.showAnswersButton).background =
            RoundedRectDrawable(
                fillColor = activeColor,
                cornerRadius = cornerRadius,

                )
        findViewById<View>(R.id.ExitButton).background =
            RoundedRectDrawable(
                fillColor = activeColor,
                cornerRadius = cornerRadius,
            )
    }

    /**
     * Finds the chip by its Int tag and centres it. For example, left 500, view width 1080 and
     * chip 69 give -5, which smoothScrollTo clamps to 0.
     */
    fun scrollTo(position: Int) {
        val scrollView = findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        val button = scrollView.findViewWithTag<Button>(position) ?: return
        scrollView.smoothScrollTo(button.left - (scrollView.width - button.width) / 2, 0)
    }

    /**
     * Needs a non-empty list, because coerceIn(0, -1) throws. The chip is styled at once and again
     * after the next layout pass, then centred using measured sizes.
     */
    private fun scrollChipsToQuestion(questionNumber: Int, textSize: Int) {
        val safeIndex = questionNumber.coerceIn(0, appQuestions.lastIndex)
        changeViewInHorizontalScroll(safeIndex, textSize)
        val hsv = findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        hsv.post {
            changeViewInHorizontalScroll(safeIndex, textSize)
            scrollTo(safeIndex)
        }
    }

    @SuppressLint("ResourceAsColor")
    fun createBottomHorizonalView() {
        findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
            .isHorizontalScrollBarEnabled = false
        val layout: LinearLayout = findViewById(R.id.linearLayoutView)
        val context = this
        layout.invalidate()
        layout.removeAllViews()
        // This is the normal chip size; changeViewInHorizontalScroll enlarges the current one
        // afterwards.
        val buttonSize = ((55 * (context.resources.displayMetrics.density) + 0.5f) / 1.6).toInt()
        val layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)

        var i = 0
        for (item in appQuestions) {
            val button = Button(context).apply {
                text = "${i + 1}"
                textSize = 14f
                isAllCaps = false
            }
            when (item.isAnswered) {
                true -> {
                    when (item.isCorrectAnswered) {
                        true -> {
                            button.setRoundedBackground(Color.parseColor("#76BA99"))
                            button.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        false -> {
                            button.setRoundedBackground(Color.parseColor("#EB5353"))
                            button.setTextColor(ContextCompat.getColor(context, R.color.white))
                        }
                        else -> {
                        }
                    }
                }
                else -> {
                    button.setRoundedBackground(ContextCompat.getColor(context, R.color.test_chip_inactive_bg))
                    button.setTextColor(ContextCompat.getColor(context, R.color.test_chip_inactive_text))
                }
            }
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            button.layoutParams = LinearLayout.LayoutParams(layoutParams).apply {
                setMargins(
                    getChipStartMarginPx(i),
                    8,
                    getChipEndMarginPx(i),
                    8,
                )
            }
            // The Int tag is read back by the click handler and by findViewWithTag in scrollTo.
            button.tag = i
            button.includeFontPadding = false
            button.setPadding(0, 0, 0, 0)
            button.isEnabled = true
            button.isClickable = true
            button.alpha = 1f
            i++
            layout.addView(button)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Chip clicks are ignored while a blitz is active, which matches the disabled
                    // paging.
                    if (isBlitzNavigationLocked()) return

                    // Получаем номер вопроса, на который нужно перейти
                    val number = v.tag as Int
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)

                    setCurrentItemForQuestion(viewPager, number, smoothScroll = true)
                    // updateCurrentQuestion runs only for a different chip, so clicking the
                    // current chip does not restyle it.
                    if (number != lastTag) {
                        updateCurrentQuestion(number)
                    }
                }
            })
        }
    }

    fun showPaymentDialog() {
        val context = this
        val bottomSheetDialog = BottomSheetDialog(context)
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_dialog_payment, null)

        //обработчик нажатия на крестик
        val closeTextView = bottomSheetView.findViewById<TextView>(R.id.textViewClose)
        // The cross closes the sheet, and the button opens PaymentActivity without closing the
        // sheet.
        closeTextView.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        val button = bottomSheetView.findViewById<Button>(R.id.idBtnPayment)
        button.setOnClickListener {
            startActivity(Intent(this, PaymentActivity::class.java))
        }

        // Установите контентный вид
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        BottomSheetHelper.show(bottomSheetDialog, context)
    }

    /**
     * A correct answer adds the question to the completed set; a wrong or missing answer removes
     * it.
     */
    fun checkCompleted(question: AppQuestion) {
        val context = application

        // Если ответ правильный, добавляем вопрос в пройденные, иначе удаляем из них
        if (question.isCorrectAnswered == true) {
            context?.let { Storage.addToCompleted(question, it) }
        } else {
            context?.let { Storage.removeFromCompleted(question, it) }
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun clickOnBottomView(question: AppQuestion, buttonState: ButtonState) {
        when (buttonState) {
            ButtonState.ANSWER -> {

                //записываем сколько ответов пользователь дал на вопросы
                application.let { app ->
                    if (!Storage.isFullAccessPurchased(this)) {
                        val currentCount = Storage.getFirstQuestionsCount(app)
                        // Показать диалоговое окно, когда исчерпан лимит бесплатных вопросов
                        if (currentCount >= Storage.countPromoQuestions) {
                            // Используем DialogFragment для показа диалогового окна
                            val paymentDialogFragment = PaymentDialogFragment()
                            paymentDialogFragment.show(supportFragmentManager, "paymentDialog")
                            return // Прерываем, чтобы не увеличивать счетчик дальше
                        }
                    }

                    isAllQuestionsAnswered()
                    applyAnswerSideEffects(question)

                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    val isBlitzMode = isTimedBlitzActive()
                    // The blitz countdown stops once the question is answered, so onBlitzTimeUp
                    // cannot also mark it.
                    if (isBlitzMode) cancelBlitzTimer()

                    applicationContext?.let { Storage.addToFirstQuestions(it) }

                    // Auto-scroll runs only outside blitz and only after a correct answer; it
                    // moves to the next unanswered question.
                    if (!isTimedBlitzMode() && Storage.getAutoScrollValue(this) && question.isCorrectAnswered == true) {
                        val questionIndex = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }
                        if (questionIndex != -1) {
                            val nextQuestionIndex = getNextQuestionNumber(questionIndex)
                            setCurrentItemForQuestion(viewPager, nextQuestionIndex, smoothScroll = false)
                            updateCurrentQuestion(nextQuestionIndex)
                        }
                    } else if (isBlitzMode) {
                        // During a blitz the page stays where it is; only the current chip is
                        // restyled with its new colour and centred.
                        val currentIndex = getCurrentQuestionIndex(viewPager)
                        changeViewInHorizontalScroll(currentIndex, 110)
                        scrollTo(currentIndex)
                    } else {
                        val currentIndex = getCurrentQuestionIndex(viewPager)
                        setCurrentItemForQuestion(viewPager, currentIndex, smoothScroll = true)
                        updateCurrentQuestion(currentIndex)
                    }
                    // Saved after each answer, so leaving abruptly loses at most the answer being
                    // given.
                    saveTest()
                }
            }

            ButtonState.NEXT -> {
                val viewPager = findViewById<ViewPager>(R.id.viewPager)
                // The question is found by originalQuestion, not by instance, because
                // clickOnChoiceAnswer may have swapped the instance.
                val currentIndex = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }
                if (currentIndex != -1) {
                    if (preAnsweredMode) {
                        // Pre-answered runs go in plain order and wrap around: with 20 questions,
                        // 19 goes to 0.
                        val nextIndex = if (currentIndex == appQuestions.size - 1) 0 else currentIndex + 1
                        setCurrentItemForQuestion(viewPager, nextIndex, smoothScroll = false)
                        updateCurrentQuestion(nextIndex)
                        return
                    }

                    val nextQuestionNumber = getNextQuestionNumber(currentIndex)
                    setCurrentItemForQuestion(viewPager, nextQuestionNumber, smoothScroll = false)
                    updateCurrentQuestion(nextQuestionNumber)
                }
            }

            ButtonState.FINISH -> showTestEndLayout()
            else -> {}
        }
    }

    /**
     * Turns the pager position into a question index; without an adapter the raw position is
     * returned.
     */
    private fun getCurrentQuestionIndex(pageView: ViewPager): Int {
        val adapter = pagerAdapter ?: return pageView.currentItem
        return adapter.getRealPosition(pageView.currentItem)
    }

    /**
     * Does nothing without an adapter or with no questions. Otherwise the index is clamped first,
     * so -1 becomes 0 and 25 with 20 questions becomes 19.
     */
    private fun setCurrentItemForQuestion(
        pageView: ViewPager,
        questionIndex: Int,
        smoothScroll: Boolean
    ) {
        val adapter = pagerAdapter ?: return
        if (adapter.realCount == 0) return
        val safeIndex = questionIndex.coerceIn(0, adapter.realCount - 1)
        pageView.setCurrentItem(adapter.getPagerPosition(safeIndex), smoothScroll)
    }

    /**
     * The answer is recorded first and the counters are then read back into the question, so its
     * page shows the updated right and wrong counts.
     */
    private fun applyAnswerSideEffects(question: AppQuestion) {
        checkCompleted(question)
        val statsManager = QuestionStatsManager.getInstance(this)
        statsManager.recordAnswer(
            questionID = question.originalQuestion.id,
            categoryKey = question.categoryKey,
            correct = question.isCorrectAnswered == true,
        )
        statsManager.fetchStat(question.originalQuestion.id)?.let { stat ->
            question.apply {
                correctCount = stat.correctCount
                wrongCount = stat.wrongCount
                lastResult = stat.lastResult
            }
        }
    }

    fun notifyViewPager() {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter?.notifyDataSetChanged()
    }

    /**
     * Replaces the entry with the same originalQuestion, so the activity's list holds the instance
     * the page edited; an unknown question is ignored.
     */
    override fun clickOnChoiceAnswer(question: AppQuestion) {
        val index = appQuestions.indexOfFirst { it.originalQuestion == question.originalQuestion }
        if (index != -1) appQuestions[index] = question
    }

    @SuppressLint("SetTextI18n")
    fun testEndInit() {
        // Clears TestStorage and rebuilds the mistakes list from the final answers, which also
        // decides whether the mistakes button is enabled.
        TestStorage.clearAll(this)
        mistakesQuestions.clear()

        val testEndImageView = findViewById<ImageView>(R.id.imageViewTestEnd)
        val textEndTextView = findViewById<TextView>(R.id.resultTextView)
        textEndTextView.text = ""

        appQuestions.filter { it.isCorrectAnswered == false }
            .forEach { mistakesQuestions.add(it) }

        val workOnMistakesButton = findViewById<View>(R.id.workOnMistakeButton)
        workOnMistakesButton.isEnabled = mistakesQuestions.isNotEmpty()
        // A disabled mistakes button is dimmed to 0.7 alpha as well as recoloured.
        workOnMistakesButton.alpha = if (workOnMistakesButton.isEnabled) 1f else 0.7f
        applyTestEndBackgrounds()

        val resources = resources
        // getIdentifier returns 0 when the drawable is not found; the image is then left
        // unchanged.
        var drawableResId = resources.getIdentifier("ic_test_end", "drawable", baseContext.packageName)

        when {
            testState != null -> {
                if (workOnMistakes) {
                    textEndTextView.text = "Работа над ошибками завершена\nПравильных ответов: " +
                            "${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
                } else {
                    when (testState) {
                        TestState.PRE_ANSWERED -> {
                            textEndTextView.text = "Тест завершен\n"
                        }
                        TestState.TEST_CATEGORY, TestState.TEST_CHUNK, TestState.TOP_MISTAKES, TestState.REVIEW_DUE -> {
                            textEndTextView.text = "Тест завершен\n"
                        }
                        TestState.EXAM -> {
                            // The same rule as the recorded attempt: for example, with maxErrors
                            // 2, 2 mistakes pass and 3 fail.
                            if (mistakesQuestions.size > maxErrors) {
                                textEndTextView.text = "Экзамен не сдан\n"
                                drawableResId = resources.getIdentifier("ic_exam_failed", "drawable", baseContext.packageName)
                            } else {
                                textEndTextView.text = "Экзамен сдан успешно\n"
                                drawableResId = resources.getIdentifier("ic_exam_passed", "drawable", baseContext.packageName)
                            }
                        }
                        TestState.MARATHON -> {
                            textEndTextView.text = "Марафон завершен\n"
                        }
                        TestState.BLITZ -> {
                            textEndTextView.text = "Блиц завершен\n"
                        }
                        TestState.ULTRA_MARATHON -> {
                            textEndTextView.text = "Ультрамарафон завершен\n"
                        }
                        TestState.FAVOURITES -> {
                            textEndTextView.text = "Избранное\n"
                        }
                        else -> {}
                    }
                    // Example: 20 questions with 3 mistakes give "Правильных ответов: 17/20".
                    textEndTextView.text = "${textEndTextView.text}Правильных ответов: " +
                        "${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
                    if (testState == TestState.EXAM) {
                        val elapsed = elapsedExamSeconds()
                        // Example: limit 1200 and elapsed 1200 give "Время вышло — экзамен длился
                        // 20 минут"; elapsed 754 gives "Вы справились за 12 минут 34 секунды".
                        val timerDescription = if (examTotalSeconds > 0 && elapsed >= examTotalSeconds) {
                            "Время вышло — экзамен длился ${formatHumanDuration(examTotalSeconds)}"
                        } else {
                            "Вы справились за ${formatHumanDuration(elapsed)}"
                        }
                        textEndTextView.text = "${textEndTextView.text}\n$timerDescription"
                    }
                }
            }
            else -> {
                textEndTextView.text = "Тест завершен\nПравильных ответов: " +
                        "${appQuestions.size - mistakesQuestions.size}/${appQuestions.size}"
            }
        }

        if (drawableResId != 0) {
            testEndImageView.setImageDrawable(resources.getDrawable(drawableResId, null))
        }
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        // Screens shorter than 700dp get smaller text and a 160dp image. For example, 1920px at
        // density 2.75 is about 698dp, so the small size is used.
        val imageHeightPx = if (displayMetrics.heightPixels / density < 700f) {
            textEndTextView.textSize = 18f
            (160 * density).toInt()
        } else {
            textEndTextView.textSize = 20f
            (180 * density).toInt()
        }
        testEndImageView.layoutParams = testEndImageView.layoutParams.also { it.height = imageHeightPx }
    }

    private fun startExamTimerIfNeeded() {
        // A finished exam, as in the answer review, keeps its frozen duration and gets no timer.
        if (testState != TestState.EXAM || workOnMistakes || testEndVisible || examFinishedElapsedSeconds >= 0) return
        // A limit of 0 or less means an untimed exam.
        if (examTotalSeconds <= 0) return
        cancelExamTimer()
        val alreadyElapsed = examAlreadyElapsedSeconds.coerceAtLeast(0)
        val remainingSeconds = (examTotalSeconds - alreadyElapsed).coerceAtLeast(0)
        // The start is moved back by the time already used, so elapsedExamSeconds counts all of
        // it. For example, a limit of 1200 with 300 used leaves 900 and sets the start to now
        // minus 300000ms.
        examStartElapsedRealtime = SystemClock.elapsedRealtime() - alreadyElapsed * 1000L
        // With no time left, the exam ends at once instead of starting a zero-length timer.
        if (remainingSeconds == 0) {
            examTimerText = formatMmSs(0)
            applyComposedTitle()
            onExamTimeUp()
            return
        }
        examTimer = object : CountDownTimer(remainingSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction, so 899500ms shows as 899 seconds ("14:59").
                val secondsLeft = ((millisUntilFinished / 1000L).toInt()).coerceAtLeast(0)
                examTimerText = formatMmSs(secondsLeft)
                applyComposedTitle()
            }

            override fun onFinish() {
                examTimerText = formatMmSs(0)
                applyComposedTitle()
                onExamTimeUp()
            }
        }.also { it.start() }
    }

    /**
     * Runs only for a timed exam outside mistakes mode. It reloads the limits and clears the
     * frozen and elapsed values, so startExamTimerIfNeeded then starts from full time.
     */
    private fun resetExamTimerForRestart() {
        if (testState != TestState.EXAM || workOnMistakes) return
        cancelExamTimer()
        val examDefaults = examDefaults()
        maxErrors = examDefaults.max_errors
        examTotalSeconds = examDefaults.time_in_seconds ?: 24000
        examFinishedElapsedSeconds = -1
        examAlreadyElapsedSeconds = 0
        examStartElapsedRealtime = 0L
        Storage.clearExamElapsedSeconds(this)
    }

    /**
     * examTimerText is shared, so this also removes a blitz countdown from the title.
     */
    private fun cancelExamTimer() {
        examTimer?.cancel()
        examTimer = null
        examTimerText = null
        applyComposedTitle()
    }

    /**
     * Returns the frozen duration first, 0 when the timer never started, otherwise whole seconds
     * since the start. For example, 61999ms gives 61.
     */
    private fun elapsedExamSeconds(): Int {
        if (examFinishedElapsedSeconds >= 0) return examFinishedElapsedSeconds
        if (examStartElapsedRealtime == 0L) return 0
        val elapsedMs = SystemClock.elapsedRealtime() - examStartElapsedRealtime
        return (elapsedMs / 1000L).toInt().coerceAtLeast(0)
    }

    private fun formatMmSs(totalSeconds: Int): String {
        // Minutes are not wrapped into hours: 3600 gives "60:00" and 754 gives "12:34".
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return String.format("%02d:%02d", m, s)
    }

    private fun formatHumanDuration(totalSeconds: Int): String {
        fun plural(value: Int, one: String, few: String, many: String): String {
            // The word form follows the last two digits: 1 and 21 take the first form, 2 to 4 the
            // second, and 11 to 14 and everything else the third. So 21 gives "секунду", 3 gives
            // "секунды" and 12 gives "секунд".
            val mod100 = value % 100
            val mod10 = value % 10
            return when {
                mod100 in 11..14 -> many
                mod10 == 1 -> one
                mod10 in 2..4 -> few
                else -> many
            }
        }

        val safe = totalSeconds.coerceAtLeast(0)
        val m = safe / 60
        val s = safe % 60
        // Only seconds are shown under one minute and only minutes on a whole minute; 0 gives "0
        // секунд".
        return when {
            m == 0 -> "$s ${plural(s, "секунду", "секунды", "секунд")}"
            s == 0 -> "$m ${plural(m, "минуту", "минуты", "минут")}"
            else -> "$m ${plural(m, "минуту", "минуты", "минут")} " +
                "$s ${plural(s, "секунду", "секунды", "секунд")}"
        }
    }

    private fun onExamTimeUp() {
        // The finished flag is read before the duration is frozen to the full limit;
        // showTestEndLayout then records the attempt only if the exam was not already finished.
        val wasAlreadyFinished = examFinishedElapsedSeconds >= 0
        examFinishedElapsedSeconds = examTotalSeconds
        // Every unanswered question counts as wrong with no answers, and allAnswered is set on all
        // of them, so saveTest treats the test as finished.
        appQuestions.forEach { question ->
            if (!question.isAnswered) {
                question.isAnswered = true
                question.isCorrectAnswered = false
                question.userAnswers = mutableSetOf()
                question.userChoice = null
            }
            question.allAnswered = true
        }
        createBottomHorizonalView()
        showTestEndLayout(wasAlreadyFinished = wasAlreadyFinished)
    }

    /**
     * Paging is turned off while a blitz is active, so only the timer or an answer can move away
     * from a question.
     */
    private fun configureQuestionNavigation() {
        findViewById<SafeViewPager>(R.id.viewPager)
            .setPagingEnabled(!isBlitzNavigationLocked())
    }

    private fun isTimedBlitzMode() = testState == TestState.BLITZ

    /**
     * True when every question has allAnswered, meaning the test is finished and being reviewed;
     * an empty list gives false.
     */
    private fun isFinishedAnswersReview(): Boolean {
        if (appQuestions.isEmpty()) return false
        return appQuestions.all { it.allAnswered }
    }

    /**
     * A blitz is active only in BLITZ mode, outside mistakes mode, with the result hidden and the
     * test not finished.
     */
    private fun isTimedBlitzActive(): Boolean {
        return isTimedBlitzMode() &&
            !workOnMistakes &&
            !testEndVisible &&
            !isFinishedAnswersReview()
    }

    fun isBlitzNavigationLocked(): Boolean = isTimedBlitzActive()

    /**
     * During an active blitz, the button is enabled only once the question is answered or has a
     * non-empty choice; otherwise it is always enabled.
     */
    fun isBottomButtonEnabled(question: AppQuestion): Boolean {
        if (!isTimedBlitzActive()) return true
        return question.allAnswered || question.isAnswered || !question.userChoice.isNullOrEmpty()
    }

    /**
     * Does nothing outside blitz. An inactive blitz stops the timer. An answered current question
     * stops the timer and reloads its page; otherwise the countdown starts, resuming the stored
     * seconds unless resetTimer is true.
     */
    private fun syncQuestionTimerForCurrentPosition(resetTimer: Boolean) {
        if (!isTimedBlitzMode()) return
        configureQuestionNavigation()
        if (!isTimedBlitzActive()) {
            cancelBlitzTimer()
            return
        }

        val question = appQuestions.getOrNull(lastTag)
        if (question == null || question.isAnswered || question.allAnswered) {
            cancelBlitzTimer()
            refreshCurrentFragment()
            return
        }

        startBlitzTimer(resetTimer)
        refreshCurrentFragment()
    }

    private fun startBlitzTimer(resetTimer: Boolean) {
        val question = appQuestions.getOrNull(lastTag) ?: run {
            cancelBlitzTimer()
            return
        }

        if (!isTimedBlitzActive() || question.isAnswered || question.allAnswered) {
            cancelBlitzTimer()
            return
        }

        val storedSeconds = if (resetTimer) null else blitzRemainingSeconds
        // Stored seconds are resumed only within 1..10: a stored 7 resumes at 7, while null, 0 or
        // a reset gives 10.
        val startSeconds = storedSeconds?.takeIf { it in 1..10 } ?: 10

        // The old timer is stopped without clearing the title, to avoid a flash of the plain
        // title. Because the cancel also nulls the stored seconds, they are set again below.
        cancelBlitzTimer(clearDisplay = false)
        blitzRemainingSeconds = startSeconds
        examTimerText = startSeconds.toString()
        applyComposedTitle()

        var remainingSeconds = startSeconds
        blitzTimer = object : CountDownTimer(startSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounding up keeps the shown number at the seconds still running: 6400ms shows 7,
                // and the first tick shows the start value rather than one less.
                remainingSeconds = ((millisUntilFinished + 999L) / 1000L).toInt().coerceAtLeast(0)
                blitzRemainingSeconds = remainingSeconds
                examTimerText = remainingSeconds.toString()
                applyComposedTitle()
            }

            override fun onFinish() {
                remainingSeconds = 0
                // The time is up: nothing is left to resume, so the next question gets a full 10.
                blitzRemainingSeconds = null
                examTimerText = remainingSeconds.toString()
                applyComposedTitle()
                // The id captured at start is passed on, and onBlitzTimeUp checks again whether
                // that question is still present and unanswered.
                onBlitzTimeUp(question.originalQuestion.id)
            }
        }.also { it.start() }
    }

    /**
     * Always drops the stored seconds. clearDisplay is false only when a new countdown replaces
     * the text at once.
     */
    private fun cancelBlitzTimer(clearDisplay: Boolean = true) {
        blitzTimer?.cancel()
        blitzTimer = null
        blitzRemainingSeconds = null
        if (clearDisplay) {
            examTimerText = null
            applyComposedTitle()
        }
    }

    private var blitzTimer: CountDownTimer? = null

    /**
     * Runs the same effects as a manual wrong answer: the question is marked wrong with no
     * answers, stats and completion are updated, the strip is rebuilt, the page reloads showing
     * results, and the test is saved.
     */
    private fun onBlitzTimeUp(questionId: String) {
        if (!isTimedBlitzMode()) return
        val index = appQuestions.indexOfFirst { it.originalQuestion.id == questionId }
        if (index == -1) return
        val expiredQuestion = appQuestions[index]
        if (expiredQuestion.isAnswered) return

        expiredQuestion.isAnswered = true
        expiredQuestion.isCorrectAnswered = false
        expiredQuestion.userAnswers = mutableSetOf()
        expiredQuestion.userChoice = null

        isAllQuestionsAnswered()
        applyAnswerSideEffects(expiredQuestion)
        createBottomHorizonalView()
        refreshCurrentFragment(index, showResults = true)
        saveTest()
    }

    /**
     * Turns the current pager position into a question index before the lookup.
     */
    private fun refreshCurrentFragment(showResults: Boolean = false) {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val realPosition =
            pagerAdapter?.getRealPosition(viewPager.currentItem) ?: viewPager.currentItem
        refreshCurrentFragment(realPosition, showResults)
    }

    /**
     * Looks up the page fragment by the pager tag pattern first, then scans all
     * QuestionPageFragments for one with a view that shows this question. If none is found, the
     * adapter is notified on the next frame so the page rebuilds.
     */
    private fun refreshCurrentFragment(realPosition: Int, showResults: Boolean = false) {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        val pageTag = "android:switcher:${R.id.viewPager}:${viewPager.currentItem}"
        val current = supportFragmentManager.findFragmentByTag(pageTag)
        val fragment =
            (current as? QuestionPageFragment)?.takeIf { it.isShowingQuestion(realPosition) }
                ?: supportFragmentManager.fragments
                    .filterIsInstance<QuestionPageFragment>()
                    .firstOrNull { it.isShowingQuestion(realPosition) && it.view != null }
        if (fragment != null) {
            fragment.forceReloadFromActivity(showResults)
        } else {
            viewPager.post { viewPager.adapter?.notifyDataSetChanged() }
        }
        invalidateOptionsMenu()
    }

    /**
     * Pre-answered runs store only the position, per chunk or per category. Other modes save a
     * full snapshot under the mode's key, or clear it when the test is finished. saveLast is false
     * only for chunk tests.
     */
    fun saveTest() {
        val key = categoryKey ?: return
        val storageManager = TestStorageManager(this, key)

        if (preAnsweredMode) {
            // Если это режим "отмеченных правильнее ответов"
            chunkIndex?.let { idx ->
                storageManager.savePreAnsweredChunkIndex(idx, lastTag)
            } ?: storageManager.savePreAnsweredIndex(lastTag)
            return
        }
        val state = testState ?: return
        if (appQuestions.isEmpty()) return
        val storageKey = if (state == TestState.TEST_CHUNK) {
            storageManager.chunkTestKey(chunkIndex ?: return) ?: return
        } else {
            Storage.testStateToKey(state)
        }
        // The first question's allAnswered stands for the whole test, because
        // isAllQuestionsAnswered and onExamTimeUp set it on all questions together.
        if (appQuestions[0].allAnswered) {
            storageManager.clearTest(storageKey)
            if (state == TestState.EXAM) Storage.clearExamElapsedSeconds(this)
        } else {
            originalClearQuestions?.let {
                if (state == TestState.EXAM) {
                    // Exam elapsed seconds are stored separately too, which is where
                    // initializeFromIntent looks when a saved test has none.
                    Storage.saveExamElapsedSeconds(this, elapsedExamSeconds())
                }
                storageManager.saveTest(
                    AppTest(
                        originalClearQuestions = it,
                        appQuestions = appQuestions,
                        categoryKey = null,
                        sectionKey = null,
                        testState = state,
                        lastTag = lastTag,
                        workOnMistakes = workOnMistakes,
                        blitzRemainingSeconds = blitzRemainingSeconds,
                        examElapsedSeconds = if (state == TestState.EXAM) {
                            elapsedExamSeconds()
                        } else {
                            null
                        },
                    ),
                    key = storageKey,
                    saveLast = state != TestState.TEST_CHUNK,
                )
            }
        }
    }

    /**
     * Stats are fetched once for all ids and keyed by questionID; questions without a stat keep
     * their current counters.
     */
    private fun applyStats(questions: List<AppQuestion>) {
        val statsByID = QuestionStatsManager.getInstance(this)
            .fetchStats(questions.map { question -> question.originalQuestion.id })
            .associateBy { it.questionID }
        questions.forEach { question ->
            statsByID[question.originalQuestion.id]?.let { stat ->
                question.wrongCount = stat.wrongCount
                question.correctCount = stat.correctCount
                question.lastResult = stat.lastResult
            }
        }
    }

    /**
     * The new chip is enlarged and the old one shrunk, using lastTag before it is overwritten. The
     * new chip is then centred and the blitz countdown resumes for the new question.
     */
    private fun updateCurrentQuestion(position: Int) {
        if (position != lastTag) {
            changeViewInHorizontalScroll(position, 110)
            changeViewInHorizontalScroll(lastTag, 90)
            lastTag = position
        } else {
            changeViewInHorizontalScroll(position, 110)
        }
        scrollTo(lastTag)
        syncQuestionTimerForCurrentPosition(resetTimer = false)
    }

    /**
     * Restart saves the current questions, reloads them cleared and restarts the exam timer.
     * Mistakes saves the wrong answers, then loads them. Review goes back to question 0 with the
     * answers kept. Exit goes through the normal back path.
     */
    private val listener = View.OnClickListener { v ->
        when (v.id) {
            R.id.startAgainButton -> {
                //СОХРАНЯЕМ ТЕСТ ЧТОБЫ ПОТОМ ПЕРЕЙТИ В РАЗДЕЛ НАЧАТЬ ЗАНОВО
                TestStorage.saveStartAgain(this, appQuestions)
                setUpStartAgain()
                hideTestEndLayout()
                startExamTimerIfNeeded()
            }
            R.id.workOnMistakeButton -> {
                //СОХРАНЯЕМ ТЕСТ ЧТОБЫ ПОТОМ ПЕРЕЙТИ В РАБОТА НАД ОШИБКАМИ
                TestStorage.saveMistakes(this, mistakesQuestions)
                setUpWorksOnMistakes()
                hideTestEndLayout()
            }
            R.id.showAnswersButton -> {
                // The result layout is hidden before the pager and strip are rebuilt for reviewing
                // the finished answers.
                hideTestEndLayout()
                lastTag = 0
                setViewPager()
                createBottomHorizonalView()
                updateCurrentQuestion(lastTag)
            }
            R.id.ExitButton -> onBackPressed()
            else -> {}
        }
    }

    /**
     * Bundle keys. Each is written in onSaveInstanceState and read back in restoreState.
     */
    private companion object {
        const val STATE_CATEGORY_KEY = "state_category_key"
        const val STATE_SECTION_KEY = "state_section_key"
        const val STATE_TEST_STATE = "state_test_state"
        const val STATE_LAST_TAG = "state_last_tag"
        const val STATE_MAX_ERRORS = "state_max_errors"
        const val STATE_WORK_ON_MISTAKES = "state_work_on_mistakes"
        const val STATE_PRE_ANSWERED_MODE = "state_pre_answered_mode"
        const val STATE_TEST_END_VISIBLE = "state_test_end_visible"
        const val STATE_CHUNK_INDEX = "state_chunk_index"
        const val STATE_BLITZ_SECONDS = "state_blitz_seconds"
        const val STATE_EXAM_TOTAL_SECONDS = "state_exam_total_seconds"
        const val STATE_EXAM_FINISHED_SECONDS = "state_exam_finished_seconds"
        const val STATE_EXAM_ALREADY_SECONDS = "state_exam_already_seconds"
        const val STATE_EXAM_START_ELAPSED = "state_exam_start_elapsed"
    }
}
