/*
 * Lists four plain constants with no fields or behaviour.
 */
package rennotix.android.pmz

enum class ButtonTextEndType {
    WORK_ON_MISTAKE,
    START_AGAIN,
    MY_MISTAKES,
    EXIT
}
