package com.talvira.mfwa.structs;

/**
 * Boxed Boolean, so a missing value stays null rather than false.
 */
public class SessionInfo
{
    // False, if the license allows no modifications -> read-only
    public Boolean LicenseAllowsModifications;
}
