/*
 * Drives MainActivity and ResetProgressActivity under Robolectric to check two kinds of behaviour:
 * the sheets a start can raise (the channel sheet on a first start, and the rating sheet chosen by
 * a stored counter), and the drawer actions that reset progress, favourites or the downloaded
 * question base. Each test begins from resetAppState in the @Before hook. It then seeds shared
 * preferences, the stats database or files directly, starts activities and clicks views, and reads
 * the newest dialog through ShadowDialog. The reset tests go through openReset, which builds the
 * reset screen from the intent MainActivity started, so rows and confirm only work on an activity
 * it returned.
 */
package rennotix.android.pmz

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rennotix.android.pmz.db.QuestionStatsManager

@RunWith(RobolectricTestRunner::class)
class ResetsPromptsTest {
    @Before
    fun clean() = resetAppState()

    /**
     * Yields null when no dialog exists or the newest one is no longer showing, so a null result
     * means this start raised no visible sheet; the tests call ShadowDialog.reset between starts
     * so an older sheet cannot answer for a newer start.
     */
    private fun sheetTitle() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.titleTextView)?.text?.toString()

    @Test
    fun telegramSheetShowsOnTheFirstStartOnly() {
        val main = startMain()
        assertEquals("Наш Telegram-канал", sheetTitle())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.idButtonTg).performClick()
        // The channel button is expected to start an activity whose data string is the channel
        // address.
        assertEquals("https://t.me/example_channel", shadowOf(main).nextStartedActivity.dataString)
        // Forgets the first sheet so the null check below can only see a dialog raised by the
        // second start.
        ShadowDialog.reset()
        startMain()
        // The second start keeps the preferences written by the first start, and it must show no
        // sheet.
        assertNull(sheetTitle())
    }

    @Test
    fun rateSheetAtCounterOneLeadsToTheStoreWhenNoReviewCanBeHad() {
        // Done before the start in both rate tests; the assertions below expect the rating sheet,
        // not the channel sheet, from this start.
        Storage.getTelegramValue(app)
        // Full access must be on, because the last part of the counter test shows that counter 1
        // raises no sheet without it.
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", true).commit()
        Storage.setRateValue(app, 1)
        val main = startMain()
        assertEquals("Вам нравится приложение?", sheetTitle())
        // Showing the sheet at counter 1 also bumps the stored counter to 2 during the same start.
        assertEquals(2, Storage.getRateValue(app))
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.idButtonMessage).performClick()
        // The message button opens the support contact page with the platform passed as a query
        // parameter.
        assertEquals("https://support-host.example/contacts/pmz?platform=android", shadowOf(main).nextStartedActivity.dataString)
        sheet.findViewById<Button>(R.id.idButtonRate).performClick()
        // The counter changes asynchronously after the rate click, so this polls up to 40 rounds
        // of 50 ms, idling the main looper each round (about two seconds in all), until the stored
        // value reaches 6.
        repeat(40) { if (Storage.getRateValue(app) != 6) { Thread.sleep(50); idle() } }
        // 6 is past the stop value 5, and the counter test shows that 6 raises no sheet and stays
        // unchanged on later starts.
        assertEquals(6, Storage.getRateValue(app))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // With no in-app review available, the fallback is an ACTION_VIEW intent to the store page
        // for this package id.
        assertTrue(store.dataString!!.endsWith("details?id=rennotix.android.pmz"))
    }

    @Test
    fun rateCounterShowsAtOneAndFourAndStopsAtFive() {
        Storage.getTelegramValue(app)
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", true).commit()
        // Each pair holds a stored counter and the title expected on that start, or null for no
        // sheet. Counters below 5 rise by one per start, while 5 and 6 stay put. For example, 2
        // shows nothing and becomes 3, 4 shows the rating sheet and becomes 5, and 5 shows nothing
        // and stays 5.
        listOf(0 to null, 2 to null, 4 to "Вам нравится приложение?", 5 to null, 6 to null).forEach { (counter, shown) ->
            ShadowDialog.reset()
            Storage.setRateValue(app, counter)
            startMain()
            assertEquals("counter $counter", shown, sheetTitle())
            assertEquals(if (counter < 5) counter + 1 else counter, Storage.getRateValue(app))
        }
        // Turning full access off suppresses the sheet even at counter 1, which raised it in the
        // test above.
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", false).commit()
        Storage.setRateValue(app, 1)
        ShadowDialog.reset()
        startMain()
        assertNull(sheetTitle())
    }

    /**
     * Fires the drawer item on a fresh MainActivity, then builds the ResetProgressActivity from
     * the intent that this started, so the mode (progress or favourites) comes from that intent;
     * the trailing idle lets the list bind before rows are read.
     */
    private fun openReset(item: Int): ResetProgressActivity {
        val main = startMain()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return Robolectric.buildActivity(ResetProgressActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .also { idle() }
    }

    private fun ResetProgressActivity.rows() = findViewById<RecyclerView>(R.id.reset_progress_table)

    /**
     * The reset button only opens a confirmation dialog; nothing is cleared until its primary
     * action is clicked and the posted work runs on idle.
     */
    private fun ResetProgressActivity.confirm() {
        findViewById<Button>(R.id.reset_progress_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alertPrimaryAction).performClick()
        idle()
    }

    @Test
    fun resetProgressClearsTheChosenCategoriesOnly() {
        val completed = app.getSharedPreferences("completed", 0)
        // Seeds one completed question in each of two categories, so the test can show one
        // category cleared and the other kept.
        completed.edit().putStringSet("a_1_2024", setOf("a_1_2024_1")).putStringSet("b_1_2024", setOf("b_1_2024_1")).commit()
        val stats = QuestionStatsManager.getInstance(app)
        // Wrong answers give each question a stats row that the reset must remove for the chosen
        // category and leave for the other.
        stats.recordAnswer("a_1_2024_1", "a_1_2024", false)
        stats.recordAnswer("b_1_2024_1", "b_1_2024", false)
        val reset = openReset(R.id.reset_progress)
        assertEquals("Сброс прогресса", reset.title.toString())
        val titles = reset.rows().rowTexts(R.id.reset_title)
        // Row 0 is the select-all row, so category rows start at index 1.
        assertEquals("Выбрать все категории", titles[0])
        // The row is located by its title, so the test holds whatever order the categories are
        // listed in.
        reset.rows().clickRow(titles.indexOf("Б.1. Химическая промышленность"))
        reset.confirm()
        // The cleared category is left as an empty set under its key, not removed, which is why
        // the !! on the result holds.
        assertTrue(completed.getStringSet("b_1_2024", null)!!.isEmpty())
        assertEquals(setOf("a_1_2024_1"), completed.getStringSet("a_1_2024", null))
        assertNull(stats.fetchStat("b_1_2024_1"))
        assertNotNull(stats.fetchStat("a_1_2024_1"))
    }

    @Test
    fun selectAllTogglesEveryVisibleCategory() {
        val reset = openReset(R.id.reset_progress)
        reset.rows().clickRow(0)
        // A fresh holder is bound for each position from 0 up to but excluding the last one, and
        // each switch is read, so rows off screen can be checked too; six switches are expected,
        // all checked.
        val switches = reset.rows().let { list ->
            (0 until list.adapter!!.itemCount - 1).map { i ->
                val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(i))
                list.adapter!!.bindViewHolder(holder, i)
                holder.itemView.findViewById<android.widget.Switch>(R.id.reset_switch).isChecked
            }
        }
        assertEquals(List(6) { true }, switches)
        // Once anything is selected, the button label changes from the prompt to the action text.
        assertEquals("Cбросить прогресс", reset.findViewById<Button>(R.id.reset_progress_button).text.toString())
        // A second click on select-all clears every selection, and the label returns to the
        // prompt.
        reset.rows().clickRow(0)
        assertEquals("Выберите категории для сброса прогресса", reset.findViewById<Button>(R.id.reset_progress_button).text.toString())
    }

    @Test
    fun resetFavouritesLeavesProgressAlone() {
        app.getSharedPreferences("fav", 0).edit().putStringSet("a_1_2024", setOf("a_1_2024_2")).commit()
        app.getSharedPreferences("completed", 0).edit().putStringSet("a_1_2024", setOf("a_1_2024_1")).commit()
        val reset = openReset(R.id.reset_favourites)
        assertEquals("Сброс избранного", reset.title.toString())
        // Row 1 is the first category after the select-all row.
        reset.rows().clickRow(1)
        reset.confirm()
        assertTrue(app.getSharedPreferences("fav", 0).getStringSet("a_1_2024", null)!!.isEmpty())
        // A favourites reset must leave the completed set of the same category untouched.
        assertEquals(setOf("a_1_2024_1"), app.getSharedPreferences("completed", 0).getStringSet("a_1_2024", null))
    }

    @Test
    fun resetUpdateBringsTheBundledBaseBack() {
        // Writes a downloaded info file with the version raised from the bundled 10 to 11, so the
        // app reports 11 until the reset deletes that file.
        File(app.filesDir, "server_info").writeText(app.assets.open("info.json").bufferedReader().readText()
            .replace("\"version\": 10", "\"version\": 11"))
        val main = startMain()
        assertEquals(11, Storage.getInfo(main)!!.version)
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.reset_update, 0)
        // Confirms the update reset through the dialog's primary action.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alertPrimaryAction).performClick()
        idle()
        // After the reset the info comes from the bundled asset again (version 10), the file is
        // gone, the drawer label shows base 10, and the six bundled categories are loaded.
        assertEquals(10, Storage.getInfo(main)!!.version)
        assertFalse(File(app.filesDir, "server_info").exists())
        assertEquals("Версия 1.2.0 (база 10)", main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.app_version).title.toString())
        assertEquals(6, Storage.categories.size)
        // The success snackbar is looked up by the Material snackbar text id.
        val snack = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Обновления были успешно сброшены", snack.text.toString())
    }
}
