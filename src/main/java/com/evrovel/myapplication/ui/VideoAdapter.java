/*
 * Shows videos in the shared RowAdapter row: the title, the view count, and the thumbnail with the
 * uploads/ folder as image. A tap on a row goes to the listener.
 */
package com.evrovel.myapplication.ui;

import com.evrovel.myapplication.models.Video;

import java.util.List;

public class VideoAdapter extends RowAdapter<Video> {

    public interface OnVideoClickListener {
        void onVideoClick(Video video);
    }

    private final OnVideoClickListener listener;

    public VideoAdapter(List<Video> videos, String baseUrl, OnVideoClickListener listener) {
        super(videos, baseUrl);
        this.listener = listener;
    }

    public void setVideos(List<Video> videos) { setItems(videos); }

    /**
     * A video without a title falls back to its stored filename.
     */
    @Override String title(Video video) { return video.title != null ? video.title : video.filename; }
    /**
     * The view count follows a fixed label, so 5 views give "Просмотров: 5".
     */
    @Override String subtitle(Video video) { return "Просмотров: " + video.views; }
    @Override String image(Video video) { return video.thumbnail; }
    @Override String folder() { return "uploads/"; }
    @Override void onClick(Video video) { listener.onVideoClick(video); }
}
