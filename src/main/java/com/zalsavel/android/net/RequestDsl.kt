/*
 * The DSL marker stops nested builder blocks from implicitly reaching an outer builder's members.
 */
package com.zalsavel.android.net

@DslMarker
annotation class RequestDsl
