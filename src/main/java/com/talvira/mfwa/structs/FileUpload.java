package com.talvira.mfwa.structs;

/// <summary>
/// File upload data structure
/// </summary>
public class FileUpload
{        
    /**
     * Boxed fields, so a value that was never set stays null instead of zero.
     */
    public Integer UploadID;

    public String Title;

    public String Extension;

    public Long Size;
}
