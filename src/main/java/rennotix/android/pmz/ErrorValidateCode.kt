/*
 * Carries a list of Error values as one object.
 */
package rennotix.android.pmz

data class ErrorValidateCode(
    val errors: List<Error>
)
