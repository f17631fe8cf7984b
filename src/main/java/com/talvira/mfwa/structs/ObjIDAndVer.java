/*
 * Adds to ObjID a numeric version, an optional external version ID and a version type. The version
 * can be read in plain form or encoded for a request. equals adds the numeric version to the ObjID
 * comparison. hashCode is inherited from ObjID, so objects that are equal here still get equal
 * hashes.
 */
package com.talvira.mfwa.structs;

import java.net.URLEncoder;

/**
 * REST's object ID and its version.
 */
public class ObjIDAndVer extends ObjID
{
    public int Version;    
    
    public String ExternalRepositoryObjectVersionID;
    public int VersionType;
    
    public ObjIDAndVer()
    {
    }
    
    public ObjIDAndVer(int type, int id, int version, String externalRepositoryName, String externalRepositoryObjectID, String externalRepositoryObjectVersionID, int versionType)
    {
        // The superclass sets type, ID and both external names. The two assignments that follow
        // set those names again to the same values.
        super(type, id, externalRepositoryName, externalRepositoryObjectID, versionType);
        
        Version = version;
        ExternalRepositoryName = externalRepositoryName;
        ExternalRepositoryObjectID = externalRepositoryObjectID;
        ExternalRepositoryObjectVersionID = externalRepositoryObjectVersionID;
        VersionType = versionType;
    }
    
    /**
     * Copies the identity fields from objID instead of calling the superclass copy constructor,
     * because that constructor expects an ObjIDAndVer.
     */
    public ObjIDAndVer(ObjID objID, int version, String externalRepositoryObjectVersionID, int versionType)
    {
        Type = objID.Type;
        ID = objID.ID;
        Version = version;
        ExternalRepositoryName = objID.ExternalRepositoryName;
        ExternalRepositoryObjectID = objID.ExternalRepositoryObjectID;
        ExternalRepositoryObjectVersionID = externalRepositoryObjectVersionID;
        VersionType = versionType;
    }
            
    @Override
    public boolean equals(Object obj)
    {        
        if (!(obj instanceof ObjIDAndVer)) {
            return false;
        }
        
        ObjIDAndVer ov = (ObjIDAndVer)obj;
        
        // ExternalRepositoryObjectVersionID and VersionType are not compared. Only Version and the
        // ObjID fields decide equality.
        return ov.Version == this.Version &&
               super.equals(ov);        
    }  
    
    /**
     * Return object version as string.
     * By default version is ID, but in External repository integration version 
     * can be also defined with a string format.
     */
    public String GetVersionAsString()
    {
        if(ExternalRepositoryObjectVersionID != null) {
            return ExternalRepositoryObjectVersionID;
        }
        return Integer.toString(Version);
    }
    
    /**
     * "latest" in any case is passed through with its original case and no "u" prefix. Any other
     * external version ID gets "u" plus its encoded form, and a numeric version is encoded as
     * digits. The result is then encoded once more. Example: "v 1" gives "uv+1" and then "uv%2B1",
     * while "Latest" stays "Latest".
     */
    public String GetVersionAsStringForRequest()
    {        
        String versionString;        
        if(ExternalRepositoryObjectVersionID != null) {
            if("latest".equals(ExternalRepositoryObjectVersionID.toLowerCase())) 
            {
                versionString = ExternalRepositoryObjectVersionID;
            }
            else 
            {
                versionString = "u" + URLEncoder.encode(ExternalRepositoryObjectVersionID);
            }
        } 
        else 
        {
            versionString = URLEncoder.encode(Integer.toString(Version));
        }
                
        versionString = URLEncoder.encode(versionString);
        return versionString;
    }
}
