/*
 * Lets the user pick categories and, after confirmation, clear either their progress or their
 * favourites. The mode comes from the intent's RESET_TYPE extra, or from saved state after
 * recreation, and saved state also restores the selection. Each row tap updates
 * selectedCategories, re-derives the "all" marker, refreshes the button and rebuilds the adapter
 * rows from the visible categories. Confirming writes an empty string set for each selected key
 * into the "completed" or "fav" preferences, also resets question stats in progress mode, then
 * empties the selection and rebuilds the list.
 */
package rennotix.android.pmz

import android.os.Bundle
import android.content.Context
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rennotix.android.pmz.visibility.SectionPreferenceManager
import rennotix.android.pmz.db.QuestionStatsManager

class ResetProgressActivity : AppCompatActivity() {
    /**
     * Created only when Storage.getInfo returns data and stays null otherwise, so every later use
     * goes through a safe call.
     */
    var resetAdapter: ResetRecyclerAdapter? = null
    /**
     * Selected category keys; also holds the marker "all" while every visible category is
     * selected.
     */
    var selectedCategories: MutableList<String> = mutableListOf()

    /**
     * Decides which preference file the reset clears, and which titles and button labels are
     * shown.
     */
    var resetType: ResetActivityType = ResetActivityType.RESET_PROGRESS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_reset_progress)

        selectedCategories = savedInstanceState?.getStringArrayList(STATE_SELECTED_CATEGORIES)?.toMutableList() ?: mutableListOf()

        resetType = (intent.extras?.get("RESET_TYPE") as? ResetActivityType) ?: ResetActivityType.RESET_PROGRESS
        // Saved state is read after the intent, so a restored mode takes precedence over the
        // extra.
        resetType = (savedInstanceState?.getSerializable(STATE_RESET_TYPE) as? ResetActivityType) ?: resetType

        if (resetType == ResetActivityType.RESET_PROGRESS) {
            title = "Сброс прогресса"
        } else {
            title = "Сброс избранного"
        }

        val info = Storage.getInfo(context = this)
        if (info != null) {
            // Taps are routed by row type; a tap on the trailing empty row matches neither branch
            // and does nothing.
            resetAdapter = ResetRecyclerAdapter {
                    resetCellDataModel, position ->

                if (resetCellDataModel is ResetCellDataModel.ResetCell) {
                    onListItemClick(resetCellDataModel)
                } else if (resetCellDataModel is ResetCellDataModel.ResetCellAll) {
                    onAllItemClick()
                }

            }

            resetAdapter?.setData(buildRows(info))
            val recycler = findViewById<RecyclerView>(R.id.reset_progress_table)

            recycler?.apply {
                layoutManager = LinearLayoutManager(recycler.context)
                setHasFixedSize(true)
                adapter = resetAdapter
            }
        }

        findViewById<Button>(R.id.reset_progress_button).setOnClickListener { button ->
            if (selectedCategories.isEmpty()) {
                // With nothing selected the listener returns here, so the confirmation sheet never
                // opens.
                return@setOnClickListener
            }

            val isResetProgress = resetType == ResetActivityType.RESET_PROGRESS

            CustomAlertBottomSheet.show(
                context = this,
                title = if (isResetProgress) "Сброс прогресса" else "Сброс избранного",
                message = if (isResetProgress) "Вы уверены, что хотите сбросить прогресс?" else "Вы уверены, что хотите сбросить избранное?",
                iconRes = if(isResetProgress) R.drawable.progress else R.drawable.ic_reset_fav,
                primaryText = "Сбросить",
                secondaryText = "Назад",
                onPrimary = {
                    val info = Storage.getInfo(context = this) ?: return@show

                    selectedCategories.forEach { category ->
                        println ("selectedCategory $category")

                        // Progress mode clears the "completed" file and also resets question
                        // stats; favourites mode clears "fav" only. In both modes the key is
                        // overwritten with an empty set rather than removed.
                        var prefs = application.getSharedPreferences("completed", Context.MODE_PRIVATE)
                        if (resetType == ResetActivityType.RESET_FAVOURITES) {
                            prefs = application.getSharedPreferences("fav", Context.MODE_PRIVATE)
                        } else {
                            QuestionStatsManager.getInstance(baseContext).resetStats(category)
                        }

                        val editor = prefs.edit()
                        editor.putStringSet(category, hashSetOf())
                        editor.apply()
                    }

                    selectedCategories = mutableListOf()
                    resetAdapter?.setData(buildRows(info))
                    resetAdapter?.notifyDataSetChanged()
                    checkButton()
                }
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the selection and the mode so onCreate can restore them when the activity is
        // recreated.
        outState.putStringArrayList(STATE_SELECTED_CATEGORIES, ArrayList(selectedCategories))
        outState.putSerializable(STATE_RESET_TYPE, resetType)
        super.onSaveInstanceState(outState)
    }

    /**
     * Keeps the button label and clickability in step with the selection; called after each change
     * to selectedCategories.
     */
    private fun checkButton() {
        val button = this.findViewById<Button>(R.id.reset_progress_button)
        button?.apply {
            if (selectedCategories.isEmpty()) {
                if (resetType == ResetActivityType.RESET_PROGRESS) {
                    text = "Выберите категории для сброса прогресса"
                } else {
                    text = "Выберите категории для сброса избранного"
                }
                isClickable = false
            } else {
                if (resetType == ResetActivityType.RESET_PROGRESS) {
                    text = "Cбросить прогресс"
                } else {
                    text = "Cбросить избранное"
                }
                isClickable = true
            }
        }
    }

    /**
     * Toggles select-all: if the marker is present everything is deselected, otherwise every
     * visible key plus the marker is selected. With visible A and B and only A selected, the
     * result is [A, B, all].
     */
    private fun onAllItemClick() {
        val info = Storage.getInfo(context = this) ?: return

        if (selectedCategories.contains("all")) {
            selectedCategories = mutableListOf()
        } else {
            val visibleCategories = getVisibleCategories(info)
                .map { it.key }
                .toMutableList()

            visibleCategories.add("all")
            selectedCategories = visibleCategories
        }

        checkButton()

        resetAdapter?.setData(buildRows(info))
        resetAdapter?.notifyDataSetChanged()
    }

    /**
     * Toggles one key, then re-derives the marker from the new selection. With visible A and B and
     * A selected, tapping B gives [A, B, all]; tapping B again removes both B and the marker.
     */
    private fun onListItemClick(resetCellDataModel: ResetCellDataModel) {
        if (resetCellDataModel is ResetCellDataModel.ResetCell) {
            val categoryKey = resetCellDataModel.categoryKey
            if (selectedCategories.contains(categoryKey)) {
                selectedCategories.remove(categoryKey)
            } else {
                selectedCategories.add(categoryKey)
            }

            checkButton()

            val info = Storage.getInfo(context = this) ?: return

            if (isAllSelected(info)) {
                selectedCategories.add("all")
            } else if (selectedCategories.contains("all")) {
                selectedCategories.remove("all")
            }

            resetAdapter?.setData(buildRows(info))
            resetAdapter?.notifyDataSetChanged()
        }
    }

    // True when every visible category is selected
    private fun isAllSelected(info: Info): Boolean {
        // Because all on an empty list is true, this also reports true when no category is
        // visible.
        return getVisibleCategories(info).map {
            it.key
        }.all { it in selectedCategories }
    }

    /**
     * Walks groups, then sections, then each section's category keys, keeping that order. Archived
     * or hidden sections are skipped, and a key is dropped when no stored category matches it or
     * when that category is hidden in its section.
     */
    private fun getVisibleCategories(info: Info): List<Category> {
        val visibleCategories = mutableListOf<Category>()
        val sectionPreferenceManager = SectionPreferenceManager.getInstance(this@ResetProgressActivity)
        for (group in info.groups) {
            for (section in group.sections) {
                if (!section.is_archived && sectionPreferenceManager.isSectionVisible(section.key)) {
                    for (categoryKey in section.categories_keys) {
                        val category = Storage.categories.firstOrNull { it.key == categoryKey && sectionPreferenceManager.isCategoryVisible(section.key, it.key) } ?: continue
                        visibleCategories.add(category)
                    }
                }
            }
        }

        return visibleCategories
    }

    /**
     * Rows come in a fixed order: the select-all row first, one row per visible category titled as
     * prefix, period and title, then a trailing empty row. Each highlight flag is read from
     * selectedCategories.
     */
    private fun buildRows(info: Info): List<ResetCellDataModel> {
        val result: MutableList<ResetCellDataModel> = mutableListOf()
        result.add(ResetCellDataModel.ResetCellAll(title = "Выбрать все категории", setStroke = selectedCategories.contains("all")))

        val visibleCategories = getVisibleCategories(info)

        visibleCategories.forEach { category ->
            result.add(ResetCellDataModel.ResetCell(title = "${category.title_prefix}. ${category.title}", setStroke = selectedCategories.contains(category.key), categoryKey = category.key))
        }

        result.add(ResetCellDataModel.ResetCellEmpty(title = ""))
        return result
    }

    private companion object {
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        const val STATE_SELECTED_CATEGORIES = "state_selected_categories"
        const val STATE_RESET_TYPE = "state_reset_type"
    }
}
