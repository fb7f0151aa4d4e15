/*
 * Holds one category's display data, its questions and section keys; description and
 * is_titles_only may be null.
 */
package rennotix.android.pmz

data class Category(
    val description: String?,
    val icon_name: String,
    val icon_path: String,
    val is_active: Boolean,
    val key: String,
    val questions: List<Question>,
    val sections_keys: List<String>,
    val title: String,
    val title_prefix: String,
    val is_titles_only: Boolean?,
)
