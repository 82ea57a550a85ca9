package com.cyrarex.Buildium.data;

import java.io.Serializable;

/**
 * Labeled, JSON-convertible entity that carries a type code
 */
public interface TypedEntity extends Labeled, JsonConvertible, Serializable {
    /** Numeric identifier for the entity's type */
    long getTypeCode();
}
