package rennotix.android.pmz

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rennotix.android.pmz.databinding.ActivityUpdateBinding

/**
 * Opened when checkVersions found a newer question base: update_button writes the held info
 * (Storage.saveUnsavedInfo) and marks the base for reload; exit_button closes the screen.
 */
class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Обновление"
        binding.updateActivityTitle.text = "Доступна новая база вопросов"
        binding.exitButton.setOnClickListener { finish() }
        binding.updateButton.setOnClickListener {
            runBaseLoad(binding.updateButton, binding.updateViewProgressView, binding.percentTextView,
                binding.updateActivityTitle, "База вопросов обновлена") {
                Storage.saveUnsavedInfo(this)
                Storage.needToReset = true
            }
        }
    }
}

/**
 * Runs work off the main thread with the progress shown, then the done title. A failure shows
 * the error and lets the user try again.
 */
internal fun AppCompatActivity.runBaseLoad(
    button: MaterialButton,
    progress: LinearProgressIndicator,
    percent: TextView,
    title: TextView,
    doneTitle: String,
    work: () -> Unit
) {
    button.isEnabled = false
    progress.isIndeterminate = true
    percent.text = "0%"
    lifecycleScope.launch {
        val error = withContext(Dispatchers.IO) {
            try {
                work()
                null
            } catch (e: Exception) {
                e.localizedMessage ?: e.toString()
            }
        }
        progress.isIndeterminate = false
        if (error == null) {
            progress.progress = 100
            percent.text = "100%"
            title.text = doneTitle
            button.visibility = View.GONE
        } else {
            progress.progress = 0
            percent.text = "0%"
            title.text = "Ошибка загрузки: $error"
            button.isEnabled = true
        }
    }
}
