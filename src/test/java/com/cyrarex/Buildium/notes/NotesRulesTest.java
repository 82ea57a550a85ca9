/*
 * Checks EntityTypeResolver's permission rules for adding, editing and deleting notes, how note
 * and file requests build their URL from an entity type and id, and how a note's entity is
 * labelled from local storage. Permission maps are built by hand with levels(). People are parsed
 * as PersonSummary from JSON whose UserTypes Id combines role flags with bitwise or, so one person
 * can hold several roles.
 */
package com.cyrarex.Buildium.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrarex.Buildium.api.FileRequests;
import com.cyrarex.Buildium.api.NoteRequests;
import com.cyrarex.Buildium.data.Note;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesRulesTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Takes alternating item and level values, so the count must be even.
     */
    private static PermissionLevels levels(int... itemAndLevel) {
        PermissionLevels levels = new PermissionLevels();
        for (int i = 0; i < itemAndLevel.length; i += 2) {
            levels.put(itemAndLevel[i], itemAndLevel[i + 1]);
        }
        return levels;
    }

    private static PersonSummary person(int userTypes, boolean associationOwner) throws Exception {
        // Builds the JSON a person needs here: an id, the association-owner flag and one UserTypes
        // entry inside a results array.
        return PersonSummary.parse(new JSONObject().put("Id", 1).put("IsAssociationOwner", associationOwner)
                .put("UserTypes", new JSONObject().put("results", new org.json.JSONArray()
                        .put(new JSONObject().put("Id", userTypes)))));
    }

    @Test
    public void whoMayAddEditOrDeleteANote() throws Exception {
        // Grants: 2010 edit, 4050 view, 3010 edit, 4010 full, 2020 view.
        PermissionLevels levels = levels(2010, 3, 4050, 2, 3010, 3, 4010, 4, 2020, 2);

        // rental properties and their units need edit on 2010, associations and their units on 4050
        assertTrue(EntityTypeResolver.hasEditLevel(levels, 2, false));
        // Type 3 passes with edit on 2010, while type 16 fails against view-only 4050.
        assertTrue(EntityTypeResolver.hasEditLevel(levels, 3, false));
        assertFalse(EntityTypeResolver.hasEditLevel(levels, 16, false));
        // The boolean true makes type 3 fail despite the same grants.
        assertFalse(EntityTypeResolver.hasEditLevel(levels, 3, true));
        // View level 2 on 2010 is not enough to edit.
        assertFalse(EntityTypeResolver.hasEditLevel(levels(2010, 2), 2, false));
        // deleting needs the full level
        assertFalse(EntityTypeResolver.hasFullLevel(levels, 2, false));
        // The only full grant is 4010 at 4, so type 6 passes through it while type 2, with edit on
        // 2010, does not.
        assertTrue(EntityTypeResolver.hasFullLevel(levels, 6, false));

        // a person's notes go by the role with the highest level: tenant 5, association owner 6
        long tenantAndOwner = EntityTypeResolver.findHighestLevelTypeId(levels, person(1 | 4, false));
        // With these grants the 1|4 person resolves to 5; with only 2020 at edit the same person
        // resolves to 1, so the chosen type follows which role's item has the higher level.
        assertEquals(5, tenantAndOwner);
        assertTrue(EntityTypeResolver.hasEditLevel(levels, tenantAndOwner, false));
        // The association-owner flag makes a person of user type 1 resolve to 6.
        assertEquals(6, EntityTypeResolver.findHighestLevelTypeId(levels, person(1, true)));
        assertEquals(1, EntityTypeResolver.findHighestLevelTypeId(levels(2020, 3), person(1 | 4, false)));
        // staff notes can be read but not added to
        long staff = EntityTypeResolver.findHighestLevelTypeId(levels, person(2, false));
        // User type 2 resolves to 14, which has no edit grant here.
        assertEquals(14, staff);
        assertFalse(EntityTypeResolver.hasEditLevel(levels, staff, false));
    }

    @Test
    public void entityTypesRouteToPropertiesUnitsOrPeople() {
        // Each pair is an entity type and id: types 2 and 16 go to Properties, 3 to Units, and 5,
        // 1 and 7 to People, with the id in parentheses.
        long[][] typeAndId = {{2, 10}, {16, 12}, {3, 20}, {5, 300}, {1, 301}, {7, 303}};
        String[] paths = {"Property.svc/Properties(10)", "Property.svc/Properties(12)", "Property.svc/Units(20)",
                "People.svc/People(300)", "People.svc/People(301)", "People.svc/People(303)"};
        for (int i = 0; i < paths.length; i++) {
            // Only the request's URL is read; the listeners do nothing.
            String notes = NoteRequests.getNotes(typeAndId[i][0], typeAndId[i][1], response -> { }, null).getUrl();
            String files = FileRequests.getFileList(typeAndId[i][0], typeAndId[i][1], response -> { }, null).getUrl();
            // Notes and files share the entity path and append /Notes or /Files with a JSON format
            // parameter.
            assertTrue(notes, notes.endsWith("/Manager/DataServices/Public/" + paths[i] + "/Notes?$format=JSON"));
            assertTrue(files, files.endsWith("/Manager/DataServices/Public/" + paths[i] + "/Files?$format=JSON"));
        }
    }

    @Test
    public void unitAndResidentNotesAreLabelledFromStorage() throws Exception {
        // Signing in through the springboard runs the sync that stores the units the labels depend
        // on.
        SignedIn.springboard("manager@example.com");
        // Units 23 and 20 differ only in the kind of property they belong to, so the label comes
        // from the stored unit's property.
        assertEquals("Association unit", noteLabel(3, 23)); // Lot 7 of Harbor View HOA
        assertEquals("Rental unit", noteLabel(3, 20)); // 1A of Oak Street Apartments
        // a resident's note whose person is not stored on the device yet
        assertEquals("Tenant", noteLabel(5, 399));
    }

    private static String noteLabel(int entityType, long entityId) throws Exception {
        // A note carrying just the entity id and its type, the two values the label depends on
        // here.
        Note note = Note.parse(new JSONObject().put("AssociatedEntityId", entityId)
                .put("AssociatedEntityType", new JSONObject().put("Id", entityType)));
        return EntityTypeResolver.resolveEntityLabel(RuntimeEnvironment.getApplication(), note);
    }
}
