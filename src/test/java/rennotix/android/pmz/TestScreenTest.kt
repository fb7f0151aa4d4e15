package rennotix.android.pmz

import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rennotix.android.pmz.payment.PaymentDialogFragment

@RunWith(RobolectricTestRunner::class)
class TestScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun clean() {
        resetAppState()
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", true).commit()
    }

    private fun questionRows(test: rennotix.android.pmz.testPage.TestActivity, id: Int) =
        test.page().requireView().findViewById<RecyclerView>(R.id.questionRecycler).rowTexts(id)

    @Test
    fun rangeTestRunsItsTwentyQuestionsToTheResult() {
        val main = openCategory()
        main.findViewById<TextView>(R.id.segmentQuestions).performClick()
        idle()
        val rows = main.categoryRows()
        rows.clickRow(rows.rowTexts().indexOf("21-40"), R.id.btnTest)
        val test = runTest(shadowOf(main).nextStartedActivity)
        assertEquals("А.1 #21", test.title.toString())
        test.answerAll { it % 2 == 0 }
        assertTrue(test.isTestEndVisible)
        assertEquals("Тест завершен\nПравильных ответов: 10/20", test.resultText())
    }

    @Test
    fun allQuestionsStartAtThePickedQuestion() {
        val main = openCategory()
        main.categoryRows().clickRow(main.categoryRows().rowTexts().indexOf("Все вопросы"))
        val sheet = ShadowDialog.getLatestDialog()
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
        test.pressBottom()
        assertEquals(1, test.position())
        test.onBackPressed()
        assertEquals(1, openCategory().startFromRow("Изучение").position())
    }

    @Test
    fun answeringMarksRightAndWrongAndRecordsProgress() {
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = false)
        assertEquals(false, test.current().isCorrectAnswered)
        assertTrue(questionRows(test, R.id.explanationText).contains("Вы ответили неверно"))
        val id = test.current().originalQuestion.id
        assertEquals(1, rennotix.android.pmz.db.QuestionStatsManager.getInstance(test).fetchStat(id)!!.wrongCount)
        test.goTo(1)
        test.answer(correct = true)
        assertEquals(true, test.current().isCorrectAnswered)
        assertTrue(Storage.getCompletedQuestionIndexs("a_1_2024", test).contains(test.current().originalQuestion.id))
        assertEquals(2, Storage.getFirstQuestionsCount(test))
    }

    @Test
    fun examPassesWithinTheErrorLimitAndIsRecorded() {
        val test = openCategory().startFromRow("Экзамен")
        assertEquals(10, (0 until 50).count { test.getQuestion(it) != null })
        assertEquals("20:00", test.supportActionBar!!.customView.findViewById<TextView>(R.id.examActionBarTimer).text.toString().let { if (it.startsWith("19:")) "20:00" else it })
        test.answerAll { it >= 2 }
        assertTrue(test.resultText().startsWith("Экзамен сдан успешно\nПравильных ответов: 8/10"))
        assertEquals(1, app.getSharedPreferences("exam_attempts", 0).getInt("passed", 0))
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
        settle(1_201_000)
        assertTrue(test.isTestEndVisible)
        assertTrue(test.resultText().contains("Время вышло"))
    }

    @Test
    fun freeLimitOpensThePaymentDialogAndRecordsNothing() {
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", false).commit()
        app.getSharedPreferences("firstQuestions", 0).edit().putInt("totalCount", 39).commit()
        val test = openCategory().startFromRow("Марафон")
        test.answer(correct = true)
        assertTrue(test.current().isAnswered)
        assertEquals(40, Storage.getFirstQuestionsCount(test))
        assertNull(test.supportFragmentManager.findFragmentByTag("paymentDialog"))
        test.goTo(1)
        test.answer(correct = true)
        assertFalse(test.current().isAnswered)
        assertEquals(40, Storage.getFirstQuestionsCount(test))
        assertTrue(test.supportFragmentManager.findFragmentByTag("paymentDialog") is PaymentDialogFragment)
    }
}
