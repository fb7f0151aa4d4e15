/*
 * Shows the result of a payment or code activation, with the title, text, image and button all
 * taken from Storage. Nothing is filled when the view is built. The content is set each time the
 * activity-scoped SharedViewModel emits triggerUpdateMessages, so code that writes the message
 * into Storage must call triggerUpdateMessages afterwards.
 */
package rennotix.android.pmz.payment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

class PaymentMessageFragment : Fragment() {
    private val viewModel: SharedViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With viewLifecycleOwner, the observer is called only while the view is started, so view
        // is set by then. Because LiveData keeps its last value, a recreated view is filled again
        // from the last trigger.
        viewModel.triggerUpdateMessages.observe(viewLifecycleOwner) {
            callSpecificMethod()
        }
        return inflater.inflate(R.layout.fragment_payment_message, container, false)
    }

    private fun callSpecificMethod() {
        val button = view?.findViewById<Button>(R.id.backButton)
        view?.findViewById<TextView>(R.id.upperTextView)?.text = Storage.getPaymentMessageTitleText()
        val commentTextView = view?.findViewById<TextView>(R.id.commentTextView)
        // Html.fromHtml turns the stored markup into spans, and LinkMovementMethod makes any links
        // in it clickable.
        commentTextView?.text = Html.fromHtml(Storage.getPaymentMessageFragmentText());commentTextView?.movementMethod = LinkMovementMethod.getInstance()
        if (Storage.getPaymentMessageFragmentIsError()) {
            view?.findViewById<ImageView>(R.id.imageView)?.setImageResource(R.drawable.error_payment)
            // On error the button returns to page 3, which is PaymentActivateCodeFragment in the
            // adapter. On success it closes the whole dialog instead.
            button?.setOnClickListener {
                (parentFragment as? PaymentDialogFragment)?.changeViewPagerItem(3)
            }
            button?.text = "НАЗАД"
        } else {
            view?.findViewById<ImageView>(R.id.imageView)?.setImageResource(R.drawable.success_payment)
            button?.setOnClickListener {
                (parentFragment as? PaymentDialogFragment)?.dismiss()
            }
            button?.text = "ВЫЙТИ"
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.contactUsButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support-host.example/contacts/pmz?platform=android")))
        }
    }
}
