/*
 * Shows switch rows that turn the visibility of sections on or off, or of one section's categories
 * when the launching intent carries a section key. onCreate reads that key and the stored Info,
 * builds the rows with buildSectionsData or buildCategoryData, and hands them to a
 * VisibilityRecyclerAdapter. A row click flips the cell's setStroke flag in place, stores the new
 * value through SectionPreferenceManager and rebinds that one row. This keeps the list and the
 * stored preferences in step without rebuilding the data.
 */
package rennotix.android.pmz.visibility

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import rennotix.android.pmz.DeviceOrientationManager
import rennotix.android.pmz.Info
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage
import rennotix.android.pmz.VisibilityCellDataModel

/**
 * Экран настроек отображения разделов/категорий.
 * Позволяет включать/выключать отображение разделов и категорий.
 */
class VisibilitySettingsActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SECTION_KEY = "sectionKey"
    }

    private var adapter: VisibilityRecyclerAdapter? = null
    private var sectionKey: String? = null

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_visibility_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Настройка отображения"

        // Получаем sectionKey из Intent (если переданы для настройки категорий)
        sectionKey = intent.getStringExtra(EXTRA_SECTION_KEY)

        val info = Storage.getInfo(this)
        // Without Info the method returns before any adapter exists, so the screen shows no list.
        if (info == null) return

        // The callback reads the adapter field, which is assigned once this expression finishes;
        // clicks arrive only after the adapter is attached, so the field is set by then.
        adapter = VisibilityRecyclerAdapter { item, pos ->
            val prefManager = SectionPreferenceManager.getInstance(this)

            when (item) {
                is VisibilityCellDataModel.SectionCell -> {
                    // Changing the model in place and notifying only pos makes onBindViewHolder
                    // redraw that row from the new flag. For example, a visible section with a
                    // blue border turns false, is stored as false, and is redrawn with a border in
                    // the fill color.
                    val newValue = !item.setStroke
                    item.setStroke = newValue
                    prefManager.setSectionOverride(newValue, item.sectionKey)
                    adapter?.notifyItemChanged(pos)
                }
                is VisibilityCellDataModel.CategoryCell -> {
                    val newValue = !item.setStroke
                    item.setStroke = newValue
                    prefManager.setCategoryOverride(newValue, item.sectionKey, item.categoryKey)
                    adapter?.notifyItemChanged(pos)
                }
                else -> { }
            }
        }

        // A null key opens the screen for sections; any other value selects that section's
        // categories.
        val data = if (sectionKey == null) {
            // Показываем разделы
            buildSectionsData(info)
        } else {
            // Показываем категории выбранного раздела
            buildCategoryData(info, sectionKey!!)
        }

        adapter?.setData(data)

        val recycler = findViewById<RecyclerView>(R.id.visibility_table)
        recycler?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.hasFixedSize()
            it.adapter = adapter
        }
    }

    /**
     * Строит список разделов для отображения
     */
    private fun buildSectionsData(info: Info): List<VisibilityCellDataModel> {
        val data = mutableListOf<VisibilityCellDataModel>()
        val prefManager = SectionPreferenceManager.getInstance(this)

        // Archived sections are left out. Each title is the prefix, a dot, a space and the title,
        // so prefix 3 and title Roads give "3. Roads".
        info.groups.forEach { group ->
            group.sections
                .filter { !it.is_archived }
                .forEach { section ->
                    val isVisible = prefManager.isSectionVisible(section.key)
                    data.add(
                        VisibilityCellDataModel.SectionCell(
                            section.title_prefix + ". " + section.title,
                            section.key,
                            isVisible
                        )
                    )
                }
        }

        // Добавляем пустую ячейку в конце
        data.add(VisibilityCellDataModel.EmptyCell(""))

        // The list ends with one EmptyCell, which the adapter shows as a blank empty_cell row
        // after the last entry.
        return data
    }

    /**
     * Строит список категорий раздела для отображения
     */
    private fun buildCategoryData(info: Info, sectionKey: String): List<VisibilityCellDataModel> {
        val data = mutableListOf<VisibilityCellDataModel>()
        val prefManager = SectionPreferenceManager.getInstance(this)

        // Находим нужный раздел
        val section = info.groups
            .flatMap { it.sections }
            .find { it.key == sectionKey }

        // The section is searched in every group, archived or not; if no key matches, only the
        // trailing empty cell is returned.
        section?.let { sec ->
            sec.categories_keys.forEach { categoryKey ->
                val category = Storage.categories.find { it.key == categoryKey }
                // Categories follow the order of categories_keys, and a key with no match in
                // Storage.categories gets no row.
                category?.let {
                    // The lookup uses the same section and category key pair that the click
                    // handler later passes to setCategoryOverride.
                    val isVisible = prefManager.isCategoryVisible(sec.key, it.key)
                    data.add(
                        VisibilityCellDataModel.CategoryCell(
                            it.title_prefix + ". " + it.title,
                            sec.key,
                            it.key,
                            isVisible
                        )
                    )
                }
            }
        }

        // Добавляем пустую ячейку в конце
        data.add(VisibilityCellDataModel.EmptyCell(""))

        return data
    }
}
