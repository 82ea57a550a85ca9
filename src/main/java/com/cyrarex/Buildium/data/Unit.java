/*
 * Holds one rental unit's data and converts it to and from JSON, reading and writing the same keys
 * in both directions. fromJson builds a Unit from a parsed object and hands each nested object to
 * the parse method of Lease, Address, TypeIdText, Feature, Note or File. toJson writes those keys
 * back, with each nested value producing its own JSON. Neither method touches the property or
 * residents, so those must be set through setProperty and setTenants. The unit serves as its own
 * details object and reports type code 3.
 */
package com.cyrarex.Buildium.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Unit implements UnitInfo.UnitDetails
{
    /**
     * -1 marks an id not yet assigned; fromJson overwrites it, and optLong gives 0 when "Id" is
     * absent.
     */
    private long id = -1;

    private long propertyId = -1;

    private String number = "";

    /**
     * Integer rather than int so that a missing or JSON-null "Size" can be held as null; -1 only
     * applies before any parsing.
     */
    private Integer size = -1;

    private String marketRent = "";

    private String description = "";

    /**
     * There is no getter for this flag, so it leaves the object only through toJson.
     */
    private boolean isVacant = true;

    private ResultList<Lease> leases = new ResultList<Lease>();

    private Address address = new Address();

    private TypeIdText bedType = new TypeIdText();

    private TypeIdText bathType = new TypeIdText();

    private ResultList<Feature> features = new ResultList<Feature>();

    private ResultList<Note> notes = new ResultList<Note>();

    private ResultList<File> files = new ResultList<File>();

    /**
     * Both links start null and fromJson leaves them null, so getProperty and getResidents return
     * null until their setters are called.
     */
    private PropertyInfo property = null;

    private List<PersonSummary> people = null;

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getDisplayName( boolean abbreviated )
    {
        // The abbreviated flag is ignored; both forms give the unit number.
        return getName();
    }

    @Override
    public String getName()
    {
        // A null number becomes the text "null" here instead of a null result.
        return String.valueOf( number );
    }

    @Override
    public long getTypeCode()
    {
        // Same constant that isUnitTypeCode tests for, so a caller can check getTypeCode() against
        // it.
        return 3;
    }

    public void setId( long id )
    {
        this.id = id;
    }

    @Override
    public long getPropertyId()
    {
        return propertyId;
    }

    public void setPropertyId( long propertyId )
    {
        this.propertyId = propertyId;
    }

    @Override
    public String getNumber()
    {
        return number;
    }

    @Override
    public UnitInfo.UnitDetails getDetails()
    {
        // The unit implements UnitDetails itself, so it returns itself instead of a separate
        // object.
        return this;
    }

    @Override
    public PropertyInfo getProperty()
    {
        return this.property;
    }

    public void setProperty( PropertyInfo propertyInfo )
    {
        this.property = propertyInfo;
    }

    @Override
    public List<PersonSummary> getResidents()
    {
        return this.people;
    }

    /**
     * Stores the given list as is, and getResidents returns that same list.
     */
    public void setTenants( List<PersonSummary> people )
    {
        this.people = people;
    }

    public void setNumber( String number )
    {
        this.number = number;
    }

    @Override
    public Integer getSize()
    {
        return size;
    }

    public void setSize( Integer size )
    {
        this.size = size;
    }

    @Override
    public String getMarketRent()
    {
        return marketRent;
    }

    public void setMarketRent( String marketRent )
    {
        this.marketRent = marketRent;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setVacant( boolean isVacant )
    {
        this.isVacant = isVacant;
    }

    @Override
    public ResultList<Lease> getLeases()
    {
        return leases;
    }

    public void setLeases( ResultList<Lease> leases )
    {
        this.leases = leases;
    }

    @Override
    public Address getAddress()
    {
        return address;
    }

    public void setAddress( Address address )
    {
        this.address = address;
    }

    @Override
    public TypeIdText getBedType()
    {
        return bedType;
    }

    public void setBedType( TypeIdText bedType )
    {
        this.bedType = bedType;
    }

    @Override
    public TypeIdText getBathType()
    {
        return bathType;
    }

    public void setBathType( TypeIdText bathType )
    {
        this.bathType = bathType;
    }

    @Override
    public ResultList<Feature> getFeatures()
    {
        return features;
    }

    public void setFeatures( ResultList<Feature> features )
    {
        this.features = features;
    }

    public void setNotes( ResultList<Note> notes )
    {
        this.notes = notes;
    }

    public void setFiles( ResultList<File> files )
    {
        this.files = files;
    }

    public static boolean isUnitTypeCode( long typeCode )
    {
        return typeCode == 3;
    }

    public static Unit fromJson( JSONObject json )
    {
        // A null input gives a null result, not an empty Unit.
        Unit result = null;

        if ( json != null )
        {
            result = new Unit();
            result.setId( json.optLong( "Id" ) );
            result.setPropertyId( json.optLong( "PropertyId" ) );
            result.setNumber( json.optString( "Number" ) );
            // isNull is true both for an absent key and for JSON null, so either case gives a null
            // size; a non-numeric value reaches optInt and becomes 0.
            result.setSize( json.isNull( "Size" ) ? null : json.optInt( "Size" ) );
            result.setMarketRent( json.optString( "MarketRent" ) );
            result.setDescription( json.optString( "Description" ) );
            result.setVacant( json.optBoolean( "IsVacant" ) );
            // optJSONObject yields null when the key is absent or is not an object, and that null
            // goes straight to the parse method.
            result.setLeases( Lease.parseList( json.optJSONObject( "Leases" ) ) );
            result.setAddress( Address.parse( json.optJSONObject( "Address" ) ) );
            result.setBedType( TypeIdText.parse( json.optJSONObject( "BedType" ) ) );
            result.setBathType( TypeIdText.parse( json.optJSONObject( "BathType" ) ) );
            result.setFeatures( Feature.listFromJson( json.optJSONObject( "Features" ) ) );
            result.setNotes( Note.parseList( json.optJSONObject( "Notes" ) ) );
            result.setFiles( File.listFromJson( json.optJSONObject( "Files" ) ) );
        }
        return result;
    }

    @Override
    public JSONObject toJson()
    {
        // The 4 is only a starting capacity; the map grows to hold all fourteen entries.
        Map<String, Object> fieldMap = new HashMap<String, Object>(4);
        fieldMap.put( "Id", id );
        fieldMap.put( "PropertyId", propertyId );
        fieldMap.put( "Number", number );
        // A JSONObject built from a map drops null values, so a null size leaves out "Size", which
        // fromJson reads back as null.
        fieldMap.put( "Size", size );
        fieldMap.put( "MarketRent", marketRent );
        fieldMap.put( "Description", description );
        fieldMap.put( "IsVacant", isVacant );
        // Each nested list and object writes its own JSON, matching the shapes that fromJson
        // passes to the parse methods.
        fieldMap.put( "Leases", leases.toJson() );
        fieldMap.put( "Address", address.toJson() );
        fieldMap.put( "BedType", bedType.toJson() );
        fieldMap.put( "BathType", bathType.toJson() );
        fieldMap.put( "Features", features.toJson() );
        fieldMap.put( "Notes", notes.toJson() );
        fieldMap.put( "Files", files.toJson() );
        return new JSONObject( fieldMap );
    }
}
