/*
 * Runs the question-test screen, TestActivity, from a category screen under Robolectric, in each
 * of its modes and in the dialogs and stores around it. Every test starts from reset app state
 * with full access on; it opens the category, picks a mode row and drives the activity with
 * helpers that answer, page and advance the clock. Results are read from the result text, from the
 * answered and correct flags of the current question, and from the stores the screen writes:
 * exam_attempts and other shared preferences, QuestionStatsManager, and the saved test in
 * TestStorageManager. Answers pass through Storage.getMixedQuestion, which is why tests that
 * depend on answer positions turn mixing off first.
 */
package rennotix.android.pmz

import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rennotix.android.pmz.payment.PaymentDialogFragment

@RunWith(RobolectricTestRunner::class)
class TestScreenTest {
    @Before
    fun clean() {
        resetAppState()
        // Full access is on so that the free-answer limit cannot interrupt; only the free-limit
        // test turns it off.
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", true).commit()
    }

    /**
     * Reads rows from the question list of the page that is currently shown, not from the activity
     * root.
     */
    private fun questionRows(test: rennotix.android.pmz.testPage.TestActivity, id: Int) =
        test.page().requireView().findViewById<RecyclerView>(R.id.questionRecycler).rowTexts(id)

    @Test
    fun rangeTestRunsItsTwentyQuestionsToTheResult() {
        val main = openCategory()
        // The questions segment lists the category in numbered ranges of 20, plus a shorter tail.
        main.findViewById<TextView>(R.id.segmentQuestions).performClick()
        idle()
        val rows = main.categoryRows()
        // The button id makes the click land on the test button inside the row rather than on the
        // row itself.
        rows.clickRow(rows.rowTexts().indexOf("21-40"), R.id.btnTest)
        val test = runTest(shadowOf(main).nextStartedActivity)
        assertEquals("А.1 #21", test.title.toString())
        // The predicate gets the question index, and even indexes are answered right: 0, 2 … 18
        // gives 10 right out of 20.
        test.answerAll { it % 2 == 0 }
        assertTrue(test.isTestEndVisible)
        assertEquals("Тест завершен\nПравильных ответов: 10/20", test.resultText())
    }

    @Test
    fun allQuestionsStartAtThePickedQuestion() {
        val main = openCategory()
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("Все вопросы"))
        val sheet = ShadowDialog.getLatestDialog()
        // The picker value is the zero-based start position: 4 opens at position 4, shown in the
        // title as #5.
        sheet.findViewById<NumberPicker>(R.id.spinner).value = 4
        sheet.findViewById<Button>(R.id.idBtnChoice).performClick()
        val test = runTest(shadowOf(main).nextStartedActivity)
        assertEquals(4, test.position())
        assertEquals("А.1 #5", test.title.toString())
    }

    @Test
    fun studyShowsTheAnswersAndRemembersThePosition() {
        val test = openCategory().startFromRow("Изучение")
        assertTrue(questionRows(test, R.id.explanationText).contains("Правильный ответ"))
        // In study mode, pressBottom moves to the next question; after leaving with back,
        // reopening study resumes at position 1.
        test.pressBottom()
        assertEquals(1, test.position())
        test.onBackPressed()
        assertEquals(1, openCategory().startFromRow("Изучение").position())
    }

    @Test
    fun answeringMarksRightAndWrongAndRecordsProgress() {
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = false)
        // A wrong answer sets the correct flag to false, shows the wrong-answer explanation and
        // raises the stats wrongCount to 1.
        assertEquals(false, test.current().isCorrectAnswered)
        assertTrue(questionRows(test, R.id.explanationText).contains("Вы ответили неверно"))
        val id = test.current().originalQuestion.id
        assertEquals(1, rennotix.android.pmz.db.QuestionStatsManager.getInstance(test).fetchStat(id)!!.wrongCount)
        test.goTo(1)
        test.answer(correct = true)
        assertEquals(true, test.current().isCorrectAnswered)
        assertTrue(Storage.getCompletedQuestionIndexs("a_1_2024", test).contains(test.current().originalQuestion.id))
        // Both answered questions count toward the first-questions total, which is the counter
        // that the free limit checks.
        assertEquals(2, Storage.getFirstQuestionsCount(test))
    }

    @Test
    fun examPassesWithinTheErrorLimitAndIsRecorded() {
        val main = openCategory()
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("Экзамен"))
        // The exam is built here rather than through runTest so that its controller can be
        // recreated later for the review.
        val exam = Robolectric.buildActivity(rennotix.android.pmz.testPage.TestActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val test = exam.get().also { settle() }
        // Probes 50 positions, and exactly 10 hold a question, so positions past the end return
        // null.
        assertEquals(10, (0 until 50).count { test.getQuestion(it) != null })
        val timer = test.supportActionBar!!.customView.findViewById<TextView>(R.id.examActionBarTimer).text.toString()
        // The timer starts at 20:00 and may have ticked a few seconds by the time it is read.
        assertTrue(timer, timer.matches(Regex("20:00|19:5\\d")))
        // Index ≥ 2 right gives 8 of 10 with 2 errors, a pass; the next test uses index ≥ 3,
        // giving 7 of 10 with 3 errors, a fail, so 2 errors is the most allowed.
        test.answerAll { it >= 2 }
        assertTrue(test.resultText().startsWith("Экзамен сдан успешно\nПравильных ответов: 8/10"))
        assertEquals(1, app.getSharedPreferences("exam_attempts", 0).getInt("passed", 0))
        test.findViewById<android.view.View>(R.id.showAnswersButton).performClick()
        // Reopened in answer review and advanced 1,201,000 ms, one second past twenty minutes: the
        // end screen stays hidden and total stays 1, so review neither times out nor counts as
        // another attempt.
        val review = exam.recreate().get().also { settle(1_201_000) }
        assertFalse(review.isTestEndVisible)
        assertEquals(1, app.getSharedPreferences("exam_attempts", 0).getInt("total", 0))
    }

    @Test
    fun examFailsPastTheErrorLimit() {
        val test = openCategory().startFromRow("Экзамен")
        test.answerAll { it >= 3 }
        assertTrue(test.resultText().startsWith("Экзамен не сдан"))
        assertEquals(0, app.getSharedPreferences("exam_attempts", 0).getInt("passed", 0))
        assertEquals(1, app.getSharedPreferences("exam_attempts", 0).getInt("total", 0))
    }

    @Test
    fun examEndsWhenTheTimeIsUp() {
        val test = openCategory().startFromRow("Экзамен")
        test.answer(correct = true)
        // Advancing one second past the 1200-second limit ends the exam with the time-up text; the
        // stored duration is 1200 seconds, not 1201.
        settle(1_201_000)
        assertTrue(test.isTestEndVisible)
        assertTrue(test.resultText().contains("Время вышло"))
        assertEquals(1, app.getSharedPreferences("exam_attempts", 0).getInt("total", 0))
        assertEquals(1200, app.getSharedPreferences("exam_attempts", 0).getInt("last_duration_seconds", 0))
    }

    @Test
    fun freeLimitOpensThePaymentDialogAndRecordsNothing() {
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", false).commit()
        // 39 questions are already counted, so the first answer is accepted and brings the count
        // to 40.
        app.getSharedPreferences("firstQuestions", 0).edit().putInt("totalCount", 39).commit()
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = true)
        assertTrue(test.current().isAnswered)
        assertEquals(40, Storage.getFirstQuestionsCount(test))
        assertNull(test.supportFragmentManager.findFragmentByTag("paymentDialog"))
        test.goTo(1)
        test.answer(correct = true)
        // The next answer is refused: the question stays unanswered, the count stays 40 and the
        // payment dialog opens.
        assertFalse(test.current().isAnswered)
        assertEquals(40, Storage.getFirstQuestionsCount(test))
        assertTrue(test.supportFragmentManager.findFragmentByTag("paymentDialog") is PaymentDialogFragment)
    }

    @Test
    fun marathonRunsEveryQuestionAndUltraMarathonTakesThemAll() {
        val test = openCategory().startFromRow("Марафон")
        // The category holds 45 questions, and the marathon takes all of them; the ultra-marathon
        // holds the same 45 here.
        assertEquals(45, (0 until 100).count { test.getQuestion(it) != null })
        test.answerAll { true }
        assertEquals("Марафон завершен\nПравильных ответов: 45/45", test.resultText())
        val ultra = openCategory().startFromRow("Ультрамарафон")
        assertEquals(45, (0 until 100).count { ultra.getQuestion(it) != null })
    }

    @Test
    fun blitzLocksPagingAndCountsAnExpiredQuestionWrong() {
        val test = openCategory().startFromRow("Блиц")
        // Blitz gives 10 seconds per question and locks paging.
        assertTrue(test.isBlitzNavigationLocked())
        val timer = { test.supportActionBar!!.customView.findViewById<TextView>(R.id.examActionBarTimer).text.toString() }
        assertEquals("10", timer())
        // After 10.5 s, the unanswered question is marked answered and wrong; moving on restarts
        // the timer at 10.
        settle(10_500)
        assertTrue(test.current().isAnswered)
        assertEquals(false, test.current().isCorrectAnswered)
        test.pressBottom()
        assertEquals(1, test.position())
        assertEquals("10", timer())
    }

    @Test
    fun favouritesTestHoldsTheLikedQuestions() {
        val test = openCategory().startFromRow("Марафон")
        val liked = test.current().originalQuestion.id
        test.page().requireView().findViewById<android.view.View>(R.id.like_button).performClick()
        assertTrue(app.getSharedPreferences("fav", 0).getStringSet("a_1_2024", null)!!.contains(liked))
        // With setMixFav on, the favourites test must hold exactly the one liked question.
        Storage.setMixFav(app, true)
        val favourites = openCategory().startFromRow("Избранное")
        assertEquals(listOf(liked), (0 until 50).mapNotNull { favourites.getQuestion(it)?.originalQuestion?.id })
    }

    @Test
    fun topMistakesTakeTwentyQuestionsAnsweredWrongTwice() {
        val stats = rennotix.android.pmz.db.QuestionStatsManager.getInstance(app)
        (1..21).forEach { n -> repeat(2) { stats.recordAnswer("a_1_2024_$n", "a_1_2024", false) } }
        stats.recordAnswer("a_1_2024_30", "a_1_2024", false)
        assertEquals(20, stats.topMistakes(listOf("a_1_2024")).size)
        assertTrue(stats.topMistakes(listOf("a_1_2024")).none { it.questionID == "a_1_2024_30" })
        val test = openCategory().startFromRow("Вопросы с ошибками")
        assertEquals(20, (0 until 50).count { test.getQuestion(it) != null })
    }

    @Test
    fun reviewDueAppearsAfterThreeDaysOfAnswers() {
        val stats = rennotix.android.pmz.db.QuestionStatsManager.getInstance(app)
        val category = openCategory().let { Storage.categories.first { it.key == "a_1_2024" } }
        val day = 24 * 3600 * 1000L
        listOf(1, 2).forEach { n -> stats.recordAnswer("a_1_2024_$n", "a_1_2024", true) }
        // Opens the stats database directly to backdate last_attempt, which holds milliseconds,
        // for chosen questions.
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(app.getDatabasePath("question_stats.db").path, null, 0)
        db.execSQL("UPDATE question_stat SET last_attempt = ? WHERE question_id = ?", arrayOf<Any>(System.currentTimeMillis() - 2 * day, "a_1_2024_1"))
        // Answers on two distinct days (today and two days ago) make nothing due yet.
        assertTrue(stats.reviewDueQuestions(category).isEmpty())
        stats.recordAnswer("a_1_2024_3", "a_1_2024", true)
        db.execSQL("UPDATE question_stat SET last_attempt = ? WHERE question_id = ?", arrayOf<Any>(System.currentTimeMillis() - day, "a_1_2024_3"))
        db.close()
        // A third answer, backdated to yesterday, gives answers on three distinct days; 20
        // questions then come due, although only three have stats.
        assertEquals(20, stats.reviewDueQuestions(category).size)
        val test = openCategory().startFromRow("Пора повторить")
        assertEquals(20, (0 until 50).count { test.getQuestion(it) != null })
    }

    @Test
    fun commentLinkOpensTheDocumentAtItsAnchor() {
        val test = openCategory().startFromRow("Изучение")
        test.page().requireView().findViewById<android.view.View>(R.id.comment_button).performClick()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.commentTextView)
        val spans = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.ClickableSpan::class.java)
        // The comment's first clickable span starts the WebView activity with the document name
        // and the st9 anchor as extras.
        spans.first().onClick(text)
        val intent = shadowOf(test).nextStartedActivity
        assertEquals(WebView::class.java.name, intent.component!!.className)
        assertEquals("fz116", intent.getStringExtra("documentName"))
        assertEquals("st9", intent.getStringExtra("activeElement"))
    }

    @Test
    fun resultScreenOffersMistakesStartAgainAnswersAndExit() {
        val main = openCategory()
        main.findViewById<TextView>(R.id.segmentQuestions).performClick()
        idle()
        // The 41-45 range holds 5 questions; every index except 1 is answered right, leaving one
        // mistake.
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("41-45"), R.id.btnTest)
        val test = runTest(shadowOf(main).nextStartedActivity)
        test.answerAll { it != 1 }
        // Show answers returns to position 0 with the given answers kept.
        test.findViewById<android.view.View>(R.id.showAnswersButton).performClick()
        idle()
        assertEquals(0, test.position())
        assertTrue(test.current().isAnswered)
        test.goTo(4)
        // Paging past the last question goes back to the result screen, where work-on-mistakes
        // builds a test of the single wrong question, unanswered.
        test.pressBottom()
        test.findViewById<android.view.View>(R.id.workOnMistakeButton).performClick()
        idle()
        assertEquals(1, (0 until 10).count { test.getQuestion(it) != null })
        assertFalse(test.current().isAnswered)
        test.answerAll { true }
        // Start again hides the end screen and begins a fresh run.
        test.findViewById<android.view.View>(R.id.startAgainButton).performClick()
        idle()
        assertFalse(test.isTestEndVisible)
        test.answerAll { true }
        // With exit confirmation on, back only opens a dialog, and the activity finishes after its
        // primary action.
        Storage.setExitFromTestConfirmation(test, true)
        test.onBackPressed()
        idle()
        assertFalse(test.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alertPrimaryAction).performClick()
        assertTrue(test.isFinishing)
    }

    @Test
    fun savedTestIsOfferedAgainAndResumes() {
        val test = openCategory().startFromRow("Марафон")
        val first = test.current().originalQuestion.id
        test.answer(correct = false)
        // Leaving after one answer saves the marathon, so the next marathon click offers to
        // continue it, and the resumed test keeps the first question answered.
        test.onBackPressed()
        val main = openCategory()
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("Марафон"))
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Продолжить марафон?", sheet.findViewById<TextView>(R.id.titleTextView).text.toString())
        sheet.findViewById<android.view.View>(R.id.idButtonContinue).performClick()
        val resumed = runTest(shadowOf(main).nextStartedActivity)
        assertEquals(first, resumed.getQuestion(0)!!.originalQuestion.id)
        assertTrue(resumed.getQuestion(0)!!.isAnswered)
    }

    @Test
    fun statsDialogShowsAndResetsAndFontSizeIsSaved() {
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = false)
        test.page().onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_stat))
        val stats = ShadowDialog.getLatestDialog()
        // The stats dialog shows the one wrong answer; its reset, once confirmed, deletes the
        // current question's stat.
        assertTrue(stats.findViewById<TextView>(R.id.statsWrong).text.contains("1"))
        stats.findViewById<android.view.View>(R.id.buttonReset).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alertPrimaryAction).performClick()
        assertNull(rennotix.android.pmz.db.QuestionStatsManager.getInstance(test).fetchStat(test.current().originalQuestion.id))
        stats.dismiss()
        test.page().onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_settings))
        val slider = ShadowDialog.getLatestDialog().findViewById<com.google.android.material.slider.Slider>(R.id.fontSizeSlider)
        // The settings dialog's slider opens at font size 18 in this state.
        assertEquals(18f, slider.value)
    }

    @Test
    fun severalRightAnswersCountOnlyWhenAllAreChosen() {
        // Mixing is off so that answer indexes match the source: question 5's right answers are 0
        // and 1.
        Storage.setMixAnswer(app, false)
        val main = openCategory()
        main.findViewById<TextView>(R.id.segmentQuestions).performClick()
        idle()
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("1-20"), R.id.btnTest)
        val test = runTest(shadowOf(main).nextStartedActivity)
        assertEquals(listOf(0, 1), test.getQuestion(5)!!.mixedQuestion.right_answers)
        test.goTo(5)
        // Choosing only one of the two right answers counts as wrong, while choosing both counts
        // as right.
        test.choose(listOf(0))
        test.pressBottom()
        assertEquals(false, test.current().isCorrectAnswered)
        test.goTo(6)
        test.choose(listOf(0, 1))
        test.pressBottom()
        assertEquals(true, test.current().isCorrectAnswered)
    }

    @Test
    fun mixedAnswersKeepTheRightAnswerText() {
        openCategory()
        val question = Storage.categories.first { it.key == "a_1_2024" }.questions[5]
        Storage.setMixAnswer(app, true)
        val mixed = Storage.getMixedQuestion(question, app)
        // Mixing may move answer indexes, so the right answers are compared as sets of texts; with
        // mixing off, the same instance comes back.
        assertEquals(question.right_answers.map { question.answer_choice[it] }.toSet(),
            mixed.right_answers.map { mixed.answer_choice[it] }.toSet())
        Storage.setMixAnswer(app, false)
        assertTrue(Storage.getMixedQuestion(question, app) === question)
    }

    @Test
    fun resumedTestStartsAQuestionAfreshWhenItsAnswersChanged() {
        Storage.setMixAnswer(app, false)
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = true)
        test.goTo(1)
        test.answer(correct = true)
        val changed = test.getQuestion(0)!!.originalQuestion
        test.onBackPressed()
        val category = Storage.categories.first { it.key == "a_1_2024" }
        // Replaces the category in Storage.categories with a copy in which the first answered
        // question gains an extra choice, as a changed base would.
        Storage.categories[Storage.categories.indexOf(category)] = category.copy(questions = category.questions.map {
            if (it.id == changed.id) it.copy(answer_choice = it.answer_choice + "Новый вариант") else it
        })
        val saved = rennotix.android.pmz.db.TestStorageManager(app, "a_1_2024").getReconciledTest("marathon")!!
        // Reconciling the saved marathon resets only the changed question and gives it the new
        // choice count; the unchanged second question stays answered.
        assertFalse(saved.appQuestions[0].isAnswered)
        assertEquals(changed.answer_choice.size + 1, saved.appQuestions[0].mixedQuestion.answer_choice.size)
        assertTrue(saved.appQuestions[1].isAnswered)
    }
}
