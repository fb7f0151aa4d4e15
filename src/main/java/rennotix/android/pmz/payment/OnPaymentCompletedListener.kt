/*
 * Callback contract for reacting to a successful payment activation.
 */
package rennotix.android.pmz.payment

interface OnPaymentCompletedListener {
    fun onPaymentSuccess()
}
