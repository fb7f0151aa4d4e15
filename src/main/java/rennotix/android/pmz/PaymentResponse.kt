package rennotix.android.pmz

data class PaymentResponse(
    val isSuccessful: Boolean,
    val errorMessage: String? = null,
    val paymentUrl: String? = null
)
