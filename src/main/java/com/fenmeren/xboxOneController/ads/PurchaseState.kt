package com.fenmeren.xboxOneController.ads

/**
 * What the store reports of a product: bought, or not.
 */
enum class PurchaseState { PURCHASED, UNSPECIFIED_STATE }
