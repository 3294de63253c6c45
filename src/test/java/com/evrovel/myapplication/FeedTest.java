/*
 * Tests the main feed screen: post rows with their badges, and the avatar tap that opens the
 * author's profile. It also covers writing a post and picture loads that must not land on a row
 * already bound to another post. Taps on video and audio posts open their players, and the options
 * menu opens screens and logs out.
 */
package com.evrovel.myapplication;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrovel.myapplication.models.Post;
import com.evrovel.myapplication.network.NetworkManager;
import com.evrovel.myapplication.ui.LoginActivity;
import com.evrovel.myapplication.ui.MessagesActivity;
import com.evrovel.myapplication.ui.MusicPlayerActivity;
import com.evrovel.myapplication.ui.PostAdapter;
import com.evrovel.myapplication.ui.ProfileActivity;
import com.evrovel.myapplication.ui.UsersActivity;
import com.evrovel.myapplication.ui.VideoPlayerActivity;
import com.evrovel.myapplication.ui.VideosActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import stubs.AppStart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTestBase {

    @Test
    public void feedShowsPostAndAvatarOpensAuthorProfile() throws Exception {
        MainActivity main = login("maria", "maria123");
        // row waits until the first post has loaded and lays the list out, so that its view holder
        // exists.
        View post = row(main, 0);
        assertEquals("Иван Петров", text(post, R.id.tvDisplayName));
        assertEquals("2026-08-01 12:00:00", text(post, R.id.tvDate));
        assertEquals("Всем привет!\nПервый пост [Смайл]", text(post, R.id.tvMessage));
        // The first post's author is verified but not a developer, so only the verified badge
        // shows. A post without an image hides the image view.
        assertEquals(View.VISIBLE, post.findViewById(R.id.ivVerified).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.ivDev).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.ivPostImage).getVisibility());

        // Tapping the avatar starts the profile screen with the author's id as user_id.
        post.findViewById(R.id.ivAvatar).performClick();
        Intent profile = AppStart.nextScreen();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void writtenPostAppearsOnTopAndEmptyOneIsRefused() throws Exception {
        MainActivity main = login("maria", "maria123");
        // Waiting for the first row makes sure the feed has loaded before posting.
        row(main, 0);
        assertEquals("Введите текст поста", toastAfterClick(main, R.id.btnPost));
        type(main, R.id.etPost, "Новый пост");
        main.findViewById(R.id.btnPost).performClick();
        // The new post goes on top, so row 0 is polled until its text changes. row is called anew
        // each time because a rebind may replace the view.
        assertTrue(AppStart.waitFor(() -> text(row(main, 0), R.id.tvMessage).equals("Новый пост")));
        assertEquals("Мария Смирнова", text(row(main, 0), R.id.tvDisplayName));
        // The logged-in account carries the developer badge on its own posts.
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.ivDev).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowReboundBeforeItsPicturesArriveKeepsItsOwnIcons() throws Exception {
        MainActivity main = login("maria", "maria123");
        // The Base64 text is decoded to bytes, written to a temp file and uploaded as image/png,
        // so the server has a file to serve for the post.
        File png = file("pic.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        NetworkManager.BaseResponse posted = await(cb -> nm.createPost("Фото", png, "image/png", cb));
        assertTrue(posted.success);
        NetworkManager.PostsResponse feed = await(cb -> nm.getPosts(10, 0, cb));
        // The fetched post carries the uploaded image name. The second post is built by hand with
        // only a video id set.
        Post photo = feed.posts.get(0), video = new Post();
        // Its avatar points at the same uploaded file, so both the image load and the avatar load
        // have a real file behind them.
        photo.avatar = photo.image;
        video.videoId = 1;
        // The adapter is driven by hand, outside any RecyclerView, with a null listener.
        RecyclerView.Adapter adapter = new PostAdapter(Arrays.asList(photo, video), nm.getCurrentBaseUrl(), null);
        // Two holders of view type 0, each built on a throwaway parent.
        RecyclerView.ViewHolder rebound = adapter.createViewHolder(new FrameLayout(main), 0), loaded = adapter.createViewHolder(new FrameLayout(main), 0);
        adapter.bindViewHolder(rebound, 0);
        // rebound is bound to the photo post and then at once to the video post, before its
        // pictures can arrive. loaded stays on the photo post.
        adapter.bindViewHolder(rebound, 1);
        adapter.bindViewHolder(loaded, 0);
        // Picasso hands its pictures on after a short delay, so the clock runs on while waiting
        assertTrue(AppStart.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // The wait ends once the holder left on the photo post shows Picasso's drawable in
            // both views.
            return picture(loaded.itemView, R.id.ivPostImage) && picture(loaded.itemView, R.id.ivAvatar);
        }));
        // By then any load begun for rebound's first binding would also have finished, so its
        // views must not show Picasso's drawable.
        assertFalse(picture(rebound.itemView, R.id.ivPostImage));
        assertFalse(picture(rebound.itemView, R.id.ivAvatar));
    }

    private static boolean picture(View row, int id) {
        // A view counts as loaded only when its drawable's class is Picasso's own drawable class;
        // a placeholder gives false.
        return ((ImageView) row.findViewById(id)).getDrawable().getClass().getName().equals("com.squareup.picasso.PicassoDrawable");
    }

    @Test
    public void videoAndAudioPostsOpenTheirPlayers() throws Exception {
        login("maria", "maria123");
        byte[] song = {1, 2, 3, 4};
        // A one-byte clip and a four-byte song, each uploaded as its own post.
        File clip = file("clip.mp4", new byte[]{9}), mp3 = file("song.mp3", song);
        NetworkManager.BaseResponse posted = await(cb -> nm.createPost("Клип", clip, "video/mp4", cb));
        assertTrue(posted.success);
        posted = await(cb -> nm.createPost("Песня", mp3, "audio/mpeg", cb));
        assertTrue(posted.success);
        // The feed is opened after both posts exist, with the newest first: the song is row 0 and
        // the clip is row 1.
        MainActivity main = open(MainActivity.class, null);

        row(main, 1).findViewById(R.id.ivPostImage).performClick();
        Intent video = AppStart.nextScreen();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The server stores uploads under a prefixed name ending in _clip.mp4, so only the suffix
        // is checked.
        assertTrue(video.getStringExtra("filename").endsWith("_clip.mp4"));

        row(main, 0).findViewById(R.id.ivPostImage).performClick();
        Intent audio = AppStart.nextScreen();
        assertEquals(MusicPlayerActivity.class.getName(), audio.getComponent().getClassName());
        // The title joins the author's display name with the word Audio.
        assertEquals("Мария Смирнова - Audio", audio.getStringExtra("title"));
        String url = audio.getStringExtra("url");
        // The url handed to the music player serves exactly the uploaded bytes.
        assertArrayEquals(song, download(url));

        // Registers the url with the media player shadow as 1000 ms long with no preparation
        // delay, so the player screen can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayerActivity player = open(MusicPlayerActivity.class, audio);
        assertEquals("Мария Смирнова - Audio", text(player.getWindow().getDecorView(), R.id.tvTitle));
        // The button reads Пауза once playback has started without a tap.
        assertTrue(AppStart.waitFor(() -> text(player.getWindow().getDecorView(), R.id.btnPlayPause).equals("Пауза")));
        player.findViewById(R.id.btnPlayPause).performClick();
        // One tap pauses playback, and the label changes back straight away.
        assertEquals("Воспроизвести", text(player.getWindow().getDecorView(), R.id.btnPlayPause));
    }

    @Test
    public void menuOpensScreensAndLogOutEndsTheSession() throws Exception {
        ShadowActivity main = shadowOf(login("maria", "maria123"));
        int[] items = {R.id.action_messages, R.id.action_users, R.id.action_videos, R.id.action_profile};
        Class<?>[] screens = {MessagesActivity.class, UsersActivity.class, VideosActivity.class, ProfileActivity.class};
        // Each menu item must start its screen without user_id, so every screen opens for the
        // logged-in account.
        for (int i = 0; i < items.length; i++) {
            main.clickMenuItem(items[i]);
            Intent next = main.getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertFalse(next.hasExtra("user_id"));
        }
        main.clickMenuItem(R.id.action_logout);
        // Logout goes back to the login screen, and the server no longer reports a session for nm.
        openNext(LoginActivity.class);
        NetworkManager.SessionResponse session = await(nm::checkSession);
        assertFalse(session.logged_in);
    }
}
