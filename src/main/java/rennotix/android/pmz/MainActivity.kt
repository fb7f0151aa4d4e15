/*
 * Hosts the app's bottom-navigation screen and drives its startup work and prompts. onCreate
 * applies orientation, starts analytics, loads document, section and category data through
 * Storage, then picks one of two paths: it opens RuStoreActivity when no categories are loaded and
 * the device is online, or it runs a background check that can open UpdateActivity. A launch
 * counter stored in Storage decides when the rating sheet appears, and the rating paths store 6 so
 * that it stops appearing. Errors from the RuStore review flow are shown in one reusable snackbar.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rustore.sdk.review.RuStoreReviewManagerFactory
import rennotix.android.pmz.visibility.SectionPreferenceManager

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onSupportNavigateUp reads it, so it must not be used before onCreate
     * has run.
     */
    private lateinit var navController: NavController
    /**
     * Holds the snackbar currently on screen so the next message can replace it.
     */
    private var updateSnackbar: Snackbar? = null

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so the orientation is set before the layout is inflated.
        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_main)

        val configAppMetrica: AppMetricaConfig = AppMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        AppMetrica.activate(this, configAppMetrica)

        // The device id is stored on an IO thread; a failure is only printed and does not stop
        // startup.
        this.lifecycleScope.launch(Dispatchers.IO) {
            try {
                Storage.setDeviceId(this@MainActivity)
            } catch (ex: Exception) {
                println("Ошибка set_device_id " + ex.localizedMessage)
            }
        }

        Storage.removeB12Once(this)

        this.navController = findNavController(R.id.nav_host_fragment)
        val navView: BottomNavigationView = findViewById(R.id.bottom_nav_view)
        navView.setupWithNavController(navController)

        this.title = "Пром. без"

        Storage.parsDocuments(this)
        Storage.getInfo(this)
        // Passes the sections of every group as one flat list so section visibility preferences
        // match the loaded data.
        Storage.getInfo(this)?.let { SectionPreferenceManager.getInstance(this).reconcile(it.groups.flatMap { group -> group.sections }) }
        Storage.getCategories(this.baseContext)

        // Counts launches only for full access: the sheet shows when the stored value is 1 or 4,
        // and the value rises by one until it reaches 5. After a rating it is 6, so neither check
        // passes again.
        if (Storage.isFullAccessPurchased(this)) {
            val i = Storage.getRateValue(this)
            if (i == 1 || i == 4) showRateDialog()
            if (i < 5) Storage.setRateValue(this, i + 1)
        }

        // With no categories loaded, RuStoreActivity opens only when online; otherwise the update
        // check runs off the main thread.
        if (Storage.categories.isEmpty()) {
            if (Storage.isOnline(this)) startActivity(Intent(this, RuStoreActivity::class.java))
        } else this.lifecycleScope.launch(Dispatchers.IO) { updateOnline(this@MainActivity) }
    }

    override fun onStart() {
        super.onStart()

        // Shown on every start while the stored flag is false.
        if (!Storage.getTelegramValue(this)) showTelegramDialog()
    }

    /**
     * Checks for a new version at most once per interval, saving the check time before calling
     * Storage.checkVersions.
     */
    fun updateOnline(context: Context) {
        val checkDate = Storage.getCheckDate(this)

        if (checkDate != null) {
            val format: SimpleDateFormat = SimpleDateFormat("dd/M/yyyy HH:mm:ss", Locale.getDefault())

            var timesNow: Long?
            var timesOld: Long?

            format.parse(format.format(Date())).apply { timesNow = this?.time }
            format.parse(checkDate).apply { timesOld = this?.time }

            if (timesNow != null && timesOld != null) {
                // Integer division drops partial units: a gap of 12 h 59 min gives hours = 12, so
                // the check waits until at least 13 full hours have passed.
                val diff = (timesNow as Long) - (timesOld as Long)
                val seconds: Long = diff / 1000
                val minutes: Long = seconds / 60
                val hours: Long = minutes / 60

                if (hours > 12) {
                    Storage.addCheckDate(this)
                    if (Storage.checkVersions(context, false))
                        startActivity(Intent(this, UpdateActivity::class.java))
                }
            }
        } else {
            // With no saved date yet, the check runs at once and the activity is started on the UI
            // thread.
            Storage.addCheckDate(this)
            if (Storage.checkVersions(context, false)) {
                runOnUiThread {
                    startActivity(Intent(this, UpdateActivity::class.java))
                }
            }
        }
    }

    /**
     * Builds the rating sheet, which offers three choices: close, open the contact page, or start
     * the review flow.
     */
    fun showRateDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog_rate, null)

        view.findViewById<TextView>(R.id.textViewClose).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        view.findViewById<Button>(R.id.idButtonMessage).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Storage.getOnlineTestEndPoint() + "/contacts/pmz?platform=android")))
            bottomSheetDialog.dismiss()
        }

        view.findViewById<Button>(R.id.idButtonRate).setOnClickListener {
            openRateDialog(bottomSheetDialog)
        }

        bottomSheetDialog.setCancelable(true)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        BottomSheetHelper.show(bottomSheetDialog, this)
    }

    /**
     * Replaces any earlier snackbar with one that stays until closed, and lets the text use up to
     * 15 lines so long error messages still fit; nothing is shown if the content view is missing.
     */
    private fun makeSnack(s: String) {
        updateSnackbar?.dismiss()

        val view = findViewById<View>(android.R.id.content) ?: return

        val snackbar = Snackbar
            .make(view, s, Snackbar.LENGTH_INDEFINITE)
            .apply {
                setAction(getString(R.string.close)) {
                    dismiss()
                }
            }

        snackbar.view
            .findViewById<View>(com.google.android.material.R.id.snackbar_text)
            .let { textView ->
                (textView as? TextView)?.let {
                    it.maxLines = 15
                }
            }

        snackbar.show()
        updateSnackbar = snackbar
    }

    /**
     * Requests review info from RuStore and then launches the review; a failure at either step is
     * shown to the user in the snackbar.
     */
    fun openRateDialogRuStore() {
        val manager = RuStoreReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnSuccessListener { reviewInfo ->
            manager.launchReviewFlow(reviewInfo).addOnSuccessListener {
            }.addOnFailureListener { throwable ->
                this.makeSnack("Произошла ошибка (" + throwable.localizedMessage +"), пожалуйста, попробуйте позже.")
            }
        }.addOnFailureListener { throwable ->
            this.makeSnack("Произошла ошибка (" + throwable.localizedMessage +"), пожалуйста, попробуйте позже.")
        }
    }


    /**
     * Starts the Play in-app review; the dialog argument may be null and is dismissed once the
     * flow ends.
     */
    fun openRateDialog(dialog: BottomSheetDialog?) {
        val manager: ReviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo?> = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo?> ->
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo? = task.result
                // A successful task is treated as carrying review info.
                val flow: Task<Void?> = manager.launchReviewFlow(this@MainActivity, reviewInfo!!)
                // Runs whether the flow succeeds or fails, storing 6 so the launch counter no
                // longer shows the sheet.
                flow.addOnCompleteListener {
                    Storage.setRateValue(this@MainActivity, 6)
                    dialog?.dismiss()
                }
            } else {
                // If the review request fails, the store listing opens instead: the market scheme
                // is used when the Play Store package is installed, and the web address when the
                // lookup throws.
                Storage.setRateValue(this@MainActivity, 6)
                var reviewUrl: String = "market://details?id="
                try {
                    this@MainActivity.packageManager.getPackageInfo("com.android.vending", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    reviewUrl = "https://play.google.com/store/apps/details?id="
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl + this@MainActivity.packageName)))
                dialog?.dismiss()
            }
        }
    }


    /**
     * Builds the channel sheet, which offers close or open the channel link, each of which
     * dismisses the sheet.
     */
    fun showTelegramDialog() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_dialog_tg, null)

        view.findViewById<TextView>(R.id.textViewClose).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        view.findViewById<Button>(R.id.idButtonTg).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setContentView(view)
        // Touching outside dismisses the sheet even though it was set as not cancelable on the
        // line before.
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        BottomSheetHelper.show(bottomSheetDialog, this)
    }
}
