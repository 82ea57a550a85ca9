/*
 * The start command (see README): starts the backend replacement, points the app at it through the
 * settings that the sign-in screen's developer options write, launches the launcher activity under
 * Robolectric, draws the screen into target/screens/start.png and prints the texts on it. Given
 * -Demail= and -Dpassword=, it then types them into the form, presses Sign in and does the same with
 * the screen that the sign-in reaches (target/screens/signed-in.png).
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.signin.SignInActivity;
import com.cyrarex.Buildium.signin.SignInProgressActivity;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Dialogs;
import com.cyrarex.Buildium.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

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
            show(activity, Screens.capture(activity, "start"));
            if (System.getProperty("email") != null) {
                ((EditText) activity.findViewById(R.id.sign_in_edit_username)).setText(System.getProperty("email"));
                ((EditText) activity.findViewById(R.id.sign_in_edit_password)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.sign_in_button_sign_in).performClick();
                signedIn(BackendRule.next(activity, SignInProgressActivity.class));
            }
        } finally {
            server.stop();
        }
    }

    /** Draws and prints what the sign-in reached: the next screen, a dialog, or the progress screen's own list. */
    private static void signedIn(SignInProgressActivity progress) throws ClassNotFoundException {
        try {
            BackendRule.idleUntil(() -> shadowOf(progress).peekNextStartedActivity() != null || showingDialog() != null);
        } catch (AssertionError stillOnTheProgressScreen) {
            // such as the list of accounts to choose from
        }
        Intent next = shadowOf(progress).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            BackendRule.idleUntil(() -> true);
            show(screen, Screens.capture(screen, "signed-in"));
        } else if (showingDialog() != null) {
            show(showingDialog(), Dialogs.capture(showingDialog(), "signed-in"));
        } else {
            show(progress, Screens.capture(progress, "signed-in"));
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Dialogs.message(dialog) != null ? dialog : null;
    }

    private static void show(Object screen, File picture) {
        System.out.println("Screen: " + picture.getAbsolutePath());
        android.view.View root = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((Dialog) screen).getWindow().getDecorView();
        for (String text : Screens.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
