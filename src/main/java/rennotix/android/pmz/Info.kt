/*
 * Versioned, named set of groups plus test configuration; access-denial flag is nullable.
 */
package rennotix.android.pmz

data class Info(
    val groups: List<Group>,
    val name: String,
    val test_config: TestConfig,
    val version: Int,
    val is_app_access_should_be_denied: Boolean?
)
