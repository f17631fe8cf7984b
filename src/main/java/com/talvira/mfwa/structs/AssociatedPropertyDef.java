/*
 * Pairs a property definition ID with its required flag, exposed through both public fields and
 * accessors.
 */
package com.talvira.mfwa.structs;

public class AssociatedPropertyDef
{
    public int PropertyDef;
    public boolean Required;

    public int getPropertyDef()
    {
        return PropertyDef;
    }

    public void setPropertyDef(int propertyDef)
    {
        this.PropertyDef = propertyDef;
    }

    public boolean isRequired()
    {
        return Required;
    }

    public void setRequired(boolean required)
    {
        this.Required = required;
    }
}
