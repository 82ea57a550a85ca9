/*
 * Mutable, serializable contact holder that is filled only through its setters, since it has no
 * JSON parsing. It meets the Labeled contract from its numeric id, not from its name fields.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;

public class ContactRecord implements Labeled, Serializable {

    private long id = -1;
    private String firstName = "";
    private String lastName = "";
    private String email = "";

    public ContactRecord() {
        // Nothing to do
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The flag is ignored, so the display text is always the same as getName().
     */
    @Override
    public String getDisplayName(boolean includeCode) {
        return getName();
    }

    /**
     * The Labeled name is the id as text, so a record whose id was never set reports "-1"; the
     * first and last names play no part.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }

    public String getFirstName() {
        return firstName;
    }

   public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

   public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

   public void setEmail(String email) {
        this.email = email;
    }

   public void setId(long id) {
        this.id = id;
    }

}
