// Stand-in for the RuStore review SDK (ru.rustore.sdk:review), which no registry here serves.
// Only the members MainActivity calls. A review needs the RuStore app; where it is not installed,
// as on this machine, the request fails and the caller's failure listener runs.
package ru.rustore.sdk.review

import android.content.Context
import android.content.pm.PackageManager

class ReviewInfo internal constructor()

class RuStoreTask<T> internal constructor(private val result: T?, private val error: Throwable?) {
    fun addOnSuccessListener(listener: (T) -> Unit): RuStoreTask<T> {
        if (error == null) listener(result as T)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): RuStoreTask<T> {
        error?.let(listener)
        return this
    }
}

class RuStoreReviewManager internal constructor(private val context: Context) {
    private fun storeMissing(): Throwable? = try {
        context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
        null
    } catch (e: PackageManager.NameNotFoundException) {
        IllegalStateException("RuStore is not installed")
    }

    fun requestReviewFlow(): RuStoreTask<ReviewInfo> = storeMissing().let { RuStoreTask(if (it == null) ReviewInfo() else null, it) }

    fun launchReviewFlow(reviewInfo: ReviewInfo): RuStoreTask<Unit> = storeMissing().let { RuStoreTask(Unit, it) }

    private companion object {
        const val STORE_PACKAGE = "ru.vk.store"
    }
}

object RuStoreReviewManagerFactory {
    fun create(context: Context): RuStoreReviewManager = RuStoreReviewManager(context.applicationContext)
}
