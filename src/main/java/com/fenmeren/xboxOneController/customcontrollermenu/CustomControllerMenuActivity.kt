/*
 * Shows the options menu for one custom controller, chosen by the adapter_position extra, which
 * indexes App.searchResults. Options are matched by their display title. The build option opens
 * the editor with BuildParams, and the restore option asks for confirmation and then clears the
 * controller's stored preference. Toggles are written straight to shared preferences. A companion
 * flag set before navigating makes onResume show a saved toast when the user returns.
 */
package com.fenmeren.xboxOneController.customcontrollermenu

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.draggableviews.BuildParams
import com.fenmeren.xboxOneController.optionsmenu.OptionItem
import com.fenmeren.xboxOneController.optionsmenu.OptionListener
import com.fenmeren.xboxOneController.optionsmenu.OptionsAdapter
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems
import com.fenmeren.xboxOneController.utils.Messages
import com.fenmeren.xboxOneController.utils.Navigator
import com.fenmeren.xboxOneController.utils.WindowHelper
import com.fenmeren.xboxOneController.utils.WindowUtils

class CustomControllerMenuActivity : AppCompatActivity(), OptionListener {
    /**
     * Index into App.searchResults.second, read from the intent; it is 0 when the extra is
     * missing.
     */
    private var position: Int = 0

    companion object {
        /**
         * Kept in the companion so the flag outlives this activity instance while the editor is
         * open; the next onResume to run consumes it.
         */
        private var pendingSaveToast = false
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Swaps the default exit animation for a fade on the transition started by super.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun buildCustomController() {
        // Expects searchResults to be filled before this screen opens; the !! throws otherwise,
        // and also for a controller without custom properties.
        val searchResults = App.searchResults!!
        val customControllerProps  = searchResults.second[position].getCustomControllerProperties()
        val sharedPrefKey = customControllerProps!!.sharedPrefsKey
        val layoutId = customControllerProps.layoutId
        val buildParams = BuildParams(sharedPrefKey, layoutId, WindowHelper.getWidthInDp(window), 0)
        // Set before navigating so the toast appears when this activity resumes after the editor.
        pendingSaveToast = true
        Navigator.goto(this, buildParams)
    }

    private fun showRestoreDialog() {
        Messages.MessageHelper.showAlertDialog(
            context = this,
            msg = getString(R.string.restore_msg),
            onPositiveClick = DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
                val searchResults = App.searchResults!!
                val customControllerProps  = searchResults.second[position].getCustomControllerProperties()
                val key: String = customControllerProps!!.sharedPrefsKey
                // Storing null under the controller's key clears its saved customisation.
                App.sharedPrefs.saveString(key, null)
                Messages.MessageHelper.showToast(this,
                    getString(R.string.custom_controller_reset)
                )
                dialogInterface.dismiss()
            },
            onNegativeClick = DismissListener          ).show()
    }

    private fun setupRecyclerView() {
        // Goes through the view cache, so repeated calls reuse the same RecyclerView.
        val recyclerView = findCachedView(R.id.items_rv) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val items = OptionsMenuItems.getCustomControllerOptions(this)
        listAdapter = OptionsAdapter(this, items)
        recyclerView.adapter = listAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_controller_menu)
        // Must be set before any option click, since every action looks up the controller at this
        // index.
        position = intent.getIntExtra("adapter_position", 0)
        WindowUtils.setStatusbarColor(window, android.R.color.black)
        WindowUtils.initCustomStatusBarColors(window)
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()
        if (pendingSaveToast) {
            // Cleared before the toast is shown, so one build produces one toast.
            pendingSaveToast = false
            Messages.MessageHelper.showToast(
                activity = this,
                message = getString(R.string.custom_controller_saved)
            )
        }
    }

    override fun onOptionClick(optionItem: OptionItem) {
        // Titles are compared with localized strings, so an option whose name matches neither is
        // ignored.
        when (optionItem.name) {
            getString(R.string.option_title_custom_controller_build) -> buildCustomController()
            getString(R.string.option_title_custom_controller_restore) -> showRestoreDialog()
        }
    }

    override fun onOptionToggled(
        buttonView: CompoundButton,
        item: OptionItem, isChecked: Boolean
    ) {
        // Toggled items must carry a preference key; the !! throws for one without.
        OptionsMenuItems.setBoolOption(item.sharedPrefKey!!, isChecked)
        println()
    }

    override fun onOptionValueChanged(item: OptionItem, value: Int) {
    }


    // Looks a view up once and keeps it by id
    fun findCachedView(id: Int): View? {
        // The map is created on the first call. getOrPut treats a stored null as absent, so an id
        // that finds no view is looked up again on each call.
        return if (viewCache != null) viewCache!!.getOrPut(id) {
            findViewById<View>(id)
        } else {
            viewCache  = HashMap<Int, View?>()
            viewCache!!.getOrPut(id) {
                findViewById<View>(id)
            }
        }
    }

    /**
     * Null until findCachedView first runs.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Assigned in setupRecyclerView during onCreate.
     */
    private lateinit var listAdapter: OptionsAdapter

}
