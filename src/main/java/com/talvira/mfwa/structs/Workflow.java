/*
 * Names a workflow by ID, name and integer object class; ID is untyped.
 */
package com.talvira.mfwa.structs;

public class Workflow{
	public Object ID;
	public String 		Name;
	public int 				ObjectClass;
	
}
