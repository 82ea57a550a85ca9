package com.cyrarex.Buildium.storage;

public interface Filter2<T> {
    boolean accept(T item);
}
