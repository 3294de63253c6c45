/*
 * Calls NetworkManager directly through await and checks each reply against what the server
 * reports afterwards. It covers the download and view counters, a post with an image, a message
 * with an attachment, and refusals for a missing session, a self-follow and an unknown recipient.
 */
package com.evrovel.myapplication;

import com.evrovel.myapplication.models.AndroidApp;
import com.evrovel.myapplication.models.Video;
import com.evrovel.myapplication.network.NetworkManager;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Calls that no screen makes still answer from the server's state. */
public class CallsTest extends AppTestBase {

    @Test
    public void countersAndUploadsChangeTheServerState() throws Exception {
        // Logging in first gives nm the session that the later calls need.
        NetworkManager.UserResponse user = await(cb -> nm.login("maria", "maria123", cb));
        assertTrue(user.success);

        NetworkManager.BaseResponse done = await(cb -> nm.incrementAppDownload(2, cb));
        assertTrue(done.success);
        List<AndroidApp> apps = await(nm::getAndroidApps);
        assertEquals("Погода", apps.get(1).name);
        // Index 1 of the list is checked after the increment of app 2; the count there must
        // include that one increment.
        assertEquals(4, apps.get(1).downloads);

        done = await(cb -> nm.incrementVideoView(1, cb));
        assertTrue(done.success);
        Video video = await(cb -> nm.getVideoDetails(1, cb));
        // One view after a single increment, so this video starts from zero views.
        assertEquals(1, video.views);

        byte[] photo = {1, 2, 3}, doc = {4, 5};
        File image = file("photo.png", photo), attachment = file("doc.txt", doc);
        done = await(cb -> nm.createPost("Фото", image, "image/png", cb));
        assertTrue(done.success);
        NetworkManager.PostsResponse posts = await(cb -> nm.getPosts(1, 0, cb));
        // With a page size of one, has_more is true because the feed holds more than the new post,
        // and the new post comes first.
        assertTrue(posts.has_more);
        // The stored image name is resolved under uploads/ on the current base URL, and the bytes
        // downloaded from there must equal the bytes uploaded.
        assertArrayEquals(photo, download(nm.getCurrentBaseUrl() + "uploads/" + posts.posts.get(0).image));

        NetworkManager.SendMessageResponse sent = await(cb -> nm.sendMessage(1, "Файл", attachment, "text/plain", cb));
        assertTrue(sent.success);
        NetworkManager.MessagesResponse messages = await(cb -> nm.getMessages(1, cb));
        // The id returned by sendMessage must be the first message of that chat.
        assertEquals(sent.message_id, messages.messages.get(0).id);
    }

    @Test
    public void callsWithoutSessionOrForUnknownUsersAreRefused() throws Exception {
        // Nothing has logged in yet in this test, so the server refuses with its authorization
        // error.
        NetworkManager.PostsResponse posts = await(cb -> nm.getPosts(10, 0, cb));
        assertFalse(posts.success);
        assertEquals("Требуется авторизация", posts.error);

        NetworkManager.UserResponse user = await(cb -> nm.login("maria", "maria123", cb));
        assertTrue(user.success);
        NetworkManager.BaseResponse follow = await(cb -> nm.addFriend(2, cb));
        // Following user 2 while logged in as that same account is refused.
        assertEquals("Нельзя добавить себя", follow.error);
        // Id 99 is no user. The attachment and its type may both be null when only text is sent.
        NetworkManager.SendMessageResponse sent = await(cb -> nm.sendMessage(99, "?", null, null, cb));
        assertEquals("Пользователь не найден", sent.error);
    }
}
