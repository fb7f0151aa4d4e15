/*
 * Holds the app's shared state in memory and wraps the SharedPreferences files and private files
 * that keep settings, progress, favourites, saved tests, purchase flags and exam statistics.
 * Category content comes from a password-protected zip in assets: extract unpacks it into
 * filesDir/sources, and getCategories reads those JSON files in the order the current Info lists
 * them, unpacking again when the counts disagree. getInfo uses a downloaded server_info file over
 * the bundled info.json only when its version is higher. checkVersions, forceDownloadInfo,
 * saveInfo and saveUnsavedInfo write that file and clear the cache so the next getInfo re-reads
 * it. The network methods make blocking HTTP POSTs on the calling thread, so they must run off the
 * main thread. getCategories loads nothing until getInfo has produced an Info.
 */
package rennotix.android.pmz

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import rennotix.android.pmz.payment.PaymentActivity
import net.lingala.zip4j.ZipFile

object Storage {

    /**
     * Cache for the chosen Info. It is null until getInfo succeeds, and it is set back to null
     * whenever server_info is rewritten or reset, which forces a re-read.
     */
    private var info: Info? = null
    /**
     * The last version a server response reported, kept only in memory. It is null until
     * checkVersions parses a response.
     */
    private var serverVersion: Int? = null
    /**
     * Categories parsed from the unpacked JSON files. An empty list is what makes getCategories
     * load them, and resetOnlineUpdates empties it again.
     */
    var categories: MutableList<Category> = mutableListOf()
    /**
     * A newer server response that checkVersions kept instead of writing to disk. saveUnsavedInfo
     * writes it later.
     */
    private var unsavedInfo: String? = null
    var chosenCategories: List<Category> = mutableListOf()
    /**
     * Filled by parsDocuments from the documents asset folder. Each call replaces the whole list.
     */
    var allDocuments: MutableList<DocumentJSON> = mutableListOf()

    /**
     * Returns the share of the given questions whose ids are in the category's completed set, as a
     * whole percent rounded down. It gives 0 when categoryKey names no loaded category.
     */
    fun getPercentInQuestions(
        questions: List<Question>,
        categoryKey: String,
        context: Context
    ): Int {
        // Only ids that appear in questions are counted, so completed ids from outside this list
        // do not raise the result. For example, 2 of 5 listed questions completed gives 0.4, which
        // becomes 40.
        val completedIndex = getCompletedQuestionIndexs(categoryKey, context)
        val category = categories.firstOrNull {
            it.key == categoryKey
        }
        val percent = if (category != null) {
            // An empty questions list gives 0/0, which is NaN, and NaN converts to 0 in toInt.
            questions.count {
                it.id in completedIndex
            }.toFloat() / questions.size
        } else 0f
        return (percent * 100).toInt()
    }

    /**
     * The "settings" file is shared by the telegram, rate, auto_scroll, font, mix and exam keys
     * below, so every key name in it must be unique.
     */
    private const val telegram = "settings"
    private const val telegramKey = "telegram"

    /**
     * Reads the flag and then always sets it to true. The first call on an install returns false
     * and every later call returns true.
     */
    fun getTelegramValue(context: Context): Boolean {
        val storage = context.getSharedPreferences(telegram, AppCompatActivity.MODE_PRIVATE)
        val result = storage.getBoolean(telegramKey, false)
        setTelegramValue(context)
        return result
    }

    fun setTelegramValue(context: Context) {
        val storage = context.getSharedPreferences(telegram, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean(telegramKey, true)
        editor.commit()
    }

    private const val rateAppDialog = "settings"
    private const val rateAppDialogKey = "rate"

    /**
     * Returns 0 until setRateValue has stored a value.
     */
    fun getRateValue(context: Context): Int {
        val storage = context.getSharedPreferences(rateAppDialog, AppCompatActivity.MODE_PRIVATE)
        return storage.getInt(rateAppDialogKey, 0)
    }

    fun setRateValue(context: Context, value: Int) {
        val storage = context.getSharedPreferences(rateAppDialog, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putInt(rateAppDialogKey, value)
        editor.commit()
    }

    /**
     * Auto scroll is off (false) until this is first called with true.
     */
    fun setAutoScroll(context: Context, value: Boolean) {
        val storage = context.getSharedPreferences("settings", AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean("auto_scroll", value)
        editor.commit()
    }

    fun getAutoScrollValue(context: Context): Boolean {
        val storage = context.getSharedPreferences("settings", AppCompatActivity.MODE_PRIVATE)
        return storage.getBoolean("auto_scroll", false)
    }

    /**
     * Copies sources.zip from assets into the cache directory, unpacks it over filesDir, and then
     * parses every file in every folder under sources as a Category. It does nothing when the
     * assets root has no sources.zip.
     */
    fun extract(context: Context) {
        val outputDir =
            File(context.cacheDir.absolutePath + File.separator + "sources.zip")
        val fs: Array<String>? = context.assets.list("")
        fs?.let {
            if (it.contains("sources.zip")) {
                // The archive is copied to a real file because ZipFile works on a File, not on an
                // asset stream.
                FileOutputStream(outputDir).use { output ->
                    context.assets.open("sources.zip").use { it.copyTo(output) }
                }
                val zipFile = ZipFile(
                    outputDir,
                    "ZIP_PASSWORD_PLACEHOLDER".toCharArray()
                )
                // The old sources tree is deleted before unpacking, so files that are no longer in
                // the archive do not survive.
                File("${context.filesDir.path}/sources").deleteRecursively()
                try {
                    zipFile.extractAll(context.filesDir.path)
                    // The list is cleared only after a successful unpack. If extraction throws,
                    // the exception is printed and the parsing below still runs against whatever
                    // is on disk.
                    categories = mutableListOf()
                } catch (e: Exception) {
                    println("poook " + e)
                }


                // Expects sources to hold one level of folders, each with JSON files. Every file
                // found is added, including files the current Info does not list.
                val folders = File("${context.filesDir.path}/sources").list()
                folders.forEach { folder_name ->
                    val folder = File("${context.filesDir.path}/sources/$folder_name").list()
                    folder.forEach { file ->
                        val fileInput =
                            File("${context.filesDir.path}/sources/$folder_name/${file}").inputStream()
                        val inputString =
                            fileInput.bufferedReader().use { it.readText() }
                        // Gson builds a new instance each time. Malformed JSON is not caught here
                        // and leaves the method.
                        val category = Gson().fromJson(
                            inputString,
                            Category::class.java
                        )
                        categories.add(category)
                    }
                }
            }
        }
    }

    /**
     * The reload flag defaults to true, so the first getCategories that finds no categories
     * unpacks the archive once, and setReloadOnce turns that path off.
     */
    private val reloadOnce = "reload"
    private val reloadOnceKey = "reload_107"

    fun getReloadOnceValue(context: Context): Boolean {
        val storage = context.getSharedPreferences(reloadOnce, AppCompatActivity.MODE_PRIVATE)
        return storage.getBoolean(reloadOnceKey, true)
    }

    fun setReloadOnce(context: Context) {
        val storage = context.getSharedPreferences(reloadOnce, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean(reloadOnceKey, false)
        editor.commit()
    }

    /**
     * Fills categories only when it is empty. Callers must call again after the first call,
     * because a missing Info only triggers getInfo and returns without loading.
     */
    fun getCategories(context: Context) {
        val info = info ?: run {
            getInfo(context)
            return
        }
        if (categories.size == 0) {
            // On the first run the flag is cleared before extract, so a failure inside extract is
            // not retried through this branch.
            if (getReloadOnceValue(context)) {
                println("item reload")
                setReloadOnce(context)
                extract(context)
            } else {
                println("item NOT reload")
                println("item getCategories info.verion: ${info.version}")
                var totalCategories = 0
                if (categories.size == 0) {
                    try {
                        // Each group's sections list category keys, and the file path is
                        // sources/<section key>/<category key>.json. Missing files are skipped
                        // without error.
                        info.groups.forEach { group ->
                            group.sections.forEach { section ->
                                section.categories_keys.forEach { category_key ->
                                    val filePath =
                                        "${context.filesDir.path}/sources/${section.key}/$category_key.json"
                                    // totalCategories counts files that exist. If reading one of
                                    // them throws after it was counted, categories.size falls
                                    // behind, and the check below unpacks again.
                                    if (File(filePath).exists()) {
                                        totalCategories += 1
                                        val fileInput =
                                            File(filePath).inputStream()
                                        val inputString =
                                            fileInput.bufferedReader()
                                                .use { it.readText() }
                                        val jsonCategory = Gson().fromJson(
                                            inputString,
                                            Category::class.java
                                        )
                                        categories.add(jsonCategory)
                                    }
                                }
                            }
                        }
                    } catch (e: IOException) {
                        println("err1 " + e)
                    }
                }
                println("item totalCategories $totalCategories")

                // Unpacked files are missing or incomplete: unpack the bundled archive again
                if (totalCategories == 0 || totalCategories != categories.size) {
                    println("item piiiiik")
                    extract(context)
                }
            }
        }
    }


    /**
     * Counts free questions answered against a cap of countPromoQuestions, kept in its own
     * preferences file.
     */
    private const val firstQuestions = "firstQuestions"
    const val countPromoQuestions = 40

    private const val firstQuestionsCountString = "totalCount"

    /**
     * Increments the stored count by one and stops at the cap. A count of 39 becomes 40, and at 40
     * nothing is written.
     */
    fun addToFirstQuestions(context: Context) {
        val countFirst = getFirstQuestionsCount(context)
        if (countFirst < countPromoQuestions) {
            val storage = context.getSharedPreferences(firstQuestions, Context.MODE_PRIVATE)
            val editor = storage.edit()
            editor.putInt(firstQuestionsCountString, countFirst + 1)
            editor.commit()
        }
    }

    fun getFirstQuestionsCount(context: Context): Int {
        val storage = context.getSharedPreferences(firstQuestions, Context.MODE_PRIVATE)
        return storage.getInt(firstQuestionsCountString, 0)
    }

    private const val appActivationDate = "app_activation_date"
    private const val appActivationDateString = "app_activation_date"
    private const val appActivationDateUTC = "app_activation_date_utc"


    /**
     * Stores the same moment two ways: a text form with 12-hour "hh" hours and no AM/PM marker,
     * and epoch milliseconds. getActivationDate reads only the milliseconds. The write uses apply,
     * so it is asynchronous.
     */
    fun saveActivationDate(context: Context) {
        val dateNow = System.currentTimeMillis()
        val dateFormat = SimpleDateFormat("dd/M/yyyy hh:mm:ss")
        val currentDate = dateFormat.format(Date())
        val storage =
            context.getSharedPreferences(appActivationDate, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putString(appActivationDateString, currentDate)
            .putLong(appActivationDateUTC, dateNow).apply()
    }

    /**
     * Returns 0 when no activation date has been saved.
     */
    fun getActivationDate(context: Context): Long {
        val storage =
            context.getSharedPreferences(appActivationDate, AppCompatActivity.MODE_PRIVATE)
        return storage.getLong(appActivationDateUTC, 0)
    }


    private const val userEmail = "user_email"
    private const val userEmailString = "user_email"

    /**
     * Saved with apply, so the write to disk is asynchronous, though the in-memory value is
     * visible at once to getEmail.
     */
    fun saveEmail(context: Context, email: String) {
        val storage =
            context.getSharedPreferences(userEmail, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putString(userEmailString, email).apply()
    }

    /**
     * Returns null until saveEmail has been called.
     */
    fun getEmail(context: Context): String? {
        val storage =
            context.getSharedPreferences(userEmail, AppCompatActivity.MODE_PRIVATE)
        return storage.getString(userEmailString, null)
    }

    private const val appCode = "app_code"
    private const val appCodeString = "app_code"

    fun saveAppCode(context: Context, code: String) {
        val storage =
            context.getSharedPreferences(appCode, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putString(appCodeString, code).apply()
    }

    /**
     * The saved code counts only while the full-access flag is set. After deActivateFullCode this
     * returns null, even though the code itself is still stored.
     */
    fun getAppCode(context: Context): String? {
        return if (!isFullAccessPurchased(context)) null
        else {
            val storage =
                context.getSharedPreferences(appCode, AppCompatActivity.MODE_PRIVATE)
            storage.getString(appCodeString, null)
        }
    }

    private const val full = "full"
    private const val fullKey = "full_access"

    /**
     * The full_access key defaults to false. Nothing in this object sets it to true;
     * deActivateFullCode only sets it to false.
     */
    fun isFullAccessPurchased(context: Context): Boolean {
        val storage =
            context.getSharedPreferences(full, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        return storage.getBoolean(fullKey, false)
    }

    /**
     * Null until deActivateFullCode sets it to true. It lives only in memory, so it is lost when
     * the process restarts.
     */
    var needToReset: Boolean? = null

    /**
     * Clears full access with apply, which makes getAppCode return null from then on. It also
     * raises needToReset for code that reacts to the loss of access.
     */
    fun deActivateFullCode(context: Context) {
        val storage =
            context.getSharedPreferences(full, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean(fullKey, false).apply()
        needToReset = true
    }

    private const val last = "checkDate"

    private const val lastCheckDate = "lastCheckDate"

    /**
     * Stores the current local time as text with 24-hour "HH" hours. It overwrites the previous
     * value.
     */
    fun addCheckDate(context: Context) {
        val storage = context.getSharedPreferences(last, Context.MODE_PRIVATE)
        val editor = storage.edit()
        val dateFormat = SimpleDateFormat("dd/M/yyyy HH:mm:ss")
        val currentDate = dateFormat.format(Date())
        editor.putString(lastCheckDate, currentDate)
        editor.commit()
    }

    /**
     * An empty stored value or a missing key is reported as null.
     */
    fun getCheckDate(context: Context): String? {
        val storage = context.getSharedPreferences(last, Context.MODE_PRIVATE)
        val result = storage.getString(lastCheckDate, "")
        return if (result == "") null
        else result
    }

    /**
     * The "completed" file keeps one string set per category key, holding the ids of questions
     * answered correctly.
     */
    private const val completed = "completed"

    fun addToCompleted(
        currentQuestion: AppQuestion,
        application: Application
    ) {
        // A question with no categoryKey is ignored, so nothing is recorded for it.
        val categoryKey = currentQuestion.categoryKey
        if (categoryKey != null) {
            val storage = application.getSharedPreferences(completed, Context.MODE_PRIVATE)
            val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
            val editor = storage.edit()
            // A fresh HashSet is written because the set that getStringSet returns must not be
            // changed in place. Adding an id that is already present leaves the set unchanged.
            val newSet = previousSet!!.toHashSet()
            newSet.add(currentQuestion.originalQuestion.id)
            editor.putStringSet(categoryKey, newSet)
            editor.commit()
        }
    }

    fun removeFromCompleted(
        currentQuestion: AppQuestion,
        application: Context
    ) {
        val categoryKey = currentQuestion.categoryKey
        if (categoryKey != null) {
            val storage = application.getSharedPreferences(completed, Context.MODE_PRIVATE)
            val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
            val editor = storage.edit()
            val newSet = previousSet!!.toHashSet()
            // Removing an id that is not in the set still rewrites the same set.
            newSet.remove(currentQuestion.originalQuestion.id)
            editor.putStringSet(categoryKey, newSet)
            editor.commit()
        }
    }

    /**
     * Returns the completed ids in no set order. The list is empty for a category with no
     * progress.
     */
    fun getCompletedQuestionIndexs(categoryKey: String, context: Context): List<String> {
        val storage = context.getSharedPreferences(completed, Context.MODE_PRIVATE)
        val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
        return previousSet!!.toHashSet().toList()
    }

    /**
     * Divides completed ids by the category's question count. For example, 3 of 12 gives 0.25,
     * which becomes 25. Stale ids of removed questions still count, so the result can exceed 100.
     */
    fun getPercent(categoryKey: String, application: Application): Int {
        val completedIndex = getCompletedQuestionIndexs(categoryKey, application)

        val category = categories.firstOrNull {
            it.key == categoryKey
        }
        val percent =
            if (category != null) completedIndex.size.toFloat() / category.questions.size
            else 0f
        return (percent * 100).toInt()
    }

    /**
     * Adds up completed ids and question counts over every loaded category whose sections_keys
     * contains sectionKey. For example, categories of 10 and 30 questions with 5 and 15 done give
     * 20/40, which is 50.
     */
    fun getPercentSection(sectionKey: String, application: Context): Int {
        var completedSize = 0
        var questionsSize = 0
        categories.filter {
            sectionKey in it.sections_keys
        }.forEach {
            completedSize += getCompletedQuestionIndexs(it.key, application).size
            questionsSize += it.questions.size
        }
        // When no category matches, 0/0 gives NaN, and NaN converts to 0.
        val percent = completedSize.toFloat() / questionsSize
        return (percent * 100).toInt()
    }

    /**
     * The "fav" file uses the same layout as "completed": one id set per category key.
     */
    private const val fav = "fav"

    /**
     * Adds the question id to its category's favourite set. A null categoryKey saves nothing.
     */
    fun addToFavourites(
        currentQuestion: AppQuestion,
        activity: Activity
    ) {
        val categoryKey = currentQuestion.categoryKey
        if (categoryKey != null) {
            val storage = activity.getSharedPreferences(fav, Context.MODE_PRIVATE)
            val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
            val editor = storage.edit()
            val newSet = previousSet!!.toHashSet()
            newSet.add(currentQuestion.originalQuestion.id)
            editor.putStringSet(categoryKey, newSet)
            editor.commit()
        }
    }

    /**
     * Removes the question id from its category's favourite set. A null categoryKey does nothing.
     */
    fun removeFromFavourites(
        currentQuestion: AppQuestion,
        activity: Activity
    ) {
        val categoryKey = currentQuestion.categoryKey
        if (categoryKey != null) {
            val storage = activity.getSharedPreferences(fav, Context.MODE_PRIVATE)
            val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
            val editor = storage.edit()
            val newSet = previousSet!!.toHashSet()
            newSet.remove(currentQuestion.originalQuestion.id)
            editor.putStringSet(categoryKey, newSet)
            editor.commit()
        }

    }

    /**
     * True only when the question's id is in its category's favourite set. It is false when
     * categoryKey is null.
     */
    fun checkFav(currentQuestion: AppQuestion, activity: Activity): Boolean {
        val categoryKey = currentQuestion.categoryKey
        if (categoryKey != null) {
            val storage = activity.getSharedPreferences(fav, Context.MODE_PRIVATE)
            val previousSet = storage.getStringSet(categoryKey, mutableSetOf())
            val newSet = previousSet!!.toHashSet()
            return newSet.firstOrNull {
                it == currentQuestion.originalQuestion.id
            } != null
        }
        return false
    }


    /**
     * Overwrites server_info with the given text, whatever its version. Clearing the cache makes
     * the next getInfo compare it against the bundled info.
     */
    fun saveInfo(context: Context, info: String) {
        context.openFileOutput("server_info", Context.MODE_PRIVATE).use {
            it.write(info.toByteArray())
        }
        Storage.info = null
    }

    /**
     * Writes a response that checkVersions kept earlier. If there is none, it runs checkVersions
     * with saving on, which is a blocking network call. unsavedInfo is not cleared, so a later
     * call writes the same text again.
     */
    fun saveUnsavedInfo(context: Context) {
        unsavedInfo?.let {
            context.openFileOutput("server_info", Context.MODE_PRIVATE).use { fout ->
                fout.write(it.toByteArray())
            }
            // The cache is cleared so the next getInfo re-reads the file and compares versions.
            info = null
        } ?: run {
            checkVersions(context, true)
        }
    }

    /**
     * Returns the cached Info, or chooses and caches one. The bundled info.json is always read
     * first, and server_info wins only with a strictly higher version. For example, bundled 5 and
     * saved 7 gives the saved one, while saved 5 gives the bundled one.
     */
    fun getInfo(context: Context): Info? {
        info?.let { previousInfo ->
            return previousInfo
        }
        return try {
            val inputString =
                context.assets.open("info.json").bufferedReader().use { it.readText() }
            val appInfo = Gson().fromJson(
                inputString,
                Info::class.java
            )
            return if (File(context.filesDir, "server_info").exists()) {
                val inputStream: InputStream = context.openFileInput("server_info")
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var receiveString: String? = ""
                // Lines are joined without their line breaks, which JSON parsing does not need.
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    stringBuilder.append(receiveString)
                }
                bufferedReader.close()
                // An empty or malformed file gives no Info, and the bundled one is used.
                val downloadedInfo: Info? = try {
                    Gson().fromJson(
                        stringBuilder.toString(),
                        Info::class.java
                    )
                } catch (e: JsonParseException) {
                    null
                }
                println("item server info (saved in app) version: ${downloadedInfo?.version}")
                println("item app info version: ${appInfo.version}")
                if (downloadedInfo != null && downloadedInfo.version > appInfo.version) {
                    info = downloadedInfo
                    downloadedInfo
                } else {
                    info = appInfo
                    appInfo
                }
            } else {
                info = appInfo
                appInfo
            }
        } catch (e: FileNotFoundException) {
            // Read failures return null and leave the cache empty, so the next call tries again.
            Log.e("login activity", "File not found: $e")
            null
        } catch (e: IOException) {
            Log.e("login activity", "Can not read file: $e")
            null
        }
    }

    /**
     * Forces the next getInfo to re-read both sources.
     */
    fun resetInfo() {
        info = null
    }

    /**
     * Posts platform, session and a SHA-512 token as a form body. On a 2xx reply it stores the
     * body in server_info, whatever its version, and clears the cache. Other codes leave
     * everything unchanged, and network errors are not caught here.
     */
    fun forceDownloadInfo(context: Context) {
        val parametersURL = URLEncoder.encode("platform", "UTF-8") + "=" + URLEncoder.encode(
            "android",
            "UTF-8"
        )
        val parametersURL2 =
            parametersURL + "&" + URLEncoder.encode("session_id", "UTF-8") + "=" + URLEncoder.encode(
                "abc",
                "UTF-8"
            )
        val parametersURL3 =
            parametersURL2 + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                getSHA512("android#TOKEN_SECRET_PLACEHOLDER#abc"),
                "UTF-8"
            )


        val urlInfo = URL("https://info-api.example/api/info/get")
        val connection = urlInfo.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        val outputStream =
            OutputStreamWriter(connection.outputStream)
        outputStream.write(parametersURL3)
        outputStream.flush()
        println("Payment Activity sendPostRequest URL : " + connection.url)
        // Reading responseCode sends the request and waits for the reply, so the body must be
        // written and flushed before this line.
        println("Payment Activity sendPostRequest Response Code : " + connection.responseCode)
        val responseCode = connection.responseCode
        if (responseCode in 200..299) {
            val inputStream = connection.inputStream
            val response =
                inputStream.bufferedReader().use { it.readText() }
            val downloadedInfo = Gson().fromJson(response, Info::class.java)


            context.openFileOutput("server_info", Context.MODE_PRIVATE).use {
                it.write(response.toByteArray())
            }
            info = null
        }
    }


    /**
     * Asks the server for its Info and returns true only when its version is higher than the
     * current one. It stores that response at once when saveInfo is true, and otherwise keeps it
     * in unsavedInfo. All errors are logged and give false.
     */
    fun checkVersions(context: Context?, saveInfo: Boolean): Boolean {
        var loadedInfo = false
        if (context == null) return false
        try {
            val sha512 = getSHA512("android#TOKEN_SECRET_PLACEHOLDER#abc")
            var parameters = listOf(
                Pair("platform", "android"),
                Pair("session_id", "abc"),
                Pair("token", sha512)
            )
            // With full access, the app code and this install's UUID are added to the request.
            getAppCode(context)?.let { appCode ->
                parameters = listOf(
                    Pair("platform", "android"),
                    Pair("session_id", "abc"),
                    Pair("token", sha512),
                    Pair("app_code", appCode),
                    Pair("device_id", getUUID(context))
                )
            }
            // Only values are URL-encoded. The keys are fixed ASCII names that need no encoding.
            val parametersURL =
                parameters.joinToString(separator = "&") { (p0, p1) ->
                    "$p0=${URLEncoder.encode(p1, "UTF-8")}"
                }
            val urlInfo = URL("https://info-api.example/api/info/get")
            val connection = urlInfo.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            val outputStream =
                OutputStreamWriter(connection.outputStream)
            outputStream.write(parametersURL)
            outputStream.flush()
            outputStream.close()
            val responseCode = connection.responseCode
            // Codes from 199 to 300 inclusive are treated as success.
            if (responseCode in 199..300) {
                val inputStream = connection.inputStream
                val response =
                    inputStream.bufferedReader().use { it.readText() }
                try {
                    val downloadedInfo = Gson().fromJson(response, Info::class.java)
                    if (downloadedInfo != null) {
                        val appInfo = getInfo(context)
                        // The current version falls back to 1 when no Info can be read. For
                        // example, current 5 and server 6 saves or keeps the response and returns
                        // true, while server 5 only records the version.
                        val appInfoVersion = appInfo?.version ?: 1
                        val serverInfoVersion = downloadedInfo.version
                        addServerVersion(serverInfoVersion)

                        // A denial flag in the response revokes full access, marks the secondYear
                        // flag and shows the deactivation sheet. This happens whatever the
                        // version.
                        if (downloadedInfo.is_app_access_should_be_denied == true) {
                            deActivateFullCode(context)
                            setSecondYearValue(context)
                            showDeActivationDialog(context)
                        }

                        if (serverInfoVersion > appInfoVersion) {

                            if (saveInfo) {
                                context.openFileOutput("server_info", Context.MODE_PRIVATE).use {
                                    it.write(response.toByteArray())
                                }
                                info = null
                            } else unsavedInfo = response
                            loadedInfo = true
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Error", "item Error: $e")
                }
            }
        } catch (e: Exception) {
            Log.e("Error", "item Error: $e")
        }

        return loadedInfo
    }

    /**
     * Shows a bottom sheet offering purchase on the activity found by getTopActivity. When the
     * context leads to no AppCompatActivity, such as an Application, nothing is shown.
     */
    fun showDeActivationDialog(context: Context) {
        context.getTopActivity()?.let { activity ->
            activity.runOnUiThread {
                val dialog = BottomSheetDialog(activity)
                val contentView: View =
                    activity.layoutInflater.inflate(R.layout.bottom_sheet_dialog_deactivate, null)
                contentView.findViewById<TextView>(R.id.textViewClose).setOnClickListener {
                    dialog.dismiss()
                }
                // Opens PaymentActivity with a fixed PRICE extra of 399 and closes the sheet.
                contentView.findViewById<Button>(R.id.idButtonTg).setOnClickListener {
                    val intent = Intent(activity, PaymentActivity::class.java)
                    intent.putExtra("PRICE", 399)
                    activity.startActivity(intent)
                    dialog.dismiss()
                }
                dialog.setCancelable(false)
                dialog.setContentView(contentView)
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
            }
        }
    }

    /**
     * Follows baseContext links through ContextWrapper layers until it reaches an
     * AppCompatActivity. A chain that ends without one returns null.
     */
    fun Context.getTopActivity(): AppCompatActivity? {
        var myContext: Context = this
        while (myContext is ContextWrapper) {
            if (myContext is AppCompatActivity) {
                return myContext
            }
            myContext = myContext.baseContext
        }
        return null
    }

    /**
     * Deletes the category files listed by the cached Info, then clears the caches and
     * server_info. The next getCategories then finds no files and unpacks the bundled archive
     * again. When no Info is cached, no category files are deleted.
     */
    fun resetOnlineUpdates(context: Context) {
        info?.let {
            it.groups.forEach { group ->
                group.sections.forEach { section ->
                    section.categories_keys.forEach { category_key ->
                        if (File("${context.filesDir.path}/sources/${section.key}/$category_key.json").exists()) {
                            File("${context.filesDir.path}/sources/${section.key}/$category_key.json").delete()
                        }
                    }
                }
            }
        }

        info = null
        categories = mutableListOf()
        val serverInfo = File(context.filesDir, "server_info")
        if (serverInfo.exists()) serverInfo.delete()
    }

    /**
     * The value is kept only in memory and is read back through getServerVersion.
     */
    fun addServerVersion(version: Int) {
        serverVersion = version
    }

    fun getServerVersion(): Int? {
        return serverVersion
    }

    /**
     * Returns the lowercase hex SHA-512 of the UTF-8 input. The width is the byte count shifted
     * left by one, giving the format "%0128x" for 64 bytes, so leading zero bytes stay as zeros in
     * the 128 characters.
     */
    fun getSHA512(input: String): String {
        val toReturn: String?
        val digest: MessageDigest? =
            MessageDigest.getInstance("SHA-512")
        var biggi =
            digest?.digest(input.toByteArray(charset("utf8"))) ?: byteArrayOf()
        toReturn =
            String.format("%0" + (biggi.size shl 1) + "x", BigInteger(1, biggi))
        return toReturn
    }

    /**
     * True only when the active network has a cellular, Wi-Fi or Ethernet transport. No active
     * network or any other transport gives false.
     */
    fun isOnline(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connMgr.activeNetwork ?: return false
        val actNw = connMgr.getNetworkCapabilities(networkCapabilities) ?: return false
        return when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                true
            }
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                true
            }
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Generates a random UUID on first use and stores it with apply, so the same value is returned
     * on later calls for this install.
     */
    fun getUUID(context: Context): String {
        val sharedPref: SharedPreferences =
            context.getSharedPreferences("user_uuid", AppCompatActivity.MODE_PRIVATE)
        val user_uuid = "user_uuid"
        val storedUUID = sharedPref.getString(user_uuid, null)

        return if (storedUUID != null) {
            storedUUID
        } else {
            val newUUID = UUID.randomUUID().toString()
            val editor = sharedPref.edit()
            editor.putString(user_uuid, newUUID).apply()
            newUUID
        }
    }

    /**
     * Builds a multi-line text of Build fields. The Info version and app version lines are added
     * only when each is available, and the last line has no trailing line break.
     */
    fun getUserInfo(context: Context): String {
        //Release version or API level
        val deviceRelease = Build.VERSION.RELEASE
        val deviceSDKInt = Build.VERSION.SDK_INT

        //Device name or model
        val deviceDevice = Build.DEVICE
        val deviceModel = Build.MODEL
        val deviceProduct = Build.PRODUCT
        val deviceManufacturer = Build.MANUFACTURER

        //Build details
        val deviceDisplay = Build.DISPLAY
        val deviceTime = Build.TIME
        val deviceTags = Build.TAGS


        //Full details in a text string
        var deviceInfo =
            ("Android SDK: " + deviceSDKInt + " (" + deviceRelease + ")" + "\n")
        deviceInfo += """Android DEVICE: ${deviceDevice}""" + "\n"
        deviceInfo += """Android MODEL: $deviceModel""" + "\n"
        deviceInfo += """Android PRODUCT: $deviceProduct""" + "\n"
        deviceInfo += """Android MANUFACTURER: $deviceManufacturer""" + "\n"
        deviceInfo += """Android DISPLAY: $deviceDisplay""" + "\n"
        deviceInfo += """Android TIME: $deviceTime""" + "\n"
        deviceInfo += """Android TAGS: $deviceTags""" + "\n"
        getInfo(context)?.let {
            deviceInfo += "Version INFO: ${it.version}" + "\n"
        }
        getAppVersion(context)?.let {
            deviceInfo += "Version APP: $it"
        }
        return deviceInfo
    }

    /**
     * Returns the installed versionName, or null when the package lookup fails.
     */
    fun getAppVersion(context: Context): String? {
        return try {
            val packageInfo =
                context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName // Версия приложения (например, 1.0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The device_id file and key hold the text "true" once the device id has been sent.
     */
    private const val setDeviceId = "device_id"
    private const val setDeviceIdBoolean = "device_id"

    fun saveSetDeviceID(context: Context) {
        val storage =
            context.getSharedPreferences(setDeviceId, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putString(setDeviceIdBoolean, "true").apply()
    }

    fun getSetDeviceID(context: Context): String? {
        val storage =
            context.getSharedPreferences(setDeviceId, AppCompatActivity.MODE_PRIVATE)
        return storage.getString(setDeviceIdBoolean, null)
    }

    /**
     * Sends this install's UUID with the app code once per install. It does nothing when the sent
     * flag exists or no full-access app code is available, so it can retry on later calls. Network
     * exceptions are not caught here.
     */
    fun setDeviceId(context: Context) {
        println("Storage setDeviceId")
        getSetDeviceID(context)?.let {

        } ?: run {
            println("Storage setDeviceId getSetDeviceID == null")
            getAppCode(context)?.let { appCode ->
                println("Storage setDeviceId appCode != null")
                val parameters = listOf(
                    Pair("platform", "android"),
                    Pair("shop_key", "pmz"),
                    Pair("device_id", getUUID(context)),
                    Pair("app_code", appCode)
                )

                val parametersURL =
                    parameters.joinToString(separator = "&") { (p0, p1) ->
                        "$p0=${URLEncoder.encode(p1, "UTF-8")}"
                    }

                val urlSetDeviceID = URL("https://device-api.example/api/app/set_device_id")
                val connection =
                    urlSetDeviceID.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                val outputStream =
                    OutputStreamWriter(connection.outputStream)
                outputStream.write(parametersURL)
                outputStream.flush()
                println("Storage setDeviceId URL : " + connection.url)
                println("Storage setDeviceId Response Code : " + connection.responseCode)

                val responseCode = connection.responseCode
                if (responseCode !in 200..299) {
                    // A non-2xx body is read from errorStream and only logged.
                    // errorStream is null when the error has no body.
                    val inputStream = connection.errorStream
                    val response =
                        inputStream?.bufferedReader()?.use { it.readText() }
                    println("Storage setDeviceId error response : ${Gson().fromJson(response, ErrorValidateCode::class.java)}")
                }
                // The sent flag is stored after any reply, including error codes, so a request the
                // server rejected is not sent again.
                saveSetDeviceID(context)
            }
        }
    }


    private const val documentFont = "settings"
    private const val documentFontInt = "documentFontSize"

    /**
     * Writes documentFontSize to the shared "settings" file.
     */
    fun setDocumentFontSize(context: Context, value: Int) {
        val storage = context.getSharedPreferences(documentFont, AppCompatActivity.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putInt(documentFontInt, value)
        editor.commit()
    }

    /**
     * Returns 14 when no font size is saved.
     */
    fun getDocumentFontSize(context: Context): Int {
        val storage = context.getSharedPreferences(documentFont, AppCompatActivity.MODE_PRIVATE)
        return storage.getInt(documentFontInt, 14)
    }

    /**
     * Replaces allDocuments with one DocumentJSON per asset in documents, skipping the two
     * stylesheets. A file that fails to read is skipped with its stack trace printed.
     */
    fun parsDocuments(context: Context) {
        allDocuments = mutableListOf()
        val fs: Array<String>? = context.assets.list("documents/")
        fs?.let {
            for (curFile in fs) {
                println("doc fileName$curFile")
                if (curFile != "style.css" && curFile != "style_dark.css")
                    try {
                        val inputString =
                            context.assets.open("documents/$curFile").bufferedReader().use { it.readText() }
                        val mDocument = Gson().fromJson(
                            inputString,
                            DocumentJSON::class.java
                        )
                        allDocuments.add(mDocument)
                        println("doc ${mDocument.key}")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
            }
        }
        println("doc count${allDocuments.size}")
    }

    /**
     * When mixing is on, shuffles the choices and rebuilds the right answers as new positions. For
     * example, choices [A, B, C] with right answer 1 gives correct text [B]; a shuffle of [C, B,
     * A] gives the new right answers [1]. When mixing is off, the same instance is returned.
     */
    fun getMixedQuestion(question: Question, context: Context): Question {
        if (getMixAnswer(context)) {
            val q_choice = question.answer_choice
            val correctAnswers = mutableListOf<String>()
            // Right answers are matched by choice text, so a wrong choice with the same text as a
            // right one would also be marked right.
            question.right_answers.map {
                correctAnswers.add(question.answer_choice[it.toInt()])
            }

            val newRightAnswers = mutableListOf<Int>()

            val remixed = q_choice.shuffled()

            for (i in remixed.indices) {
                if (remixed[i] in correctAnswers) {
                    newRightAnswers.add(i)
                }
            }

            return Question(
                question.id,
                remixed,
                question.comment,
                question.description,
                question.picture,
                newRightAnswers,
                question.title,
                question.categoryKey
            )
        }
        return question
    }

    private const val mixAnswerSetting = "mix_answer"

    /**
     * Stored in the "settings" file through the documentFont name.
     */
    fun setMixAnswer(context: Context, value: Boolean) {
        val storage = context.getSharedPreferences(
            documentFont,
            AppCompatActivity.MODE_PRIVATE
        )
        val editor = storage.edit()
        editor.putBoolean(
            mixAnswerSetting,
            value
        )
        editor.commit()
    }

    /**
     * Mixing is on (true) until it is turned off.
     */
    fun getMixAnswer(context: Context): Boolean {
        val storage = context.getSharedPreferences(
            documentFont,
            AppCompatActivity.MODE_PRIVATE
        )
        return storage.getBoolean(
            mixAnswerSetting,
            true
        )
    }

    /**
     * The last_saved_test file maps each category key to the state name of its most recently saved
     * test.
     */
    private const val lastSavedTest = "last_saved_test"

    /**
     * Follows the category's last-saved state to the test stored under that state. valueOf throws
     * for a stored name that is not a TestState.
     */
    fun getLastSavedTest(context: Context, categoryKey: String): AppTest? {
        val storage = context.getSharedPreferences(
            lastSavedTest,
            AppCompatActivity.MODE_PRIVATE
        )
        val result = storage.getString(categoryKey, null)
        return result?.let {
            println("fun saveTest getLastSavedTest ${TestState.valueOf(it)}")
            return getTest(context, categoryKey, TestState.valueOf(it))
        }
    }

    /**
     * For category, favourites, marathon and exam tests, removes both the last-saved pointer and
     * the stored test JSON. Other states and a null categoryKey change nothing.
     */
    fun clearTest(
        context: Context,
        appTest: AppTest
    ) {
        val mCategoryKey = appTest.categoryKey
        mCategoryKey?.let {
            println("fun saveTest clearTest $it")
            when (appTest.testState) {
                TestState.TEST_CATEGORY -> {
                    val storage =
                        context.getSharedPreferences(
                            lastSavedTest,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    // Putting null removes the key, so getLastSavedTest returns null for this
                    // category afterwards.
                    editor.putString(it, null)
                        .commit()

                    val storage2 =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor2 = storage2.edit()
                    // The test itself lives in a preferences file named after the category key,
                    // with the state name as its key.
                    editor2.putString(appTest.testState.toString(), null)
                        .commit()
                }
                TestState.FAVOURITES -> {
                    val storage =
                        context.getSharedPreferences(
                            lastSavedTest,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    editor.putString(it, null)
                        .commit()

                    val storage2 =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor2 = storage2.edit()
                    editor2.putString(appTest.testState.toString(), null)
                        .commit()
                }
                TestState.MARATHON -> {
                    val storage =
                        context.getSharedPreferences(
                            lastSavedTest,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    editor.putString(it, null)
                        .commit()

                    val storage2 =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor2 = storage2.edit()
                    editor2.putString(appTest.testState.toString(), null)
                        .commit()
                }
                TestState.EXAM -> {
                    val storage =
                        context.getSharedPreferences(
                            lastSavedTest,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    editor.putString(it, null)
                        .commit()

                    val storage2 =
                        context.getSharedPreferences(it, AppCompatActivity.MODE_PRIVATE)
                    val editor2 = storage2.edit()
                    editor2.putString(appTest.testState.toString(), null)
                        .commit()
                }
                else -> {

                }
            }

        }
    }

    /**
     * For the four saved states, records the state as the category's last one and stores the test
     * as JSON under its state name. One test is kept per category and state, and a later save
     * overwrites it.
     */
    fun saveTest(
        context: Context,
        appTest: AppTest
    ) {
        val mCategoryKey = appTest.categoryKey
        mCategoryKey?.let {
            println("fun saveTest $it")
            when (appTest.testState) {
                TestState.TEST_CATEGORY -> {
                    saveLastSavedTest(
                        context,
                        mCategoryKey,
                        appTest.testState
                    )
                    val storage =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    val json = Gson().toJson(appTest)
                    editor.putString(appTest.testState.toString(), json)
                        .commit()
                }
                TestState.FAVOURITES -> {
                    saveLastSavedTest(
                        context,
                        mCategoryKey,
                        appTest.testState
                    )
                    val storage =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    val json = Gson().toJson(appTest)
                    editor.putString(appTest.testState.toString(), json)
                        .commit()
                }
                TestState.MARATHON -> {
                    saveLastSavedTest(
                        context,
                        mCategoryKey,
                        appTest.testState
                    )
                    val storage =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    val json = Gson().toJson(appTest)
                    editor.putString(appTest.testState.toString(), json)
                        .commit()
                }
                TestState.EXAM -> {
                    saveLastSavedTest(
                        context,
                        mCategoryKey,
                        appTest.testState
                    )
                    val storage =
                        context.getSharedPreferences(
                            it,
                            AppCompatActivity.MODE_PRIVATE
                        )
                    val editor = storage.edit()
                    val json = Gson().toJson(appTest)
                    editor.putString(appTest.testState.toString(), json)
                        .commit()
                }
                else -> {

                }
            }

        }
    }

    /**
     * Overwrites the pointer, so only the most recent state per category is remembered.
     */
    fun saveLastSavedTest(
        context: Context,
        categoryKey: String,
        testState: TestState
    ) {
        val storage = context.getSharedPreferences(
            lastSavedTest,
            AppCompatActivity.MODE_PRIVATE
        )
        val editor = storage.edit()
        println("fun saveTest saveLastSavedTest $categoryKey $testState")
        editor.putString(
            categoryKey,
            testState.toString()
        ).commit()
    }

    /**
     * Reads the test saved for this category and state. It is null when none is saved, and Gson
     * errors are not caught here.
     */
    fun getTest(
        context: Context,
        categoryKey: String,
        testState: TestState
    ): AppTest? {
        val storage =
            context.getSharedPreferences(categoryKey, AppCompatActivity.MODE_PRIVATE)
        val result =
            storage.getString(testState.toString(), null)
        result?.let {
            println("fun saveTest getTest $categoryKey $testState")
            return Gson().fromJson(
                result,
                AppTest::class.java
            )
        }
        return null
    }

    private const val b12 = "settings"

    private const val b12Removed = "clear_b_12"

    /**
     * True until setB12Value runs, meaning the one-time clearing below is still due.
     */
    fun getB12Value(context: Context): Boolean {
        val storage = context.getSharedPreferences(b12, Context.MODE_PRIVATE)
        return storage.getBoolean(b12Removed, true)
    }

    fun setB12Value(context: Context) {
        val storage = context.getSharedPreferences(b12, Context.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean(b12Removed, false)
        editor.commit()
    }

    /**
     * Empties the favourite sets of two fixed category keys once per install, then lowers the flag
     * so later calls skip it.
     */
    fun removeB12Once(context: Context) {
        if (getB12Value(context)) {
            val list = mutableListOf<String>()
            list.add("b_12_1_2023")
            list.add("b_12_2_2023")
            list.forEach {
                val storage = context.getSharedPreferences(fav, Context.MODE_PRIVATE)
                val previousSet = storage.getStringSet(it, mutableSetOf())
                val editor = storage.edit()
                val newSet = previousSet!!.toHashSet()
                newSet.clear()
                editor.putStringSet(it, newSet)
                editor.commit()
            }
            setB12Value(context)
        }
    }

    private const val secondYear = "settings"
    private const val secondYearKey = "secondYear"

    /**
     * False until setSecondYearValue runs. checkVersions sets it when the server denies access.
     */
    fun getSecondYearValue(context: Context): Boolean {
        val storage = context.getSharedPreferences(secondYear, Context.MODE_PRIVATE)
        val editor = storage.edit()
        val result = storage.getBoolean(secondYearKey, false)
        return result
    }

    fun setSecondYearValue(context: Context) {
        val storage = context.getSharedPreferences(secondYear, Context.MODE_PRIVATE)
        val editor = storage.edit()
        editor.putBoolean(secondYearKey, true)
        editor.commit()
    }

    /**
     * Exposes the cap that addToFirstQuestions enforces.
     */
    fun getCountPromoQuestions(): Int {
        return countPromoQuestions
    }

    /**
     * The site of the contacts, terms and code-validation pages.
     */
    const val onlineTestEndPoint = "https://support-host.example"

    fun getOnlineTestEndPoint(): String = onlineTestEndPoint

    /**
     * Combines the app version name, blank when unknown, with the Info version. For example, 1.2
     * and 7 give "Версия 1.2 (база 7)".
     */
    fun getVersionMenuTitle(context: Context, info: Info): String =
        "Версия ${getAppVersion(context) ?: ""} (база ${info.version})"

    /**
     * A document's HTML: its own content, else the asset its assetPath names, read once.
     */
    fun getDocumentContent(context: Context, document: DocumentJSON): String? {
        // Content already loaded or supplied is returned as is. A failed read leaves it null, so a
        // later call tries the asset again.
        if (document.content == null && document.assetPath.isNotEmpty()) {
            document.content = try {
                context.assets.open(document.assetPath).bufferedReader().use { it.readText() }
            } catch (e: IOException) {
                null
            }
        }
        return document.content
    }

    /**
     * The key a saved test of this state is stored under; TestStorageManager names its files by
     * these keys and CategoryFragment's routes use the same ones.
     */
    fun testStateToKey(state: TestState): String =
        if (state == TestState.TEST_CATEGORY) "test" else state.name.lowercase()

    /**
     * Maps test states to genitive Russian labels. A state that is not listed gives null on
     * lookup.
     */
    fun getStateLabelGenitive(): Map<TestState, String> = mapOf(
        TestState.TEST_CATEGORY to "теста",
        TestState.TEST_CHUNK to "теста",
        TestState.EXAM to "экзамена",
        TestState.MARATHON to "марафона",
        TestState.BLITZ to "блица",
        TestState.FAVOURITES to "теста по избранному",
        TestState.ULTRA_MARATHON to "ультрамарафона",
        TestState.PRE_ANSWERED to "изучения",
        TestState.TOP_MISTAKES to "теста из топа ошибок",
        TestState.REVIEW_DUE to "теста на повторение"
    )

    /**
     * The "settings" file that the added settings below share with the font size and mix flag.
     */
    private fun settings(context: Context) = context.getSharedPreferences(documentFont, Context.MODE_PRIVATE)

    /**
     * Seconds already spent in an unfinished exam, kept in the "settings" file.
     */
    private const val examElapsedSeconds = "exam_elapsed_seconds"

    fun saveExamElapsedSeconds(context: Context, seconds: Int) {
        settings(context).edit().putInt(examElapsedSeconds, seconds).commit()
    }

    /**
     * 0 when no exam time is saved.
     */
    fun getExamElapsedSeconds(context: Context): Int = settings(context).getInt(examElapsedSeconds, 0)

    /**
     * Removing the key makes getExamElapsedSeconds fall back to 0.
     */
    fun clearExamElapsedSeconds(context: Context) {
        settings(context).edit().remove(examElapsedSeconds).commit()
    }

    private const val examAttempts = "exam_attempts"

    /**
     * Counts finished exams and passed ones, and keeps the last attempt's time and right answers.
     */
    fun recordExamAttempt(context: Context, passed: Boolean, durationSeconds: Int, correctAnswers: Int) {
        val storage = context.getSharedPreferences(examAttempts, Context.MODE_PRIVATE)
        // Reads both counters and writes the new values in one commit. For example, total 3 and
        // passed 2 with a failed attempt become 4 and 2.
        storage.edit()
            .putInt("total", storage.getInt("total", 0) + 1)
            .putInt("passed", storage.getInt("passed", 0) + if (passed) 1 else 0)
            .putInt("last_duration_seconds", durationSeconds)
            .putInt("last_correct_answers", correctAnswers)
            .commit()
    }

    private const val mixFavSetting = "mix_fav"

    /**
     * Mixing favourites is off until this is first called with true.
     */
    fun setMixFav(context: Context, value: Boolean) {
        settings(context).edit().putBoolean(mixFavSetting, value).commit()
    }

    fun getMixFav(context: Context): Boolean = settings(context).getBoolean(mixFavSetting, false)

    private const val exitConfirmationSetting = "confirm_exit_test"

    /**
     * The exit confirmation is off (false) until it is set.
     */
    fun setExitFromTestConfirmation(context: Context, value: Boolean) {
        settings(context).edit().putBoolean(exitConfirmationSetting, value).commit()
    }

    fun getExitFromTestConfirmation(context: Context): Boolean = settings(context).getBoolean(exitConfirmationSetting, false)

    private const val fontSizeSetting = "question_font_size"

    /**
     * The question text size in sp, inside dialog_adjust's slider range (12..30, step 1).
     */
    fun getFontSize(context: Context): Int = settings(context).getInt(fontSizeSetting, 18)

    /**
     * The value is stored as given, without a range check.
     */
    fun saveFontSize(context: Context, value: Int) {
        settings(context).edit().putInt(fontSizeSetting, value).commit()
    }

    /**
     * Set before the payment dialog opens on the activate-code page from the drawer, where that
     * page has no way back.
     */
    var paymentActivateCodeNeedToHideButtonBack = false

    private const val newsCellSetting = "is_need_show_news_cell"

    /**
     * Only turns the news cell flag off; no method in this object turns it back on.
     */
    fun setIsNeedShowNewsCell(context: Context) {
        settings(context).edit().putBoolean(newsCellSetting, false).commit()
    }

    /**
     * The payment message lives only in memory, so it is empty and not an error after a process
     * restart.
     */
    private var paymentMessageTitle = ""
    private var paymentMessageText = ""
    private var paymentMessageIsError = false

    /**
     * What the payment dialog's message page shows next; set by the activate-code page.
     */
    fun setPaymentMessage(title: String, text: String, isError: Boolean) {
        paymentMessageTitle = title
        paymentMessageText = text
        paymentMessageIsError = isError
    }

    /**
     * Returns the title from the last setPaymentMessage call, or an empty string before any call.
     */
    fun getPaymentMessageTitleText(): String = paymentMessageTitle

    /**
     * Returns the body text from the last setPaymentMessage call.
     */
    fun getPaymentMessageFragmentText(): String = paymentMessageText

    /**
     * Tells whether the last message set is an error. It is false before any call.
     */
    fun getPaymentMessageFragmentIsError(): Boolean = paymentMessageIsError
}
