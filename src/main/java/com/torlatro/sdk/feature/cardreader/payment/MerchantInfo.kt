/*
 * Holds a merchant's public name as a single immutable string.
 */
package com.torlatro.sdk.feature.cardreader.payment

class MerchantInfo(val publicName: String)
