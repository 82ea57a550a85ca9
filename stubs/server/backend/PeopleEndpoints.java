/*
 * Backend replacement: the people endpoints of shared/api.md, answering from and writing to the
 * in-memory state of BackendServer. PE2 a person, PE3 the people of a property or unit, PE4 an update
 * of a person, PE5 one person's summary, F3 a rental owner's balance.
 */
package backend;

import static backend.Endpoints.find;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class PeopleEndpoints {
    private static final String DATA = "/Manager/DataServices/Public/";

    private PeopleEndpoints() {
    }

    static void register(final BackendServer server) {
        // PE2: one person with the expanded addresses, relations, notes, files and current leases
        server.route(DATA + "People\\.svc/People\\((\\d+)\\)", true, call -> {
            JSONObject person = find(call.state.getJSONArray("people"), call.id(1));
            if (person == null) {
                return BackendServer.Reply.text(404, "");
            }
            JSONObject full = new JSONObject(person.toString());
            for (String list : new String[]{"PropertyIdsOwned", "PropertyIdsAuthorized", "Notes", "Files"}) {
                if (!full.has(list)) {
                    full.put(list, Endpoints.results(new JSONArray()));
                }
            }
            full.put("CurrentLeases", Endpoints.results(currentLeases(call.state, person)));
            return BackendServer.Reply.json(new JSONObject().put("d", full));
        });

        // PE3: the people of a property (entity type 2) or unit (3) whose lease ends after the given date
        server.route(DATA + "People\\.svc/GetPeopleForEntity", true, call -> {
            long typeId = Long.parseLong(call.query.get("entitytypeid"));
            long entityId = Long.parseLong(call.query.get("entityid"));
            long propertyId = typeId == 3 ? find(call.state.getJSONArray("units"), entityId).getLong("PropertyId") : entityId;
            long after = date(call.query.get("leaseenddateafter"));
            JSONArray summaries = new JSONArray();
            JSONArray people = call.state.getJSONArray("people");
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                boolean resident = typeId == 3 ? person.optLong("UnitId") == entityId : person.optLong("PropertyId") == entityId;
                long leaseEnd = millis(person.optString("LeaseEndDate"));
                if (resident && (leaseEnd < 0 || leaseEnd >= after) || owns(person, propertyId)) {
                    summaries.put(Endpoints.personSummary(person));
                }
            }
            return BackendServer.Reply.json(Endpoints.envelope(summaries));
        });

        // PE4: changes a person as the editor sends it
        server.route("/Manager/Api/Public/People\\.svc/JSON/UpdatePerson", true, call -> {
            JSONObject body = call.json();
            JSONObject person = find(call.state.getJSONArray("people"), body.getLong("personId"));
            if (person == null) {
                return BackendServer.Reply.text(404, "");
            }
            update(call.state, person, body);
            return BackendServer.Reply.text(200, "");
        });

        // PE5: one person's summary
        server.route(DATA + "People\\.svc/GetPeopleSummary\\((\\d+)\\)", true, call -> {
            JSONObject person = find(call.state.getJSONArray("people"), call.id(1));
            if (person == null) {
                return BackendServer.Reply.text(404, "");
            }
            return BackendServer.Reply.json(new JSONObject().put("d", Endpoints.personSummary(person)));
        });

        // F3: a rental owner's available balance
        server.route(DATA + "Accounting\\.svc/RentalOwnerFinancials\\((\\d+)\\)", true, call -> {
            JSONObject balance = find(call.state.getJSONArray("rentalOwnerFinancials"), "PersonId", call.id(1));
            if (balance == null) {
                return BackendServer.Reply.text(404, "");
            }
            return BackendServer.Reply.json(new JSONObject().put("d", balance));
        });
    }

    private static void update(JSONObject state, JSONObject person, JSONObject body) throws JSONException, ParseException {
        String[][] names = {
                {"firstName", "FirstName"}, {"lastName", "LastName"}, {"isCompany", "IsCompany"},
                {"companyName", "CompanyName"}, {"homePhone", "HomePhone"}, {"workPhone", "WorkPhone"},
                {"mobilePhone", "MobilePhone"}, {"fax", "Fax"}, {"emailAddress", "EmailAddress"},
                {"alternateEmailAddress", "AlternateEmailAddress"}, {"taxId", "TaxId"},
                {"eligibleFor1099Misc", "EligibleFor1099Misc"}, {"comments", "Comments"},
                {"emergencyContactName", "EmergencyContactName"}, {"emergencyContactPhone", "EmergencyPhone"},
                {"isMainAddressPreferred", "IsMainAddressPreferred"}, {"vendorAccountNumber", "VendorAccountNumber"},
                {"vendorUrl", "VendorUrl"}, {"isBoardMember", "IsBoardMember"},
                {"isHomeOwnerOccupied", "IsHomeOwnerOccupied"}};
        for (String[] name : names) {
            if (body.has(name[0])) {
                person.put(name[1], body.get(name[0]));
            }
        }
        if (body.has("addressLine1")) {
            person.put("Address", address(person.optJSONObject("Address"), body, "addressLine", "city", "state",
                    "postalCode", "countryId"));
        }
        if (body.has("alternateAddressLine1")) {
            person.put("AlternateAddress", address(person.optJSONObject("AlternateAddress"), body,
                    "alternateAddressLine", "alternateCity", "alternateState", "alternatePostalCode", "alternateCountryId"));
        }
        if (body.has("dateOfBirth")) {
            person.put("DateOfBirth", "/Date(" + date(body.getString("dateOfBirth")) + ")/");
        }
        if (body.has("vendorCategoryId")) {
            person.put("VendorCategory", typeIdText(state.getJSONObject("lookups").getJSONArray("VendorCategories"),
                    body.getLong("vendorCategoryId")));
        }
        if (body.has("vendorExpenseAccountId")) {
            long accountId = body.getLong("vendorExpenseAccountId");
            JSONObject account = find(state.getJSONArray("expenseAccounts"), accountId);
            person.put("VendorExpenseAccountId", String.valueOf(accountId));
            person.put("VendorExpenseAccountDescription", account == null ? "" : account.optString("Name"));
        }
        if (body.has("roleId")) {
            person.put("Role", typeIdText(state.getJSONObject("lookups").getJSONArray("UserRoles"), body.getLong("roleId")));
        }
        if (body.has("propertyIdsOwned")) {
            person.put("PropertyIdsOwned", relations(person, body.optJSONArray("propertyIdsOwned")));
        }
        if (body.has("propertyIdsAuthorized")) {
            person.put("PropertyIdsAuthorized", relations(person, body.optJSONArray("propertyIdsAuthorized")));
        }
    }

    private static JSONObject address(JSONObject old, JSONObject body, String line, String city, String stateName,
                                      String postalCode, String countryId) throws JSONException {
        return new JSONObject()
                .put("Id", old != null && old.optLong("Id") > 0 ? old.getLong("Id") : 600 + body.getLong("personId"))
                .put("Line1", body.optString(line + "1"))
                .put("Line2", body.optString(line + "2"))
                .put("Line3", body.optString(line + "3"))
                .put("City", body.optString(city))
                .put("State", body.optString(stateName))
                .put("PostalCode", body.optString(postalCode))
                .put("CountryId", body.optLong(countryId));
    }

    private static JSONObject relations(JSONObject person, JSONArray propertyIds) throws JSONException {
        JSONArray relations = new JSONArray();
        for (int i = 0; propertyIds != null && i < propertyIds.length(); i++) {
            relations.put(new JSONObject().put("PersonId", person.getLong("Id")).put("PropertyId", propertyIds.getLong(i)));
        }
        return Endpoints.results(relations);
    }

    private static JSONObject typeIdText(JSONArray lookups, long id) throws JSONException {
        JSONObject found = find(lookups, id);
        return found != null ? found : new JSONObject().put("Id", id).put("Text", "");
    }

    /** The person's leases: the stored lease of the person's LeaseId, else one made of the person's lease fields. */
    private static JSONArray currentLeases(JSONObject state, JSONObject person) throws JSONException {
        JSONArray leases = new JSONArray();
        if (person.optLong("LeaseId") > 0) {
            JSONObject lease = find(state.getJSONArray("leases"), person.getLong("LeaseId"));
            if (lease == null) {
                lease = new JSONObject()
                        .put("Id", person.getLong("LeaseId"))
                        .put("UnitId", person.optLong("UnitId"))
                        .putOpt("StartDate", person.opt("LeaseStartDate"))
                        .putOpt("EndDate", person.opt("LeaseEndDate"))
                        .put("LeaseType", new JSONObject().put("Id", 2).put("Text", "Fixed"));
            }
            leases.put(lease);
        }
        return leases;
    }

    private static boolean owns(JSONObject person, long propertyId) throws JSONException {
        JSONObject owned = person.optJSONObject("PropertyIdsOwned");
        JSONArray relations = owned == null ? null : owned.optJSONArray("results");
        for (int i = 0; relations != null && i < relations.length(); i++) {
            if (relations.getJSONObject(i).getLong("PropertyId") == propertyId) {
                return true;
            }
        }
        return false;
    }

    /** Epoch milliseconds of a "/Date(ms)/" value, or -1. */
    private static long millis(String value) {
        return value.startsWith("/Date(") ? Long.parseLong(value.substring(6, value.indexOf(')'))) : -1;
    }

    /** Epoch milliseconds (GMT) of "yyyy-MM-dd", optionally wrapped as DateTime'...T00:00:00'. */
    private static long date(String value) throws ParseException {
        String day = value.replaceAll("(?i)^date(time)?'", "").replace("'", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(day.substring(0, 10)).getTime();
    }
}
