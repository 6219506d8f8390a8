/*
 * Lets HelpAdapter reach its host's lifecycle for the YouTube player views.
 */
package com.fenmeren.xboxOneController.help

import androidx.lifecycle.Lifecycle

interface HelpCallback{
    fun currentLifecycle():Lifecycle
}
