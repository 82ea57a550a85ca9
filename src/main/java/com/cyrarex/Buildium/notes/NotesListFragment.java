/*
 * Lists an entity's notes followed by its files in one DetailAdapter, chosen by the entity id and
 * type id in the fragment arguments. Every onResume and refresh restarts two loaders, 0 for notes
 * and 1 for files. Each finished load stores its result and calls rebuildItems, which rebuilds the
 * whole list with up to three notes and three files, plus a load-more row for the rest. Clicking a
 * note opens the viewer, clicking a file starts a download gated by the storage write permission,
 * and the header button opens EditNoteDialog. While registered with EventBus between onStart and
 * onStop, load events keep the new-note controls disabled during any data sync.
 */
package com.cyrarex.Buildium.notes;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.api.FileRequests;
import com.cyrarex.Buildium.data.AbstractPerson;
import com.cyrarex.Buildium.data.File;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.PropertyInfo;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.data.UnitInfo;
import com.cyrarex.Buildium.events.FilesLoader;
import com.cyrarex.Buildium.events.LoadCompleteEvent;
import com.cyrarex.Buildium.events.LoadErrorEvent;
import com.cyrarex.Buildium.events.LoadStartedEvent;
import com.cyrarex.Buildium.events.NotesLoader;
import com.cyrarex.Buildium.storage.SignInPrefs;
import com.cyrarex.Buildium.utils.AnalyticsTracker;
import com.cyrarex.Buildium.utils.AppSettings;
import com.cyrarex.Buildium.utils.ListFragment;
import com.cyrarex.Buildium.utils.LoadMoreItem;
import com.cyrarex.Buildium.utils.PermissionUtils;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class NotesListFragment extends ListFragment implements android.slidingtabsbasic.TabTitleProvider {
    /**
     * Bound by ButterKnife in onCreateView; visibility and enabled state are set later.
     */
    @Bind(R.id.header) View mHeader;
    @Bind(R.id.text_label_new) TextView mTextNew;
    @Bind(R.id.button_new) ImageButton mButtonNew;

    private long entityTypeId;
    private long entityId;
    /**
     * Read from the arguments and passed both to the edit-level check and to the note viewer.
     */
    private boolean useAssociationPermission;
    /**
     * Last loader results; each stays null until its loader has finished.
     */
    private ResultList<Note> loadedNotes;
    private ResultList<File> loadedFiles;
    private DetailAdapter adapter;
    /**
     * Items left over after the first three, held back behind the load-more rows and used when one
     * of those rows is clicked.
     */
    private ArrayList<Note> notesToShow;
    private ArrayList<File> filesToShow;
    /**
     * Kept across a permission request so handlePermissionResult can retry the same download.
     */
    private FileItem selectedFile = null;

    private final NotesLoaderCallbacks notesLoaderCallbacks = new NotesLoaderCallbacks();
    private final FilesLoaderCallbacks filesLoaderCallbacks = new FilesLoaderCallbacks();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_with_item_header_new, null);
        // Fills the @Bind fields above from the inflated view.
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextNew.setText(R.string.text_add_note);

        mButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewNoteDialog();
            }
        });

        updateButtonsEnabled();

        entityTypeId = getArguments().getLong("entity_type_id");
        entityId = getArguments().getLong("ent_id");
        useAssociationPermission = getArguments().getBoolean("use_association_permission");
        // The add-note header shows only when EntityTypeResolver reports edit level for this type
        // in the signed-in user's permission map.
        mHeader.setVisibility(EntityTypeResolver.hasEditLevel(SignInPrefs.getPermissionMap(), entityTypeId, useAssociationPermission) ? View.VISIBLE : View.GONE);

        getListView().setItemsCanFocus(true);

        // rebuildItems does nothing until this adapter exists.
        adapter = new DetailAdapter(view.getContext());
    }

    private void openNewNoteDialog() {
        EditNoteDialog dlg = EditNoteDialog.newInstance(entityId, entityTypeId, null);
        dlg.show(getFragmentManager(), "new-note");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Reads the type from the arguments instead of the field, which is only set in
            // onViewCreated. Checks run person, unit, property, and the first match picks the
            // analytics event; other types log nothing.
            long entityTypeId = getArguments().getLong("entity_type_id");
            if (Person.isRoleId(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PersonOverviewNotes, "");
            } else if (Unit.isUnitTypeCode(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UnitOverviewNotes, "");
            } else if (Property.isValidTypeCode(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PropertyOverviewNotes, "");
            }
        }
    }

    /**
     * These keys must match the ones read in onViewCreated and setUserVisibleHint.
     */
    public static Bundle createArguments(long entityId, long entityTypeId, boolean useAssociationPermission) {
        Bundle bundle = new Bundle();
        bundle.putLong("ent_id", entityId);
        bundle.putLong("entity_type_id", entityTypeId);
        bundle.putBoolean("use_association_permission", useAssociationPermission);
        return bundle;
    }

    public static NotesListFragment newInstance(AbstractPerson person) {
        NotesListFragment f = new NotesListFragment();
        // A person's type id is the highest level the permission map allows for that person.
        long entityTypeId = EntityTypeResolver.findHighestLevelTypeId(SignInPrefs.getPermissionMap(), person);
        f.setArguments(createArguments(person.getId(), entityTypeId, false));
        return f;
    }

    public static NotesListFragment newInstance(PropertyInfo property) {
        NotesListFragment f = new NotesListFragment();
        f.setArguments(createArguments(property.getId(), property.getTypeCode(), false));
        return f;
    }

    public static NotesListFragment newInstance(UnitInfo unit, PropertyInfo property) {
        NotesListFragment f = new NotesListFragment();
        // Association permission is used for a unit only when its property's type has a zero id.
        f.setArguments(createArguments(unit.getId(), unit.getTypeCode(), property.getPropertyType().isIdZero()));
        return f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so the onEventMainThread handlers below run just in that
        // window; onStart also catches up on button state missed while stopped.
        de.greenrobot.event.EventBus.getDefault().register(this);

        updateButtonsEnabled();
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from the note viewer shows fresh data.
        reloadLoaders();
    }

    public void refresh() {
        reloadLoaders();
    }

    private void reloadLoaders() {
        // Detaching the adapter first empties the list until a loader finishes and rebuildItems
        // sets it again.
        setListAdapter((ListAdapter) null);

        // Loader ids 0 and 1 must match the cases in the two callbacks' onCreateLoader; any other
        // id gets a null loader.
        getLoaderManager().restartLoader(0, null, notesLoaderCallbacks);
        getLoaderManager().restartLoader(1, null, filesLoaderCallbacks);
    }

    private void rebuildItems() {
        // Runs after each of the two loaders finishes, so the list is built twice per reload, and
        // the result that has not arrived yet is still null or holds the previous load.
        if (adapter != null) {
            adapter.clear();

            //Note list
            notesToShow = new ArrayList<>();
            if (loadedNotes != null) {
                notesToShow.addAll(loadedNotes.getItems());

                // The empty text tells a loaded but empty list apart from a null result.
                if (notesToShow.isEmpty()) {
                    setEmptyText(getResources().getText(R.string.no_notes));
                }
            } else {
                setEmptyText(getResources().getText(R.string.failed_loading_notes));
            }

            // Sorts by Note's natural ordering before the first three are taken.
            Collections.sort(notesToShow);
            // Five notes give three NoteItems and leave two in notesToShow, which adds the "View
            // older notes" row; with two notes, both are shown and the list is cleared, so no row
            // is added.
            if (notesToShow.size() >= 3) {
                adapter.add(new NoteItem(getActivity(), notesToShow.remove(0)));
                adapter.add(new NoteItem(getActivity(), notesToShow.remove(0)));
                adapter.add(new NoteItem(getActivity(), notesToShow.remove(0)));
            } else {
                for (Note note : notesToShow) {
                    adapter.add(new NoteItem(getActivity(), note));
                }
                notesToShow.clear();
            }

            if (notesToShow.size() > 0) {
                adapter.add(new LoadMoreItem("notes", "View older notes"));
            }

            //File list
            filesToShow = new ArrayList<>();
            if (loadedFiles != null) {
                filesToShow.addAll(loadedFiles.getItems());

            }

            // The Files header appears only when at least one file was loaded; files are not
            // sorted and follow the same three-item rule as notes.
            if (filesToShow.size() > 0) {
                adapter.add(new DetailAdapter.SectionHeaderItem("Files"));
            }

            if (filesToShow.size() >= 3) {
                adapter.add(new FileItem(getActivity(), filesToShow.remove(0)));
                adapter.add(new FileItem(getActivity(), filesToShow.remove(0)));
                adapter.add(new FileItem(getActivity(), filesToShow.remove(0)));
            } else {
                for (File file : filesToShow) {
                    adapter.add(new FileItem(getActivity(), file));
                }
                filesToShow.clear();
            }

            if (filesToShow.size() > 0) {
                adapter.add(new LoadMoreItem("files"));
            }

            adapter.notifyDataSetChanged();
            // Setting the adapter again reattaches it after reloadLoaders cleared it.
            setListAdapter(adapter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request code 0 is the one requestStoragePermission uses.
            case 0:
                handlePermissionResult(permissions, grantResults);
                break;
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof NoteItem) {
            openNote((NoteItem) item);
        } else if (item instanceof FileItem) {
            downloadFile((FileItem) item);
        } else if (item instanceof LoadMoreItem) {
            String type = ((LoadMoreItem) item).getLabel();
            // Remaining notes are inserted starting at the clicked row, each at the next position,
            // which pushes the load-more row down before it is removed; with the row at position 3
            // and two notes left, they land at 3 and 4.
            if ("notes".equals(type)) {
                //Replace see all item with all notes
                for (Note note : notesToShow) {
                    adapter.insert(position++, new NoteItem(getActivity(), note));
                }
                adapter.remove(item);

            } else if ("files".equals(type)) {
                //Show all files and hide see all item
                adapter.remove(item);
                for (File file : filesToShow) {
                    adapter.add(new FileItem(getActivity(), file));
                    position++;
                }
            }
        } else if (item instanceof AdapterView.OnItemClickListener) {
            AdapterView.OnItemClickListener handler = (AdapterView.OnItemClickListener) item;
            handler.onItemClick(l, v, position, id);
        }
    }

    private void openNote(NoteItem item) {
        // The viewer gets the whole loaded note list along with the clicked note's id.
        NoteViewerActivity.start(getActivity(), entityTypeId, entityId, useAssociationPermission, item.getNote().getId(), loadedNotes);
    }

    private void downloadFile(FileItem file) {
        selectedFile = file;
        if (selectedFile != null) {
            // With permission, the download starts through FileRequests, and a false result is
            // reported as missing storage. Without permission, the rationale dialog or the system
            // request comes first, and a grant brings the flow back here.
            if (hasWritePermission()) {
                boolean success = FileRequests.downloadFile(selectedFile.getFile().getPhysicalFileName(), selectedFile.getFile().getOriginalFileName());
                if (success) {
                    Toast.makeText(getActivity(), R.string.downloading_file, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.failed_downloading_file_no_storage, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (shouldShowPermissionRationale()) {
                    createRationaleDialog().show();
                } else {
                    requestStoragePermission();
                }
            }
        }
    }

    private boolean hasWritePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowPermissionRationale() {
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private AlertDialog createRationaleDialog() {
        return new AlertDialog.Builder(getActivity(), R.style.BuildiumAlertDialogStyle)
                .setMessage(R.string.permission_rationale_file_download)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private AlertDialog createPermissionDeniedDialog() {
        return new AlertDialog.Builder(getActivity(), R.style.BuildiumAlertDialogStyle)
                .setMessage(R.string.permission_denied_storage)
                .setPositiveButton(R.string.take_me_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.openAppSettings(getActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void requestStoragePermission() {
        // Request code 0 routes the answer through onRequestPermissionsResult to
        // handlePermissionResult.
        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
    }

    private void handlePermissionResult(String[] permissions, int[] grantResults) {
        // A denial shows a dialog whose positive button opens the app's settings.
        if (PermissionUtils.allGranted(permissions, grantResults, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            downloadFile(selectedFile);
        } else {
            createPermissionDeniedDialog().show();
        }
    }

    @Override
    public CharSequence getTitle() {
        return "Notes";
    }

    private class NotesLoaderCallbacks implements LoaderManager.LoaderCallbacks<ResultList<Note>> {
        @Override
        public Loader<ResultList<Note>> onCreateLoader(int id, Bundle args) {
            Loader<ResultList<Note>> loader = null;
            switch (id) {
                case 0:
                    loader = new NotesLoader(getActivity(), entityTypeId, entityId);
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ResultList<Note>> loader, ResultList<Note> data) {
            // Storing the result before rebuildItems lets the rebuild combine it with the latest
            // files result.
            loadedNotes = data;
            rebuildItems();
        }

        @Override
        public void onLoaderReset(Loader<ResultList<Note>> loader) {
        }
    }

    public class FilesLoaderCallbacks implements LoaderManager.LoaderCallbacks<ResultList<File>> {
        @Override
        public Loader<ResultList<File>> onCreateLoader(int id, Bundle args) {
            Loader<ResultList<File>> loader = null;
            switch (id) {
                case 1:
                    loader = new FilesLoader(getActivity(), entityTypeId, entityId);
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ResultList<File>> loader, ResultList<File> data) {
            loadedFiles = data;
            rebuildItems();
        }

        @Override
        public void onLoaderReset(Loader<ResultList<File>> loader) {
        }
    }

    private void updateButtonsEnabled() {
        // Both controls are disabled while the data sync manager reports any load in progress; the
        // null checks cover calls made while the views are not bound.
        boolean enabled = !BuildiumApplication.getDataSyncManager().isAnyLoading();

        if (mButtonNew != null) {
            mButtonNew.setEnabled(enabled);
        }

        if (mTextNew != null) {
            mTextNew.setEnabled(enabled);
        }
    }

    /**
     * EventBus calls these on the main thread for sync start, completion and error, and each one
     * recomputes the enabled state.
     */
    public void onEventMainThread(LoadStartedEvent event){
        updateButtonsEnabled();
    }

    public void onEventMainThread(LoadCompleteEvent event){
        updateButtonsEnabled();
    }

    public void onEventMainThread(LoadErrorEvent event){
        updateButtonsEnabled();
    }
}
