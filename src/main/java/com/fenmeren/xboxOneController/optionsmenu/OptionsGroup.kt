package com.fenmeren.xboxOneController.optionsmenu

/**
 * The options menu lists its groups in this order.
 */
enum class OptionsGroup { VIDEO, AUDIO, RECORD, CONTROLS }
