package com.zalsavel.payments.android.ui.payment
