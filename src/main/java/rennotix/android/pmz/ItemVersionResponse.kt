/*
 * Pairs optional lists of images and JSON files; either may be null.
 */
package rennotix.android.pmz

data class ItemVersionResponse(
    val images: List<Image>?,
    val json_files: List<JsonFile>?
)
