/*
 * Library list rows: either a section header or a keyed document entry.
 */
package rennotix.android.pmz

sealed class LibraryDataModel {
    data class LibraryHeader(val title: String) : LibraryDataModel()
    data class LibraryItem(val title: String, val key: String) : LibraryDataModel()
}
