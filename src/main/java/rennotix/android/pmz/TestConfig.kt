/*
 * Immutable test settings whose two flags are required, with defaults, question count and time
 * optional.
 */
package rennotix.android.pmz

data class TestConfig(
    val is_test_allowed_in_sections: Boolean,
    val is_with_test_by_all: Boolean,
    val default: TestConfigDefaults?,
    val questions_amount: Int?,
    val time: Int?
)
