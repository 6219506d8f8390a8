/*
 * Shows help entries in a RecyclerView, each with a title, a description and an optional YouTube
 * video. onCreate takes the list from the "help_list" extra and hands it to HelpAdapter.
 * loadHelpItems builds such a list from the second element of App.searchResults. The activity also
 * acts as the adapter's HelpCallback, so each player view is tied to this activity's lifecycle.
 */
package com.fenmeren.xboxOneController.help

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.App
import com.fenmeren.xboxOneController.R
import com.fenmeren.xboxOneController.utils.WindowUtils

class HelpActivity : AppCompatActivity(), HelpCallback {
    private lateinit var helpAdapter: HelpAdapter
    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit animation with a fade after super finishes the activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {
        /**
         * Returns an empty list when App.searchResults is null, and skips entries whose
         * getHelpInfo gives null.
         */
        fun loadHelpItems(context: Context): ArrayList<HelpListItem> {
            val helpItems = ArrayList<HelpListItem>()
            val searchResults = App.searchResults
            searchResults?.second?.forEach {
                val help = it.getHelpInfo(context)
                if (help != null) {
                    helpItems.add(help)
                }
            }
            return helpItems
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        WindowUtils.setupWindow(window)

        // The extra must be set to an ArrayList of HelpListItem, or the cast on the next line
        // throws.
        val helpList = intent.getSerializableExtra("help_list")
        setupList(helpList as ArrayList<HelpListItem>)

    }

    private fun setupList(list: ArrayList<HelpListItem>) {
        val helpRecyclerView = findViewById<RecyclerView>(R.id.help_rv)
        // Tells the RecyclerView that its own size does not depend on the adapter's contents.
        helpRecyclerView.setHasFixedSize(true)
        helpRecyclerView.layoutManager = LinearLayoutManager(this)
        helpAdapter = HelpAdapter(this, list)
        helpRecyclerView.adapter = helpAdapter

    }

    override fun currentLifecycle(): Lifecycle {
        return lifecycle
    }
}
