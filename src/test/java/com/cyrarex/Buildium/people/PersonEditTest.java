/*
 * Robolectric tests that the person editor refuses bad input and that what it saves reaches the
 * fake server, local storage and the screens. updates counts the UpdatePerson calls the server
 * saw, and choose sets the checked properties in the props dialog. edit waits for a loaded
 * overview and taps Edit, and stored reads a person's JSON back from the server state. Both tests
 * save through the action bar's custom save view and wait for the editor to finish before they
 * read any results.
 */
package com.cyrarex.Buildium.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrarex.Buildium.IdSpinnerAdapter;
import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.storage.PersonStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonEditTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private static long updates(BackendRule backend) {
        return backend.server.calls().stream().filter(call -> call.endsWith("/UpdatePerson")).count();
    }

    /** Picks the named properties in the property dialog that the button opens, and saves the choice. */
    private static void choose(PersonEditorActivity editor, Button button, String... names) {
        // The click shows the dialog; idling the main looper lets its fragment transaction run, so
        // findFragmentByTag can find it.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) editor.getFragmentManager().findFragmentByTag("props")).getView();
        ListView properties = dialog.findViewById(android.R.id.list);
        for (int i = 0; i < properties.getCount(); i++) {
            // Each row is checked exactly when its text is among the names. Names not in the list
            // are ignored, and passing no names clears every box.
            properties.setItemChecked(i, Arrays.asList(names).contains(properties.getItemAtPosition(i).toString()));
        }
        dialog.findViewById(R.id.button_save).performClick();
        // Idled again so the dialog's save reaches the editor before the caller reads the button.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorRefusesBadInputAndSavesWhatIsReadBackAndShown() {
        PeopleActivity people = PeopleListTest.openPeople();
        ListView list = people.getListView();
        // The same plus one as in PeopleListTest.openPerson. The overview is then built by hand
        // from the started intent, so the test holds its controller for the pause and resume at
        // the end.
        int position = PeopleListTest.rows(list).indexOf("Ron Owner") + 1;
        list.performItemClick(list, position, position);
        ActivityController<PersonActivity> overview = Robolectric.buildActivity(PersonActivity.class,
                shadowOf(people).getNextStartedActivity()).setup();
        PersonActivity person = overview.get();
        // Edit is tapped only after both the details button and the edit item are enabled.
        BackendRule.idleUntil(() -> person.findViewById(R.id.button_details).isEnabled() && shadowOf(person)
                .getOptionsMenu().findItem(R.id.action_edit).isEnabled());
        shadowOf(person).clickMenuItem(R.id.action_edit);
        PersonEditorActivity editor = BackendRule.next(person, PersonEditorActivity.class);
        Screens.capture(editor, "person_edit");
        EditText email = editor.findViewById(R.id.edit_email);
        assertEquals("ron@example.com", email.getText().toString());

        email.setText("ron@example");
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        // The save attempt sets the error on the email field itself, and the editor stays open.
        assertEquals("Enter a valid email address", email.getError().toString());

        email.setText("ronald@example.com");
        ((EditText) editor.findViewById(R.id.edit_first_name)).setText("Ronald");
        Button ownership = editor.findViewById(R.id.button_property_ownership);
        // Choosing no names unchecks all of the owner's properties. The save then refuses with an
        // error on the button, and no server call is made.
        choose(editor, ownership);
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        assertEquals("Select at least one property", ownership.getError().toString());
        assertEquals(0, updates(backend));

        choose(editor, ownership, "Maple House");
        // The button label counts the chosen properties.
        assertEquals("1 property owned", ownership.getText().toString());
        editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        BackendRule.idleUntil(editor::isFinishing);
        assertEquals(1, updates(backend));
        // PersonStorage reads the locally stored summary for id 301. Its single owned property is
        // 11, the property behind the Maple House row.
        PersonSummary saved = new PersonStorage(person).getById(301);
        assertEquals("ronald@example.com", saved.getEmail());
        assertEquals(11, saved.getPropertyIdsOwned().getItems().get(0).getPropertyId());
        assertEquals(1, saved.getPropertyIdsOwned().getItems().size());

        // After a pause and resume, the wait checks that the overview shows the saved first name.
        overview.pause().resume();
        BackendRule.idleUntil(() -> "Ronald Owner".equals(((TextView) person.findViewById(R.id.text_name)).getText().toString()));
    }

    /** Opens the person from the People tile and taps Edit once the person's details are in. */
    private static PersonEditorActivity edit(PersonActivity person) {
        BackendRule.idleUntil(() -> person.findViewById(R.id.button_details).isEnabled() && shadowOf(person)
                .getOptionsMenu().findItem(R.id.action_edit).isEnabled());
        shadowOf(person).clickMenuItem(R.id.action_edit);
        return BackendRule.next(person, PersonEditorActivity.class);
    }

    @Test
    public void savingOtherFieldsKeepsTheAddressStateAndBirthdayAnotherCountryClearsTheStateFieldsSaveUnderTheirHints() throws Exception {
        // Adds Netherlands with id 154 to the server's country lookups before any screen loads
        // them, so the spinner can select it later.
        backend.server.state.getJSONObject("lookups").getJSONArray("Countries")
                .put(new JSONObject().put("Id", 154).put("Text", "Netherlands"));
        PersonActivity person = PeopleListTest.openPerson(PeopleListTest.openPeople(), "Tess Tenant");
        PersonEditorActivity editor = edit(person);
        ((EditText) editor.findViewById(R.id.edit_comments)).setText("Pays early");
        // The default zone is swapped only around the save click and restored in finally, so a
        // failing click does not leave it changed for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago")); // a device west of GMT
        try {
            editor.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        BackendRule.idleUntil(editor::isFinishing);
        // Comments, the address state and the birthday are read from the server's copy. The save
        // must send the untouched fields back unchanged, and the birthday must match exactly
        // despite the zone west of GMT.
        assertEquals("Pays early", stored(300).getString("Comments"));
        assertEquals("IL", stored(300).getJSONObject("Address").getString("State"));
        assertEquals("/Date(631152000000)/", stored(300).getString("DateOfBirth"));

        PersonEditorActivity again = edit(person);
        EditText state = again.findViewById(R.id.edit_address_state_2);
        assertEquals("IL", state.getText().toString());
        Spinner country = again.findViewById(R.id.spinner_address_country);
        // Selecting country 43 through the adapter's id lookup clears the state field that held IL
        // once the looper has run.
        country.setSelection(((IdSpinnerAdapter<?>) country.getAdapter()).getPositionForId(43));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", state.getText().toString());

        // a country whose form asks for the postal code, then the city, then the province
        country.setSelection(((IdSpinnerAdapter<?>) country.getAdapter()).getPositionForId(154));
        shadowOf(Looper.getMainLooper()).idle();
        // The three fields are matched by hint rather than by id, since the layout for the new
        // country changes which field asks for what. A hint that is neither City nor Province gets
        // the postal code.
        for (int id : new int[] {R.id.edit_address_state_1, R.id.edit_address_state_2, R.id.edit_address_state_3}) {
            EditText field = again.findViewById(id);
            String hint = field.getHint().toString();
            field.setText(hint.equals("City") ? "Amsterdam" : hint.equals("Province") ? "Noord-Holland" : "1011 AB");
        }
        again.getActionBar().getCustomView().findViewById(R.id.actionbar_save).performClick();
        BackendRule.idleUntil(again::isFinishing);
        JSONObject address = stored(300).getJSONObject("Address");
        assertEquals(Arrays.asList("Amsterdam", "Noord-Holland", "1011 AB"), Arrays.asList(address.getString("City"),
                address.getString("State"), address.getString("PostalCode")));
    }

    /**
     * Scans the server's people array for the first entry with a matching Id and returns null if
     * none has it.
     */
    private JSONObject stored(long id) throws Exception {
        JSONArray people = backend.server.state.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) {
            if (people.getJSONObject(i).getLong("Id") == id) {
                return people.getJSONObject(i);
            }
        }
        return null;
    }
}
