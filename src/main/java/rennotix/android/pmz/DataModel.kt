/*
 * Defines a closed set of row variants, one per kind of question content, so a `when` over
 * DataModel can be checked for exhaustiveness.
 */
package rennotix.android.pmz

sealed class DataModel {
    data class QuestionTitle(val title: String): DataModel()
    data class QuestionImage(val imageName: String): DataModel()
    data class QuestionAnswerChoice(val answerChoice: String, val isUserChoice: Boolean, val isAnswered: Boolean): DataModel()
    /**
     * isPreAnswered defaults to false, so callers may omit it; questionAnswerState may be null.
     */
    data class QuestionExplanation(val answerChoice: String, val isUserChoice: Boolean, val questionAnswerState: QuestionAnswerState?, val isPreAnswered: Boolean = false): DataModel()
    data class QuestionBottomView(val buttonState: ButtonState): DataModel()
    data class QuestionDescription(val description: String): DataModel()
    data class EmptyCell(val title: String) : DataModel()
}
