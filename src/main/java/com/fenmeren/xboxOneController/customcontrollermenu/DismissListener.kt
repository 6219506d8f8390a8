/*
 * Shared dialog listener that only dismisses the dialog; here it serves as the restore dialog's
 * negative action.
 */
package com.fenmeren.xboxOneController.customcontrollermenu

import android.content.DialogInterface

internal val DismissListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
    dialogInterface.dismiss()
}
