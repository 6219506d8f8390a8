/*
 * The three kinds of option row: switch, button or number.
 */
package com.fenmeren.xboxOneController.optionsmenu

enum class OptionType { SWITCH, BUTTON, INT }
