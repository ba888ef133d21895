/*
 * Holds the outcome of one payment transaction as a single immutable record: amounts, merchant
 * details, card source, status codes and approval flags, all given as non-null constructor
 * properties.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property, so two
 * results are equal only when all fields match. Serializable works because every property type
 * here (String, Int, Double, Boolean) is itself serializable; adding a property of a
 * non-serializable type would make serialization fail. No property is nullable, so whoever builds
 * an instance must supply a value for every field.
 */
data class HipsTransactionResult(
    val aid: String,
    val amountCashback: Int,
    val amountCurrencyCode: String,
    val amountGratuity: Int,
    val amountTransaction: Int,
    val authorizationCode: String,
    val authorizationMethod: String,
    val cardFingerprint: String,
    val createdAt: String,
    val errorCode: String,
    val errorMessage: String,
    val merchantAddressLine1: String,
    val merchantAddressLine2: String,
    val merchantCity: String,
    val merchantCompanyNumber: String,
    val merchantCountry: String,
    val merchantId: String,
    val merchantLatitude: Double,
    val merchantLongitude: Double,
    val merchantName: String,
    val merchantPhone: String,
    val merchantRegion: String,
    val merchantTaxVatNumber: String,
    val receiptData: String,
    val receiptInfo: String,
    val requiresParameterDownload: Boolean,
    val requiresTransactionUpload: Boolean,
    val responder: String,
    val sdkCode: Int,
    val softwareVersion: String,
    val source: String,
    val sourceAccountMasked: String,
    val sourceApplicationName: String,
    val sourceMethod: String,
    val sourceName: String,
    val sourceScheme: String,
    val statusCode: String,
    val taxVat: Int,
    val terminalID: String,
    val test: Boolean,
    val transactionApproved: Boolean,
    val transactionCancelled: Boolean,
    val transactionID: String,
    val transactionShortId: String,
    val transactionStatus: String,
    val transactionType: String,
    val tsi: String,
    val tvr: String,
    val verificationMethod: String
): Serializable
