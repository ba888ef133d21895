package unnamed

import com.obdatra.sdk.core.internal.Config
import com.obdatra.sdk.core.internal.HipsLogger
import com.obdatra.sdk.core.internal.Logger
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The card terminal SDK's configuration: the terminal management and payment server's base URL is
 * read from the system property "hips.baseUrl" (it must end in "/").
 */
class HipsConfig : Config {
    override fun getBaseUrl(): String = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)

    override fun getHttpLogger(): HttpLoggingInterceptor? = null

    override fun getLogger(): Logger? = HipsLogger()

    companion object {
        const val BASE_URL_PROPERTY = "hips.baseUrl"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8089/"
    }
}
