/*
 * Rows of the sectioned person and property lists. Each row draws itself like any DetailAdapter
 * row and sorts by its title (toString), ignoring case.
 */
package com.cyrarex.Buildium.views;

public class SectionedArrayAdapter
{
    public abstract static class ListItem implements DetailAdapter.ListItem, Comparable<ListItem>
    {
        @Override
        public int compareTo(ListItem other)
        {
            return String.CASE_INSENSITIVE_ORDER.compare(toString(), other.toString());
        }
    }
}
