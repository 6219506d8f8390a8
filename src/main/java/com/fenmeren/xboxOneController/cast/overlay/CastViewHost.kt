/*
 * Contract for a cast overlay host: it must supply an ImageView, while its activity, context and
 * coroutine scope may be null.
 */
package com.fenmeren.xboxOneController.cast.overlay

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

interface CastViewHost {
    fun getImageView(): ImageView
    fun getActivity(): AppCompatActivity?
    fun getContext(): Context?
    fun getCoroutineScope(): CoroutineScope?
}
