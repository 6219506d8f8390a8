/*
 * Shapes the controls view from the options before it is shown. adjust first places views at their
 * saved positions, then shows or hides each group of parts by its option, then sizes both sticks.
 * Placement goes first because of what applying a ConstraintSet does to the views. Saved positions
 * come from the session adapter's custom controller key in the shared preferences.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxOneController.utils.views.analogview.JoystickView
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Applies the Xbox options to the controls: the shown parts, the sticks' radii and, when
 * "use_custom_controller" is on, the positions saved by the custom controller builder.
 */
object ControlsLayoutAdjuster {
    /**
     * Each option key hides or shows its listed views together, for example both left shoulder
     * buttons.
     */
    private val shownParts = mapOf(
        "xbox_one_option_show_navigation_buttons" to
            listOf(R.id.draggable_dpad_up, R.id.draggable_dpad_down, R.id.draggable_dpad_left, R.id.draggable_dpad_right),
        "xbox_one_option_show_action_buttons" to
            listOf(R.id.draggable_a_btn, R.id.draggable_b_btn, R.id.draggable_x_btn, R.id.draggable_y_btn),
        "xbox_one_option_show_left_joystick" to listOf(R.id.draggable_left_thumb_jv),
        "xbox_one_option_show_right_joystick" to listOf(R.id.draggable_right_thumb_jv),
        "xbox_one_option_show_top_left_shoulder" to listOf(R.id.draggable_lb_btn, R.id.draggable_lt_btn),
        "xbox_one_option_show_top_right_shoulder" to listOf(R.id.draggable_rb_btn, R.id.draggable_rt_btn),
        "xbox_one_option_show_guide_button" to listOf(R.id.draggable_guide_btn),
        "xbox_one_option_show_start_button" to listOf(R.id.draggable_menu_btn),
        "xbox_one_option_show_back_button" to listOf(R.id.draggable_view_btn)
    )

    fun adjust(view: XboxControlsView, papaView: ConstraintLayout) {
        // positions first: applying them resets the views' sizes and visibility
        if (OptionsMenuItems.getBoolOption("use_custom_controller", false)) placeSavedPositions(papaView)
        // getBoolOption is called without a default here, unlike the custom controller check.
        shownParts.forEach { (key, ids) ->
            val visibility = if (OptionsMenuItems.getBoolOption(key)) View.VISIBLE else View.GONE
            ids.forEach { papaView.findViewById<View>(it).visibility = visibility }
        }
        // The sticks are looked up in the controls view, the other parts in the parent layout.
        sizeStick(view.findViewById(R.id.draggable_left_thumb_jv), "xbox_one_left_joystick")
        sizeStick(view.findViewById(R.id.draggable_right_thumb_jv), "xbox_one_right_joystick")
    }

    /**
     * Both radii default to dimension resources in pixels, truncated to Int. The view's size is
     * twice the overall radius, so a radius of 150 gives a 300 × 300 px stick.
     */
    private fun sizeStick(stick: JoystickView, prefix: String) {
        val resources = stick.resources
        val radius = OptionsMenuItems.getIntOption("${prefix}_overall_radius",
            resources.getDimension(R.dimen.control_analog_stick_radius).toInt())
        stick.handleRadius = OptionsMenuItems.getIntOption("${prefix}_handle_radius",
            resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()).toFloat()
        stick.radius = radius.toFloat()
        stick.layoutParams = stick.layoutParams.apply {
            width = 2 * radius
            height = 2 * radius
        }
    }

    /**
     * The builder saves each view's position as fractions of the screen's width; they are laid out
     * here from the top left corner of the controls.
     */
    private fun placeSavedPositions(papaView: ConstraintLayout) {
        // Leaves the layout unchanged when there is no session, no custom controller properties or
        // nothing saved.
        val key = App.streamSession?.adapter?.getCustomControllerProperties()?.sharedPrefsKey ?: return
        val saved = App.sharedPrefs.getStringOrNull(key)?.let { JSONObject(it) } ?: return
        // Both coordinates scale by the screen width, as the builder divided both by width: [0.1,
        // 0.25] on a 1080 px wide screen becomes a start margin of 108 and a top margin of 270.
        val width = papaView.resources.displayMetrics.widthPixels
        val set = ConstraintSet().apply { clone(papaView) }
        saved.keys().forEach { name ->
            val id = papaView.resources.getIdentifier(name, "id", papaView.context.packageName)
            if (id == 0) return@forEach
            val position = saved.getJSONArray(name)
            // Clearing all six sides removes the layout's own anchors, so only the start and top
            // margins decide the position.
            for (side in listOf(ConstraintSet.LEFT, ConstraintSet.RIGHT, ConstraintSet.TOP, ConstraintSet.BOTTOM,
                    ConstraintSet.START, ConstraintSet.END)) set.clear(id, side)
            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
                (position.getDouble(0) * width).roundToInt())
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                (position.getDouble(1) * width).roundToInt())
        }
        set.applyTo(papaView)
    }
}
