/*
 * Handles the email page of the payment flow. The field is prefilled from Storage, and every
 * change is saved back to Storage and clears any error styling. Next checks the text against the
 * platform email pattern. A valid address moves the parent PaymentDialogFragment's pager to page
 * 2; otherwise the field is tinted with the error color and the error text is shown. Touching any
 * non-input view hides the soft keyboard, and the contact link opens the contacts page in an
 * external viewer.
 */
package rennotix.android.pmz.payment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController

import com.google.android.material.snackbar.Snackbar

import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

class PaymentFragment : Fragment() {
    interface PaymentFragmentListener {
        fun onNextButtonClicked()
    }

    var listener: PaymentFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHideKeyboardOnClick(view)
        // Получаем ссылку на поле email
        val eTxtEmail = view.findViewById<EditText>(R.id.emailTextField)
        val errorText = view.findViewById<TextView>(R.id.emailErrorText)

        val nextButton = view.findViewById<Button>(R.id.nextButton)

        // The prefill runs before the text watcher is attached, so the stored email is not saved
        // again and does not reset the field tint.
        context?.let {
            Storage.getEmail(it)?.let { email ->
                eTxtEmail.setText(email)
            }
        }

        // Добавляем слушатель сообщений для поля email
        eTxtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Действие при изменении текста в поле email
                // Возвращаем цвет подложки поля email к изначальному
                context?.let {
                    val color = ContextCompat.getColor(it, R.color.default_edittext_color)
                    eTxtEmail.backgroundTintList = ColorStateList.valueOf(color)
                    // Every intermediate value is saved, including empty or invalid text. Storage
                    // therefore holds whatever was typed last, not the last valid address.
                    Storage.saveEmail(it, s.toString())
                }
                // Скрываем текст с ошибкой
                errorText.visibility = View.GONE

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Добавляем слушатель нажатий для кнопки "Далее"
        nextButton.setOnClickListener{

            if (isEmailValid(eTxtEmail.text.toString())) {
                // Если email валидный, переключаемся на следующий фрагмент
                val parentFragment = parentFragment
                // When this page is hosted by anything other than PaymentDialogFragment, a valid
                // email changes nothing on screen.
                if (parentFragment is PaymentDialogFragment) {
                    parentFragment.changeViewPagerItem(2)
                }

            } else {
                // Если email невалидный, выводим ошибку
                context?.let {
                    val color = ContextCompat.getColor(it, R.color.error_color)
                    eTxtEmail.backgroundTintList = ColorStateList.valueOf(color)
                }
                errorText.visibility = View.VISIBLE
            }

        }

        val contactUsButton = view.findViewById<TextView>(R.id.contactUsButton)
        contactUsButton.setOnClickListener {
            // The address is built from Storage.onlineTestEndPoint followed by a fixed contacts
            // path with platform=android.
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(Storage.onlineTestEndPoint + "/contacts/pmz?platform=android")))
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home/up pops the back stack of the payment_graph_host_fragment nav host. It reports
            // the item as handled even when no activity or controller is found.
            android.R.id.home -> {
                val navController: NavController? = activity?.findNavController(R.id.payment_graph_host_fragment)
                navController?.popBackStack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Walks the whole view tree recursively. Each non-EditText view gets a touch listener that
     * hides the keyboard and returns false, so the view still receives the touch. EditTexts are
     * skipped so tapping them can bring up the keyboard. Any touch listener already set on these
     * views is replaced.
     */
    private fun setupHideKeyboardOnClick(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { v, event ->
                hideSoftKeyboard()
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupHideKeyboardOnClick(innerView)
            }
        }
    }

    private fun hideSoftKeyboard() {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
        if (inputMethodManager is InputMethodManager) {
            // Uses this fragment's root window token; if the view is gone, a null token is passed.
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        // Проверка на валидность email
        return !TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Holds the snackbar currently shown, so each makeSnack call dismisses the previous one before
     * showing the next.
     */
    private var updateSnackbar: Snackbar? = null

    private fun makeSnack(text: String) {
        updateSnackbar?.dismiss()
        activity?.let {
            // The snackbar is built on the UI thread, so the caller's thread does not matter. It
            // stays indefinitely until the next call dismisses it, and its text may wrap to 15
            // lines.
            it.runOnUiThread {
                // Код, который выполняется в основном потоке
                updateSnackbar = Snackbar.make(
                    it.findViewById(android.R.id.content),
                    text, Snackbar.LENGTH_INDEFINITE
                )
                (updateSnackbar?.view?.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView)
                    .maxLines = 15
                updateSnackbar?.show()

            }
        }
    }

}
