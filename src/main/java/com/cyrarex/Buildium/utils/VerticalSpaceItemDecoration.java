/*
 * Gives every RecyclerView item the same top and bottom inset, so neighbouring items end up twice
 * the spacing apart.
 */
package com.cyrarex.Buildium.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpacing;

    public VerticalSpaceItemDecoration(float verticalSpacing) {
        // The float is truncated toward zero, so 12.7 becomes 12.
        this.verticalSpacing = (int) verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = verticalSpacing;
        outRect.bottom = verticalSpacing;
    }
}
