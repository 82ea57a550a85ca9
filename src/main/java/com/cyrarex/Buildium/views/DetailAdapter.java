/*
 * A list adapter keeps an ordered list of mixed row objects, and each row inflates or reuses its
 * own view and reports its own view type. getView and getItemViewType hand off to the row at the
 * given position, so the list's recycler only gives a row a convertView built earlier by a row of
 * the same type. Each method that changes the list calls notifyDataSetChanged while notifyOnChange
 * is set. Address, email, phone and load-more rows also act as item-click listeners, and the first
 * three open an ACTION_VIEW intent or show a toast when no activity can handle it.
 */
package com.cyrarex.Buildium.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Address;
import com.cyrarex.Buildium.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class DetailAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Checked after each change to the list; while true, attached views redraw after every add,
     * insert, clear, set or remove.
     */
    private boolean notifyOnChange=true;

    /**
     * List order is display order, so position i always means items.get(i).
     */
    private final ArrayList<ListItem> items = new ArrayList<ListItem>();


    @Override
    public Object getItem(int position) {
        // Returns the ListItem itself; a position outside 0..getCount()-1 throws
        // IndexOutOfBoundsException from ArrayList.get.
        return getRow(position);
    }

    public DetailAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void add(ListItem item){
        items.add(item);
        if (notifyOnChange){
            notifyDataSetChanged();
        }

    }

    /**
     * Later rows shift down by one, so inserting at 0 into three rows moves old row 0 to position
     * 1; position may range from 0 to getCount().
     */
    public void insert(int position, ListItem item){
        items.add(position, item);
        if (notifyOnChange){
            notifyDataSetChanged();
        }
    }

    public void clear(){
        items.clear();
        if (notifyOnChange){
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the given list's elements, so later changes to that list do not reach the adapter,
     * and sends one notification instead of one per row.
     */
    public void setItems(List<ListItem> list){
        items.clear();
        items.addAll(list);
        if (notifyOnChange){
            notifyDataSetChanged();
        }
    }

    public void addAll(List<ListItem> list){
        items.addAll(list);
        if (notifyOnChange){
            notifyDataSetChanged();
        }
    }

    /**
     * ArrayList.remove(Object) matches by equals and drops only the first match; the notification
     * is sent even when nothing matched.
     */
    public void remove(Object item){
        items.remove(item);
        if (notifyOnChange){
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListItem getRow(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so a row's ID changes when rows before it are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position)
                .getView(inflater, convertView);
    }

    @Override
    public int getViewTypeCount() {
        // Every value from getItemViewType must lie in 0..99; the row types used here are 0, 2, 3,
        // 4, 5, 6 and 50.
        return 100;
    }

    @Override
    public int getItemViewType(int position) {
        // Because recycling follows this type, each row can cast a non-null convertView to its own
        // layout without checking it.
        return getRow(position).getViewType();
    }


    /**
     * getView must inflate when convertView is null and otherwise fill in the given view;
     * getViewType must differ for each distinct layout.
     */
    public static interface ListItem{
        public View getView(LayoutInflater inflater, View convertView);

        public int getViewType();
    }

    public static class SectionHeaderItem implements ListItem {
        private final String title;

        public SectionHeaderItem(String name){
            this.title = name;
        }

        @Override
        public String toString(){
            return title;
        }


        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            // The root of item_header must itself be a TextView, since the whole view is cast and
            // given the title text.
            if (convertView == null){
                view = inflater.inflate(R.layout.item_header, null);
            } else {
                view = convertView;
            }

            ((TextView)view).setText(toString());

            return view;
        }
    }


    public static class DetailRow implements ListItem {
        private final CharSequence name;
        private final CharSequence value;

        public DetailRow(CharSequence name, CharSequence value){
            this.name = name;
            this.value = value;
        }


        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            // Both text_name and text_value are written on every call, so a recycled view never
            // shows a previous row's text.
            if (convertView == null){
                view = inflater.inflate(R.layout.item_name_value, null);
            } else {
                view = convertView;
            }

            ((TextView)view.findViewById(R.id.text_name)).setText(name);
            ((TextView)view.findViewById(R.id.text_value)).setText(value);

            return view;
        }
    }
    public static class DescriptionItem implements ListItem{
        private final CharSequence text;

        public DescriptionItem(CharSequence text){
            this.text = text;
        }


        @Override
        public int getViewType() {
            return 4;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view;
            // Like the header, item_description's root view is cast straight to TextView.
            if (convertView == null){
                view = inflater.inflate(R.layout.item_description, null);
            } else {
                view = convertView;
            }

            ((TextView)view).setText(text);

            return view;
        }
    }

    public static class AddressItem implements ListItem, AdapterView.OnItemClickListener {
        private final Address address;
        private final Context context;

        public AddressItem(Context context, Address address){
            this.address = address;
            this.context = context;
        }


        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View v;
            // String.valueOf shows the text "null" for a null address, and otherwise the Address's
            // toString.
            if (convertView == null){
                v = inflater.inflate(R.layout.item_address, null);
            } else {
                v = convertView;
            }

            ((TextView)v.findViewById(R.id.text_address)).setText(String.valueOf(address));

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The target comes from the Address's map URI; the event is logged before
            // startActivity, so it is recorded even when the toast path runs.
            Intent launch = new Intent(Intent.ACTION_VIEW, address.getMapUri());
            try {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UseDirections, "Person");
                context.startActivity(launch);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
            }
        }
    }


    public static class EmailItem implements ListItem, AdapterView.OnItemClickListener {
        private final String email;
        private final Context context;

        public EmailItem(Context c, String email){
            this.email = email;
            this.context = c;
        }

        @Override
        public int getViewType() {
            return 6;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View v;
            if (convertView == null){
                v = inflater.inflate(R.layout.item_email, null);
            } else {
                v = convertView;
            }

            ((TextView)v.findViewById(R.id.text_email)).setText(email);
            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+ email));
            try {
                context.startActivity(launch);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
            }

        }
    }

    public static class PhoneItem implements ListItem, AdapterView.OnItemClickListener {
        private final String title;
        private final String number;
        private final Context context;

        /**
         * The title is used both in the "Call " label and as the analytics event parameter for
         * calls and texts.
         */
        public PhoneItem(Context c, String title, String number){
            this.number = number;
            this.title = title;
            this.context = c;
        }

        @Override
        public int getViewType() {
            return 5;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View v;
            if (convertView == null){
                v = inflater.inflate(R.layout.item_phone, null);
            } else {
                v = convertView;
            }

            ((TextView)v.findViewById(R.id.text_title)).setText("Call " + title);
            ((TextView)v.findViewById(R.id.text_number)).setText(number);
            // Both button listeners are set again on every getView, so a recycled view acts on
            // this row's number rather than the one it was built for.
            v.findViewById(R.id.button_phone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call button and the row click both open a tel: URI built from number,
                    // for example 5551234 gives tel:5551234.
                    final Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ number));
                    BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PhoneContact, title);
                    try {
                        context.startActivity(launch);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            v.findViewById(R.id.button_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same as the call button but with the sms: scheme, which opens a messaging
                    // app for the number.
                    final Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+ number));
                    BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.TextContact, title);
                    try {
                        context.startActivity(launch);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // Unlike the call button, a click on the whole row opens the dialer without logging an
            // analytics event.
            final Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+ number));
            try {
                context.startActivity(launch);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.toast_no_activity, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * "Load more" row; subclasses decide what a click on it loads.
     */
    public static abstract class PageLoadListener implements ListItem, AdapterView.OnItemClickListener {
        private final String label;

        /**
         * The label is put into the load_more string resource as its format argument.
         */
        public PageLoadListener(String label){
            this.label = label;
        }


        @Override
        public int getViewType() {
            // Kept apart from the other row types and below the count of 100 from
            // getViewTypeCount.
            return 50;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            // The convertView parameter is reused directly, and its resources are used to format
            // the label text each time.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_load_more, null);
            }
            ((TextView)convertView.findViewById(android.R.id.text1)).setText(convertView.getResources().getString(R.string.load_more, label));
            return convertView;
        }
    }
}
