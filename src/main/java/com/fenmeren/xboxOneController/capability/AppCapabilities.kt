/*
 * Reads the capabilities string resource, splits it on "|", and keeps the matching Capability
 * values in a shared static list. It then copies each capability into a boolean option of
 * OptionsMenuItems. loadCapabilities must run before any has... query, because the list is
 * lateinit and reading it earlier throws.
 */
package com.fenmeren.xboxOneController.capability

import android.content.Context
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems

class AppCapabilities {
    companion object {
        lateinit var appCapabilities: ArrayList<Capability>
        fun hasVideo(): Boolean = appCapabilities.contains(Capability.VIDEO)
        fun hasAudio(): Boolean = appCapabilities.contains(Capability.AUDIO)
        fun hasController(): Boolean = appCapabilities.contains(Capability.CONTROLLER)
        /**
         * True only when CONTROLLER is present and neither AUDIO nor VIDEO is.
         */
        fun isControllerOnly(): Boolean = hasController() && !hasAudio() && !hasVideo()

        fun loadCapabilities(context: Context) {
            val capabilitiesXmlArray = context.getString(R.string.capabilities)
            // fromXmlList drops unknown tokens, so "video_stream|foo" yields only VIDEO: the video
            // and record options become true and the other two false.
            appCapabilities = Capability.fromXmlList(capabilitiesXmlArray.split("|"))

            OptionsMenuItems.setBoolOption(
                "allow_video_stream",
                appCapabilities.contains(Capability.VIDEO)
            )
            OptionsMenuItems.setBoolOption(
                "allow_record",
                hasVideo()
            )
            OptionsMenuItems.setBoolOption(
                "allow_audio_stream",
                hasAudio()
            )

            OptionsMenuItems.setBoolOption(
                "allow_controls",
                hasController()
            )

        }

    }
}
