package rennotix.android.pmz

/**
 * Holds a test's questions and state. The category, section and timer fields stay null unless
 * passed.
 */
data class AppTest(
    var appQuestions: MutableList<AppQuestion>,         // вопросы теста
    var originalClearQuestions: List<Question>,
    var categoryKey: String? = null,                     // строковый ключ категории
    var sectionKey: String? = null,                      // строковый ключ раздела
    var testState: TestState,                            // состояние теста
    var lastTag: Int,                                    // Тэг теста
    var workOnMistakes: Boolean,
    var blitzRemainingSeconds: Int? = null, // оставшиеся секунды блица
    var examElapsedSeconds: Int? = null // прошедшие секунды экзамена
)
