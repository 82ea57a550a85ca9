/*
 * The start command (see README): starts the backend replacement, points the app at it through its
 * own sign-in settings, launches the launcher activity under Robolectric, draws the screen into
 * target/screens/start.png and prints the texts on it.
 */
package backend;

import android.content.Context;

import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer("stubs/server/seed.json");
        server.start(Integer.getInteger("backend.port", 0), "target/localhost.jks", "changeit");
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs.local_storage2", Context.MODE_PRIVATE).edit()
                    .putBoolean("signin.environment", true)
                    .putString("signin.dev.base", server.host())
                    .commit();
            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
            System.out.println("Backend replacement: https://" + server.host());
            System.out.println("Screen: " + Screens.capture(activity, "start").getAbsolutePath());
            for (String text : Screens.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }
}
