/*
 * Robolectric tests of the payment dialog, with WithStandIn as base. openDialog fires a drawer
 * item and finds the dialog under the tag paymentDialog among MainFragment's child fragments. page
 * reads the pager's position, pageView returns the current page's view, and tap clicks a view on
 * that page and then waits. The tests walk the e-mail page, the choose page, PaymentActivity, code
 * activation and the message page.
 */
package rennotix.android.pmz

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rennotix.android.pmz.payment.PaymentActivity
import rennotix.android.pmz.payment.PaymentDialogFragment
import rennotix.android.pmz.visibility.SectionPreferenceManager

@RunWith(RobolectricTestRunner::class)
class PaymentTest : WithStandIn() {

    private fun MainActivity.openDialog(item: Int): PaymentDialogFragment {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
        settle()
        return supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<MainFragment>().single().childFragmentManager.findFragmentByTag("paymentDialog") as PaymentDialogFragment
    }

    private fun PaymentDialogFragment.page() = requireView().findViewById<ViewPager>(R.id.cardViewViewPager).currentItem

    private fun PaymentDialogFragment.pageView(): View {
        val pager = requireView().findViewById<ViewPager>(R.id.cardViewViewPager)
        // Page fragments are found by the tag android:switcher:<pager id>:<position>, under which
        // the pager's adapter registers each page.
        return childFragmentManager.findFragmentByTag("android:switcher:${R.id.cardViewViewPager}:${pager.currentItem}")!!.requireView()
    }

    private fun PaymentDialogFragment.tap(id: Int) {
        pageView().findViewById<View>(id).performClick()
        idle()
        // settle(400) gives the page change time to finish before the next check.
        settle(400)
    }

    @Test
    fun emailPageKeepsMalformedAndEmptyAddressesWithItsError() {
        val dialog = startMain().openDialog(R.id.purchase_app_code)
        assertEquals(1, dialog.page())
        // An empty field, a missing domain and a space in place of the at sign each keep the
        // dialog on page 1 with the error showing.
        for (email in listOf("", "user@", "user example.com")) {
            dialog.pageView().findViewById<EditText>(R.id.emailTextField).setText(email)
            dialog.tap(R.id.nextButton)
            assertEquals(1, dialog.page())
            assertEquals(View.VISIBLE, dialog.pageView().findViewById<View>(R.id.emailErrorText).visibility)
        }
        dialog.pageView().findViewById<EditText>(R.id.emailTextField).setText("user@example.com")
        dialog.tap(R.id.nextButton)
        assertEquals(2, dialog.page())
        assertEquals("user@example.com", Storage.getEmail(app))
    }

    @Test
    fun payingIsAnsweredUnpaidAndActivationIsRefused() {
        val main = startMain()
        // The e-mail is saved first, so the e-mail page's next button passes without typing.
        Storage.saveEmail(app, "user@example.com")
        val dialog = main.openDialog(R.id.purchase_app_code)
        dialog.tap(R.id.nextButton)
        dialog.tap(R.id.paymentButton)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, intent.component!!.className)
        val payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        assertEquals("Полный доступ за 499 ₽", payment.findViewById<TextView>(R.id.titleTextView).text.toString())
        payment.findViewById<Button>(R.id.paymentButton).performClick()
        // Up to a second of 50 ms sleeps lets the IO payment call answer.
        repeat(20) { Thread.sleep(50); idle() }
        assertEquals("Оплата 499 ₽ для user@example.com не выполнена", payment.findViewById<TextView>(R.id.errorTextView).text.toString())
        // onResume is called by hand as the return from PaymentActivity. The page turn requested
        // on the choose page then moves the pager to page 3, with the back button shown because
        // the choose page cleared the hide flag.
        dialog.onResume()
        settle(400)
        assertEquals(3, dialog.page())
        assertEquals(View.VISIBLE, dialog.pageView().findViewById<View>(R.id.backButton).visibility)
        dialog.tap(R.id.codeButton)
        // Polls up to 60 times, 50 ms each, for the validation result to move the pager to page 4;
        // later rounds do nothing once it has.
        repeat(60) { if (dialog.page() != 4) { Thread.sleep(50); idle(); settle(400) } }
        assertEquals(4, dialog.page())
        assertEquals("Код не найден", dialog.pageView().findViewById<TextView>(R.id.upperTextView).text.toString())
        assertFalse(Storage.isFullAccessPurchased(app))
        // The message page's back button returns to the activate page.
        dialog.tap(R.id.backButton)
        assertEquals(3, dialog.page())
    }

    @Test
    fun activatePageFromTheDrawerHasNoWayBack() {
        // Opened from the drawer's activation item, the dialog starts on page 3 with the back
        // button hidden.
        val dialog = startMain().openDialog(R.id.activation_code)
        assertEquals(3, dialog.page())
        assertEquals(View.GONE, dialog.pageView().findViewById<View>(R.id.backButton).visibility)
    }

    @Test
    fun closingTheDialogRefreshesTheMainList() {
        val main = startMain()
        val dialog = main.openDialog(R.id.purchase_app_code)
        // The section is hidden while the dialog is open; dismissing the dialog must make the main
        // list drop Блок Б.
        SectionPreferenceManager.getInstance(main).setSectionOverride(false, "b_2024")
        dialog.dismiss()
        idle()
        assertEquals(listOf("Блок А", "Блок В"), main.findViewById<RecyclerView>(R.id.fragment_main_section_table).rowTexts())
    }

    @Test
    fun trialEndedRowLeadsAtopTheListToThePurchase() {
        // With totalCount in firstQuestions at 40, the main list leads with the trial-ended row,
        // and tapping it opens the dialog on the e-mail page.
        app.getSharedPreferences("firstQuestions", 0).edit().putInt("totalCount", 40).commit()
        val main = startMain()
        val list = main.findViewById<RecyclerView>(R.id.fragment_main_section_table)
        assertEquals("У вас закончился пробный режим", list.rowTexts()[0])
        list.clickRow(0)
        settle()
        val dialog = main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<MainFragment>().single().childFragmentManager.findFragmentByTag("paymentDialog") as PaymentDialogFragment
        assertEquals(1, dialog.page())
    }
}
