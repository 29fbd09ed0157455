package com.midador.svitlo

import android.content.Context
import android.net.Uri
import com.liqpay.LiqPayService

object LiqPayHelper {
    // The payment result link carries the order (svitlo://payment?order_id=...); Pro turns on only when
    // the payment service answers that this order is paid.
    fun verifyResultUrl(url: String, context: Context, vm: StatusViewModel): Boolean {
        val orderId = Uri.parse(url).getQueryParameter("order_id") ?: return false
        if (!LiqPayService.isPaid(orderId)) return false
        vm.isPro = true
        vm.saveSettings(context)
        return true
    }
}
