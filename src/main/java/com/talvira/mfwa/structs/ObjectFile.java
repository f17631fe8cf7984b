/*
 * Describes one file of an object: names, extension, numeric ID and version, size, timestamps,
 * GUID and optional external repository IDs. Each of the ID and the version can be read in plain
 * form, where an external value replaces the number, or in a twice-encoded form for requests.
 */
package com.talvira.mfwa.structs;

import java.net.URLEncoder;

public class ObjectFile
{
    public String Name;

    public String EscapedName;

    public String Extension;

    public int ID;
    public int Version;
    public long Size;

    public String LastModified;

    public String LastModifiedDisplayValue;

    public String FileGUID;

    public String CreatedUtc;

    public String ExternalRepositoryFileID;

    public String ExternalRepositoryFileVersionID;

    public String GetIdAsString()
    {
        // Only the external file ID is checked; no repository name is needed here, unlike in
        // ObjID.
        if(ExternalRepositoryFileID != null) {
            return ExternalRepositoryFileID;
        }                     
        return Integer.toString(ID);
    }
    
    /**
     * Uses an upper-case "U" prefix and no repository name, unlike ObjID's "u<name>:" form.
     * Example: external ID "f 1" gives "Uf+1" and then "Uf%2B1", while ID 7 gives "7".
     */
    public String GetIdAsStringForRequest()
    {
        String fileIDString;        
        if (ExternalRepositoryFileID != null) 
        {
            fileIDString = "U" + URLEncoder.encode(ExternalRepositoryFileID);                
        } 
        else 
        {
            fileIDString = URLEncoder.encode(Integer.toString(ID));
        }

        fileIDString = URLEncoder.encode(fileIDString);
        return fileIDString;
    }
    
    public String GetVersionAsString()
    {
        if(ExternalRepositoryFileVersionID != null) {
            return ExternalRepositoryFileVersionID;
        }
        return Integer.toString(Version);
    }
    
    /**
     * Built the same way as the ID, with no special case for "latest". Example: version ID "v 2"
     * gives "Uv+2" and then "Uv%2B2".
     */
    public String GetVersionAsStringForRequest()
    {
        String fileVersionString;        
        if (ExternalRepositoryFileVersionID != null) 
        {
            fileVersionString = "U" + URLEncoder.encode(ExternalRepositoryFileVersionID);                
        } 
        else 
        {
            fileVersionString = URLEncoder.encode(Integer.toString(Version));
        }
                
        fileVersionString = URLEncoder.encode(fileVersionString);
        return fileVersionString;
    }
}
