/*
 * Backend replacement: the note endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer. Notes N1-N4, the files list FL1 and the file download FL4.
 */
package backend;

import static backend.Endpoints.find;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


final class NoteEndpoints {
    private static final String ENTITY = "/Manager/DataServices/Public/(Property\\.svc/Properties|Property\\.svc/Units|People\\.svc/People)\\((\\d+)\\)/";
    private static final String COMMUNICATION = "/Manager/Api/Public/Communication.svc/JSON/";

    private NoteEndpoints() {
    }

    static void register(final BackendServer server) {
        // N1, FL1: the notes or files of a property (entity types 2, 16), a unit (3) or a person (any other)
        server.route(ENTITY + "Notes", true,
                call -> BackendServer.Reply.json(Endpoints.envelope(ofEntity(call.state.getJSONArray("notes"), call))));
        server.route(ENTITY + "Files", true,
                call -> BackendServer.Reply.json(Endpoints.envelope(ofEntity(call.state.getJSONArray("files"), call))));

        // N2: a new note; the answer is its bare id
        server.route(COMMUNICATION + "CreateNote", true, call -> {
            JSONObject body = call.json();
            JSONArray notes = call.state.getJSONArray("notes");
            long id = 900;
            for (int i = 0; i < notes.length(); i++) {
                id = Math.max(id, notes.getJSONObject(i).getLong("Id") + 1);
            }
            long type = body.getLong("associatedEntityTypeId");
            JSONObject note = new JSONObject()
                    .put("Id", id)
                    .put("AssociatedEntityId", body.getLong("associatedEntityId"))
                    .put("AssociatedEntityType", new JSONObject().put("Id", type).put("Text", entityTypeName(call.state, type)));
            notes.put(written(note, body, userName(server.state, call.userId)));
            return BackendServer.Reply.text(200, String.valueOf(id));
        });

        // N3: a note's new text
        server.route(COMMUNICATION + "UpdateNote", true, call -> {
            JSONObject body = call.json();
            JSONObject note = find(call.state.getJSONArray("notes"), body.getLong("noteId"));
            if (note == null) {
                return BackendServer.Reply.text(404, "");
            }
            written(note, body, userName(server.state, call.userId));
            return BackendServer.Reply.text(200, "");
        });

        // N4: deletes a note
        server.route("/Manager/api/v2/notes/(\\d+)", true, call -> {
            if (!call.method.equalsIgnoreCase("DELETE")) {
                return BackendServer.Reply.text(405, "");
            }
            JSONArray notes = call.state.getJSONArray("notes");
            for (int i = 0; i < notes.length(); i++) {
                if (notes.getJSONObject(i).getLong("Id") == call.id(1)) {
                    notes.remove(i);
                    return BackendServer.Reply.text(200, "");
                }
            }
            return BackendServer.Reply.text(404, "");
        });

    }

    /** The items of the list that belong to the entity the path names. */
    private static JSONArray ofEntity(JSONArray items, BackendServer.Call call) throws JSONException {
        String kind = call.match.group(1).toLowerCase();
        long id = call.id(2);
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long type = item.getJSONObject("AssociatedEntityType").getLong("Id");
            boolean kindMatches = kind.endsWith("properties") ? type == 2 || type == 16
                    : kind.endsWith("units") ? type == 3 : type != 2 && type != 16 && type != 3;
            if (kindMatches && item.getLong("AssociatedEntityId") == id) {
                found.put(item);
            }
        }
        return found;
    }

    private static JSONObject written(JSONObject note, JSONObject body, String author) throws JSONException {
        return note.put("Description", body.getString("description"))
                .put("LastUpdated", "/Date(" + System.currentTimeMillis() + ")/")
                .put("UpdatedBy", author);
    }

    /** The name of the seeded user with the id, or "". */
    private static String userName(JSONObject seed, long userId) throws JSONException {
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject session = users.getJSONObject(i).getJSONObject("Session");
            if (session.getLong("UserId") == userId) {
                return session.getString("Name");
            }
        }
        return "";
    }

    private static String entityTypeName(JSONObject state, long type) throws JSONException {
        JSONArray types = state.getJSONObject("lookups").getJSONArray("EntityTypes");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getLong("Id") == type) {
                return types.getJSONObject(i).getString("Text");
            }
        }
        return "";
    }
}
