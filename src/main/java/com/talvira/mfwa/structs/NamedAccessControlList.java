/*
 * Links an access control list to a numeric ID and a name. As in the other structs, the getters
 * carry @JsonIgnore so Jackson works with the capitalized public fields, and the setters only
 * assign.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

public class NamedAccessControlList
{
    @JsonIgnore
    public int getID()
    {
        return ID;
    }

    public void setID(int id)
    {
        this.ID = id;
    }

    public int ID;

    @JsonIgnore
    public String getName()
    {
        return Name;
    }

    public void setName(String name)
    {
        this.Name = name;
    }

    public String Name;

    /**
     * Field and type share one name, so within this class the type can only be named where no
     * field of that name is in scope.
     */
    public AccessControlList AccessControlList;

    @JsonIgnore
    public AccessControlList getAccessControlList()
    {
        return AccessControlList;
    }

    public void setAccessControlList(AccessControlList AccessControlList)
    {
        this.AccessControlList = AccessControlList;
    }
}
