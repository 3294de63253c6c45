package com.evrovel.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrovel.myapplication.network.NetworkManager;
import com.evrovel.myapplication.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Consumer;

import stubs.AppStart;
import stubs.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each test starts the app anew against a fresh stand-in of the site. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SiteServer server;
    protected NetworkManager nm;

    @Before
    public void startApp() throws Exception {
        server = AppStart.startHost();
        restartApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As after a restart of the app's process: NetworkManager is made anew from what the app saved. */
    protected void restartApp() throws Exception {
        // Clears the singleton so getInstance builds a new manager from saved state alone.
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        nm = NetworkManager.getInstance(RuntimeEnvironment.getApplication());
        // Every restart points here. The video URLs expected in ListsTest are on this host.
        nm.setBaseUrl("http://server-two.example/dashboard/");
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen the app starts next, after checking it is the expected one. */
    protected static <T extends Activity> T openNext(Class<T> screen) throws Exception {
        Intent next = AppStart.nextScreen();
        // Fails if the app started some other screen instead.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    protected static MainActivity login(String username, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return openNext(MainActivity.class);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the text of the toast that follows. */
    protected static String toastAfterClick(Activity screen, int id) throws Exception {
        // Without this reset, a toast left over from an earlier click would pass the wait at once.
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        assertTrue("no toast", AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row at the position, once the list has loaded that many. */
    protected static View row(Activity screen, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A count above position means the row exists in the adapter.
        assertTrue("list not loaded", AppStart.waitFor(() -> list.getAdapter().getItemCount() > position));
        // The list is measured and laid out by hand so view holders exist. A height of 5000 leaves
        // room for the first few rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Makes a NetworkManager call and returns its result; an error fails the test. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Consumer<NetworkManager.ApiCallback<T>> call) throws Exception {
        Object[] result = new Object[1];
        call.accept(new NetworkManager.ApiCallback<T>() {
            @Override public void onSuccess(T r) { result[0] = r; }
            // An error is kept as an AssertionError so it is thrown on the test thread and not
            // inside the callback.
            @Override public void onError(String error) { result[0] = new AssertionError(error); }
        });
        // A success with a null result leaves result[0] null, so it ends as "no reply".
        assertTrue("no reply", AppStart.waitFor(() -> result[0] != null));
        if (result[0] instanceof AssertionError) throw (AssertionError) result[0];
        return (T) result[0];
    }

    protected static File file(String name, byte[] data) throws Exception {
        // Each file gets its own temporary directory, so the same name can be used again.
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    // Fetches a URL as the app would, through the JVM's proxy setting
    protected static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
