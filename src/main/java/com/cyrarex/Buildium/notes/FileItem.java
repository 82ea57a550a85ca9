/*
 * Wraps a File as a row for DetailAdapter and binds it into the item_file layout. The updated,
 * entity and description strings and the icon are worked out once in the constructor through
 * FileDisplayHelper, so the storage lookups behind the entity text do not repeat on every getView.
 * Title, size and sharing are read from the file at bind time.
 */
package com.cyrarex.Buildium.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.File;
import com.cyrarex.Buildium.views.DetailAdapter;

public class FileItem implements DetailAdapter.ListItem{

    /**
     * This default is replaced in the constructor by getFileIconRes, which itself falls back to
     * icon_doc.
     */
    private int iconResId = R.drawable.icon_doc;
    private final File file;
    private final String updatedText;
    private final String entityText;
    private final String description;

    public FileItem(Context context, File file){
        this.file = file;
        this.updatedText = FileDisplayHelper.formatUpdatedText(file);
        this.entityText = FileDisplayHelper.formatEntityText(context, file);
        this.description = file.getDescription();

        this.iconResId = FileDisplayHelper.getFileIconRes(file);
    }

    public File getFile(){
        return file;
    }

    @Override
    public int getViewType() {
        // Type code that sets file rows apart from the other DetailAdapter items.
        return 2;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A recycled view is reused as it is, so it must come from item_file; every text and the
        // icon are set again below to overwrite the previous row's values.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_file, null);
        }

        ((TextView)convertView.findViewById(R.id.text_updated)).setText(updatedText);
        ((TextView)convertView.findViewById(R.id.text_entity)).setText(entityText);
        ((TextView)convertView.findViewById(R.id.text_file_title)).setText(file.getTitle());
        ((TextView)convertView.findViewById(R.id.text_file_size)).setText(file.getSize());

        ((TextView)convertView.findViewById(R.id.text_desc)).setText(description);
        ((TextView)convertView.findViewById(R.id.text_sharing)).setText(file.getSharing());

        ((ImageView) convertView.findViewById(R.id.image_file_icon)).setImageResource(iconResId);

        return convertView;
    }
}
