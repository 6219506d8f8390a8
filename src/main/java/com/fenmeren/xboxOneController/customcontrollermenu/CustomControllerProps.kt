/*
 * Pairs a layout resource id with the shared-preferences key for that controller's saved
 * customisation.
 */
package com.fenmeren.xboxOneController.customcontrollermenu

data class CustomControllerProps(val layoutId: Int, val sharedPrefsKey: String)
