/*
 * Holds a read-only summary of a person, built from a JSON record by parse or rebuilt from a
 * Parcel, and serves as its own relationships view. The person's user types are folded into one
 * bit-flag integer, which getTypeCode, getRoleLevel, isRentalOwner and getIconResId each read with
 * their own precedence. Only nameOverride, property and unit can change after construction; they
 * are filled by setters rather than by parse, yet they travel through the Parcel with the rest.
 */
package com.cyrarex.Buildium.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.utils.JsonUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonSummary implements Parcelable, AbstractPerson.Relationships
{
	private final long id;
	private final String firstName;
	private final String lastName;
	private final String companyName;
	private final boolean isCompany;
	private final boolean isAssociationOwner;
	/**
	 * Bitwise OR of the Id of every user type, as produced by parseUserTypes; tested through
	 * hasFlag.
	 */
	private final int userTypeFlags;
	private final TypeIdText role;
	private @Nullable final TypeIdText vendorCategory;
	private final boolean isBoardMember;
	private final String email;
	private final String mobilePhone;
	private final String workPhone;
	private final String homePhone;
	private final long propertyId;
	private final long unitId;
	private final long leaseId;
	@Nullable private final BDate leaseEndDate;
	@Nullable private final BDate leaseStartDate;
	@Nullable private final BDate moveOutDate;
	private @NonNull final List<PersonPropertyRelation> ownedProperties;

	/**
	 * When set, replaces every name returned by getDisplayName and getAltDisplayName.
	 */
	@Nullable private String nameOverride;
	@Nullable private PropertySummary property;
	@Nullable private UnitSummary unit;


	/**
	 * Exposes the attached property and unit through the Relationships view; both return null
	 * until setProperty or setUnit has been called, since parse never fills them.
	 */
	@Override public PropertyInfo getPropertyInfo()
	{ return getProperty(); }
	
	@Override public UnitInfo getUnitInfo()
	{ return getUnit(); }
	
	
	/**
	 * Empty person: ids are -1, strings empty, lease dates null and the owned list an immutable
	 * empty list, so adding to it would throw.
	 */
	public PersonSummary()
	{
		id = -1;
		firstName = "";
		lastName= "";
		companyName = "";
		isCompany = false;
		isAssociationOwner = false;
		userTypeFlags = 0;
		role = new TypeIdText();
		vendorCategory = new TypeIdText();
		isBoardMember = false;
		email = "";
		mobilePhone = "";
		workPhone = "";
		homePhone = "";
		propertyId = -1;
		unitId = -1;
		leaseId = -1;
		leaseEndDate = null;
		leaseStartDate = null;
		moveOutDate = null;
		ownedProperties = Collections.emptyList();
	}
	
	public PersonSummary(final long id,
	                     final String firstName, final String lastName, final String companyName,
	                     final boolean isCompany, final boolean isAssociationOwner, final int userTypeFlags,
	                     final TypeIdText role, @Nullable final TypeIdText vendorCategory, final boolean isBoardMember,
	                     final String email,
	                     final String mobilePhone, final String workPhone, final String homePhone,
	                     final long propertyId, final long unitId, final long leaseId,
	                     @Nullable final BDate leaseEndDate, @Nullable final BDate leaseStartDate, @Nullable final BDate moveOutDate,
	                     @NonNull final List<PersonPropertyRelation> ownedProperties)
	{
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.companyName = companyName;
		this.isCompany = isCompany;
		this.isAssociationOwner = isAssociationOwner;
		this.userTypeFlags = userTypeFlags;
		this.role = role;
		this.vendorCategory = vendorCategory;
		this.isBoardMember = isBoardMember;
		this.email = email;
		this.mobilePhone = mobilePhone;
		this.workPhone = workPhone;
		this.homePhone = homePhone;
		this.propertyId = propertyId;
		this.unitId = unitId;
		this.leaseId = leaseId;
		this.leaseEndDate = leaseEndDate;
		this.leaseStartDate = leaseStartDate;
		this.moveOutDate = moveOutDate;
		this.ownedProperties = ownedProperties;
	}

	/**
	 * Reads each field in exactly the order writeToParcel writes it, including the three mutable
	 * fields at the end; any change to one method needs the same change in the other.
	 */
	protected PersonSummary(Parcel in) {
		id = in.readLong();
		firstName = in.readString();
		lastName = in.readString();
		companyName = in.readString();
		isCompany = in.readByte() != 0;
		isAssociationOwner = in.readByte() != 0;
		userTypeFlags = in.readInt();
		role = in.readParcelable(TypeIdText.class.getClassLoader());
		vendorCategory = in.readParcelable(TypeIdText.class.getClassLoader());
		isBoardMember = in.readByte() != 0;
		email = in.readString();
		mobilePhone = in.readString();
		workPhone = in.readString();
		homePhone = in.readString();
		propertyId = in.readLong();
		unitId = in.readLong();
		leaseId = in.readLong();
		leaseEndDate = in.readParcelable(BDate.class.getClassLoader());
		leaseStartDate = in.readParcelable(BDate.class.getClassLoader());
		moveOutDate = in.readParcelable(BDate.class.getClassLoader());
		ownedProperties = in.createTypedArrayList(PersonPropertyRelation.CREATOR);
		nameOverride = in.readString();
		property = in.readParcelable(PropertySummary.class.getClassLoader());
		unit = in.readParcelable(UnitSummary.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(companyName);
		dest.writeByte((byte) (isCompany ? 1 : 0));
		dest.writeByte((byte) (isAssociationOwner ? 1 : 0));
		dest.writeInt(userTypeFlags);
		dest.writeParcelable(role, flags);
		dest.writeParcelable(vendorCategory, flags);
		dest.writeByte((byte) (isBoardMember ? 1 : 0));
		dest.writeString(email);
		dest.writeString(mobilePhone);
		dest.writeString(workPhone);
		dest.writeString(homePhone);
		dest.writeLong(propertyId);
		dest.writeLong(unitId);
		dest.writeLong(leaseId);
		dest.writeParcelable(leaseEndDate, flags);
		dest.writeParcelable(leaseStartDate, flags);
		dest.writeParcelable(moveOutDate, flags);
		dest.writeTypedList(ownedProperties);
		dest.writeString(nameOverride);
		dest.writeParcelable(property, flags);
		dest.writeParcelable(unit, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PersonSummary> CREATOR = new Creator<PersonSummary>() {
		@Override
		public PersonSummary createFromParcel(Parcel in) {
			return new PersonSummary(in);
		}

		@Override
		public PersonSummary[] newArray(int size) {
			return new PersonSummary[size];
		}
	};

	@NonNull
	public static PersonSummary parse(@NonNull final JSONObject json)
	{
		// Missing strings become empty and missing numbers 0 through the opt getters. Role.parse
		// resolves to the static TypeIdText.parse, so the role is a plain TypeIdText rather than a
		// Role. Owned properties come from PropertyIdsOwned when that key exists, otherwise from
		// OwnedProperties, and from neither an empty list.
		return new PersonSummary(
				json.optLong("Id"),
				json.optString("FirstName"), json.optString("LastName"),
				json.optString("CompanyName"),
				json.optBoolean("IsCompany"), json.optBoolean("IsAssociationOwner"),
				parseUserTypes(json.optJSONObject("UserTypes")),
				Role.parse(json.optJSONObject("Role")),
				TypeIdText.parse(json.optJSONObject("VendorCategory")),
				json.optBoolean("IsBoardMember"),
				json.optString("Email"),
				json.optString("MobilePhone"),
				json.optString("WorkPhone"),
				json.optString("HomePhone"),
				json.optLong("PropertyId"), json.optLong("UnitId"), json.optLong("LeaseId"),
				BDate.fromString(json.optString("LeaseEndDate")),
				BDate.fromString(json.optString("LeaseStartDate")),
				BDate.fromString(json.optString("MoveOutDate")),
				json.has("PropertyIdsOwned")
						? PersonPropertyRelation.parseList(json.optJSONObject("PropertyIdsOwned")).getItems()
						: PersonPropertyRelation.parseList(json.optJSONObject("OwnedProperties")).getItems());
	}
	
	/**
	 * Each result's Id is ORed into the flags, so ids 1 and 4 give 5 and a repeated id changes
	 * nothing. A result without Id adds 0, while a non-object entry parses to id -1, whose int
	 * cast sets every bit.
	 */
	public static int parseUserTypes(@Nullable final JSONObject userTypes)
	{
		int flags = 0;
		@Nullable final JSONArray results = JsonUtils.getResultsArray(userTypes);
		if (results != null)
			for (int i = 0; i < results.length(); ++i) {
				final TypeIdText role = TypeIdText.parse(results.optJSONObject(i));
				flags |= (int)role.getId();
			}
		return flags;
	}
	
	@Override
	public JSONObject toJson()
	{
		// Summaries are not serialised to JSON; any call throws UnsupportedOperationException.
		throw new UnsupportedOperationException("Stop calling me!");
	}
	
	@Override
	public String getFirstName()
	{ return firstName; }
	
	@Override
	public String getLastName()
	{ return lastName; }
	
	@Override
	public String getDisplayName(final boolean nameFirst)
	{
		if (nameOverride != null)
			return nameOverride;
		// Companies show the company name; people show "First Last" when nameFirst is true and
		// "Last, First" otherwise.
		return (isCompany() ? getCompanyName() :
				        (nameFirst ? getFullName() : getSortName()));
	}

	@NonNull @Override
	public String getName() {
		return getDisplayName(true);
	}

	@NonNull
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getAltDisplayName(final boolean nameFirst)
	{
		if (nameOverride != null)
			return nameOverride;
		return (!isCompany() ? getCompanyName() :
				        (nameFirst ? getFullName() : getSortName()));
	}

	@Override
	public long getId() {
		return id;
	}

	// Type code of the first matching user-type flag, or -1 when none matches
	@Override
	public long getTypeCode() {
		// Flags are tested in the order 4, 16, 1, then 2 or 32, so flags 5 (1 and 4) return 1 and
		// flags 17 (1 and 16) return 7.
		if (hasFlag(4))
			return 1L;
		else if (hasFlag(16))
			return 7L;
		else if (hasFlag(1))
			return (isAssociationOwner() ? 6L : 5L);
		else if (hasFlag(2) || hasFlag(32))
			return 14L;
		return -1L;
	}

	public void setNameOverride(@Nullable String nameOverride)
	{ this.nameOverride = nameOverride; }
	
	private String getFullName()
	{
		// The separator is added only when both parts are non-empty, so first "Ann" with an empty
		// last name gives "Ann", and with last "Lee" gives "Ann Lee".
		final boolean both = !firstName.isEmpty() && !lastName.isEmpty();
		return firstName + ((both) ? " " : "") + lastName;
	}
	
	private String getSortName()
	{
		final boolean both = !lastName.isEmpty() && !firstName.isEmpty();
		// Same rule with a comma: "Lee, Ann", or just whichever part is present.
		return lastName + ((both) ? ", " : "") + firstName;
	}
	
	@Override
	public int getType()
	{ return userTypeFlags; }

	@NonNull
	@Override
	public TypeIdText getRole() {
		return role;
	}

	@Nullable
	@Override
	public TypeIdText getVendorCategory() {
		return vendorCategory;
	}

	@Override
	public boolean isBoardMember() {
		return isBoardMember;
	}

	public long getPropertyId()
	{ return propertyId; }
	
	@Override
	public long getUnitId()
	{ return unitId; }
	
	@Override
	public long getLeaseId()
	{ return leaseId; }
	
	public void setProperty(@NonNull final PropertySummary property)
	{ this.property = property; }
	
	public PropertySummary getProperty()
	{ return property; }
	
	public void setUnit(@NonNull final UnitSummary unit)
	{ this.unit = unit; }
	
	public UnitSummary getUnit()
	{ return unit; }
	
	@NonNull
	@Override
	public ResultList<PersonPropertyRelation> getPropertyIdsOwned() { return new ResultList<>(ownedProperties); }
	
	@Nullable
	@Override
	public AbstractPerson.Owner getOwner()
	{ return null; }
	
	@Override
	public Relationships getRelationships()
	{ return this; }
	
	@Override
	public boolean hasFlag(final int flag) {
		// True when any bit of the argument is set in the flags; a multi-bit argument such as 34
		// matches either bit 2 or bit 32.
		return (userTypeFlags & flag) > 0;
	}

	// Highest user-type flag below 32, or 32 for larger flag values
	public int getRoleLevel() {
		// Compares the whole flag value numerically rather than testing bits, so flags 6 (2 and 4)
		// give 4, flags 20 give 16, flags 48 give 32, and negative flags give 0.
		return (userTypeFlags < 32
				? (userTypeFlags >= 16
				   ? 16
				   : (userTypeFlags >= 4
				      ? 4
				      : (userTypeFlags >= 2
				         ? 2
				         : (userTypeFlags >= 1
				            ? 1
				            : 0))))
				: 32);
	}

	public boolean isRentalOwner()
	{ return ((userTypeFlags >> 2) & 0x1) != 0; }

	@Override
	public boolean isAssociationOwner() {
		return isAssociationOwner;
	}

	@DrawableRes
	public int getIconResId() {
		// Staff flags 32 or 2 are checked before 4, unlike getTypeCode, so flags 6 pick the staff
		// icon while getTypeCode returns 1.
		return (hasFlag(32) || hasFlag(2) ? R.drawable.icon_people_staff :
			hasFlag(4) ? R.drawable.icon_people_rental_owner :
			 hasFlag(16) ? R.drawable.icon_people_vendor :
			  hasFlag(1) ? (isAssociationOwner() ? R.drawable.icon_people_association_owner
					  : R.drawable.icon_people_tenant) :
			   R.drawable.icon_generic_people);
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getHomePhone() {
		return homePhone;
	}

	@Override
	public String getWorkPhone() {
		return workPhone;
	}

	@Override
	public String getMobilePhone() {
		return mobilePhone;
	}

	@Override
	public boolean isCompany() {
		return isCompany;
	}

	@Override
	public String getCompanyName() {
		return companyName;
	}

}
