/*
 * Default test limits, where only the time in seconds may be null.
 */
package rennotix.android.pmz

data class TestConfigDefaults(
    val time_in_seconds: Int?,
    val questions_amount: Int,
    val max_errors: Int
)
