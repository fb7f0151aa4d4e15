package rennotix.android.pmz

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Пром. без", activity.title.toString())
        assertNotNull(activity.findViewById<RecyclerView>(R.id.fragment_main_section_table))
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertNotNull(menu.findItem(R.id.reset_progress))
    }
}
