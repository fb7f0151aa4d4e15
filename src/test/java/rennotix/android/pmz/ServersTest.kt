/*
 * Exercises the network paths against StandInServer, with the WithStandIn base class around each
 * test. These paths are the version check at start and its twelve-hour window, the version
 * comparison, the drawer check, the update and download screens, denied access and device
 * registration. Results arrive asynchronously, so waitFor polls a condition with sleep and idle
 * and fails after about five seconds. The last check time is stored as formatted text in the
 * checkDate preferences, and checkedAt backdates it to decide whether a start runs the check.
 */
package rennotix.android.pmz

import android.widget.Button
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rennotix.android.pmz.payment.PaymentActivity
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ServersTest : WithStandIn() {

    /**
     * Allows 100 rounds of 50 ms. Unlike the search helpers, it throws AssertionError when time
     * runs out, so a condition that is never met fails the test instead of falling through.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("condition not met")
    }

    /**
     * Collects the text of every TextView under the content root, depth first, so messages such as
     * a snackbar can be found without knowing their ids.
     */
    private fun MainActivity.shownTexts(): List<String> {
        fun walk(view: android.view.View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(findViewById(android.R.id.content))
    }

    private fun giveFullAccessWithCode() {
        app.getSharedPreferences("full", 0).edit().putBoolean("full_access", true).commit()
        Storage.saveAppCode(app, "CODE-1")
    }

    /**
     * Stores a check time hoursAgo hours in the past in the pattern dd/M/yyyy HH:mm:ss. The Long
     * literal keeps the millisecond product in Long. In the tests, 11 hours ago is inside the
     * twelve-hour window and 14 hours ago is outside it.
     */
    private fun checkedAt(hoursAgo: Int) = app.getSharedPreferences("checkDate", 0).edit().putString("lastCheckDate",
        SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - hoursAgo * 3_600_000L))).commit()

    @Test
    fun firstStartFindsTheNewerBaseAndOffersTheUpdate() {
        val main = startMain()
        // With no stored check time, the first start runs the check, finds server version 11 above
        // the bundled 10, and starts UpdateActivity.
        waitFor { shadowOf(main).nextStartedActivity?.component?.className == UpdateActivity::class.java.name }
        assertEquals(11, Storage.getServerVersion())
        val saved = app.getSharedPreferences("checkDate", 0).getString("lastCheckDate", null)!!
        // Only the date and hour are compared: minutes and seconds are cut off at the last two
        // colons.
        assertEquals(SimpleDateFormat("dd/M/yyyy HH", Locale.getDefault()).format(Date()), saved.substringBeforeLast(":").substringBeforeLast(":"))
    }

    @Test
    fun theCheckWaitsForItsTwelveHourWindow() {
        checkedAt(11)
        val before = app.getSharedPreferences("checkDate", 0).getString("lastCheckDate", null)
        val main = startMain()
        // There is no positive event to wait for here, so a fixed half-second wait stands in
        // before checking that nothing changed.
        Thread.sleep(500)
        idle()
        assertEquals(before, app.getSharedPreferences("checkDate", 0).getString("lastCheckDate", null))
        assertNull(shadowOf(main).nextStartedActivity)
        checkedAt(14)
        val later = startMain()
        waitFor { shadowOf(later).nextStartedActivity?.component?.className == UpdateActivity::class.java.name }
    }

    @Test
    fun serverVersionCountsOnlyWhenNewer() {
        startMain()
        // The bundled base is 10 and the server reports 11, so the check returns true.
        assertTrue(Storage.checkVersions(app, false))
        // A local version equal to the server's (11) or newer (12) must return false; resetInfo
        // drops the cached info so the rewritten file is read again.
        for (local in listOf(11, 12)) {
            File(app.filesDir, "server_info").writeText(app.assets.open("info.json").bufferedReader().readText()
                .replace("\"version\": 10", "\"version\": $local"))
            Storage.resetInfo()
            assertFalse("local $local", Storage.checkVersions(app, false))
        }
        // With the server stopped, the check returns false instead of throwing.
        StandInServer.stop()
        assertFalse(Storage.checkVersions(app, false))
    }

    @Test
    fun drawerCheckSaysTheBaseIsCurrentOrOpensTheUpdate() {
        checkedAt(1)
        val main = startMain()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.update_online, 0)
        waitFor { shadowOf(main).nextStartedActivity?.component?.className == UpdateActivity::class.java.name }
        // Copies the server's own info file, read relative to the working directory, into local
        // storage so that both versions match.
        File(app.filesDir, "server_info").writeText(File("stubs/server/info.json").readText())
        Storage.resetInfo()
        menu.performIdentifierAction(R.id.update_online, 0)
        waitFor { main.shownTexts().contains("У вас установлена актуальная база вопросов!") }
    }

    @Test
    fun updateScreenAppliesTheHeldBase() {
        startMain()
        assertTrue(Storage.checkVersions(app, false))
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        update.findViewById<Button>(R.id.update_button).performClick()
        waitFor { update.findViewById<TextView>(R.id.update_activity_title).text.toString() == "База вопросов обновлена" }
        assertEquals("100%", update.findViewById<TextView>(R.id.percentTextView).text.toString())
        // Applying the held base sets Storage.needToReset, and the restarted MainActivity then
        // reports base 11.
        assertEquals(true, Storage.needToReset)
        val main = startMain()
        assertEquals("Версия 1.2.0 (база 11)", main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.app_version).title.toString())
        update.findViewById<Button>(R.id.exit_button).performClick()
        assertTrue(update.isFinishing)
    }

    @Test
    fun downloadScreenFetchesTheBaseAndLoadsTheCategories() {
        // Starts from no downloaded base; the screen's button fetches version 11 and loads six
        // categories.
        val download = Robolectric.buildActivity(RuStoreActivity::class.java).setup().get()
        download.findViewById<Button>(R.id.update_button).performClick()
        waitFor { download.findViewById<TextView>(R.id.update_activity_title).text.toString() == "База вопросов загружена" }
        assertEquals(11, Storage.getInfo(app)!!.version)
        assertEquals(6, Storage.categories.size)
    }

    @Test
    fun deniedAccessTurnsFullAccessOffAndOffersTheRenewal() {
        giveFullAccessWithCode()
        val main = startMain()
        // Waits until the server's answer has turned full access off and the renewal dialog's
        // button shows the 399 price.
        waitFor { !Storage.isFullAccessPurchased(app) && ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.idButtonTg)?.text?.contains("399") == true }
        // The second-year flag is expected to be set by the same denial.
        assertTrue(Storage.getSecondYearValue(app))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.idButtonTg).performClick()
        // Walks the queue of started activities, skipping earlier intents, until it reaches the
        // PaymentActivity intent.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == PaymentActivity::class.java.name }
        assertEquals(399, intent.getIntExtra("PRICE", 0))
    }

    @Test
    fun deviceIsRegisteredOnceAndOnlyWithFullAccess() {
        // Without full access, setDeviceId stores no registration flag.
        Storage.setDeviceId(app)
        assertNull(Storage.getSetDeviceID(app))
        giveFullAccessWithCode()
        Storage.setDeviceId(app)
        val flag = Storage.getSetDeviceID(app)
        assertTrue(flag != null)
        // Once the flag is set, a call made while the server is down must leave the stored flag
        // exactly as it was.
        StandInServer.stop()
        Storage.setDeviceId(app)
        assertEquals(flag, Storage.getSetDeviceID(app))
    }
}
