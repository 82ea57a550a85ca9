/*
 * Binds the views of the sign-in progress screen to the fields of a SignInProgressActivity for
 * ButterKnife: bind looks up each view in source by resource id and assigns it, and unbind nulls
 * the same six fields. castView checks the found view against the field's type. The quoted field
 * name is the label ButterKnife puts in its error when a required view is missing or has the wrong
 * type.
 */
package com.cyrarex.Buildium.signin;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;

public class SignInProgressActivity$$ViewBinder<T extends SignInProgressActivity> implements ButterKnife.ViewBinder<T>
{
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source)
    {
        // Plain View fields skip castView, while each typed field below passes the same id and
        // label to both the lookup and the cast.
        target.mProgressLayout = (View) finder.findRequiredView(source, R.id.sign_in_progress_progress_layout, "field 'mProgressLayout'");
        target.mProgressSpinner = (ProgressBar) finder.castView((View) finder.findRequiredView(
                source, R.id.sign_in_progress_spinner, "field 'mProgressSpinner'"), R.id.sign_in_progress_spinner, "field 'mProgressSpinner'");
        target.mSubscribersLayout = (View) finder.findRequiredView(source, R.id.sign_in_progress_subscribers_layout, "field 'mSubscribersLayout'");
        target.mSpecifiedEmailTextView = (TextView) finder.castView((View) finder.findRequiredView(
                source, R.id.sign_in_progress_specified_email, "field 'mSpecifiedEmailTextView'"), R.id.sign_in_progress_specified_email, "field 'mSpecifiedEmailTextView'");
        target.mUseDifferentEmailButton = (Button) finder.castView((View) finder.findRequiredView(
                source, R.id.sign_in_progress_button_use_different_email, "field 'mUseDifferentEmailButton'"), R.id.sign_in_progress_button_use_different_email, "field 'mUseDifferentEmailButton'");
        target.mSubscribersListView = (ListView) finder.castView((View) finder.findRequiredView(
                source, R.id.sign_in_progress_subscribers_list, "field 'mSubscribersListView'"), R.id.sign_in_progress_subscribers_list, "field 'mSubscribersListView'");
    }

    /**
     * Resets exactly the fields that bind set, so the activity holds no view through these fields
     * after unbinding.
     */
    @Override
    public void unbind(T target)
    {
        target.mProgressLayout = null;
        target.mProgressSpinner = null;
        target.mSubscribersLayout = null;
        target.mSpecifiedEmailTextView = null;
        target.mUseDifferentEmailButton = null;
        target.mSubscribersListView = null;
    }
}
