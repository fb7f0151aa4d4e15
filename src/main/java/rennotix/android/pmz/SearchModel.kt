/*
 * Sealed list items for search results: a section header or a matched question row, each
 * identified by an id.
 */
package rennotix.android.pmz

sealed interface SearchModel {
    val id: String

    data class SearchHeader(
        override val id: String,
        val title: String
    ) : SearchModel

    data class SearchQuestion(
        override val id: String,
        val question: Question,
        val questionNumber: Int,
        val searchQuery: String
    ) : SearchModel
}
