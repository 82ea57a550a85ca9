package com.cyrarex.Buildium.views;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.ActionBarUtils;

/**
 * Puts the editors' save bar into the activity's action bar: a title (android.R.id.title, which
 * the activity fills), a save button that calls onSave and a delete button that calls onDelete.
 * The delete button shows only for an ActionBarDeleteListener.
 */
public class ActionBarButtons {

    public interface ActionBarListener {
        void onSave();
    }

    public interface ActionBarDeleteListener extends ActionBarListener {
        void onDelete();
    }

    /**
     * Call before setContentView; the activity must be an ActionBarListener. Returns the bar's
     * view.
     */
    public static View setupEditActionBar(final Activity activity) {
        final View bar = activity.getLayoutInflater().inflate(R.layout.actionbar_edit, null);

        bar.findViewById(R.id.actionbar_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActionBarListener) activity).onSave();
            }
        });

        View delete = bar.findViewById(R.id.actionbar_delete);
        if (activity instanceof ActionBarDeleteListener) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActionBarDeleteListener) activity).onDelete();
                }
            });
        } else {
            delete.setVisibility(View.GONE);
        }

        ActionBar actionBar = ActionBarUtils.requireActionBar(activity);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return bar;
    }
}
