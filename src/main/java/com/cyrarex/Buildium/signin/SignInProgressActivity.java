/*
 * Shows the progress of a sign-in and reacts to its outcome through callbacks from a SignInEvents
 * object, which is registered only between onStart and onStop. The screen switches between a
 * progress panel and a subscriber list, and a chosen subscriber is handed back to the sign-in
 * manager. Success opens the springboard. A failure status or exception usually clears the stored
 * credentials and session, then a dialog explains it. Every error dialog, when dismissed, clears
 * app data and returns to the sign-in screen, which is also what the use-different-email button
 * does.
 */
package com.cyrarex.Buildium.signin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SettingsActivity;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.SunsetNavigator;
import com.cyrarex.Buildium.adapters.SubscribersAdapter;
import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.signin.errors.SignInHelper;
import com.cyrarex.Buildium.signin.errors.SignInHelperImpl;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.event.SignInEvents;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.TextHelper;

import java.util.List;

public class SignInProgressActivity extends AppCompatActivity implements SignInEvents.View
{
    public static final String TAG = SignInProgressActivity.class.getSimpleName();
    /**
     * Built with this activity as its view, so the callbacks below and getContext are the
     * activity's side of that pairing.
     */
    private final SignInEvents signInEvents = new SignInEvents(this);
    /**
     * These fields are filled by ButterKnife.bind in onCreate and reset to null by the binder's
     * unbind, so none of them may be touched before bind runs.
     */
    @Bind(R.id.sign_in_progress_progress_layout) View mProgressLayout;
    @Bind(R.id.sign_in_progress_spinner) ProgressBar mProgressSpinner;
    @Bind(R.id.sign_in_progress_subscribers_layout) View mSubscribersLayout;
    @Bind(R.id.sign_in_progress_specified_email) TextView mSpecifiedEmailTextView;
    @Bind(R.id.sign_in_progress_button_use_different_email) Button mUseDifferentEmailButton;
    @Bind(R.id.sign_in_progress_subscribers_list) ListView mSubscribersListView;
    // the credentials of this sign-in, read before a refusal clears them, to name them in its message
    private Credentials mCredentials;

    /**
     * Packs the single flag that start sends and requiresLogin reads back, so both sides must use
     * the same key.
     */
    private static Bundle buildExtras(boolean requireLogin)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_require_login", requireLogin);
        return extras;
    }

    /**
     * Bundle.getBoolean returns false when the key is absent, so an intent without the extra
     * behaves like requireLogin false.
     */
    private static boolean requiresLogin(Bundle bundle)
    {
        return bundle.getBoolean("extra_require_login");
    }

    /**
     * requireLogin later decides, in showError, whether a failure other than an authentication
     * failure clears the sign-in or still opens the springboard. FLAG_ACTIVITY_NO_ANIMATION
     * suppresses the transition animation.
     */
    public static void start(Context context, boolean requireLogin)
    {
        Intent intent = new Intent(context, SignInProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(buildExtras(requireLogin));
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_progress);
        // Must run after setContentView so the bound views exist, and before the listeners below
        // use them.
        ButterKnife.bind(this);
        // Whatever the manager returns here, null included, is later passed unchanged to
        // TextHelper.accountLabel.
        mCredentials = BuildiumApplication.getSignInManager().getCredentials();

        mUseDifferentEmailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                SignInProgressActivity.this.useDifferentEmail();
            }
        });

        mSubscribersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // The cast works because showSubscribers gives the list an adapter built from
                // Subscriber objects.
                SignInProgressActivity.this.onSubscriberSelected((Subscriber) mSubscribersListView.getItemAtPosition(position));
            }
        });
    }

    @Override protected void onStart()
    {
        super.onStart();
        // Paired with unregister in onStop, so each start and stop cycle registers and unregisters
        // exactly once.
        signInEvents.register();
    }

    @Override protected void onStop()
    {
        super.onStop();
        signInEvents.unregister();
    }

    /**
     * Resets the screen to the progress state and hides any subscriber list from an earlier
     * attempt. The spinner is shown again because the status and error handlers leave it
     * INVISIBLE.
     */
    @Override public void onSignInStarted()
    {
        mProgressLayout.setVisibility(View.VISIBLE);
        mProgressSpinner.setVisibility(View.VISIBLE);
        mSubscribersLayout.setVisibility(View.GONE);
    }

    /**
     * Logs the success and opens the springboard. This activity is not finished here.
     */
    @Override public void onSignInSucceeded()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.Login, "LoginSuccessful");
        BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s signin process complete... launching SpringboardActivity", this));
        SpringboardActivity.launch(this);
    }

    /**
     * Swaps the progress panel for the subscriber list. The e-mail shown comes from the stored
     * last username, not from mCredentials.
     */
    @Override public void showSubscribers(List<Subscriber> subscribers)
    {
        BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s app needs user to select subscriber", this));

        mProgressLayout.setVisibility(View.GONE);
        mSubscribersLayout.setVisibility(View.VISIBLE);

        mSpecifiedEmailTextView.setText(SignInPrefs.getLastUsername());
        mSubscribersListView.setAdapter(new SubscribersAdapter(this, subscribers));
    }

    /**
     * Handles a status returned by the sign-in by hiding the spinner, clearing the stored sign-in
     * and picking a dialog by code. For example, status 3 logs PaymentMethodInvalid and shows a
     * dialog whose neutral button opens signInUrl.
     */
    @Override public void showSignInStatus(int status)
    {
        BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s signin response status code: %d", this, status));

        // INVISIBLE rather than GONE keeps the spinner's space in the layout
        mProgressSpinner.setVisibility(View.INVISIBLE);

        // any time we handle this event, remove the credentials and subscriber information from persistence
        BuildiumApplication.getSignInManager().clearCredentials();
        BuildiumApplication.getSignInManager().clearSession();

        // determine the error message to show to the user
        switch (status)
        {
            case 1:
                showInvalidCredentialsError();
                break;
            case 2:
                showAccountInactiveError();
                break;
            case 3:
                showPaymentMethodError();
                break;
            case 4:
                showPasswordChangeError();
                break;
            case 5:
                showFirstLoginError();
                break;
            case 6:
                showInvalidApiVersionError();
                break;
            case 7:
                showInvalidUserTypeError();
                break;
            case 8:
                showExpiredTrialError();
                break;
            // Any code outside 1 to 8, such as 0, 9 or a negative value, lands here. The exception
            // is built only to be logged, never thrown.
            default:
                showUnknownError();
                BuildiumApplication.getCrashlyticsLogger().logException(new RuntimeException(String.format("Unknown login response code: %d", status)));
                break;
        }
    }

    /**
     * An AuthFailureError is handled like status 1, whatever requireLogin says. For any other
     * exception, requireLogin decides the outcome: true clears the sign-in and shows the network
     * dialog for NoConnectionError or TimeoutError, or the unknown-error dialog otherwise. False
     * opens the springboard with no dialog; for example, a TimeoutError with requireLogin false
     * goes straight to the springboard.
     */
    @Override public void showError(Throwable ex)
    {
        mProgressSpinner.setVisibility(View.INVISIBLE);
        // Reads back the flag that start placed in the intent's extras.
        boolean requireLogin = SignInProgressActivity.requiresLogin(getIntent().getExtras());

        if (ex instanceof com.android.volley.AuthFailureError)
        {
            // authentication failed: clear the stored sign-in and ask for new credentials
            BuildiumApplication.getSignInManager().clearCredentials();
            BuildiumApplication.getSignInManager().clearSession();
            BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s signin error: AuthFailureError", this));
            showInvalidCredentialsError();
        }
        else
        {
            if (requireLogin)
            {
                // any time we handle this event, remove the credentials and subscriber information from persistence
                BuildiumApplication.getSignInManager().clearCredentials();
                BuildiumApplication.getSignInManager().clearSession();

                if (ex instanceof NoConnectionError || ex instanceof TimeoutError)
                {
                    BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s signin error: NetworkError", this));
                    showNetworkError();
                }
                else
                {
                    BuildiumApplication.getCrashlyticsLogger().logException(new RuntimeException("Unknown login error class", ex));
                    showUnknownError();
                }
            }
            else
            {
                // Nothing is cleared on this path, so the springboard starts with the stored
                // sign-in still in place.
                BuildiumApplication.getCrashlyticsLogger().log(Log.DEBUG, TAG, String.format("%s signin process incomplete... launching SpringboardActivity", this));
                SpringboardActivity.launch(this);
            }
        }
    }

    /**
     * Required by SignInEvents.View, and the activity itself serves as that context.
     */
    @Override public Context getContext()
    {
        return this;
    }

    // START -- error dialogs for sign-in status codes

    private void showAccountInactiveError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "AccountInactive");

        // The neutral button opens the support phone and finishes the activity. Any button press
        // also dismisses the dialog, so the dismiss listener from createErrorDialog runs
        // useDifferentEmail as well.
        createErrorDialog(getString(R.string.sign_in_progress_text_account_inactive_error),
                getString(R.string.button_call_buildium), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.supportPhone.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    private void showExpiredTrialError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "ExpiredTrial");

        // Follows the same neutral-button pattern as the other dialogs, but opens signInUrl
        // instead of the support phone.
        createErrorDialog(getString(R.string.sign_in_progress_text_expired_trial_error),
                getString(R.string.button_buildium_dot_com), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.signInUrl.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    private void showPasswordChangeError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "PasswordChangeRequired");

        // Gives the same signInUrl choice as the expired-trial dialog, with its own analytics
        // label and message.
        createErrorDialog(getString(R.string.sign_in_progress_text_password_change_required_error),
                getString(R.string.button_buildium_dot_com), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.signInUrl.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    private void showFirstLoginError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "FirstLoginProcessIncomplete");

        // Uses the same signInUrl button as the password-change dialog. Only the analytics label
        // and the message differ.
        createErrorDialog(getString(R.string.sign_in_progress_text_first_success_login_error),
                getString(R.string.button_buildium_dot_com), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.signInUrl.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    private void showInvalidApiVersionError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "InvalidApiVersion");

        // Uses the support phone button, like the inactive-account dialog.
        createErrorDialog(getString(R.string.sign_in_progress_text_invalid_api_version_error),
                getString(R.string.button_call_buildium), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.supportPhone.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    // there is no escaping this error; users must re-specify their credentials
    private void showInvalidCredentialsError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "InvalidCredentials");

        // With no neutral button, the only way out is OK or another dismissal, and either one
        // leads to useDifferentEmail.
        createErrorDialog(getErrorMessage(), null, null).show();
    }

    private String getErrorMessage()
    {
        // Both routes that reach this point, status 1 and AuthFailureError, have already cleared
        // the stored credentials, so the label is built from the field instead of the sign-in
        // manager.
        return TextHelper.accountLabel(this.createSignInHelper(), mCredentials);
    }

    private void showUnknownError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "Unknown");

        // Shared by the default status case and by unrecognised exceptions when requireLogin is
        // true.
        createErrorDialog(getString(R.string.sign_in_progress_text_unknown_error), null, null).show();
    }

    private void showInvalidUserTypeError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "InvalidUserType");

        // An OK-only dialog whose message comes straight from a string resource.
        createErrorDialog(getString(R.string.sign_in_progress_text_invalid_user_type_error), null, null).show();
    }

    private void showPaymentMethodError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "PaymentMethodInvalid");

        // Same signInUrl button as the other account dialogs, with the PaymentMethodInvalid
        // analytics label.
        createErrorDialog(getString(R.string.sign_in_progress_text_payment_method_invalid_error),
                getString(R.string.button_buildium_dot_com), new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialogInterface, int flags)
                    {
                        SunsetNavigator.signInUrl.open(SignInProgressActivity.this);
                        SignInProgressActivity.this.finish();
                    }
                }).show();
    }

    // END -- error dialogs for sign-in status codes

    // START -- error dialogs for Throwable class types

    private void showNetworkError()
    {
        BuildiumApplication.getAnalyticsTracker().logEvent(
                AnalyticsTracker.AnalyticsEvent.LoginFailed, "NetworkError");

        // Reached only from showError, for NoConnectionError or TimeoutError when requireLogin is
        // true.
        createErrorDialog(getString(R.string.sign_in_progress_text_network_error), null, null).show();
    }

    // END -- error dialogs for Throwable class types

    private AlertDialog createErrorDialog(CharSequence message, CharSequence button2Text, DialogInterface.OnClickListener button2Listener)
    {
        // OK has no listener, so it only dismisses the dialog. The dismiss listener then runs
        // useDifferentEmail, so every error dialog ends on the sign-in screen however it is
        // closed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Sign in failure")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override public void onDismiss(DialogInterface dialog)
                    {
                        SignInProgressActivity.this.useDifferentEmail();
                    }
                });

        // The neutral button is added only when both the text and the listener are present. A
        // caller that passes null for either gets a dialog with only OK.
        if (button2Text != null && button2Listener != null)
        {
            builder.setNeutralButton(button2Text, button2Listener);
        }

        // The dialog is returned without being shown, so each caller must call show itself.
        return builder.create();
    }

    private void useDifferentEmail()
    {
        // Reached from the use-different-email button and from the dismissal of every error
        // dialog, so both paths share this clearing of app data before SignInActivity opens.
        SettingsActivity.clearAppData(getApplicationContext());
        SignInActivity.startForSignOut(this, true);
    }

    private void onSubscriberSelected(Subscriber subscriber)
    {
        // sign in again with the selected subscriber
        Credentials credentials = BuildiumApplication.getSignInManager().getCredentials();
        if (credentials != null)
        {
            BuildiumApplication.getSignInManager().selectSubscriber(credentials, subscriber);
        }
        else
        {
            SettingsActivity.start(this);
        }
    }

    /**
     * Builds a new helper on each call. In this code, only getErrorMessage uses it.
     */
    private SignInHelper createSignInHelper()
    {
        return new SignInHelperImpl(this);
    }
}
