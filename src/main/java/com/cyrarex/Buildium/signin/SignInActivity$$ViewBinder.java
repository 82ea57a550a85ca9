/*
 * Connects SignInActivity's fields to the views of its inflated layout through ButterKnife. bind
 * looks up each view by resource id, casts it to the field's type where that type is narrower than
 * View, and assigns it to the target. It also attaches a click listener to the sunset message view
 * that calls clickedSunsetMessage. unbind sets the eleven view fields back to null. bind must run
 * after the layout is set, which SignInActivity.onCreate does by calling ButterKnife.bind after
 * setContentView.
 */
package com.cyrarex.Buildium.signin;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrarex.Buildium.R;

public class SignInActivity$$ViewBinder<T extends SignInActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is not found in the source, and the quoted text names the
    // field in that failure. Fields typed as plain View, like this one, are assigned without
    // castView.
    view = finder.findRequiredView(source, R.id.sign_in_logo, "field 'mLogo'");
    target.mLogo = view;
    view = finder.findRequiredView(source, R.id.sign_in_layout_dev_options, "field 'mDevOptionsLayout'");
    target.mDevOptionsLayout = view;
    view = finder.findRequiredView(source, R.id.sign_in_checkbox_use_dev_server, "field 'mUseDevServerCheckbox'");
    // castView converts the found View to the field's declared type, here CheckBox.
    target.mUseDevServerCheckbox = finder.castView(view, R.id.sign_in_checkbox_use_dev_server, "field 'mUseDevServerCheckbox'");
    view = finder.findRequiredView(source, R.id.sign_in_checkbox_use_oauth, "field 'mUseOAuthCheckbox'");
    target.mUseOAuthCheckbox = finder.castView(view, R.id.sign_in_checkbox_use_oauth, "field 'mUseOAuthCheckbox'");
    view = finder.findRequiredView(source, R.id.sign_in_button_edit_dev_server, "field 'mEditDevServerButton'");
    target.mEditDevServerButton = finder.castView(view, R.id.sign_in_button_edit_dev_server, "field 'mEditDevServerButton'");
    view = finder.findRequiredView(source, R.id.sign_in_edit_username, "field 'mUsernameEditText'");
    target.mUsernameEditText = finder.castView(view, R.id.sign_in_edit_username, "field 'mUsernameEditText'");
    view = finder.findRequiredView(source, R.id.sign_in_edit_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = finder.castView(view, R.id.sign_in_edit_password, "field 'mPasswordEditText'");
    view = finder.findRequiredView(source, R.id.sign_in_button_sign_in, "field 'mSignInButton'");
    target.mSignInButton = finder.castView(view, R.id.sign_in_button_sign_in, "field 'mSignInButton'");
    view = finder.findRequiredView(source, R.id.sign_in_layout_third_party_login, "field 'mThirdPartyLoginLayout'");
    target.mThirdPartyLoginLayout = view;
    view = finder.findRequiredView(source, R.id.sign_in_button_sign_in_google, "field 'mSignInGoogleButton'");
    target.mSignInGoogleButton = finder.castView(view, R.id.sign_in_button_sign_in_google, "field 'mSignInGoogleButton'");
    view = finder.findRequiredView(source, R.id.sign_in_button_sign_in_facebook, "field 'mSignInFacebookButton'");
    target.mSignInFacebookButton = finder.castView(view, R.id.sign_in_button_sign_in_facebook, "field 'mSignInFacebookButton'");
    // This id gets only a listener and no field holds the view, so unbind has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.sunset_message, "method 'clickedSunsetMessage'");
    // The debouncing listener filters out repeated clicks that arrive in quick succession before
    // they reach doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.clickedSunsetMessage();
      }
    });
  }

  /**
   * Clears the references set in bind, so the activity no longer points at its views after
   * unbinding.
   */
  @Override public void unbind(T target) {
    target.mLogo = null;
    target.mDevOptionsLayout = null;
    target.mUseDevServerCheckbox = null;
    target.mUseOAuthCheckbox = null;
    target.mEditDevServerButton = null;
    target.mUsernameEditText = null;
    target.mPasswordEditText = null;
    target.mSignInButton = null;
    target.mThirdPartyLoginLayout = null;
    target.mSignInGoogleButton = null;
    target.mSignInFacebookButton = null;
  }
}
