package rennotix.android.pmz.db

/**
 * Answer tallies for one question in one category; last-attempt fields are nullable.
 */
data class QuestionStat(
    val questionID: String,
    val categoryKey: String,
    val correctCount: Int,
    val wrongCount: Int,
    /**
     * Whether the user's most recent answer for this question was correct.
     */
    val lastResult: Boolean?,
    val lastAttempt: Long?,
)
