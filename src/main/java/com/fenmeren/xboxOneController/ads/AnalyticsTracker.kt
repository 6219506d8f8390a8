/*
 * Reports through one shared instance whether a store product was bought, using the billing
 * check's answer.
 */
package com.fenmeren.xboxOneController.ads

import android.content.Context
import stubs.billing.BillingStandIn

/**
 * The app's link to the store: what was bought.
 */
class AnalyticsTracker private constructor() {
    var context: Context? = null
        private set

    fun setTracker(context: Context) {
        // Keeps the application context, so the shared instance holds no activity.
        this.context = context.applicationContext
    }

    fun queryPurchaseState(productId: String): PurchaseState =
        if (BillingStandIn.isPurchased(productId)) PurchaseState.PURCHASED else PurchaseState.UNSPECIFIED_STATE

    companion object {
        /**
         * Built on first use; the private constructor leaves this as the only instance.
         */
        val instance by lazy { AnalyticsTracker() }
    }
}
