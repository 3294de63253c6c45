/*
 * Binds a list of posts to feed rows: author name, date, parsed message text, one media slot,
 * badges and avatar. The single ivPostImage view serves as a picture, as a play button that opens
 * VideoPlayerActivity, or as a speaker icon that opens MusicPlayerActivity, in that order of
 * preference, and is hidden when the post has none of these. Relative media paths are joined to
 * the base URL given at construction, with bare filenames placed under uploads/ or avatars/. Taps
 * on the avatar or the name go to the OnPostClickListener, and setPosts replaces the whole list
 * and redraws every row.
 */
package com.evrovel.myapplication.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrovel.myapplication.R;
import com.evrovel.myapplication.models.Post;
import com.evrovel.myapplication.models.Video;
import com.evrovel.myapplication.network.NetworkManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    /**
     * Callback for the host screen; both the avatar and the display name report through
     * onAvatarClick.
     */
    public interface OnPostClickListener {
        void onAvatarClick(Post post);
    }

    /**
     * Not final because setPosts swaps the reference; the list is stored as given, not copied.
     */
    private List<Post> posts;
    private final String baseUrl;
    private final OnPostClickListener listener;

    public PostAdapter(List<Post> posts, String baseUrl, OnPostClickListener listener) {
        this.posts = posts;
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        final Post post = posts.get(position);
        if (post == null) return;

        // A missing name or date falls back to "Unknown" or an empty string, so setText never
        // receives null.
        holder.tvDisplayName.setText(post.getDisplayName() != null ? post.getDisplayName() : "Unknown");
        holder.tvDate.setText(post.date != null ? post.date : "");
        
        // Parse smiles and formatting
        holder.tvMessage.setText(MessageParser.parse(holder.itemView.getContext(), post.message));

        // Post Image Logic
        String safeBaseUrl = baseUrl != null ? baseUrl : "";
        // A recycled row may still be loading the picture of the post it showed before
        Picasso.get().cancelRequest(holder.ivPostImage);
        // Media choice: a non-empty image wins over a positive videoId, which wins over a
        // non-empty audio path; a post with several of these shows only the first.
        if (post.image != null && !post.image.isEmpty()) {
            holder.ivPostImage.setVisibility(View.VISIBLE);
            // Drop a video/audio click handler left over from a recycled row
            holder.ivPostImage.setOnClickListener(null);
            String imageUrl;
            // Absolute URLs beginning with "http" are used as is; other paths are joined with no
            // separator, so the base URL has to supply the trailing slash.
            if (post.image.startsWith("http")) {
                imageUrl = post.image;
            } else {
                imageUrl = safeBaseUrl + post.image;
            }
            
            // A bare filename lives under uploads/
            if (!post.image.contains("/")) {
                // Runs after the branch above and overrides it. With base B, image "a.jpg" becomes
                // B + "uploads/a.jpg", while "img/a.jpg" stays B + "img/a.jpg".
                imageUrl = safeBaseUrl + "uploads/" + post.image;
            }
            // Fix double dashboard/ if present
            imageUrl = imageUrl.replace("dashboard/dashboard/", "dashboard/");
            
            // The gallery icon shows during the download, and the broken-image icon replaces it if
            // loading fails.
            Picasso.get().load(imageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_report_image)
                    .into(holder.ivPostImage);
        } else if (post.videoId != null && post.videoId > 0) {
            // The play icon is a local drawable set directly, so it also replaces any picture a
            // recycled row was showing.
            holder.ivPostImage.setVisibility(View.VISIBLE);
            holder.ivPostImage.setImageResource(android.R.drawable.ic_media_play);
            
            holder.ivPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetch video details if the filename is not known yet
                    if (post.videoFilename == null || post.videoFilename.isEmpty()) {
                        Toast.makeText(v.getContext(), "Загрузка видео...", Toast.LENGTH_SHORT).show();
                        // The lookup is asynchronous. On success the filename is stored on the
                        // Post object itself, so later taps on this post, even after the row is
                        // rebound, skip the network call and open the player at once. A null
                        // result or a null filename ends silently, with no player and no toast.
                        NetworkManager.getInstance(v.getContext()).getVideoDetails(post.videoId, new NetworkManager.ApiCallback<Video>() {
                            @Override
                            public void onSuccess(Video result) {
                                if (result != null && result.filename != null) {
                                    post.videoFilename = result.filename; // Cache it
                                    Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                                    intent.putExtra("filename", result.filename);
                                    v.getContext().startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(v.getContext(), "Ошибка: " + error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Intent intent = new Intent(v.getContext(), VideoPlayerActivity.class);
                        intent.putExtra("filename", post.videoFilename);
                        v.getContext().startActivity(intent);
                    }
                }
            });
        } else if (post.audio != null && !post.audio.isEmpty()) {
            holder.ivPostImage.setVisibility(View.VISIBLE);
            holder.ivPostImage.setImageResource(android.R.drawable.ic_lock_silent_mode_off);

            holder.ivPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), MusicPlayerActivity.class);
                    String fullUrl;
                    // The audio URL is built at tap time with the image rules: absolute "http"
                    // paths are kept, others are joined to the base, and bare filenames move under
                    // uploads/. The dashboard/ collapse is not applied here.
                    if (post.audio.startsWith("http")) {
                        fullUrl = post.audio;
                    } else {
                        fullUrl = safeBaseUrl + post.audio;
                    }
                    if (!post.audio.contains("/")) {
                        fullUrl = safeBaseUrl + "uploads/" + post.audio;
                    }
                    intent.putExtra("url", fullUrl);
                    intent.putExtra("title", post.getDisplayName() + " - Audio");
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            // With no media the slot is removed from the layout entirely rather than left blank.
            holder.ivPostImage.setVisibility(View.GONE);
        }
        
        // Verified badge
        holder.ivVerified.setVisibility(post.verified == 1 ? View.VISIBLE : View.GONE);
        // Both badges appear only for a flag value of exactly 1; any other value hides them.
        holder.ivDev.setVisibility(post.isDev == 1 ? View.VISIBLE : View.GONE);

        // Avatar Logic
        if (post.avatar != null && !post.avatar.isEmpty()) {
            String avatarUrl;
            if (post.avatar.startsWith("http")) {
                avatarUrl = post.avatar;
            } else {
                avatarUrl = safeBaseUrl + post.avatar;
            }
            // Avatars follow the image rules, but a bare filename goes under avatars/; for
            // example, "me.png" becomes B + "avatars/me.png".
            if (!post.avatar.contains("/")) {
                avatarUrl = safeBaseUrl + "avatars/" + post.avatar;
            }
            avatarUrl = avatarUrl.replace("dashboard/dashboard/", "dashboard/");
            
            Picasso.get().load(avatarUrl)
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(holder.ivAvatar);
        } else {
            // With no avatar, the request for this view is cancelled first, so an avatar still
            // loading for the row's previous post cannot overwrite the default icon.
            Picasso.get().cancelRequest(holder.ivAvatar);
            holder.ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // Click listener for avatar and name
        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAvatarClick(post);
                }
            }
        });
        
        // Like the avatar listener above, this one is reattached on every bind so it captures this
        // row's post, not the one the recycled view last held.
        holder.tvDisplayName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAvatarClick(post);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the current list; after any setPosts call the list is non-null, while the
        // constructor stores its argument as given.
        return posts.size();
    }

    public void setPosts(List<Post> posts) {
        if (posts != null) {
            this.posts = posts;
        } else {
            this.posts = new ArrayList<>();
        }
        // Redraws all rows, since no per-item change information is computed.
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views once per inflated view, so binding avoids repeated lookups.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;
        ImageView ivVerified;
        ImageView ivDev;
        ImageView ivPostImage;
        TextView tvDisplayName;
        TextView tvDate;
        TextView tvMessage;

        public PostViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            ivVerified = itemView.findViewById(R.id.ivVerified);
            ivDev = itemView.findViewById(R.id.ivDev);
            ivPostImage = itemView.findViewById(R.id.ivPostImage);
            tvDisplayName = itemView.findViewById(R.id.tvDisplayName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvMessage = itemView.findViewById(R.id.tvMessage);
        }
    }
}
