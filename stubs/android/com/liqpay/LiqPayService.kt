// Stand-in for the LiqPay payment service, which can't be had here: every order is unpaid; only a test's own
// call to markPaid changes that.
package com.liqpay

object LiqPayService {
    private val paidOrders = mutableSetOf<String>()

    fun isPaid(orderId: String) = orderId in paidOrders

    fun markPaid(orderId: String) {
        paidOrders += orderId
    }
}
