/*
 * Lets the user drag each "draggable_" view of a chosen layout and saves where they left them.
 * onCreate reads BuildParams, shows the layout in fullscreen and attaches a drag listener to each
 * such view. onPause stores the positions under the given preference key.
 */
package com.fenmeren.xboxOneController.draggableviews

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.utils.WindowUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * The custom controller builder: each "draggable_" view of the layout can be dragged; on leaving, the
 * positions are saved as fractions of the screen's width, {"view id name": [x, y]}.
 */
class DraggableViewsActivity : AppCompatActivity() {
    private lateinit var params: BuildParams
    private lateinit var papaView: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the extra is missing.
        params = intent.getSerializableExtra(BuildParams.EXTRA) as BuildParams
        setContentView(params.layoutId)
        WindowUtils.setFullscreen(window)
        // The layout's root, the first child of the content view.
        papaView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        draggableViews().forEach { it.setOnTouchListener(DragListener()) }
    }

    /**
     * Only direct children of the root are considered; views without an id are skipped.
     */
    private fun draggableViews() = papaView.children.filter {
        it.id != View.NO_ID && resources.getResourceEntryName(it.id).startsWith("draggable_")
    }

    override fun onPause() {
        super.onPause()
        // Positions are divided by the width in pixels: with 360 dp at density 3, a view at x 540,
        // y 270 is saved as [0.5, 0.25].
        val width = params.widthDp * resources.displayMetrics.density
        val positions = JSONObject()
        draggableViews().forEach {
            positions.put(resources.getResourceEntryName(it.id), JSONArray().put((it.x / width).toDouble()).put((it.y / width).toDouble()))
        }
        App.sharedPrefs.saveString(params.sharedPrefKey, positions.toString())
    }

    private class DragListener : View.OnTouchListener {
        private var offsetX = 0f
        private var offsetY = 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The offset keeps the touch point where the finger first grabbed the view.
                    offsetX = view.x - event.rawX
                    offsetY = view.y - event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    view.x = event.rawX + offsetX
                    view.y = event.rawY + offsetY
                }
            }
            // Consuming every event keeps the move events coming to this view.
            return true
        }
    }
}
