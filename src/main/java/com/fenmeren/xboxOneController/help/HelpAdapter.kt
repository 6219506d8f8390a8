/*
 * Binds each HelpListItem to a card row with its title and description, and shows a YouTube player
 * only when the item has a video id. Each player view observes the lifecycle that HelpCallback
 * supplies. The video is cued, not played, once the player is ready.
 */
package com.fenmeren.xboxOneController.help

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class HelpAdapter(
    private var callback: HelpCallback,
    private var helpSectionsList: ArrayList<HelpListItem>
) : RecyclerView.Adapter<HelpAdapter.HelpViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_help, parent, false)
        return HelpViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return helpSectionsList.size
    }

    /**
     * Every bind resets the title, the description and the player state, because a recycled view
     * still holds the previous item's values.
     */
    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        holder.titleView.text = helpSectionsList[position].title
        holder.descriptionView.text = helpSectionsList[position].description
        bindVideo(holder, position)
    }

    private fun bindVideo(holder: HelpViewHolder, position: Int) {
        // A row with an id shows its player, and a row without one hides it with GONE so it takes
        // no space.
        if (helpSectionsList[position].youtubeVideoId != null){
            holder.playerView.visibility = View.VISIBLE
            // This runs on every bind, so a recycled player view may be added again, and the
            // lifecycle ignores an observer it already holds.
            callback.currentLifecycle().addObserver(holder.playerView)

            // A recycled row's player is already ready, and then this runs at once; otherwise once,
            // when the player gets ready.
            holder.playerView.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                    // The position is the one captured at bind time, and cueVideo loads the video
                    // at 0 seconds without starting playback.
                    youTubePlayer.cueVideo(helpSectionsList[position].youtubeVideoId!!, 0F)
                }
            })
        } else {
            holder.playerView.visibility = View.GONE
        }

    }

    class HelpViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var cardView: CardView = view.findViewById(R.id.help_section_papa_layout)
        var titleView: TextView = view.findViewById(R.id.help_section_title_tv)
        var descriptionView: TextView = view.findViewById(R.id.help_section_description_tv)
        var playerView: YouTubePlayerView = view.findViewById(R.id.help_section_player_view)
    }
}
