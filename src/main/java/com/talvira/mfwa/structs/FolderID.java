package com.talvira.mfwa.structs;

/**
 * FolderType decides which of ViewID and ExternalViewID applies.
 */
public class FolderID
{
    public int ViewID;         // ID of the virtual folder (if folder type is: virtual)
    public ExternalViewID ExternalViewID;    // If the view type is external, the view ID from external repository
    public int FolderType;
}
