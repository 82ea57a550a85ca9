/*
 * Shows a list of task types to choose from when creating a task. showWithListener stores the
 * click listener before showing, and onCreateDialog passes it to the builder. The caller then
 * turns the clicked index into a type id with getTypeId, which rebuilds the same list. The rental
 * owner type is offered only when the signed-in session has rentals enabled.
 */
package com.cyrarex.Buildium.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ArrayAdapter;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.UserSession;
import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Select a task type when creating a new task
 */
public class TaskTypeDialog extends DialogFragment {

    private ArrayAdapter<TypeIdText> adapter;
    /**
     * Set only through showWithListener; a plain show() leaves it null, so taps reach no listener.
     */
    private DialogInterface.OnClickListener listener;

    public void showWithListener(FragmentManager fragmentManager, String tag, DialogInterface.OnClickListener listener) {
        this.listener = listener;
        show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<TypeIdText>(getActivity(), android.R.layout.simple_list_item_1);
        adapter.addAll(buildTypes());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_new_task);
        builder.setAdapter(adapter, listener);

        return builder.create();
    }

    /**
     * Rebuilds the list instead of reading the adapter, so the index matches the shown order only
     * while the rental setting is unchanged: with rentals enabled index 2 gives type 4, without
     * them type 1.
     */
    public int getTypeId(int selectedIndex) {
        return (int) buildTypes().get(selectedIndex).getId();
    }

    private List<TypeIdText> buildTypes() {
        List<TypeIdText> types = new ArrayList<TypeIdText>();

        // The display order differs from the id order; ids go with their labels, not their
        // positions.
        types.add(new TypeIdText(3L, "To do"));
        types.add(new TypeIdText(2L, "Resident request"));
        if (isRentalOwnerAllowed()) {
            types.add(new TypeIdText(4L, "Rental owner request"));
        }
        types.add(new TypeIdText(1L, "Contact request"));

        return types;
    }

    private boolean isRentalOwnerAllowed() {
        UserSession loginData = SignInPrefs.getLogin();
        // A missing login means rentals are treated as disabled.
        return (loginData != null && loginData.getAreRentalsEnabled());
    }
}
