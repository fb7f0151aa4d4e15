/*
 * Gives the user one button that fetches the question base. runBaseLoad runs the block below on
 * the IO dispatcher while the progress bar spins, then shows the done title or the error text.
 */
package rennotix.android.pmz

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import rennotix.android.pmz.databinding.ActivityRuStoreBinding

/**
 * Opened while no categories are loaded and the device is online: update_button downloads the
 * question base (Storage.forceDownloadInfo) and loads the categories; exit_button closes.
 */
class RuStoreActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRuStoreBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Загрузка базы"
        binding.updateActivityTitle.text = "Необходимо загрузить базу вопросов"
        binding.exitButton.setOnClickListener { finish() }
        binding.updateButton.setOnClickListener {
            runBaseLoad(binding.updateButton, binding.updateViewProgressView, binding.percentTextView,
                binding.updateActivityTitle, "База вопросов загружена") {
                // The order matters: the base is downloaded first, then getInfo and getCategories
                // read it. If no categories came, check throws IllegalStateException, which
                // runBaseLoad catches, shows as a load error and answers by enabling the button
                // again for another try.
                Storage.forceDownloadInfo(this)
                Storage.getInfo(this)
                Storage.getCategories(this)
                Storage.needToReset = true
                check(Storage.categories.isNotEmpty()) { "категории не найдены" }
            }
        }
    }
}
