/*
 * Backend replacement: the property endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer. Property and unit details (PR2, U3), lease financials (F1, F2)
 * and the photos of properties and units (IM1-IM7).
 */
package backend;

import static backend.Endpoints.find;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class PropertyEndpoints {
    private static final String DATA = "/Manager/DataServices/Public/";

    private PropertyEndpoints() {
    }

    static void register(final BackendServer server) {
        // PR2: one property with its type, address, operating account and features
        server.route(DATA + "Property\\.svc/Properties\\((\\d+)\\)", true, call -> {
            JSONObject property = find(call.state.getJSONArray("properties"), "Id", call.id(1));
            if (property == null) {
                return BackendServer.Reply.text(404, "");
            }
            JSONObject d = new JSONObject(property.toString());
            d.put("Features", Endpoints.results(property.optJSONArray("Features") == null
                    ? new JSONArray() : property.getJSONArray("Features")));
            return BackendServer.Reply.json(new JSONObject().put("d", d));
        });

        // U3: one unit with its address, leases, features, notes and files
        server.route(DATA + "Property\\.svc/Units\\((\\d+)\\)", true, call -> {
            JSONObject unit = find(call.state.getJSONArray("units"), "Id", call.id(1));
            if (unit == null) {
                return BackendServer.Reply.text(404, "");
            }
            JSONObject d = new JSONObject(unit.toString());
            if (!d.has("Address")) {
                JSONObject property = find(call.state.getJSONArray("properties"), "Id", unit.getLong("PropertyId"));
                d.putOpt("Address", property == null ? null : property.opt("Address"));
            }
            d.put("Leases", Endpoints.results(select(call.state.getJSONArray("leases"), "UnitId", unit.getLong("Id"))));
            d.put("Features", Endpoints.results(unit.optJSONArray("Features") == null
                    ? new JSONArray() : unit.getJSONArray("Features")));
            d.put("Notes", Endpoints.results(ofUnit(call.state.optJSONArray("notes"), unit.getLong("Id"))));
            d.put("Files", Endpoints.results(ofUnit(call.state.optJSONArray("files"), unit.getLong("Id"))));
            return BackendServer.Reply.json(new JSONObject().put("d", d));
        });

        // F1: balance and deposits held of a lease
        server.route(DATA + "Accounting\\.svc/LeaseFinancials\\((\\d+)\\)", true, call -> {
            JSONObject financials = find(call.state.getJSONArray("leaseFinancials"), "Id", call.id(1));
            return financials == null ? BackendServer.Reply.text(404, "")
                    : BackendServer.Reply.json(new JSONObject().put("d", financials));
        });

        // F2: the late fee rule of a lease
        server.route(DATA + "Property\\.svc/LeaseLateFees\\((\\d+)\\)", true, call -> {
            JSONObject lease = find(call.state.getJSONArray("leases"), "Id", call.id(1));
            if (lease == null) {
                return BackendServer.Reply.text(404, "");
            }
            return BackendServer.Reply.json(new JSONObject().put("d", new JSONObject()
                    .put("Id", lease.getLong("Id"))
                    .put("LateFeeDescription", lease.optString("LateFeeDescription"))));
        });

        // IM1, IM2: the photos and videos of a property or a unit
        server.route("/Manager/api/public/(properties|units)/(\\d+)/images", true, call -> {
            boolean unit = call.match.group(1).equalsIgnoreCase("units");
            JSONArray list = new JSONArray();
            JSONArray images = call.state.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if ((image.getLong("EntityTypeId") == 3) == unit && image.getLong("EntityId") == call.id(2)) {
                    list.put(Endpoints.pick(image, "Id", "Caption", "PhysicalFileName", "ResourceProviderId"));
                }
            }
            return BackendServer.Reply.json(list);
        });

        // IM3: a photo upload (multipart, sent without the login cookie); answers the new file name
        server.route("/Manager/Upload/Public/Upload\\.ashx", false, call -> {
            Map<String, byte[]> parts = multipart(call.body);
            String name = "upload-" + nextId(call.state.getJSONArray("images")) + ".jpg";
            TaskEndpoints.uploads(call.state).put(name, Base64.getEncoder().encodeToString(parts.get("file")));
            call.state.getJSONArray("images").put(new JSONObject()
                    .put("Id", nextId(call.state.getJSONArray("images")))
                    .put("EntityTypeId", Long.parseLong(text(parts.get("entityTypeId"))))
                    .put("EntityId", Long.parseLong(text(parts.get("entityId"))))
                    .put("Caption", text(parts.get("caption")))
                    .put("PhysicalFileName", name)
                    .put("ResourceProviderId", 0));
            return BackendServer.Reply.text(200, name);
        });

        // IM4: a photo's caption
        server.route("/Manager/Api/Public/Communication\\.svc/JSON/UpdateFileAsset", true, call -> {
            JSONObject body = call.json();
            JSONObject image = find(call.state.getJSONArray("images"), "Id", body.getLong("id"));
            if (image == null) {
                return BackendServer.Reply.text(404, "");
            }
            image.put("Caption", body.getString("captionText"));
            return BackendServer.Reply.text(200, "");
        });

        // IM5, FL4: the bytes of a stored file: what was uploaded (photos here, attachments through FL3),
        // a seeded file's text, or a solid-colour PNG for the seeded photos and attachments; no other name
        server.route("/Manager/Upload/StreamFile\\.ashx", false, call -> {
            String name = call.query.get("filename");
            if (name == null || name.isEmpty()) {
                return BackendServer.Reply.text(404, "");
            }
            JSONObject uploads = call.state.optJSONObject("uploads");
            if (uploads != null && uploads.has(name)) {
                return new BackendServer.Reply(200, "image/jpeg", Base64.getDecoder().decode(uploads.getString(name)));
            }
            JSONObject file = find(call.state.getJSONArray("files"), "PhysicalFileName", name);
            if (file != null) {
                return new BackendServer.Reply(200, "application/octet-stream",
                        ("Contents of " + file.getString("OriginalFileName") + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if (find(call.state.getJSONArray("images"), "PhysicalFileName", name) != null || attached(call.state, name)) {
                return new BackendServer.Reply(200, "image/png", solidPng(320, 240, 0x406080 + (name.hashCode() & 0x3f3f3f)));
            }
            return BackendServer.Reply.text(404, "");
        });

        // IM6, IM7: delete a photo of a property or a unit
        server.route("/Manager/api/v2/(properties|units)/(\\d+)/images/(\\d+)", true, call -> {
            if (!call.method.equalsIgnoreCase("DELETE")) {
                return BackendServer.Reply.text(405, "");
            }
            JSONArray images = call.state.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if (image.getLong("Id") == call.id(3) && image.getLong("EntityId") == call.id(2)) {
                    images.remove(i);
                    return BackendServer.Reply.text(200, "");
                }
            }
            return BackendServer.Reply.text(404, "");
        });
    }

    private static JSONArray select(JSONArray items, String key, long value) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong(key, -1) == value) {
                found.put(items.getJSONObject(i));
            }
        }
        return found;
    }

    /** Whether an update of a task has an attachment of the file name. */
    private static boolean attached(JSONObject state, String name) throws JSONException {
        JSONArray history = state.getJSONArray("taskHistory");
        for (int i = 0; i < history.length(); i++) {
            JSONArray files = history.getJSONObject(i).getJSONObject("Attachments").getJSONArray("results");
            if (find(files, "PhysicalFileName", name) != null) {
                return true;
            }
        }
        return false;
    }

    /** The notes or files kept for the unit (entity type 3). */
    private static JSONArray ofUnit(JSONArray items, long unitId) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject type = item.optJSONObject("AssociatedEntityType");
            if (type != null && type.optLong("Id") == 3 && item.optLong("AssociatedEntityId") == unitId) {
                found.put(item);
            }
        }
        return found;
    }

    private static long nextId(JSONArray items) throws JSONException {
        long id = 1;
        for (int i = 0; i < items.length(); i++) {
            id = Math.max(id, items.getJSONObject(i).getLong("Id") + 1);
        }
        return id;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body, by their field name. */
    static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = latin.substring(0, latin.indexOf("\r\n"));
        int at = 0;
        while (true) {
            int start = latin.indexOf(boundary, at);
            int next = latin.indexOf("\r\n" + boundary, start + boundary.length());
            if (start < 0 || next < 0) {
                return parts;
            }
            int headersEnd = latin.indexOf("\r\n\r\n", start);
            String headers = latin.substring(start, headersEnd);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            at = next + 2;
        }
    }

    /** A PNG image of one colour (RGB), made here so that the replacement needs no art files. */
    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(rgb >> 16);
                    deflate.write(rgb >> 8);
                    deflate.write(rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
