/*
 * Holds the search screen state and turns the query, the selected categories, the loaded
 * categories and an optional single-category scope into a list of headers and question rows. The
 * UI sends input through setQuery, toggleCategory and setScopedCategory, and each change re-runs
 * buildResults off the main thread through the combined results flow. Categories are loaded at
 * construction and again on reloadCategories. After each load the selection is pruned to keys that
 * still exist and written back to Storage.chosenCategories.
 */
package rennotix.android.pmz

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import rennotix.android.pmz.SearchModel.SearchHeader
import rennotix.android.pmz.SearchModel.SearchQuestion
import rennotix.android.pmz.visibility.SectionPreferenceManager

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    /**
     * Starts from the keys saved in Storage, so earlier picks carry over to a new instance.
     */
    private val _selected = MutableStateFlow(Storage.chosenCategories.map { it.key }.toSet())
    val selected: StateFlow<Set<String>> = _selected

    private val _allCategories = MutableStateFlow<List<Category>>(emptyList())
    val allCategories: StateFlow<List<Category>> = _allCategories

    // Когда не null — ищем только в этой категории.
    private val _scopedCategoryKey = MutableStateFlow<String?>(null)
    val scopedCategoryKey: StateFlow<String?> = _scopedCategoryKey


    private val helpText =
        "Вы можете искать вопросы в разных категориях. Для этого нажмите на соответствующую категорию выше (можно выбрать несколько).\n\n" +
                "Если вы не выберите категорию, поиск произойдет по всем категориям — " +
                "обратите внимание, что в этом случае, поиск будет очень медленный."

    private val emptyText =
        "По вашему запросу ничего не найдено. Попробуйте изменить текст или поискать в другой категории"

    init {
        loadCategories()
    }

    /**
     * combine emits only once every source has a value. The debounce passes on only the last query
     * typed within 300 ms, so typing "abc" quickly runs one search for "abc". The flow starts with
     * the first collector and holds an empty list until then.
     */
    val results: StateFlow<List<SearchModel>> = combine(
        _query.debounce(300),
        _selected,
        _allCategories,
        _scopedCategoryKey
    ) { q, s, cats, scopedKey ->
        buildResults(q, s, cats, scopedKey)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun setQuery(q: String) { _query.value = q }

    fun reloadCategories() { loadCategories() }

    fun setScopedCategory(key: String?) { _scopedCategoryKey.value = key }

    fun toggleCategory(key: String) {
        // add returns false when the key is already present, so the key is removed instead. The
        // update is atomic, so a category reload running at the same time does not overwrite it.
        _selected.update { s -> s.toMutableSet().apply { if (!add(key)) remove(key) } }
        // Only categories present in the loaded list are saved, so a toggled key that is not
        // loaded is kept in the selection but never persisted.
        Storage.chosenCategories = _allCategories.value
            .filter { it.key in _selected.value }.toMutableList()
    }

    private fun loadCategories() {
        // Walks groups, then sections, then their category keys. It skips archived or hidden
        // sections, keys that have no entry in Storage.categories, and hidden categories.
        viewModelScope.launch(Dispatchers.Default) {
            val app = getApplication<Application>()
            val foundCategories = mutableListOf<Category>()
            val appInfo = Storage.getInfo(app)
            if (appInfo != null) {
                val secPrefs = SectionPreferenceManager.getInstance(app)
                for (group in appInfo.groups) {
                    for (section in group.sections) {
                        if (section.is_archived
                            || !secPrefs.isSectionVisible(section.key)) continue
                        for (ck in section.categories_keys) {
                            val cat = Storage.categories.firstOrNull { it.key == ck }
                                ?: continue
                            if (!secPrefs.isCategoryVisible(section.key, cat.key)) continue
                            // A null is_titles_only counts as searchable. Only an explicit true
                            // excludes the category.
                            if (cat.is_titles_only != true) foundCategories.add(cat)
                        }
                    }
                }
            }
            _allCategories.value = foundCategories
            // Убираем несуществующие выбранные ключи
            val validKeys = foundCategories.map { it.key }.toSet()
            // updateAndGet prunes atomically and returns the exact set that was stored, so the
            // saved list matches the published selection.
            val prunedSelected = _selected.updateAndGet { s -> s.filter { it in validKeys }.toSet() }
            Storage.chosenCategories = foundCategories
                .filter { it.key in prunedSelected }
                .toMutableList()
        }
    }

    private fun buildHelpList(scopedCategoryKey: String?): List<SearchModel> = listOf(
        SearchHeader(
            id = "help",
            title = if (scopedCategoryKey == null) helpText
                    else "Введите текст вопроса, чтобы искать только внутри текущей категории."
        )
    )

    private fun buildEmptyList(): List<SearchModel> = listOf(
        SearchHeader(id = "empty", title = emptyText)
    )

    private fun buildResults(
        query: String,
        selected: Set<String>,
        categories: List<Category>,
        scopedCategoryKey: String?
    ): List<SearchModel> {
        // A blank or whitespace-only query never searches. It shows help text that depends on
        // whether a scope is set.
        if (query.isBlank()) return buildHelpList(scopedCategoryKey)
        // If the scoped key is not among the loaded categories, there are no targets and the empty
        // message is shown.
        val targets = when {
            // Если задана scoped-категория — ищем только в ней (без проверки selected)
            scopedCategoryKey != null -> categories.filter { it.key == scopedCategoryKey }
            selected.isEmpty() -> categories
            else -> categories.filter { it.key in selected }
        }
        val out = mutableListOf<SearchModel>()
        for (cat in targets) {
            // Ищем совпадения по заголовку вопроса
            val hits = cat.questions.filter { question ->
                question.title.contains(query, ignoreCase = true)
            }
            if (hits.isEmpty()) continue
            out += SearchHeader(
                id = "hdr_${cat.key}",
                title = "${cat.title_prefix}. ${cat.title}"
            )
            for (h in hits) {
                // The number is the question's 1-based position in its category. A hit at index 2
                // gets 3. With duplicate ids, the first match's position is used.
                val num = cat.questions.indexOfFirst { it.id == h.id } + 1

                // The category key is part of the id, so the same question id found in two
                // categories still gives distinct items.
                out += SearchQuestion(
                    id = "q_${cat.key}_${h.id}",
                    question = h.copy(categoryKey = cat.key),
                    questionNumber = num,
                    searchQuery = query
                )
            }
        }
        // The empty message appears only when no target category had a hit.
        return if (out.isEmpty()) buildEmptyList() else out
    }
}
