// Stand-in for the payment service: no billing can be reached from this machine, so every payment
// is answered unpaid. Only a test's own call may set paidForTest.
package billing

import rennotix.android.pmz.PaymentResponse

object BillingStandIn {
    @Volatile
    var paidForTest = false

    fun pay(email: String, price: Int): PaymentResponse =
        if (paidForTest) PaymentResponse(isSuccessful = true)
        else PaymentResponse(isSuccessful = false, errorMessage = "Оплата $price ₽ для $email не выполнена")
}
