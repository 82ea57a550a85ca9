/*
 * Tests of PersonRoles and of the editor's validation, run under Robolectric against the fake
 * backend. json builds a minimal person from a user type flag set and the association owner flag.
 * summary and Person.parse turn that JSON into the objects that PersonRoles reads, and levels
 * builds PermissionLevels from item and level pairs. The editor test opens PersonEditorActivity
 * through save for each case, reads the error set on one field, and at the end checks that none of
 * the refused saves reached the server.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.SpringboardActivity;
import com.cyrarex.Buildium.data.PermissionLevels;
import com.cyrarex.Buildium.data.Person;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the people screens rest on: roles, permissions and the editor's validation. */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static JSONObject json(int flags, boolean associationOwner) throws Exception {
        // The id is 400 plus the flags: flags 4 give 404, which the owner's PropertyIdsOwned entry
        // refers to below. The flags become the id of a single UserTypes result.
        return new JSONObject().put("Id", 400 + flags).put("FirstName", "Al").put("LastName", "Able")
                .put("IsAssociationOwner", associationOwner)
                .put("UserTypes", new JSONObject().put("results", new JSONArray().put(new JSONObject().put("Id", flags))));
    }

    private static PersonSummary summary(int flags, boolean associationOwner) throws Exception {
        return PersonSummary.parse(json(flags, associationOwner));
    }

    private static PermissionLevels levels(int... itemAndLevel) {
        PermissionLevels levels = new PermissionLevels();
        // Reads the arguments as item, level pairs; an odd count fails on the missing level with
        // an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < itemAndLevel.length; i += 2) {
            levels.put(itemAndLevel[i], itemAndLevel[i + 1]);
        }
        return levels;
    }

    @After
    public void restoreSpinners() {
        // Cleared after every test so that the spinner property set in the editor test does not
        // stay set for later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void rolesComeFromTheHighestUserTypeFlag() throws Exception {
        // 32 | 2 gives Admin and 2 | 16 gives Staff: the highest set flag decides the name,
        // whatever lower flags are set.
        assertEquals("Admin", PersonRoles.getRoleName(summary(32 | 2, false)));
        assertEquals("Staff", PersonRoles.getRoleName(summary(2 | 16, false)));
        assertEquals("Vendor", PersonRoles.getRoleName(summary(16 | 4, false)));
        assertEquals("Rental owner", PersonRoles.getRoleName(summary(4 | 1, false)));
        assertEquals("Tenant", PersonRoles.getRoleName(summary(1, false)));
        // The association owner flag turns a plain tenant flag into Association owner, and with no
        // flags at all the name falls back to Person.
        assertEquals("Association owner", PersonRoles.getRoleName(summary(1, true)));
        assertEquals("Person", PersonRoles.getRoleName(summary(0, false)));
        assertEquals("Edit association owner", PersonRoles.getEditTitle(Person.parse(json(1, true))));
        // the editor lays out its form by the primary type: staff before owners, owners before vendors and tenants
        assertEquals(2, Person.parse(json(2 | 16, false)).getPrimaryUserType());
        // The primary type is not the highest flag: 4 | 16 | 1 gives 4 even though 16 is set.
        assertEquals(4, Person.parse(json(4 | 16 | 1, false)).getPrimaryUserType());
        assertEquals(16, Person.parse(json(16 | 1, false)).getPrimaryUserType());
    }

    @Test
    public void permissionsDecideWhoIsListedOpenedAndEdited() throws Exception {
        PermissionLevels tenantsOnly = levels(3010, 3);
        // Level 3 on item 3010 allows editing a flag-1 person who is not an association owner, but
        // not an association owner and not a flag-4 person.
        assertTrue(PersonRoles.hasEditPermission(tenantsOnly, summary(1, false)));
        assertFalse(PersonRoles.hasEditPermission(tenantsOnly, summary(1, true)));
        assertFalse(PersonRoles.hasEditPermission(tenantsOnly, summary(4, false)));
        assertTrue(PersonRoles.hasEditPermission(levels(4010, 3), summary(1, true)));
        assertTrue(PersonRoles.hasEditPermission(levels(6060, 4), summary(16, false)));
        assertTrue(PersonRoles.hasEditPermission(levels(9020, 3), summary(2, false)));
        // A null PermissionLevels gives false instead of an exception.
        assertFalse(PersonRoles.hasEditPermission(null, summary(1, false)));

        // view level lists and opens the person, edit level shows the edit action
        PermissionLevels viewOwners = levels(2020, 2);
        // Level 2 on an item gives view but not edit, while the edit cases above pass at level 3
        // or 4.
        assertTrue(PersonRoles.hasViewPermission(viewOwners, summary(4, false)));
        assertFalse(PersonRoles.hasEditPermission(viewOwners, summary(4, false)));
        assertTrue(PersonRoles.hasViewPermission(levels(9020, 2), summary(2, false)));
        // Level 2 on item 9020 covers the flag-2 person but not the flag-16 one.
        assertFalse(PersonRoles.hasViewPermission(levels(9020, 2), summary(16, false)));

        // the list leaves out tenants and rental owners without rentals, association owners without associations
        PermissionLevels all = levels(3010, 3, 4010, 3, 2020, 3, 6060, 3, 9020, 3);
        // A false first boolean hides the flag-1 and flag-4 people who are not association owners,
        // and a false second boolean hides the association owner. Flag-16 and flag-2 people still
        // show with both false.
        assertFalse(PersonRoles.canShowSummary(all, false, true, summary(1, false)));
        assertFalse(PersonRoles.canShowSummary(all, false, true, summary(4, false)));
        assertTrue(PersonRoles.canShowSummary(all, false, true, summary(1, true)));
        assertFalse(PersonRoles.canShowSummary(all, true, false, summary(1, true)));
        assertTrue(PersonRoles.canShowSummary(all, true, false, summary(1, false)));
        assertTrue(PersonRoles.canShowSummary(all, false, false, summary(16, false)));
        assertTrue(PersonRoles.canShowSummary(all, false, false, summary(2, false)));
        // With both booleans true, level 2 on 3010 alone is enough to show a tenant, while level 2
        // on 4010 alone is not.
        assertTrue(PersonRoles.canShowSummary(levels(3010, 2), true, true, summary(1, false)));
        assertFalse(PersonRoles.canShowSummary(levels(4010, 2), true, true, summary(1, false)));
    }

    /** Opens the editor for the person as the overview does, types into it and saves. */
    private static PersonEditorActivity save(SpringboardActivity from, JSONObject person, int field, String text)
            throws Exception {
        // The editor is started straight from the parsed Person, without going through the people
        // list or the overview.
        PersonEditorActivity.start(from, Person.parse(person));
        PersonEditorActivity editor = BackendRule.next(from, PersonEditorActivity.class);
        // A field of 0 saves the form as it was loaded.
        if (field != 0) {
            ((EditText) editor.findViewById(field)).setText(text);
        }
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        return editor;
    }

    private static String error(PersonEditorActivity editor, int id) {
        CharSequence error = ((TextView) editor.findViewById(id)).getError();
        // A field without an error gives null, which lets the test use assertNull for a field that
        // passed.
        return error == null ? null : error.toString();
    }

    @Test
    public void editorRefusesWhatTheFormRequires() throws Exception {
        // spinners tell of their selection on layout, as on a device, not at once (Robolectric's default)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        SpringboardActivity home = SignedIn.springboard("manager@example.com");
        // Each save starts a fresh editor from the JSON, so text typed for one case does not carry
        // into the next.
        JSONObject tenant = json(1, false).put("EmailAddress", "al@example.com");
        assertEquals("First name is required", error(save(home, tenant, R.id.edit_first_name, ""), R.id.edit_first_name));
        assertEquals("Enter a valid email address", error(save(home, tenant, R.id.edit_email_alt, "al@"), R.id.edit_email_alt));

        JSONObject vendor = json(16, false).put("IsCompany", true).put("CompanyName", "Able Co");
        assertEquals("Company name is required", error(save(home, vendor, R.id.edit_company_name, ""), R.id.edit_company_name));

        JSONObject staff = json(2, false).put("Role", new JSONObject().put("Id", 2).put("Text", "Property manager"));
        // The staff JSON has no EmailAddress, so the untouched primary email field is the one that
        // fails.
        assertEquals("Enter a valid email address", error(save(home, staff, 0, null), R.id.edit_email));

        // a company that owns property needs a full address, with a five-digit zip code in the United States
        JSONObject owner = json(4, false).put("IsCompany", true).put("CompanyName", "Able Co")
                .put("PropertyIdsOwned", new JSONObject().put("results", new JSONArray()
                        .put(new JSONObject().put("PersonId", 404).put("PropertyId", 10))));
        // The owner owns property 10 under its own id 404 but has no address, so only the address
        // field fails, and the ownership button carries no error.
        PersonEditorActivity editor = save(home, owner, 0, null);
        assertEquals("Address is required", error(editor, R.id.edit_address_line1));
        assertNull(error(editor, R.id.button_property_ownership));
        // The same JSON now gets a full address whose postal code has three digits; the zip code
        // error is set on edit_address_state_3.
        owner.put("Address", new JSONObject().put("Id", 9).put("Line1", "1 Main St").put("City", "Springfield")
                .put("State", "IL").put("PostalCode", "627").put("CountryId", 244));
        assertEquals("Invalid zip code", error(save(home, owner, 0, null), R.id.edit_address_state_3));

        // None of the refused saves sent an UpdatePerson call to the fake server.
        assertTrue(backend.server.calls().stream().noneMatch(call -> call.endsWith("/UpdatePerson")));
    }
}
