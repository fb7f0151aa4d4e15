package rennotix.android.pmz

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rennotix.android.pmz.visibility.SectionPreferenceManager

/** Storage and the preference manager are process-wide: each test starts from a fresh install. */
fun resetAppState() {
    Storage.resetInfo()
    Storage.categories = mutableListOf()
    Storage.allDocuments = mutableListOf()
    Storage.needToReset = null
    SectionPreferenceManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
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
    measure(0, 0)
    layout(0, 0, 1080, 4000)
    idle()
    val item = findViewHolderForAdapterPosition(position)!!.itemView
    (if (id == null) item else item.findViewById(id)).performClick()
    idle()
}
