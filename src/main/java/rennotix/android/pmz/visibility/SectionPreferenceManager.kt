/*
 * Keeps visibility settings for sections and their categories in SharedPreferences, storing each
 * map as a JSON string under its own key. At both levels, a default map built from section data
 * sits beside a user override map. The visibility checks read the override first, then the
 * default, then fall back to visible. reconcile rebuilds the defaults from the current sections
 * and drops state for section keys that are gone, while each setter writes its map back at once. A
 * single shared instance comes from getInstance.
 */
package rennotix.android.pmz.visibility

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import rennotix.android.pmz.Section

// SectionPreferenceManager with key-based overrides
class SectionPreferenceManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("section_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val keyDefaults = "sectionDefaultArchived"
    private val keyOverrides = "sectionOverrides"
    private val keyCategoryDefaults = "categoryDefaultVisibility"
    private val keyCategoryOverrides = "categoryOverrides"

    /**
     * All four maps are read once at construction; later changes live in memory until a save
     * helper writes them back.
     */
    var defaultArchivedByKey: MutableMap<String, Boolean> = loadMap(keyDefaults)
    var overridesByKey: MutableMap<String, Boolean> = loadMap(keyOverrides)
    var defaultCategoryVisibility: MutableMap<String, MutableMap<String, Boolean>> = loadNestedMap(keyCategoryDefaults)
    var categoryOverrides: MutableMap<String, MutableMap<String, Boolean>> = loadNestedMap(keyCategoryOverrides)

    fun reconcile(sections: List<Section>) {
        // If two sections share a key, associate keeps the last one's archived flag.
        val currentKeys = sections.associate { it.key to it.is_archived }

        // Only keys from the old defaults are checked, so an override whose key never appeared in
        // the defaults survives this cleanup.
        defaultArchivedByKey.keys.minus(currentKeys.keys)
            .forEach {
                println("removed key $it")
                defaultArchivedByKey.remove(it)
                overridesByKey.remove(it)
                defaultCategoryVisibility.remove(it)
                categoryOverrides.remove(it)   // clean up overrides too
            }

        // Replace defaults with full current keys
        defaultArchivedByKey = currentKeys.toMutableMap()

        saveSectionDefaults()

        // Initialize category defaults for all sections (even new ones)
        val newCategoryDefaults = mutableMapOf<String, MutableMap<String, Boolean>>()
        for (section in sections) {
            // Every category starts visible; a section's archived flag is not applied at category
            // level.
            newCategoryDefaults[section.key] = section.categories_keys.associateWith { true }.toMutableMap()
        }
        defaultCategoryVisibility = newCategoryDefaults

        saveCategoryDefaults()


        // Overrides are saved here because the cleanup above may have removed entries from them.
        saveSectionOverrides()
        saveCategoryOverrides()
    }

    /**
     * Example: with no override and is_archived true this gives false, an override of true gives
     * true, and an unknown key gives true.
     */
    fun isSectionVisible(key: String) = overridesByKey[key] ?: !(defaultArchivedByKey[key] ?: false)
    fun setSectionOverride(visible: Boolean, key: String) {
        overridesByKey[key] = visible
        saveSectionOverrides()
    }

    fun isCategoryVisible(sectionKey: String, categoryKey: String) =
        categoryOverrides[sectionKey]?.get(categoryKey)
            ?: defaultCategoryVisibility[sectionKey]?.get(categoryKey)
            ?: true

    fun setCategoryOverride(visible: Boolean, sectionKey: String, categoryKey: String) {
        // getOrPut creates the inner map on a section's first category override.
        categoryOverrides.getOrPut(sectionKey) { mutableMapOf() }[categoryKey] = visible
        saveCategoryOverrides()
    }

    /**
     * Only overrides are cleared; the defaults stay, so visibility falls back to the section data.
     */
    fun resetToFactorySettings(){
        overridesByKey.clear()
        categoryOverrides.clear()
        saveSectionOverrides()
        saveCategoryOverrides()
    }

    // Helpers
    private inline fun <reified T> load(key: String): T? {
        val json = prefs.getString(key, null) ?: return null
        // Because T is reified, the anonymous TypeToken captures the full generic type, letting
        // Gson build typed nested maps.
        val type = object : TypeToken<T>() {}.type
        return gson.fromJson(json, type)
    }

    private fun loadMap(key: String): MutableMap<String, Boolean> =
        load<Map<String, Boolean>>(key)?.toMutableMap() ?: mutableMapOf()

    private fun loadNestedMap(key: String): MutableMap<String, MutableMap<String, Boolean>> =
        load<Map<String, Map<String, Boolean>>>(key)
            ?.mapValues { it.value.toMutableMap() }
            ?.toMutableMap()
            ?: mutableMapOf()

    private fun saveSectionDefaults() =
        prefs.edit().putString(keyDefaults, gson.toJson(defaultArchivedByKey)).apply()
    private fun saveSectionOverrides() =
        prefs.edit().putString(keyOverrides, gson.toJson(overridesByKey)).apply()
    private fun saveCategoryDefaults() =
        prefs.edit().putString(keyCategoryDefaults, gson.toJson(defaultCategoryVisibility)).apply()
    private fun saveCategoryOverrides() =
        prefs.edit().putString(keyCategoryOverrides, gson.toJson(categoryOverrides)).apply()

    companion object {
        @Volatile private var INSTANCE: SectionPreferenceManager? = null
        fun getInstance(context: Context) = INSTANCE ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances; applicationContext keeps no Activity alive.
            INSTANCE ?: SectionPreferenceManager(context.applicationContext).also { INSTANCE = it }
        }
    }
}
