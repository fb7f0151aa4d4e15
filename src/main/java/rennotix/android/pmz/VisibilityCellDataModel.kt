/*
 * Sealed set of list-cell models: section and category cells carry their keys and a mutable
 * setStroke flag, and empty cells carry only a title.
 */
package rennotix.android.pmz

sealed class VisibilityCellDataModel {
    data class SectionCell(
        val title: String,
        val sectionKey: String,
        var setStroke: Boolean
    ) : VisibilityCellDataModel()

    data class CategoryCell(
        val title: String,
        val sectionKey: String,
        val categoryKey: String,
        var setStroke: Boolean
    ) : VisibilityCellDataModel()

    data class EmptyCell(
        val title: String
    ) : VisibilityCellDataModel()
}
