/*
 * Immutable record for one section in the loaded info: its display text, icon, status flags,
 * purchase ids and the ordered category keys it contains.
 */
package rennotix.android.pmz

data class Section (
    val categories_folder: String,
    val categories_keys: List<String>,
    val description: String?,
    val group_key: String,
    val icon_name: String,
    val icon_path: String,
    val is_active: Boolean,
    val is_archived: Boolean,
    val key: String,
    val purchase_ids: PurchaseIds,
    val test: Any,
    val title: String,
    val title_prefix: String
)
