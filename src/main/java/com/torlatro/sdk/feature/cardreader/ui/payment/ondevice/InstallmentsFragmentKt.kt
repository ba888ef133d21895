package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice
