/*
 * Turns a JSON array of text items into print content, sends it to the taximeter printer and
 * reports the outcome through ret. The content is built completely first. Printing then starts
 * asynchronously in the receiving scope, while runBlocking waits for it with a timeout. ret
 * becomes 1 on success and -1 on timeout or any exception, with the message passed to addError.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.printer.PrintContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal fun taxDigitax.printer(items: JSONArray, ret: Ref.IntRef): CoroutineScope.() -> Unit = {
    // The font size carries over to following items until another size is given
    var format = PrintContent.FontSize.Large
    val content = PrintContent.build {
        for (i in 0..<items.length()) {
            val size = items.getJSONObject(i).optString("size")
            val text = items.getJSONObject(i).optString("text")
            // A missing lf reads as false, so the text is appended without a line break.
            val lf = items.getJSONObject(i).optBoolean("lf")

            printlog("Size: " + size + ", Text: " + text + ", Lf: " + lf)

            // These two markers ignore size and lf and leave the current format unchanged.
            if (text == "<br>") {
                this.newLine()
            } else if (text == "<hr>") {
                this.divider()
            } else {
                // An unrecognised or missing size matches no branch, so a "small" item followed by
                // one without size prints both small.
                when(size) {
                    "xlarge" -> format = PrintContent.FontSize.XLarge
                    "large" -> format = PrintContent.FontSize.Large
                    "medium" -> format = PrintContent.FontSize.Medium
                    "small" -> format = PrintContent.FontSize.Small
                }
                if (lf) this.withOptions(format) { textLine(text) }
                else this.withOptions(format) { text(text) }
            }
        }
        this.newLine()
        this.newLine()
        this.newLine()
    }
    val job = async {
        taximeter.print(content)
    }
    runBlocking {
        try {
            // The SDK waits 5 s after the print command before it polls the printer, so a print
            // takes longer than the default timeout of 5000 ms.
            withTimeout(timeout * 3) {
                job.await()
                // Set only when await returns inside the timeout window.
                ret.element = 1
            }
        } catch (e: TimeoutCancellationException) {
            addError("printer",e.message)
            ret.element = -1
        } catch (e: Exception) {
            addError("printer",e.message)
            ret.element = -1
        }
    }
}
