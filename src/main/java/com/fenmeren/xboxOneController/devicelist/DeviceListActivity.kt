/*
 * Shows the adapters and known devices, starts connections and reflects their state. Choosing a
 * device stores it with the first adapter in SmartDeviceHolder, which sessionAdapter reads. The
 * screen then becomes that adapter's view and callback and asks it to connect. Status text comes
 * back through the ConnectionView methods. Lifecycle events are forwarded to the session adapter,
 * which ties the stream to this screen's life. The controls appear in streamArea, which is cleared
 * on every new connection and on disconnect.
 */
package com.fenmeren.xboxOneController.devicelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.adapters.cast.xbox.nano.renderers.XboxControlsView
import com.fenmeren.xboxOneController.ads.AdsEnforcer
import com.fenmeren.xboxOneController.ads.PopInterResult
import com.fenmeren.xboxOneController.callback.ConnectionCallback
import com.fenmeren.xboxOneController.device.DefaultDevice
import com.fenmeren.xboxOneController.device.Device
import com.fenmeren.xboxOneController.help.HelpActivity
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxOneController.search.ConnectError
import com.fenmeren.xboxOneController.ui.ConnectionView
import com.fenmeren.xboxOneController.utils.Messages
import com.google.android.gms.ads.InterstitialAd
import kotlinx.coroutines.launch

/**
 * The launcher screen and main menu: the adapters, the devices to connect to, the connection's
 * state, and the stream area where the controls are shown once connected.
 */
class DeviceListActivity : AppCompatActivity(), ConnectionView, ConnectionCallback {
    private lateinit var devicesLayout: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var streamArea: ViewGroup

    /** The adapter of the device in session, which this screen shows. */
    private val sessionAdapter get() = SmartDeviceHolder.item?.adapter

    /**
     * The adapter draws the controls into streamArea through this.
     */
    override val viewGroup: ViewGroup?
        get() = streamArea
    override val context: Context?
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        devicesLayout = findViewById(R.id.devices_ll)
        statusView = findViewById(R.id.status_tv)
        streamArea = findViewById(R.id.stream_area)
        // Must run before showAdapters and connect, which read searchResults with !!.
        App.loadSearchResults(this)
        showAdapters()
        // The default device row opens the add device dialog instead of connecting.
        addDeviceRow(DefaultDevice())
        findViewById<View>(R.id.stop_btn).setOnClickListener { sessionAdapter?.stopConnectionAttempt() }
        // The disconnect button is enabled only while onConnectionChanged reports a connection.
        findViewById<View>(R.id.disconnect_btn).setOnClickListener { sessionAdapter?.notifyConnectionAborted() }
        findViewById<View>(R.id.controls_btn).setOnClickListener {
            // Shows again every child of the stream area whose tag equals
            // XboxControlsView.version.
            streamArea.children.filter { it.tag == XboxControlsView.version }.forEach { it.visibility = View.VISIBLE }
        }
        findViewById<View>(R.id.options_btn).setOnClickListener {
            startActivity(Intent(this, OptionsMenuActivity::class.java))
        }
        findViewById<View>(R.id.help_btn).setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java).putExtra("help_list", HelpActivity.loadHelpItems(this)))
        }
        offerInterstitial()
    }

    private fun showAdapters() {
        val adaptersLayout = findViewById<LinearLayout>(R.id.adapters_ll)
        // The first list holds what each adapter shows; connect takes its adapter from the second.
        App.searchResults!!.first.forEach { info ->
            val row = LayoutInflater.from(this).inflate(R.layout.list_item_adapter, adaptersLayout, false)
            row.findViewById<ImageView>(R.id.adapter_icon_iv).setImageResource(info.iconResId)
            row.findViewById<TextView>(R.id.adapter_name_tv).text = info.platformName
            row.findViewById<TextView>(R.id.adapter_hint_tv).text = info.connectionHint
            adaptersLayout.addView(row)
        }
    }

    private fun addDeviceRow(device: Device) {
        val row = TextView(this)
        row.text = if (device is DefaultDevice) device.name else "${device.name} (${device.ip})"
        row.setPadding(16, 24, 16, 24)
        row.setOnClickListener { if (device is DefaultDevice) askForDevice() else connect(device) }
        devicesLayout.addView(row)
    }

    private fun askForDevice() {
        val input = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.add_device_title)
            .setView(input)
            .setPositiveButton(R.string.add) { _, _ ->
                val ip = input.text.toString().trim()
                // A blank address only shows a toast; any other text adds a row for this screen's
                // lifetime.
                if (ip.isEmpty()) Messages.MessageHelper.showToast(this, getString(R.string.empty_ip_msg))
                else addDeviceRow(Device(getString(R.string.console_name), ip))
            }
            .show()
    }

    private fun connect(device: Device) {
        // Every device connects through the first adapter in the list.
        val adapter = App.searchResults!!.second[0]
        // Old controls are removed before the adapter draws new ones.
        streamArea.removeAllViews()
        // Stored first, so sessionAdapter already resolves while the adapter calls back during
        // connect.
        SmartDeviceHolder.setItem(adapter, device)
        adapter.setView(this)
        adapter.setCallback(this)
        adapter.connect(device)
    }

    /** The main menu may pop an interstitial, unless ads are off or the no-ads product was bought. */
    private fun offerInterstitial() {
        val ads = AdsEnforcer.instance
        ads.initAdsLegal(this)
        // lifecycleScope cancels the check if the screen is destroyed first.
        lifecycleScope.launch {
            ads.refreshCheckIfNoAdsPurchased(getString(R.string.no_ads_product_id))
            // An interstitial is loaded only on POP_OK.
            if (ads.isPopInterMainMenuAllowed(false) == PopInterResult.POP_OK) {
                ads.loadInterstitial(InterstitialAd(this@DeviceListActivity))
            }
        }
    }

    override fun showStatus(msg: String) {
        statusView.text = msg
    }

    override fun showConnected(platform: String) {
        statusView.text = getString(R.string.status_connected, platform)
        // Telling the adapter the stream screen is ready is what lets the controls be placed.
        sessionAdapter?.notifyStreamActivityReady()
    }

    override fun showPrompt() {
        statusView.setText(R.string.status_prompt)
    }

    override fun showStopped() {
        statusView.setText(R.string.status_stopped)
    }

    override fun showError(error: ConnectError?) {
        statusView.text = getString(R.string.status_error, error?.message)
    }

    override fun onDisconnected() {
        streamArea.removeAllViews()
        statusView.setText(R.string.status_disconnected)
    }

    override fun onConnectionChanged(connected: Boolean) {
        // Posted to the UI thread, since this callback can come from a background thread.
        runOnUiThread { findViewById<View>(R.id.disconnect_btn).isEnabled = connected }
    }

    override fun onStart() {
        super.onStart()
        // Each lifecycle step below is forwarded to the session adapter, when one exists.
        sessionAdapter?.notifyStreamStarted()
    }

    override fun onResume() {
        super.onResume()
        sessionAdapter?.notifyStreamResumed()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        sessionAdapter?.notifyAppBackground()
    }

    override fun onStop() {
        super.onStop()
        sessionAdapter?.notifyStreamActivityStopped()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter stops connecting and lets go of this view and callback.
        sessionAdapter?.notifyStreamDestroyed()
    }
}
