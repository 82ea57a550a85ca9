/*
 * Orders Labeled items by their display names so that embedded numbers sort by value, for example
 * "Unit 9" before "Unit 10". compareNames walks both names in step and skips blanks and zeros. It
 * hands each pair of digit runs to compareNumericRuns and otherwise compares single characters
 * after upper-casing them. The name order preference is read once in the constructor, so one
 * comparator uses the same name format for every comparison it makes.
 */
package com.cyrarex.Buildium.utils;

import com.cyrarex.Buildium.data.Labeled;
import com.cyrarex.Buildium.storage.SignInPrefs;

import java.util.Comparator;

// Case-insensitive natural ordering: leading blanks and zeros are skipped and digit runs compare by value
public class AlphanumericComparator<T extends Labeled> implements Comparator {

    private final boolean firstNameFirst;

    public AlphanumericComparator() {
        firstNameFirst = SignInPrefs.getPersonNameOrder() == SignInPrefs.NameOrder.FIRST_NAME_FIRST;
    }

    @Override
    public int compare(Object first, Object second) {
        // Both arguments are cast to Labeled, so an object of any other type fails with
        // ClassCastException.
        return compareNames((T)first, (T)second);
    }

    public int compareNames(T first, T second) {
        String s1 = first.getDisplayName(firstNameFirst);
        String s2 = second.getDisplayName(firstNameFirst);
        int digitsLeft, s1_idx = 0, s2_idx = 0, result;
        char c1, c2;

        while (true) {
            // Counts the zeros just skipped and resets the count on a blank. The counts only
            // decide the result when both names end right after the skipped run: "A0" against "A"
            // returns 1 - 0 = 1.
            for (c1 = charAtOrNul(s1, s1_idx), digitsLeft = 0;
                    Character.isSpaceChar(c1) || c1 == '0'; c1 = charAtOrNul(s1, ++s1_idx)) {
                digitsLeft = c1 == '0' ? digitsLeft + 1 : 0;
            }
            for (c2 = charAtOrNul(s2, s2_idx), result = 0;
                    Character.isSpaceChar(c2) || c2 == '0'; c2 = charAtOrNul(s2, ++s2_idx)) {
                result = c2 == '0' ? result + 1 : 0;
            }

            // Only a non-zero numeric result returns here. Equal runs fall through and are then
            // matched one character at a time.
            if (Character.isDigit(c1) && Character.isDigit(c2) &&
                    (result = compareNumericRuns(s1.substring(s1_idx), s2.substring(s2_idx))) != 0) {
                return result;
            }

            // charAtOrNul yields 0 past the end, so two zeros mean both names are used up.
            if (c1 == 0 && c2 == 0) {
                return digitsLeft - result;
            } else if (Character.toUpperCase(c1) < Character.toUpperCase(c2)) {
                return -1;
            } else if (Character.toUpperCase(c1) > Character.toUpperCase(c2)) {
                return 1;
            }

            s1_idx++;
            s2_idx++;
        }
    }

    /**
     * Compares two digit runs by value without parsing them. The shorter run is smaller, and for
     * equal lengths the first differing digit decides: "123" against "45" gives 1, and "12"
     * against "13" gives -1.
     */
    private static int compareNumericRuns(String str1, String str2) {
        int diff_val = 0, idx1 = 0, idx2 = 0;
        char c1, c2;

        while (true) {
            c1 = charAtOrNul(str1, idx1);
            c2 = charAtOrNul(str2, idx2);

            if (!Character.isDigit(c1) && !Character.isDigit(c2)) {
                return diff_val;
            } else if (!Character.isDigit(c1)) {
                return -1;
            } else if (!Character.isDigit(c2)) {
                return 1;
            } else if (c1 < c2) {
                if (diff_val == 0) {
                    diff_val = -1;
                }
            } else if (c1 > c2) {
                if (diff_val == 0) {
                    diff_val = 1;
                }
            } else if (c1 == 0 && c2 == 0) {
                return diff_val;
            }

            idx1++;
            idx2++;
        }
    }

    /**
     * Returns 0 past the end, which the callers take as the end of the string.
     */
    private static char charAtOrNul(String s, int i) {
        return i >= s.length() ? 0 : s.charAt(i);
    }
}
