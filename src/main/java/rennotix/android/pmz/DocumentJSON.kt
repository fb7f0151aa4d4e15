/*
 * Document record where only content is mutable and missing strings default to empty.
 */
package rennotix.android.pmz

data class DocumentJSON(
	var content: String? = null,
	val description: String? = null,
	val key: String = "",
	val short_title: String = "",
	val title: String = "",
	val assetPath: String = ""
)
