/*
 * Covers the users list, the videos list and the video player. A user row opens that user's
 * profile, and a video row opens the player on its uploaded file. A video without a file only gets
 * a toast, and the player builds its URL from the filename or closes when there is none.
 */
package com.evrovel.myapplication;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.evrovel.myapplication.network.NetworkManager;
import com.evrovel.myapplication.ui.ProfileActivity;
import com.evrovel.myapplication.ui.UsersActivity;
import com.evrovel.myapplication.ui.VideoPlayerActivity;
import com.evrovel.myapplication.ui.VideosActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.AppStart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {

    @Test
    public void usersListOpensProfile() throws Exception {
        login("maria", "maria123");
        UsersActivity users = open(UsersActivity.class, null);
        // Row 2 is the third user, whose profile id is 3.
        View oleg = row(users, 2);
        assertEquals("oleg", text(oleg, R.id.tvTitle));
        oleg.performClick();
        Intent profile = AppStart.nextScreen();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void videoOpensPlayerOnTheUploadedFileAndOneWithoutFileIsRefused() throws Exception {
        login("maria", "maria123");
        byte[] clip = {7, 7, 7};
        File upload = file("clip.mp4", clip);
        // Posting a video also adds an entry to the videos list, titled with the post text.
        NetworkManager.BaseResponse posted = await(cb -> nm.createPost("Мой клип", upload, "video/mp4", cb));
        assertTrue(posted.success);
        VideosActivity videos = open(VideosActivity.class, null);
        View video = row(videos, 0);
        assertEquals("Мой клип", text(video, R.id.tvTitle));
        video.performClick();
        Intent play = AppStart.nextScreen();
        VideoPlayerActivity player = open(VideoPlayerActivity.class, play);
        String url = shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString();
        // The player's URL points at uploads/ on the host itself, not under the base URL's
        // dashboard/ path.
        assertEquals("http://server-two.example/uploads/" + play.getStringExtra("filename"), url);
        assertArrayEquals(clip, download(url));

        // Row 1 is a video without a file, so the tap shows a toast and opens nothing.
        row(videos, 1).performClick();
        assertEquals("Файл видео не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerEncodesTheFilenameAndRefusesNone() throws Exception {
        // The backslash becomes a slash and the space is percent-encoded, so clips\my clip.mp4
        // gives clips/my%20clip.mp4.
        VideoPlayerActivity player = open(VideoPlayerActivity.class, new Intent().putExtra("filename", "clips\\my clip.mp4"));
        assertEquals("http://server-two.example/uploads/clips/my%20clip.mp4",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());

        player = open(VideoPlayerActivity.class, new Intent());
        // Without a filename extra, the player finishes itself at once.
        assertTrue(player.isFinishing());
        assertEquals("Ошибка: файл видео не найден", ShadowToast.getTextOfLatestToast());
    }
}
