package com.landavik.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Handles one pending request at a time; myCont holds the single waiting coroutine.
 */
class UsbPermission(val requestDevice: UsbDevice) {
    // hold the suspended coroutine that will be resumed after grant/denied
    private var myCont: Continuation<Boolean>? = null

    companion object {
        private const val ACTION_USB_PERMISSION = "com.landavik.sdk.USB_PERMISSION"
    }

    /**
     * Requests permission and sleeps until the user grants (true) or
     * rejects (false) the permission for the device passed into the contructor.
     */
    suspend fun requestPermission(context: Context): Boolean = try {
        // request permission
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // FLAG_MUTABLE lets the system add the device and grant extras that the receiver reads.
        val permissionIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE
            )
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter)
        }
        // The receiver is registered before asking, so an immediate reply is not missed.
        usbManager.requestPermission(requestDevice, permissionIntent)
        // After 30 seconds this throws TimeoutCancellationException instead of returning false;
        // the finally block still unregisters.
        sleepAndWait()
    } finally {
        // always unregister
        context.unregisterReceiver(usbReceiver)
    }

    // receive broadcasts when permission is granted/denied be the user
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Matches when intent.action equals ACTION_USB_PERMISSION; any other action resolves
            // the request as denied.
            when (ACTION_USB_PERMISSION) {
                intent.action -> {
                    synchronized(this) {
                        println(intent.toString())
                        intent.extras?.keySet()?.forEach {
                            println("$it: ${intent.extras?.get(it)}")
                        }
                        val device: UsbDevice? =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                        // A reply naming a different device answers another request and leaves
                        // this one waiting; a reply with no device counts as denied.
                        if (device != requestDevice) {
                            if (device == null) resume(false)
                        } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            device?.apply {
                                resume(true)
                            }
                        } else {
                            Log.d("USB", "permission denied for device $device")
                            resume(false)
                        }
                    }
                }
                else -> {
                    resume(false)
                }
            }

        }
    }

    /**
     * Clearing myCont first turns later broadcasts into no-ops, since a continuation may be
     * resumed only once.
     */
    private fun resume(ret: Boolean) {
        val pass = myCont
        myCont = null
        pass?.resume(ret)
    }

    private suspend fun <T> suspendCoroutineWithTimeout(
        timeout: Long,
        block: (Continuation<T>) -> Unit,
    ) = withTimeout(timeout) {
        suspendCancellableCoroutine(block)
    }

    /**
     * Times out after 30 seconds unless resumed before.
     */
    private suspend fun sleepAndWait() = suspendCoroutineWithTimeout<Boolean>(30000L) { cont ->
        // resume should re continued from the broadcast receiver (grant/denied)
        myCont = cont
    }

}
