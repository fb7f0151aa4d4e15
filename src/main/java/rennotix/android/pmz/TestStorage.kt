/*
 * Holds question lists in process-wide mutable fields. clearAll sets all four back to null, so
 * readers must handle null.
 */
package rennotix.android.pmz

object TestStorage {
    var QUESTIONS: List<Question>? = null
    var APP_QUESTIONS: List<AppQuestion>? = null
    var MISTAKES_QUESTIONS: List<AppQuestion>? = null
    var START_AGAIN_QUESTIONS: List<AppQuestion>? = null

    fun clearAll() {
        QUESTIONS = null
        APP_QUESTIONS = null
        MISTAKES_QUESTIONS = null
        START_AGAIN_QUESTIONS = null
    }

}
