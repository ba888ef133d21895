package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Builds the JSON body of a signature request, like the other requests of the payment: the
 * signature (or that it is skipped) in the request, the ids under REFERENCES. The signature is
 * sent as its strokes, each a list of [x, y, time] points.
 */
internal class SignatureRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
    lastLocation: LocationData?,
) : SignatureRequest {

    private val request = JSONObject()
    private val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
        request.putLastLocation(lastLocation)
    }

    override fun build(): String = request.put("REFERENCES", references).toString()

    override fun signature(signature: Signature): SignatureRequest = apply {
        val strokes = JSONArray()
        signature.points.forEach { stroke ->
            val points = JSONArray()
            stroke.forEach { (x, y, time) -> points.put(JSONArray().put(x).put(y).put(time)) }
            strokes.put(points)
        }
        request.put("SIGNATURE", strokes)
    }

    override fun skipSignature(): SignatureRequest = apply { request.put("SKIP_SIGNATURE", true) }

    override fun protocolState(state: String): SignatureRequest = apply { request.put("EMV_PROTOCOL_STATE", state) }

    override fun localId(id: UUID): SignatureRequest = apply { references.put("localUUID", id.toString()) }

    override fun identifier(identifier: String): SignatureRequest = apply { request.putOpt("READER_IDENTIFIER", identifier) }

    override fun reference(reference: TransactionReference): SignatureRequest = apply { reference.packToObject(references) }
}
