/*
 * Shows the sign-in screen and acts as both the view and the developer-options model for
 * SignInPresenter. The presenter decides what to show and calls back into the setters and getters
 * here, while user input is forwarded to the presenter. onCreate binds the views, builds the
 * presenter, configures it from the sign-out extra and the last saved username, and hands it the
 * two third-party providers, all before onStart calls resumeSignIn. Developer-option listeners are
 * wired only in debug builds, and their settings live in SignInPrefs. Activity results go to both
 * providers, and onStop cancels them through the presenter.
 */
package com.cyrarex.Buildium.signin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cyrarex.Buildium.BuildFlags;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SunsetNavigator;
import com.cyrarex.Buildium.signin.presenter.SignInPresenter;
import com.cyrarex.Buildium.signin.provider.FacebookSignInProvider;
import com.cyrarex.Buildium.signin.provider.GoogleSignInProvider;
import com.cyrarex.Buildium.signin.provider.SignInProvider;
import com.cyrarex.Buildium.storage.SignInPrefs;

public class SignInActivity extends AppCompatActivity implements SignInPresenter.DevOptionsModel, SignInPresenter.SignInView {
    public static final String TAG = SignInActivity.class.getSimpleName();

    /**
     * Read by isSignOutThirdParty. When the key is absent the value counts as false.
     */
    private static final String EXTRA_SIGN_OUT_THIRD_PARTY = "extra_sign_out_third_party";

    @Bind(R.id.sign_in_logo) View mLogo;
    @Bind(R.id.sign_in_layout_dev_options) View mDevOptionsLayout;
    @Bind(R.id.sign_in_checkbox_use_dev_server) CheckBox mUseDevServerCheckbox;
    @Bind(R.id.sign_in_checkbox_use_oauth) CheckBox mUseOAuthCheckbox;
    @Bind(R.id.sign_in_button_edit_dev_server) Button mEditDevServerButton;
    @Bind(R.id.sign_in_edit_username) EditText mUsernameEditText;
    @Bind(R.id.sign_in_edit_password) EditText mPasswordEditText;
    @Bind(R.id.sign_in_button_sign_in) Button mSignInButton;
    @Bind(R.id.sign_in_layout_third_party_login) View mThirdPartyLoginLayout;
    @Bind(R.id.sign_in_button_sign_in_google) Button mSignInGoogleButton;
    @Bind(R.id.sign_in_button_sign_in_facebook) Button mSignInFacebookButton;

    private SignInPresenter mPresenter;
    private SignInProvider mGoogleLoginHandler;
    private SignInProvider mFacebookLoginHandler;

    /**
     * Packs the single flag that isSignOutThirdParty reads back.
     */
    static Bundle createSignOutExtras(final boolean signOutThirdParty) {
        final Bundle ret = new Bundle();
        ret.putBoolean(EXTRA_SIGN_OUT_THIRD_PARTY, signOutThirdParty);
        return ret;
    }

    /**
     * Null extras count as false, as when the activity was opened by start rather than
     * startForSignOut.
     */
    static boolean isSignOutThirdParty(final Bundle extras) {
        return extras != null && extras.getBoolean(EXTRA_SIGN_OUT_THIRD_PARTY, false);
    }

    /**
     * NEW_TASK with CLEAR_TASK discards the existing activities of the task, so this screen
     * becomes its root and Back cannot return to the screens opened before it.
     */
    public static void startForSignOut(final Context context, final boolean signOutThirdParty) {
        final Intent intent = new Intent(context, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(createSignOutExtras(signOutThirdParty));
        context.startActivity(intent);
    }

    /**
     * Uses the same task-clearing launch as startForSignOut but adds no extras, so
     * isSignOutThirdParty yields false.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * The annotation lets the ButterKnife binder attach this method to the sunset message view.
     */
    @OnClick(R.id.sunset_message) public void clickedSunsetMessage() {
        SunsetNavigator.supportPhone.open(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);
        // Must follow setContentView so the bound views exist. Every view field used below depends
        // on this call.
        ButterKnife.bind(this); // view binding

        final boolean signOutThirdParty =
                isSignOutThirdParty(getIntent().getExtras());

        final String initialUsername = SignInPrefs.getLastUsername();

        mPresenter = new SignInPresenter(
                this,
                BuildiumApplication.getSignInManager(),
                BuildiumApplication.getCrashlyticsLogger());

        // The same sign-out flag is applied to both the primary and the secondary auth settings,
        // so both third-party logins are treated alike.
        mPresenter.setPrimaryAuthDeauthorize(signOutThirdParty);
        mPresenter.setSecondaryAuthDeauthorize(signOutThirdParty);
        mPresenter.showDevOptions(this);
        mPresenter.setInitialUsername(initialUsername);

        // Both providers get this activity and the presenter and are then registered as the
        // presenter's primary and secondary controllers. The same objects receive onActivityResult
        // and the signIn and showErrorDialog calls below.
        mGoogleLoginHandler = new GoogleSignInProvider(this, mPresenter);
        mFacebookLoginHandler = new FacebookSignInProvider(this, mPresenter);

        mPresenter.setPrimaryAuthController(mGoogleLoginHandler);
        mPresenter.setSecondaryAuthController(mFacebookLoginHandler);

        // Dev-environment-only options
        if (BuildFlags.isDebug) {
            mLogo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    mPresenter.updateDevOptionsVisibility();
                }
            });

            mEditDevServerButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    createDevServerDialog().show();
                }
            });

            mUseOAuthCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    mPresenter.onOAuthChecked(isChecked);
                }
            });
        }

        // Regular View controls
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(
                    final TextView view, final int actionId, final KeyEvent event) {
                // Accepts either the keyboard's Done action or a hardware Enter key-down, and with
                // a null event only the action id is checked. Returning true consumes the action,
                // while false leaves other keys to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    mPresenter.startSignIn();
                    return true;
                }

                return false;
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                mPresenter.startSignIn();
            }
        });
        mSignInGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                mPresenter.onGoogleSignInClicked();
            }
        });
        mSignInFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                mPresenter.onFacebookSignInClicked();
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, not only after onCreate.
        mPresenter.resumeSignIn();
    }

    @Override protected void onStop() {
        super.onStop();

        // Pairs with onStart, so the presenter cancels its auth controllers whenever the activity
        // stops being visible.
        mPresenter.cancelAuthControllers();
    }

    @Override protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to both providers regardless of request code, so each provider has to
        // tell its own results apart.
        mGoogleLoginHandler.onActivityResult(requestCode, resultCode, data);
        mFacebookLoginHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void setDevOptionsVisibility(final int visibility) {
        mDevOptionsLayout.setVisibility(visibility);
    }

    @Override public void setUseOAuthVisibility(final int visibility) {
        mUseOAuthCheckbox.setVisibility(visibility);
    }

    /**
     * Read by the presenter, for example when a logo click calls updateDevOptionsVisibility.
     */
    @Override public int getDevOptionsVisibility() {
        return mDevOptionsLayout.getVisibility();
    }

    @Override public void setThirdPartyLoginVisibility(final int visibility) {
        mThirdPartyLoginLayout.setVisibility(visibility);
    }

    @Override public void setUseOAuthChecked(final boolean checked) {
        mUseOAuthCheckbox.setChecked(checked);
    }

    @Override public void setUseDevServerChecked(final boolean checked) {
        mUseDevServerCheckbox.setChecked(checked);
    }

    @Override public boolean isUseDevServerChecked() {
        return mUseDevServerCheckbox.isChecked();
    }

    @Override public void setUsername(final String username) {
        mUsernameEditText.setText(username);
    }

    /**
     * Reads the username field, which is also the field that setEmailError marks.
     */
    @Override public String getEmailText() {
        return mUsernameEditText.getText().toString();
    }

    @Override public String getPasswordText() {
        return mPasswordEditText.getText().toString();
    }

    @Override public void setSignInButtonEnabled(final boolean enabled) {
        mSignInButton.setEnabled(enabled);
    }

    @Override public void setPrimaryAuthEnabled(final boolean enabled) {
        mSignInGoogleButton.setEnabled(enabled);
    }

    @Override public void setSecondaryAuthEnabled(final boolean enabled) {
        mSignInFacebookButton.setEnabled(enabled);
    }

    @Override public void setPasswordError(final String message) {
        mPasswordEditText.setError(message);
    }

    @Override public void requestPasswordFocus() {
        mPasswordEditText.requestFocus();
    }

    @Override public void setEmailError(final String message) {
        mUsernameEditText.setError(message);
    }

    @Override public void requestUsernameFocus() {
        mUsernameEditText.requestFocus();
    }

    /**
     * getCurrentFocus is null when no view has focus. There is then no window token to hide the
     * keyboard from, so the call is skipped.
     */
    @Override public void hideKeyboard() {
        final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        final View focus = getCurrentFocus();

        if (manager != null && focus != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override public void showGoogleCancelMessage() {
        createMessageDialog(R.string.sign_in_text_incomplete_google_sign_in).show();
    }

    @Override public void showFacebookCancelMessage() {
        createMessageDialog(R.string.sign_in_text_incomplete_facebook_sign_in).show();
    }

    @Override public void showRestartAppMessage() {
        createMessageDialog(R.string.sign_in_text_restart_app).show();
    }

    /**
     * Passes this activity to the provider, and the results of any activity it starts come back
     * through onActivityResult.
     */
    @Override public void startGoogleSignIn() {
        mGoogleLoginHandler.signIn(this);
    }

    @Override public void showPrimaryAuthRetry() {
        mGoogleLoginHandler.showErrorDialog(this);
    }

    @Override public void startFacebookSignIn() {
        mFacebookLoginHandler.signIn(this);
    }

    @Override public void showSecondaryAuthRetry() {
        mFacebookLoginHandler.showErrorDialog(this);
    }

    @Override public void openSignInProgress(final boolean requireLogin) {
        SignInProgressActivity.start(this, requireLogin);
    }

    @Override public boolean isDebugBuild() {
        return BuildFlags.isDebug;
    }

    @Override public boolean isStagingBuild() {
        return BuildFlags.isStaging;
    }

    /**
     * The developer flags are stored in SignInPrefs rather than in fields, so they persist beyond
     * this activity instance.
     */
    @Override public void setDevServerFlag(final boolean isDevServerFlagSet) {
        SignInPrefs.setEnvironment(isDevServerFlagSet);
    }

    @Override public boolean isDevServerFlagSet() {
        return SignInPrefs.getEnvironment();
    }

    @Override public void setOAuthFlag(final boolean isOAuthFlagSet) {
        SignInPrefs.setOauth(isOAuthFlagSet);
    }

    @Override public boolean isOAuthFlagSet() {
        return SignInPrefs.isOauthEnabled();
    }

    /**
     * Builds a new dialog on each click of the edit button, prefilled with the stored dev base. OK
     * saves the text as typed, Cancel keeps the stored value, and Reset calls resetDevBase.
     */
    private android.support.v7.app.AlertDialog createDevServerDialog() {
        final EditText input = new EditText(this);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        input.setText(SignInPrefs.getDevBase());

        return new android.support.v7.app.AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        SignInPrefs.setDevBase(input.getText().toString());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                    @Override public void onClick(final DialogInterface dialog, final int which) {
                        SignInPrefs.resetDevBase();
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Shows the message with a single OK button. A null listener means the button only closes the
     * dialog.
     */
    private android.support.v7.app.AlertDialog createMessageDialog(final int messageId) {
        return new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
