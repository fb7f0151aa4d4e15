package rennotix.android.pmz

data class PurchaseIds(
    val ios_in_app_purchase_id: String,
)
