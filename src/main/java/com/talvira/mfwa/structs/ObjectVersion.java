package com.talvira.mfwa.structs;

/**
 * Object version is actually collection of values pointing to how and what the object
 * contains.
 */
public class ObjectVersion
{
    // Object version title and escaped title with ID
    public String Title;
    /**
     * EscapedTitleWithID names the directory of a multi-file object under PathInIDView.
     */
    public String EscapedTitleWithID;

    // Display ID of the object
    public String DisplayID;

    // ObjVersion identifies the object and its version
    public ObjIDAndVer ObjVer;

    // Files of the object
    public ObjectFile[] Files;

    // Is this a single file object?
    public Boolean SingleFile;

    // Has attached assigments?
    public Boolean HasAssignments;

    // Any relationships from or to the object?
    public Boolean HasRelationshipsFrom;
    public Boolean HasRelationshipsTo;

    /// Number of relationships
    public int NoOfRelationships;

    /// True, if this is the latest version of this object to this user
    public Boolean ThisVersionLatestToThisUser;

    /// Is the object checked-out?
    public Boolean ObjectCheckedOut;

    /// Is the object checked-out to this user?
    public Boolean ObjectCheckedOutToThisUser;

    /// Name of the user the object is checked out to
    public String CheckedOutToUserName;

    public String CheckedOutFrom;

    /// If checked out, when
    public String CheckedOutAtUtc;

    // When last modified
    public String LastModifiedUtc;

    // When last accessed by me
    public String AccessedByMeUtc;

    // True, if deleted
    public Boolean Deleted;

    // Display value of the last modification
    public String LastModifiedDisplayValue;

    // Search score
    public int Score;

    // Object class
    public int Class;

    // Path inside the ID view (when showing in object listing)
    public String PathInIDView;

    // Is the object visible after the operation?
    public Boolean VisibleAfterOperation;

    /// Object version GUID
    public String ObjectGUID;

    public String CreatedUtc;

    public int ObjectCapabilityFlags;

    public int ObjectFlags;

    /// ID of the associated folder
    public FolderID AssociatedFolderID;

    // Properties
    public PropertyValue[] BaseProperties;

    /// Icon ID
    public String IconID;

    /// Object version flags
    public int ObjectVersionFlags;
    
    /**
     * Equality depends only on ObjVer, meaning type, ID, version and the external IDs. Titles,
     * paths and flags are ignored. AppletObject.updateLocationFrom relies on this to accept the
     * same version at a different location.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ObjectVersion)) {
            return false;
        }
        
        ObjectVersion ov = (ObjectVersion)obj;
        
        return ov.ObjVer.equals(this.ObjVer);        
    }
    
    /**
     * Follows equals: the hash of ObjVer.
     */
    @Override
    public int hashCode()
    {
        return ObjVer.hashCode();
    }
}
