package rennotix.android.pmz

/**
 * Reply of the code server's quick validation: the activation code, absent when none is issued.
 */
data class ResponseValidateCodeQuick(
    val code: String?
)
