package com.cyrarex.Buildium.data;

/**
 * Container for ordering heterogeneous data: entries sort by category, then by title (both case-insensitive).
 *
 * @param <T> wrapped value/entity
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SortableEntry<T> implements Comparable {

    private final T value;
    private final String key;
    private final String title;
    private final String category;
    private final int sortOrder;
    private final String detail;

    /** Creates a new SortableEntry instance with full identity specification */
    public static <T> SortableEntry<T> create(T value, String key, String detail, String title, String category, int sortOrder) {
        return new SortableEntry<>(value, key, detail, category, title, sortOrder);
    }

    /** Creates a new SortableEntry instance where the title is the key */
    public static <T> SortableEntry<T> create(T value, String key, String detail, String category, int sortOrder) {
        return new SortableEntry<>(value, key, detail, category, key, sortOrder);
    }

    /** Creates a new SortableEntry instance where the value, key, category, and title are identical */
    public static SortableEntry<String> create(String valueKeyCatTitle, String detail, int sortOrder) {
        return new SortableEntry<>(valueKeyCatTitle, valueKeyCatTitle, detail, valueKeyCatTitle, valueKeyCatTitle, sortOrder);
    }

    /** Cargo accessor */
    public T getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public String getDetail() {
        return detail;
    }

    /** Category accessor */
    public String getCategory() {
        return category;
    }

    /**
     * Order accessor
     * @return sort order
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /** Convenience, provides simpler access to the entry's key's hash */
    public long getKeyHash() {
        return key.hashCode();
    }

    /**
     * Simplified typesafe comparison, by category and then by title
     * @param other entry to compare with
     */
    public int compareWith(SortableEntry<?> other) {
        int catDiff = this.category.compareToIgnoreCase(other.category);
        return catDiff == 0 ? this.title.compareToIgnoreCase(other.title) : catDiff;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s %s %s", category, title, key, detail);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (!(obj instanceof SortableEntry)) {
            result = false;
        }
        else if (obj != this) {
            SortableEntry<?> rhs = (SortableEntry<?>)obj;
            if (!rhs.value.equals(this.value)) result = false;
            else if (!rhs.key.equals(this.key)) result = false;
            else if (!rhs.detail.equals(this.detail)) result = false;
            else if (!rhs.category.equals(this.category)) result = false;
            else if (!rhs.title.equals(this.title)) result = false;
            else if (rhs.sortOrder != this.sortOrder) result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(Object o) {
        return compareWith((SortableEntry<?>)o);
    }

    private SortableEntry(T value, String key, String detail, String category, String title, int sortOrder) {
        this.value = value;
        this.key = key;
        this.detail = detail;
        this.category = category;
        this.title = title;
        this.sortOrder = sortOrder;
    }
}
