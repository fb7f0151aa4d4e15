/*
 * Persists test data as JSON files in the app's private files directory using Gson. It stores two
 * question lists (mistakes and start-again) and one saved test state. Each save goes through a
 * private write overload that replaces the whole file. Each load goes through a reader that
 * returns null when the file is missing or cannot be read or parsed. clearActivityState removes
 * only the test state, while clearAll deletes all three files.
 */
package rennotix.android.pmz.testPage

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import rennotix.android.pmz.AppQuestion
import rennotix.android.pmz.AppTest

object TestStorage {
    private const val ACTIVITY_STATE_FILE = "activity_state_test.json"
    private const val MISTAKES_FILE = "mistakes_questions.json"
    private const val START_AGAIN_FILE = "start_again_questions.json"
    /**
     * One Gson instance is shared by every read and write in this object.
     */
    private val gson = Gson()

    // Save/Load mistakes questions
    fun saveMistakes(context: Context, questions: List<AppQuestion>) = write(context, MISTAKES_FILE, questions)
    fun loadMistakes(context: Context): List<AppQuestion>? = readQuestions(context, MISTAKES_FILE)

    // Save/Load start again questions
    fun saveStartAgain(context: Context, questions: List<AppQuestion>) = write(context, START_AGAIN_FILE, questions)
    fun loadStartAgain(context: Context): List<AppQuestion>? = readQuestions(context, START_AGAIN_FILE)

    // Save/Load activity state
    fun saveActivityState(context: Context, test: AppTest) = write(context, ACTIVITY_STATE_FILE, test)
    
    fun loadActivityState(context: Context): AppTest? = readActivityState(context, ACTIVITY_STATE_FILE)

    fun clearActivityState(context: Context) {
        context.deleteFile(ACTIVITY_STATE_FILE)
    }
    
    fun clearAll(context: Context) {
        context.deleteFile(MISTAKES_FILE)
        context.deleteFile(START_AGAIN_FILE)
        clearActivityState(context)
    }


    private fun write(context: Context,
                      fileName: String, data: List<AppQuestion>){
        // MODE_PRIVATE truncates any existing content instead of appending, so the file holds only
        // the list passed in.
        context.openFileOutput(fileName,
            Context.MODE_PRIVATE).use { stream ->
            stream.write(gson.toJson(data).toByteArray(Charsets.UTF_8))
        }
    }

    private fun write(context: Context,
                      fileName: String, data: AppTest){
        context.openFileOutput(fileName,
            Context.MODE_PRIVATE).use { stream ->
            stream.write(gson.toJson(data).toByteArray(Charsets.UTF_8))
        }
    }
    
    private fun readQuestions(context: Context, fileName: String): List<AppQuestion>? {
        // filesDir is the directory openFileOutput writes into, so this resolves the same file the
        // write helpers produce.
        val file = File(context.filesDir, fileName)
        if (!file.exists()) return null
        // runCatching turns I/O and JSON parse failures into null, so callers cannot tell a
        // corrupt file from an absent one.
        return runCatching {
            // Parsing into an array class gives Gson the element type directly; the result is then
            // copied into a List.
            InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
                gson.fromJson(reader, Array<AppQuestion>::class.java).toList()
            }
        }.getOrNull()
    }
    
    private fun readActivityState(context: Context, fileName: String): AppTest? {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) return null
        return runCatching {
            InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
                gson.fromJson(reader, AppTest::class.java)
            }
        }.getOrNull()
    }
}
