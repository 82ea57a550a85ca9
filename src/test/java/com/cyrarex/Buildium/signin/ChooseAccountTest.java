package com.cyrarex.Buildium.signin;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** J2: an email that belongs to two subscribers chooses one of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseAccountTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theChosenSubscriberIsSignedInto() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sign_in_edit_username)).setText("multi@example.com");
        ((EditText) activity.findViewById(R.id.sign_in_edit_password)).setText("letmein");
        activity.findViewById(R.id.sign_in_button_sign_in).performClick();

        SignInProgressActivity progress = BackendRule.next(activity, SignInProgressActivity.class);
        ListView list = progress.findViewById(R.id.sign_in_progress_subscribers_list);
        BackendRule.idleUntil(() -> list.getAdapter() != null && list.isShown());
        Screens.capture(progress, "choose-account");
        assertEquals(Arrays.asList("multi@example.com", "Use a different email", "Oak Street Property Management",
                "Oak Street PM LLC", "Harbor View Associations", "Harbor View HOA Services"),
                Screens.texts(list.getRootView().findViewById(R.id.sign_in_progress_subscribers_layout)));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        BackendRule.next(progress, SpringboardActivity.class);
        BackendRule.idleUntil(() -> !BuildiumApplication.getSessionState().needsInitialSync());
        assertEquals("Harbor View Associations", SignInPrefs.getSubscriber().getName());
        assertEquals(101, SignInPrefs.getLogin().getUserId());
    }
}
