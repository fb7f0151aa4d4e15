/*
 * Checks MainActivity's search and library tabs under Robolectric. The search cases cover typed
 * queries and highlighting, the help and no-match rows, category chips, search scoped from a
 * category screen, and hidden categories; the library case opens the document reader and checks
 * its font size and search bar. Search rows arrive only after the query settles and some
 * asynchronous work, so a single idle is not enough. awaitSearch waits until the help row and the
 * chips exist, and search waits until the visible rows differ from the rows seen before typing.
 * Each test starts from resetAppState and opens the tab through the bottom navigation before it
 * searches.
 */
package rennotix.android.pmz

import android.text.Spanned
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import rennotix.android.pmz.visibility.SectionPreferenceManager

@RunWith(RobolectricTestRunner::class)
class SearchLibraryTest {
    @Before
    fun clean() = resetAppState()

    private fun MainActivity.openSearch() {
        // Setting the selected bottom navigation item navigates to the search destination in the
        // same way a tap would.
        findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.searchFragment
        awaitSearch()
    }

    /** Waits for the search screen's first rows (the help header) and its category chips. */
    private fun MainActivity.awaitSearch() {
        idle()
        val list = findViewById<RecyclerView>(R.id.fragment_search_table)
        val chips = findViewById<LinearLayout>(R.id.linearLayoutView)
        // Up to 100 rounds of 30 ms, about three seconds; if the condition never holds it returns
        // anyway, and the caller's assertions then report the failure.
        repeat(100) {
            if (list.adapter!!.itemCount > 0 && chips.childCount > 0) return
            Thread.sleep(30)
            idle()
        }
    }

    /** Types [query] and waits for the debounced results, returning the headers and question titles. */
    private fun MainActivity.search(query: String): List<String> {
        val list = findViewById<RecyclerView>(R.id.fragment_search_table)
        // zip pairs the two lists by position and stops at the shorter one, so both lists must
        // line up row for row; each entry joins a row's header title with its question title.
        fun rows() = list.rowTexts(R.id.title).zip(list.rowTexts(R.id.question_title)) { a, b -> a + b }
        // This snapshot is what search compares against to tell that the new results have replaced
        // the old rows.
        val before = rows()
        findViewById<EditText>(R.id.searchInput).setText(query)
        // Returns on the first round in which the rows differ from the snapshot, allowing up to
        // 100 × 50 ms, about five seconds. If a query produces the same rows as before, the loop
        // runs its full time and returns them anyway.
        repeat(100) {
            Thread.sleep(50)
            idle()
            if (rows() != before) return rows()
        }
        return rows()
    }

    @Test
    fun typedQueryShowsHighlightedMatchesWithRightAnswersAndOpensOne() {
        val main = startMain()
        main.openSearch()
        val rows = main.search("производственный контроль")
        // Results are grouped, with the category header first and its first matching question
        // next.
        assertEquals("А.1. Основы промышленной безопасности", rows[0])
        assertTrue(rows[1].startsWith("Кто обязан организовать производственный контроль"))
        val list = main.findViewById<RecyclerView>(R.id.fragment_search_table)
        // Row 1's answer text lists only the right answer, numbered, under its label.
        assertEquals("Правильный ответ:\n1. Эксплуатирующая организация", list.rowTexts(R.id.question_answers)[1])
        // A fresh holder is bound at position 1 so the title can be read as a Spanned and its
        // spans inspected.
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(1))
        list.adapter!!.bindViewHolder(holder, 1)
        val title = holder.itemView.findViewById<TextView>(R.id.question_title).text as Spanned
        // single() requires exactly one background span, and that span must cover exactly the
        // typed phrase.
        val marked = title.getSpans(0, title.length, android.text.style.BackgroundColorSpan::class.java).single()
        assertEquals("производственный контроль", title.substring(title.getSpanStart(marked), title.getSpanEnd(marked)))
        // Clicking the question row starts OneQuestionActivity, which is then built from that
        // intent.
        list.clickRow(1)
        val intent = shadowOf(main).nextStartedActivity
        val one = Robolectric.buildActivity(OneQuestionActivity::class.java, intent).setup().get()
        idle()
        val answers = one.findViewById<RecyclerView>(R.id.one_question_recycler_view).rowTexts(R.id.explanationText)
        assertTrue(answers.contains("Правильный ответ"))
        one.onOptionsItemSelected(RoboMenuItem(R.id.action_fav))
        // The favourite is stored in the fav preferences under the question's category key.
        assertTrue(one.getSharedPreferences("fav", 0).getStringSet("a_1_2024", null)!!.contains("a_1_2024_1"))
        one.onOptionsItemSelected(RoboMenuItem(R.id.action_comment))
        val comment = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.commentTextView).text as Spanned
        assertTrue(comment.toString().contains("статья 9"))
    }

    @Test
    fun emptyQueryShowsHelpAndNoMatchSaysSo() {
        val main = startMain()
        main.openSearch()
        val list = main.findViewById<RecyclerView>(R.id.fragment_search_table)
        // With an empty query, the list holds exactly one row, which is the help text.
        assertTrue(list.rowTexts().single().startsWith("Вы можете искать вопросы в разных категориях"))
        // A query that matches nothing yields a single row holding the no-match message.
        assertEquals(listOf("По вашему запросу ничего не найдено. Попробуйте изменить текст или поискать в другой категории"),
            main.search("несуществующий текст"))
    }

    @Test
    fun categoryChipNarrowsTheSearch() {
        val main = startMain()
        main.openSearch()
        val chips = main.findViewById<LinearLayout>(R.id.linearLayoutView)
        // The chips follow the category order, so index 2 is the Б.2 chip.
        assertEquals(listOf("А.1", "Б.1", "Б.2", "Б.3"), (0 until chips.childCount).map { (chips.getChildAt(it) as Button).text.toString() })
        chips.getChildAt(2).performClick()
        val rows = main.search("производственный контроль")
        // With that chip active, results come only from Б.2, and no А.1 header appears.
        assertEquals("Б.2. Металлургическая промышленность", rows[0])
        assertTrue(rows.none { it.startsWith("А.1") })
    }

    @Test
    fun searchFromACategoryIsScopedToIt() {
        val main = openCategory()
        // The category screen is the only child fragment of the primary navigation fragment; its
        // search action must navigate to the search destination.
        main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .single().onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        main.awaitSearch()
        assertEquals(R.id.searchFragment, main.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        val rows = main.search("производственный контроль")
        assertEquals("А.1. Основы промышленной безопасности", rows[0])
        // Search opened from the А.1 category screen must return no Б. categories.
        assertTrue(rows.none { it.startsWith("Б.") })
    }

    @Test
    fun hiddenAndTitlesOnlyCategoriesAreLeftOut() {
        val main = startMain()
        // Turns visibility off for b_1_2024 under b_2024 before the search tab opens, so no Б.1
        // rows may appear; В.1 rows are also expected absent, although this test sets no override
        // for them.
        SectionPreferenceManager.getInstance(main).setCategoryOverride(false, "b_2024", "b_1_2024")
        main.openSearch()
        val rows = main.search("производственный контроль")
        assertFalse(rows.any { it.startsWith("Б.1.") })
        assertFalse(rows.any { it.startsWith("В.1.") })
        assertTrue(rows.any { it.startsWith("Б.2.") })
    }

    @Test
    fun libraryRowOpensTheReaderWithFontSizeAndSearch() {
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.libraryFragment
        idle()
        val list = main.findViewById<RecyclerView>(R.id.library_table)
        // Opens the first library row whose text starts with the given prefix; its intent must
        // name the document fz116.
        list.clickRow(list.rowTexts().indexOfFirst { it.startsWith("Федеральный закон") })
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("fz116", intent.getStringExtra("documentName"))
        // The controller is kept so that the reader can be recreated at the end.
        val readerController = Robolectric.buildActivity(WebView::class.java, intent).setup()
        val reader = readerController.get()
        val size = Storage.getDocumentFontSize(reader)
        reader.onOptionsItemSelected(RoboMenuItem(R.id.font_plus))
        // Each font_plus step raises the stored document font size by 2.
        assertEquals(size + 2, Storage.getDocumentFontSize(reader))
        reader.onOptionsItemSelected(RoboMenuItem(R.id.search))
        assertEquals(android.view.View.VISIBLE, reader.findViewById<android.view.View>(R.id.searchContainer).visibility)
        // The reader loads its HTML with the documents asset folder as base URL, so relative
        // references in the page resolve there; the st9 anchor must be present in that HTML.
        val html = shadowOf(reader.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadDataWithBaseURL
        assertTrue(html.data.contains("id=\"st9\""))
        assertEquals("file:///android_asset/documents/", html.baseUrl)
        // After recreation, JavaScript must still be enabled and a WebViewClient set again on the
        // new WebView.
        val recreated = readerController.recreate().get().findViewById<android.webkit.WebView>(R.id.webView)
        assertTrue(recreated.settings.javaScriptEnabled)
        assertTrue(shadowOf(recreated).webViewClient != null)
    }
}
