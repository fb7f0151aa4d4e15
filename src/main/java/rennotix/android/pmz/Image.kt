/*
 * Image entry with a required mode and optional path and rename fields.
 */
package rennotix.android.pmz

data class Image(
	val file_path: String?,
	val mode: String,
	val renamed_from: String?,
	val renamed_to: String?
)
