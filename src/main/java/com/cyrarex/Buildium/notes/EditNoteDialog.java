package com.cyrarex.Buildium.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.k;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.a.a.n;
import com.a.a.s;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.NoteRequests;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.Unit2;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.TextHelper;

public class EditNoteDialog extends k {

    private EditText noteText;
    private Note noteToEdit;
    private long entityTypeId;
    private long entityId;

    public static EditNoteDialog newInstance(long entityId, long entityTypeId, Note note) {
        if (entityId < 1) {
            throw new RuntimeException("Bad id");
        }
        if (entityTypeId < 1) {
            throw new RuntimeException("Bad type");
        }
        EditNoteDialog dlg = new EditNoteDialog();
        Bundle data = new Bundle();
        data.putSerializable("note", note);
        data.putLong("entity_type_id", entityTypeId);
        data.putLong("ent_id", entityId);
        dlg.g(data);

        return dlg;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        noteToEdit = (Note) i().getSerializable("note");
        entityTypeId = i().getLong("entity_type_id");
        entityId = i().getLong("ent_id");
        View dialogLayout = View.inflate(k(), R.layout.dialog_edit_note, null);
        noteText = (EditText) dialogLayout.findViewById(R.id.text);
        if (noteToEdit != null) {
            noteText.setText(noteToEdit.getText());
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(k(), R.style.BuildiumAlertDialogStyle);

        if (noteToEdit == null) {
            builder.setTitle("New Note");
        } else {
            builder.setTitle("Edit Note");
            builder.setMessage(EntityTypeResolver.describeNote(k(), noteToEdit));
        }

        builder.setView(dialogLayout);

        builder.setNegativeButton(android.R.string.cancel, null);
        // The real handler is attached in e() so the dialog stays open on validation errors
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    @Override
    public void e() {
        super.e();
        trackScreen();

        AlertDialog dlg = (AlertDialog) b();
        dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteText.setError(null);
                String text = TextHelper.ellipsize(noteText, 65500);

                if (text.isEmpty()) {
                    noteText.setError("Note can not be empty");
                } else {
                    Note note = noteToEdit;
                    if (note == null) {
                        note = new Note();
                        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.CreateNote, getEntityTypeName());
                    } else{
                        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UpdateNote, getEntityTypeName());
                    }
                    note.setEntityId(entityId);
                    TypeIdText type = new TypeIdText();
                    type.setId(entityTypeId);
                    note.setEntityType(type);
                    note.setText(text);
                    note.setDate(new BDate(System.currentTimeMillis()));

                    saveNote(note);
                    a();
                }
            }
        });
    }

    @Override
    public void f() {
        super.f();
        stopTracking();
    }

    private void saveNote(final Note note) {
        final Context context = k().getApplicationContext();
        final NoteSavedListener listener = (k() instanceof NoteSavedListener) ? ((NoteSavedListener) k()) : null;
        final ProgressDialog dlg = ProgressDialog.show(k(), null, "Saving note...", true, true);

        NoteRequests.saveNote(note, new n.b<String>() {
            @Override
            public void a(String response) {
                try{
                    dlg.dismiss();
                } catch(Exception e){}

                long id = note.getId();
                try{
                    id = Long.valueOf(response);
                } catch(Exception e){}
                if (id < 0) {
                    Toast.makeText(context, "Error updating note locally", Toast.LENGTH_SHORT).show();
                } else {
                    DebugLog.debug("note", "Note Saved");
                    Toast.makeText(context, "Note Saved", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onNoteSaved(id);
                    }
                }
            }
        }, new n.a() {
            @Override
            public void a(s error) {
                try{
                    dlg.dismiss();
                } catch(Exception e){}
                Toast.makeText(context, "Error saving note", Toast.LENGTH_SHORT).show();

                DebugLog.error("save-note-error", error);
            }
        });
    }

    private void trackScreen() {
        if (noteToEdit == null) {
            BuildiumApplication.getAnalyticsTracker().logScreenWithTitleOnce(AnalyticsTracker.AnalyticsScreen.CreateNoteScreen, getEntityTypeName());
        } else{
            BuildiumApplication.getAnalyticsTracker().logScreenWithTitleOnce(AnalyticsTracker.AnalyticsScreen.NoteEditScreen, getEntityTypeName());
        }
    }

    private void stopTracking() {
        BuildiumApplication.getAnalyticsTracker().resendLastScreen();
    }

    private String getEntityTypeName(){
        if(Person.isRoleId(entityTypeId)){
            return "Person";
        } else if(Property.isValidTypeCode(entityTypeId)){
            return "Property";
        } else if(Unit2.isUnitType(entityTypeId)){
            return "Unit";
        } else {
            return "";
        }
    }

    public interface NoteSavedListener {
        void onNoteSaved(long noteId);
    }
}
