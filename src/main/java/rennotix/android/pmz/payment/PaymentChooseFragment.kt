/*
 * Both buttons first clear Storage.paymentActivateCodeNeedToHideButtonBack, so the activate page
 * reached from here keeps its back button. The pay button also asks SharedViewModel to change the
 * page on resume before starting PaymentActivity with PRICE. The other button moves the parent
 * pager straight to page 3, and does nothing when the parent is not a PaymentDialogFragment.
 */
package rennotix.android.pmz.payment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

/**
 * Page 2 of the payment dialog: pay (PaymentActivity), after which the dialog comes back on the
 * activate-code page, or go straight to that page with a code already bought.
 */
class PaymentChooseFragment : Fragment() {
    private val sharedViewModel: SharedViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_payment_choose, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.paymentButton).setOnClickListener {
            Storage.paymentActivateCodeNeedToHideButtonBack = false
            sharedViewModel.shouldChangePageOnResume(true)
            startActivity(Intent(requireContext(), PaymentActivity::class.java).putExtra("PRICE", PRICE))
        }
        view.findViewById<Button>(R.id.activateCodeButton).setOnClickListener {
            Storage.paymentActivateCodeNeedToHideButtonBack = false
            (parentFragment as? PaymentDialogFragment)?.changeViewPagerItem(3)
        }
    }

    companion object {
        /**
         * Price in rubles; PaymentActivity falls back to it when no PRICE extra arrives.
         */
        const val PRICE = 499
    }
}
