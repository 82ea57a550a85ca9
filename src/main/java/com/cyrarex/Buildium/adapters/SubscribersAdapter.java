/*
 * Shows a list of Subscriber objects, one item_subscriber row per entry with the subscriber's name
 * and contact legal name. getView reuses a recycled row when the list offers one, reading the
 * ViewHolder kept in its tag. Otherwise it inflates a new row and binds a holder to it, so the
 * view lookups happen once per row rather than on every bind.
 */
package com.cyrarex.Buildium.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Subscriber;

import java.util.List;

public class SubscribersAdapter extends ArrayAdapter<Subscriber> {
    public SubscribersAdapter(Context context, List<Subscriber> users) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's default one.
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_subscriber, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        Subscriber subscriber = getItem(position);

        holder.mTextName.setText(subscriber.getName());
        holder.mTextContactName.setText(subscriber.getContactLegalName());

        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.text_name) TextView mTextName;
        @Bind(R.id.text_contact_name) TextView mTextContactName;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }
}
