/*
 * Builds the options screen from the stream options plus any options added by each entry in the
 * second element of App.searchResults. It drops groups the app has no capability for, sorts by
 * group and shows the rows in a RecyclerView. OptionListener callbacks write switch and value
 * changes to shared preferences. Turning on the record switch runs a permission chain: storage
 * first, then audio recording, and each grant re-enters requestRequiredPermissions until both are
 * held. A denial shows a message and rebinds the list.
 */
package com.fenmeren.xboxOneController.optionsmenu

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.capability.AppCapabilities
import com.fenmeren.xboxOneController.utils.Messages.MessageHelper
import com.fenmeren.xboxOneController.utils.Navigator
import com.fenmeren.xboxOneController.utils.WindowUtils

class OptionsMenuActivity : AppCompatActivity(), OptionListener {

    private lateinit var listAdapter: OptionsAdapter

    /**
     * On a grant, reruns the chain, which now passes the storage check and asks for audio
     * recording next; allow_record stays unwritten until both are granted.
     */
    private fun handleStoragePermissionResult(grantResult: Int) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            requestRequiredPermissions()
        } else {
            // reset
            MessageHelper.showMessage(this, getString(R.string.error_msg_permission_write), true)
            listAdapter.notifyDataSetChanged()
        }
    }

    private fun requestPermission(permission: String, requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    private fun setupOptionList(list: ArrayList<OptionItem>) {
        // setup recyclerview
        val rv = findViewById<RecyclerView>(R.id.items_rv)
        // The list is built once in onCreate, so a fixed size lets RecyclerView skip re-measuring
        // when rows change.
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(this)
        // Kept in listAdapter so that later permission denials can rebind the rows.
        listAdapter = OptionsAdapter(this, list)
        rv.adapter = listAdapter
    }

    private fun loadOptions() {
        val optionsList = arrayListOf<OptionItem>()
        optionsList.addAll(OptionsMenuItems.getStreamOptions(this))

        (App.searchResults)?.second?.forEach {
            it.getOptionsMenuItems(this)?.let { options -> optionsList.addAll(options) }
        }

        // remove video options
        if (!AppCapabilities.hasVideo())
            optionsList.removeAll { it.optionsGroup == OptionsGroup.VIDEO }

        // remove audio options
        if (!AppCapabilities.hasAudio())
            optionsList.removeAll { it.optionsGroup == OptionsGroup.AUDIO }

        // remove controls options
        if (!AppCapabilities.hasController())
            optionsList.removeAll { it.optionsGroup == OptionsGroup.CONTROLS }

        // sortBy is stable, so rows keep their insertion order within a group, and groups follow
        // OptionsGroup's natural order.
        if (optionsList.size > 1)
            optionsList.sortBy { it.optionsGroup }

        // finally: populate the menu
        setupOptionList(optionsList)
    }

    /**
     * Example: with nothing granted, this requests storage (code 100); that grant reruns it and
     * requests audio (code 102); that grant reruns it again and allow_record is stored as true.
     */
    private fun requestRequiredPermissions() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                OptionsMenuItems.setBoolOption("allow_record", true)
            } else {
                // request app permission
                requestPermission(Manifest.permission.RECORD_AUDIO, 102)
            }
        } else {
            // request app permission
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The record row is recognised by its localized title, not by its preference key.
     */
    private fun isRecordButtonOption(name: String): Boolean {
        return (name == getString(R.string.option_title_show_record_btn))
    }

    private fun handleAudioPermissionResult(grantResult: Int) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            println("audio record permission ok!")
            requestRequiredPermissions()
        } else {
            // reset
            MessageHelper.showMessage(this, getString(R.string.error_msg_permission_audio_record), true)
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Turning the switch off stores false at once, while turning it on stores nothing until the
     * permission chain finishes.
     */
    private fun handleRecordToggle(isChecked: Boolean) {
        if (isChecked) {
            requestRequiredPermissions()
        } else {
            OptionsMenuItems.setBoolOption("allow_record", isChecked)
        }
    }

    override fun onOptionClick(optionItem: OptionItem) {
        when (optionItem.name) {
            // Dispatches by displayed title; only the custom controller entry navigates, and any
            // other title does nothing.
            getString(R.string.option_title_custom_controller) -> Navigator.navigate(this, 0)
        }
    }

    override fun onOptionValueChanged(item: OptionItem, value: Int) {
        // Every row that reports an int value must carry a sharedPrefKey, since a null key throws
        // here.
        App.sharedPrefs.setInt(item.sharedPrefKey!!, value)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // exit
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init
        setContentView(R.layout.activity_options_menu)

        // setup fullscreen
        WindowUtils.setBarsColor(window, android.R.color.black)
        WindowUtils.setFullscreen(window)

        // setup menu options list
        loadOptions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // the request may have been interrupted, leaving both arrays empty
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        // Each request here asks for one permission, so only the first entry is checked; the
        // request code is ignored.
        when (permissions[0]) {
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> handleStoragePermissionResult(grantResults[0])
            Manifest.permission.RECORD_AUDIO -> handleAudioPermissionResult(grantResults[0])
        }
    }

    override fun onOptionToggled(buttonView: CompoundButton, item: OptionItem, isChecked: Boolean) {
        // Other switches store their value directly under their key, which must not be null.
        if (!isRecordButtonOption(item.name))
            OptionsMenuItems.setBoolOption(item.sharedPrefKey!!, isChecked)
        else
            handleRecordToggle(isChecked)
    }
}
