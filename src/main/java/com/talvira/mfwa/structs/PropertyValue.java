/*
 * Holds one property: a definition ID, a typed value and a display string. Public fields do the
 * serialization, while the getters carry @JsonIgnore and the setters only assign.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

public class PropertyValue
{
    public int PropertyDef;
    @JsonIgnore
    public int getPropertyDef()
    {
        return PropertyDef;
    }

    public void setPropertyDef(int propertyDef)
    {
        this.PropertyDef = propertyDef;
    }

    
    public TypedValue TypedValue;
    @JsonIgnore
    public TypedValue getTypedValue()
    {
        return TypedValue;
    }

    public void setTypedValue(TypedValue value)
    {
        this.TypedValue = value;
    }
    
    public String DisplayValue;

    @JsonIgnore
    public String getDisplayValue()
    {
        return DisplayValue;
    }

    public void setDisplayValue(String displayValue)
    {
        this.DisplayValue = displayValue;
    }
}
