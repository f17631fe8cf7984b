/*
 * Identifies a view by external repository name and string ID.
 */
package com.talvira.mfwa.structs;

public class ExternalViewID
{
    public String ExternalRepositoryName;
    public String ID;
}
