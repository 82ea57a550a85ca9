/*
 * Binds the optional refreshIndicator view into the activity's field, leaving it null when the
 * view is absent, and clears the field again on unbind.
 */
package com.cyrarex.Buildium;

import android.view.View;

import butterknife.ButterKnife;

public class BuildiumActivity$$ViewBinder<T extends BuildiumActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mRefreshIndicator = (View) finder.findOptionalView(source, R.id.refreshIndicator, null);
    }

    @Override
    public void unbind(T target) {
        target.mRefreshIndicator = null;
    }
}
