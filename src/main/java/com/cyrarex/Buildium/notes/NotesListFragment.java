package com.cyrarex.Buildium.notes;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.w;
import android.support.v4.content.j;
import android.support.v7.a.c;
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
import com.cyrarex.Buildium.data.Unit2;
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
import com.cyrarex.Buildium.utils.SeeAllItem;
import com.cyrarex.Buildium.utils.PermissionUtils;
import com.cyrarex.Buildium.views.DetailAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class NotesListFragment extends ListFragment implements android.slidingtabsbasic.c {
    @Bind(R.id.header) View mHeader;
    @Bind(R.id.text_label_new) TextView mTextNew;
    @Bind(R.id.button_new) ImageButton mButtonNew;

    private long entityTypeId;
    private long entityId;
    private boolean useAssociationPermission;
    private ResultList<Note> notesLoader;
    private ResultList<File> filesLoader;
    private DetailAdapter adapter;
    private ArrayList<Note> notesToShow;
    private ArrayList<File> filesToShow;
    private FileItem selectedFile = null;

    private final NotesLoaderCallbacks notesLoaderCallbacks = new NotesLoaderCallbacks();
    private final FilesLoaderCallbacks filesLoaderCallbacks = new FilesLoaderCallbacks();

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_with_item_header_new, null);
        ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        mTextNew.setText(R.string.text_add_note);

        mButtonNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewNoteDialog();
            }
        });

        updateButtonsEnabled();

        entityTypeId = i().getLong("entity_type_id");
        entityId = i().getLong("ent_id");
        useAssociationPermission = i().getBoolean("use_association_permission");
        mHeader.setVisibility(EntityTypeResolver.canAddNote(SignInPrefs.getPermissionMap(), entityTypeId, useAssociationPermission) ? View.VISIBLE : View.GONE);

        b().setItemsCanFocus(true);

        adapter = new DetailAdapter(view.getContext());
    }

    private void openNewNoteDialog() {
        EditNoteDialog dlg = EditNoteDialog.newInstance(entityId, entityTypeId, null);
        dlg.a(m(), "new-note");
    }

    @Override
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        if (isVisibleToUser) {
            long entityTypeId = i().getLong("entity_type_id");
            if (Person.isRoleId(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PersonOverviewNotes, "");
            } else if (Unit2.isUnitType(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.UnitOverviewNotes, "");
            } else if (Property.isValidTypeCode(entityTypeId)) {
                BuildiumApplication.getAnalyticsTracker().logEvent(AnalyticsTracker.AnalyticsEvent.PropertyOverviewNotes, "");
            }
        }
    }

    public static Bundle createArguments(long entityId, long entityTypeId, boolean useAssociationPermission) {
        Bundle bundle = new Bundle();
        bundle.putLong("ent_id", entityId);
        bundle.putLong("entity_type_id", entityTypeId);
        bundle.putBoolean("use_association_permission", useAssociationPermission);
        return bundle;
    }

    public static NotesListFragment newInstance(AbstractPerson person) {
        NotesListFragment f = new NotesListFragment();
        long entityTypeId = EntityTypeResolver.getEntityTypeId(SignInPrefs.getPermissionMap(), person);
        f.g(createArguments(person.getId(), entityTypeId, false));
        return f;
    }

    public static NotesListFragment newInstance(PropertyInfo property) {
        NotesListFragment f = new NotesListFragment();
        f.g(createArguments(property.getId(), property.getEntityTypeId(), false));
        return f;
    }

    public static NotesListFragment newInstance(UnitInfo unit, PropertyInfo property) {
        NotesListFragment f = new NotesListFragment();
        f.g(createArguments(unit.getId(), unit.getEntityTypeId(), property.getSettings().useAssociationPermission()));
        return f;
    }

    @Override
    public void e() {
        super.e();
        a.a.a.c.a().a(this);

        updateButtonsEnabled();
    }

    @Override
    public void f() {
        super.f();
        a.a.a.c.a().d(this);
    }

    @Override
    public void u() {
        super.u();

        reloadLoaders();
    }

    public void refresh() {
        reloadLoaders();
    }

    private void reloadLoaders() {
        a((ListAdapter) null);

        s().b(0, null, notesLoaderCallbacks);
        s().b(1, null, filesLoaderCallbacks);
    }

    private void rebuildItems() {
        if (adapter != null) {
            adapter.clear();

            //Note list
            notesToShow = new ArrayList<>();
            if (notesLoader != null) {
                notesToShow.addAll(notesLoader.getItems());

                if (notesToShow.isEmpty()) {
                    a(l().getText(R.string.no_notes));
                }
            } else {
                a(l().getText(R.string.failed_loading_notes));
            }

            Collections.sort(notesToShow);
            if (notesToShow.size() >= 3) {
                adapter.add(new NoteItem(k(), notesToShow.remove(0)));
                adapter.add(new NoteItem(k(), notesToShow.remove(0)));
                adapter.add(new NoteItem(k(), notesToShow.remove(0)));
            } else {
                for (Note note : notesToShow) {
                    adapter.add(new NoteItem(k(), note));
                }
                notesToShow.clear();
            }

            if (notesToShow.size() > 0) {
                adapter.add(new SeeAllItem("notes", "View older notes"));
            }

            //File list
            filesToShow = new ArrayList<>();
            if (filesLoader != null) {
                filesToShow.addAll(filesLoader.getItems());

            }

            if (filesToShow.size() > 0) {
                adapter.add(new DetailAdapter.SectionHeaderItem("Files"));
            }

            if (filesToShow.size() >= 3) {
                adapter.add(new FileItem(k(), filesToShow.remove(0)));
                adapter.add(new FileItem(k(), filesToShow.remove(0)));
                adapter.add(new FileItem(k(), filesToShow.remove(0)));
            } else {
                for (File file : filesToShow) {
                    adapter.add(new FileItem(k(), file));
                }
                filesToShow.clear();
            }

            if (filesToShow.size() > 0) {
                adapter.add(new SeeAllItem("files"));
            }

            adapter.notifyDataSetChanged();
            a(adapter);
        }
    }

    @Override
    public void a(int requestCode,
                  String[] permissions, int[] grantResults) {
        super.a(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0:
                handlePermissionResult(permissions, grantResults);
                break;
        }

    }

    @Override
    public void a(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        if (item instanceof NoteItem) {
            openNote((NoteItem) item);
        } else if (item instanceof FileItem) {
            downloadFile((FileItem) item);
        } else if (item instanceof SeeAllItem) {
            String type = ((SeeAllItem) item).getKey();
            if ("notes".equals(type)) {
                //Replace see all item with all notes
                for (Note note : notesToShow) {
                    adapter.insert(position++, new NoteItem(k(), note));
                }
                adapter.remove(item);

            } else if ("files".equals(type)) {
                //Show all files and hide see all item
                adapter.remove(item);
                for (File file : filesToShow) {
                    adapter.add(new FileItem(k(), file));
                    position++;
                }
            }
        } else if (item instanceof AdapterView.OnItemClickListener) {
            AdapterView.OnItemClickListener handler = (AdapterView.OnItemClickListener) item;
            handler.onItemClick(l, v, position, id);
        }
    }

    private void openNote(NoteItem item) {
        NoteViewerActivity.start(k(), entityTypeId, entityId, useAssociationPermission, item.getNote().getId(), notesLoader);
    }

    private void downloadFile(FileItem file) {
        selectedFile = file;
        if (selectedFile != null) {
            if (hasWritePermission()) {
                boolean success = FileRequests.downloadFile(selectedFile.getFile().getUrl(), selectedFile.getFile().getFileName());
                if (success) {
                    Toast.makeText(k(), R.string.downloading_file, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(k(), R.string.failed_downloading_file_no_storage, Toast.LENGTH_SHORT).show();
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
        return android.support.v4.content.b.b(k(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldShowPermissionRationale() {
        return android.support.v4.app.a.a(k(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private c createRationaleDialog() {
        return new c.a(k(), R.style.BuildiumAlertDialogStyle)
                .b(R.string.permission_rationale_file_download)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                })
                .b(android.R.string.cancel, null)
                .b();
    }

    private c createPermissionDeniedDialog() {
        return new c.a(k(), R.style.BuildiumAlertDialogStyle)
                .b(R.string.permission_denied_storage)
                .a(R.string.take_me_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.openAppSettings(k());
                    }
                })
                .b(android.R.string.cancel, null)
                .b();
    }

    private void requestStoragePermission() {
        a(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
    }

    private void handlePermissionResult(String[] permissions, int[] grantResults) {
        if (PermissionUtils.allGranted(permissions, grantResults, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            downloadFile(selectedFile);
        } else {
            createPermissionDeniedDialog().show();
        }
    }

    @Override
    public CharSequence a() {
        return "Notes";
    }

    private class NotesLoaderCallbacks implements w.a<ResultList<Note>> {
        @Override
        public j<ResultList<Note>> a(int id, Bundle args) {
            j<ResultList<Note>> loader = null;
            switch (id) {
                case 0:
                    loader = new NotesLoader(k(), entityTypeId, entityId);
                    break;
            }

            return loader;
        }

        @Override
        public void a(j<ResultList<Note>> loader, ResultList<Note> data) {
            notesLoader = data;
            rebuildItems();
        }

        @Override
        public void a(j<ResultList<Note>> loader) {
        }
    }

    public class FilesLoaderCallbacks implements w.a<ResultList<File>> {
        @Override
        public j<ResultList<File>> a(int id, Bundle args) {
            j<ResultList<File>> loader = null;
            switch (id) {
                case 1:
                    loader = new FilesLoader(k(), entityTypeId, entityId);
                    break;
            }

            return loader;
        }

        @Override
        public void a(j<ResultList<File>> loader, ResultList<File> data) {
            filesLoader = data;
            rebuildItems();
        }

        @Override
        public void a(j<ResultList<File>> loader) {
        }
    }

    private void updateButtonsEnabled() {
        boolean enabled = !BuildiumApplication.getLoadStatus().isLoading();

        if (mButtonNew != null) {
            mButtonNew.setEnabled(enabled);
        }

        if (mTextNew != null) {
            mTextNew.setEnabled(enabled);
        }
    }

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
