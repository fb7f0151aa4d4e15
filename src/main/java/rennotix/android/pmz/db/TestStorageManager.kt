/*
 * Keeps a category's in-progress tests as JSON files under filesDir/tests/<categoryKey>. It also
 * keeps small SharedPreferences records, whose names end in the category key, holding the last
 * saved test key and pre-answered indexes. Writes go through a temporary file that is then moved
 * over the target, and reads give null when a file is missing or cannot be parsed.
 * getReconciledTest compares a loaded test with the category's current questions in Storage: it
 * drops, refreshes or appends questions, deletes the file when nothing usable remains, and
 * rewrites it only if the result differs. Chunk tests use keys of the form "chunk_N", each
 * covering a slice of 20 questions.
 */
package rennotix.android.pmz.db

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets
import rennotix.android.pmz.AppQuestion
import rennotix.android.pmz.AppTest
import rennotix.android.pmz.Question
import rennotix.android.pmz.Storage
import rennotix.android.pmz.TestState

class TestStorageManager(
    private val context: Context,
    private val categoryKey: String,
) {
    private val gson = Gson()
    /**
     * mkdirs runs once, at construction, so later writes into this directory need no further
     * setup.
     */
    private val testsDir: File = File(context.filesDir, "tests/$categoryKey").apply { mkdirs() }

    private val testFile = File(testsDir, "test.json")
    private val examFile = File(testsDir, "exam.json")
    private val marathonFile = File(testsDir, "marathon.json")
    private val blitzFile = File(testsDir, "blitz.json")
    private val ultraMarathonFile = File(testsDir, "ultra_marathon.json")
    private val favouritesFile = File(testsDir, "favourites.json")
    private val topMistakesFile = File(testsDir, "top_mistakes.json")

    /**
     * saveTest and clearTest hold this lock, so a file change and its last-saved-key update happen
     * together.
     */
    private val lock = Any()

    companion object {
        private const val PREF_LAST_SAVED_TEST = "last_saved_test"
        private const val PREF_LAST_SAVED_KEY = "key"

        private const val PREF_PRE_ANSWERED = "pre_answered"
        private const val PREF_PRE_ANSWERED_INDEX = "index"
    }

    /**
     * The name joins the prefix and the category key; for category "abc", chunk 2's pre-answered
     * record is "pre_answered_chunk_2_abc".
     */
    private fun prefs(name: String) =
        context.getSharedPreferences("${name}_$categoryKey", Context.MODE_PRIVATE)

    /**
     * Lowercases, then turns each character outside a-z, 0-9, underscore and hyphen into an
     * underscore: "My Test!" becomes "my_test_".
     */
    private fun sanitize(key: String): String {
        return key.lowercase()
            .replace(Regex("[^a-z0-9_\\-]"), "_")
    }

    // Writes into a temporary file first and then moves it over the target.
    private fun writeAtomic(target: File, writeContent: (Appendable) -> Unit) {
        // The temporary file sits next to the target, named after it with ".tmp" added.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        try {
            temporary.bufferedWriter(Charsets.UTF_8).use(writeContent)
            try {
                // An atomic replace is tried first; a plain replacing move is used only when
                // atomic moves are unsupported.
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } catch (throwable: Exception) {
            // Any failure removes the leftover .tmp file and rethrows, so the caller still sees
            // the error.
            if (temporary.exists()) temporary.delete()
            throw throwable
        }
    }

    private fun write(file: File, data: AppTest) {
        writeAtomic(file) { writer ->
            gson.toJson(data, writer)
        }
    }

    /**
     * Missing files and any read or parse failure both give null.
     */
    private fun read(file: File): AppTest? {
        if (!file.exists()) return null

        return runCatching {
            file.reader(Charsets.UTF_8).use { reader ->
                gson.fromJson(reader, AppTest::class.java)
            }
        }.getOrNull()
    }

    private fun delete(file: File) {
        if (file.exists()) file.delete()
    }

    /**
     * The fixed keys map to their own files; any other key, such as "chunk_3", is sanitized,
     * giving "chunk_3.json".
     */
    private fun fileForKey(key: String): File {
        return when (key) {
            "test" -> testFile
            "exam" -> examFile
            "marathon" -> marathonFile
            "blitz" -> blitzFile
            "ultra_marathon" -> ultraMarathonFile
            "favourites" -> favouritesFile
            "top_mistakes" -> topMistakesFile
            else -> File(testsDir, "${sanitize(key)}.json")
        }
    }

    /**
     * With the default saveLast, the key becomes the last saved test; reconciliation passes false
     * so that reloading a test does not move that pointer.
     */
    fun saveTest(appTest: AppTest, key: String, saveLast: Boolean = true) {
        synchronized(lock) {
            write(fileForKey(key), appTest)

            if (saveLast) {
                saveLastSavedTest(key)
            }
        }
    }

    fun getTest(key: String): AppTest? {
        return read(fileForKey(key))
    }

    /**
     * If reconciliation throws, the saved file is deleted and null is returned instead of the
     * exception.
     */
    fun getReconciledTest(key: String): AppTest? {
        val savedTest = getTest(key) ?: return null

        return runCatching {
            reconcileSavedTest(key, savedTest)
        }.getOrElse {
            clearTest(key)
            null
        }
    }

    /**
     * currentQuestionsForSavedTest strips the "chunk_" prefix from this key to recover the index.
     */
    fun chunkTestKey(chunkIndex: Int): String = "chunk_$chunkIndex"

    fun clearTest(key: String) {
        synchronized(lock) {
            delete(fileForKey(key))

            val pref = prefs(PREF_LAST_SAVED_TEST)
            // The pointer is removed only when it names this key, so clearing some other test
            // leaves it in place.
            if (pref.getString(PREF_LAST_SAVED_KEY, null) == key) {
                pref.edit().remove(PREF_LAST_SAVED_KEY).apply()
            }
        }
    }

    fun saveLastSavedTest(key: String) {
        prefs(PREF_LAST_SAVED_TEST)
            .edit()
            .putString(PREF_LAST_SAVED_KEY, key)
            .apply()
    }

    fun getLastSavedTest(): AppTest? {
        return getReconciledLastSavedTest()
    }

    /**
     * Null when no key is recorded; a recorded key whose file is gone also gives null through
     * getTest.
     */
    fun getReconciledLastSavedTest(): AppTest? {
        val key = prefs(PREF_LAST_SAVED_TEST)
            .getString(PREF_LAST_SAVED_KEY, null)
            ?: return null

        return getReconciledTest(key)
    }

    fun savePreAnsweredIndex(index: Int) {
        prefs(PREF_PRE_ANSWERED)
            .edit()
            .putInt(PREF_PRE_ANSWERED_INDEX, index)
            .apply()
    }

    fun savePreAnsweredChunkIndex(chunkIndex: Int, index: Int) {
        prefs("${PREF_PRE_ANSWERED}_chunk_$chunkIndex")
            .edit()
            .putInt(PREF_PRE_ANSWERED_INDEX, index)
            .apply()
    }

    fun getPreAnsweredIndex(): Int? {
        val prefs = prefs(PREF_PRE_ANSWERED)

        // contains tells "never saved" (null) apart from a stored 0.
        return if (prefs.contains(PREF_PRE_ANSWERED_INDEX)) {
            prefs.getInt(PREF_PRE_ANSWERED_INDEX, 0)
        } else {
            null
        }
    }

    fun getPreAnsweredChunkIndex(chunkIndex: Int): Int? {
        val prefs = prefs("${PREF_PRE_ANSWERED}_chunk_$chunkIndex")

        return if (prefs.contains(PREF_PRE_ANSWERED_INDEX)) {
            prefs.getInt(PREF_PRE_ANSWERED_INDEX, 0)
        } else {
            null
        }
    }

    // Brings a saved test in line with the current question data; persists it again only when something changed.
    private fun reconcileSavedTest(key: String, savedTest: AppTest): AppTest? {
        // A category no longer listed in Storage makes the saved test unusable, so it is deleted.
        val category = Storage.categories.firstOrNull { it.key == categoryKey } ?: run {
            clearTest(key)
            return null
        }
        val categoryQuestions = category.questions
        val testQuestions = currentQuestionsForSavedTest(key, savedTest, categoryQuestions)
        // An empty source, from a non-numeric chunk key or a chunk index past the end, clears the
        // test.
        if (testQuestions.isEmpty()) {
            clearTest(key)
            return null
        }

        val currentQuestionsById = testQuestions.associateBy { it.id }
        // Saved order is kept; questions whose ID has left the source are dropped and the rest are
        // refreshed.
        val reconciledQuestions = savedTest.appQuestions.mapNotNull { appQuestion ->
            val currentQuestion = currentQuestionsById[appQuestion.originalQuestion.id]
                ?: return@mapNotNull null

            reconcileQuestion(
                savedQuestion = appQuestion,
                currentQuestion = currentQuestion,
                categoryKey = category.key
            )
        }.toMutableList()

        // Full-category and chunk tests also get newly added source questions appended,
        // unanswered. For example, a chunk saved with 18 questions that now has 20 gains 2 at the
        // end. Tests in other states keep only their surviving questions.
        if (
            savedTest.testState == TestState.TEST_CATEGORY ||
            savedTest.testState == TestState.TEST_CHUNK
        ) {
            val includedQuestionIds = reconciledQuestions
                .map { it.originalQuestion.id }
                .toSet()

            testQuestions
                .filterNot { includedQuestionIds.contains(it.id) }
                .forEach { question ->
                    reconciledQuestions.add(
                        createFreshAppQuestion(
                            question = question,
                            categoryKey = category.key
                        )
                    )
                }
        }

        if (reconciledQuestions.isEmpty()) {
            clearTest(key)
            return null
        }

        // The list is non-empty at this point, so lastIndex is at least 0; a lastTag of 25 with 20
        // questions becomes 19.
        val reconciledLastTag = savedTest.lastTag.coerceIn(
            minimumValue = 0,
            maximumValue = reconciledQuestions.lastIndex
        )

        val reconciledTest = savedTest.copy(
            reconciledQuestions,
            reconciledQuestions.map { it.originalQuestion },
            lastTag = reconciledLastTag
        )

        // The test is rewritten only if its size, lastTag or ID order changed, or if any question
        // differs from its saved form.
        if (
            reconciledQuestions.size != savedTest.appQuestions.size ||
            reconciledLastTag != savedTest.lastTag ||
            reconciledQuestions.map { it.originalQuestion.id } !=
            savedTest.appQuestions.map { it.originalQuestion.id } ||
            !reconciledQuestions.zip(savedTest.appQuestions).all { (reconciled, saved) ->
                reconciled == saved
            }
        ) {
            saveTest(reconciledTest, key, saveLast = false)
        }

        return reconciledTest
    }

    private fun currentQuestionsForSavedTest(
        key: String,
        savedTest: AppTest,
        categoryQuestions: List<Question>
    ): List<Question> {
        // Every state except TEST_CHUNK draws on the whole category.
        if (savedTest.testState != TestState.TEST_CHUNK) {
            return categoryQuestions
        }

        val chunkIndex = key.removePrefix("chunk_").toIntOrNull() ?: return emptyList()
        // Chunk 2 is questions 40–59; the last chunk may be shorter, and an out-of-range index
        // gives an empty list.
        return categoryQuestions.chunked(20).getOrNull(chunkIndex).orEmpty()
    }

    private fun reconcileQuestion(
        savedQuestion: AppQuestion,
        currentQuestion: Question,
        categoryKey: String
    ): AppQuestion {
        // Saved answers are kept only if the options and right answers are unchanged and the saved
        // mixed copy has the same number of options.
        val userChoiceCompatible =
            savedQuestion.originalQuestion.answer_choice == currentQuestion.answer_choice &&
            savedQuestion.originalQuestion.right_answers == currentQuestion.right_answers &&
            savedQuestion.mixedQuestion.answer_choice.size == currentQuestion.answer_choice.size

        if (!userChoiceCompatible) {
            return createFreshAppQuestion(currentQuestion, categoryKey)
        }

        // The saved mixed copy, with its option order, is kept; only the listed fields are
        // refreshed from the current question.
        val currentMixedQuestion = savedQuestion.mixedQuestion.copy(
            id = currentQuestion.id,
            comment = currentQuestion.comment,
            description = currentQuestion.description,
            picture = currentQuestion.picture,
            title = currentQuestion.title,
            categoryKey = currentQuestion.categoryKey,
        )
        val validIndexes = currentMixedQuestion.answer_choice.indices.toSet()

        // Stored indexes outside the option range are filtered out; a size change then resets the
        // whole question. For example, with 4 options a choice of {1, 5} becomes {1}.
        val reconciledUserAnswers = savedQuestion.userAnswers
            ?.filter { it in validIndexes }
            ?.toMutableSet()

        val reconciledUserChoice = savedQuestion.userChoice
            ?.filter { it in validIndexes }
            ?.toMutableSet()

        if (
            reconciledUserAnswers?.size != savedQuestion.userAnswers?.size ||
            reconciledUserChoice?.size != savedQuestion.userChoice?.size
        ) {
            return createFreshAppQuestion(currentQuestion, categoryKey)
        }

        // The other saved fields, such as isAnswered, carry over unchanged.
        return savedQuestion.copy(
            originalQuestion = currentQuestion,
            mixedQuestion = currentMixedQuestion,
            userAnswers = reconciledUserAnswers,
            userChoice = reconciledUserChoice,
            categoryKey = categoryKey,
        )
    }

    private fun createFreshAppQuestion(
        question: Question,
        categoryKey: String
    ): AppQuestion {
        // A fresh question is unanswered, has no stored answers, and gets a new mixed copy from
        // Storage.getMixedQuestion.
        return AppQuestion(
            originalQuestion = question,
            mixedQuestion = Storage.getMixedQuestion(question, context),
            isAnswered = false,
            userAnswers = null,
            userChoice = null,
            categoryKey = categoryKey
        )
    }
}
