/*
 * Property model that fromJson reads from a nested JSON record, handing the type, address,
 * operating account and feature list to their own parsers. toJson writes it back under the same
 * keys. The object also serves as its own PropertyDetails, so getDetails returns this. getTypeCode
 * reduces the property type to one of two codes that isValidTypeCode accepts, and iconForType maps
 * a type code to an Android drawable resource.
 */
package com.cyrarex.Buildium.data;

import com.cyrarex.Buildium.R;
import com.cyrarex.Buildium.data.PropertyInfo.PropertyDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Property implements PropertyDetails {

    private long id = -1;
    private String name = "";
    private TypeIdText propertyType = new TypeIdText();
    private String yearBuilt = "";
    private String description = "";
    /**
     * Zero until set, and optInt also yields 0 when "DayOfMonth" is missing, so a 0 looks the same
     * whether the key was absent or parsed.
     */
    private int dayOfMonth = 0;
    private String reserve = "";
    private Address address = new Address();
    private NamedEntity operatingAccount = new NamedEntity();
    private ResultList<Feature> features = new ResultList<>();

    public Property() {
        // Nothing to do
    }

    /**
     * Returns 16 when the property type's id is zero and 2 otherwise, and both values pass
     * isValidTypeCode. Passed to iconForType, 2 gives the multifamily icon, while 16 falls to the
     * default and gives 0.
     */
    @Override
    public long getTypeCode() {
        return getPropertyType().isIdZero() ? 16 : 2;
    }

    @Override
    public PropertyDetails getDetails() {
        return this;
    }

    /**
     * Is code a known value
     */
    public static boolean isValidTypeCode(long id) {
        // Accepts exactly the two codes getTypeCode can return; any other value, such as 0, is
        // rejected.
        return id == 16 || id == 2;
    }

    public static Property fromJson(JSONObject obj) {
        // Unlike the other parsers that default-fill, a null object returns null here instead of
        // an instance, so callers must check the result.
        Property property = null;
        if (obj != null) {
            property = new Property();
            property.setId(obj.optLong("Id"));
            property.setName(obj.optString("Name"));
            // Each nested field is replaced by what its parser returns, so the field initializers
            // above apply only to instances built with the constructor.
            property.setPropertyType(TypeIdText.parse(obj.optJSONObject("PropertyType")));
            property.setDescription(obj.optString("Description"));
            property.setYearBuilt(obj.optString("YearBuilt"));
            property.setDayOfMonth(obj.optInt("DayOfMonth"));
            property.setReserve(obj.optString("Reserve"));
            property.setOperatingAccount(NamedEntity.fromJson(obj.optJSONObject("OperatingAccount")));
            property.setAddress(Address.parse(obj.optJSONObject("Address")));
            property.setFeatures(Feature.listFromJson(obj.optJSONObject("Features")));
        }
        return property;
    }

    @Override
    public JSONObject toJson() {
        Map<String,Object> map = new HashMap<>();
        map.put("Id", getId());
        map.put("Name", getName());
        map.put("PropertyType", getPropertyType().toJson());
        map.put("Description", description);
        map.put("YearBuilt", yearBuilt);
        map.put("DayOfMonth", dayOfMonth);
        map.put("Reserve", getReserve());
        // The setters accept null for the operating account and the address; in that case the key
        // is left out of the JSON instead of being written.
        if (operatingAccount != null) map.put("OperatingAccount", operatingAccount.toJson());
        if (address != null) map.put("Address", address.toJson());
        map.put("Features", features.toJson());
        return new JSONObject(map);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public TypeIdText getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(TypeIdText propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String getDisplayName(boolean includeCode) {
        return getName();
    }

    /**
     * String.valueOf turns a null name passed to setName into the text "null", so this never
     * returns null.
     */
    @Override
    public String getName() {
        return String.valueOf(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getYearBuilt() {
        return yearBuilt;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getDayOfMonth() {
        return dayOfMonth;
    }

    @Override
    public String getReserve() {
        return reserve;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public NamedEntity getOperatingAccount() {
        return operatingAccount;
    }

    @Override
    public ResultList<Feature> getFeatures() {
        return features;
    }

    public void setOperatingAccount(NamedEntity operatingAccount) {
        this.operatingAccount = operatingAccount;
    }

    public void setYearBuilt(String yearBuilt) {
        this.yearBuilt = yearBuilt;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setFeatures(ResultList<Feature> features) {
        this.features = features;
    }

    /** Icon resource for a property type code, or 0 for an unknown code */
    public static int iconForType(long typeCode) {
        int icon;
        // The long code is narrowed to int before the switch, so only its low 32 bits pick the
        // case. Codes 1 and 2 share one icon, while codes 4 to 9, 16 and any other unlisted value
        // return 0.
        switch ((int)typeCode) {
            case 0:
                icon = R.drawable.icon_property_association;
                break;
            case 1:
            case 2:
                icon = R.drawable.icon_property_rental_residential_multifamily;
                break;
            case 3:
                icon = R.drawable.icon_property_rental_residential_single;
                break;
            case 10:
                icon = R.drawable.icon_property_rental_commercial_industrial;
                break;
            case 11:
                icon = R.drawable.icon_property_rental_commercial_office;
                break;
            case 12:
                icon = R.drawable.icon_property_rental_commercial_retail;
                break;
            case 13:
                icon = R.drawable.icon_property_rental_commercial_shopping;
                break;
            case 14:
                icon = R.drawable.icon_property_rental_commercial_storage;
                break;
            case 15:
                icon = R.drawable.icon_property_rental_commercial_parking;
                break;
            default:
                icon = 0;
                break;
        }
        return icon;
    }
}
