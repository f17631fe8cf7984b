/*
 * Describes an object class: its associated property definitions with required flags, the name
 * property, the name, the ID, the object type, the default workflow and permission settings.
 * Accessors mirror the public fields, and @JsonIgnore on each getter leaves Jackson with the
 * capitalized fields.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ObjectClass
{
    // Associated property definitions to choose from, together with "required" flags
    public AssociatedPropertyDef[] AssociatedPropertyDefs;

    // Name property definition id
    public int NamePropertyDef;

    // Readable Name and an Id
    public String Name;
    public int ID;
    public int ObjType;

    // Default Workflow
    public int Workflow;

    /**
     * These two fields have no accessors and are read and written only as public fields.
     */
    public AccessControlList ACLForObjects;
    public AutomaticPermissions AutomaticPermissions;
    @JsonIgnore
    public AssociatedPropertyDef[] getAssociatedPropertyDefs()
    {
        return AssociatedPropertyDefs;
    }

    public void setAssociatedPropertyDefs(AssociatedPropertyDef[] value)
    {
        this.AssociatedPropertyDefs = value;
    }

    @JsonIgnore
    public int getNamePropertyDef()
    {
        return NamePropertyDef;
    }

    public void setNamePropertyDef(int value)
    {
        this.NamePropertyDef = value;
    }

    @JsonIgnore
    public String getName()
    {
        return Name;
    }

    public void setName(String value)
    {
        this.Name = value;
    }

    @JsonIgnore
    public int getID()
    {
        return ID;
    }

    public void setID(int value)
    {
        this.ID = value;
    }

    @JsonIgnore
    public int getObjType()
    {
        return ObjType;
    }

    public void setObjType(int value)
    {
        this.ObjType = value;
    }

    @JsonIgnore
    public int getWorkflow()
    {
        return Workflow;
    }

    public void setWorkflow(int value)
    {
        this.Workflow = value;
    }
}
