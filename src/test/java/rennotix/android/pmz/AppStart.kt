/*
 * Starts StandInServer, builds and sets up MainActivity, then lets background work finish before
 * reading the screen. It prints the title, any activity that was started, the title of a showing
 * dialog, each main-list row's visible texts with its progress, and the drawer's visible items,
 * then stops the server. Nothing is asserted.
 */
package rennotix.android.pmz

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * The app's start under Robolectric, its host here: runs the manifest's launcher, MainActivity,
 * with the stand-in server up, and prints what its first screen shows. Run by the README's start
 * command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty rounds of a 100 ms sleep and a main-looper idle give about two seconds for
        // off-thread loads to finish and post their results.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val out = StringBuilder("=== ${activity.title} ===\n")
        shadowOf(activity).nextStartedActivity?.let { out.append("Started: ${it.component?.shortClassName}\n") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.titleTextView)?.let {
            out.append("Sheet: ${it.text}\n")
        }
        val list = activity.findViewById<RecyclerView>(R.id.fragment_main_section_table)
        val adapter = list.adapter
        out.append("Rows (${adapter?.itemCount ?: 0}):\n")
        for (i in 0 until (adapter?.itemCount ?: 0)) {
            // Rows are created and bound through the adapter directly rather than read from
            // laid-out children, so rows below the visible area are printed too.
            val holder = adapter!!.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            // Only texts that are visible and non-empty are kept, joined with " | ".
            val texts = listOf(R.id.title, R.id.sub_title, R.id.progressLabel, R.id.preliminary_list)
                .mapNotNull { holder.itemView.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
                .joinToString(" | ") { it.text }
            val progress = holder.itemView
                .findViewById<com.google.android.material.progressindicator.LinearProgressIndicator>(R.id.section_row_item_progress_progress_view)
            // The percentage is appended only when the row holds a progress indicator.
            out.append("  - $texts${progress?.let { " [${it.progress}%]" } ?: ""}\n")
        }
        out.append("Drawer:\n")
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.isVisible) out.append("  * ${item.title}\n")
        }
        println(out)
        StandInServer.stop()
    }
}
