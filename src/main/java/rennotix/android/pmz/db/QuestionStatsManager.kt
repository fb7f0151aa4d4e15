/*
 * Keeps per-question answer statistics in a local SQLite table and reads them back for review and
 * mistake lists. One process-wide instance owns the database helper: recordAnswer inserts or
 * increments a row keyed by question_id, and the fetch, reset and ranking methods query that same
 * table, each mapping rows through cursorToStat. reviewDueQuestions builds on fetchStats to order
 * a category's questions. The prune methods delete rows whose IDs are not in the current question
 * set, then store the version string they ran for in shared preferences, so a repeat call with
 * that version is skipped unless forced or the flag is removed.
 */
package rennotix.android.pmz.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Calendar
import kotlin.math.max
import rennotix.android.pmz.Category
import rennotix.android.pmz.Question
import rennotix.android.pmz.Storage

/**
 * The private constructor routes all access through getInstance, so every caller shares one
 * database helper.
 */
class QuestionStatsManager private constructor(context: Context) {

    companion object {
        @Volatile private var cachedInstance: QuestionStatsManager? = null

        /**
         * The second null check inside synchronized stops two racing threads from each creating an
         * instance; the application context is kept so the singleton holds no shorter-lived
         * context.
         */
        fun getInstance(context: Context): QuestionStatsManager {
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: QuestionStatsManager(context.applicationContext).also {
                    cachedInstance = it
                }
            }
        }

        private const val DB_NAME = "question_stats.db"
        /**
         * Raising this runs onUpgrade, which drops the table and every stored statistic.
         */
        private const val DB_VERSION = 1
        private const val TABLE_NAME = "question_stat"
    }

    /**
     * Shared-preferences key holding the version string of the last completed prune.
     */
    @Suppress("CanBeVal")
    private val lastPruneVersionKey = "QuestionStatsManager.lastPruneVersion"

    private val dbHelper = StatsDbHelper(context)

    /**
     * The read and the write run in one transaction, so the counts are read and incremented as one
     * step. Example: a row with 2 correct and 1 wrong plus a wrong answer becomes 2 and 2.
     * categoryKey is written only on insert, so a later call with another key leaves the stored
     * category unchanged.
     */
    fun recordAnswer(questionID: String, categoryKey: String, correct: Boolean) {
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.query(
                TABLE_NAME, null, "question_id = ?",
                arrayOf(questionID), null, null, null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val correctCount = cursor.getInt(cursor.getColumnIndexOrThrow("correct_count"))
                    val wrongCount = cursor.getInt(cursor.getColumnIndexOrThrow("wrong_count"))
                    val values = ContentValues().apply {
                        put("correct_count", correctCount + if (correct) 1 else 0)
                        put("wrong_count", wrongCount + if (!correct) 1 else 0)
                        put("last_result", if (correct) 1 else 0)
                        put("last_attempt", System.currentTimeMillis())
                    }
                    db.update(TABLE_NAME, values, "question_id = ?", arrayOf(questionID))
                } else {
                    val values = ContentValues().apply {
                        put("question_id", questionID)
                        put("category_key", categoryKey)
                        put("correct_count", if (correct) 1 else 0)
                        put("wrong_count", if (!correct) 1 else 0)
                        put("last_result", if (correct) 1 else 0)
                        put("last_attempt", System.currentTimeMillis())
                    }
                    db.insert(TABLE_NAME, null, values)
                }
            }
            // Without this call endTransaction rolls back, so an exception from update or insert
            // discards the whole change.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns null when the question has no row, either because it was never recorded or because
     * its row was reset.
     */
    fun fetchStat(questionID: String): QuestionStat? {
        val db = dbHelper.readableDatabase
        return db.query(
            TABLE_NAME, null, "question_id = ?",
            arrayOf(questionID), null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursorToStat(cursor) else null
        }
    }

    fun resetStat(questionID: String) {
        dbHelper.writableDatabase.delete(TABLE_NAME, "question_id = ?", arrayOf(questionID))
    }

    /**
     * One ? is built per ID, so three IDs give IN (?,?,?). IDs without rows are absent from the
     * result, which can therefore be shorter than the input list, and its order is not tied to
     * that list.
     */
    fun fetchStats(questionIDs: List<String>): List<QuestionStat> {
        if (questionIDs.isEmpty()) return emptyList()
        val placeholders = questionIDs.joinToString(",") { "?" }
        val db = dbHelper.readableDatabase
        return db.query(
            TABLE_NAME, null,
            "question_id IN ($placeholders)",
            questionIDs.toTypedArray(), null, null, null
        ).use { cursor ->
            val results = mutableListOf<QuestionStat>()
            while (cursor.moveToNext()) {
                results.add(cursorToStat(cursor))
            }
            results
        }
    }

    /**
     * Deletes by the stored category_key, so a question recorded under a different key keeps its
     * row.
     */
    fun resetStats(categoryKey: String) {
        dbHelper.writableDatabase.delete(TABLE_NAME, "category_key = ?", arrayOf(categoryKey))
    }

    /**
     * Filters in SQL by category and wrong_count >= minWrongCount, then sorts in memory by net
     * misses (wrong minus correct), then by wrong count, then by latest attempt, with a missing
     * attempt treated as 0. Example: 5 wrong and 1 correct (net 4) ranks above 4 wrong and 1
     * correct (net 3).
     */
    fun topMistakes(
        categoryKeys: List<String>,
        minWrongCount: Int = 2,
        limit: Int = 20
    ): List<QuestionStat> {
        if (categoryKeys.isEmpty()) return emptyList()
        val placeholders = categoryKeys.joinToString(",") { "?" }
        val selection = "category_key IN ($placeholders) AND wrong_count >= ?"
        // The threshold is bound last, matching the final ? after the category placeholders.
        val args = categoryKeys.toMutableList().apply { add(minWrongCount.toString()) }
        val db = dbHelper.readableDatabase
        val stats = db.query(TABLE_NAME, null, selection, args.toTypedArray(), null, null, null)
            .use { cursor ->
                val results = mutableListOf<QuestionStat>()
                while (cursor.moveToNext()) {
                    results.add(cursorToStat(cursor))
                }
                results
            }
        return stats
            .sortedWith(
                compareByDescending<QuestionStat> { it.wrongCount - it.correctCount }
                    .thenByDescending { it.wrongCount }
                    .thenByDescending { it.lastAttempt ?: 0L }
            )
            .take(limit)
    }

    /**
     * Returns nothing until attempts span at least three distinct days. After that, never-seen
     * questions come first, followed by attempted ones in order of oldest attempt.
     */
    fun reviewDueQuestions(category: Category, limit: Int = 20): List<Question> {
        val questions = category.questions
        if (questions.isEmpty()) return emptyList()

        val stats = fetchStats(questions.map { it.id })
        val statsMap = stats.associateBy { it.questionID }
        val calendar = Calendar.getInstance()
        // Each attempt is truncated to local midnight, so attempts on the same day collapse to one
        // value. Example: attempts at 09:00 and 21:00 on one day plus one on the next day give 2,
        // which is below the threshold.
        val daysTracked = statsMap.values.mapNotNull { stat ->
            val attempt = stat.lastAttempt ?: return@mapNotNull null
            calendar.timeInMillis = attempt
            calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0)
            calendar.timeInMillis
        }.toSet().size

        if (daysTracked < 3) return emptyList()

        // A question counts as never seen both when it has no row and when its row has a null
        // last_attempt.
        val neverSeen = questions.filter { statsMap[it.id]?.lastAttempt == null }
        // When never-seen questions outnumber limit, the first limit of them are returned and no
        // attempted question is included.
        if (neverSeen.size > limit) return neverSeen.take(limit)

        data class ReviewCandidate(val question: Question, val lastAttempt: Long, val difficulty: Int)

        // Only questions with a recorded attempt become candidates. Difficulty is net misses
        // floored at 0, so 1 wrong and 4 correct gives 0. Equal attempt times are ordered by
        // higher difficulty, then by question ID.
        val candidates = questions.mapNotNull { q ->
            val stat = statsMap[q.id] ?: return@mapNotNull null
            val last = stat.lastAttempt ?: return@mapNotNull null
            ReviewCandidate(q, last, max(stat.wrongCount - stat.correctCount, 0))
        }.sortedWith(compareBy<ReviewCandidate> { it.lastAttempt }
            .thenByDescending { it.difficulty }
            .thenBy { it.question.id })
            .map { it.question }

        if (neverSeen.isEmpty()) return candidates.take(limit)
        // Here neverSeen.size is at most limit, so a limit of 20 with 5 unseen questions leaves 15
        // slots for attempted ones.
        val remaining = max(limit - neverSeen.size, 0)
        return neverSeen + candidates.take(remaining)
    }

    /**
     * Nullable columns are read only when they are present and not NULL; last_result maps 1 to
     * true and any other stored number to false.
     */
    private fun cursorToStat(cursor: Cursor): QuestionStat {
        val lastResultIdx = cursor.getColumnIndex("last_result")
        val lastAttemptIdx = cursor.getColumnIndex("last_attempt")
        return QuestionStat(
            questionID = cursor.getString(cursor.getColumnIndexOrThrow("question_id")),
            categoryKey = cursor.getString(cursor.getColumnIndexOrThrow("category_key")),
            correctCount = cursor.getInt(cursor.getColumnIndexOrThrow("correct_count")),
            wrongCount = cursor.getInt(cursor.getColumnIndexOrThrow("wrong_count")),
            lastResult = if (lastResultIdx >= 0 && !cursor.isNull(lastResultIdx))
                cursor.getInt(lastResultIdx) == 1 else null,
            lastAttempt = if (lastAttemptIdx >= 0 && !cursor.isNull(lastAttemptIdx))
                cursor.getLong(lastAttemptIdx) else null
        )
    }

    /**
     * Prune sirotske záznamy statistiky teraz, ak ešte nebolo spustené pre aktuálnu verziu aplikácie.
     * Vracia počet zmazaných riadkov.
     */
    fun pruneOrphanStatsIfNeeded(
        context: Context,
        force: Boolean = false,
        currentQuestionIDs: Set<String>? = null,
        appVersionOverride: String? = null
    ): Int {
        val prefs = context.getSharedPreferences("question_stats", Context.MODE_PRIVATE)
        // appVersionOverride replaces the fixed default, and whichever value is used is the one
        // stored after pruning.
        val appVersion = appVersionOverride ?: "1.2.0 (59)"
        val lastPruned = prefs.getString(lastPruneVersionKey, null)
        // Returns 0 without touching the database when this version was already pruned, unless
        // force is set.
        if (!force && lastPruned == appVersion) return 0

        // Without an explicit ID set, the valid IDs are gathered from every category in Storage.
        val allQuestions = currentQuestionIDs ?: Storage.categories
            .flatMap { it.questions }
            .map { it.id }
            .toSet()

        var removed = 0
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            db.query(TABLE_NAME, arrayOf("question_id"), null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val qid = cursor.getString(0)
                    // Rows with an empty ID, or an ID outside the valid set, are deleted inside
                    // the same transaction and counted.
                    if (qid.isEmpty() || !allQuestions.contains(qid)) {
                        db.delete(TABLE_NAME, "question_id = ?", arrayOf(qid))
                        removed++
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // This line runs only if the transaction block completes without throwing, so a failed
        // prune leaves the flag unwritten and the next call tries again.
        prefs.edit().putString(lastPruneVersionKey, appVersion).apply()
        return removed
    }

    /**
     * Uses the same default version string as pruneOrphanStatsIfNeeded, so it returns true right
     * after a prune for that version.
     */
    fun hasPrunedForCurrentVersion(context: Context, appVersionOverride: String? = null): Boolean {
        val prefs = context.getSharedPreferences("question_stats", Context.MODE_PRIVATE)
        return prefs.getString(lastPruneVersionKey, null) == (appVersionOverride ?: "1.2.0 (59)")
    }

    /** Zmaže záznam prune verzie, aby ďalší prune prebehol napriek rovnakej verzii. */
    fun resetPruneVersionFlag(context: Context) {
        // Removing the key makes the next prune run even without force.
        context.getSharedPreferences("question_stats", Context.MODE_PRIVATE)
            .edit()
            .remove(lastPruneVersionKey)
            .apply()
    }

    private class StatsDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE question_stat (
    question_id   TEXT PRIMARY KEY,
    category_key  TEXT,
    correct_count INTEGER NOT NULL DEFAULT 0,
    wrong_count   INTEGER NOT NULL DEFAULT 0,
    last_result   INTEGER,
    last_attempt  INTEGER
)"""
            )
        }

        /**
         * An upgrade discards all stored stats instead of migrating them.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS question_stat")
            onCreate(db)
        }
    }
}
