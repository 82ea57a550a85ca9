/*
 * Backend replacement: the endpoints of shared/api.md, answering from and writing to the in-memory
 * state of BackendServer. Sign-in (A1-A3) and the start-up sync (L1-L3, PR1, U1, PE1).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

final class Endpoints {
    private static final String DATA = "/Manager/DataServices/Public/";

    private Endpoints() {
    }

    static void register(final BackendServer server) {
        PropertyEndpoints.register(server);
        PeopleEndpoints.register(server);
        TaskEndpoints.register(server);
        NoteEndpoints.register(server);
        PaymentEndpoints.register(server);

        // A1: the subscribers that the credentials belong to; none for unknown or wrong credentials
        server.route("/Manager/api/v2/subscribers/lookup", false, call -> {
            JSONObject user = findUser(server.state, call.json());
            JSONArray subscribers = new JSONArray();
            if (user != null) {
                JSONArray ids = user.getJSONArray("Subscribers");
                for (int i = 0; i < ids.length(); i++) {
                    subscribers.put(subscriber(server, server.state, ids.getLong(i)));
                }
            }
            return BackendServer.Reply.json(subscribers);
        });

        // A2: a session for the credentials on the subscriber whose host was called, with the login
        // cookie; refusals carry their status code
        server.route("/Manager/api/v2/auth/login", false, call -> {
            JSONObject user = findUser(server.state, call.json());
            JSONObject session = new JSONObject();
            if (user == null || !has(user.getJSONArray("Subscribers"), call.subscriberId)) {
                session.put("StatusCode", 1).put("StatusText", "Invalid credentials");
                return BackendServer.Reply.json(session);
            }
            JSONObject given = user.getJSONObject("Session");
            int status = user.optInt("StatusCode", 0);
            session.put("UserId", given.getLong("UserId"))
                    .put("Name", given.getString("Name"))
                    .put("ApiVersion", "2")
                    .put("StatusCode", status)
                    .put("StatusText", user.optString("StatusText", status == 0 ? "OK" : "Refused"))
                    .put("MaxUnitCount", given.optInt("MaxUnitCount", 100))
                    .put("AreRentalsEnabled", given.optBoolean("AreRentalsEnabled", true))
                    .put("AreAssociationsEnabled", given.optBoolean("AreAssociationsEnabled", true))
                    .put("TimeZoneOffsetInMinutes", given.optInt("TimeZoneOffsetInMinutes", 0))
                    .put("Subscriber", subscriber(server, server.state, call.subscriberId))
                    .put("UserPermissions", permissions(given));
            BackendServer.Reply reply = BackendServer.Reply.json(session);
            if (status == 0) {
                String cookie = server.newSession();
                server.setSessionUser(cookie, given.getLong("UserId"));
                session.put("Cookie", cookie);
                reply = BackendServer.Reply.json(session);
                reply.setCookie = cookie + "; path=/; HttpOnly";
            }
            return reply;
        });

        // A3: a one-time token for the web site
        server.route("/manager/api/public/Login.svc/JSON/GetLoginToken", true,
                call -> BackendServer.Reply.text(200, "\"" + UUID.randomUUID() + "\""));

        // L1: every lookup list, as one result
        server.route(DATA + "Lookups.svc/GetLookups", true, call -> {
            JSONObject lookups = new JSONObject();
            JSONObject given = call.state.getJSONObject("lookups");
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                lookups.put(key, results(given.getJSONArray(key)));
            }
            return BackendServer.Reply.json(envelope(new JSONArray().put(lookups)));
        });

        // L2, L3: bank and expense accounts
        server.route(DATA + "Accounting.svc/GetBankAccounts", true,
                call -> BackendServer.Reply.json(envelope(call.state.getJSONArray("bankAccounts"))));
        server.route(DATA + "Accounting.svc/GetExpenseAccounts", true,
                call -> BackendServer.Reply.json(envelope(call.state.getJSONArray("expenseAccounts"))));

        // PR1: property summaries
        server.route(DATA + "Property.svc/GetPropertiesSummary", true, call -> {
            JSONArray summaries = new JSONArray();
            JSONArray properties = call.state.getJSONArray("properties");
            for (int i = 0; i < properties.length(); i++) {
                summaries.put(pick(properties.getJSONObject(i), "Id", "Name", "PropertyType", "Address"));
            }
            return BackendServer.Reply.json(envelope(summaries));
        });

        // U1, U2: unit summaries, of one property when asked
        server.route(DATA + "Property.svc/GetUnitsSummary", true, call -> {
            String propertyId = call.query.get("propertyid");
            JSONArray summaries = new JSONArray();
            JSONArray units = call.state.getJSONArray("units");
            for (int i = 0; i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                if (propertyId == null || unit.getLong("PropertyId") == Long.parseLong(propertyId)) {
                    summaries.put(pick(unit, "Id", "PropertyId", "Number", "CurrentResidents"));
                }
            }
            return BackendServer.Reply.json(envelope(summaries));
        });

        // PE1: people summaries
        server.route(DATA + "People.svc/GetPeopleSummary", true, call -> {
            JSONArray summaries = new JSONArray();
            JSONArray people = call.state.getJSONArray("people");
            for (int i = 0; i < people.length(); i++) {
                summaries.put(personSummary(people.getJSONObject(i)));
            }
            return BackendServer.Reply.json(envelope(summaries));
        });
    }

    /** The user whose password or sign-in token the body carries, or null. */
    static JSONObject findUser(JSONObject state, JSONObject body) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (body.has("username")) {
                if (user.getString("Email").equalsIgnoreCase(body.getString("username"))
                        && user.getString("Password").equals(body.optString("password"))) {
                    return user;
                }
            } else if (body.has("token")) {
                JSONObject tokens = user.optJSONObject("Tokens");
                if (tokens != null && body.getString("token").equals(tokens.optString(body.optString("provider"), null))) {
                    return user;
                }
            }
        }
        return null;
    }

    static boolean has(JSONArray ids, long id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    static JSONObject subscriber(BackendServer server, JSONObject state, long id) throws JSONException {
        JSONArray subscribers = state.getJSONArray("subscribers");
        for (int i = 0; i < subscribers.length(); i++) {
            JSONObject subscriber = subscribers.getJSONObject(i);
            if (subscriber.getLong("Id") == id) {
                return new JSONObject(subscriber.toString()).put("Url", server.host(id));
            }
        }
        throw new JSONException("No subscriber " + id);
    }

    /** UserPermissions as the app reads them, from the seed's {"permission id": level} map. */
    static JSONObject permissions(JSONObject session) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject given = session.getJSONObject("Permissions");
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int level = given.getInt(key);
            list.put(new JSONObject()
                    .put("Permission", new JSONObject().put("Id", Integer.parseInt(key)).put("Text", key).put("Value", Integer.parseInt(key)))
                    .put("AccessLevel", new JSONObject().put("Id", level).put("Text", "Level " + level).put("Value", level)));
        }
        return new JSONObject().put("UserRole", session.getJSONObject("UserRole")).put("Permissions", list);
    }

    static JSONObject personSummary(JSONObject person) throws JSONException {
        JSONObject summary = pick(person, "Id", "FirstName", "LastName", "CompanyName", "IsCompany",
                "IsAssociationOwner", "UserTypes", "Role", "VendorCategory", "IsBoardMember", "MobilePhone",
                "WorkPhone", "HomePhone", "PropertyId", "UnitId", "LeaseId", "LeaseEndDate", "LeaseStartDate",
                "MoveOutDate");
        summary.putOpt("Email", person.opt("EmailAddress"));
        summary.putOpt("OwnedProperties", person.opt("PropertyIdsOwned"));
        return summary;
    }

    /** The first item whose field has the value, or null. */
    static JSONObject find(JSONArray items, String key, Object value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (String.valueOf(value).equals(String.valueOf(item.opt(key)))) {
                return item;
            }
        }
        return null;
    }

    static JSONObject find(JSONArray items, long id) throws JSONException {
        return find(items, "Id", id);
    }

    static JSONObject pick(JSONObject from, String... names) throws JSONException {
        JSONObject to = new JSONObject();
        for (String name : names) {
            to.putOpt(name, from.opt(name));
        }
        return to;
    }

    static JSONObject results(JSONArray items) throws JSONException {
        return new JSONObject().put("results", items);
    }

    static JSONObject envelope(JSONArray items) throws JSONException {
        return new JSONObject().put("d", results(items));
    }
}
