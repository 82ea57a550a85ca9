/*
 * Loads notes for one entity: the request is queued in the constructor into a RequestFuture, and
 * loadInBackground waits on it and keeps the result in the inherited cachedResult.
 */
package com.cyrarex.Buildium.events;

import android.content.Context;

import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.api.NoteRequests;
import com.cyrarex.Buildium.cache.CachedLoader;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.ResultList;

import java.util.concurrent.ExecutionException;

public class NotesLoader extends CachedLoader {

	private final com.android.volley.toolbox.RequestFuture<ResultList<Note>> notesFuture;

	@Override
	public Object loadInBackground() {
		return getNotes();
	}

	public NotesLoader(Context context, long entityTypeId, long entityId) {
		super(context);

		notesFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		com.android.volley.Request request = NoteRequests.getNotes(entityTypeId, entityId, notesFuture, notesFuture);

		BuildiumApplication.getRequestQueue().add(request);
	}

	public ResultList<Note> getNotes() {
		try {
			// On interrupt or error the earlier cachedResult, possibly null, is returned; an error
			// also posts NOTES_FOR_ENTITY with the cause.
			cachedResult = notesFuture.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			de.greenrobot.event.EventBus.getDefault().post(new LoadErrorEvent(LoadType.NOTES_FOR_ENTITY, e.getCause()));
		}

		return (ResultList<Note>) cachedResult;
	}

}
