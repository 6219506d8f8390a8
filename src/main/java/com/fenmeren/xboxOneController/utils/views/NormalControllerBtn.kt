package com.fenmeren.xboxOneController.utils.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A controller button whose count rises on press and on release; its tag is its byte in the frame.
 */
class NormalControllerBtn(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
