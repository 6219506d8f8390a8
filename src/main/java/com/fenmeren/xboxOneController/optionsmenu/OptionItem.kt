/*
 * Describes one options-menu row: its group, widget type, optional preference key, default value
 * (true unless given) and title color resource.
 */
package com.fenmeren.xboxOneController.optionsmenu

import com.fenmeren.xboxOneController.R

data class OptionItem(
        val adapterName: String,
        val name: String,
        val subtitle: String? = null,
        val optionsGroup: OptionsGroup,
        val type: OptionType,
        val sharedPrefKey: String? = null,
        val defaultValue: Any = true,
        val titleColor: Int = R.color.app_secondary_color
)
