/*
 * The start. Android is had here only as Robolectric, which stands in for the device: this opens the
 * app at its launcher, SplashActivity, with the site stand-in (SiteServer) on 127.0.0.1 and the JVM's
 * http proxy setting pointing the app's server names at it, does the host's part (Picasso's provider)
 * and prints the screen that opens. Run: mvn -q test -Dtest=AppStart
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovel.myapplication.ui.SplashActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the stand-in on a free port, routes the app's http through it and sets up Picasso. */
    public static SiteServer startHost() throws IOException {
        SiteServer server = new SiteServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Robolectric.setupContentProvider(PicassoProvider.class);
        return server;
    }

    /** Runs the main looper, where the app's server replies arrive, until the condition holds (10 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
        }
        return false;
    }

    /** The next screen the app starts, once it starts one. */
    public static Intent nextScreen() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void start() throws Exception {
        SiteServer server = startHost();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextScreen();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        describe(screen.getWindow().getDecorView(), out);
        System.out.println(out);
        server.stop();
    }

    private static void describe(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(text.getText().length() > 0 ? text.getText() : text.getHint()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
