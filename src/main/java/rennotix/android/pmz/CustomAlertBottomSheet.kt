/*
 * Builds and shows a bottom-sheet alert with an icon, title, message and two actions, styled
 * through BottomSheetHelper. It returns the dialog so the caller can keep or dismiss it. Each
 * action closes the sheet and then runs its callback, and the secondary callback may be null.
 * Closing the sheet by touching outside runs neither callback.
 */
package rennotix.android.pmz

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

object CustomAlertBottomSheet {

    fun show(
        context: Context,
        title: String,
        message: String,
        iconRes: Int,
        primaryText: String,
        secondaryText: String,
        onPrimary: () -> Unit,
        onSecondary: (() -> Unit)? = null,
    ): BottomSheetDialog {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_alert, null)

        view.findViewById<ImageView>(R.id.alertIconView).setImageResource(iconRes)
        view.findViewById<TextView>(R.id.alertTitleView).text = title
        view.findViewById<TextView>(R.id.alertMessageView).text = message

        val primaryAction = view.findViewById<View>(R.id.alertPrimaryAction)
        view.findViewById<TextView>(R.id.alertPrimaryText).text = primaryText
        // Dismiss is called first, so a callback that opens another screen or sheet runs while
        // this one is already closing.
        primaryAction.setOnClickListener {
            dialog.dismiss()
            onPrimary()
        }

        view.findViewById<TextView>(R.id.alertSecondaryText).text = secondaryText
        // With no secondary callback, this action only closes the sheet.
        view.findViewById<View>(R.id.alertSecondaryAction).setOnClickListener {
            dialog.dismiss()
            onSecondary?.invoke()
        }

        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        BottomSheetHelper.show(dialog, context)
        return dialog
    }
}
