/*
 * Each test builds JSON with single-quoted keys, which org.json's lenient parser accepts, and
 * passes it to the model's parsing methods. Most fixtures are full responses whose 'd' envelope
 * the d helper strips, while nested parts are fed to the parsers directly. The tests cover date
 * strings, tasks with work orders, task updates with attachments, units with address, leases and
 * features, notes and files, lease status, property and person type codes, parcelling, and login
 * sessions. Many assertions fix the defaults for absent, null or empty fields, so a parser that
 * starts throwing or returning null instead of an empty list fails here.
 */
package com.cyrarex.Buildium.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.format.DateUtils;

import com.cyrarex.Buildium.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The data model read from the server's JSON as the endpoints send it (api.md), absent parts included. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    /**
     * Shared epoch milliseconds; assertions compare raw millis, so no time zone is involved.
     */
    private static final long CREATED = 1500000000000L;

    /**
     * Returns only the 'd' object, or null when the response has none, so fixtures can look like
     * whole responses while fromJson gets the entity itself.
     */
    private static JSONObject d(String json) throws Exception {
        return JsonUtils.getDataObject(new JSONObject(json));
    }

    @Test
    public void tasksReadTheirDatesStatusAndWorkOrder() throws Exception {
        // dates come only as "/Date(ms)/"; an offset, an empty or a missing value gives no date
        assertEquals(CREATED, BDate.fromString("/Date(1500000000000)/").getTimeMillis());
        assertNull(BDate.fromString("/Date(1500000000000+0000)/"));
        assertNull(BDate.fromString(""));

        // DueDate is sent as null while SortableDueDate is set, so the two are read independently.
        Task task = Task.fromJson(d("{'d':{'Id':7,'Subject':'Leaky tap','PropertyId':10,'UnitId':20,"
                + "'TaskStatus':{'Id':2,'Text':'InProgress'},'DateCreated':'/Date(1500000000000)/',"
                + "'SortableDueDate':'/Date(1600000000000)/','DueDate':null,'HasWorkOrder':true,"
                + "'WorkOrder':{'Id':4,'VendorUserId':303,'VendorEmail':'vic@example.com','Details':{'results':["
                + "{'Id':1,'Quantity':2,'GLAccountId':40,'Memo':'Washer','UnitPrice':3.5}]}}}}"));
        assertEquals(CREATED, task.getDateCreated().getTimeMillis());
        assertEquals(1600000000000L, task.getSortableDueDate().getTimeMillis());
        assertNull(task.getDueDate());
        assertEquals(2, task.getStatus().getId());
        // No Category key is sent, yet getCategory returns an object with id -1 rather than null.
        assertEquals(-1, task.getCategory().getId());
        Task.WorkOrder.LineItem line = task.getWorkOrder().getDetails().getItems().get(0);
        // Quantity 2 times UnitPrice 3.5 is exactly 7.0 in binary floating point, so a delta of 0
        // is enough.
        assertEquals(7.0, line.getQuantity() * line.getUnitPrice(), 0);
        // The GLAccountId key is exposed through getAccountId.
        assertEquals(40, line.getAccountId());

        // The first item's explicit null WorkOrder must give null; the second item, with no
        // WorkOrder key, only has to parse.
        ResultList<Task> page = Task.listFromJson(d("{'d':{'results':[{'Id':1,'WorkOrder':null},{'Id':2}]}}"));
        assertEquals(2, page.getItems().size());
        assertNull(page.getItems().get(0).getWorkOrder());
    }

    @Test
    public void taskHistoryShowsInProgressSpacedAndKeepsItsAttachments() throws Exception {
        List<TaskUpdate> updates = TaskUpdate.listFromJson(d("{'d':{'results':["
                + "{'Id':1,'TaskId':7,'TaskStatus':{'Id':2,'Text':'InProgress'},'Comment':'On it','Attachments':{'results':["
                + "{'Id':9,'FileType':'Image','OriginalFileName':'tap.jpg','PhysicalFileName':'p1.jpg','Size':1200}]}},"
                + "{'Id':2,'TaskId':7,'TaskStatus':{'Id':3,'Text':'Completed'},'IsModified':true,"
                + "'DateModified':'/Date(1500000000000)/'}]}}")).getItems();
        // The status text 'InProgress' is displayed as 'In Progress', while 'Completed' stays as
        // sent.
        assertEquals("In Progress", updates.get(0).getStatus().getName());
        TaskUpdate.Attachment photo = updates.get(0).getAttachments().getItems().get(0);
        // FileType is read through getType, and the asserted name is PhysicalFileName rather than
        // OriginalFileName.
        assertEquals(Arrays.asList("Image", "p1.jpg", 1200), Arrays.asList(photo.getType(), photo.getPhysicalFileName(), photo.getSize()));
        // The first update has neither IsModified nor DateModified and gets no edit date; the
        // second has both and gets its date.
        assertNull(updates.get(0).getEditedAt());

        assertEquals("Completed", updates.get(1).getStatus().getName());
        // An update without an Attachments key gets an empty list, not null.
        assertTrue(updates.get(1).getAttachments().getItems().isEmpty());
        assertEquals(CREATED, updates.get(1).getEditedAt().getTimeMillis());
    }

    @Test
    public void unitsCarryTheirExpandedCollectionsAndNotesSortNewestFirst() throws Exception {
        Unit unit = Unit.fromJson(d("{'d':{'Id':20,'PropertyId':10,'Number':'1A','MarketRent':'1200.00','IsVacant':false,"
                + "'Address':{'Id':501,'Line1':'1 Oak St','City':'Springfield','State':'IL','PostalCode':'62701','CountryId':1},"
                + "'BedType':{'Id':2,'Text':'2 beds'},'Leases':{'results':[{'Id':30,'UnitId':20,"
                + "'StartDate':'/Date(1500000000000)/','LeaseType':{'Id':2,'Text':'Fixed'},'Rent':'1200.00'}]},"
                + "'Features':{'results':[{'Id':1,'Text':'Balcony','ForResidential':true}]}}}"));
        // No Size key at all also gives a null size.
        assertNull(unit.getSize());
        assertTrue(unit.getAddress().isValid());
        assertEquals("1 Oak St\nSpringfield, IL 62701", unit.getAddress().toString());
        Lease lease = unit.getLeases().getItems().get(0);
        assertNull(lease.getEndDate());
        // With EndDate absent, getStatus gives ACTIVE for this StartDate.
        assertEquals(Lease.LeaseStatus.ACTIVE, lease.getStatus());
        assertTrue(unit.getFeatures().getItems().get(0).getForResidential());
        assertEquals(850, (int) Unit.fromJson(new JSONObject("{'Id':21,'Size':850}")).getSize());
        // a size sent as null or as a decimal, and collections sent without their results, still parse
        Unit sparse = Unit.fromJson(new JSONObject("{'Id':21,'Size':null,'Features':{}}"));
        assertNull(sparse.getSize());
        assertTrue(sparse.getFeatures().getItems().isEmpty());
        assertEquals(850, (int) Unit.fromJson(new JSONObject("{'Id':21,'Size':850.0}")).getSize());
        // A collection object without results also gives an empty list for NamedEntity.
        assertTrue(NamedEntity.listFromJson(new JSONObject("{}")).getItems().isEmpty());
        // With no Address key, getAddress still returns an object, reported invalid, rather than
        // null.
        assertFalse(Unit.fromJson(new JSONObject("{'Id':21}")).getAddress().isValid());

        // The copy is what gets sorted, so the parsed result's own list is left in its original
        // order.
        List<Note> notes = new ArrayList<>(Note.parseList(d("{'d':{'results':["
                + "{'Id':1,'Description':'old','LastUpdated':'/Date(1400000000000)/','AssociatedEntityType':{'Id':3,'Text':'Unit'}},"
                + "{'Id':2,'Description':'undated'},"
                + "{'Id':3,'Description':'new','LastUpdated':'/Date(1500000000000)/'}]}}")).getItems());
        Collections.sort(notes);
        // The natural order puts the newest LastUpdated first and an undated note last, giving ids
        // 3, 1, 2.
        assertEquals(Arrays.asList(3L, 1L, 2L), Arrays.asList(notes.get(0).getId(), notes.get(1).getId(), notes.get(2).getId()));
        // AssociatedEntityType is read as a typed id, here 3.
        assertEquals(3, notes.get(1).getAssociatedEntityType().getId());

        List<File> files = File.listFromJson(d("{'d':{'results':[{'Id':5,'Title':'Lease.pdf',"
                + "'FileType':{'Id':5,'Text':'pdf'},'LastUpdated':'/Date(1500000000000)/','Size':'2048','Visibility':2}]}}")).getItems();
        // FileType's Id comes back as a long, Size stays the string that was sent, and the numeric
        // Visibility is returned by getSharing as the string "2".
        assertEquals(Arrays.asList(5L, "2048", "2"), Arrays.asList(files.get(0).getFileType().getId(), files.get(0).getSize(),
                files.get(0).getSharing()));
        // An empty object and a null argument both give empty lists rather than null or an
        // exception.
        assertTrue(Note.parseList(new JSONObject("{}")).getItems().isEmpty());
        assertTrue(Note.parseList(null).getItems().isEmpty());
        assertTrue(File.listFromJson(new JSONObject("{}")).getItems().isEmpty());
    }

    @Test
    public void leaseStatusFollowsItsDates() {
        // The dates are relative to the current clock, and 30 days on each side keeps every case
        // well away from a boundary.
        long now = System.currentTimeMillis();
        BDate lastMonth = new BDate(now - 30 * DateUtils.DAY_IN_MILLIS);
        BDate nextMonth = new BDate(now + 30 * DateUtils.DAY_IN_MILLIS);
        // A start in the future gives FUTURE; an end in the past with no start gives PAST.
        assertEquals(Lease.LeaseStatus.FUTURE, Lease.statusOf(nextMonth, null));
        assertEquals(Lease.LeaseStatus.PAST, Lease.statusOf(null, lastMonth));
        assertEquals(Lease.LeaseStatus.ACTIVE, Lease.statusOf(lastMonth, nextMonth));
        // A lease starting and ending at the test's current time still counts as ACTIVE.
        assertEquals(Lease.LeaseStatus.ACTIVE, Lease.statusOf(new BDate(now), new BDate(now)));
        // With no dates at all, the status defaults to ACTIVE.
        assertEquals(Lease.LeaseStatus.ACTIVE, Lease.statusOf(null, null));
    }

    @Test
    public void propertiesAndPeopleReadTheirTypes() throws Exception {
        // property type 0 is an association (entity type 16), any other a rental property (2)
        Property association = Property.fromJson(d("{'d':{'Id':12,'Name':'Harbor View HOA',"
                + "'PropertyType':{'Id':0,'Text':'Association'},'OperatingAccount':{'Id':2,'Name':'Reserve account'},"
                + "'Features':{'results':[]}}}"));
        assertEquals(16, association.getTypeCode());
        // OperatingAccount is read as a nested object with its own name.
        assertEquals("Reserve account", association.getOperatingAccount().getName());
        assertTrue(association.getFeatures().getItems().isEmpty());
        assertEquals(2, Property.fromJson(new JSONObject("{'Id':11,'PropertyType':{'Id':3,'Text':'Single family'}}")).getTypeCode());
        // PropertySummary applies the same type-code mapping as Property.
        assertEquals(16, PropertySummary.parse(new JSONObject("{'Id':12,'Name':'H','PropertyType':{'Id':0,'Text':'Association'}}")).getTypeCode());
        assertEquals(2, PropertySummary.parse(new JSONObject("{'Id':10,'Name':'O','PropertyType':{'Id':1,'Text':'Multi'}}")).getTypeCode());

        // a person's user types come as {"results":[...]} or as OR-ed flags
        Person owner = Person.parse(new JSONObject("{'Id':301,'UserTypes':5}"));
        // UserTypes 5 is read as bit flags: 5 = 4 + 1, so flags 1 and 4 are set and 2 is not.
        assertTrue(owner.hasFlag(1) && owner.hasFlag(4) && !owner.hasFlag(2));
        // With flags 1 and 4 set, getTypeCode reports 1; without UserTypes it gives -1.
        assertEquals(1, owner.getTypeCode());
        assertEquals(-1, Person.parse(new JSONObject("{'Id':301}")).getTypeCode());

        // owned properties: PropertyIdsOwned when sent, else OwnedProperties
        String owned = "{'results':[{'PersonId':301,'PropertyId':10},{'PersonId':301,'PropertyId':11}]}";
        String other = "{'results':[{'PersonId':301,'PropertyId':12}]}";
        // With both keys sent, ids 10 and 11 come from PropertyIdsOwned and the 12 in
        // OwnedProperties is ignored.
        assertEquals(Arrays.asList(10L, 11L), PersonPropertyRelation.toPropertyIds(PersonSummary.parse(new JSONObject(
                "{'Id':301,'PropertyIdsOwned':" + owned + ",'OwnedProperties':" + other + "}")).getPropertyIdsOwned().getItems()));
        // When only OwnedProperties is sent, its ids still come out through getPropertyIdsOwned.
        assertEquals(Arrays.asList(12L), PersonPropertyRelation.toPropertyIds(PersonSummary.parse(new JSONObject(
                "{'Id':301,'OwnedProperties':" + other + "}")).getPropertyIdsOwned().getItems()));
    }

    @Test
    public void peopleKeepTheirAddressesThroughAParcelAndPropertySummariesSortByName() throws Exception {
        Person person = Person.parse(new JSONObject("{'Id':301,'FirstName':'Ron','Address':{'Line1':'1 Oak St'},"
                + "'AlternateAddress':{'Line1':'PO Box 9'},'Comments':'Call first'}"));
        Parcel parcel = Parcel.obtain();
        person.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; without it createFromParcel would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        Person copy = Person.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Both addresses and the comments must survive writeToParcel and CREATOR.
        assertEquals(Arrays.asList("1 Oak St", "PO Box 9", "Call first"), Arrays.asList(copy.getAddress().getLine1(),
                copy.getAlternateAddress().getLine1(), copy.getComments()));

        List<PropertySummary> properties = new ArrayList<>(Arrays.asList(
                PropertySummary.parse(new JSONObject("{'Id':11,'Name':'oak Street'}")),
                PropertySummary.parse(new JSONObject("{'Id':10,'Name':'Maple House'}"))));
        // Sorted by name, so 'Maple House' (id 10) comes first although it was added second.
        Collections.sort(properties);
        assertEquals(10, properties.get(0).getId());
    }

    @Test
    public void sessionsAndSubscribersReadTheirOptionalParts() throws Exception {
        // The subscriber lookup is a bare JSON array with no 'd' envelope, and the second entry
        // has no Culture.
        JSONArray lookup = new JSONArray("[{'Id':1,'Name':'Oak Street','Culture':'en-US','Url':'localhost:8443'},"
                + "{'Id':2,'Name':'Harbor View','Url':'localhost:8444'}]");
        List<Subscriber> subscribers = Subscriber.listFromJson(lookup).getItems();
        assertEquals(Arrays.asList("localhost:8443", "localhost:8444"),
                Arrays.asList(subscribers.get(0).getUrl(), subscribers.get(1).getUrl()));

        // a login without a Subscriber keeps the chosen host; one with it names the host to use
        UserSession session = UserSession.fromJson(new JSONObject("{'UserId':100,'StatusCode':4,'AreRentalsEnabled':true}"));
        assertNull(session.getSubscriber());
        // Without a permissions key, the session's permissions are empty rather than null.
        assertTrue(session.getUserPermissions().getPermissions().isEmpty());
        assertEquals("localhost:8444", UserSession.fromJson(new JSONObject("{'UserId':100,'Subscriber':"
                + lookup.getJSONObject(1) + "}")).getSubscriber().getUrl());
        // A null response gives a null session rather than an exception.
        assertNull(UserSession.fromJson(null));
    }
}
