/*
 * Defines one data-only model per kind of row in a sectioned list, with headers, hints and several
 * progress rows. Each data class compares equal by all of its constructor fields.
 */
package rennotix.android.pmz

/**
 * Because the class is sealed, a when over it can cover every variant without an else branch, and
 * adding a variant makes such exhaustive whens stop compiling until they handle it.
 */
sealed class SectionDataModel {
    data class SectionHeader(val title: String): SectionDataModel()
    data class SectionRowItem(val type: SectionRowItemType?, val title: String, val subTitle: String, val imageName: String): SectionDataModel()
    data class SectionRowItemOnlyList(val title: String, val subTitle: String, val sectionKey: String?, val categoryKey: String?): SectionDataModel()
    /**
     * Nothing here ties bottomViewText to isNeedShowBottomView, so the text may be null even when
     * the flag is true.
     */
    data class SectionRowItemProgress(val title: String, val subTitle: String, val sectionKey: String?, val categoryKey: String?, val imageName: String, val progress: Int, val isNeedShowBottomView: Boolean, val bottomViewText: String?): SectionDataModel()
    data class SectionRowItemProgressWithoutIcon(val title: String, val subTitle: String, val sectionKey: String?, val categoryKey: String?, val progress: Int): SectionDataModel()
    data class SectionRowItemProgressOnlyTitle(val title: String, val orderNumber: Int, val sectionKey: String?, val categoryKey: String?, val imageName: String?, val progress: Int): SectionDataModel()
    /**
     * progress is numeric, while count and percent hold their values as strings.
     */
    data class SectionProgressHeader(val title: String, val progress: Int, val count: String, val percent: String): SectionDataModel()
    data class SectionRowItemLastSavedTest(val title: String): SectionDataModel()
    data class SectionRowItemOnlyTitle(val title: String): SectionDataModel()
    data class SectionRowItemNews(val title: String): SectionDataModel()
    data class SectionRangeItem(val title: String, val orderNumber: Int, val categoryKey: String, val progress: Int, val hasSavedTest: Boolean): SectionDataModel()
    data class SectionHint(val text: String): SectionDataModel()
}
