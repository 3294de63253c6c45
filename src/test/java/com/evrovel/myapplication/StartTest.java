/*
 * Tests which screen the splash opens next. It opens login when the server is down and the main
 * feed when a saved session survives a restart. When the session reply comes after the five-second
 * limit, it opens no second screen.
 */
package com.evrovel.myapplication;

import android.os.Looper;

import com.evrovel.myapplication.ui.LoginActivity;
import com.evrovel.myapplication.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import okhttp3.OkHttpClient;
import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashGoesToLoginWhenServerCannotBeReached() throws Exception {
        // With the server stopped, the session check fails and the splash falls back to login.
        server.stop();
        open(SplashActivity.class, null);
        openNext(LoginActivity.class);
    }

    @Test
    public void sessionSurvivesRestartSoSplashOpensFeed() throws Exception {
        login("maria", "maria123");
        // restartApp rebuilds NetworkManager from stored data, so only the saved session is left
        // to carry over.
        restartApp();
        open(SplashActivity.class, null);
        openNext(MainActivity.class);
    }

    @Test
    public void sessionReplyAfterTheFiveSecondsOpensNoSecondScreen() throws Exception {
        // A socket on a free port that never answers unless the test writes to it. The JVM proxy
        // port points at it, so the splash's session request lands here.
        try (ServerSocket slow = new ServerSocket(0)) {
            // accept gives up after ten seconds, so the test can't hang forever.
            slow.setSoTimeout(10000);
            System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
            open(SplashActivity.class, null);
            try (Socket check = slow.accept()) {
                // Moving the main looper on five seconds fires the limit, and login opens.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertEquals(LoginActivity.class.getName(), AppStart.nextScreen().getComponent().getClassName());
                // A logged-in reply is sent only now, after the limit has passed.
                check.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 18\r\n\r\n{\"logged_in\":true}".getBytes(StandardCharsets.UTF_8));
                Field client = nm.getClass().getDeclaredField("client");
                client.setAccessible(true);
                // Waits until the client has no running call, meaning the late reply has been
                // handled.
                assertTrue(AppStart.waitFor(() -> ((OkHttpClient) client.get(nm)).dispatcher().runningCallsCount() == 0));
                shadowOf(Looper.getMainLooper()).idle();
                // After the main looper is drained, no further screen has been started.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
    }
}
