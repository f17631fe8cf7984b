/*
 * Data holder for three permission flags and a NamedAccessControlList.
 */
package com.talvira.mfwa.structs;

public class AutomaticPermissions
{
    public boolean CanDeactivate;
    public boolean IsBasedOnObjectACL;
    public boolean IsDefault;
    public NamedAccessControlList NamedACL;        
}
