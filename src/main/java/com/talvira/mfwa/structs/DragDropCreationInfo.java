/*
 * Pairs an ObjectVersion with the NewObjectStatus held in args.
 */
package com.talvira.mfwa.structs;

public class DragDropCreationInfo
{
    public ObjectVersion objectVersion;
    public NewObjectStatus args;
    
}
