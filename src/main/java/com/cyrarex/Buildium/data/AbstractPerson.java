/*
 * Read-only view of a person record, exposing names, contact fields, role, vendor category and
 * property relations. Owner adds owner- and vendor-specific details, and Relationships adds lease,
 * property and unit ids. Both are themselves AbstractPerson, so an implementation of either must
 * also supply every accessor declared here.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcelable;

public interface AbstractPerson extends TypedEntity
{
    boolean hasFlag(int role);

    String getDisplayName(boolean nameFirst);
    String getAltDisplayName(boolean nameFirst);

    String getFirstName();
    String getLastName();

    String getEmail();
    int getType();

    TypeIdText getRole();
    TypeIdText getVendorCategory();

    boolean isBoardMember();
    boolean isAssociationOwner();
    boolean isCompany();
    String getCompanyName();

    String getHomePhone();
    String getMobilePhone();
    String getWorkPhone();

    ResultList<PersonPropertyRelation> getPropertyIdsOwned();
    Owner getOwner();

    Relationships getRelationships();


    /**
     * Also Parcelable, so any implementation can be passed in a Bundle or an Intent.
     */
    interface Relationships extends Parcelable, AbstractPerson
    {
        long getLeaseId();
        long getPropertyId();
        long getUnitId();

        PropertyInfo getPropertyInfo();
        UnitInfo getUnitInfo();
    }

    interface Owner extends AbstractPerson
    {
        /**
         * Redeclares the inherited getCompanyName with the same signature, so it adds no separate
         * method.
         */
        String getCompanyName();
        Address getAddress();
        ResultList<PersonPropertyRelation> getPropertyIdsAuthorized();

        boolean isPrimaryOwner();

        ResultList<Lease> getCurrentLeases();
        boolean isHomeOwnerOccupied();

        String getEmergencyContactName();
        String getAlternateEmailAddress();
        String getComments();
        Address getAlternateAddress();
        String getVendorUrl();
        boolean isEligibleFor1099Misc();
        BDate getDateOfBirth();
        String getFax();
        String getEmergencyPhone();
        String getTaxId();
        String getVendorAccountNumber();
        String getVendorExpenseAccountDescription();

    }
}
