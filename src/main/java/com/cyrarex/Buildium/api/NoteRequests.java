/*
 * Builds note requests: listing the notes of a property, unit or person, saving a note as an
 * update or a create, and deleting a note by id. getNotes and deleteNote return requests that the
 * caller must send. saveNote adds its request to the application queue itself.
 */
package com.cyrarex.Buildium.api;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Unit;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NoteRequests {

	public static com.android.volley.Request<?> getNotes(long typeCode, final long entityId, final Listener<ResultList<Note>> listener, ErrorListener errorListener)	{

		// A null listener is rejected here with NullPointerException, before any request is built.
		if (listener == null) {
			throw new NullPointerException("Listener can't be null");
		}
		
		String host = BuildiumApi.getHostUrl();
		String filePath;
		
		// Routing works as in file listing: property codes first, then unit codes, otherwise a
		// person. For example, unit 9 gives .../Units(9)/Notes?$format=JSON.
		if(Property.isValidTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Properties(%s)/Notes?$format=JSON";
		} else if(Unit.isUnitTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Units(%s)/Notes?$format=JSON";
		} else {
			// assume if not a property or unit, that it is a person of some sort
			filePath = "/Manager/DataServices/Public/People.svc/People(%s)/Notes?$format=JSON";
		}
		
		filePath = host + filePath;
		
		String url = String.format(Locale.US, filePath, entityId);
		return BuildiumApi.jsonRequest(Request.Method.GET, url, null, new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						json = JsonUtils.getDataObject(json);
						ResultList<Note> noteList = Note.parseList(json);
						listener.onResponse(noteList);
					}
			
		}, errorListener);
	}
	
	
	public static void saveNote(final Note note, final Listener<String> listener, final ErrorListener errorListener){
		Map<String, Object> params = new HashMap<String, Object>();
		
		// Only positive ids are sent, so a new note with id 0 has no noteId.
		// getAssociatedEntityType must not be null, since its id is read.
		if (note.getId() > 0)
			params.put("noteId", Long.valueOf(note.getId()));
		
		if (note.getAssociatedEntityType().getId() > 0)
			params.put("associatedEntityTypeId", Long.valueOf(note.getAssociatedEntityType().getId()));
		
		if (note.getAssociatedEntityId() > 0)
			params.put("associatedEntityId", Long.valueOf(note.getAssociatedEntityId()));
		
		params.put("description", note.getDescription());
		
		String payload = new JSONObject(params).toString();
		
		com.android.volley.toolbox.JsonRequest request;
		
		// A positive id marks an existing note, and its payload is POSTed to UpdateNote; otherwise
		// the payload is PUT to CreateNote.
		if (note.getId() > 0){
			DebugLog.debug("save-note-update", payload);
			request = BuildiumApi.stringRequest(
					Request.Method.POST,
					BuildiumApi.getHostUrl() +"/Manager/Api/Public/Communication.svc/JSON/UpdateNote",
					payload,
					listener,
					errorListener);
		} else {
			DebugLog.debug("save-note-create", payload);
			request = BuildiumApi.stringRequest(
					Request.Method.PUT,
					BuildiumApi.getHostUrl() +"/Manager/Api/Public/Communication.svc/JSON/CreateNote",
					payload,
					listener,
					errorListener);
		}
		
		// The request is sent at once and none is returned, so results arrive only through the
		// listeners.
		BuildiumApplication.getRequestQueue().add(request);
	}
	
	public static com.android.volley.Request<?> deleteNote(final long noteId, final Listener<Void> listener, ErrorListener errorListener) {
		// Note 5 gives /Manager/api/v2/notes/5. The response body is ignored, and on success the
		// listener receives null.
		return BuildiumApi.stringRequest(Request.Method.DELETE, 
				BuildiumApi.getHostUrl() + String.format(Locale.US, "/Manager/api/v2/notes/%d", noteId), 
				null, 
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						listener.onResponse(null);
					}
			
		}, errorListener);
	}

}
