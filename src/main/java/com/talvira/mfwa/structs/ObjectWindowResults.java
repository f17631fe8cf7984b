/*
 * Collects what an object window produces: property values, workflow, access control list, object
 * class, and CheckIn and Open flags. The getters carry @JsonIgnore so Jackson reads the public
 * fields.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ObjectWindowResults
{
    public PropertyValue[] Properties;

    public Workflow Workflow;

    public AccessControlList AccessControlList;

    public ObjectClass Class;

    public boolean CheckIn;
    public boolean Open;

    @JsonIgnore
    public AccessControlList getAccessControlList()
    {
        return this.AccessControlList;
    }

    public void setAccessControlList(AccessControlList value)
    {
        this.AccessControlList = value;
    }

    /**
     * The accessor is named getObjectClass because Object.getClass is final and cannot be replaced
     * by a getter for the Class field.
     */
    @JsonIgnore
    public ObjectClass getObjectClass()
    {
        return this.Class;
    }

    public void setObjectClass(ObjectClass value)
    {
        this.Class = value;
    }

    @JsonIgnore
    public Workflow getWorkflow()
    {
        return this.Workflow;
    }

    public void setWorkflow(Workflow value)
    {
        this.Workflow = value;
    }

    public void setProperties(PropertyValue[] properties) {
        Properties = properties;
    }

    @JsonIgnore
    public PropertyValue[] getProperties() {
        return Properties;
    }
}
