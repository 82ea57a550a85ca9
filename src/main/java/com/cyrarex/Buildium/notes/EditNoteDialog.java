/*
 * Shows a dialog for writing a new note, or changing an existing one, that belongs to an entity
 * given by id and type id, and sends it to the server through NoteRequests. newInstance packs the
 * note, type id and entity id into the fragment arguments. onCreateDialog unpacks them into fields
 * and builds the view, and onStart attaches the OK handler that validates the text, fills the note
 * and calls saveNote before dismissing. A null note means create mode, which decides the title,
 * the analytics event and the tracked screen. The save result is reported by toasts and, when the
 * hosting activity implements NoteSavedListener, by onNoteSaved.
 */
package com.cyrarex.Buildium.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.NoteRequests;
import com.cyrarex.Buildium.data.BDate;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.TextHelper;

public class EditNoteDialog extends DialogFragment {

    private EditText noteText;
    /**
     * Note being edited, or null when creating; onCreateDialog restores it from the arguments, and
     * the OK handler updates this same instance.
     */
    private Note noteToEdit;
    private long entityTypeId;
    private long entityId;

    /**
     * Both ids must be at least 1, or a RuntimeException is thrown before any fragment is made;
     * note may be null for a new note. The argument keys must match the ones read in
     * onCreateDialog.
     */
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
        dlg.setArguments(data);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // State comes from the arguments rather than constructor parameters, so the same values
        // are available when the framework recreates the fragment.
        noteToEdit = (Note) getArguments().getSerializable("note");
        entityTypeId = getArguments().getLong("entity_type_id");
        entityId = getArguments().getLong("ent_id");
        View dialogLayout = View.inflate(getActivity(), R.layout.dialog_edit_note, null);
        noteText = (EditText) dialogLayout.findViewById(R.id.text);
        if (noteToEdit != null) {
            // The field is prefilled with the existing text only in edit mode; a new note starts
            // empty.
            noteText.setText(noteToEdit.getDescription());
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BuildiumAlertDialogStyle);

        if (noteToEdit == null) {
            builder.setTitle("New Note");
        } else {
            builder.setTitle("Edit Note");
            // In edit mode the message line shows the label that EntityTypeResolver builds for the
            // note's entity.
            builder.setMessage(EntityTypeResolver.resolveEntityLabel(getActivity(), noteToEdit));
        }

        builder.setView(dialogLayout);

        builder.setNegativeButton(android.R.string.cancel, null);
        // The real handler is attached in onStart() so the dialog stays open on validation errors
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, and the positive button only exists after that, so
        // getButton must come after this call.
        super.onStart();
        trackScreen();

        AlertDialog dlg = (AlertDialog) getDialog();
        dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an error left by an earlier empty submission before checking again.
                noteText.setError(null);
                // The text taken from the field with a limit of 65500 is what gets both validated
                // and saved.
                String text = TextHelper.ellipsize(noteText, 65500);

                if (text.isEmpty()) {
                    noteText.setError("Note can not be empty");
                } else {
                    // Reusing the edited instance keeps its id and other fields, so the request
                    // updates that note; a fresh Note is built only in create mode, and the
                    // analytics event matches the mode.
                    Note note = noteToEdit;
                    if (note == null) {
                        note = new Note();
                        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.CreateNote, getEntityTypeName());
                    } else{
                        BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UpdateNote, getEntityTypeName());
                    }
                    // Association and description are set on both paths, so an edited note is also
                    // bound to this dialog's entity and type id.
                    note.setAssociatedEntityId(entityId);
                    TypeIdText type = new TypeIdText();
                    type.setId(entityTypeId);
                    note.setAssociatedEntityType(type);
                    note.setDescription(text);
                    // Last-updated is stamped with the device clock at the moment OK is pressed.
                    note.setLastUpdated(new BDate(System.currentTimeMillis()));

                    saveNote(note);
                    // The dialog is dismissed right away without waiting for the request; the
                    // callbacks in saveNote report the outcome.
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTracking();
    }

    private void saveNote(final Note note) {
        // The application context and the listener are captured before the request starts, because
        // the dialog is dismissed at once and the callbacks may run after the fragment has left
        // its activity.
        final Context context = getActivity().getApplicationContext();
        // Null when the hosting activity doesn't implement NoteSavedListener; in that case a
        // successful save only shows a toast.
        final NoteSavedListener listener = (getActivity() instanceof NoteSavedListener) ? ((NoteSavedListener) getActivity()) : null;
        // Indeterminate, cancelable progress dialog; cancelling it only hides it and does not stop
        // the request.
        final ProgressDialog dlg = ProgressDialog.show(getActivity(), null, "Saving note...", true, true);

        NoteRequests.saveNote(note, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // Any exception from dismissing the progress dialog is swallowed, so the
                    // result is still reported.
                    dlg.dismiss();
                } catch(Exception e){}

                // The id falls back to the note's own id and is replaced by the response body when
                // that parses as a long: a body of "57" gives 57, while a non-numeric body keeps
                // the existing id. A negative id is treated as a failure.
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    dlg.dismiss();
                } catch(Exception e){}
                // Network or server failures only show a toast and log the error; the listener is
                // not called.
                Toast.makeText(context, "Error saving note", Toast.LENGTH_SHORT).show();

                DebugLog.debugResponse("save-note-error", error);
            }
        });
    }

    /**
     * Logs the create or edit screen with the entity type name, chosen by whether a note was
     * passed in; onStop pairs it with resendLastScreen.
     */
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

    /**
     * Checks run in the order person, property, unit, and the first match wins; a type id that
     * none of them accept yields an empty string.
     */
    private String getEntityTypeName(){
        if(Person.isRoleId(entityTypeId)){
            return "Person";
        } else if(Property.isValidTypeCode(entityTypeId)){
            return "Property";
        } else if(Unit.isUnitTypeCode(entityTypeId)){
            return "Unit";
        } else {
            return "";
        }
    }

    /**
     * Implemented by the hosting activity to learn the saved note's id, taken from the response or
     * kept from the note.
     */
    public interface NoteSavedListener {
        void onNoteSaved(long noteId);
    }
}
