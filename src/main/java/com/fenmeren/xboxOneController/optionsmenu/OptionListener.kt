/*
 * Callbacks an options list raises when a row is clicked, toggled or given a number.
 */
package com.fenmeren.xboxOneController.optionsmenu

import android.widget.CompoundButton

interface OptionListener {
    fun onOptionClick(optionItem: OptionItem)
    fun onOptionToggled(buttonView: CompoundButton, item: OptionItem, isChecked: Boolean)
    fun onOptionValueChanged(item: OptionItem, value: Int)
}
