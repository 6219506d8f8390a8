/*
 * Maps the tokens of the capabilities resource to enum values through their xmlValue strings.
 */
package com.fenmeren.xboxOneController.capability

enum class Capability(val xmlValue: String) {
    VIDEO("video_stream"),
    AUDIO("audio_stream"),
    CONTROLLER("controller");

    companion object {
        /**
         * Gives null when no xmlValue matches exactly, so " video_stream" with its space gives
         * null.
         */
        fun fromXml(xmlCapability: String): Capability? = values().find { it.xmlValue == xmlCapability }
        fun fromXmlList(xmlCapabilities: List<String>): ArrayList<Capability>{
            val capabilities = ArrayList<Capability>()
            xmlCapabilities.forEach { value ->
                val capability = fromXml(value)
                capability?.let { capabilities.add(it) }
            }
            return capabilities
        }
    }
}
