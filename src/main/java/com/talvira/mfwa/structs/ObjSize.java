/*
 * Holds a name, an ID-view path and an item ID as strings.
 */
package com.talvira.mfwa.structs;

public class ObjSize
{
    public String Name;
    public String PathInIDView;
    public String ItemId;
}
