/*
 * Parses task records from JSON into Task objects, each of which may hold a WorkOrder that in turn
 * holds a list of LineItem entries. Parsing runs top-down: Task.fromJson fills the scalar fields
 * and hands the nested "WorkOrder" object to WorkOrder.fromJson, which hands its "Details" object
 * to LineItem.listFromJson. Every list method expects an object wrapping a "results" array and
 * parses each element with the matching fromJson. Tasks expose getters only, compare and hash by
 * id alone, and display as their subject. WorkOrder and LineItem also have setters for editing
 * after parsing, and only LineItem converts back to JSON.
 */
package com.cyrarex.Buildium.data;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task implements Labeled, JsonConvertible, Serializable
{
    /**
     * The -1 and empty defaults hold only for a Task built with new; fromJson replaces each field
     * it reads, and org.json's optLong gives 0 for a missing key, so a parsed task without
     * "PropertyId" holds 0 there, not -1.
     */
    private long id = -1;
    private String subject = "";
    private long propertyId = -1;
    private long unitId = -1;
    private TypeIdText priority = new TypeIdText();
    private TypeIdText category = new TypeIdText();
    private TypeIdText status = new TypeIdText();
    private TypeIdText type = new TypeIdText();
    private long assignedToUserId = -1;
    private long requestedByUserId = -1;
    private String requestedByContactName = "";
    private String requestedByContactEmail = "";
    private String requestedByContactHomePhone = "";
    private String requestedByContactWorkPhone = "";
    private String requestedByContactMobilePhone = "";
    private boolean hasWorkOrder = false;
    private long vendorId = -1;
    private BDate dueDate = null;
    private BDate dateCreated = null;
    private BDate lastUpdated = null;
    private WorkOrder workOrder = null;
    private BDate sortableDueDate = new BDate();
    private long leaseId;

    @Override
    public boolean equals(Object obj)
    {
        // Identity is the id alone, so two parsed tasks whose JSON both lacks "Id" both get id 0
        // and compare equal, which matters when tasks are kept in sets or used as map keys.
        return (obj instanceof Task) && this.id == ((Task)obj).id;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same id that equals compares, so equal tasks always share a hash code.
        return Long.valueOf(this.id).hashCode();
    }

    @Override
    public String toString()
    {
        return this.getName();
    }

    @Override
    public String getDisplayName( boolean abbreviated )
    {
        return getName();
    }

    @Override
    public String getName()
    {
        // toString and getDisplayName both return this value, so a task shows as its subject
        // whether or not an abbreviated form is asked for.
        return String.valueOf( subject );
    }

    /**
     * Returns null for null input; otherwise every field comes from its key, and missing keys give
     * org.json's defaults: 0 for numbers, "" for strings and false for booleans.
     */
    public static Task fromJson( JSONObject json )
    {
        Task result = null;

        if ( json != null )
        {
            result = new Task();
            result.id = json.optLong( "Id" );
            result.subject = json.optString( "Subject" );
            result.propertyId = json.optLong( "PropertyId" );
            result.unitId = json.optLong( "UnitId" );
            result.priority = TypeIdText.parse( json.optJSONObject( "TaskPriority" ) );
            result.category = TypeIdText.parse( json.optJSONObject( "TaskCategory" ) );
            result.status = TypeIdText.parse( json.optJSONObject( "TaskStatus" ) );
            result.type = TypeIdText.parse( json.optJSONObject( "TaskType" ) );
            result.assignedToUserId = json.optLong( "AssignedToUserId" );
            result.requestedByUserId = json.optLong( "RequestedByUserId" );
            result.leaseId = json.optLong( "LeaseId" );
            result.requestedByContactName = json.optString( "RequestedByContactName" );
            result.requestedByContactEmail = json.optString( "RequestedByContactEmail" );
            result.requestedByContactHomePhone = json.optString( "RequestedByContactHomePhone" );
            result.requestedByContactWorkPhone = json.optString( "RequestedByContactWorkPhone" );
            result.requestedByContactMobilePhone = json.optString( "RequestedByContactMobilePhone" );
            result.hasWorkOrder = json.optBoolean( "HasWorkOrder" );
            result.vendorId = json.optLong( "VendorId" );
            // The date keys go through BDate.fromString even when absent, in which case it
            // receives the empty string that optString returns.
            result.dueDate = BDate.fromString( json.optString( "DueDate" ) );
            result.dateCreated = BDate.fromString( json.optString( "DateCreated" ) );
            result.lastUpdated = BDate.fromString( json.optString( "LastUpdated" ) );
            // A missing or non-object "WorkOrder" gives null from optJSONObject, which
            // WorkOrder.fromJson passes through, so callers must null-check getWorkOrder;
            // hasWorkOrder comes from its own key and is not derived from this value.
            result.workOrder = WorkOrder.fromJson( json.optJSONObject( "WorkOrder" ) );
            result.sortableDueDate = BDate.fromString( json.optString( "SortableDueDate" ) );
        }
        return result;
    }

    /**
     * Expects {"results": [...]}; a null json or a missing "results" array yields an empty list,
     * and the array != null test in the loop condition stops the loop before length() could be
     * called on null.
     */
    public static ResultList<Task> listFromJson( JSONObject json )
    {
        ResultList<Task> result = new ResultList<Task>();
        if ( json != null )
        {
            JSONArray array = json.optJSONArray( "results" );
            for ( int i = 0; array != null && i < array.length(); i++ )
            {
                // optJSONObject gives null for an element that is not an object, and fromJson
                // returns null for that, so such an element becomes a null entry in the list
                // rather than being skipped.
                result.getItems().add( fromJson( array.optJSONObject( i ) ) );
            }
        }
        return result;
    }

    @Override
    public JSONObject toJson()
    {
        // Tasks are only read from JSON: converting one back always throws
        // UnsupportedOperationException, so a Task must not be passed where a JsonConvertible gets
        // serialized.
        throw new UnsupportedOperationException( "Stop calling me!" );
    }

    @Override
    public long getId()
    {
        return id;
    }

    public String getSubject()
    {
        return subject;
    }

    public long getPropertyId()
    {
        return propertyId;
    }

    public long getUnitId()
    {
        return unitId;
    }

    public TypeIdText getPriority()
    {
        return priority;
    }

    public TypeIdText getCategory()
    {
        return category;
    }

    public TypeIdText getStatus()
    {
        return status;
    }

    public TypeIdText getType()
    {
        return type;
    }

    public long getAssignedToUserId()
    {
        return assignedToUserId;
    }

    public long getRequestedByUserId()
    {
        return requestedByUserId;
    }

    public String getRequestedByContactName()
    {
        return requestedByContactName;
    }

    public String getRequestedByContactEmail()
    {
        return requestedByContactEmail;
    }

    public String getRequestedByContactHomePhone()
    {
        return requestedByContactHomePhone;
    }

    public String getRequestedByContactWorkPhone()
    {
        return requestedByContactWorkPhone;
    }

    public String getRequestedByContactMobilePhone()
    {
        return requestedByContactMobilePhone;
    }

    public boolean hasWorkOrder()
    {
        return hasWorkOrder;
    }

    public BDate getDueDate()
    {
        return dueDate;
    }

    public BDate getDateCreated()
    {
        return dateCreated;
    }

    public WorkOrder getWorkOrder()
    {
        return workOrder;
    }

    public BDate getSortableDueDate()
    {
        return sortableDueDate;
    }

    /**
     * Work order nested in a task; unlike Task it has setters, but fromJson is still the only code
     * that assigns details, isBilled and vendorEmail.
     */
    public static class WorkOrder implements Serializable
    {
        private long id = -1;
        private long vendorUserId = -1;
        private String invoiceNumber = "";
        private String chargeableTo = "";
        /**
         * Boxed so it can carry three states: true, false, or null when the source gave no answer.
         */
        private Boolean entryAllowed = null;
        private String entryNotes = "";
        private String workDetails = "";
        private String vendorNotes = "";
        private String vendorEmail = "";
        private ResultList<LineItem> details = new ResultList<LineItem>();
        private boolean isBilled = false;
        private long entryContactUserId = -1;

        public static WorkOrder fromJson( JSONObject json )
        {
            WorkOrder result = null;
            if ( json != null )
            {
                result = new WorkOrder();
                result.id = json.optLong( "Id" );
                result.vendorUserId = json.optLong( "VendorUserId" );
                result.invoiceNumber = json.optString( "InvoiceNumber" );
                result.chargeableTo = json.optString( "ChargeableTo" );
                // isNull is true both for a missing key and for a JSON null, so either gives null
                // here, and only a present non-null value reaches optBoolean; for example
                // "EntryAllowed": false gives Boolean.FALSE, while an absent key gives null rather
                // than false.
                Boolean b = json.isNull( "EntryAllowed" ) ? null : json.optBoolean( "EntryAllowed" );
                result.entryAllowed = b;
                result.entryNotes = json.optString( "EntryNotes" );
                result.workDetails = json.optString( "WorkDetails" );
                result.vendorNotes = json.optString( "VendorNotes" );
                result.vendorEmail = json.optString( "VendorEmail" );

                // Line items arrive wrapped like any list, as a "Details" object holding
                // "results"; a missing object yields an empty list, never null.
                result.details = LineItem.listFromJson(json.optJSONObject("Details"));

                    result.isBilled = json.optBoolean( "IsBilled" );
                result.entryContactUserId = json.optLong( "EntryContactUserId" );
            }
            return result;
        }

        public long getId()
        {
            return id;
        }

        public long getVendorUserId()
        {
            return vendorUserId;
        }

        public String getInvoiceNumber()
        {
            return invoiceNumber;
        }

        public String getChargeableTo()
        {
            return chargeableTo;
        }

        public Boolean getEntryAllowed()
        {
            return entryAllowed;
        }

        public String getEntryNotes()
        {
            return entryNotes;
        }

        public String getWorkDetails()
        {
            return workDetails;
        }

        public String getVendorNotes()
        {
            return vendorNotes;
        }

        public String getVendorEmail()
        {
            return vendorEmail;
        }

        public long getEntryContactUserId()
        {
            return entryContactUserId;
        }

        public ResultList<LineItem> getDetails()
        {

            return details;
        }

        public boolean isBilled()
        {
            return isBilled;
        }

        public void setId( long id )
        {
            this.id = id;
        }

        public void setVendorUserId( long vendorUserId )
        {
            this.vendorUserId = vendorUserId;
        }

        public void setInvoiceNumber( String invoiceNumber )
        {
            this.invoiceNumber = invoiceNumber;
        }

        public void setChargeableTo( String chargeableTo )
        {
            this.chargeableTo = chargeableTo;
        }

        public void setEntryAllowed( Boolean entryAllowed )
        {
            this.entryAllowed = entryAllowed;
        }

        public void setEntryNotes( String entryNotes )
        {
            this.entryNotes = entryNotes;
        }

        public void setWorkDetails( String workDetails )
        {
            this.workDetails = workDetails;
        }

        public void setVendorNotes( String vendorNotes )
        {
            this.vendorNotes = vendorNotes;
        }

        public void setEntryContactUserId( long entryContactUserId )
        {
            this.entryContactUserId = entryContactUserId;
        }

        /**
         * One charge line of a work order, and the only type here that converts back to JSON,
         * using the same key names it reads.
         */
        public static class LineItem implements JsonConvertible, Serializable
        {
            private long id = -1;
            /**
             * Quantity starts at 1 and unit price at 0 so that a line missing either key keeps
             * these values through fromJson.
             */
            private double quantity = 1;
            private long glAccountId = -1;
            private String memo = null;
            private double unitPrice = 0;

            public static LineItem fromJson( JSONObject json )
            {
                LineItem result = null;
                if ( json != null )
                {
                    result = new LineItem();
                    result.id = json.optLong( "Id" );
                    // Passing the current field as the default keeps 1 for a missing "Quantity"
                    // and 0 for a missing "UnitPrice", whereas the optLong calls fall back to 0.
                    result.quantity = json.optDouble( "Quantity", result.quantity );
                    result.glAccountId = json.optLong( "GLAccountId" );
                    // optString turns a missing "Memo" into "", so only a LineItem built with new
                    // keeps the null memo.
                    result.memo = json.optString( "Memo" );
                    result.unitPrice = json.optDouble( "UnitPrice", result.unitPrice );
                }
                return result;
            }

            @Override
            public JSONObject toJson()
            {
                // Writes the five fields under the same keys fromJson reads, so a parsed line item
                // converts back to an object of the same shape; for example quantity 2 and unit
                // price 12.5 come out as "Quantity": 2.0 and "UnitPrice": 12.5.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put( "Id", Long.valueOf( id ) );
                params.put( "Quantity", Double.valueOf( quantity ) );
                params.put( "GLAccountId", Long.valueOf( glAccountId ) );
                params.put( "Memo", memo );
                params.put( "UnitPrice", Double.valueOf( unitPrice ) );
                return new JSONObject( params );
            }

            /**
             * Same wrapper rules as Task.listFromJson: a null json or missing "results" gives an
             * empty list, and non-object elements become null entries.
             */
            public static ResultList<LineItem> listFromJson( JSONObject json )
            {
                ResultList<LineItem> result = new ResultList<LineItem>();
                if ( json != null )
                {
                    JSONArray array = json.optJSONArray( "results" );
                    for ( int i = 0; array != null && i < array.length(); i++ )
                    {
                        result.getItems().add( fromJson( array.optJSONObject( i ) ) );
                    }
                }
                return result;
            }

            public double getQuantity()
            {
                return quantity;
            }

            /**
             * Exposes glAccountId under the name accountId; setAccountId writes the same field.
             */
            public long getAccountId()
            {
                return glAccountId;
            }

            public String getMemo()
            {
                return memo;
            }

            public double getUnitPrice()
            {
                return unitPrice;
            }

            public void setQuantity( double quantity )
            {
                this.quantity = quantity;
            }

            public void setAccountId( long glAccountId )
            {
                this.glAccountId = glAccountId;
            }

            public void setMemo( String memo )
            {
                this.memo = memo;
            }

            public void setUnitPrice( double unitPrice )
            {
                this.unitPrice = unitPrice;
            }
        }
    }
}
