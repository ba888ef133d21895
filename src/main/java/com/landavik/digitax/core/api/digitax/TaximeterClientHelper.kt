/*
 * Wraps a DigitaxTaximeterClient by delegation and adds stricter ways to queue requests, turning
 * any ProtocolException into a TaximeterAPIException whose message names the requests involved.
 * queueMultiple does the work: it sends the requests through queueRequests and then checks the
 * returned messages against the requests that declare a non-empty responseCommand. queue and
 * queueOptional send a single request through queueMultiple and cast the sole response to the
 * caller's reified type.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import kotlin.math.min

class TaximeterClientHelper(
    taximeterClient: DigitaxTaximeterClient
) : DigitaxTaximeterClient by taximeterClient {

    /**
     * Sends one request and drops any response data, so only protocol failures reach the caller,
     * tagged with the request's class name and command.
     */
    @Throws(TaximeterAPIException::class)
    suspend fun queueNoResponse(request: Request) {
        try {
            queueRequests(listOf(request))
        } catch (e: ProtocolException) {
            throw TaximeterAPIException.ClientProtocolException(e, "Request failed: ${request::class.simpleName}(${request.requestCommand})")
        }
    }

    @Throws(TaximeterAPIException::class)
    suspend fun queueMultiple(requests: List<Request>): Responses {

        val responseData: List<TaximeterMessageData> = try {
            queueRequests(requests.toList())
        } catch (e: ProtocolException) {
            // Builds a readable list such as "X(cmd1) -> resp1, Y(cmd2)", where the arrow appears
            // only for requests that expect a reply.
            val requestString = requests.joinToString {
                val base = "${it::class.simpleName}(${it.requestCommand})"
                if (it.responseCommand.isNotEmpty()) "$base -> ${it.responseCommand}" else base
            }
            throw TaximeterAPIException.ClientProtocolException(e, "Requests failed: $requestString")
        }

        // Requests with an empty responseCommand are treated as expecting no reply, so they do not
        // count toward the expected total.
        val expectedResponses = requests.count { it.responseCommand.isNotEmpty() }
        // A count mismatch alone is not an error: only the overlapping prefix is compared by
        // position, so expected [A, B, C] with received [A, B] passes, while received [A, C]
        // throws naming B.
        if (responseData.size != expectedResponses) {
            val expectedResponseCmds = requests.filter { it.responseCommand.isNotEmpty() }.map { it.responseCommand }
            // check that every response we did get contains wanted cmds
            val min = min(expectedResponseCmds.size, responseData.size)
            for(i in 0 until min) {
                if (expectedResponseCmds[i] != responseData[i].command) {
                    throw TaximeterAPIException("Missing response message. Expected response with cmd: ${expectedResponseCmds[i]}")
                }
            }
        }

        return Responses(responseData)
    }

    @Throws(TaximeterAPIException::class)
    suspend inline fun <reified T: TaximeterMessageData> queue(request: Request): T {
        // Zero or several responses both throw here, so exactly one message reaches the type
        // check.
        val messageData = queueMultiple(listOf(request)).all
        val data =  when {
            messageData.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
            messageData.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            else -> messageData[0]
        }
        if (data is T) {
            return data
        } else {
            throw TaximeterAPIException("Response is of wrong type ${data::class.simpleName}, expected ${T::class.simpleName}.")
        }
    }

    @Throws(TaximeterAPIException::class)
    suspend inline fun <reified T: TaximeterMessageData> queueOptional(request: Request): T? {
        val messageData = queueMultiple(listOf(request)).all
        val data = when {
            // Unlike queue, an empty result returns null instead of throwing, but several
            // responses or a wrong type still throw.
            messageData.isEmpty() -> return null
            messageData.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            else -> messageData[0]
        }
        if (data is T) {
            return data
        } else {
            throw TaximeterAPIException("Response is of wrong type ${data::class.simpleName}, expected ${T::class.simpleName}.")
        }
    }
}
