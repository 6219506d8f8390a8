// Stand-in for the Play store's billing service: nothing is ever bought here, so every product answers
// unpaid. Only a test's own call to setPurchasedForTest may mark one as bought.
package stubs.billing

object BillingStandIn {
    private val purchased = HashSet<String>()

    fun isPurchased(productId: String): Boolean = productId in purchased

    fun setPurchasedForTest(productId: String, bought: Boolean) {
        if (bought) purchased += productId else purchased -= productId
    }
}
