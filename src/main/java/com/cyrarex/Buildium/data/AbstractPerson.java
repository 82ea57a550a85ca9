package com.cyrarex.Buildium.data;

import android.os.Parcelable;

public interface AbstractPerson extends TypedEntity
{
    boolean hasRole(int role);

    String getFormattedName(boolean capsFirst);

    String getFirstName();
    String getLastName();

    boolean isActive();

    String getEmail();
    int getTypeId();

    TypeIdText getGender();
    TypeIdText getSalutation();

    boolean isDeleted();
    boolean isVerified();

    String getHomePhone();
    String getMobilePhone();
    String getWorkPhone();

    String getTaxId();

    ResultList<PersonPropertyRelation> getPropertyRelations();
    Owner getOwner();

    Relationships getRelationships();


    interface Relationships extends Parcelable, AbstractPerson
    {
        long getLeaseId();
        long getPropertyId();

        PropertyInfo getPropertyInfo();
        UnitInfo getUnitInfo();
    }

    interface Owner extends AbstractPerson
    {
        String getCompanyName();
        Address getAddress();
        ResultList<PersonPropertyRelation> getRelations();

        boolean isPrimaryOwner();

        ResultList<Lease> getLeases();
        @Override
        boolean isDeleted();

        String getCountryCode();
        String getSecondaryEmail();
        String getComment();
        Address getMailingAddress();
        String getWebsite();
        boolean isTaxExempt();
        BDate getBirthDate();
        String getFaxNumber();
        String getLicenseNumber();
        String getNationalId();

    }
}
