/*
 * Identifies an object by type and numeric ID, plus an optional external repository name and
 * object ID. equals and hashCode cover the same four fields. The ID can be read in plain form or
 * encoded for use in a request.
 */
package com.talvira.mfwa.structs;

import java.net.URLEncoder;
import java.util.Objects;

/**
 * REST's object ID.
 */
public class ObjID
{
    public int Type;
    public int ID;
    
    public String ExternalRepositoryName;
    public String ExternalRepositoryObjectID;
    
    public ObjID()
    {
    }
    
    public ObjID(int type, int id, String externalRepositoryName, String externalRepositoryObjectID, int versionType)
    {
        Type = type;
        ID = id;
        ExternalRepositoryName = externalRepositoryName;
        ExternalRepositoryObjectID = externalRepositoryObjectID;               
    }
    
    public ObjID(ObjIDAndVer objVer)
    {
        Type = objVer.Type;
        ID = objVer.ID;
        
        ExternalRepositoryName = objVer.ExternalRepositoryName;
        ExternalRepositoryObjectID = objVer.ExternalRepositoryObjectID;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Null fails instanceof and returns false. The two names are compared null-safely through
        // Objects.equals.
        if (!(obj instanceof ObjID)) {
            return false;
        }
        
        ObjID ov = (ObjID)obj;
        
        return (ov.Type == this.Type &&
                ov.ID == this.ID &&
                Objects.equals(ov.ExternalRepositoryName, this.ExternalRepositoryName) &&
                Objects.equals(ov.ExternalRepositoryObjectID, this.ExternalRepositoryObjectID));        
    }
    
    /**
     * Built from the fields that equals compares, so equal IDs find each other in hash maps and sets.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(Type, ID, ExternalRepositoryName, ExternalRepositoryObjectID);
    }
    
    public String GetIdAsString()
    {
        // The external ID is used only when both the repository name and the object ID are set;
        // otherwise the result is the decimal ID.
        if(ExternalRepositoryName != null && ExternalRepositoryObjectID != null) {
            return ExternalRepositoryObjectID;
        }
        return Integer.toString(ID);
    }
    
    /**
     * Each part is URL-encoded, and then the whole string is encoded again, so '%', '+' and ':'
     * from the first pass are escaped once more. Example: name "repo x", ID "a/b" gives
     * "urepo+x:a%2Fb" and then "urepo%2Bx%3Aa%252Fb". A numeric ID 42 stays "42".
     * URLEncoder.encode(String) uses the platform default charset.
     */
    public String GetIdAsStringForRequest()
    {        
        String idString;
        if(ExternalRepositoryName != null && ExternalRepositoryObjectID != null) {
            idString = "u" + URLEncoder.encode(ExternalRepositoryName) + ":" + URLEncoder.encode(ExternalRepositoryObjectID);
        } 
        else 
        {
            idString = URLEncoder.encode(Integer.toString(ID));
        }

        idString = URLEncoder.encode(idString);
        return idString;
    }            
}
