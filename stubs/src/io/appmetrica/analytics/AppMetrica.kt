// Stand-in for the AppMetrica analytics SDK. The served SDK (io.appmetrica.analytics:analytics)
// rejects the placeholder API key that MainActivity passes, so the start would crash; analytics
// has no server here either. Only the two members MainActivity calls: the config keeps its key and
// activate records that analytics was switched on, sending nothing.
package io.appmetrica.analytics

import android.content.Context
import android.util.Log

class AppMetricaConfig private constructor(val apiKey: String) {
    class Builder internal constructor(private val apiKey: String) {
        fun build(): AppMetricaConfig = AppMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String): Builder = Builder(apiKey)
    }
}

object AppMetrica {
    @Volatile
    var activeConfig: AppMetricaConfig? = null
        private set

    @JvmStatic
    fun activate(context: Context, config: AppMetricaConfig) {
        activeConfig = config
        Log.i("AppMetrica", "analytics activated for ${context.packageName}; nothing is sent")
    }
}
