/*
 * Declares three button states: NEXT, ANSWER and FINISH.
 */
package rennotix.android.pmz

enum class ButtonState {
    NEXT, ANSWER, FINISH
}
