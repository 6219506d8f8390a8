/*
 * Defines the option rows for the options screen and reads and writes their values in
 * App.sharedPrefs. The stream list covers switches for video, audio, recording and controls, plus
 * a custom controller button. The custom controller list adds an enable switch and build and
 * restore buttons. Switch rows carry the preference key that getBoolOption and setBoolOption use.
 * Their default is true unless false is passed, as for the record switch and the custom controller
 * switch.
 */
package com.fenmeren.xboxOneController.optionsmenu

import android.content.Context
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R

class OptionsMenuItems {
    companion object OptionsMenuItemsCompanion {

        /**
         * Only the enable switch has a preference key (use_custom_controller, default false). The
         * build and restore rows are keyless buttons, and restore uses its own title color.
         */
        fun getCustomControllerOptions(context: Context): ArrayList<OptionItem> {
            return arrayListOf(
                    // use custom controller enable/disable
                    OptionItem("Generic", context.getString(R.string.option_title_custom_controller_enable), context.getString(R.string.option_subtitle_custom_controller_enable), OptionsGroup.CONTROLS, OptionType.SWITCH, "use_custom_controller", false),

                    // build custom controller
                    OptionItem("Generic", context.getString(R.string.option_title_custom_controller_build), context.getString(R.string.option_subtitle_custom_controller_build), OptionsGroup.CONTROLS, OptionType.BUTTON),

                    // restore custom controller
                    OptionItem("Generic", context.getString(R.string.option_title_custom_controller_restore), null, OptionsGroup.CONTROLS, OptionType.BUTTON, titleColor = R.color.reset_custom_controller)
            )
        }

        /**
         * OptionsMenuActivity matches the record row's title to send its toggle through the
         * permission chain. The video, audio and controls rows are dropped when the matching
         * capability is missing.
         */
        fun getStreamOptions(context: Context): Array<OptionItem> {
            return arrayOf(
                    // stream video
                    OptionItem(context.getString(R.string.video), context.getString(R.string.option_title_stream_video), null, OptionsGroup.VIDEO, OptionType.SWITCH, "allow_video_stream"),

                    // stream audio
                    OptionItem(context.getString(R.string.audio), context.getString(R.string.option_title_stream_audio), null, OptionsGroup.AUDIO, OptionType.SWITCH, "allow_audio_stream"),

                    // show record button
                    OptionItem("Generic", context.getString(R.string.option_title_show_record_btn), null, OptionsGroup.RECORD, OptionType.SWITCH, "allow_record", false),

                    // show controls
                    OptionItem("Generic", context.getString(R.string.option_title_show_controls), null, OptionsGroup.CONTROLS, OptionType.SWITCH, "allow_controls"),

                    // custom controller preferences
                    OptionItem("Generic", context.getString(R.string.option_title_custom_controller), null, OptionsGroup.CONTROLS, OptionType.BUTTON)
            )
        }

        /**
         * There is no implicit default here, unlike getBoolOption, so callers must always supply
         * one.
         */
        fun getIntOption(optionName: String, defaultValue: Int): Int {
            return App.sharedPrefs.getInt(optionName, defaultValue)
        }

        /**
         * The true default matches OptionItem's default value, so a switch with no stored value
         * reads as on.
         */
        fun getBoolOption(optionName: String, defaultValue: Boolean = true): Boolean {
            return App.sharedPrefs.getBoolean(optionName, defaultValue)
        }

        fun setBoolOption(optionName: String, value: Boolean) {
            App.sharedPrefs.setBoolean(optionName, value)
        }
    }
}
