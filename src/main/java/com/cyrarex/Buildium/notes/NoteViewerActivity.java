/*
 * Pages through the notes of one entity, one NoteFragment per page, with the title showing the
 * current position. The intent carries the entity, the permission flag, the note to open first and
 * the notes as JSON. Every onResume restarts NotesLoader, and onLoadFinished replaces the notes
 * list and calls rebuildPages, which sorts the list, refills NotePagerAdapter and picks the
 * starting note only on the first build. Deleting a note edits the list in place and rebuilds,
 * saving a note reloads, and the load event callbacks refresh the options menu.
 */
package com.cyrarex.Buildium.notes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.BuildiumFragmentActivity;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.NotesLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a note along with a pager.
 *
 */
public class NoteViewerActivity extends BuildiumFragmentActivity
    implements LoaderManager.LoaderCallbacks<ResultList<Note>>,
               ViewPager.OnPageChangeListener,
               NoteFragment.OnNoteDeletedListener,
               EditNoteDialog.NoteSavedListener {

    /**
     * Intent extras, -1 when absent; together they select the notes NotesLoader fetches and the
     * entity a new note is attached to.
     */
    private long entityId;
    private long entityTypeId;
    /**
     * Read once from the intent and handed to every NoteFragment through the adapter.
     */
    private boolean useAssociationPermission;
    /**
     * Id of the note to show first; rebuildPages resets it to -1 after its first run.
     */
    private long noteId;
    private ViewPager viewPager;
    private NotePagerAdapter pagerAdapter;
    private ProgressDialog progressDialog = null;
    /**
     * The activity's own list of notes; the adapter keeps a separate list that rebuildPages
     * refills from this one.
     */
    private final ArrayList<Note> notes = new ArrayList<Note>();

    /**
     * The extra keys written here are the ones onCreate reads; notes must be non-null because it
     * is serialized with toJson.
     */
    public static void start(Context context,
                             long entityTypeId,
                             long entityId,
                             boolean useAssociationPermission,
                             long noteId,
                             ResultList<Note> notes) {
        Intent noteDetailIntent = new Intent(context, NoteViewerActivity.class);
        noteDetailIntent.putExtra("entity_id", entityId);
        noteDetailIntent.putExtra("entity_type_id", entityTypeId);
        noteDetailIntent.putExtra("use_association_permission", useAssociationPermission);
        noteDetailIntent.putExtra("note", noteId);
        noteDetailIntent.putExtra("note_data", notes.toJson().toString());
        context.startActivity(noteDetailIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The pager is the whole content view
        viewPager = new ViewPager(this);
        // A ViewPager built in code has no id, so it is given one from android.R.id before it
        // becomes the content view.
        viewPager.setId(android.R.id.addToDictionary);
        setContentView(viewPager);

        // Get the entity id we are working from here
        entityId = getIntent().getLongExtra("entity_id", -1);
        entityTypeId = getIntent().getLongExtra("entity_type_id", -1);
        useAssociationPermission = getIntent().getBooleanExtra("use_association_permission", false);
        // The note we started with
        noteId = getIntent().getLongExtra("note", -1);
        // The parsed notes fill the list but are not shown yet; the adapter stays empty until the
        // first rebuildPages.
        try {
            ResultList<Note> noteList = Note.parseList(new JSONObject(
                    getIntent().getStringExtra("note_data")));
            // Cleared only after parsing succeeds, so on a JSON error the list stays as it was.
            notes.clear();
            notes.addAll(noteList.getItems());

        } catch (JSONException e) {
            // The notes are loaded again in onResume
            DebugLog.debug("note-data", "", e);
        }

        // Set up the main pager adapter for the note details
        pagerAdapter = new NotePagerAdapter(getSupportFragmentManager(), useAssociationPermission);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload start the query process again
        reloadNotes();
    }

    /*------------------------------------------------------------------------------
     |  Method  reloadNotes()
     |
     |  Purpose:  Start the loader for loading all of the notes.
     |
     *-----------------------------------------------------------------------------*/
    private void reloadNotes() {
        // Each call shows a new progress dialog, in place of one still showing, that
        // onLoadFinished dismisses; loader id 0 has to match the case in onCreateLoader.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, null, "Refreshing Notes...");
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /*------------------------------------------------------------------------------
     |  Method  rebuildPages()
     |
     |  Purpose:  Rebuild the ViewPager based on the data retrieved from the notes query
     |
     |  @notes Called whenever the query has completed and the loader has finished its latest
     |      update.
     |
     *-----------------------------------------------------------------------------*/
    private void rebuildPages() {
        // The pager is detached from the adapter while the adapter's list is cleared and refilled,
        // then reattached below.
        viewPager.setAdapter(null);
        pagerAdapter.clearNotes();
        pagerAdapter.notifyDataSetChanged();

        // Build new pages based on the notes retrieved
        int currPos = 0;
        if (notes != null) {
            // Sorted by Note's own ordering, and the adapter receives the notes in this order, so
            // page index i is the i-th sorted note.
            Collections.sort(notes);
            int i = 0;
            for (Note note : notes) {
                pagerAdapter.addNote(note);
                // Example: sorted ids 5, 9, 12 with noteId 9 give currPos 1 and the title Note 2
                // of 3; when no id matches, the first page is selected.
                if (noteId == note.getId()) {
                    currPos = i;
                }
                i++;
            }
        }

        // The note id is only valid for the first query
        noteId = -1;

        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        // false jumps to the page without a scroll animation.
        viewPager.setCurrentItem(currPos, false);

        // Have the label be set by the page selection callback
        onPageSelected(viewPager.getCurrentItem());
    }

    /*------------------------------------------------------------------------------
     |  Method  onNoteSaved()
     |
     |  Purpose:  Callback fired from the EditNoteDialog when the note is saved
     |
     |  @param id the id of the note
     *-----------------------------------------------------------------------------*/
    @Override
    public void onNoteSaved(long id) {
        reloadNotes();
    }

    /*------------------------------------------------------------------------------
     |  Method  onNoteDeleted()
     |
     |  Purpose:  Callback to notify that the note has been deleted.  Rebuild the
     |            ViewPager with the new set of notes.
     |
     |  @param id the note id
     *-----------------------------------------------------------------------------*/
    @Override
    public void onNoteDeleted(long id) {
        if (notes != null) {
            // Iterate over a copy so that notes can be removed from the original list
            for (Note note : new ArrayList<Note>(notes)) {
                // Every note with that id is removed, not just the first.
                if (note.getId() == id) {
                    notes.remove(note);
                }
            }

            // If there are no notes remaining for the data set then immediately finish
            if (notes.size() < 1) {
                // finish() does not end this method, so rebuildPages still runs on the empty list.
                finish();
            }
        }

        rebuildPages();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so page index 2 out of 5 pages reads Note 3 of 5; Locale.US
        // keeps the number formatting fixed.
        getActionBar().setTitle(String.format(
                Locale.US,
                "Note %d of %d",
                position + 1,
                pagerAdapter.getCount()));
    }

    /*------------------------------------------------------------------------------
    |  Method  prepareNewItem()
    |
    |  Purpose:  Hide the new menu item (if necessary) and set the enabled state
    |
    *-----------------------------------------------------------------------------*/
   private void prepareNewItem(Menu menu) {
       MenuItem item = menu.findItem(R.id.action_new);
       if (item != null) {
           // Figure out if the new item should be shown or not
           item.setVisible(EntityTypeResolver.hasEditLevel(
                   SignInPrefs.getPermissionMap(), entityTypeId, useAssociationPermission));
           // Uses the entity type id from the intent; enabled only while the session is not
           // loading.
           item.setEnabled(!BuildiumApplication.getDataSyncManager().isAnyLoading());
       }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       // Inflated before prepareNewItem so action_new can be found.
       getMenuInflater().inflate(R.menu.activity_note, menu);

       // Run prepare checks
       prepareNewItem(menu);

       return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       boolean result = true;
       switch (item.getItemId()) {
           case android.R.id.home:
               onBackPressed();
               break;

           case R.id.action_previous:
               // ViewPager clamps the index, so previous on the first page or next on the last one
               // leaves the page unchanged.
               viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
               break;

           case R.id.action_next:
               viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
               break;

           case R.id.action_new:
               // A null note makes the dialog create a new note for this entity; onNoteSaved then
               // reloads the list.
               EditNoteDialog dialog = EditNoteDialog.newInstance(entityId, entityTypeId, null);
               dialog.show(getSupportFragmentManager(), "new-note");
               break;

           default:
               result = super.onOptionsItemSelected(item);
               break;
       }

       return result;
   }

    @Override
    public Loader<ResultList<Note>> onCreateLoader(int id, Bundle args) {
        // Only id 0 is known; any other id yields null.
        Loader<ResultList<Note>> loader = null;
        switch (id) {
            case 0: {
                loader = new NotesLoader(this, entityTypeId, entityId);
                break;
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ResultList<Note>> loader,
                               ResultList<Note> data) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The loaded items replace the list outright; null data leaves it empty, and the pager
        // ends up with no pages.
        notes.clear();
        if (data != null) {
            notes.addAll(data.getItems());
        }

        rebuildPages();
    }

    @Override
    public void onLoaderReset(Loader<ResultList<Note>> loader) {
    }

    /*-----------------------------------------------------------------------------
     |  Event bus callback methods go here
     *----------------------------------------------------------------------------*/
    @Override
    public void handleComplete(LoadCompleteEvent e) {
        // Invalidate the options menu so the items are recreated
        invalidateOptionsMenu();
    }

    @Override
    public void handleStart(LoadStartedEvent e) {
        // Invalidate the toolbar's menu items
        invalidateOptionsMenu();
    }

    @Override
    public void handleError(LoadErrorEvent e) {
        // Invalidate the options so the toolbar items are recreated
        invalidateOptionsMenu();
    }

    /*------------------------------------------------------------------------------
    |  Method  onStart()
    |  
    |  Purpose:  Start up analytics tracking.
    |  
    *-----------------------------------------------------------------------------*/
    @Override
    protected void onStart() {
        Log.d(NoteViewerActivity.class.getSimpleName(), "onStart()");
        super.onStart();
        // Each start logs the note detail screen through the application prefs.
        BuildiumApplication.getAnalyticsTracker().logScreen(AnalyticsTracker.AnalyticsScreen.NoteDetailScreen);
    }

    @Override
    protected void onStop() {
        Log.d(NoteViewerActivity.class.getSimpleName(), "onStop()");
        super.onStop();
    }

    /*------------------------------------------------------------------------------
    |  Class  NotePagerAdapter
    |  
    |  Purpose:  Generate a new note fragment for each item of data.
    |  
    |  @notes Contents of this class are not part of the external API.
    *-----------------------------------------------------------------------------*/
    private static class NotePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Changed only through clearNotes and addNote, both called from rebuildPages; getCount
         * returns its size.
         */
        private final ArrayList<Note> notes = new ArrayList<Note>();
        private final boolean useAssociationPermission;

        public NotePagerAdapter(FragmentManager fm, boolean useAssociationPermission) {
            super(fm);
            this.useAssociationPermission = useAssociationPermission;
        }
        
        public void clearNotes() {
            notes.clear();
        }
        
        public void addNote(Note note) {
            notes.add(note);
        }

        @Override
        public Fragment getItem(int position) {
            // A new NoteFragment is built on each call, carrying the note at that position and the
            // activity's permission flag.
            return NoteFragment.newInstance(notes.get(position), useAssociationPermission);
        }

        @Override
        public int getCount() {
            return notes.size();
        }            
    }
}
