/*
 * Declares a single test that decides whether an item is accepted.
 */
package com.cyrarex.Buildium.storage;

public interface Filter<T> {
    boolean accept(T item);
}
