/*
 * Parses task update entries from JSON, each carrying a status, comment, author and editor
 * details, and a list of file attachments, into objects read through getters.
 * TaskUpdate.listFromJson walks the results array and calls fromJson per element, which hands the
 * nested "Attachments" object to Attachment.listFromJson and from there to Attachment.fromJson.
 * Attachments compare and hash by id, and an update is labelled by its id in text form.
 */
package com.cyrarex.Buildium.data;

import com.cyrarex.Buildium.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskUpdate implements Labeled, JsonConvertible, Serializable
{

    /**
     * The -1 and empty defaults hold only for updates built with new; fromJson overwrites each
     * field, with 0 for a missing numeric key from optLong.
     */
    private long id = -1;
    private long taskId = -1;
    private BDate dateCreated = null;

    private TypeIdText status = new TypeIdText();
    private long createdByUserId = -1;
    private long assignedToUserId = -1;
    private boolean showUpdateToUser = false;
    private String comment = "";
    private ResultList<Attachment> attachments = new ResultList<Attachment>();
    private String assignedToFullName = "";
    private String sharedText = "";
    private String createdByFullName = "";
    private String lastModifiedByFullName = "";
    private boolean isModified = false;
    private BDate dateModified = null;

    private long lastModifiedByUserId = -1;

    /**
     * Gets the array from JsonUtils.getResultsArray rather than reading "results" directly as the
     * Attachment list does; a null json or a null array yields an empty list.
     */
    public static ResultList<TaskUpdate> listFromJson( JSONObject json )
    {
        ResultList<TaskUpdate> result = new ResultList<TaskUpdate>();
        if ( json != null )
        {
            JSONArray array = JsonUtils.getResultsArray( json );
            for ( int i = 0; array != null && i < array.length(); i++ )
            {
                // A non-object element becomes a null entry, because optJSONObject yields null for
                // it and fromJson returns null for null input.
                result.getItems().add( fromJson( array.optJSONObject( i ) ) );
            }
        }
        return result;
    }

    /**
     * Returns null for null input; "Attachments" goes through Attachment.listFromJson, which
     * returns an empty list when the key is missing, so getAttachments is non-null for any parsed
     * update.
     */
    public static TaskUpdate fromJson( JSONObject json )
    {
        TaskUpdate result = null;
        if ( json != null )
        {
            result = new TaskUpdate();
            result.id = json.optLong( "Id" );
            result.taskId = json.optLong( "TaskId" );
            result.dateCreated = BDate.fromString( json.optString( "DateCreated" ) );
            result.status = TypeIdText.parse( json.optJSONObject( "TaskStatus" ) );
            result.createdByUserId = json.optLong( "CreatedByUserId" );
            result.assignedToUserId = json.optLong( "AssignedToUserId" );
            result.showUpdateToUser = json.optBoolean( "ShowUpdateToUser" );
            result.comment = json.optString( "Comment" );
            result.attachments = Attachment.listFromJson( json.optJSONObject( "Attachments" ) );
            result.assignedToFullName = json.optString( "AssignedToFullName" );
            result.sharedText = json.optString( "SharedText" );
            result.createdByFullName = json.optString( "CreatedByFullName" );
            result.lastModifiedByFullName = json.optString( "LastModifiedByFullName" );
            result.isModified = json.optBoolean( "IsModified" );
            result.dateModified = BDate.fromString( json.optString( "DateModified" ) );
            result.lastModifiedByUserId = json.optLong( "LastModifiedByUserId" );
        }
        return result;
    }

    @Override
    public JSONObject toJson()
    {
        // Converting an update back to JSON always throws UnsupportedOperationException.
        throw new UnsupportedOperationException( "Stop calling me!" );
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getDisplayName( boolean abbreviated )
    {
        return getName();
    }

    @Override
    public String getName()
    {
        // An update has no title, so its label is the id as text: id 42 shows as "42", and a
        // parsed update without "Id" shows as "0".
        return String.valueOf( id );
    }

    public long getTaskId()
    {
        return taskId;
    }

    public BDate getCreatedAt()
    {
        return dateCreated;
    }

    // Shows the server's "InProgress" status text with a space.
    public TypeIdText getStatus()
    {
        // The rewrite is stored into the held status object itself, so it happens on the first
        // call and any code sharing that TypeIdText sees "In Progress" afterwards; later calls
        // find the text already changed and leave it alone.
        if ( status.getTextValue().equals( "InProgress" ) )
        {
            status.setText( "In Progress" );
        }
        return status;
    }

    public long getCreatorId()
    {
        return createdByUserId;
    }

    public long getAssignedToUserId()
    {
        return assignedToUserId;
    }

    public String getComment()
    {
        return comment;
    }

    public ResultList<Attachment> getAttachments()
    {
        return attachments;
    }

    public String getAssignedTo()
    {
        return assignedToFullName;
    }

    public String getSharedWith()
    {
        return sharedText;
    }

    public String getCreatedByName()
    {
        return createdByFullName;
    }

    public String getEditedByName()
    {
        return lastModifiedByFullName;
    }

    public boolean isEdited()
    {
        return isModified;
    }

    public BDate getEditedAt()
    {
        return dateModified;
    }

    public long getEditorId()
    {
        return lastModifiedByUserId;
    }

    /**
     * File attached to an update; its fields stay null until fromJson fills them, and optString
     * puts "" for a missing key, so parsed attachments carry no null names.
     */
    public static class Attachment implements JsonConvertible, Serializable
    {
        private long id = -1;
        private String fileName;
        private String fileType;
        private String thumbnailFileName;
        /**
         * fileSize holds the text from "FileSize" and size the number from "Size"; fromJson reads
         * them separately, and a missing "Size" gives 0.
         */
        private String fileSize;
        private String originalFileName;
        private String physicalFileName;
        private int size;

        public static ResultList<Attachment> listFromJson( JSONObject json )
        {
            ResultList<Attachment> result = new ResultList<Attachment>();
            if ( json != null )
            {
                // Expects {"results": [...]}; a null json or missing array yields an empty list,
                // and non-object elements become null entries.
                JSONArray array = json.optJSONArray( "results" );
                for ( int i = 0; array != null && i < array.length(); i++ )
                {
                    result.getItems().add( fromJson( array.optJSONObject( i ) ) );
                }
            }
            return result;
        }

        public static Attachment fromJson( JSONObject json )
        {
            Attachment result = null;
            if ( json != null )
            {
                result = new Attachment();
                result.id = json.optLong( "Id" );
                result.fileName = json.optString( "FileName" );
                result.fileType = json.optString( "FileType" );
                result.thumbnailFileName = json.optString( "ThumbnailFileName" );
                result.fileSize = json.optString( "FileSize" );
                result.originalFileName = json.optString( "OriginalFileName" );
                result.physicalFileName = json.optString( "PhysicalFileName" );
                result.size = json.optInt( "Size" );
            }
            return result;
        }

        @Override
        public JSONObject toJson()
        {
            // Attachments are only read from JSON; converting one back always throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException( "Stop calling me!" );
        }

        public int getSize()
        {
            return size;
        }

        public String getOriginalFileName()
        {
            return originalFileName;
        }

        public String getPhysicalFileName()
        {
            return physicalFileName;
        }

        @Override
        public boolean equals( Object o )
        {
            // Two attachments are equal when their ids match, whatever their file names; hashCode
            // uses the same id, so the pair stays consistent in hash sets and maps.
            boolean result = false;
            if ( o instanceof Attachment )
            {
                Attachment attachment = (Attachment)o;
                if ( this.getId() == attachment.getId() )
                {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public int hashCode()
        {
            return Long.valueOf( getId() ).hashCode();
        }

        public long getId()
        {
            return id;
        }

        public String getType()
        {
            return fileType;
        }

        public String getFileSize()
        {
            return fileSize;
        }
    }
}
