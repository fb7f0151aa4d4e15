package rennotix.android.pmz

/**
 * Rows of ResetProgressActivity: one per category, the select-all row and the empty row at the
 * end. setStroke marks a selected row.
 */
sealed class ResetCellDataModel {
    data class ResetCell(val title: String, val setStroke: Boolean, val categoryKey: String) : ResetCellDataModel()
    data class ResetCellAll(val title: String, val setStroke: Boolean) : ResetCellDataModel()
    data class ResetCellEmpty(val title: String) : ResetCellDataModel()
}
