// Stand-in for the device-data SDK (a vendor SDK that no registry serves): only the
// members the card reader SDK calls. It collects a few device facts and gives each collection a
// fresh client metadata id, the value the payment request carries; nothing is sent anywhere.
package lib.android.paypal.com.magnessdk

import android.content.Context
import android.os.Build
import java.util.UUID
import org.json.JSONObject

class MagnesSettings(builder: Builder) {
    val context: Context = builder.context.applicationContext

    class Builder(val context: Context)
}

class MagnesResult(val paypalClientMetaDataId: String, val deviceInfo: JSONObject)

class MagnesSDK private constructor() {

    private var settings: MagnesSettings? = null

    fun setUp(settings: MagnesSettings) {
        this.settings = settings
    }

    /**
     * Collects the device data for one payment.
     */
    fun collectAndSubmit(context: Context): MagnesResult {
        val appContext = settings?.context ?: context.applicationContext
        val info = JSONObject()
            .put("appId", appContext.packageName)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.SDK_INT)
        return MagnesResult(UUID.randomUUID().toString().replace("-", ""), info)
    }

    companion object {
        private val instance = MagnesSDK()

        @JvmStatic
        fun getInstance(): MagnesSDK = instance
    }
}
