/*
 * Helpers for user messages: a toast of either length, and a yes/no AlertDialog that is built but
 * left for the caller to show.
 */
package com.fenmeren.xboxOneController.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fenmeren.xboxOneController.R

class Messages {
    /**
     * Reached as Messages.MessageHelper; the outer class has no members of its own.
     */
    object MessageHelper {
        fun showMessage(activity: Activity, message: String, long: Boolean) {
            Toast.makeText(activity, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }

        /**
         * Always the short duration; call showMessage with long set to true for the long one.
         */
        fun showToast(activity: Activity, message: String) = showMessage(activity, message, false)

        /** A yes/no question; the caller shows it. */
        fun showAlertDialog(
            context: Context,
            msg: String,
            onPositiveClick: DialogInterface.OnClickListener,
            onNegativeClick: DialogInterface.OnClickListener
        ): AlertDialog = AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton(R.string.yes, onPositiveClick)
            .setNegativeButton(R.string.no, onNegativeClick)
            .create()
    }
}
