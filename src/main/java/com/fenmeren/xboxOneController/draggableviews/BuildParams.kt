package com.fenmeren.xboxOneController.draggableviews

import java.io.Serializable

/**
 * What the builder builds: the layout to show, the key its positions are saved under, and the
 * screen's width in dp that they are scaled by.
 */
data class BuildParams(
    val sharedPrefKey: String,
    val layoutId: Int,
    val widthDp: Int,
    val mode: Int
) : Serializable {
    companion object {
        const val EXTRA = "build_params"
    }
}
