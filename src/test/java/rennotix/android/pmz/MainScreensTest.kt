/*
 * Robolectric tests of the main screens over the bundled question base. Each test opens
 * MainActivity with startMain and checks the section list, navigation into sections and
 * categories, the drawer's switches and links, section visibility settings, and Storage's progress
 * and file handling. Several tests call startMain again after changing a setting to check what a
 * fresh start shows.
 */
package rennotix.android.pmz

import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rennotix.android.pmz.visibility.SectionPreferenceManager
import rennotix.android.pmz.visibility.VisibilitySettingsActivity

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * Tests here write preferences and files, so the state is reset before every test.
     */
    @Before
    fun clean() = resetAppState()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.fragment_main_section_table)
    private fun MainActivity.nav() = findNavController(R.id.nav_host_fragment)
    private fun MainActivity.drawer() = findViewById<NavigationView>(R.id.nav_view).menu

    @Test
    fun startShowsTheVisibleSectionsWithTheirProgress() {
        val activity = startMain()
        assertEquals("Пром. без", activity.title.toString())
        assertEquals(listOf("Блок А", "Блок Б", "Блок В"), activity.list().rowTexts())
        assertEquals("Общие требования промышленной безопасности", activity.list().rowTexts(R.id.sub_title)[0])
        assertEquals(6, Storage.categories.size)
        val bundled = Storage.getInfo(activity)
        // Both an empty server_info and a cut-off JSON must leave getInfo returning the same info
        // as before; resetInfo drops the held copy so the file is read again.
        for (saved in listOf("", "{")) {
            File(app.filesDir, "server_info").writeText(saved)
            Storage.resetInfo()
            assertEquals(bundled, Storage.getInfo(app))
        }
    }

    @Test
    fun withoutCategoriesTheOnlyRowAsksToDownload() {
        val activity = startMain()
        val fragment = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // With the category list emptied, buildRows gives a single DOWNLOAD row for this info.
        Storage.categories = mutableListOf()
        val rows = fragment.buildRows(Storage.getInfo(activity)!!)
        assertEquals(SectionRowItemType.DOWNLOAD, (rows.single() as SectionDataModel.SectionRowItem).type)
    }

    @Test
    fun bottomNavigationOpensSearchAndLibrary() {
        val activity = startMain()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        // Setting selectedItemId navigates like a tap; idle lets the navigation run before the
        // destination is checked.
        bar.selectedItemId = R.id.libraryFragment
        idle()
        assertEquals(R.id.libraryFragment, activity.nav().currentDestination!!.id)
        val titles = activity.findViewById<RecyclerView>(R.id.library_table).rowTexts()
        assertTrue(titles.any { it.startsWith("Федеральный закон № 116-ФЗ") })
        bar.selectedItemId = R.id.searchFragment
        idle()
        assertEquals(R.id.searchFragment, activity.nav().currentDestination!!.id)
    }

    @Test
    fun sectionRowOpensItsCategoriesAndUpReturns() {
        val activity = startMain()
        // Row 1 is Блок Б. In its section list, row 0 is the section's subtitle, so row 2 is the
        // category Б.2.
        activity.list().clickRow(1)
        assertEquals(R.id.sectionFragment, activity.nav().currentDestination!!.id)
        assertEquals("Блок Б", activity.title.toString())
        val rows = activity.findViewById<RecyclerView>(R.id.fragment_section_table)
        assertEquals(listOf("Специальные требования промышленной безопасности", "Б.1", "Б.2", "Б.3"), rows.rowTexts())
        rows.clickRow(2)
        assertEquals(R.id.categoryFragment, activity.nav().currentDestination!!.id)
        assertEquals("Б.2", activity.title.toString())
        // Up must be handled and land on the section list again.
        assertTrue(activity.onSupportNavigateUp())
        idle()
        assertEquals(R.id.sectionFragment, activity.nav().currentDestination!!.id)
    }

    @Test
    fun sectionA2024OpensItsOnlyCategoryDirectly() {
        val activity = startMain()
        // The row of Блок А opens category А.1 straight away, without the section screen in
        // between.
        activity.list().clickRow(0)
        assertEquals(R.id.categoryFragment, activity.nav().currentDestination!!.id)
        assertEquals("А.1", activity.title.toString())
    }

    @Test
    fun categoryShowsHeaderModesAndRangesOfTwenty() {
        val activity = startMain()
        activity.list().clickRow(0)
        // 0/45: none of А.1's 45 questions is done yet.
        assertEquals("0/45", activity.findViewById<TextView>(R.id.left_count_label).text.toString())
        val rows = activity.findViewById<RecyclerView>(R.id.fragment_category_table)
        assertTrue(rows.rowTexts().containsAll(listOf("Изучение", "Экзамен")))
        activity.findViewById<TextView>(R.id.segmentQuestions).performClick()
        idle()
        // Ranges of twenty over 45 questions give 1-20, 21-40 and the remaining five as 41-45;
        // filtering on a hyphen keeps only the range rows.
        assertEquals(listOf("1-20", "21-40", "41-45"), rows.rowTexts().filter { it.contains("-") })
    }

    @Test
    fun drawerSwitchesShowAndSaveTheSettings() {
        val activity = startMain()
        val menu = activity.drawer()
        assertFalse((menu.findItem(R.id.mix_fav).actionView as Switch).isChecked)
        // performIdentifierAction acts like tapping the item, which flips and saves the switch;
        // the fresh start below checks that the saved value is shown again.
        menu.performIdentifierAction(R.id.mix_fav, 0)
        menu.performIdentifierAction(R.id.confirm_exit_test, 0)
        assertTrue(Storage.getMixFav(activity))
        assertTrue(Storage.getExitFromTestConfirmation(activity))
        assertTrue((menu.findItem(R.id.mix_fav).actionView as Switch).isChecked)
        assertTrue(startMain().drawer().let { (it.findItem(R.id.confirm_exit_test).actionView as Switch).isChecked })
    }

    @Test
    fun hiddenSectionLeavesTheMainListAndResetBringsItBack() {
        val activity = startMain()
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .single().onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_edit))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VisibilitySettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(VisibilitySettingsActivity::class.java, intent).setup().get()
        // Clicking row 1 of the settings list hides b_2024, which the next assertion confirms.
        settings.findViewById<RecyclerView>(R.id.visibility_table).clickRow(1)
        assertFalse(SectionPreferenceManager.getInstance(settings).isSectionVisible("b_2024"))
        assertEquals(listOf("Блок А", "Блок В"), startMain().list().rowTexts())
        val main = startMain()
        main.drawer().performIdentifierAction(R.id.reset_visibility, 0)
        idle()
        // Resetting visibility asks for confirmation. Clicking the latest dialog's primary action
        // confirms it, and the open main list gets all three rows back without a restart.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.alertPrimaryAction).performClick()
        idle()
        assertEquals(3, main.list().adapter!!.itemCount)
    }

    @Test
    fun hidingEveryCategoryOfASectionSaysSo() {
        val activity = startMain()
        val prefs = SectionPreferenceManager.getInstance(activity)
        // Overriding all three of b_2024's categories to hidden leaves the section screen with
        // just the notice row.
        listOf("b_1_2024", "b_2_2024", "b_3_2024").forEach { prefs.setCategoryOverride(false, "b_2024", it) }
        activity.list().clickRow(1)
        assertEquals(listOf("Вы скрыли все категории в данной секции"),
            activity.findViewById<RecyclerView>(R.id.fragment_section_table).rowTexts())
    }

    @Test
    fun archivedSectionIsHiddenByDefaultAndAnOverrideWins() {
        val activity = startMain()
        val prefs = SectionPreferenceManager.getInstance(activity)
        // With no override, g_2022 is hidden and a_2024 visible; setSectionOverride(true) beats
        // g_2022's default.
        assertFalse(prefs.isSectionVisible("g_2022"))
        assertTrue(prefs.isSectionVisible("a_2024"))
        prefs.setSectionOverride(true, "g_2022")
        assertTrue(prefs.isSectionVisible("g_2022"))
    }

    @Test
    fun drawerLinksOpenTheirPages() {
        val activity = startMain()
        // Each drawer action's intent is captured: the disclaimer opens InformationActivity, and
        // contact opens a view intent to the contacts page.
        activity.drawer().performIdentifierAction(R.id.disclaimer, 0)
        assertEquals(InformationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.drawer().performIdentifierAction(R.id.nav_contact, 0)
        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertEquals("https://support-host.example/contacts/pmz?platform=android", contact.dataString)
        // The version item shows the app version and the base number; the access item shows the
        // trial label before any purchase.
        assertEquals("Версия 1.2.0 (база 10)", activity.drawer().findItem(R.id.app_version).title.toString())
        assertEquals("Пробная версия", activity.drawer().findItem(R.id.app_access).title.toString())
    }

    @Test
    fun sectionPercentCountsCompletedQuestionsOfItsCategoriesTruncated() {
        val context = app
        startMain()
        // commit writes synchronously, so getPercentSection sees the set at once.
        context.getSharedPreferences("completed", 0).edit()
            .putStringSet("a_1_2024", setOf("a_1_2024_1", "a_1_2024_2", "a_1_2024_3")).commit()
        // Three done questions in a_1_2024 count as 6 % of the section, cut down to a whole
        // number; an unknown section gives 0 rather than failing.
        assertEquals(6, Storage.getPercentSection("a_2024", context))
        assertEquals(0, Storage.getPercentSection("unknown", context))
        assertEquals(listOf("Блок А"), startMain().list().rowTexts().take(1))
    }

    @Test
    fun deletedCategoryFilesAreUnpackedAgain() {
        val context = app
        startMain()
        val file = File(context.filesDir, "sources/b_2024/b_1_2024.json")
        assertTrue(file.exists())
        // With the unpacked sources and the loaded list both removed, getCategories must unpack
        // the bundled files again rather than come back empty.
        File(context.filesDir, "sources").deleteRecursively()
        Storage.categories = mutableListOf()
        Storage.getCategories(context)
        assertTrue(file.exists())
        assertEquals(6, Storage.categories.size)
    }
}
