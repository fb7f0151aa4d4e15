/*
 * Styles a Material bottom sheet dialog once it appears. show() registers apply() as the show
 * listener before calling show(), so the sheet container is looked up only after the dialog is on
 * screen. apply() clears the container's background and pads its bottom by the system bar inset
 * each time insets arrive. In landscape it also forces the sheet fully expanded.
 */
package rennotix.android.pmz

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

object BottomSheetHelper {

    fun show(dialog: BottomSheetDialog, context: Context) {
        dialog.setOnShowListener { apply(dialog, context) }
        dialog.show()
    }

    fun apply(dialog: BottomSheetDialog, context: Context) {
        // Returns without changes when the dialog has no standard sheet container.
        val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            ?: return
        sheet.background = ColorDrawable(Color.TRANSPARENT)

        // The padding is captured once, so each inset pass starts from these values and does not
        // stack the inset. With 16px of bottom padding and a 48px bar, every pass gives 64px, not
        // 64, then 112.
        val initialBottomPadding = sheet.paddingBottom
        val initialLeftPadding = sheet.paddingLeft
        val initialTopPadding = sheet.paddingTop
        val initialRightPadding = sheet.paddingRight

        // Добавляем нижний системный инсет к исходному нижнему отступу
        ViewCompat.setOnApplyWindowInsetsListener(sheet) { view, insets ->
            val navBarBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            view.setPadding(
                initialLeftPadding,
                initialTopPadding,
                initialRightPadding,
                initialBottomPadding + navBarBottom
            )
            insets
        }
        // Requests an inset dispatch right away, so the listener also runs when insets were
        // already delivered before it was set.
        ViewCompat.requestApplyInsets(sheet)

        val behavior = BottomSheetBehavior.from(sheet)
        val isLandscape = context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE

        // In landscape the collapsed state is skipped and the peek height is the full display
        // height. The expanded state is set again in a posted runnable, which runs after pending
        // layout work.
        if (isLandscape) {
            behavior.skipCollapsed = true
            behavior.peekHeight = context.resources.displayMetrics.heightPixels
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheet.post { behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        }
    }
}
