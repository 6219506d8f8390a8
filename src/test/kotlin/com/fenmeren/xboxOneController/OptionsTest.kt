/*
 * Robolectric tests of the options screen, the record permission flow and the custom controller
 * builder. They run on a 360dp-wide mdpi screen, where one dp is one pixel. The first test checks
 * the rows' group order and that switch and number options change the controls overlay. The second
 * walks the permission answers that decide whether the record switch is stored. The third drags a
 * button in the builder, then checks its saved position, its placement on the overlay and
 * restoring the default.
 */
package com.fenmeren.xboxOneController

import android.Manifest
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.customcontrollermenu.CustomControllerMenuActivity
import com.fenmeren.xboxOneController.draggableviews.DraggableViewsActivity
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxOneController.optionsmenu.OptionsMenuItems
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp-mdpi")
class OptionsTest {
    private val console = Console("127.0.0.9")

    @After
    fun closeConsole() = console.standIn.close()

    private fun optionsScreen(): OptionsMenuActivity {
        val launcher = launcher().get()
        launcher.findViewById<View>(R.id.options_btn).performClick()
        return launcher.started<OptionsMenuActivity>().get()
    }

    private fun View.switch() = findViewById<SwitchCompat>(R.id.option_switch)

    @Test
    fun listsTheOptionsInGroupOrderAndTheOverlayFollowsThem() {
        val options = optionsScreen()
        val titles = options.findViewById<RecyclerView>(R.id.items_rv).all<TextView>()
            .filter { it.id == R.id.option_title_tv }.map { it.text.toString() }
        // The first seven titles follow OptionsGroup order: video, audio, record, then the control
        // options.
        assertEquals(listOf("Stream video", "Stream audio", "Show record button", "Show controls", "Custom controller",
            "Show navigation buttons", "Show action buttons"), titles.take(7))
        assertEquals(18, titles.size)

        // The switch starts on, so one click turns it off.
        options.optionRow("Show action buttons").switch().performClick()
        assertFalse(OptionsMenuItems.getBoolOption("xbox_one_option_show_action_buttons"))
        val radius = options.optionRow("Left joystick radius").findViewById<EditText>(R.id.option_value_et)
        assertEquals("60", radius.text.toString())
        radius.setText("77")
        // The value is saved on an editor action, not on each keystroke.
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(77, OptionsMenuItems.getIntOption("xbox_one_left_joystick_overall_radius", 0))

        val controls = launcher().get().connectWithControls("127.0.0.9")
        // The action button is gone after its switch was turned off, while the navigation dpad
        // stays.
        assertEquals(View.GONE, controls.findViewById<View>(R.id.draggable_a_btn).visibility)
        assertEquals(View.VISIBLE, controls.findViewById<View>(R.id.draggable_dpad_up).visibility)
        // A left joystick radius of 77 gives a view 154 pixels wide, twice the radius, at one
        // pixel per dp.
        assertEquals(154, controls.findViewById<View>(R.id.draggable_left_thumb_jv).layoutParams.width)
    }

    @Test
    fun theRecordSwitchIsStoredOnlyOnceStorageAndAudioAreGranted() {
        val options = optionsScreen()
        val record = options.optionRow("Show record button").switch()
        val shadow = shadowOf(options)
        // Checks the single permission last requested and grants it in the application when the
        // answer is a grant. It then delivers the result with its request code and waits until the
        // list stops laying out.
        fun answer(permission: String, code: Int, result: Int) {
            assertEquals(permission, shadow.lastRequestedPermission.requestedPermissions.single())
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
            options.onRequestPermissionsResult(code, arrayOf(permission), intArrayOf(result))
            waitFor("the list") { !options.findViewById<RecyclerView>(R.id.items_rv).isComputingLayout }
        }
        // The first click turns recording off and stores false; the second click asks for storage.
        record.performClick()
        assertFalse(OptionsMenuItems.getBoolOption("allow_record", true))
        record.performClick()
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100, PackageManager.PERMISSION_GRANTED)
        // A denied microphone leaves the option off, with a toast and an unchecked switch.
        answer(Manifest.permission.RECORD_AUDIO, 102, PackageManager.PERMISSION_DENIED)
        assertEquals("Recording needs the microphone permission", ShadowToast.getTextOfLatestToast())
        assertFalse(OptionsMenuItems.getBoolOption("allow_record", false))
        assertFalse(options.optionRow("Show record button").switch().isChecked)

        // Storage is already granted, so this time only the microphone is asked for.
        options.optionRow("Show record button").switch().performClick()
        answer(Manifest.permission.RECORD_AUDIO, 102, PackageManager.PERMISSION_GRANTED)
        assertTrue(OptionsMenuItems.getBoolOption("allow_record", false))
    }

    @Test
    fun theBuiltControllerIsSavedPlacedOnTheOverlayAndRestored() {
        val options = optionsScreen()
        options.optionRow("Custom controller").performClick()
        val menuController = options.started<CustomControllerMenuActivity>()
        val menu = menuController.get()
        menu.optionRow("Use custom controller").switch().performClick()
        menu.optionRow("Build custom controller").performClick()

        val builder = menu.started<DraggableViewsActivity>()
        val a = builder.get().findViewById<View>(R.id.draggable_a_btn)
        // Dragging from (200, 200) to (100, 230) moves the button 100 pixels left, and its x must
        // follow by the same amount.
        val x = a.x - 100
        touch(a, MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(a, MotionEvent.ACTION_MOVE, 100f, 230f)
        assertEquals(x, a.x)
        val y = a.y
        // Leaving the builder and resuming the menu saves the layout and shows the saved toast.
        builder.pause().stop()
        menuController.pause().resume()
        assertEquals("Custom controller saved", ShadowToast.getTextOfLatestToast())
        val saved = JSONObject(App.sharedPrefs.getStringOrNull("xbox_one_draggable_views_props")!!)
        // Positions are stored as a fraction of the 360dp width; for example, an x of 180 is saved
        // as 0.5.
        assertEquals(x / 360.0, saved.getJSONArray("draggable_a_btn").getDouble(0), 0.001)

        val placed = launcher().get().connectWithControls("127.0.0.9").findViewById<View>(R.id.draggable_a_btn)
        val params = placed.layoutParams as ConstraintLayout.LayoutParams
        // On the overlay, the saved fraction becomes margins rounded to whole pixels.
        assertEquals(Math.round(x), params.marginStart)
        assertEquals(Math.round(y), params.topMargin)

        menu.optionRow("Restore default controller").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Restoring removes the saved layout key instead of writing the defaults.
        waitFor("restored") { App.sharedPrefs.getStringOrNull("xbox_one_draggable_views_props") == null }
        assertEquals("Default controller restored", ShadowToast.getTextOfLatestToast())
    }
}
