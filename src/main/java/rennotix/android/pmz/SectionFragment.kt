/*
 * Shows one section as a list: a header, then one row for each visible category, each with a
 * progress percent. The section is found by the navigation-argument key, searched through the
 * groups that Storage.getInfo returns, and stored in the section field. onCreateView builds the
 * adapter only when that search succeeds, and onStart rebuilds the rows each time the fragment
 * starts. Tapping a progress row navigates to the category screen. The edit menu item opens
 * VisibilitySettingsActivity for this section.
 */
package rennotix.android.pmz

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import rennotix.android.pmz.visibility.SectionPreferenceManager
import rennotix.android.pmz.visibility.VisibilitySettingsActivity

/**
 * Argument key that newInstance uses to store the section key in the fragment's arguments Bundle.
 */
private const val SECTION_KEY = "sectionKey"
class SectionFragment : Fragment() {
    /**
     * Stays null until getSection finds a matching key; onCreateView, onStart and the edit action
     * all read it.
     */
    var section: Section? = null
    private val args : SectionFragmentArgs by navArgs()
    /**
     * Created only in onCreateView when a section was found, so onStart does nothing while it is
     * null.
     */
    var sectionAdapter: SectionRecyclerAdapter? = null
    private var sectionKey: String? = null

    companion object {
        @JvmStatic
        fun newInstance(sectionKey: String) =
            SectionFragment().apply {
                arguments = Bundle().apply {
                    putString(SECTION_KEY, sectionKey)
                }
            }
    }

    /**
     * Only called because onCreateView calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                findNavController().popBackStack()
                true
            }
            // If section is null, the activity still starts, but without the "sectionKey" extra.
            R.id.action_edit -> {
                val intent = Intent(requireActivity(), VisibilitySettingsActivity::class.java)
                // Pass any required data to the activity
                section?.let { intent.putExtra("sectionKey", it.key) }
                // Start the VisibilitySettingsActivity
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every start, including when returning from VisibilitySettingsActivity, so the rows
     * are rebuilt with the current visibility settings and percents; notifyDataSetChanged is
     * needed because setData alone does not signal the change here.
     */
    override fun onStart() {
        super.onStart()
        val navView = view?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        navView?.selectedItemId = R.id.mainFragment
        activity?.baseContext?.let { base ->
            Storage.getInfo(base)?.let { pmzInfo ->
                sectionAdapter?.let { adapter ->
                    section?.let {sect ->
                        adapter.setData(buildRows(sect))
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionKey = args.sectionKey
        // The activity is attached by onCreate, so getSection can reach baseContext and Storage.
        getSection(args.sectionKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_section, container, false)

        val actionBar = (activity as AppCompatActivity?)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ic_android_arrow_back)
        setHasOptionsMenu(true)

        activity?.setTitle("Секция")

        println("SectionFragment ${section?.title}")
        // The lookup runs again here, so the section field is refreshed from the current Storage
        // data each time the view is created.
        getSection(args.sectionKey)

        // If no section matched, no adapter is attached, the list stays empty and the title stays
        // "Секция".
        if (section != null) {
            // Only the two category row types are forwarded to onListItemClick; header rows and
            // any other types ignore clicks.
            sectionAdapter = SectionRecyclerAdapter { data, position, action ->
                when (data) {
                    is SectionDataModel.SectionRowItemProgressWithoutIcon -> {
                        onListItemClick(data)
                    }
                    is SectionDataModel.SectionRowItemOnlyList -> {
                        onListItemClick (data)
                    }
                    else -> {
                    }
                }
            }

            sectionAdapter?.setData(buildRows(section!!))

            view.findViewById<RecyclerView>(R.id.fragment_section_table).run {
                this.layoutManager = LinearLayoutManager(context)
                this.setHasFixedSize(true)
                adapter = sectionAdapter
            }

            activity?.setTitle("Блок " + section!!.title_prefix)
        }


        return view
    }

    /**
     * Scans every section of every group; if several share the key, the last one found wins. If
     * nothing matches, or the activity or info is null, the field keeps its previous value.
     */
    fun getSection(sectionKey: String) {
        activity?.baseContext?.let { base ->
            Storage.getInfo(base)?.let { pmzInfo ->
                for (group in pmzInfo.groups) {
                    for ( section in group.sections) {
                        if (section.key == sectionKey) {
                            this.section = section
                        }
                    }
                }
            } ?: run {
                Storage.getInfo(base)
            }
        }
    }



    /**
     * Adds a header, then one row per key in categories_keys, in that order. A row is added only
     * when the category exists in Storage.categories and is visible for this section.
     */
    private fun buildRows(section: Section): List<SectionDataModel> {
        val dataList = mutableListOf<SectionDataModel>()

        activity?.application?.let { app ->

            // Header of Section
            val dataItem = SectionDataModel.SectionHeader(section.title)
            dataList.add(dataItem)

            // Add interactive rules for hide categories
            val hiddenCategories = listOf("")
            val categoriesOnlyForList = listOf("")
            val sectionPreferenceManager = SectionPreferenceManager.getInstance(app)

            // Categories in Section
            for (key in section.categories_keys) {
                val category = Storage.categories.find { it.key == key }
                category?.let {
                    // Visibility is stored per section key and category key, so hiding a category
                    // affects only this section.
                    if (sectionPreferenceManager.isCategoryVisible(section.key, category.key)) {
                        if (categoriesOnlyForList.contains(category.key)) {
                            val item = SectionDataModel.SectionRowItemOnlyList(
                                it.title_prefix, it.title, null, it.key)
                            dataList.add(item)
                        } else {
                            val percent = Storage.getPercent(category.key, app)
                            val item = SectionDataModel.SectionRowItemProgressWithoutIcon(
                                it.title_prefix, it.title, null, it.key, percent)
                            dataList.add(item)
                        }
                    }
                }
            }
        }

        // A size of 1 means only the header is left. For example, with three keys all hidden, the
        // list is [header], which is replaced by the "all hidden" message. If application is null,
        // the list is empty and is returned empty.
        if (dataList.size == 1) {
            dataList.removeAt(0)
            val header = SectionDataModel.SectionHeader("Вы скрыли все категории в данной секции")
            dataList.add(header)
        }

        return dataList
    }

    /**
     * Only progress rows with a non-null categoryKey navigate.
     */
    private fun onListItemClick(dataClass: SectionDataModel) {
        if (dataClass is SectionDataModel.SectionRowItemProgressWithoutIcon && dataClass.categoryKey != null) {
            val navController = findNavController()
            val direction = SectionFragmentDirections.actionSectionFragmentToCategoryFragment(dataClass.categoryKey)
            // navigate throws if the current destination lacks this action, for example after a
            // quick second tap once navigation has already moved on, so the check skips those
            // taps.
            if (navController.currentDestination?.getAction(direction.actionId) != null) {
                navController.navigate(direction)
            }
        }
    }
}
