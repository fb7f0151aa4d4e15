package rennotix.android.pmz

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rennotix.android.pmz.db.QuestionStatsManager
import rennotix.android.pmz.testPage.QuestionPageFragment
import rennotix.android.pmz.testPage.TestActivity
import rennotix.android.pmz.visibility.SectionPreferenceManager

val app: android.app.Application get() = androidx.test.core.app.ApplicationProvider.getApplicationContext()

/** Tests that talk to the app's servers run with the stand-in up (stubs/server). */
abstract class WithStandIn {
    @org.junit.Before
    fun up() {
        resetAppState()
        standin.StandInServer.start()
    }

    @org.junit.After
    fun down() = standin.StandInServer.stop()
}

/** Storage and the preference manager are process-wide: each test starts from a fresh install. */
fun resetAppState() {
    Storage.resetInfo()
    Storage.categories = mutableListOf()
    Storage.allDocuments = mutableListOf()
    Storage.needToReset = null
    SectionPreferenceManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    QuestionStatsManager::class.java.getDeclaredField("cachedInstance").apply { isAccessible = true }.set(null, null)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** The text of each bound row's view [id], in adapter order. */
fun RecyclerView.rowTexts(id: Int = R.id.title): List<String> {
    val adapter = adapter ?: return emptyList()
    return (0 until adapter.itemCount).map { i ->
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        holder.itemView.findViewById<TextView>(id)?.text?.toString() ?: ""
    }
}

/** Clicks row [position] (or its view [id]) as laid out on screen. */
fun RecyclerView.clickRow(position: Int, id: Int? = null) {
    scrollToPosition(position)
    idle()
    val item = findViewHolderForAdapterPosition(position)!!.itemView
    (if (id == null) item else item.findViewById(id)).performClick()
    idle()
}

/** The main screen opened on category a_1_2024 (section a_2024 jumps straight to it). */
fun openCategory(): MainActivity = startMain().also {
    it.findViewById<RecyclerView>(R.id.fragment_main_section_table).clickRow(0)
}

fun MainActivity.categoryRows(): RecyclerView = findViewById(R.id.fragment_category_table)

/** Clicks the category row titled [title] (or its view [id]) and runs the test screen it starts. */
fun MainActivity.startFromRow(title: String, id: Int? = null): TestActivity {
    categoryRows().clickRow(categoryRows().rowTexts().indexOf(title), id)
    return runTest(shadowOf(this).nextStartedActivity)
}

fun runTest(intent: android.content.Intent): TestActivity =
    Robolectric.buildActivity(TestActivity::class.java, intent).setup().get().also { settle() }

/** Lets the delayed start-up work and any short timers run. */
fun settle(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

fun TestActivity.position(): Int = findViewById<ViewPager>(R.id.viewPager).currentItem

fun TestActivity.page(): QuestionPageFragment =
    supportFragmentManager.fragments.filterIsInstance<QuestionPageFragment>().first { it.isShowingQuestion(position()) }

fun TestActivity.current(): AppQuestion = getQuestion(position())!!

fun TestActivity.goTo(index: Int) {
    findViewById<ViewPager>(R.id.viewPager).currentItem = index
    idle()
}

/** Taps the choice rows of [choices] (indexes into the shown, mixed order). */
fun TestActivity.choose(choices: Collection<Int>) {
    val list = page().requireView().findViewById<RecyclerView>(R.id.questionRecycler)
    val texts = list.rowTexts()
    choices.forEach { i -> list.clickRow(texts.indexOfFirst { it.startsWith("${i + 1}. ") }) }
}

fun TestActivity.pressBottom() {
    page().getNextButton()!!.performClick()
    idle()
}

/** Chooses the right (or a wrong) answer of the shown question and answers it. */
fun TestActivity.answer(correct: Boolean) {
    val q = current().mixedQuestion
    choose(if (correct) q.right_answers else listOf(q.answer_choice.indices.first { it !in q.right_answers }))
    pressBottom()
}

/** Answers every question in order, right where [correct] says so, and opens the result. */
fun TestActivity.answerAll(correct: (Int) -> Boolean) {
    val count = (0 until 200).count { getQuestion(it) != null }
    for (i in 0 until count) {
        goTo(i)
        answer(correct(i))
    }
    goTo(count - 1)
    if (!isTestEndVisible) pressBottom()
}

fun TestActivity.resultText(): String = findViewById<TextView>(R.id.resultTextView).text.toString()
