/*
 * Reads the price from the PRICE extra and fills the e-mail field from Storage. On a tap it checks
 * the address, saves it and calls BillingStandIn.pay on the IO dispatcher. A successful answer
 * just closes the screen; otherwise the answer's error message, or a default text, is shown under
 * the field.
 */
package rennotix.android.pmz.payment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import billing.BillingStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rennotix.android.pmz.R
import rennotix.android.pmz.Storage

/**
 * Purchase of full access at the PRICE extra. A paid answer leads to code activation through the
 * payment dialog's activate page; an unpaid one is shown as an error.
 */
class PaymentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        title = getString(R.string.title_activity_payment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without the extra, the price falls back to PaymentChooseFragment.PRICE, 499, the same
        // value that fragment sends.
        val price = intent.getIntExtra("PRICE", PaymentChooseFragment.PRICE)
        findViewById<TextView>(R.id.titleTextView).text = "Полный доступ за $price ₽"
        val email = findViewById<EditText>(R.id.emailTextField)
        Storage.getEmail(this)?.let { email.setText(it) }
        val error = findViewById<TextView>(R.id.errorTextView)
        val button = findViewById<Button>(R.id.paymentButton)
        button.setOnClickListener {
            val address = email.text.toString()
            // An empty field fails the pattern as well; nothing is saved or sent then.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                error.text = "Введите корректный e-mail"
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The address is saved before paying, so it is kept even when the payment fails.
            Storage.saveEmail(this, address)
            // The button is disabled until the answer comes, so a second tap cannot start a second
            // payment; it is enabled again on both outcomes.
            button.isEnabled = false
            lifecycleScope.launch {
                val response = withContext(Dispatchers.IO) { BillingStandIn.pay(address, price) }
                button.isEnabled = true
                if (response.isSuccessful) {
                    finish()
                } else {
                    error.text = response.errorMessage ?: "Оплата не выполнена"
                    error.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_payment, menu)
        return true
    }

    /**
     * Up finishes the screen, and nav_contact opens the contacts page under
     * Storage.onlineTestEndPoint; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.nav_contact -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Storage.onlineTestEndPoint}/contacts/pmz?platform=android")))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
