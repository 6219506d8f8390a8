package com.fenmeren.xboxOneController.search

import android.content.Context
import com.fenmeren.xboxOneController.adapters.cast.xbox.XboxOneAdapter
import com.fenmeren.xboxOneController.connection.adapter.AdapterEvents
import com.fenmeren.xboxOneController.connection.model.AdapterInfo

class DeviceSearcher {
    companion object DeviceSearchInstance {
        /**
         * The adapters this app offers, and what the launcher screen shows of each; consoles are added
         * by their address, so nothing is broadcast on the network.
         */
        fun search(context: Context): Pair<ArrayList<AdapterInfo>, ArrayList<AdapterEvents>> {
            val adapters = arrayListOf<AdapterEvents>(XboxOneAdapter())
            val infos = adapters.mapTo(ArrayList()) {
                AdapterInfo(it.getPlatformName(), it.getIconResId(), it.getConnectionHint())
            }
            return Pair(infos, adapters)
        }
    }
}
