/*
 * A reader state manager type that adds no members.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal interface DescriptorsFetcher : ReaderStateManager
