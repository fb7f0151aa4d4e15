/*
 * Declares the callbacks a question screen uses to reach its host: back, settings, bottom-button
 * and answer clicks, and nullable question lookup by position.
 */
package rennotix.android.pmz.testPage

import android.app.Dialog
import rennotix.android.pmz.AppQuestion
import rennotix.android.pmz.ButtonState

interface QuestionFragmentInterfacer {
    fun clickOnBack()
    fun clickOnBottomView(question: AppQuestion, buttonState: ButtonState)
    fun clickOnChoiceAnswer(question: AppQuestion)
    fun clickOnSettings(onShown: (dialog: Dialog) -> Unit)
    fun getQuestion(position: Int): AppQuestion?
}
