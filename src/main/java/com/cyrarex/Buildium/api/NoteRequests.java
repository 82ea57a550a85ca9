package com.cyrarex.Buildium.api;

import com.a.a.n.a_2;
import com.a.a.n.b_2;
import com.cyrarex.Buildium.BuildiumApplication;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.Property;
import com.cyrarex.Buildium.data.ResultList;
import com.cyrarex.Buildium.data.Unit2;
import com.cyrarex.Buildium.utils.DebugLog;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NoteRequests {

	public static com.a.a.l<?> getNotes(long typeCode, final long entityId, final b_2<ResultList<Note>> listener, a_2 errorListener)	{

		if (listener == null) {
			throw new NullPointerException("Listener can't be null");
		}
		
		String host = BuildiumApi.getHostUrl();
		String filePath;
		
		if(Property.isValidTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Properties(%s)/Notes?$format=JSON";
		} else if(Unit2.isUnitTypeCode(typeCode)) {
			filePath = "/Manager/DataServices/Public/Property.svc/Units(%s)/Notes?$format=JSON";
		} else {
			// assume if not a property or unit, that it is a person of some sort
			filePath = "/Manager/DataServices/Public/People.svc/People(%s)/Notes?$format=JSON";
		}
		
		filePath = host + filePath;
		
		String url = String.format(Locale.US, filePath, entityId);
		return BuildiumApi.jsonRequest(0, url, (JSONObject)null, new b_2<JSONObject>() {

					@Override
					public void a(JSONObject json) {
						json = JsonUtils.getDataObject(json);
						ResultList<Note> noteList = Note.parseList(json);
						listener.a(noteList);
					}
			
		}, errorListener);
	}
	
	
	public static void saveNote(final Note note, final b_2<String> listener, final a_2 errorListener){
		Map<String, Object> params = new HashMap<String, Object>();
		
		if (note.getId() > 0)
			params.put("noteId", Long.valueOf(note.getId()));
		
		if (note.getAssociatedEntityType().getId() > 0)
			params.put("associatedEntityTypeId", Long.valueOf(note.getAssociatedEntityType().getId()));
		
		if (note.getAssociatedEntityId() > 0)
			params.put("associatedEntityId", Long.valueOf(note.getAssociatedEntityId()));
		
		params.put("description", note.getDescription());
		
		String payload = new JSONObject(params).toString();
		
		com.a.a.a.j request;
		
		if (note.getId() > 0){
			DebugLog.log("save-note-update", payload);
			request = BuildiumApi.stringRequest(
					1,
					BuildiumApi.getHostUrl() +"/Manager/Api/Public/Communication.svc/JSON/UpdateNote",
					payload,
					listener,
					errorListener);
		} else {
			DebugLog.log("save-note-create", payload);
			request = BuildiumApi.stringRequest(
					2,
					BuildiumApi.getHostUrl() +"/Manager/Api/Public/Communication.svc/JSON/CreateNote",
					payload,
					listener,
					errorListener);
		}
		
		BuildiumApplication.getRequestQueue().a(request);
	}
	
	public static com.a.a.l<?> deleteNote(final long noteId, final b_2<Void> listener, a_2 errorListener) {
		return BuildiumApi.stringRequest(3, 
				BuildiumApi.getHostUrl() + String.format("/Manager/api/v2/notes/%d", noteId), 
				(String)null, 
				new b_2<String>() {

					@Override
					public void a(String response) {
						listener.a(null);
					}
			
		}, errorListener);
	}

}
