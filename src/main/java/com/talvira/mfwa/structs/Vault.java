/*
 * Identifies a vault only by its GUID string, held in one public field.
 */
package com.talvira.mfwa.structs;

public class Vault{
	public String GUID;	
	
}
