/*
 * Shows the first payment page, which tells the user their access has ended and offers a way
 * forward or a contact page. The text comes from Storage when the view is created. If
 * getSecondYearValue is true, it shows an expired full access message offering a 20% renewal
 * discount. Otherwise it shows a trial-ended message. Navigation goes through the parent
 * PaymentDialogFragment, so the page works only as a ViewPager child of that dialog.
 */
package rennotix.android.pmz.payment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

class PaymentFragmentFirst : Fragment() {
    var listener: PaymentFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Page 1 is PaymentFragment in ScreenSlidePagerAdapter. The safe cast makes the click do
        // nothing when the parent is not a PaymentDialogFragment.
        view.findViewById<Button>(R.id.nextButton).setOnClickListener {
            (parentFragment as? PaymentDialogFragment)?.changeViewPagerItem(1)
        }
        view.findViewById<TextView>(R.id.contactUsButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Storage.getOnlineTestEndPoint()}/contacts/pmz?platform=android")))
        }
        // Skipped when the fragment has no context, which leaves the layout's own texts in place.
        context?.let {
            if (Storage.getSecondYearValue(it)) {
                view.findViewById<TextView>(R.id.titleTextView).text = "Ваш полный доступ истек"
                view.findViewById<TextView>(R.id.commentTextView).text = "Спасибо, что приобрели полный доступ и готовились в нашем приложении.\n\nВы можете повторно оформить доступ со скидкой в 20%"
            } else {
                view.findViewById<TextView>(R.id.titleTextView).text = "У вас закончился пробный период"
                view.findViewById<TextView>(R.id.commentTextView).text = "Вы можете приобрести полный доступ и пользоваться приложением в обычном режиме — все вопросы и ответы будут доступны как и прежде.\n\nПокупка полного доступа позволит нам дальше улучшать приложение и поддерживать вопросы в актуальном состоянии."
            }
        }
    }

    interface PaymentFragmentListener {
        fun onNextButtonClicked()
    }
}
