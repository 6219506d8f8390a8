package com.fenmeren.xboxOneController.utils.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * A trigger: fully pressed (255) while held, released (0) otherwise; its tag is its byte in the frame.
 */
class PressuredControllerBtn(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
