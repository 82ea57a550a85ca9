/*
 * setItems sorts a copy of the given entries with compareWith, stores it in entries and rebuilds
 * the shown rows through matching and showEntries, using the constraint last published by the
 * filter. The filter runs matching against the entries field in performFiltering on a worker
 * thread, and publishResults on the main thread records the constraint and rebuilds the rows, so a
 * later setItems keeps the user's current filter. showEntries derives rows, sections and
 * sectionPositions together in one pass and then notifies the list. The count, view-type, enabled,
 * view and section methods all read only those three fields.
 */
package com.cyrarex.Buildium.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.SortableEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter over SortableEntry rows, sorted by category and title. When sectioned, every
 * category starts with a header row (not clickable) and the categories are the sections of the
 * fast-scroll index. The filter keeps the entries whose key or detail contains the typed text,
 * ignoring case; an entry row shows the key, the detail and, when the entry's sort order is not
 * 0, that drawable as its icon.
 */
public class IndexedAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    /**
     * View type values must stay within 0 to getViewTypeCount() - 1, because ListView uses them to
     * pick its pool of recycled views.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ENTRY = 1;

    private final LayoutInflater inflater;
    /**
     * When false, showEntries adds no header rows and sections stays empty, so every row is an
     * entry.
     */
    private final boolean sectioned;

    /** Every entry, sorted; replaced as a whole, so the filter thread reads a stable list. */
    private volatile List<SortableEntry<?>> entries = Collections.emptyList();
    /**
     * Null until the filter first publishes, which matching treats as show all; setItems reapplies
     * whatever is stored here.
     */
    private CharSequence constraint = null;

    /** Shown rows: SortableEntry for entries, String (the category) for headers. */
    private List<Object> rows = new ArrayList<Object>();
    /**
     * Parallel to sectionPositions: index i holds a category name and sectionPositions[i] the row
     * index of that category's header.
     */
    private String[] sections = new String[0];
    private int[] sectionPositions = new int[0];

    /**
     * Created on the first getFilter call and reused, so every call returns the same Filter.
     */
    private Filter filter;

    public IndexedAdapter(Context context, boolean sectioned) {
        this.inflater = LayoutInflater.from(context);
        this.sectioned = sectioned;
    }

    public void setItems(Collection<? extends SortableEntry<?>> items) {
        // The caller's collection is copied, so sorting never reorders it.
        List<SortableEntry<?>> sorted = new ArrayList<SortableEntry<?>>(items);
        Collections.sort(sorted, new Comparator<SortableEntry<?>>() {
            @Override
            public int compare(SortableEntry<?> a, SortableEntry<?> b) {
                return a.compareWith(b);
            }
        });
        // Assigned before filtering, so a filter run that starts after this point reads the new
        // list.
        entries = sorted;
        showEntries(matching(sorted, constraint));
    }

    private static List<SortableEntry<?>> matching(List<SortableEntry<?>> all, CharSequence constraint) {
        // A null, empty or all-whitespace constraint returns the same list instance rather than a
        // copy.
        if (constraint == null || constraint.toString().trim().isEmpty()) {
            return all;
        }
        // Example: a typed " Oak " becomes "oak", which matches a key "Oak Street" or any detail
        // containing "oak" in any case.
        String text = constraint.toString().trim().toLowerCase(Locale.getDefault());
        List<SortableEntry<?>> result = new ArrayList<SortableEntry<?>>();
        for (SortableEntry<?> entry : all) {
            if (contains(entry.getKey(), text) || contains(entry.getDetail(), text)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * A null key or detail never matches.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }

    private void showEntries(List<SortableEntry<?>> shown) {
        List<Object> newRows = new ArrayList<Object>(shown.size());
        List<String> newSections = new ArrayList<String>();
        List<Integer> newPositions = new ArrayList<Integer>();
        String category = null;
        for (SortableEntry<?> entry : shown) {
            // A header is added whenever the category differs from the previous entry's, so a
            // category forms one section only when its entries are adjacent after sorting.
            // Example: categories A, A, B give rows [A, a1, a2, B, b1] and sectionPositions [0,
            // 3].
            if (sectioned && (category == null || !category.equals(entry.getCategory()))) {
                category = entry.getCategory();
                newSections.add(category);
                // Recorded before the header is added, so it is the header row's own index.
                newPositions.add(newRows.size());
                newRows.add(category);
            }
            newRows.add(entry);
        }
        // Fresh objects replace the old ones instead of being mutated in place.
        rows = newRows;
        sections = newSections.toArray(new String[newSections.size()]);
        sectionPositions = new int[newPositions.size()];
        for (int i = 0; i < sectionPositions.length; i++) {
            sectionPositions[i] = newPositions.get(i);
        }
        // Runs only after all three fields agree, so the list never sees rows that don't match the
        // section index.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id points at a different row after any rebuild.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof SortableEntry ? TYPE_ENTRY : TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false when sectioned makes ListView call isEnabled for each row, where header
        // rows report disabled.
        return !sectioned;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ENTRY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (!(row instanceof SortableEntry)) {
            // Recycling is safe because getItemViewType keeps header and entry views in separate
            // pools; the root of item_header must be a TextView for the cast.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.item_header, parent, false);
            ((TextView) view).setText((String) row);
            return view;
        }

        SortableEntry<?> entry = (SortableEntry<?>) row;
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.item_main_lists, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getKey());

        TextView detail = (TextView) view.findViewById(android.R.id.text2);
        // A null or empty detail hides text2; setText still runs so a recycled row keeps no stale
        // detail.
        boolean hasDetail = entry.getDetail() != null && !entry.getDetail().isEmpty();
        detail.setVisibility(hasDetail ? View.VISIBLE : View.GONE);
        detail.setText(entry.getDetail());

        ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
        // The sort order doubles as a drawable resource id; for 0 the icon is hidden explicitly so
        // a recycled row loses its previous image.
        if (entry.getSortOrder() != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(entry.getSortOrder());
        } else {
            icon.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections, either unsectioned or nothing shown, every section maps to row 0.
        if (sectionPositions.length == 0) {
            return 0;
        }
        // The index is clamped: with 3 sections, 5 gives sectionPositions[2] and -1 gives
        // sectionPositions[0].
        int index = Math.max(0, Math.min(sectionIndex, sectionPositions.length - 1));
        return sectionPositions[index];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Linear scan for the last header at or before position. Example: positions [0, 3, 7] give
        // section 1 for position 5 and 2 for position 7; with no sections the result is 0.
        int section = 0;
        for (int i = 0; i < sectionPositions.length && sectionPositions[i] <= position; i++) {
            section = i;
        }
        return section;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    // Reads the volatile snapshot; setItems only replaces that list and never
                    // mutates it, so this thread sees a consistent list.
                    List<SortableEntry<?>> shown = matching(entries, text);
                    FilterResults results = new FilterResults();
                    results.values = shown;
                    results.count = shown.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence text, FilterResults results) {
                    // Stored here, on the main thread, so a later setItems filters with the same
                    // text.
                    constraint = text;
                    showEntries((List<SortableEntry<?>>) results.values);
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Gives the text placed in an AutoCompleteTextView when a row is picked;
                    // header rows give an empty string.
                    return resultValue instanceof SortableEntry
                            ? ((SortableEntry<?>) resultValue).getKey() : "";
                }
            };
        }
        return filter;
    }
}
