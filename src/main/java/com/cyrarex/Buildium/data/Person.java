/*
 * Models a person record that may be an individual or a company and may hold several user roles at
 * once, kept as a bitmask in userTypes. The record is read from API JSON by parse and written back
 * by toJson with the same keys. It is passed between Android components through writeToParcel and
 * the Parcel constructor, which must keep the same field order. Display names switch between the
 * company name and a person-style name depending on isCompany, and getTypeCode turns the bitmask
 * into one of the codes in ROLE_IDS. The object also serves as its own Owner view.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Full set of fields for Person, Owner, etc.
 */
public class Person implements Parcelable, AbstractPerson.Owner, Labeled {
    private long id;
    private String firstName;
    private String lastName;
    private String companyName;
    private boolean isCompany;
    /**
     * Bitmask of user types. hasFlag tests bits of it, and getTypeCode and getPrimaryUserType each
     * derive a single type from it.
     */
    private int userTypes;
    private TypeIdText role;
    private TypeIdText vendorCategory;
    private boolean isBoardMember;
    private List<PersonPropertyRelation> propertyIdsOwned;
    private String homePhone;
    private String workPhone;
    private String mobilePhone;
    private String fax;
    private String emailAddress;
    private String alternateEmailAddress;
    private Address address;
    private List<Note> notes;
    private List<File> files;
    private String taxId;
    private boolean eligibleFor1099Misc;
    private BDate dateOfBirth;
    private String comments;
    private String emergencyContactName;
    private String emergencyPhone;
    private Address alternateAddress;
    private boolean isMainAddressPreferred;
    private String vendorAccountNumber;
    private String vendorExpenseAccountId;
    private String vendorExpenseAccountDescription;
    private String vendorUrl;
    private List<PersonPropertyRelation> propertyIdsAuthorized;
    private boolean isHomeOwnerOccupied;
    private boolean isActive;
    private boolean isAccountPrimaryContact;
    private boolean isAssociationOwner;
    private List<Lease> currentLeases;

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    /**
     * Calls the no-argument constructor first so every field has its default, then overwrites each
     * one in the exact order writeToParcel writes them. Both addresses come back through
     * readSerializable while the other objects use Parcelable readers. Each boolean comes back
     * from a single byte, where any nonzero value is true.
     */
    protected Person(Parcel in) {
        this();
        id = in.readLong();
        firstName = in.readString();
        lastName = in.readString();
        companyName = in.readString();
        isCompany = in.readByte() != 0;
        userTypes = in.readInt();
        role = in.readParcelable(TypeIdText.class.getClassLoader());
        vendorCategory = in.readParcelable(TypeIdText.class.getClassLoader());
        isBoardMember = in.readByte() != 0;
        propertyIdsOwned = in.createTypedArrayList(PersonPropertyRelation.CREATOR);
        homePhone = in.readString();
        workPhone = in.readString();
        mobilePhone = in.readString();
        fax = in.readString();
        emailAddress = in.readString();
        alternateEmailAddress = in.readString();
        address = (Address) in.readSerializable();
        notes = in.createTypedArrayList(Note.CREATOR);
        files = in.createTypedArrayList(File.CREATOR);
        taxId = in.readString();
        eligibleFor1099Misc = in.readByte() != 0;
        dateOfBirth = in.readParcelable(BDate.class.getClassLoader());
        comments = in.readString();
        emergencyContactName = in.readString();
        emergencyPhone = in.readString();
        alternateAddress = (Address) in.readSerializable();
        isMainAddressPreferred = in.readByte() != 0;
        vendorAccountNumber = in.readString();
        vendorExpenseAccountId = in.readString();
        vendorExpenseAccountDescription = in.readString();
        vendorUrl = in.readString();
        propertyIdsAuthorized = in.createTypedArrayList(PersonPropertyRelation.CREATOR);
        isHomeOwnerOccupied = in.readByte() != 0;
        isActive = in.readByte() != 0;
        isAccountPrimaryContact = in.readByte() != 0;
        isAssociationOwner = in.readByte() != 0;
        currentLeases = in.createTypedArrayList(Lease.CREATOR);
    }

    /**
     * Defaults keep every string empty rather than null and every list empty.
     * isMainAddressPreferred and isActive start true while the other flags start false, and
     * dateOfBirth is the only field left null.
     */
    public Person() {
        id = -1L;
        firstName = "";
        lastName = "";
        companyName = "";
        isCompany = false;
        userTypes = 0;
        role = new TypeIdText();
        vendorCategory = new TypeIdText();
        isBoardMember = false;
        propertyIdsOwned = new ArrayList<>();
        homePhone = "";
        workPhone = "";
        mobilePhone = "";
        fax = "";
        emailAddress = "";
        alternateEmailAddress = "";
        address = new Address();
        notes = new ArrayList<>();
        files = new ArrayList<>();
        taxId = "";
        eligibleFor1099Misc = false;
        dateOfBirth = null;
        comments = "";
        emergencyContactName = "";
        emergencyPhone = "";
        alternateAddress = new Address();
        isMainAddressPreferred = true;
        vendorAccountNumber = "";
        vendorExpenseAccountId = "";
        vendorExpenseAccountDescription = "";
        vendorUrl = "";
        propertyIdsAuthorized = new ArrayList<>();
        isHomeOwnerOccupied = false;
        isActive = true;
        isAccountPrimaryContact = false;
        isAssociationOwner = false;
        currentLeases = new ArrayList<>();
    }

    /**
     * Holds exactly the codes getTypeCode can return other than -1, so isRoleId is true for any
     * code it produces from a matching flag.
     */
    public static final List<Long> ROLE_IDS = Arrays.asList(1L, 7L, 6L, 5L, 14L);

    /**
     * Checks bits in a fixed priority, so a person with several flags gets the code of the
     * highest-ranked one. Mask 4 gives 1, then 16 gives 7, then 1 gives 6 for an association owner
     * or 5 otherwise, then 2 or 32 gives 14, and no match gives -1. Example: userTypes 5 has bits
     * 4 and 1, and mask 4 wins with code 1; userTypes 1 with isAssociationOwner true gives 6.
     */
    @Override
    public long getTypeCode() {
        return hasFlag(4) ? 1L
                : hasFlag(16) ? 7L
                : hasFlag(1) ? isAssociationOwner() ? 6L : 5L
                : hasFlag(2) || hasFlag(32) ? 14L
                : -1L;
    }

    /**
     * Fields are assigned directly rather than through setters. Missing keys fall back to
     * optString's empty text, optLong's 0 and optBoolean's false, so isActive and
     * isMainAddressPreferred end up false when absent even though the constructor defaults them to
     * true.
     */
    public static Person parse(JSONObject json) {
        if (json == null) return null;

        Person person = new Person();
        person.id = json.optLong("Id");
        person.firstName = json.optString("FirstName");
        person.lastName = json.optString("LastName");
        person.companyName = json.optString("CompanyName");
        person.isCompany = json.optBoolean("IsCompany");
        // UserTypes may arrive as a nested object, decoded by PersonSummary.parseUserTypes, or as
        // a plain integer bitmask. Any other value, including a missing key, leaves the mask at 0.
        Object userTypes = json.opt("UserTypes");
        if (userTypes instanceof JSONObject) {
            person.userTypes = PersonSummary.parseUserTypes((JSONObject) userTypes);
        } else if (userTypes instanceof Integer) {
            person.userTypes = (Integer) userTypes;
        } else {
            person.userTypes = 0;
        }
        person.role = TypeIdText.parse(json.optJSONObject("Role"));
        person.vendorCategory = TypeIdText.parse(json.optJSONObject("VendorCategory"));
        // Owned properties, notes, files, authorized properties and current leases each come from
        // a wrapper object parsed into a ResultList, and only its items are kept.
        person.propertyIdsOwned = PersonPropertyRelation.parseList(json.optJSONObject("PropertyIdsOwned")).getItems();
        person.isBoardMember = json.optBoolean("IsBoardMember");
        person.homePhone = json.optString("HomePhone");
        person.workPhone = json.optString("WorkPhone");
        person.mobilePhone = json.optString("MobilePhone");
        person.fax = json.optString("Fax");
        person.emailAddress = json.optString("EmailAddress");
        person.alternateEmailAddress = json.optString("AlternateEmailAddress");
        person.address = Address.parse(json.optJSONObject("Address"));
        person.alternateAddress = Address.parse(json.optJSONObject("AlternateAddress"));
        person.notes = Note.parseList(json.optJSONObject("Notes")).getItems();
        person.files = File.listFromJson(json.optJSONObject("Files")).getItems();
        person.taxId = json.optString("TaxId");
        person.eligibleFor1099Misc = json.optBoolean("EligibleFor1099Misc");
        person.dateOfBirth = BDate.fromString(json.optString("DateOfBirth"));
        person.comments = json.optString("Comments");
        person.emergencyContactName = json.optString("EmergencyContactName");
        person.emergencyPhone = json.optString("EmergencyPhone");
        person.propertyIdsAuthorized = PersonPropertyRelation.parseList(json.optJSONObject("PropertyIdsAuthorized")).getItems();
        person.isMainAddressPreferred = json.optBoolean("IsMainAddressPreferred");
        person.vendorAccountNumber = json.optString("VendorAccountNumber");
        person.vendorExpenseAccountId = json.optString("VendorExpenseAccountId");
        person.vendorExpenseAccountDescription = json.optString("VendorExpenseAccountDescription");
        person.vendorUrl = json.optString("VendorUrl");
        person.isHomeOwnerOccupied = json.optBoolean("IsHomeOwnerOccupied");
        person.isActive = json.optBoolean("IsActive");
        person.isAssociationOwner = json.optBoolean("IsAssociationOwner");
        person.isAccountPrimaryContact = json.optBoolean("IsAccountPrimaryContact");
        person.currentLeases = Lease.parseList(json.optJSONObject("CurrentLeases")).getItems();
        return person;
    }

    /**
     * Membership test against ROLE_IDS. The primitive id is autoboxed to Long so List.contains can
     * compare it with equals.
     */
    public static boolean isRoleId(long id) {
        return ROLE_IDS.contains(id);
    }

    /**
     * Writes every field under the key parse reads, wrapping each list in a ResultList so it takes
     * the nested shape parse expects. Only dateOfBirth is ever skipped, and only when it is null.
     */
    @Override
    public JSONObject toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("Id", id);
        map.put("FirstName", firstName);
        map.put("LastName", lastName);
        map.put("CompanyName", companyName);
        map.put("IsCompany", isCompany);
        map.put("UserTypes", userTypes);
        map.put("Role", role.toJson());
        map.put("VendorCategory", vendorCategory.toJson());
        map.put("PropertyIdsOwned", new ResultList<>(propertyIdsOwned).toJson());
        map.put("IsBoardMember", isBoardMember);
        map.put("HomePhone", homePhone);
        map.put("WorkPhone", workPhone);
        map.put("MobilePhone", mobilePhone);
        map.put("Fax", fax);
        map.put("EmailAddress", emailAddress);
        map.put("AlternateEmailAddress", alternateEmailAddress);
        map.put("Address", address.toJson());
        map.put("AlternateAddress", alternateAddress.toJson());
        map.put("Notes", new ResultList<>(notes).toJson());
        map.put("Files", new ResultList<>(files).toJson());
        map.put("TaxId", taxId);
        map.put("EligibleFor1099Misc", eligibleFor1099Misc);
        if (dateOfBirth != null) map.put("DateOfBirth", dateOfBirth.toJsonDate());
        map.put("Comments", comments);
        map.put("EmergencyContactName", emergencyContactName);
        map.put("EmergencyPhone", emergencyPhone);
        map.put("PropertyIdsAuthorized", new ResultList<>(propertyIdsAuthorized).toJson());
        map.put("IsMainAddressPreferred", isMainAddressPreferred);
        map.put("VendorAccountNumber", vendorAccountNumber);
        map.put("VendorExpenseAccountId", vendorExpenseAccountId);
        map.put("VendorExpenseAccountDescription", vendorExpenseAccountDescription);
        map.put("VendorUrl", vendorUrl);
        map.put("IsHomeOwnerOccupied", isHomeOwnerOccupied);
        map.put("IsActive", isActive);
        map.put("IsAssociationOwner", isAssociationOwner);
        map.put("IsAccountPrimaryContact", isAccountPrimaryContact);
        map.put("CurrentLeases", new ResultList<>(currentLeases).toJson());
        return new JSONObject(map);
    }

    /**
     * For masks within the low 31 bits, returns true when any of those bits is set in userTypes.
     * Example: userTypes 6 with mask 2 gives 2 and true, and with mask 1 gives 0 and false.
     */
    @Override
    public boolean hasFlag(int mask) {
        return (userTypes & mask) > 0;
    }

    /**
     * A company shows its company name; a person shows the first-name-first or last-name-first
     * form depending on nameFirst. String.valueOf turns a null company name into the text "null".
     */
    @Override
    public String getDisplayName(boolean nameFirst) {
        return isCompany
                ? String.valueOf(companyName)
                : nameFirst ? fullName() : reverseName();
    }

    @Override
    public String getName() {
        return getDisplayName(true);
    }

    /**
     * Reverses the choice made by getDisplayName: a non-company returns its company name, while a
     * company returns the person-style name in the requested order.
     */
    @Override
    public String getAltDisplayName(boolean nameFirst) {
        return !isCompany
                ? String.valueOf(companyName)
                : nameFirst ? fullName() : reverseName();
    }

    /**
     * The space is added only when both parts are non-empty. First "X" with an empty last name
     * gives "X", and "X" with "Y" gives "X Y".
     */
    private String fullName() {
        boolean join = !firstName.isEmpty() && !lastName.isEmpty();
        return firstName + (join ? " " : "") + lastName;
    }

    /**
     * Same rule with a comma separator and the last name first: "X" and "Y" give "Y, X", and a
     * lone part is returned on its own.
     */
    private String reverseName() {
        boolean join = !lastName.isEmpty() && !firstName.isEmpty();
        return lastName + (join ? ", " : "") + firstName;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Reduces the bitmask to one value through UserTypes.fromFlags.
     */
    public int getPrimaryUserType() {
        return UserTypes.fromFlags(userTypes).getValue();
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean company) {
        isCompany = company;
    }

    @Override
    public TypeIdText getRole() {
        return role;
    }

    public void setRole(TypeIdText role) {
        this.role = role;
    }

    @Override
    public TypeIdText getVendorCategory() {
        return vendorCategory;
    }

    public void setVendorCategory(TypeIdText vendorCategory) {
        this.vendorCategory = vendorCategory;
    }

    /**
     * This getter, getPropertyIdsAuthorized and getCurrentLeases each wrap the stored list in a
     * new ResultList on every call.
     */
    @Override
    public ResultList<PersonPropertyRelation> getPropertyIdsOwned() {
        return new ResultList<>(propertyIdsOwned);
    }

    /**
     * The person acts as its own Owner view, so owner calls reach this object's fields.
     */
    @Override
    public AbstractPerson.Owner getOwner() {
        return this;
    }

    /**
     * No relationships object is kept in this class, so this returns null.
     */
    @Override
    public AbstractPerson.Relationships getRelationships() {
        return null;
    }

    @Override
    public boolean isBoardMember() {
        return isBoardMember;
    }

    public void setBoardMember(boolean boardMember) {
        isBoardMember = boardMember;
    }

    @Override
    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    @Override
    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    @Override
    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    @Override
    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    @Override
    public String getEmail() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getAlternateEmailAddress() {
        return alternateEmailAddress;
    }

    public void setAlternateEmailAddress(String alternateEmailAddress) {
        this.alternateEmailAddress = alternateEmailAddress;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public String getTaxId() {
        return taxId;
    }

    public void setTaxId(String taxId) {
        this.taxId = taxId;
    }

    @Override
    public boolean isEligibleFor1099Misc() {
        return eligibleFor1099Misc;
    }

    public void setEligibleFor1099Misc(boolean eligibleFor1099Misc) {
        this.eligibleFor1099Misc = eligibleFor1099Misc;
    }

    @Override
    public BDate getDateOfBirth() {
        return dateOfBirth;
    }

    @Override
    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public String getEmergencyContactName() {
        return emergencyContactName;
    }

    public void setEmergencyContactName(String emergencyContactName) {
        this.emergencyContactName = emergencyContactName;
    }

    @Override
    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.emergencyPhone = emergencyPhone;
    }

    @Override
    public Address getAlternateAddress() {
        return alternateAddress;
    }

    public void setAlternateAddress(Address alternateAddress) {
        this.alternateAddress = alternateAddress;
    }

    public boolean isMainAddressPreferred() {
        return isMainAddressPreferred;
    }

    public void setMainAddressPreferred(boolean mainAddressPreferred) {
        isMainAddressPreferred = mainAddressPreferred;
    }

    @Override
    public String getVendorAccountNumber() {
        return vendorAccountNumber;
    }

    public String getVendorExpenseAccountId() {
        return vendorExpenseAccountId;
    }

    public void setVendorExpenseAccountId(String vendorExpenseAccountId) {
        this.vendorExpenseAccountId = vendorExpenseAccountId;
    }

    @Override
    public String getVendorExpenseAccountDescription() {
        return vendorExpenseAccountDescription;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    public void setVendorUrl(String vendorUrl) {
        this.vendorUrl = vendorUrl;
    }

    @Override
    public ResultList<PersonPropertyRelation> getPropertyIdsAuthorized() {
        return new ResultList<>(propertyIdsAuthorized);
    }

    @Override
    public boolean isHomeOwnerOccupied() {
        return isHomeOwnerOccupied;
    }

    public void setHomeOwnerOccupied(boolean homeOwnerOccupied) {
        isHomeOwnerOccupied = homeOwnerOccupied;
    }

    @Override
    public ResultList<Lease> getCurrentLeases() {
        return new ResultList<>(currentLeases);
    }

    /**
     * The primary-owner answer is the isAccountPrimaryContact field, which parse reads from the
     * IsAccountPrimaryContact key.
     */
    @Override
    public boolean isPrimaryOwner() {
        return isAccountPrimaryContact;
    }

    @Override
    public boolean isAssociationOwner() {
        return isAssociationOwner;
    }

    /**
     * Returns the raw userTypes bitmask, not the code from getTypeCode.
     */
    @Override
    public int getType() {
        return userTypes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. Booleans are written as bytes
     * 1 or 0, both addresses as Serializable, and lists as typed lists. A new field must be added
     * at the same position here and in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(companyName);
        dest.writeByte((byte) (isCompany ? 1 : 0));
        dest.writeInt(userTypes);
        dest.writeParcelable(role, flags);
        dest.writeParcelable(vendorCategory, flags);
        dest.writeByte((byte) (isBoardMember ? 1 : 0));
        dest.writeTypedList(propertyIdsOwned);
        dest.writeString(homePhone);
        dest.writeString(workPhone);
        dest.writeString(mobilePhone);
        dest.writeString(fax);
        dest.writeString(emailAddress);
        dest.writeString(alternateEmailAddress);
        dest.writeSerializable(address);
        dest.writeTypedList(notes);
        dest.writeTypedList(files);
        dest.writeString(taxId);
        dest.writeByte((byte) (eligibleFor1099Misc ? 1 : 0));
        dest.writeParcelable(dateOfBirth, flags);
        dest.writeString(comments);
        dest.writeString(emergencyContactName);
        dest.writeString(emergencyPhone);
        dest.writeSerializable(alternateAddress);
        dest.writeByte((byte) (isMainAddressPreferred ? 1 : 0));
        dest.writeString(vendorAccountNumber);
        dest.writeString(vendorExpenseAccountId);
        dest.writeString(vendorExpenseAccountDescription);
        dest.writeString(vendorUrl);
        dest.writeTypedList(propertyIdsAuthorized);
        dest.writeByte((byte) (isHomeOwnerOccupied ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (isAccountPrimaryContact ? 1 : 0));
        dest.writeByte((byte) (isAssociationOwner ? 1 : 0));
        dest.writeTypedList(currentLeases);
    }
}
