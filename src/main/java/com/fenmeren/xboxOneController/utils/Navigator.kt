package com.fenmeren.xboxOneController.utils

import android.app.Activity
import android.content.Intent
import com.fenmeren.xboxOneController.customcontrollermenu.CustomControllerMenuActivity
import com.fenmeren.xboxOneController.draggableviews.BuildParams
import com.fenmeren.xboxOneController.draggableviews.DraggableViewsActivity

object Navigator {
    /** The custom controller menu of the adapter at this position of the search results. */
    fun navigate(activity: Activity, position: Int) {
        activity.startActivity(
            Intent(activity, CustomControllerMenuActivity::class.java).putExtra("adapter_position", position)
        )
    }

    /** The custom controller builder. */
    fun goto(activity: Activity, buildParams: BuildParams) {
        activity.startActivity(
            Intent(activity, DraggableViewsActivity::class.java).putExtra(BuildParams.EXTRA, buildParams)
        )
    }
}
