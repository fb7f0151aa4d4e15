/*
 * Keyed, titled group holding an ordered list of Section values.
 */
package rennotix.android.pmz

data class Group(
	val key: String,
	val sections: List<Section>,
	val title: String
)
