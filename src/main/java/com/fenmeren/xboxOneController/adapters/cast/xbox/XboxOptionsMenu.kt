/*
 * Produces the Xbox adapter's entries for the options menu, each tied to one shared-preferences
 * key. getOptions calls buildOption once per entry, and buildOption supplies the fixed adapter
 * name "xboxOne" and the CONTROLS group, so entries differ only in strings, key, type and default.
 * The array holds thirteen entries. Nine are switches that rely on the default value true. The
 * four joystick radius entries are INT options whose defaults come from dimension resources. Title
 * and subtitle strings are resolved when getOptions runs, using the Context passed in.
 */
package com.fenmeren.xboxOneController.adapters.cast.xbox

import android.content.Context
import androidx.annotation.StringRes
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.optionsmenu.OptionItem
import com.fenmeren.xboxOneController.optionsmenu.OptionType
import com.fenmeren.xboxOneController.optionsmenu.OptionsGroup

class XboxOptionsMenu {
    companion object {
        /**
         * A null subtitleId gives a null subtitle with no string lookup. The default value is
         * typed Any, so it must suit the type it is paired with. The default true fits SWITCH, and
         * each INT option passes a whole number instead. The key is stored as given, so renaming a
         * key makes that option read and write a different preference entry.
         */
        private fun buildOption(
            context: Context,
            @StringRes titleId: Int,
            @StringRes subtitleId: Int? = null,
            key: String,
            type: OptionType = OptionType.SWITCH,
            default: Any = true
        ) = OptionItem(
            adapterName = "xboxOne",
            name = context.getString(titleId),
            optionsGroup = OptionsGroup.CONTROLS,
            type = type,
            subtitle = subtitleId?.let { context.getString(it) },
            sharedPrefKey = key,
            defaultValue = default
        )

        /**
         * getDimension returns a pixel Float for the current display, and toInt truncates it; for
         * example, 52.5 px becomes 52. The left and right sticks read the same two dimension
         * resources, so both sides start with identical overall and handle radii even though their
         * keys differ.
         */
        fun getOptions(context: Context) = arrayOf(
            buildOption(
                context,
                R.string.option_xbox_one_title_show_navigation_buttons,
                R.string.option_xbox_one_subtitle_show_navigation_buttons,
                "xbox_one_option_show_navigation_buttons"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_action_buttons,
                R.string.option_xbox_one_subtitle_show_action_buttons,
                "xbox_one_option_show_action_buttons"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_left_joystick,
                null,
                "xbox_one_option_show_left_joystick"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_overall_radius_left_joystick,
                R.string.option_xbox_one_subtitle_overall_radius_joystick,
                "xbox_one_left_joystick_overall_radius",
                OptionType.INT,
                context.resources.getDimension(R.dimen.control_analog_stick_radius).toInt()
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_handle_radius_left_joystick,
                R.string.option_xbox_one_subtitle_handle_radius_joystick,
                "xbox_one_left_joystick_handle_radius",
                OptionType.INT,
                context.resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_right_joystick,
                null,
                "xbox_one_option_show_right_joystick",
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_overall_radius_right_joystick,
                R.string.option_xbox_one_subtitle_overall_radius_joystick,
                "xbox_one_right_joystick_overall_radius",
                OptionType.INT,
                context.resources.getDimension(R.dimen.control_analog_stick_radius).toInt()
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_handle_radius_right_joystick,
                R.string.option_xbox_one_subtitle_handle_radius_joystick,
                "xbox_one_right_joystick_handle_radius",
                OptionType.INT,
                context.resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_top_left_shoulder,
                R.string.option_xbox_one_subtitle_show_top_left_shoulder,
                "xbox_one_option_show_top_left_shoulder"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_top_right_shoulder,
                R.string.option_xbox_one_subtitle_show_top_right_shoulder,
                "xbox_one_option_show_top_right_shoulder"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_guide_button,
                R.string.option_xbox_one_subtitle_show_guide_button,
                "xbox_one_option_show_guide_button"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_start_button,
                null,
                "xbox_one_option_show_start_button"
            ),
            buildOption(
                context,
                R.string.option_xbox_one_title_show_back_button,
                null,
                "xbox_one_option_show_back_button"
            )
        )
    }
}
