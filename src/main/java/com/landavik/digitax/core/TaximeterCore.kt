/*
 * Sets up and tears down one taximeter session. init connects the given client, builds a Digitax
 * API over it and an HTTP shift API, then creates services that all share one coroutine scope.
 * Each API and service sits in a nullable field behind a read-only getter, which stays null until
 * init gets that far. reset stops the API, cancels the scope, disconnects the client and waits for
 * the scope's jobs before making a new scope, so a later init starts in live coroutines. Any
 * failure in init runs reset and rethrows.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxHTTPClient
import com.landavik.digitax.core.api.digitax.DigitaxShiftAPI
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterAPI
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterSetupAPI
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterSetupAPIImpl
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.misc.GlobalLogger
import com.landavik.digitax.core.service.DigitaxSetupService
import com.landavik.digitax.core.service.PrinterService
import com.landavik.digitax.core.service.ShiftService
import com.landavik.digitax.core.service.TripService
import com.landavik.digitax.core.service.VehicleService

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

class TaximeterCore() {
    private var _services: TaximeterCoreServices? = null
    private var _digitaxServices: DigitaxTaximeterCoreServices? = null
    private var _api: DigitaxTaximeterAPI? = null
    private var _setupApi: DigitaxTaximeterSetupAPI? = null
    private var _client: DigitaxTaximeterClient? = null
    private var taximeterType: TaximeterType? = null

    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings, and the handler prints
     * uncaught exceptions. The scope is a var because resetTaximeterSessionScope replaces it,
     * while objects built in init keep the instance they were given.
     */
    var taximeterSessionScope = CoroutineScope(SupervisorJob() +
            Dispatchers.IO +
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    println("TaximeterSessionScope Exception: ${exception.message}\n${exception.stackTraceToString()}")
                }
            })

    val setupApi: DigitaxTaximeterSetupAPI?
        get() = _setupApi

    val api: DigitaxTaximeterAPI?
        get() = _api

    val client: DigitaxTaximeterClient?
        get() = _client

    val services: TaximeterCoreServices?
        get() = _services

    val digitaxServices: DigitaxTaximeterCoreServices?
        get() = _digitaxServices

    suspend fun reset() {
        // The API is stopped before the scope is cancelled.
        _api?.stop()
        resetTaximeterSessionScope()
    }

    private suspend fun resetTaximeterSessionScope() {
        // Cancelling first stops the scope's coroutines before the client is disconnected beneath
        // them.
        taximeterSessionScope.coroutineContext.job.cancel()
        _client?.disconnect()
        // join suspends until every child of the cancelled job has finished, so no old coroutine
        // runs on after the new scope exists.
        taximeterSessionScope.coroutineContext.job.join()
        // A cancelled job cannot start new coroutines, so a fresh scope is built with the same
        // job, dispatcher and handler.
        taximeterSessionScope = CoroutineScope(SupervisorJob() +
                Dispatchers.IO +
                object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                    CoroutineExceptionHandler {
                    override fun handleException(context: CoroutineContext, exception: Throwable) {
                        println("TaximeterSessionScope Exception: ${exception.message}\n${exception.stackTraceToString()}")
                    }
                })
    }

    suspend fun init(dependencies: CoreKoinDependencies, taximeterClient: DigitaxTaximeterClient) {
        // The logger is set first so that every later step logs through it.
        GlobalLogger.log = dependencies.logger
        taximeterType = dependencies.taximeterType

        val httpClient = DigitaxHTTPClient()
        _client = taximeterClient
        try {
            // If connect throws, the catch below still runs reset, which disconnects the client
            // again.
            taximeterClient.connect()

            val shiftApi = dependencies.config
            val api = DigitaxShiftAPI(httpClient, dependencies.digitaxConfig)
            // The API's init runs before any service is built on it, and ShiftService is set up
            // before TripService, which takes it.
            _api = DigitaxTaximeterAPI(shiftApi, taximeterClient, api, taximeterSessionScope).apply { init() }

            val shiftService = ShiftService(_api!!, taximeterSessionScope).apply { init() }
            val tripService = TripService(_api!!, shiftService, taximeterSessionScope).apply { init() }
            val printerService = PrinterService(_api!!)
            val vehicleService = VehicleService(_api!!)
            _services = TaximeterCoreServices(
                shift = shiftService,
                trip = tripService,
                printer = printerService,
                vehicle = vehicleService
            )

            // The setup API is made for every type, but DigitaxSetupService and digitaxServices
            // only exist for Digitax; otherwise digitaxServices stays null.
            _setupApi = DigitaxTaximeterSetupAPIImpl(taximeterClient)

            if (taximeterType == TaximeterType.Digitax) {
                val setupServices = DigitaxSetupService(_setupApi!!, _api!!, shiftService, taximeterSessionScope)

                _digitaxServices = DigitaxTaximeterCoreServices(
                    setupServices,
                    taximeterClient
                )
            }
        } catch (e: TaximeterAPIException) {
            println("Exception[${e.message}]: ${e.stackTraceToString()}")
            reset()
            throw e
        } catch (e: Exception) {
            println("Exception[${e.message}]: ${e.stackTraceToString()}")
            reset()
            throw e
        }
    }
}
