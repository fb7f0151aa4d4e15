/*
 * Declares the callbacks a question page makes: a tap on an answer choice, and a tap on the bottom
 * button along with its state.
 */
package rennotix.android.pmz

interface QuestionFragmentInterfacer {
    fun clickOnChoiceAnswer(appQuestion: AppQuestion)

    fun clickOnBottomView(appQuestion: AppQuestion, buttonState: ButtonState)
}
