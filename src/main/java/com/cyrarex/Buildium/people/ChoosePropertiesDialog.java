/*
 * Shows every stored property summary in a multi-choice list, sorted alphanumerically, with the
 * ids passed to newInstance already checked. The arguments are written in newInstance and read
 * back in onViewCreated. onActivityCreated requires the host activity to implement
 * ChoosePropertiesListener. Save hands the checked property ids and the caller's dialog id to that
 * listener, and Cancel just dismisses. An optional flag drops properties whose type reports
 * isIdZero().
 */
package com.cyrarex.Buildium.people;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PropertySummary;
import com.cyrarex.Buildium.storage.PropertyStorage;
import com.cyrarex.Buildium.utils.AlphanumericComparator;
import com.cyrarex.Buildium.utils.DebugLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChoosePropertiesDialog extends DialogFragment {

    /**
     * The id lets a host that opens several of these dialogs tell which one answered. The choices
     * are the ids returned by getCheckedItemIds.
     */
    public interface ChoosePropertiesListener {
        void onPropertiesChosen(int id, long[] choices);
    }

    /**
     * Passes false for hideAssociations, so no property is filtered out of the list.
     */
    public static ChoosePropertiesDialog newInstance(int id, long[] properties) {
        return newInstance(id, properties, false);
    }

    /**
     * The bundle keys written here must match the ones read in onViewCreated, or the defaults
     * there (nothing selected, id -1) are used.
     */
    public static ChoosePropertiesDialog newInstance(int id, long[] properties, boolean hideAssociations) {
        ChoosePropertiesDialog dialog = new ChoosePropertiesDialog();

        Bundle args = new Bundle();
        args.putInt("com.cyrarex.Buildium.id", id);
        args.putLongArray("com.cyrarex.Buildium.properties_list", properties);
        args.putBoolean("com.cyrarex.Buildium.no_assoc", hideAssociations);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checking here makes a host without the listener fail as soon as the dialog attaches, not
        // later when Save casts getActivity().
        if (!(getActivity() instanceof ChoosePropertiesListener)) {
            throw new RuntimeException("Parent Activity must implement ChoosePropertiesListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide android.R.id.list, R.id.search, R.id.button_cancel and
        // R.id.button_save, which are all looked up below.
        return inflater.inflate(R.layout.dialog_search_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PropertyStorage propertyStorage = new PropertyStorage(getActivity());
        List<PropertySummary> summaries = propertyStorage.getAll();

        Collections.sort(summaries, new AlphanumericComparator());

        // These defaults stay in effect if reading the arguments throws.
        long[] selectedProperties = new long[0];
        int dialogId = -1;
        boolean noAssoc = false;
        try {
            Bundle args = getArguments();
            selectedProperties = args.getLongArray("com.cyrarex.Buildium.properties_list");
            dialogId = args.getInt("com.cyrarex.Buildium.id");
            noAssoc = args.getBoolean("com.cyrarex.Buildium.no_assoc", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Sorted so the binary search below can find the preselected ids
        Arrays.sort(selectedProperties);

        DebugLog.debug("in", Arrays.toString(selectedProperties));
        // Removing at index i shifts the next element into slot i, so i is stepped back to test
        // that slot again. For example, removing index 2 moves the old index 3 to 2, which is then
        // checked on the next pass.
        if (noAssoc) {
            for(int i = 0; i< summaries.size(); i++) {
                if(summaries.get(i).getPropertyType().isIdZero()) {
                    summaries.remove(i);
                    i -= 1;
                }
            }

        }

        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Stable ids with getItemId returning the property id make getItemIdAtPosition and
        // getCheckedItemIds yield property ids rather than row positions. ListView only reports
        // checked ids when the adapter has stable ids.
        ArrayAdapter<PropertySummary> adapter = new ArrayAdapter<PropertySummary>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, summaries) {

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public long getItemId(int i) {
                return getItem(i).getId();
            }
        };
        listView.setAdapter(adapter);

        // binarySearch returns a negative insertion point when the id is absent, so pos >= 0 means
        // the id was preselected. With selection [3, 7], id 7 gives pos 1 (checked), and id 5
        // gives -2 (unchecked).
        for (int i = 0; i < listView.getCount(); i++) {
            long id = listView.getItemIdAtPosition(i);
            int pos = Arrays.binarySearch(selectedProperties, id);
            listView.setItemChecked(i, pos >= 0);
            DebugLog.debug("set", "i: " + i + " id:" + id + " pos:" + pos);
        }

        SearchView searchView = (SearchView) view.findViewById(R.id.search);
        // The search field from the shared layout is hidden, so the list cannot be filtered here.
        searchView.setVisibility(View.GONE);

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Copied into a final local so the anonymous Save listener can capture it.
        final int chosenId = dialogId;
        view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long[] checked = listView.getCheckedItemIds();
                DebugLog.debug("out", Arrays.toString(checked));
                ((ChoosePropertiesListener) getActivity()).onPropertiesChosen(chosenId, checked);
                // Dismissed only after the listener has received the result.
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.title_select_properties);
        return dialog;
    }
}
