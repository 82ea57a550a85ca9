/*
 * Shows a single note and offers edit and delete actions for it. newInstance puts the note into
 * the fragment arguments as JSON, and onResume() parses it back, fills the three bound text views and
 * reads the association-permission flag. When the options menu is built, the edit and delete items
 * are shown according to EntityTypeResolver permission checks and enabled only while the session
 * is not loading. Delete runs through a confirmation dialog, then a NoteRequests delete request
 * with a progress dialog, and ends with onNoteDeleted on the host if the host implements
 * OnNoteDeletedListener.
 */
package com.cyrarex.Buildium.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.NoteRequests;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.ErrorListenerBuilder;
import com.cyrarex.Buildium.utils.FragmentDetachWorkaround;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends Fragment {
    /**
     * Used as the log tag for delete errors and passed to FragmentDetachWorkaround.
     */
    private static final String TAG = NoteFragment.class.getSimpleName();

    /**
     * Set in onResume() and never null after that; the menu, edit and delete code all dereference it.
     */
    private Note note;
    private Dialog progressDialog = null;
    /**
     * Copied from the arguments in onResume() and read by prepareEditItem and prepareDeleteItem.
     */
    private boolean useAssociationPermission;

    /**
     * Left package-visible because NoteFragment$$ViewBinder assigns these fields directly when
     * ButterKnife.bind runs in onCreateView, and sets them to null on unbind.
     */
    @Bind(R.id.text_info) TextView mTextInfo;
    @Bind(R.id.text_entity) TextView mTextEntity;
    @Bind(R.id.text_desc) TextView mTextDesc;

    /*------------------------------------------------------------------------------
     |  (interface)  OnNoteDeletedListener
     |
     |  Purpose:  Callback to notify the activity that the note has been deleted.
     |
     *-----------------------------------------------------------------------------*/
    public interface OnNoteDeletedListener {
        /**
         * Receives the id that was passed to deleteNote; NoteViewerActivity removes that note from
         * its pager.
         */
        public void onNoteDeleted(long id);
    }

    /*------------------------------------------------------------------------------
     |  Method  buildArguments()
     |
     |  Purpose:  Package up the note details for the fragment arguments
     |
     |  @param note the note object
     |  @return a bundle containing the note details (JSON)
     *-----------------------------------------------------------------------------*/
    private static Bundle buildArguments(Note note, boolean useAssociationPermission) {
        // The keys written here must match the ones onResume() reads back through getArguments().
        Bundle args = new Bundle();
        // Stored in the bundle as a plain JSON string, which onResume() turns back into a Note with
        // Note.parse.
        args.putString("note", note.toJson().toString());
        args.putBoolean("use_association_permission", useAssociationPermission);

        return args;
    }

    /*------------------------------------------------------------------------------
     |  Method  newInstance()
     |
     |  Purpose:  Create a new note fragment.
     |
     |  @param note the note to display
     |  @return a new note fragment
     *-----------------------------------------------------------------------------*/
    public static NoteFragment newInstance(Note note, boolean useAssociationPermission) {
        NoteFragment fragment = new NoteFragment();
        // The bundle carries the note JSON and the permission flag under the keys onResume() reads.
        fragment.setArguments(NoteFragment.buildArguments(note, useAssociationPermission));

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds its edit and delete items to the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the returned root is where ButterKnife looks up text_info,
        // text_entity and text_desc.
        View rootView = inflater.inflate(R.layout.fragment_note, null);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        String noteData = getArguments().getString("note");
        // If parsing throws, note keeps its earlier value, so a repeat onResume() call still shows the
        // note parsed before; a new empty Note is created only if note is still null.
        try {
            note = Note.parse(new JSONObject(noteData));
        } catch (JSONException e1) {
            // There was an error with the parsing
            e1.printStackTrace();
        }

        if (note == null) {
            // We didn't have a deserializable object so make a place holder
            note = new Note();
        }

        mTextInfo.setText(EntityTypeResolver.formatUpdatedHeader(note));
        mTextEntity.setText(EntityTypeResolver.resolveEntityLabel(getActivity(), note));
        mTextDesc.setText(note.getDescription());

        // Read after the views are filled; it only feeds the menu checks, which use it together
        // with note.
        useAssociationPermission = getArguments().getBoolean("use_association_permission");
    }

    /*------------------------------------------------------------------------------
     |  Method  prepareEditItem()
     |
     |  Purpose:  Hide the edit menu item (if necessary) and set the mode (enabled or disabled)
     |
     *-----------------------------------------------------------------------------*/
    private void prepareEditItem(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_edit);
        if (item != null) {
            // Figure out if the edit item should be shown or not
            item.setVisible(
                    EntityTypeResolver.hasEditLevel(SignInPrefs.getPermissionMap(),
                            note.getAssociatedEntityType().getId(), useAssociationPermission));
            // Enabled only while the session is not loading; the host activity invalidates the
            // options menu when a load starts, completes or fails, so this state is worked out
            // again at those points.
            item.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }
    }

    /*------------------------------------------------------------------------------
     |  Method  prepareDeleteItem()
     |
     |  Purpose:  Hide the delete menu item (if necessary) and set the mode (enabled or disabled)
     |
     *-----------------------------------------------------------------------------*/
    private void prepareDeleteItem(Menu menu)
    {
        // Visibility here comes from hasFullLevel rather than hasEditLevel, using the same
        // permission map, entity type id and flag as the edit item.
        MenuItem item = menu.findItem(R.id.action_delete);
        if (item != null) {
            // Figure out if the delete item should be shown or not
            item.setVisible(
                    EntityTypeResolver.hasFullLevel(SignInPrefs.getPermissionMap(),
                            note.getAssociatedEntityType().getId(), useAssociationPermission));
            item.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated first so the prepare methods can find action_edit and
        // action_delete; each method does nothing if its item is absent.
        inflater.inflate(R.menu.fragment_note, menu);

        prepareEditItem(menu);
        prepareDeleteItem(menu);
    }

    /*------------------------------------------------------------------------------
     |  Purpose:  Router for the 'delete' and 'edit' menu actions
     |
     |  @param item the menu item.
     |  @return true if the item is consumed, otherwise false
     *-----------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete and edit are consumed here and report true; any other id goes to
        // super.onOptionsItemSelected, whose return value is passed back.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                confirmDelete();
                break;

            case R.id.action_edit:
                editNote();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /*------------------------------------------------------------------------------
     |  Method  editNote()
     |
     |  Purpose:  Show the edit dialog
     |
     *-----------------------------------------------------------------------------*/
    private void editNote() {
        // Passing the existing note makes the dialog edit it, while NoteViewerActivity passes null
        // for a new note; the activity implements NoteSavedListener and reloads its notes in
        // onNoteSaved.
        EditNoteDialog dialog = EditNoteDialog.newInstance(
                note.getAssociatedEntityId(),
                note.getAssociatedEntityType().getId(),
                note);

        dialog.show(getFragmentManager(), "edit-note");
    }

    /*------------------------------------------------------------------------------
     |  Method  confirmDelete()
     |
     |  Purpose:  Show an alert as a confirmation for deleting an item
     |
     *-----------------------------------------------------------------------------*/
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is the confirm_delete string formatted with the word Note.
        builder.setMessage(getString(R.string.confirm_delete, "Note"));
        
        // Assign a click listener for the positive button
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads note at click time, so the id is whatever note held when the user
                // confirmed.
                deleteNote(note.getId());
            }
        });
        
        // Cancel action
        builder.setNegativeButton(android.R.string.cancel, null);
        
        builder.show();
    }
    
    /*------------------------------------------------------------------------------
     |  Method  deleteNote()
     |  
     |  Purpose:  Delete the note via the API
     |  
     |  @param id the note id
     *-----------------------------------------------------------------------------*/
    private void deleteNote(final long id) {
    	// The application context is taken here and used for the toast inside the success
    	// callback.
    	final Context context = getActivity().getApplicationContext();
    	
        // Indeterminate and cancelable; the same dialog is handed to the error listener below, and
        // the success callback dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, "Deleting Note...", true, true);
        
        // Handed to NoteRequests.deleteNote next to the error listener; onResponse(Void) dismisses the
        // progress dialog, shows a toast and notifies the host.
        Response.Listener<Void> rsc = new Response.Listener<Void>() {

			@Override
			public void onResponse(Void response) {
				// Clean up the progress dialog
		        if (progressDialog != null) {
		            progressDialog.dismiss();
		        }
		        
		        Toast.makeText(context, "Note Deleted", Toast.LENGTH_SHORT).show();
		        
		        // notify the parent activity that we deleted a note
		        if (getActivity() instanceof OnNoteDeletedListener) {
		        	((OnNoteDeletedListener) getActivity()).onNoteDeleted(id);
		        }
			}
        	
        };
        
        // The error listener reuses progressDialog, shows error_deleting_note as a toast and logs
        // the id under TAG.
        BuildiumApplication.getRequestQueue().add(NoteRequests.deleteNote(
                id,
                rsc,
                new ErrorListenerBuilder()
                	.setDialog(progressDialog)
                	.setToastMessage(R.string.error_deleting_note)
                	.setLogInfo(TAG, new StringBuilder("Tried to delete a Note with id: ").append(id))
                	.createErrorListener()));
    }
    
    @Override
    public void onDetach() {
        // super.onDetach() runs before FragmentDetachWorkaround clears this fragment's child fragment
        // manager, tagged with TAG.
        super.onDetach();
        FragmentDetachWorkaround.clearChildFragmentManager(TAG, this);
    }

}
