/*
 * Mutable lookup entry with an item, version, deleted and hidden flags, and a display value, all
 * held in public fields. Each getter is marked @JsonIgnore, which stops Jackson from also
 * producing the lower-case bean properties (item, version, deleted and so on) beside the
 * capitalized public fields. The setters stay available for code that sets values directly.
 */
package com.talvira.mfwa.structs;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Mobile Fusion Lookup -item
 */
public class Lookup
{
    @JsonIgnore
    public int getItem()
    {
        return Item;
    }

    public void setItem(int value)
    {
        this.Item = value;
    }

    public int Item;

    @JsonIgnore
    public int getVersion()
    {
        return Version;
    }

    public void setVersion(int value)
    {
        this.Version = value;
    }

    public int Version;

    @JsonIgnore
    public boolean isDeleted()
    {
        return Deleted;
    }

    public void setDeleted(boolean value)
    {
        this.Deleted = value;
    }

    public boolean Deleted;

    @JsonIgnore
    public String getDisplayValue()
    {
        return DisplayValue;
    }

    public void setDisplayValue(String value)
    {
        this.DisplayValue = value;
    }

    public String DisplayValue;

    @JsonIgnore
    public boolean isHidden()
    {
        return Hidden;
    }

    public void setHidden(boolean value)
    {
        this.Hidden = value;
    }

    public boolean Hidden;

}
