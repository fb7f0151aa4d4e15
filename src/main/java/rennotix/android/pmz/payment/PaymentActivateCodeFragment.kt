/*
 * A tap on codeButton disables it and starts autoValidateCode. When activationResult arrives, the
 * button is enabled again, a success or failure message is stored in Storage, SharedViewModel is
 * told to refresh the messages, and the parent dialog's pager moves to page 4. The back button
 * returns to page 2. Its visibility comes from Storage.paymentActivateCodeNeedToHideButtonBack in
 * onFragmentVisible, so that flag must be set before the page is shown.
 */
package rennotix.android.pmz.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

/**
 * Page 3 of the payment dialog: asks the code server whether the saved e-mail has paid and shows
 * the answer on the message page. The way back is hidden when the drawer opened this page.
 */
class PaymentActivateCodeFragment : Fragment(), FragmentVisibilityListener {
    private val sharedViewModel: SharedViewModel by activityViewModels()
    /**
     * sharedViewModel is scoped to the activity and common to the dialog's pages;
     * activationViewModel lives only as long as this fragment.
     */
    private val activationViewModel: PaymentActivationViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_payment_activate_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is copied into this page's own view model on every view creation, before
        // any validation can start.
        activationViewModel.listener = sharedViewModel.listener
        val codeButton = view.findViewById<Button>(R.id.codeButton)
        codeButton.setOnClickListener {
            codeButton.isEnabled = false
            activationViewModel.autoValidateCode()
        }
        sharedViewModel.makeButtonNextVisible.observe(viewLifecycleOwner) { codeButton.visibility = View.VISIBLE }
        activationViewModel.activationResult.observe(viewLifecycleOwner) { activated ->
            codeButton.isEnabled = true
            if (activated) {
                Storage.setPaymentMessage("Полный доступ активирован", "Спасибо! Все вопросы доступны.", false)
            } else {
                Storage.setPaymentMessage("Код не найден",
                    "Оплата для указанной почты не найдена. Проверьте адрес или напишите нам.", true)
            }
            sharedViewModel.triggerUpdateMessages()
            (parentFragment as? PaymentDialogFragment)?.changeViewPagerItem(4)
        }
        view.findViewById<Button>(R.id.backButton).setOnClickListener {
            (parentFragment as? PaymentDialogFragment)?.changeViewPagerItem(2)
        }
        // Called once here so the back button is right on first display, not only when the dialog
        // reports the page visible.
        onFragmentVisible()
    }

    override fun onFragmentVisible() {
        view?.findViewById<Button>(R.id.backButton)?.visibility =
            if (Storage.paymentActivateCodeNeedToHideButtonBack) View.GONE else View.VISIBLE
    }
}
