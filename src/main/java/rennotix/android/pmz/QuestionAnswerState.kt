package rennotix.android.pmz

/**
 * Whether an explanation row marks the user's answer as right or wrong.
 */
enum class QuestionAnswerState {
    RIGHT_ANSWER, WRONG_ANSWER
}
