/*
 * Checks a stored email with the server on a background thread and, if the server returns a code,
 * switches the app to full access. autoValidateCode reads the email, sends a POST form with a
 * hashed token and device details, and parses the response for a code. A found code goes to
 * activateFull, which stores the access flag, code, date and device ID. The listener is then told,
 * and activationResult gets true; any failure or missing email gives false.
 */
package rennotix.android.pmz.payment

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import rennotix.android.pmz.ResponseValidateCodeQuick
import rennotix.android.pmz.Storage
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PaymentActivationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A single thread runs validation requests one at a time, away from the calling thread.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Called on the executor thread after activation is stored and before true is posted.
     */
    var listener: OnPaymentCompletedListener? = null

    fun autoValidateCode() {
        executorService.execute {
            val context = getApplication<Application>().applicationContext
            val email = Storage.getEmail(context)
            // A null email skips the request, so code stays null and false is posted.
            val code = email?.let {
                // Request token: SHA-512 of the shared salt followed by the email
                val token = Storage.getSHA512("TOKEN_SALT_PLACEHOLDER#$it")
                val postData = listOf(
                    "shop_key" to "pmz",
                    "email" to it,
                    "token" to token,
                    "platform" to "android",
                    "device_id" to Storage.getUUID(context),
                    "user_info" to Storage.getUserInfo(context)
                ).joinToString("&") { (k, v) ->
                    "$k=${URLEncoder.encode(v, "UTF-8")}"
                }

                val url = URL(Storage.getOnlineTestEndPoint() + "/api/app/validate_code/quick")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                try {
                    OutputStreamWriter(conn.outputStream).apply {
                        write(postData)
                        flush()
                    }

                    // A non-2xx status gives a null code, as does any exception from writing,
                    // reading or parsing.
                    if (conn.responseCode in 200..299) {
                        val response = conn.inputStream.bufferedReader().use { it.readText() }
                        // This parsed code is the result of the let; a null code field leads to
                        // false.
                        Gson().fromJson(response, ResponseValidateCodeQuick::class.java).code
                    } else null
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            // The activation is saved first, so the listener and observers see the stored state.
            code?.let {
                activateFull(context, it)
                listener?.onPaymentSuccess()
                // postValue is used because this runs on the executor thread, not the main thread.
                _activationResult.postValue(true)
            } ?: _activationResult.postValue(false)
        }
    }

    private fun activateFull(context: Context, code: String) {
        // The access flag is kept in its own "full" preferences file, and apply writes it
        // asynchronously.
        context.getSharedPreferences("full", Context.MODE_PRIVATE).edit()
            .putBoolean("full_access", true).apply()
        Storage.saveAppCode(context, code)
        Storage.saveActivationDate(context)
        Storage.saveSetDeviceID(context)
        Storage.needToReset = true
    }

    /**
     * Has no value until the first validation finishes; observers get only the latest posted
     * result.
     */
    private val _activationResult = MutableLiveData<Boolean>()
    val activationResult: LiveData<Boolean> get() = _activationResult
}
