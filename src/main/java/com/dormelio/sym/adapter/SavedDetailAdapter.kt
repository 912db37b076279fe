/*
 * Shows saved media rows in a RecyclerView. Each thumbnail is loaded with Glide, and video rows
 * carry an icon. An item's itemType doubles as its view type, and the holder looks up its
 * thumbnail, icon and player views only for type 0. A tap calls playCurrantVideo, which finds the
 * tapped row's holder in the parent RecyclerView, releases any player started earlier, and starts
 * the row's own player when the item is a video. mainVideoView is the only state kept between
 * taps.
 */
package com.dormelio.sym.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.bumptech.glide.Glide
import com.dormelio.sym.Model.MediaModel
import com.dormelio.sym.R

import java.util.ArrayList

class SavedDetailAdapter(private val context: Context, private val arrSavedMedia: ArrayList<MediaModel>) :
        RecyclerView.Adapter<SavedDetailAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return arrSavedMedia.size
    }

    /**
     * Returns the item's itemType unchanged, so onCreateViewHolder receives it as viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return arrSavedMedia[position].itemType
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = arrSavedMedia[position]
        // Rows of any other type get no binding here.
        if (model.itemType == 0) {
            Glide.with(context).load(model.imagePath).into(holder.imgSavedThumb)
            holder.imgVideo.visibility = if (model.isVideo) View.VISIBLE else View.GONE
            // A tap on a media row plays it in place; an image row plays nothing.
            holder.itemView.setOnClickListener { playCurrantVideo(holder.adapterPosition, holder.itemView.parent as RecyclerView) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.saved_detail_item_list_raw, parent, false)
        // Every view type inflates the same layout; viewType only decides which views the holder
        // looks up.
        return MyViewHolder(v, viewType)
    }

    inner class MyViewHolder(v: View, viewType: Int) : RecyclerView.ViewHolder(v) {
        lateinit var imgSavedThumb: ImageView
        lateinit var imgVideo: ImageView
        lateinit var videoPlayer: JzvdStd

        init {
            // Only media rows carry these views
            if (viewType == 0) {
                imgSavedThumb = v.findViewById(R.id.imgSavedThumb)
                imgVideo = v.findViewById(R.id.imgVideo)
                videoPlayer = v.findViewById(R.id.videoPlayer);
            }
        }
    }

    /**
     * Holds the last player started; while it is null, no release is attempted before a new start.
     */
    private var mainVideoView: JzvdStd? = null;

    fun playCurrantVideo(position: Int, recyclerView: RecyclerView) {
        try {
            // The holder is found by adapter position; if that row is not laid out, the cast
            // throws and the outer catch ends the call.
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as MyViewHolder;
            // The player is hidden first, so an image row leaves it hidden.
            holder.videoPlayer.visibility = View.GONE
            try {
                if (mainVideoView != null) {
                    Jzvd.releaseAllVideos()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (arrSavedMedia[position].itemType == 0) {
                if (arrSavedMedia[position].isVideo) {
                    mainVideoView = holder.videoPlayer
                    holder.videoPlayer.visibility = View.VISIBLE;
                    mainVideoView!!.setUp(arrSavedMedia[position].videoPath, "Video", 0)
                    mainVideoView!!.startVideo()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
