package com.talvira.mfwa.structs;

public class ObjectCreationInfo
{
    public PropertyValue[] PropertyValues;
    public FileUpload[] Files;
    public ObjIDAndVer TemplateForFiles;
    public AccessControlList ACL;

    // either id of workflow (int) or a named workflow (string)
    public Object Workflow;
    /**
     * NamedACL is held as an int, while ACL holds a full AccessControlList object.
     */
    public int NamedACL;
}
