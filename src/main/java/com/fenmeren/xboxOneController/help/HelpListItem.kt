/*
 * Serializable so it can go in Intent extras, and a null youtubeVideoId hides the player.
 */
package com.fenmeren.xboxOneController.help

import java.io.Serializable

data class HelpListItem(var title: String, var description: String, var youtubeVideoId: String?) : Serializable
