/*
 * Tests the sort order of AlphanumericComparator on Labeled items. The helpers sort the items and
 * return their getName values in order, wrapping plain names as TypeIdText with their positions as
 * ids. compare pits two names directly. For people, the order follows the name order saved in
 * SignInPrefs.
 */
package com.cyrarex.Buildium.utils;

import static org.junit.Assert.assertEquals;

import com.cyrarex.Buildium.data.Labeled;
import com.cyrarex.Buildium.data.PersonSummary;
import com.cyrarex.Buildium.data.TypeIdText;
import com.cyrarex.Buildium.storage.SignInPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The order of units, search results and properties to choose: number-aware, blind to case. */
@RunWith(RobolectricTestRunner.class)
public class AlphanumericComparatorTest {

    private static List<String> sorted(Labeled... items) {
        List<Labeled> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, new AlphanumericComparator());
        List<String> names = new ArrayList<>();
        for (Labeled item : list) {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> sorted(String... names) {
        Labeled[] items = new Labeled[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = new TypeIdText(i, names[i]);
        }
        return sorted(items);
    }

    private static int compare(String first, String second) {
        // The ids differ (1 and 2), so a result of 0 shows that the names alone decide and the ids
        // break no ties.
        return new AlphanumericComparator().compare(new TypeIdText(1, first), new TypeIdText(2, second));
    }

    @Test
    public void digitRunsCompareByValueAndLettersIgnoreCase() {
        // Digit runs compare as numbers: 9 < 10 puts "Unit 9B" ahead of "Unit 10", though '1'
        // sorts before '9' as a character. "Unit 10" precedes "Unit 10A" as its prefix.
        assertEquals(Arrays.asList("Unit 2", "Unit 9B", "Unit 10", "Unit 10A", "Unit 100"),
                sorted("Unit 100", "Unit 10A", "Unit 2", "Unit 10", "Unit 9B"));
        // Case is ignored, so "a13" falls between "A12" and "A21" by 12 < 13 < 21.
        assertEquals(Arrays.asList("A12", "a13", "A21", "b3"), sorted("A21", "b3", "a13", "A12"));
        // "Oak" comes before "Oak Street" because it is a prefix of it.
        assertEquals(Arrays.asList("apple", "Banana", "cherry", "Oak", "Oak Street"),
                sorted("Oak Street", "cherry", "Banana", "Oak", "apple"));
        // blanks and leading zeros are skipped
        assertEquals(0, compare("Lot 007", "Lot 7"));
        // Leading blanks and the blank inside are skipped, so "  Lot7" equals "Lot 7".
        assertEquals(0, compare("  Lot7", "Lot 7"));
        assertEquals(0, compare("harbor", "HARBOR"));
    }

    @Test
    public void peopleSortByTheChosenNameOrder() throws Exception {
        PersonSummary amy = PersonSummary.parse(new JSONObject("{'Id':1,'FirstName':'Amy','LastName':'Young'}"));
        PersonSummary zed = PersonSummary.parse(new JSONObject("{'Id':2,'FirstName':'Zed','LastName':'Adams'}"));
        assertEquals(Arrays.asList("Amy Young", "Zed Adams"), sorted(zed, amy));
        SignInPrefs.setPersonNameOrder(SignInPrefs.NameOrder.LAST_NAME_FIRST.getKey());
        // getName still gives first name first, yet the order now follows last names (Adams before
        // Young), so people are not ordered by getName alone.
        assertEquals(Arrays.asList("Zed Adams", "Amy Young"), sorted(amy, zed));
    }
}
