// Stand-in for com.facebook.login.LoginManager (Facebook SDK 4.x, not served here). Log-in starts an activity for
// result with the SDK's request code; when that result comes back through the CallbackManager, the registered
// callback gets the account set with setLoginAccount(token, email), or onCancel() when none is set (the default,
// and after setLoginCancelled()). The result code and data of the activity result are not read.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager instance;
    private static String loginToken;
    private static String loginEmail;

    private LoginManager() {
    }

    /**
     * Test hook: the next log-ins succeed with this token; the Graph "me" request answers with this e-mail
     * (null: the user did not grant the e-mail).
     */
    public static synchronized void setLoginAccount(String token, String email) {
        loginToken = token;
        loginEmail = email;
    }

    /**
     * Test hook: the next log-ins are cancelled by the user, and no one is logged in any more.
     */
    public static synchronized void setLoginCancelled() {
        loginToken = null;
        loginEmail = null;
        AccessToken.setCurrentAccessToken(null);
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                finishLogIn(callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i(TAG, "logInWithReadPermissions " + permissions);
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void finishLogIn(FacebookCallback<LoginResult> callback) {
        String token;
        String email;
        synchronized (LoginManager.class) {
            token = loginToken;
            email = loginEmail;
        }
        if (token == null) {
            Log.i(TAG, "log-in cancelled");
            callback.onCancel();
        } else {
            AccessToken accessToken = new AccessToken(token, email);
            AccessToken.setCurrentAccessToken(accessToken);
            Log.i(TAG, "logged in: " + email);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
