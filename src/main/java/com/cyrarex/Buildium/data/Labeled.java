package com.cyrarex.Buildium.data;

/**
 * Scaffolding interface to display text for a value
 */
public interface Labeled {

    long getId();

    String getName();

    String getDisplayName(boolean nameFirst);

}
