/*
 * Tests the unit screen, its details screen and its lease dialog under Robolectric against the
 * fake server of BackendRule, whose JSON state and call log the tests read and edit. Each test
 * signs in as a seeded user through SignedIn.springboard, opens UnitActivity for a unit id, and
 * waits with idleUntil until the expected texts show, since loading is asynchronous. It then
 * asserts on the visible texts, on the activities that taps start, and on which server calls were
 * or were not made. The helpers reach the lease dialog through its fragment tag and save
 * screenshots as PNG files.
 */
package com.cyrarex.Buildium.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.people.PersonActivity;
import com.cyrarex.Buildium.properties.PropertyActivity;
import com.cyrarex.Buildium.storage.UnitStorage;
import com.cyrarex.Buildium.testing.BackendRule;
import com.cyrarex.Buildium.testing.Screens;
import com.cyrarex.Buildium.testing.SignedIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Native graphics makes Robolectric draw and measure views for real, so the bitmaps that capture
 * saves and the line counts checked on the lease texts come from real layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsTest {
    /**
     * Tests reach the fake server through backend.server: its state holds JSON arrays such as
     * "leases" and "units", and calls() gives the request log that count filters.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void unitOverviewShowsHeaderPhotoAndLeasePanel() {
        SignedIn.springboard("manager@example.com");
        // The locale is changed only after sign-in and the start-up sync, so it applies to the
        // unit screen, whose amounts must still read "$350.00" with ASCII digits.
        Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
        UnitActivity unit = openUnit(20);
        ImageView photo = unit.findViewById(R.id.image_photo);
        // The balance and the photo arrive separately, so the wait covers both before the
        // screenshot and the text checks.
        BackendRule.idleUntil(() -> texts(unit).contains("$350.00") && photo.getDrawable() instanceof BitmapDrawable);
        Screens.capture(unit, "J16-unit");
        assertTrue(texts(unit).containsAll(Arrays.asList("Oak Street Apartments - 1A", "2 beds, 1 bath",
                "12 Oak Street\nSpringfield, IL 62701", "ACTIVE lease", "$350.00", "People", "Notes")));
        // For the manager the late fees of lease 700 are requested;
        // leaseBalanceAndLateFeeFollowPermissions expects none for a user without that right.
        assertTrue(count("LeaseLateFees(700)") > 0);

        photo.performClick();
        // The photo's tap passes the unit's own id, 20, as "holder_id".
        assertEquals(20L, shadowOf(unit).getNextStartedActivity().getLongExtra("holder_id", 0));
    }

    @Test
    public void unitDetailsShowSizeRentAndDescription() {
        SignedIn.springboard("manager@example.com");
        UnitActivity unit = openUnit(20);
        BackendRule.idleUntil(() -> texts(unit).contains("2 beds, 1 bath"));
        unit.findViewById(R.id.button_details).performClick();
        UnitDetailsActivity details = BackendRule.next(unit, UnitDetailsActivity.class);
        Screens.capture(details, "J17-unit-details");
        // "Corner unit\n\n" must match a shown text exactly, trailing newlines included, because
        // containsAll compares whole strings.
        assertTrue(texts(details).containsAll(Arrays.asList("Oak Street Apartments - 1A", "2 beds, 1 bath",
                "750 sq ft", "$1200.00", "Description", "Corner unit\n\n")));
    }

    @Test
    public void leaseDialogShowsTermsAndOpensUnitPropertyAndTenant() {
        SignedIn.springboard("manager@example.com");
        UnitActivity unit = openUnit(20);
        View dialog = openLease(unit);
        capture(dialog, "J18-lease");
        assertTrue(dialogTexts(unit).containsAll(Arrays.asList("ACTIVE lease", "Fixed", "$350.00", "$1200.00",
                "$50.00 after 5 days", "Oak Street Apartments - 1A")));

        dialog.findViewById(R.id.button_unit).performClick();
        assertEquals(UnitActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.button_property).performClick();
        Intent property = shadowOf(unit).getNextStartedActivity();
        assertEquals(PropertyActivity.class.getName(), property.getComponent().getClassName());
        // 10 is the property of unit 20, the same id the gone-unit test clears from storage.
        assertEquals(10L, property.getLongExtra("extra_property_id", 0));
        ListView list = (ListView) lease(unit).getView();
        // The tenant's row is searched for because its position in the list is not fixed; the
        // click uses that row's position i.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("Tess Tenant")) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        // If no row held "Tess Tenant", nothing was started and getNextStartedActivity gives null,
        // so the test fails here.
        assertEquals(PersonActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leaseDialogOfALeaseEndingSoonShowsItsTextsWhole() throws Exception {
        SignedIn.springboard("manager@example.com");
        // The start-up sync has already run, so this edit reaches the screen only through requests
        // made once the unit opens.
        JSONArray leases = backend.server.state.getJSONArray("leases");
        for (int i = 0; i < leases.length(); i++) {
            if (leases.getJSONObject(i).getLong("Id") == 700) {
                // 10 * 86400000 ms is 864,000,000 ms, ten days after now, written in the server's
                // "/Date(ms)/" form.
                leases.getJSONObject(i).put("EndDate", "/Date(" + (System.currentTimeMillis() + 10 * 86400000L) + ")/");
            }
        }
        UnitActivity unit = openUnit(20);
        View dialog = openLease(unit);
        capture(dialog, "J18-lease-ending-soon");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_lease_flag).getVisibility());
        for (int id : new int[] {R.id.text_lease_active, R.id.text_lease_date}) {
            TextView text = dialog.findViewById(id);
            // The text itself is the failure message, so a wrapped line shows which string did not
            // fit.
            assertEquals(text.getText().toString(), 1, text.getLineCount());
        }
        assertEquals("ACTIVE lease", ((TextView) dialog.findViewById(R.id.text_lease_active)).getText().toString());
    }

    @Test
    public void leaseDialogOfAUnitGoneFromStoreAndServerShowsTheLeaseAlone() throws Exception {
        SignedIn.springboard("manager@example.com");
        UnitActivity unit = openUnit(20);
        BackendRule.idleUntil(() -> texts(unit).contains("$350.00"));
        // then neither the stored data nor the server knows the unit: the lease shows without it
        new UnitStorage(unit).replaceForProperty(new JSONArray(), 10);
        JSONArray units = backend.server.state.getJSONArray("units");
        // The loop runs backwards so that removing index i does not shift entries still to be
        // checked.
        for (int i = units.length() - 1; i >= 0; i--) {
            if (units.getJSONObject(i).getLong("Id") == 20) {
                units.remove(i);
            }
        }
        unit.findViewById(R.id.bubble_lease).performClick();
        // The wait ends only after a second request for unit 20 and after the dialog's loader 1
        // has finished, so the checks below see the dialog's final state rather than a half-loaded
        // one.
        BackendRule.idleUntil(() -> count("Units(20)") == 2 && lease(unit).getLoaderManager().getLoader(1) != null
                && !lease(unit).getLoaderManager().hasRunningLoaders());
        BackendRule.idleUntil(() -> dialogTexts(unit).contains("Fixed"));
        // The lease terms ("Fixed") show while the tenant, who comes with the unit, does not.
        assertFalse(dialogTexts(unit).contains("Tess Tenant"));
    }

    @Test
    public void leaseBalanceAndLateFeeFollowPermissions() {
        // balance without late fee rights: the balance shows, the late fee is not asked for
        SignedIn.springboard("rentals@example.com");
        UnitActivity unit = openUnit(20);
        BackendRule.idleUntil(() -> texts(unit).contains("$350.00"));
        // This user still sees the $350.00 balance, yet no late-fee request was made.
        assertEquals(0, count("LeaseLateFees(700)"));
    }

    @Test
    public void leasePanelHiddenWithoutBalanceRights() {
        SignedIn.springboard("viewer@example.com");
        UnitActivity unit = openUnit(20);
        // Waiting for the progress view to be GONE as well makes sure loading is over, so the
        // absent lease panel below is a real result and not just early.
        BackendRule.idleUntil(() -> texts(unit).contains("2 beds, 1 bath")
                && unit.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertFalse(texts(unit).contains("ACTIVE lease"));
        // No financials request for lease 700 was made at all.
        assertEquals(0, count("LeaseFinancials(700)"));
    }

    @Test
    public void associationUnitShowsOwnershipAccount() {
        SignedIn.springboard("manager@example.com");
        UnitActivity unit = openUnit(23);
        BackendRule.idleUntil(() -> texts(unit).contains("ACTIVE ownership account"));
        assertTrue(texts(unit).contains("$0.00"));
        // Unit 23 shows an ownership account with a $0.00 balance, and its late fees are fetched
        // through lease 701.
        assertTrue(count("LeaseLateFees(701)") > 0);
    }

    private int count(String call) {
        // A suffix match: any logged call that ends in the given text counts, whatever path comes
        // before it.
        return (int) backend.server.calls().stream().filter(c -> c.endsWith(call)).count();
    }

    /** Taps the unit's lease bubble once its balance shows, and returns the dialog once it lists the tenant. */
    private static View openLease(UnitActivity unit) {
        BackendRule.idleUntil(() -> texts(unit).contains("$350.00"));
        unit.findViewById(R.id.bubble_lease).performClick();
        BackendRule.idleUntil(() -> dialogTexts(unit).contains("Tess Tenant"));
        // The dialog window's decor view is returned so that tests can find its buttons and
        // capture it.
        return lease(unit).getDialog().getWindow().getDecorView();
    }

    private static DialogFragment lease(UnitActivity unit) {
        // findFragmentByTag gives null while no dialog with this tag has been shown.
        return (DialogFragment) unit.getSupportFragmentManager().findFragmentByTag("view-lease");
    }

    private static List<String> dialogTexts(UnitActivity unit) {
        DialogFragment dialog = lease(unit);
        // An empty list while the fragment or its dialog is not there yet lets idleUntil poll this
        // before the dialog opens.
        return dialog == null || dialog.getDialog() == null ? Arrays.asList()
                : Screens.texts(dialog.getDialog().getWindow().getDecorView());
    }

    private static void capture(View view, String name) {
        // The view must already be laid out: a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // target/screens must exist, or the stream cannot be opened; that IOException becomes an
        // AssertionError and fails the test.
        try (FileOutputStream out = new FileOutputStream(new File("target/screens/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> texts(Activity activity) {
        // Only the activity's own window is read; a dialog has a window of its own, which is why
        // dialogTexts exists.
        return Screens.texts(activity.getWindow().getDecorView());
    }

    static UnitActivity openUnit(long id) {
        // The id goes in as a long extra, so openUnit(20) sends 20L; setup() runs the activity
        // through creation to resumed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitActivity.class).putExtra("extra_unit_id", id);
        return Robolectric.buildActivity(UnitActivity.class, intent).setup().get();
    }
}
