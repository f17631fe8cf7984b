/*
 * Carries a version number with a type string and an external repository ID and sort key, the key
 * held as both int and string.
 */
package com.talvira.mfwa.structs;

public class VersionEx {
	
	public int		Version;
	public int		ExternalRepositoryVersionSortKey;
	public String	Type;
	public String	ExternalRepositoryVersionID;
	public String	ExternalRepositoryVersionSortKeyAsString;
	
	public VersionEx () {
		
	}

	/**
	 * Takes the ID before the type, unlike the field order.
	 */
	public VersionEx (int pVersion, int pExternalRepositoryVersionSortKey, String pExternalRepositoryVersionID, String pType, String pExternalRepositoryVersionSortKeyAsString) {
		Type = pType;
		Version = pVersion;
		ExternalRepositoryVersionSortKey = pExternalRepositoryVersionSortKey;
		ExternalRepositoryVersionSortKeyAsString = pExternalRepositoryVersionSortKeyAsString;
		ExternalRepositoryVersionID = pExternalRepositoryVersionID;
	}

	

}
