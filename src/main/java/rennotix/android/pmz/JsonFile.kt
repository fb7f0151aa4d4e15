/*
 * Describes one JSON file by its path and a mode string.
 */
package rennotix.android.pmz

data class JsonFile(val file_path: String,
                    val mode: String)
