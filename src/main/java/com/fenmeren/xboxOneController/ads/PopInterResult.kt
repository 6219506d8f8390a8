/*
 * What the main menu check returns when deciding on an interstitial.
 */
package com.fenmeren.xboxOneController.ads

enum class PopInterResult { USER_IS_PREMIUM, POP_IGNORE, POP_OK }
