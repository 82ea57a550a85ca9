/*
 * Drives the sign-in screen: it reads form input and dev-option flags, pushes enable and
 * visibility state to the SignInView, and hands credentials to the SignInManager. Two
 * SignInProvider controllers, primary and secondary, report back through the Listener callbacks.
 * Each callback is routed by comparing the controller reference with the stored primary and
 * secondary ones. Both controllers must be set before resumeSignIn or cancelAuthControllers runs.
 * showDevOptions must run before any method that reads the dev options, or those methods throw a
 * RuntimeException. A per-controller AuthMode decides what happens on the first connect and is
 * then cleared to NONE.
 */
package com.cyrarex.Buildium.signin.presenter;

import android.util.Log;
import android.view.View;

import com.cyrarex.Buildium.data.Subscriber;
import com.cyrarex.Buildium.signin.manager.SignInManager;
import com.cyrarex.Buildium.signin.model.Credentials;
import com.cyrarex.Buildium.signin.model.ProviderType;
import com.cyrarex.Buildium.signin.provider.SignInProvider;
import com.cyrarex.Buildium.utils.Logger;

public class SignInPresenter implements SignInProvider.Listener {
    private static final String LOG_TAG = SignInPresenter.class.getSimpleName();

    // What to do with an auth controller once it has connected.
    private enum AuthMode { REAUTHORIZE, DEAUTHORIZE, NONE }

    private final SignInView view;

    private final SignInManager credentialStore;

    private Logger logger = null;

    private DevOptionsModel devOptions = null;

    private SignInProvider primaryAuthController = null;

    private SignInProvider secondaryAuthController = null;

    /**
     * Both modes start as REAUTHORIZE, so unless a setter changes them the first connect of each
     * controller tries a silent sign in; onConnected then sets the mode to NONE, and later
     * connects only enable the button.
     */
    private AuthMode primaryAuthMode = AuthMode.REAUTHORIZE;

    private AuthMode secondaryAuthMode = AuthMode.REAUTHORIZE;

    /**
     * Only ever set to true, by either third-party button's click, and never reset, so after one
     * click every later sign-in failure of either provider also shows its cancel message.
     */
    private boolean thirdPartySignInClicked = false;

    /**
     * All three provider buttons start disabled; they are enabled later through resumeSignIn,
     * onConnected and the sign-out and sign-in failure callbacks.
     */
    public SignInPresenter(SignInView view, SignInManager signInManager, Logger logger) {
        this.view = view;
        this.view.setSignInButtonEnabled(false);
        this.view.setPrimaryAuthEnabled(false);
        this.view.setSecondaryAuthEnabled(false);
        this.credentialStore = signInManager;
        this.logger = logger;
    }

    public void showDevOptions(DevOptionsModel devOptions) {
        this.devOptions = devOptions;

        // Example: in a debug build with the dev server flag clear and the OAuth flag set, the dev
        // options show, the dev server box stays unchecked and the OAuth box, shown only in a
        // staging build, is checked only there.
        view.setDevOptionsVisibility(devOptions.isDebugBuild() ? View.VISIBLE : View.GONE);
        view.setUseDevServerChecked(devOptions.isDebugBuild() && devOptions.isDevServerFlagSet());
        view.setUseOAuthVisibility(devOptions.isStagingBuild() ? View.VISIBLE : View.GONE);
        view.setUseOAuthChecked(devOptions.isDebugBuild() && devOptions.isStagingBuild() && devOptions.isOAuthFlagSet());
        view.setThirdPartyLoginVisibility(View.VISIBLE);
    }

    public void setInitialUsername(String username) {
        // Null and empty both end as the empty string, so the view never receives a null
        // username.
        if (username == null || username.isEmpty())
            username = "";
        view.setUsername(username);
    }

    public void setPrimaryAuthController(SignInProvider authController) {
        this.primaryAuthController = authController;
    }

    public void setSecondaryAuthController(SignInProvider authController) {
        this.secondaryAuthController = authController;
    }

    /**
     * Only the next connect uses this mode; once onConnected has handled the controller the mode
     * is NONE, and this setter must be called again to change it.
     */
    public void setPrimaryAuthDeauthorize(boolean deauthorize) {
        this.primaryAuthMode = deauthorize ? AuthMode.DEAUTHORIZE : AuthMode.REAUTHORIZE;
    }

    public void setSecondaryAuthDeauthorize(boolean deauthorize) {
        this.secondaryAuthMode = deauthorize ? AuthMode.DEAUTHORIZE : AuthMode.REAUTHORIZE;
    }

    public void resumeSignIn() {
        // Both controllers are required because the fallback branch below connects both.
        if (primaryAuthController == null || secondaryAuthController == null) {
            throw new RuntimeException("Missing dependency auth controller");
        }
        Subscriber subscriber = credentialStore.getSubscriber();
        Credentials credentials = credentialStore.getCredentials();
        ProviderType providerType = credentials != null ? credentials.getProvider() : null;
        // A stored subscriber with Buildium-based credentials is passed to selectSubscriber and
        // progress opens without requiring a login, without connecting the controllers; any other
        // case, including missing credentials, falls through to connecting both providers.
        if (subscriber != null && providerType != null && providerType.isBuildiumBased()) {
            log(Log.DEBUG, LOG_TAG, String.format("%s has subscriber credentials... recovering signin", this));
            credentialStore.selectSubscriber(credentials, subscriber);
            view.openSignInProgress(false);
        } else {
            view.setSignInButtonEnabled(true);
            // Connecting leads to onConnected for each controller, where its AuthMode picks a
            // silent sign in, a sign out or enabling its button.
            primaryAuthController.onConnect();
            secondaryAuthController.onConnect();
        }
    }

    public void cancelAuthControllers() {
        if (primaryAuthController == null || secondaryAuthController == null) {
            throw new RuntimeException("Missing dependency auth controller");
        }
        primaryAuthController.onDisconnect();
        secondaryAuthController.onDisconnect();
    }

    public void updateDevOptionsVisibility() {
        if ( devOptions == null ) {
            throw new RuntimeException("Missing dependency DevOptionsModel");
        }
        // In a debug build this toggles the dev options: hidden ones (a non-zero visibility such
        // as GONE) are shown, and shown ones (VISIBLE, 0) are hidden.
        if (devOptions.isDebugBuild()) {
            view.setDevOptionsVisibility(view.getDevOptionsVisibility() != 0 ? View.VISIBLE : View.GONE);
        } else {
            view.setDevOptionsVisibility(View.GONE);
        }
    }

    public void onOAuthChecked(boolean enabled) {
        if (devOptions == null) {
            throw new RuntimeException("Missing dependency DevOptionsModel");
        }
        devOptions.setOAuthFlag(enabled);
        view.showRestartAppMessage();
    }

    public void startSignIn() {
        if ( devOptions == null ) {
            throw new RuntimeException("Missing dependency DevOptionsModel");
        }

        log(Log.DEBUG, LOG_TAG, String.format("%s user initiated signin process", this));
        // The dev server flag is stored before the fields are checked, so it is stored even for
        // an attempt rejected for an empty field.
        devOptions.setDevServerFlag(view.isUseDevServerChecked());

        // Both fields are read before either is tested, so an empty password and an empty email
        // each get their error shown in the same attempt.
        final String password = readPassword();
        final String email = readEmail();

        // Username credentials are stored and progress opens only when both fields are non-empty;
        // otherwise the screen keeps the field errors set by the readers.
        if (email != null && password != null) {
            view.setSignInButtonEnabled(false);
            view.hideKeyboard();
            credentialStore.setCredentials(new Credentials.UsernameCredentials(email, password));
            view.openSignInProgress(true);
        }
    }

    public void onGoogleSignInClicked() {
        thirdPartySignInClicked = true;
        view.startGoogleSignIn();
        view.setPrimaryAuthEnabled(false);
    }

    public void onFacebookSignInClicked() {
        thirdPartySignInClicked = true;
        view.startFacebookSignIn();
        view.setSecondaryAuthEnabled(false);
    }

    @Override
    public void onConnected(SignInProvider authController) {
        // Callbacks are matched by reference; a controller that is neither the primary nor the
        // secondary one is ignored.
        if (primaryAuthController == authController) {
            // Example: after setPrimaryAuthDeauthorize(true), the first connect calls signOut and
            // onSignOutSucceeded later enables the button; a second connect finds NONE and enables
            // the button at once.
            switch (primaryAuthMode) {
                case REAUTHORIZE: authController.trySilentSignIn(); break;
                case DEAUTHORIZE: authController.signOut(); break;
                default: view.setPrimaryAuthEnabled(true);
            }
            // Reset after the switch so the chosen action runs only on the first connect.
            primaryAuthMode = AuthMode.NONE;
        } else if (secondaryAuthController == authController) {
            switch (secondaryAuthMode) {
                case REAUTHORIZE: authController.trySilentSignIn(); break;
                case DEAUTHORIZE: authController.signOut(); break;
                default: view.setSecondaryAuthEnabled(true);
            }
            secondaryAuthMode = AuthMode.NONE;
        }
    }

    @Override
    public void onDisconnected(SignInProvider authController) {
        if (primaryAuthController == authController) {
            view.setPrimaryAuthEnabled(false);
        } else if (secondaryAuthController == authController) {
            view.setSecondaryAuthEnabled(false);
        }
    }

    @Override
    public void onProviderError(SignInProvider authController) {
        if (primaryAuthController == authController) {
            view.showPrimaryAuthRetry();
            view.setPrimaryAuthEnabled(false);
        } else if (secondaryAuthController == authController) {
            view.showSecondaryAuthRetry();
            view.setSecondaryAuthEnabled(false);
        }
    }

    @Override
    public void onCredentialsReceived(Credentials.TokenCredentials credentials, SignInProvider authController) {
        if (devOptions == null) {
            throw new RuntimeException("Missing dependency DevOptionsModel");
        }

        log(Log.DEBUG, LOG_TAG, String.format("%s user authorized %s account", this, credentials.getProvider()));
        // Stores the dev server flag and disables both provider buttons so another provider cannot
        // be started while these credentials are handled.
        devOptions.setDevServerFlag(view.isUseDevServerChecked());
        view.setPrimaryAuthEnabled(false);
        view.setSecondaryAuthEnabled(false);

        final Subscriber subscriber = credentialStore.getSubscriber();
        // With a subscriber already stored, the token credentials go to selectSubscriber together
        // with it and progress opens without requiring a login; without one, the credentials are
        // stored and progress opens requiring one.
        if (subscriber != null) {
            credentialStore.selectSubscriber(credentials, subscriber);
            view.openSignInProgress(false);
        } else {
            credentialStore.setCredentials(credentials);
            view.openSignInProgress(true);
        }
    }

    @Override
    public void onSignInFailed(SignInProvider authController) {
        log(Log.DEBUG, LOG_TAG, String.format("%s failed to authorize third party account", this));
        if (primaryAuthController == authController) {
            // The cancel message needs an earlier third-party button click, but the button is
            // re-enabled either way so the user can try again.
            if (thirdPartySignInClicked) {
                view.showGoogleCancelMessage();
            }
            view.setPrimaryAuthEnabled(true);
        } else if (secondaryAuthController == authController) {
            if (thirdPartySignInClicked) {
                view.showFacebookCancelMessage();
            }
            view.setSecondaryAuthEnabled(true);
        }
    }

    @Override
    public void onSignOutSucceeded(SignInProvider authController) {
        if (primaryAuthController == authController) {
            view.setPrimaryAuthEnabled(true);
        } else if (secondaryAuthController == authController) {
            view.setSecondaryAuthEnabled(true);
        }
    }

    @Override
    public void onSignOutFailed(SignInProvider authController) {
    }

    private String readPassword() {
        final String password;
        final String passwordText = view.getPasswordText();
        view.setPasswordError(null);
        // getPasswordText must not return null; the old error is cleared before the check so a
        // corrected field loses its earlier error.
        if (passwordText.isEmpty()) {
            password = null;
            view.setPasswordError("Password was empty");
            view.requestPasswordFocus();
        } else {
            password = passwordText;
        }
        return password;
    }

    private String readEmail() {
        final String email;
        final String emailText = view.getEmailText();
        view.setEmailError(null);
        // Mirrors readPassword: null means empty input, with the email error set and shown.
        if (emailText.isEmpty()) {
            email = null;
            view.setEmailError("Email address was empty");
            view.requestUsernameFocus();
        } else {
            email = emailText;
        }
        return email;
    }

    private void log(int priority, String tag, String message) {
        // Logging is skipped when no logger was supplied.
        if (logger != null) logger.log(priority, tag, message);
    }

    /**
     * Operations the presenter calls on the screen: button and visibility state, form field reads
     * and error displays, with visibility given as View constants such as VISIBLE and GONE.
     */
    public interface SignInView {

        void setPrimaryAuthEnabled(boolean enabled);

        void setSecondaryAuthEnabled(boolean enabled);

        void showRestartAppMessage();

        void openSignInProgress(boolean requireLogin);

        void setSignInButtonEnabled(boolean enabled);

        void setUseOAuthVisibility(int visibility);

        void setUseOAuthChecked(boolean checked);

        void setDevOptionsVisibility(int visibility);

        void setUseDevServerChecked(boolean checked);

        void setThirdPartyLoginVisibility(int visibility);

        boolean isUseDevServerChecked();

        int getDevOptionsVisibility();

        String getEmailText();

        String getPasswordText();

        void setEmailError(String s);

        void setPasswordError(String s);

        void requestUsernameFocus();

        void requestPasswordFocus();

        void hideKeyboard();

        void showGoogleCancelMessage();

        void showFacebookCancelMessage();

        void startGoogleSignIn();

        void showPrimaryAuthRetry();

        void startFacebookSignIn();

        void showSecondaryAuthRetry();

        void setUsername(String username);
    }

    /**
     * Dev-option flags read by showDevOptions and updateDevOptionsVisibility, plus the OAuth and
     * dev server flag writes the presenter makes.
     */
    public interface DevOptionsModel {
        boolean isOAuthFlagSet();

        boolean isStagingBuild();

        boolean isDebugBuild();

        boolean isDevServerFlagSet();

        void setOAuthFlag(boolean isOAuthFlagSet);

        void setDevServerFlag(boolean isDevServerFlagSet);
    }
}
