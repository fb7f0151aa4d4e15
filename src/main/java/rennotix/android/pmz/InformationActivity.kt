/*
 * Screen that applies the stored device orientation before inflating its static layout and setting
 * a fixed title.
 */
package rennotix.android.pmz

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class InformationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceOrientationManager.apply(this)
        setContentView(R.layout.activity_information)
        title = "Дисклеймер"
    }
}
